/*
 * Stand-in for FFmpegKit's log callback (com.arthenica.ffmpegkit).
 */
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
