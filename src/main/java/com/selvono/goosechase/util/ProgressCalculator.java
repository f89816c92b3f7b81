package com.selvono.goosechase.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns encoder log lines into a 0-100 progress value. The first line with "Duration:" fixes the
 * total. SimpleDateFormat is not thread-safe, so one instance should not be fed from several
 * threads.
 */
public class ProgressCalculator {
    private static final String TAG = "ProgressCalculator";
    SimpleDateFormat _simpleDateFormat;
    Date _refDate;
    int _prevProgress = 0;
    long _durationLong;

    public ProgressCalculator() throws ParseException {
        // Times are measured against "00:00:00.00" parsed with the same format, so subtracting the
        // two gives elapsed milliseconds regardless of time zone. The encoder writes hundredths,
        // so a "0" is appended to each time before parsing to read them as milliseconds.
        _simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SS");
        _refDate = _simpleDateFormat.parse("00:00:00.00");
    }

    // Find Duration in Message
    public static String getDurationFromMessage(String message) {
        int beginningPos = message.indexOf("Duration:");
        int endingPos = message.indexOf(", start");

        if (beginningPos == -1 || endingPos == -1) {
            return null;
        }

        // +10 skips "Duration:" and the following space. Example: "Duration: 00:01:40.00, start"
        // gives "00:01:40.00".
        return message.substring(beginningPos + 10, endingPos);
    }

    // time variable
    public static String readTimeFromMessage(String message) {
        // Looking for the position in time : HH-MM:SS.MS
        int beginningPos = message.indexOf("time=");
        int endingPos = message.indexOf("bitrate=");
        String result;
        if (beginningPos != -1 && endingPos != -1) {
            // +5 skips "time=", and endingPos - 1 drops the character before "bitrate=". The
            // result is trimmed below.
            result = message.substring(beginningPos + 5, endingPos - 1);
        } else if (message.startsWith("onFinish")) {
            // if we find no time= and bitrate=, we look for an onFinish marking the end of the encoding
            result = "exit";
        } else if (message.startsWith("WOOOOO")) {
            // else if we see errors, we log them
            Log.w(TAG, "error line: " + message);
            result = "error";
        } else {
            result = null;
        }

        if (result != null) {
            result = result.trim();
        }
        return result;
    }

    public int calculateEncodingProgress(String message) {
        if (_durationLong == 0) {
            String durationInMessage = getDurationFromMessage(message);
            if (durationInMessage != null) {
                try {
                    // message length is in format "00:00:00" need to determine milliseconds from this to compare to sample output progress in hours, min, sec
                    // milliseconds of full duration
                    _durationLong = _simpleDateFormat.parse(durationInMessage + "0").getTime() - _refDate.getTime();
                } catch (ParseException e) {
                    Log.w(TAG, e.getMessage());
                }
            } else {
                // Until a duration line arrives, every message returns the last progress
                // unchanged.
                return _prevProgress;
            }
        }
        String readTime = readTimeFromMessage(message);
        if (readTime != null) {
            if (readTime.equals("exit")) // we got the exit message, so we return 100 as a progress
            {
                Log.d(TAG, "============Found one of the exit tokens in the log============");
                return 100;
            } else if (readTime.equals("error")) // if we got an error message, so we return 0 as a progress
            {
                Log.d(TAG, "============Found error in the log============");
                // Returns 0 for this line only. _prevProgress is kept, so later lines resume from
                // it.
                return 0;
            } else {
                int progress = _prevProgress;
                try {
                    // Example: duration 00:01:40.00 (100000 ms) and time=00:00:25.00 (25000 ms)
                    // gives 25000 / 100000 * 100 = 25.
                    progress = Math.round(((float) (_simpleDateFormat.parse(readTime + "0").getTime() - _refDate.getTime()) / _durationLong) * 100f);
                    if (progress >= 100) {
                        Log.w(TAG, "progress is 100, but can't find exit in the log, probably fake progress, still running...");
                        // Capped at 99 so that only the onFinish marker ever reports 100.
                        progress = 99;
                    }
                    _prevProgress = progress;
                } catch (ParseException e) {
                    Log.w(TAG, e.getMessage());
                }
                return progress;
            }
        } else {
            return _prevProgress;
        }
    }
}
