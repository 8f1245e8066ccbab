package com.belvirio.terumoapp.datamodel;

/**
 * Body that binds a meter to a patient. Only serialNumber varies between calls.
 */
public class PatientDeviceBinding {
    public MeterDevice meter;
    //meter{
    //  type: 101,
    //  serialNumber: 'Terumo-888'
    //}
}
