/*
 * Stand-in for FFmpegKit's configuration (com.arthenica.ffmpegkit): the global log callback, and
 * the session of the last ffmpeg run.
 */
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegKitConfig {

    private static final Pattern LEVEL = Pattern.compile("\\[(panic|fatal|error|warning|info|verbose|debug|trace)\\] ");

    private static volatile LogCallback logCallback;

    static volatile FFmpegSession lastSession;

    /** Sets the callback that gets every log line from now on; null stops the delivery. */
    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    /** The last ffmpeg run: its return code is null while it runs. */
    public static FFmpegSession getLastSession() {
        return lastSession;
    }

    /**
     * Reads "-loglevel level+info" output: each line, ended by a new line or (progress) a
     * carriage return, reaches the callback with the level that ffmpeg tagged it with.
     */
    static void readLog(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            line.write(c);
            if (c == '\n' || c == '\r') {
                deliverLine(line.toString(StandardCharsets.UTF_8.name()));
                line.reset();
            }
        }
        if (line.size() > 0) {
            deliverLine(line.toString(StandardCharsets.UTF_8.name()));
        }
    }

    private static void deliverLine(String text) {
        Level level = Level.AV_LOG_INFO;
        Matcher matcher = LEVEL.matcher(text);
        if (matcher.find()) {
            level = Level.valueOf("AV_LOG_" + matcher.group(1).toUpperCase());
            text = text.substring(0, matcher.start()) + text.substring(matcher.end());
        }
        deliver(new Log(level, text));
    }

    static void deliver(Log log) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.apply(log);
        }
    }
}
