/*
 * Wraps only a patient id, the single value this request carries.
 */
package com.belvirio.terumoapp.datamodel;

public class OutpatientPost {
    public int patientId;
}
