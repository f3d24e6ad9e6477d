/*
 * Stand-in for FFmpegKit's log entry (com.arthenica.ffmpegkit): one line that ffmpeg logged.
 */
package com.arthenica.ffmpegkit;

public class Log {

    private final Level level;
    private final String message;

    /**
     * Unlike FFmpegKit's Log, the constructor takes no session id.
     */
    public Log(Level level, String message) {
        this.level = level;
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
