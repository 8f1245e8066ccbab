/*
 * Pairs one reading with its history; the driver leaves history null when it is empty.
 */
package com.belvirio.terumo.BloodGlucoseMeter;

public class BloodGlucoseInfo {
    public BloodGlucose bg;
    public BloodGlucose[] history;
}
