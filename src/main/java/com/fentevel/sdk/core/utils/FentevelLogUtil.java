/*
 * The SDK's logger. While enabled, each call goes to android.util.Log and, as one line with a time
 * stamp, level and tag, to the session log file through LogFileOperationUtils.write. It starts
 * disabled; FentevelSDK.init turns it on when debug or autoDumpCrash is set.
 */
package com.fentevel.sdk.core.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FentevelLogUtil {
    private static volatile boolean enabled = false;
    /** Not thread-safe, so every use holds its lock. */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private FentevelLogUtil() {
    }

    public static void setEnabled(boolean enabled) {
        FentevelLogUtil.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void d(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.d(tag, msg);
        writeLine('D', tag, msg);
    }

    public static void e(String tag, String msg) {
        if (!enabled) {
            return;
        }
        Log.e(tag, msg);
        writeLine('E', tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        Log.e(tag, msg, tr);
        writeLine('E', tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    private static void writeLine(char level, String tag, String msg) {
        String time;
        synchronized (TIME_FORMAT) {
            time = TIME_FORMAT.format(new Date());
        }
        LogFileOperationUtils.write(time + " " + level + "/" + tag + ": " + msg + "\n");
    }
}
