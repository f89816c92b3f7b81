/*
 * Converts between the server timestamp text format and Date, and builds display strings for
 * dates, relative ages and date ranges. Every call creates its own SimpleDateFormat, so no
 * formatter state is shared between calls. getPrettyTimestamp compares the given time against the
 * current clock and picks its wording by whether the moment is in the past and by which calendar
 * day it falls on.
 */
package com.selvono.goosechase.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Parses the pattern below as UTC. Returns null when the string does not match. The fraction
     * is in microseconds; digits past the milliseconds are dropped before parsing.
     */
    public static Date getDate(String dateString) {
        DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsed = null;
        try {
            // For example, "2021-05-04T10:20:30.123456" becomes "2021-05-04T10:20:30.123"; a
            // string with exactly three fraction digits is left unchanged, because the regex needs
            // at least four.
            parsed = sourceFormat.parse(dateString.replaceFirst("(\\.\\d{3})\\d+", "$1"));
        } catch (ParseException ignored) {}
        return parsed;
    }

    public static String getFullDateString (Date date, boolean convertToUTC) {
        // Same pattern that getDate parses, the milliseconds written as microseconds. Without
        // convertToUTC, the device time zone is used.
        DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US);
        if (convertToUTC) {
            SimpleTimeZone tz = new SimpleTimeZone(2, "UTC");
            sourceFormat.setTimeZone(tz);
        }
        return sourceFormat.format(date);
    }

    public static String getPrettyDateString (Date date, boolean convertToUTC) {
        // Uses the device locale rather than the US-locale wire format, since the result is meant
        // for display and not for parsing.
        DateFormat sourceFormat = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
        if (convertToUTC) {
            SimpleTimeZone tz = new SimpleTimeZone(2, "UTC");
            sourceFormat.setTimeZone(tz);
        }
        return sourceFormat.format(date);
    }

    public static String getPrettyTimestamp(Date createdAt, boolean isCaption) {
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
        GregorianCalendar timestamp = (GregorianCalendar) GregorianCalendar.getInstance();
        timestamp.setTime(createdAt);
        // A positive difference means createdAt is in the past; differences under one second
        // truncate to 0 and fall into the branch for times that are not past.
        int diffInSeconds = (int) ((today.getTimeInMillis() - timestamp.getTimeInMillis()) / 1000);
        // Minutes are floored at 1 and each larger unit truncates, e.g. 30 seconds gives 1 minute
        // and 13 days gives diffInWeeks 1.
        int diffInMinutes = Math.max(1, diffInSeconds / 60);
        int diffInHours = diffInMinutes / 60;
        int diffInDays = diffInHours / 24;
        int diffInWeeks = diffInDays / 7;
        String prettyTimestampString;
        if (diffInSeconds > 0) {
            // Captions use the largest whole unit, so a time 90 minutes ago reads "1 hour ago".
            if (isCaption) {
                if (diffInWeeks > 0) {
                    prettyTimestampString = diffInWeeks + (diffInWeeks == 1 ? " week ago" : " weeks ago");
                } else if (diffInDays > 0) {
                    prettyTimestampString = diffInDays + (diffInDays == 1 ? " day ago" : " days ago");
                } else if (diffInHours > 0) {
                    prettyTimestampString = diffInHours + (diffInHours == 1 ? " hour ago" : " hours ago");
                } else if (diffInMinutes > 0) {
                    prettyTimestampString = diffInMinutes + (diffInMinutes == 1 ? " min ago" : " mins ago");
                } else {
                    prettyTimestampString = "";
                }
            } else {
                GregorianCalendar yesterday = (GregorianCalendar) GregorianCalendar.getInstance();
                yesterday.add(GregorianCalendar.DAY_OF_MONTH, -1);
                // The same-day test compares year plus day-of-year, so a timestamp from late last
                // night reads as Yesterday even if it is only minutes old.
                if (today.get(GregorianCalendar.YEAR) == timestamp.get(GregorianCalendar.YEAR) &&
                        today.get(GregorianCalendar.DAY_OF_YEAR) == timestamp.get(GregorianCalendar.DAY_OF_YEAR)) {
                    if (diffInHours >= 1) {
                        prettyTimestampString = diffInHours + (diffInHours == 1 ? " hour ago" : " hours ago");
                    } else {
                        prettyTimestampString = diffInMinutes + (diffInMinutes == 1 ? " minute ago" : " minutes ago");
                    }
                } else if (yesterday.get(GregorianCalendar.YEAR) == timestamp.get(GregorianCalendar.YEAR) &&
                        yesterday.get(GregorianCalendar.DAY_OF_YEAR) == timestamp.get(GregorianCalendar.DAY_OF_YEAR)) {
                    // Times from yesterday or earlier show the clock time rather than an age.
                    prettyTimestampString = new SimpleDateFormat("'Yesterday at' h:mm a", Locale.getDefault()).format(timestamp.getTime());
                } else {
                    prettyTimestampString = new SimpleDateFormat("MMM d 'at' h:mm a", Locale.getDefault()).format(timestamp.getTime());
                }
            }
        } else {
            // Both bounds are pinned to 23:59:59 so the checks below work on whole days: anything
            // that is not today and falls before the end of tomorrow is labelled Tomorrow.
            GregorianCalendar tomorrow = (GregorianCalendar) GregorianCalendar.getInstance();
            tomorrow.add(GregorianCalendar.DAY_OF_MONTH, 1);
            tomorrow.set(tomorrow.get(GregorianCalendar.YEAR), tomorrow.get(GregorianCalendar.MONTH), tomorrow.get(GregorianCalendar.DAY_OF_MONTH), 23,59,59);
            GregorianCalendar today_end = (GregorianCalendar) GregorianCalendar.getInstance();
            today_end.set(today_end.get(GregorianCalendar.YEAR), today_end.get(GregorianCalendar.MONTH), today_end.get(GregorianCalendar.DAY_OF_MONTH), 23,59,59);
            SimpleDateFormat formatter;
            if (today.get(GregorianCalendar.YEAR) == timestamp.get(GregorianCalendar.YEAR) && today.get(GregorianCalendar.DAY_OF_YEAR) == timestamp.get(GregorianCalendar.DAY_OF_YEAR)) {
                formatter = new SimpleDateFormat("'Today at' h:mm a", Locale.getDefault());
            } else if (timestamp.getTime().before(tomorrow.getTime())) {
                formatter = new SimpleDateFormat("'Tomorrow at' h:mm a", Locale.getDefault());
            } else if (timestamp.getTime().before(today_end.getTime())) {
                formatter = new SimpleDateFormat("EEEE 'at' h:mm a", Locale.getDefault());
            } else {
                formatter = new SimpleDateFormat("MMM d 'at' h:mm a", Locale.getDefault());
            }
            prettyTimestampString = formatter.format(timestamp.getTime());
        }

        return prettyTimestampString;
    }

    public static String formattedDurationString(Date startDate, Date endDate) {
        // If either end is missing, a placeholder range is returned instead of a formatted one.
        if (startDate == null || endDate == null) {
            return "TBD - TBD";
        }

        SimpleDateFormat outputFormatter = new SimpleDateFormat("d MMM, h:mma", Locale.getDefault());
        // Start and end are joined by a spaced em dash, and each is shown as day, month and
        // 12-hour time.
        return outputFormatter.format(startDate) + " " + "\u2014" + " " +outputFormatter.format(endDate);
    }
}
