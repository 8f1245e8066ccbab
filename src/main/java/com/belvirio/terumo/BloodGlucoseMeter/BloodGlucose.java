/*
 * Mutable holder for one reading that the driver fills field by field.
 */
package com.belvirio.terumo.BloodGlucoseMeter;

import java.util.Date;

public class BloodGlucose {
	public int dataNum = 0;
	public int value = 0;
	public Date date = null;
	public int error = 0;
	public int marking = 0;
	public String deviceId = "";
}
