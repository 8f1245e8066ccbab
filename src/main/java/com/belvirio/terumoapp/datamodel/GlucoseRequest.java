package com.belvirio.terumoapp.datamodel;

import java.util.Date;

/**
 * Uploads a single reading tied to patientId. The meter type stays 101.
 */
public class GlucoseRequest {
    public int value; //0.1 mmol/L 血糖值
    public int patientId;
    public Date date; //发表这个血糖仪数据的时间

    public MeterRequest meter;
    //meter{
    //   type:101,  不用改，一直是101
    //   serialNumber:仪器ID
    //}
}
