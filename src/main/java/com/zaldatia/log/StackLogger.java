/*
 * Sends the library's diagnostic text to Android's log under one shared tag, filtered by a
 * process-wide verbosity number that callers change through setLogLevel. Each short-named method
 * compares that number against its own threshold, so a higher number lets more levels through. A
 * singleton instance extends the pjsua2 LogWriter so it can be handed to the native stack, while
 * the static helpers need no instance. A separate two-argument d splits long messages into
 * numbered chunks after a timestamp line built by formatedDate.
 */
package com.zaldatia.log;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class StackLogger extends LogWriter {

    private static final String LOG_TAG = "ZaldatiaLogger";
    /**
     * The default of 6 passes every threshold below, so verbose output is on until lowered. For
     * example, a level of 3 keeps i, w and e but drops d and v, and 0 silences all of them.
     */
    private static int logLevel = 6;
    /**
     * Declared volatile so that the double-checked null test in getInstance sees a fully built
     * object when it was created on another thread.
     */
    private static volatile StackLogger oneInstance = null;

    private StackLogger() { }

    public static StackLogger getInstance() {

        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (oneInstance == null) {
            synchronized (StackLogger.class) {
                if (oneInstance == null)
                    oneInstance = new StackLogger();

            }

        }
        return oneInstance;
    }


    @Override
    public void write(LogEntry logEntry) {
    }

    /**
     * Logs at info level whatever logLevel is set to.
     */
    public static void show(String logMessage) {
        Log.i(LOG_TAG, logMessage);
    }

    public static void setLogLevel(int level) {
        StackLogger.logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void v(String msg) {
        if (logLevel >= 5)
            Log.v(LOG_TAG, msg);
    }

    public static void v(String msg, Throwable t) {
        if (logLevel >= 5)
            Log.v(LOG_TAG, msg, t);
    }

    public static void d(String msg) {
        if (logLevel >= 4)
            Log.d(LOG_TAG, msg);
    }

    public static void d(String msg, Throwable t) {
        if (logLevel >= 4)
            Log.d(LOG_TAG, msg, t);
    }

    public static void i(String msg) {
        if (logLevel >= 3)
            Log.i(LOG_TAG, msg);
    }

    public static void i(String msg, Throwable t) {
        if (logLevel >= 3)
            Log.i(LOG_TAG, msg, t);
    }

    public static void w(String msg) {
        if (logLevel >= 2)
            Log.w(LOG_TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        if (logLevel >= 2)
            Log.w(LOG_TAG, msg, t);
    }

    public static void e(String msg) {
        if (logLevel >= 1)
            Log.e(LOG_TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        if (logLevel >= 1)
            Log.e(LOG_TAG, msg, t);
    }


    /**
     * Ignores logLevel and logs under className instead of the shared tag. The message is cut into
     * 190-character parts: for 400 characters, limit is 3, giving parts 0..189, 190..379 and
     * 380..399. An empty message logs only the timestamp line, because start 0 exceeds length
     * minus one.
     */
    public static void d(String className, String message) {

        int splitSize = 190;
        int messageLength = message.length();
        int limit = messageLength / splitSize + 1;

        Log.d(className, "" + formatedDate());

        for (int i = 0; i < limit; i++) {

            int start = i * splitSize;

            // Stops early when the length is an exact multiple of 190. For 380 characters limit is
            // 3, but the third start, 380, is past the end.
            if (start > (messageLength - 1))
                break;

            int stop = start + splitSize;

            if (stop <= start)
                break;

            // Clips the last part to the end of the message.
            if (stop > messageLength)
                stop = messageLength;

            String multi = message.substring(start, stop);

            Log.d(className, "Part " + i + ": " + multi);

        }

    }

    public static String formatedDate() {

        long mil = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mil);

        Date dt = cal.getTime();
        // Concatenates the year plus 1900, then the month (0-based, so plus one), day, hour,
        // minute and second, padding each of the last five to two digits. For example, 9:07:03 on
        // 5 March gives the year followed by 0305090703.
        String dateReversedStr =
                (dt.getMonth() < 1900 ? (dt.getYear() + 1900) : dt.getYear())
                        + ((dt.getMonth() + 1 < 10 ? "0" : "") + (dt.getMonth() + 1))
                        + ("" + (dt.getDate() < 10 ? "0" : "") + dt.getDate())
                        + "" + (dt.getHours() < 10 ? "0" : "") + dt.getHours()
                        + "" + (dt.getMinutes() < 10 ? "0" : "")
                        + dt.getMinutes() + ""
                        + (dt.getSeconds() < 10 ? "0" : "") + dt.getSeconds();

        return dateReversedStr;

    }
}
