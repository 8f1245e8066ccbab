/*
 * Quality settings that QualityFragment saves via PreferenceService and reloads into its form.
 */
package com.belvirio.terumoapp.ui.quality;

public class QualityConfiguration {
    public String paperBatchNumber = "";
    public String liquidBatchNumber = "";
    public double lRangeLow;
    public double lRangeHigh;
    public double hRangeLow;
    public double hRangeHigh;
}
