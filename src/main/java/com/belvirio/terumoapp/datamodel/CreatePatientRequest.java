/*
 * Bundles a new patient's personal details, treatment plan, meter and phone numbers into one
 * object.
 */
package com.belvirio.terumoapp.datamodel;

public class CreatePatientRequest {
    public String name;

    public int sex;

    public String birthday;

    public String identity;

    public Treatment treatment;

    //仪器信息
    public MeterDevice meter;

    public DataPhone phone;
}
