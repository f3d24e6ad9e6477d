/*
 * Stand-in for FFmpegKit's log levels (com.arthenica.ffmpegkit), one for each level tag that
 * ffmpeg writes.
 */
package com.arthenica.ffmpegkit;

public enum Level {
    /**
     * Unlike FFmpegKit's Level, there are no AV_LOG_STDERR or AV_LOG_QUIET entries and no numeric
     * values.
     */
    AV_LOG_PANIC, AV_LOG_FATAL, AV_LOG_ERROR, AV_LOG_WARNING, AV_LOG_INFO, AV_LOG_VERBOSE, AV_LOG_DEBUG, AV_LOG_TRACE
}
