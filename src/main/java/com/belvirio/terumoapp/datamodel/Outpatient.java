/*
 * Outpatient record with an id and a separate case number; Serializable, and sex and age may be
 * null.
 */
package com.belvirio.terumoapp.datamodel;

import java.io.Serializable;

public class Outpatient implements Serializable {
    public int id;//门诊的id
    public int outpatientId;//门诊的病例号
    public String name = "";//用户名
    public Integer sex;
    public Integer age;
    public String bed;
}
