/*
 * Converts between Date and epoch milliseconds so the database can keep dates as long integers; a
 * Date passed in must not be null.
 */
package com.belvirio.terumoapp.datamodel;

import androidx.room.TypeConverter;

import java.util.Date;

public class DateConverters {
    @TypeConverter
    public static Date fromTimestamp(long value) {
        return new Date(value);
    }

    @TypeConverter
    public static long dateToTimestamp(Date date) {
        return date.getTime();
    }
}
