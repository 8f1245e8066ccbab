/*
 * Meter identity sent with readings; type starts at 101 and serialNumber stays null until set.
 */
package com.belvirio.terumoapp.datamodel;

public class MeterRequest {
    public int type = 101;
    public String serialNumber;
    //  type: 101,
    //  serialNumber: '教学电脑'
}
