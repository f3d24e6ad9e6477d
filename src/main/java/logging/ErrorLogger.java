/*
 * Static wrappers over android.util.Log that share one tag. debug uses the debug level, info and
 * log use the info level, and the three error methods use the error level with the stack trace.
 */
package logging;

import android.util.Log;

/**
 * Writes the app's debug notes and caught errors to the Android log under the "VideoCrop" tag.
 */
public class ErrorLogger {

    private static final String TAG = "VideoCrop";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void error(Throwable e) {
        // String.valueOf turns a null message into the text null.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logException(Exception e) {
        error(e);
    }

    public static void logError(Throwable e) {
        error(e);
    }
}
