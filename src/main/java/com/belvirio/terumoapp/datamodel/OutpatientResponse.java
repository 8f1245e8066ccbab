/*
 * Pairs a record id with the nested details of its patient.
 */
package com.belvirio.terumoapp.datamodel;

public class OutpatientResponse {
    public int id;
    public PatientNo patient;
}
