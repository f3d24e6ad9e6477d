/*
 * Stand-in for FFmpegKit's return code (com.arthenica.ffmpegkit): the exit code of a run.
 */
package com.arthenica.ffmpegkit;

public class ReturnCode {

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }
}
