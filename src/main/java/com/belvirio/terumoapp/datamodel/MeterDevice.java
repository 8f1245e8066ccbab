/*
 * Identifies a meter by serial number; type starts at 101, so only serialNumber needs setting.
 */
package com.belvirio.terumoapp.datamodel;

public class MeterDevice {
    public int type = 101;
    public String serialNumber;
}
