// Stand-in for the blood glucose meter: an NFC-F tag that holds a serial, a latest reading and a
// history, and answers the frames of stubs/terumo-lib/terumo-lib.c (format in that file's top
// comment) from them.
package com.belvirio.stubs.meter;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A meter that answers polling, read and write frames. A write runs the command it carries and
 * keeps the answer, which the next read returns. History times are kept to the minute, as the
 * history format holds them.
 */
public class MeterTag {

    public MeterTag(String serial, int latestValue, Date latestDate) {
        if (serial.isEmpty() || serial.length() > 32 || !serial.matches("[\\x20-\\x7E]+")) {
            throw new IllegalArgumentException("serial must be 1 to 32 printable ASCII characters");
        }
        mSerial = serial;
        final int hash = serial.hashCode();
        mIdm = new byte[] {MAKER_0, MAKER_1, MODEL_GLUCOSE_METER, (byte) serial.length(),
                (byte) (hash >> 24), (byte) (hash >> 16), (byte) (hash >> 8), (byte) hash};
        setLatest(latestValue, latestDate);
        mTag = newTag(mIdm, new Service(this));
    }

    /** Appends a reading to the history (oldest first). */
    public synchronized MeterTag addHistory(int value, Date date) {
        mHistory.add(new int[] {checkValue(value), minutes(date)});
        return this;
    }

    /** Appends a 1-byte event mark (clock set) to the history; it is not a record. */
    public synchronized MeterTag addMarker() {
        mHistory.add(null);
        return this;
    }

    /** Replaces the latest reading, as after a new measurement. */
    public synchronized void setLatest(int value, Date date) {
        mLatestValue = checkValue(value);
        mLatestTime = seconds(date);
    }

    public Tag getTag() {
        return mTag;
    }

    public String getSerial() {
        return mSerial;
    }

    /** The clock last written by the reader, or null when none was written. */
    public synchronized Date getClock() {
        return mClock;
    }

    /** True between a register and a release. */
    public synchronized boolean isSessionOpen() {
        return mRegistered;
    }

    /** A tag of another maker; any I/O on it fails, as the app must refuse it from its IDm. */
    public static Tag otherMakerTag() {
        return newTag(new byte[] {0x01, 0x2E, MODEL_GLUCOSE_METER, 0x01, 0x02, 0x03, 0x04, 0x05},
                new Service(null));
    }

    /** A tag of the meter's maker that is not a glucose meter; any I/O on it fails likewise. */
    public static Tag otherModelTag() {
        return newTag(new byte[] {MAKER_0, MAKER_1, 0x50, 0x01, 0x02, 0x03, 0x04, 0x05},
                new Service(null));
    }

    private static Tag newTag(byte[] idm, Service service) {
        final Bundle extras = new Bundle();
        extras.putByteArray(NfcF.EXTRA_SC, new byte[] {SYSTEM_CODE_HI, SYSTEM_CODE_LO});
        extras.putByteArray(NfcF.EXTRA_PMM, PMM);
        final Tag tag = new Tag(idm, new int[] {TagTechnology.NFC_F}, new Bundle[] {extras}, 1, 0L,
                service);
        // Robolectric's ShadowBasicTagTechnology replaces connect() and close() with a flag and
        // never reaches the tag, but the real transceive() still checks the tag's connected
        // technology: so the tag starts out connected to NFC-F.
        tag.setConnectedTechnology(TagTechnology.NFC_F);
        return tag;
    }

    /** Answers one frame; null means no reply (the reader sees a timeout). */
    synchronized byte[] answer(byte[] cmd) {
        if (cmd == null || cmd.length < 2 || (cmd[0] & 0xFF) != cmd.length) return null;
        switch (cmd[1]) {
            case 0x00:
                return answerPolling(cmd);
            case 0x06:
                if (!isAddressed(cmd, 16, READ_SERVICE)) return null;
                return mPending != null ? mPending : error(0, 0, ERR_NOTHING);
            case 0x08:
                if (!isAddressed(cmd, 32, WRITE_SERVICE)) return null;
                mPending = run(cmd[16] & 0xFF, cmd[17] & 0xFF, Arrays.copyOfRange(cmd, 18, 32));
                final byte[] res = new byte[12];
                res[0] = 12;
                res[1] = 0x09;
                System.arraycopy(mIdm, 0, res, 2, 8);
                return res;
            default:
                return null;
        }
    }

    private byte[] answerPolling(byte[] cmd) {
        if (cmd.length != 6) return null;
        final boolean wildcard = cmd[2] == (byte) 0xFF && cmd[3] == (byte) 0xFF;
        if (!wildcard && (cmd[2] != SYSTEM_CODE_HI || cmd[3] != SYSTEM_CODE_LO)) return null;
        final byte[] res = new byte[cmd[4] == 0x01 ? 20 : 18];
        res[0] = (byte) res.length;
        res[1] = 0x01;
        System.arraycopy(mIdm, 0, res, 2, 8);
        System.arraycopy(PMM, 0, res, 10, 8);
        if (res.length == 20) {
            res[18] = SYSTEM_CODE_HI;
            res[19] = SYSTEM_CODE_LO;
        }
        return res;
    }

    private boolean isAddressed(byte[] cmd, int length, int service) {
        return cmd.length == length
                && Arrays.equals(Arrays.copyOfRange(cmd, 2, 10), mIdm)
                && cmd[10] == 1 && ((cmd[11] & 0xFF) | (cmd[12] & 0xFF) << 8) == service
                && cmd[13] == 1;
    }

    private byte[] run(int code, int seq, byte[] args) {
        if (code == CMD_REGISTER) {
            mRegistered = true;
            mSequence = seq;
            mFrames = null;
            return frame(code, seq, false, registerPayload());
        }
        if (code < CMD_REGISTER || code > CMD_RELEASE) return error(code, seq, ERR_COMMAND);
        if (!mRegistered) return error(code, seq, ERR_SESSION);
        if (code == CMD_ACK) {
            if (seq != mSequence) return error(code, seq, ERR_SEQUENCE);
            if (mFrames == null || mFrameIndex >= mFrames.size()) return error(code, seq, ERR_NO_MORE);
            return nextFrame(code, seq);
        }
        if (seq != (mSequence + 1) % 8) return error(code, seq, ERR_SEQUENCE);
        mSequence = seq;
        switch (code) {
            case CMD_READ_ALL:
                mFrames = split(historyBytes());
                mFrameIndex = 0;
                return nextFrame(code, seq);
            case CMD_CLEAR_HISTORY:
                final int count = recordCount();
                mHistory.clear();
                return frame(code, seq, false, new byte[] {(byte) (count >> 8), (byte) count});
            case CMD_WRITE_CLOCK:
                final long t = ((args[0] & 0xFFL) << 24) | ((args[1] & 0xFF) << 16)
                        | ((args[2] & 0xFF) << 8) | (args[3] & 0xFF);
                mClock = decodeSeconds(t);
                return frame(code, seq, false, Arrays.copyOf(args, 4));
            default:
                mRegistered = false;
                mFrames = null;
                return frame(code, seq, false, new byte[0]);
        }
    }

    private byte[] nextFrame(int code, int seq) {
        final byte[] payload = mFrames.get(mFrameIndex++);
        return frame(code, seq, mFrameIndex < mFrames.size(), payload);
    }

    private byte[] registerPayload() {
        final byte[] serial = mSerial.getBytes(StandardCharsets.US_ASCII);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(mLatestValue >> 8);
        out.write(mLatestValue);
        out.write(0); // marking
        out.write(0); // error
        writeInt(out, mLatestTime);
        out.write(serial.length);
        out.write(serial, 0, serial.length);
        return out.toByteArray();
    }

    /** Header, then entries: the first record and any after a long or backward gap are full. */
    private byte[] historyBytes() {
        int base = Integer.MAX_VALUE;
        for (int[] e : mHistory) {
            if (e != null) base = Math.min(base, e[1]);
        }
        if (base == Integer.MAX_VALUE) base = 0;
        final int count = recordCount();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(count >> 8);
        out.write(count);
        writeInt(out, base);
        Integer previous = null;
        for (int[] e : mHistory) {
            if (e == null) {
                out.write(0x11);
                continue;
            }
            final int value = e[0];
            final int delta = previous == null ? -1 : e[1] - previous;
            if (delta >= 0 && delta < (1 << 12)) {
                out.write(0x40 | value >> 4);
                out.write((value & 0x0F) << 4 | delta >> 8);
                out.write(delta);
            } else if (delta >= 0 && delta < (1 << 19)) {
                out.write(0x20 | value >> 5);
                out.write((value & 0x1F) << 3 | delta >> 16);
                out.write(delta >> 8);
                out.write(delta);
            } else {
                final int offset = e[1] - base; // 24 bits: a history spans under 31 years
                out.write(0x80 | value >> 8);
                out.write(value);
                out.write(offset >> 16);
                out.write(offset >> 8);
                out.write(offset);
            }
            previous = e[1];
        }
        return out.toByteArray();
    }

    private static List<byte[]> split(byte[] history) {
        final List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < history.length; i += FRAME_PAYLOAD) {
            frames.add(Arrays.copyOfRange(history, i, Math.min(history.length, i + FRAME_PAYLOAD)));
        }
        return frames;
    }

    private int recordCount() {
        int count = 0;
        for (int[] e : mHistory) {
            if (e != null) count++;
        }
        return count;
    }

    private byte[] frame(int code, int seq, boolean next, byte[] payload) {
        final int blocks = Math.max(1, (4 + payload.length + 15) / 16);
        final byte[] res = new byte[13 + 16 * blocks];
        res[0] = (byte) res.length;
        res[1] = 0x07;
        System.arraycopy(mIdm, 0, res, 2, 8);
        res[12] = (byte) blocks;
        res[13] = (byte) code;
        res[14] = (byte) seq;
        res[15] = (byte) ((next ? FLAG_NEXT : 0) | payload.length >> 8);
        res[16] = (byte) payload.length;
        System.arraycopy(payload, 0, res, 17, payload.length);
        return res;
    }

    private byte[] error(int code, int seq, int detail) {
        final byte[] res = frame(code, seq, false, new byte[0]);
        res[10] = 0x01;
        res[11] = (byte) detail;
        return res;
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    private static int checkValue(int value) {
        if (value < 0 || value > 1023) throw new IllegalArgumentException("value must be 0 to 1023");
        return value;
    }

    /** Minutes since 2000-01-01 00:00, every month counted as 31 days. */
    private static int minutes(Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        final int year = cal.get(Calendar.YEAR);
        if (year < 2000 || year > 2065) throw new IllegalArgumentException("year must be 2000 to 2065");
        return ((((year - 2000) * 12 + cal.get(Calendar.MONTH)) * 31
                + cal.get(Calendar.DAY_OF_MONTH) - 1) * 24
                + cal.get(Calendar.HOUR_OF_DAY)) * 60 + cal.get(Calendar.MINUTE);
    }

    /** The clock encoding: seconds on the same scale, plus 1. */
    private static int seconds(Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return minutes(date) * 60 + cal.get(Calendar.SECOND) + 1;
    }

    private static Date decodeSeconds(long t) {
        t = Math.max(0, t - 1);
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set((int) (t / (60L * 60 * 24 * 31 * 12)) + 2000, (int) (t / (60L * 60 * 24 * 31) % 12),
                (int) (t / (60 * 60 * 24) % 31) + 1, (int) (t / 3600 % 24), (int) (t / 60 % 60),
                (int) (t % 60));
        return cal.getTime();
    }

    /** The tag service the NfcF technology talks to; with no meter, any I/O fails loudly. */
    private static class Service extends INfcTag.Stub {
        Service(MeterTag meter) {
            mMeter = meter;
        }

        private MeterTag meter() {
            if (mMeter == null) {
                throw new IllegalStateException("I/O on a tag the app must refuse from its IDm");
            }
            return mMeter;
        }

        @Override public int connect(int handle, int tech) {
            // Reached only without Robolectric's shadow; the caller then marks the tag connected.
            meter().mTag.setTechnologyDisconnected();
            return tech == TagTechnology.NFC_F ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_NOT_SUPPORTED;
        }

        @Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
            final byte[] res = meter().answer(data);
            return res == null ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                    : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, res);
        }

        /**
         * Reports success without touching the tag, whereas Android's tag service really
         * reconnects to it.
         */
        @Override public int reconnect(int handle) { return ErrorCodes.SUCCESS; }
        @Override public int[] getTechList(int handle) { return new int[] {TagTechnology.NFC_F}; }
        @Override public boolean isNdef(int handle) { return false; }
        /**
         * Always reports the tag as present, whereas Android's tag service checks whether the tag
         * is still in the field.
         */
        @Override public boolean isPresent(int handle) { return true; }
        @Override public NdefMessage ndefRead(int handle) { return null; }
        @Override public int ndefWrite(int handle, NdefMessage msg) { return ErrorCodes.ERROR_NOT_SUPPORTED; }
        @Override public int ndefMakeReadOnly(int handle) { return ErrorCodes.ERROR_NOT_SUPPORTED; }
        @Override public boolean ndefIsWritable(int handle) { return false; }
        @Override public int formatNdef(int handle, byte[] key) { return ErrorCodes.ERROR_NOT_SUPPORTED; }
        @Override public Tag rediscover(int handle) { return mMeter == null ? null : mMeter.mTag; }
        /**
         * The timeout is accepted but not stored, and getTimeout gives 0 for every technology;
         * Android's tag service keeps the timeout set for each technology and reports it back.
         */
        @Override public int setTimeout(int tech, int timeout) { return ErrorCodes.SUCCESS; }
        @Override public int getTimeout(int tech) { return 0; }
        @Override public void resetTimeouts() { }
        @Override public boolean canMakeReadOnly(int ndefType) { return false; }
        @Override public int getMaxTransceiveLength(int tech) { return 255; }
        @Override public boolean getExtendedLengthApdusSupported() { return false; }
        @Override public boolean isTagUpToDate(long cookie) { return true; }

        private final MeterTag mMeter;
    }

    private static final byte MAKER_0 = 0x0E;
    private static final byte MAKER_1 = 0x5A;
    private static final byte MODEL_GLUCOSE_METER = 0x47;
    private static final byte SYSTEM_CODE_HI = (byte) 0x88;
    private static final byte SYSTEM_CODE_LO = (byte) 0xB4;
    private static final byte[] PMM = {0x01, 0x20, 0x22, 0x04, 0x27, 0x67, 0x4D, (byte) 0xFF};
    private static final int READ_SERVICE = 0x100B;
    private static final int WRITE_SERVICE = 0x1009;
    private static final int CMD_REGISTER = 0x01;
    private static final int CMD_READ_ALL = 0x02;
    private static final int CMD_ACK = 0x03;
    private static final int CMD_CLEAR_HISTORY = 0x04;
    private static final int CMD_WRITE_CLOCK = 0x05;
    private static final int CMD_RELEASE = 0x06;
    private static final int FLAG_NEXT = 0x10;
    private static final int ERR_SESSION = 0x01;
    private static final int ERR_SEQUENCE = 0x02;
    private static final int ERR_COMMAND = 0x03;
    private static final int ERR_NO_MORE = 0x04;
    private static final int ERR_NOTHING = 0x05;
    /** History bytes per read-all frame (the driver allows up to 192). */
    private static final int FRAME_PAYLOAD = 64;

    private final String mSerial;
    private final byte[] mIdm;
    private final Tag mTag;
    /** Oldest first; {value, minutes} for a record, null for a marker. */
    private final List<int[]> mHistory = new ArrayList<>();
    private int mLatestValue;
    private int mLatestTime;
    private Date mClock;
    private boolean mRegistered;
    private int mSequence;
    private byte[] mPending;
    private List<byte[]> mFrames;
    private int mFrameIndex;
}
