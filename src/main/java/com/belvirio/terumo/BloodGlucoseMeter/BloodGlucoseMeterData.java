/*
 * Mutable record for one meter response, with package-private accessors for a reading's value,
 * flags, device strings and measurement time. The time is one final Calendar that is changed in
 * place and never replaced, so anyone holding it sees every later change.
 */
package com.belvirio.terumo.BloodGlucoseMeter;

import java.util.Calendar;

public class BloodGlucoseMeterData {

    public BloodGlucoseMeterData() {
        dataNum = 0;
        softWareVersion = "";
        modelNumber = "";
        deviceId = "";
        value = 0;
        // Until a measure time is set, the date holds the moment of construction.
        date = Calendar.getInstance();
        error = 0;
        marking = 0;
    }

    /**
     * Clearing first drops the construction time's milliseconds and other leftover fields. The
     * month goes straight to Calendar.set, so it must be 0-based (0 is January).
     */
    void setmMeasureTime(int year, int month, int day, int hour, int minute, int second) {
        date.clear();
        date.set(year, month, day, hour, minute, second);
    }

    int getDataNum() {
        return dataNum;
    }

    void setDataNum(int num) {
        dataNum = num;
    }

    String getSoftWareVersion() {
        return softWareVersion;
    }

    void setSoftWareVersion(String version) {
        softWareVersion = version;
    }

    String getModelNumber() {
        return modelNumber;
    }

    void setModelNumber(String number) {
        modelNumber = number;
    }

    String getDeviceId() {
        return deviceId;
    }

    void setDeviceId(String id) {
        deviceId = id;
    }

    int getValue() {
        return value;
    }

    void setValue(int number) {
        value = number;
    }

    /**
     * Returns the live Calendar, not a copy; the driver reads it through getTime.
     */
    Calendar getDate() {
        return date;
    }

    int getError() {
        return error;
    }

    void setError(int e) {
        error = e;
    }

    int getMarking() {
        return marking;
    }

    void setMarking(int m) {
        marking = m;
    }

    String getModel() {
        return model;
    }

    private int dataNum;
    private String softWareVersion;
    private String modelNumber;
	private String deviceId;
    private int value;
    private final String model = "MS";
    private final Calendar date;
    private int error;
    private int marking;

}
