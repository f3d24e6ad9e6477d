/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves: it runs the ffmpeg
 * program of this machine for real and hands each line it logs to the log callback.
 */
package com.arthenica.ffmpegkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegKit {

    private static volatile Process running;

    /**
     * Runs ffmpeg with these arguments (no program name) and returns when it has ended; every
     * line it logged has reached the log callback by then.
     */
    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession();
        FFmpegKitConfig.lastSession = session;
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "level+info"));
        command.addAll(Arrays.asList(arguments));
        session.returnCode = new ReturnCode(run(command, null));
        return session;
    }

    /** Ends the running ffmpeg, if any. */
    public static void cancel() {
        // Only the process in running is ended, and that is the last one started. FFmpegKit's own
        // cancel() stops every running session.
        Process process = running;
        if (process != null) {
            process.destroy();
        }
    }

    /** Runs a program, logging its standard error line by line; standard output goes to output. */
    static int run(List<String> command, File output) {
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            if (output != null) {
                builder.redirectOutput(output);
            } else {
                builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            }
            Process process = builder.start();
            running = process;
            try {
                FFmpegKitConfig.readLog(process.getErrorStream());
                return process.waitFor();
            } finally {
                running = null;
            }
        } catch (Exception e) {
            FFmpegKitConfig.deliver(new Log(Level.AV_LOG_ERROR, e.toString() + "\n"));
            return 1;
        }
    }
}
