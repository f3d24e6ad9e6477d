/*
 * Stand-in for FFmpegKit's probe (com.arthenica.ffmpegkit): runs this machine's ffprobe, logging
 * its description of the input to the log callback and reading its JSON report.
 */
package com.arthenica.ffmpegkit;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FFprobeKit {

    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformation information = null;
        File report = null;
        try {
            report = File.createTempFile("ffprobe", ".json");
            int code = FFmpegKit.run(Arrays.asList("ffprobe", "-loglevel", "level+info", "-print_format", "json",
                    "-show_format", "-show_streams", path), report);
            if (code == 0) {
                information = new MediaInformation(new String(Files.readAllBytes(report.toPath()), "UTF-8"));
            }
        } catch (Exception e) {
            FFmpegKitConfig.deliver(new Log(Level.AV_LOG_ERROR, e.toString() + "\n"));
        } finally {
            if (report != null) {
                report.delete();
            }
        }
        return new MediaInformationSession(information);
    }
}
