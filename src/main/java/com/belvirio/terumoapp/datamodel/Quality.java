/*
 * One quality-control check kept in quality_table: a high and a low control reading, each with its
 * own low and high range bound, plus strip and liquid batch numbers; the id is assigned by the
 * database and date starts at creation time.
 */
package com.belvirio.terumoapp.datamodel;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "quality_table")
public class Quality {
    @PrimaryKey(autoGenerate = true)
    public int qualityId;
    public String paperBatchNumber = "";//测试试纸的批号，批号和标准范围是对应的
    public String liquidBatchNumber = "";//质控液的批号
    public int hValue;//0.1mmol/L 做二次校准者(高)
    public int hRangeLow;
    public int hRangeHigh;
    public int lValue;//0.1mmol/L 做二次校准者（低）
    public int lRangeLow;
    public int lRangeHigh;
    public Date date = new Date();
}
