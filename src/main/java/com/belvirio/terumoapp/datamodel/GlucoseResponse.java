/*
 * Holds a stored reading as returned, with its id, value and date.
 */
package com.belvirio.terumoapp.datamodel;

import java.util.Date;

public class GlucoseResponse {
    public int id;
    public int value;
    public Date date;
}
