/*
 * Checked exception the driver throws when the tag's native device checks fail.
 */
package com.belvirio.terumo.BloodGlucoseMeter;

public class DeviceNotSupportedError extends Exception {
    public DeviceNotSupportedError(String message)
    {
        super(message);
    }
}
