/*
 * Groups the case number, diagnosis and treatment plan text of a patient.
 */
package com.belvirio.terumoapp.datamodel;

public class Treatment {
    //病例
    public String number;

    //诊断
    public String diagnosis;

    //治疗方案
    public String cure;
}
