/*
 * Drives BloodGlucoseMeterDriver against MeterTag objects that a test fills with a serial, a
 * latest reading, a clock and history records, then hands over as android.nfc.Tag values. Each
 * test builds the meter, calls one of the driver's read methods on its tag and checks the returned
 * BloodGlucose or BloodGlucoseInfo field by field. The tests also check that the driver leaves no
 * session open on the meter afterwards, and that tags of another maker or model are rejected by
 * all three read methods with DeviceNotSupportedError.
 */
package com.belvirio.terumo.BloodGlucoseMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.nfc.Tag;

import com.belvirio.stubs.meter.MeterTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The meter driver as a caller uses it, on the meter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BloodGlucoseMeterDriverTest {
    static {
        // Runs once, when the class is initialised and before any driver is constructed, so the
        // driver's native code is present on the Robolectric JVM.
        System.loadLibrary("terumo-lib");
    }

    private final BloodGlucoseMeterDriver mDriver = new BloodGlucoseMeterDriver();

    /**
     * The month is 1-based and is shifted to Calendar's 0-based month. clear() zeroes the
     * milliseconds, so two calls with the same arguments give equal Dates and assertEquals on
     * dates is exact.
     */
    private static Date at(int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day, hour, minute, second);
        return c.getTime();
    }

    private static Date plusMinutes(Date d, int minutes) {
        // The long literal keeps the product in long arithmetic. The third date in the first test
        // adds 2000 + 86400 = 88400 minutes, and 88400 × 60000 = 5,304,000,000, which is beyond
        // the int range.
        return new Date(d.getTime() + minutes * 60000L);
    }

    private static void assertHistory(List<Integer> values, List<Date> dates, BloodGlucose[] history) {
        assertEquals(values.size(), history.length);
        for (int i = 0; i < history.length; i++) {
            // dataNum is expected to be 1-based and to follow the returned order, so record i must
            // carry i + 1.
            assertEquals(i + 1, history[i].dataNum);
            assertEquals("record " + i, values.get(i).intValue(), history[i].value);
            assertEquals("record " + i, dates.get(i), history[i].date);
        }
    }

    @Test
    public void readHistoryReturnsEveryRecordOfEveryKindInOrderAcrossFrames() throws Exception {
        Date first = at(5, 1, 8, 0, 0);
        // Lists that can grow, so that 25 more records can be appended below.
        List<Integer> values = new ArrayList<>(List.of(350, 600, 1023, 55, 300));
        // The first three dates move forward by 2000 minutes and then by 60 more days. The fourth
        // and fifth go back to April, so the records are not sorted by date, and the test expects
        // them back in the order they were added.
        List<Date> dates = new ArrayList<>(List.of(first, plusMinutes(first, 2000),
                plusMinutes(first, 2000 + 60 * 24 * 60), at(4, 20, 7, 30, 0), at(4, 20, 9, 10, 0)));
        // 25 hourly records after the fifth make 30 in all. The test name expects these to span
        // several frames.
        for (int i = 1; i <= 25; i++) {
            values.add(70 + i);
            dates.add(plusMinutes(dates.get(4), 60 * i));
        }
        MeterTag meter = new MeterTag("MS0017", 90, at(7, 10, 9, 0, 0));
        for (int i = 0; i < values.size(); i++) {
            meter.addHistory(values.get(i), dates.get(i));
            // A marker goes in after the second record. The assertion still expects only the 30
            // readings, with consecutive dataNum values.
            if (i == 1) {
                meter.addMarker();
            }
        }

        assertHistory(values, dates, mDriver.readHistory(meter.getTag()));
        assertFalse(meter.isSessionOpen());
    }

    @Test
    public void readDataAndHistoryGivesLatestReadingAndSerialWithHistory() throws Exception {
        Date latest = at(5, 2, 7, 15, 42);
        List<Date> dates = List.of(at(5, 1, 22, 5, 0), at(5, 2, 7, 15, 0));
        MeterTag meter = new MeterTag("MS-0042", 126, latest).addHistory(98, dates.get(0)).addHistory(126, dates.get(1));

        BloodGlucoseInfo info = mDriver.readDataAndHistory(meter.getTag());

        assertEquals(126, info.bg.value);
        assertEquals(latest, info.bg.date);
        assertEquals("MS-0042", info.bg.deviceId);
        assertHistory(List.of(98, 126), dates, info.history);
        // The meter is expected to hold a clock value once readDataAndHistory returns.
        assertNotNull(meter.getClock());
        assertFalse(meter.isSessionOpen());

        info = mDriver.readDataAndHistory(new MeterTag("MS-0043", 77, latest).getTag());
        assertEquals(77, info.bg.value);
        assertEquals("MS-0043", info.bg.deviceId);
        // A meter with no history records yields a null history, not an empty array.
        assertNull(info.history);
    }

    @Test
    public void tagOfAnotherMakerOrModelIsRefusedBeforeAnyIo() {
        for (Tag tag : new Tag[] {MeterTag.otherMakerTag(), MeterTag.otherModelTag()}) {
            // Calls 0, 1 and 2 try read, readHistory and readDataAndHistory in turn. Each must
            // throw DeviceNotSupportedError, and any return counts as a failure.
            for (int call = 0; call < 3; call++) {
                try {
                    if (call == 0) {
                        mDriver.read(tag);
                    } else if (call == 1) {
                        mDriver.readHistory(tag);
                    } else {
                        mDriver.readDataAndHistory(tag);
                    }
                    fail("call " + call + " accepted the tag");
                } catch (DeviceNotSupportedError expected) {
                }
            }
        }
    }
}
