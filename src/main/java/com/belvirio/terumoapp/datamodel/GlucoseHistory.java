/*
 * A past reading's value and time, listed inside a batch upload of readings.
 */
package com.belvirio.terumoapp.datamodel;

import java.util.Date;

public class GlucoseHistory {
    public int value; //0.1 mmol/L 血糖值
    public Date date;
}
