/*
 * Builds the byte commands for one tag ID, leaving the byte layout to native methods. The
 * register, read-all, clear-history, clock and release builders first advance a shared packet
 * sequence that cycles 0 to 7, so the order in which commands are built decides the number each
 * carries. The read, polling and acknowledge builders do not advance it. The clock command packs
 * the local time into one seconds count.
 */
package com.belvirio.terumo.BloodGlucoseMeter;

import java.util.Calendar;

public class BloodGlucoseCmd {
    BloodGlucoseCmd(final byte[] idm) {
        this.idm = idm;
    }

    byte[] getReadCmd() {
        return getReadCmd(idm);
    }

    byte[] getRegisterCmd() {
        // The counter starts at -1, so the first command built carries 0; after 7 it wraps back to
        // 0.
        mPacketSequence = (mPacketSequence + 1) % MAX_PACKET_SEQUENCE;
        return getRegisterCmd(idm, mPacketSequence);
    }

    byte[] getReadAllDataCmd() {
        mPacketSequence = (mPacketSequence + 1) % MAX_PACKET_SEQUENCE;
        return getReadAllDataCmd(idm, mPacketSequence);
    }

    /**
     * No increment: the acknowledge carries the same number as the last command built, which in
     * the driver is the read-all command.
     */
    byte[] getAckRequestCmd() {
        return getAckRequestCmd(idm, mPacketSequence);
    }

    byte[] getClearHistoryCmd() {
        mPacketSequence = (mPacketSequence + 1) % MAX_PACKET_SEQUENCE;
        return getClearHistoryCmd(idm, mPacketSequence);
    }

    byte[] getWriteClockCmd() {
        mPacketSequence = (mPacketSequence + 1) % MAX_PACKET_SEQUENCE;
        final Calendar cal = Calendar.getInstance();
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH) + 1;
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);
        final int second = cal.get(Calendar.SECOND);
        final int encodeDate = encodeMeasureDate(year, month, day, hour, minute, second);
        return getWriteClockCmd(idm, mPacketSequence, encodeDate);
    }

    byte[] getReleaseCmd() {
        mPacketSequence = (mPacketSequence + 1) % MAX_PACKET_SEQUENCE;
        return getReleaseCmd(idm, mPacketSequence);
    }

    /**
     * Counts seconds from 2000, treating every month as 31 days and every year as 372 days, plus
     * one. For example, 2024-03-05 10:20:30 gives 771379200 + 5356800 + 345600 + 36000 + 1200 + 30
     * + 1 = 777118831. The result stays within int range for years up to 2065.
     */
    private int encodeMeasureDate(final int year, final int month, final int day, final int hour, final int minute, final int second) {
        int encodeDate = (year - YEAR_BASE) * (SECONDS_IN_DAY * 31 * 12);

        encodeDate += (month - 1) * (SECONDS_IN_DAY * 31);
        encodeDate += (day - 1) * SECONDS_IN_DAY;
        encodeDate += (hour * 60 * 60);
        encodeDate += minute * 60;
        encodeDate += second;
        encodeDate++;

        return encodeDate;
    }

    private int mPacketSequence = -1;
    private native byte[] getReadCmd(byte[] idm);
    public native byte[] getPollingCmd();
    private native byte[] getRegisterCmd(byte[] idm, int packetSequence);
    private native byte[] getReadAllDataCmd(byte[] idm, int packetSequence);
    private native byte[] getAckRequestCmd(byte[] idm, int packetSequence);
    private native byte[] getClearHistoryCmd(byte[] idm, int packetSequence);
    private native byte[] getWriteClockCmd(byte[] idm, int packetSequence, int date);
    private native byte[] getReleaseCmd(byte[] idm, int packetSequence);
    private final byte[] idm;
    private final static int MAX_PACKET_SEQUENCE = 8;
    private final static int YEAR_BASE = 2000; /* 基準は2000年 */
    private final static int SECONDS_IN_DAY = 60*60*24;

}
