/*
 * Wraps native checks and response parsers for one tag ID. It also has a Java pass that joins the
 * data blocks of several read-all replies into one buffer and counts the records in it. The driver
 * sizes the parse array from that count, fills it through initializer, then hands array and buffer
 * to the native parser.
 */
package com.belvirio.terumo.BloodGlucoseMeter;

import android.util.Log;

import java.util.List;

public class BloodGlucoseMeter {
    BloodGlucoseMeter(final byte[] idm) {
        this.idm = idm;
    }

    /**
     * Fills every slot so that no element is null when the array reaches the native parser.
     */
    void initializer(BloodGlucoseMeterData[] datas) {
        for (int i=0; i<datas.length; i++) {
            datas[i] = new BloodGlucoseMeterData();
        }
    }

    boolean isTerumo() {
        return isTerumo(idm);
    }

    boolean isGlucoseMeter() {
        return isGlucoseMeter(idm);
    }

    int countAndConcatenate(List<byte[]> list, byte[] readAll) {
        int counter = 0;
        try {
            int readAllIndex = 0;
            for (byte[] data : list) {
                // Block length is the low four bits of byte 15 followed by byte 16; for example,
                // 0x01, 0x2C gives 300. The block starts at byte 17 and is appended after the
                // earlier blocks.
                final int blockSize = ((data[15] & 0xFF & 0x0F) << 8) + (data[16] & 0xFF);
                System.arraycopy(data, 17, readAll, readAllIndex, blockSize);
                readAllIndex += blockSize;
            }
            // From byte 7, the highest of four flag bits in each lead byte sets the step: 0x80
            // gives 5, 0x40 gives 3 and 0x20 gives 4, each counted, while 0x10 gives 1 and is not
            // counted. A byte with none of these bits, such as unused zero space, ends the scan.
            for (int i=7; i<readAll.length;) {
                int value = (readAll[i] & 0xFF & 0x80) >> 7;
                if (value == 1) {
                    i += 5;
                    counter++;
                } else {
                    value = (readAll[i] & 0xFF & 0x40) >> 6;
                    if (value == 1) {
                        i += 3;
                        counter++;
                    } else {
                        value = (readAll[i] & 0xFF & 0x20) >> 5;
                        if (value == 1) {
                            i += 4;
                            counter++;
                        } else {
                            value = (readAll[i] & 0xFF & 0x10) >> 4;
                            if (value == 1) {
                                // 1-byte entry, not counted
                                i += 1;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        } catch(ArrayIndexOutOfBoundsException e) {
            // Only the copy loop can throw, and it runs before any counting, so a block too long
            // for the buffer or a reply shorter than 17 bytes returns 0.
            Log.d(TAG, "Error:countAndConcatenate");
        }
        return counter;
    }

    native void parseRegisterRes(BloodGlucoseMeterData data, byte[] res);
    native void parseReadAllDataRes(BloodGlucoseMeterData[] datas, byte[] res);
    public native static boolean isSuccess(byte[] data);
    public native static boolean isNext(byte[] data);
    private native boolean isTerumo(byte[] idm);
    private native boolean isGlucoseMeter(byte[] idm);

    private final static String TAG = "BloodGlucoseMeter";
    private final byte[] idm;
}
