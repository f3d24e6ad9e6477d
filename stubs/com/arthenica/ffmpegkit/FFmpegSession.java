/*
 * Stand-in for FFmpegKit's session (com.arthenica.ffmpegkit): one ffmpeg run and how it ended.
 */
package com.arthenica.ffmpegkit;

public class FFmpegSession {

    volatile ReturnCode returnCode;

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
