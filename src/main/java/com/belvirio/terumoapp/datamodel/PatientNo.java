/*
 * Patient summary whose bed is a nested Bed object rather than plain text.
 */
package com.belvirio.terumoapp.datamodel;

public class PatientNo {
    public int id;
    public String name;
    public Integer sex;
    public Integer age;
    public Bed bed;
}
