/*
 * Groups one reading's value with the meter that took it and its time.
 */
package com.belvirio.terumoapp.datamodel;

import java.util.Date;

public class OutpatientGlucoseRequest {
    public int value;
    public MeterRequest meter;
    public Date date;
}
