/*
 * One glucose reading kept in glucose_table; e.g. value 56 means 5.6 mmol/L, an id of 0 lets the
 * database assign one, and date starts at creation time.
 */
package com.belvirio.terumoapp.datamodel;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "glucose_table")
public class Glucose {
    @PrimaryKey(autoGenerate = true)
    public int glucoseId;
    public int value; //0.1 mmol/L 血糖值
    public int patientId; //患者的id
    public String deviceId = ""; //设备ID
    public Date date = new Date();
}
