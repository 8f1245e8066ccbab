/*
 * Holds two phone strings for a patient: a landline and a mobile number.
 */
package com.belvirio.terumoapp.datamodel;

public class DataPhone {
    public String landline;
    public String mobile;
}
