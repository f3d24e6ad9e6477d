/*
 * Runs a real crop through FfmpegCommands on a generated clip and checks three things: the
 * output's size, the helper's report of the last session, and the log lines passed to the
 * callback.
 */
package midetix.com.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.FFmpegHelper;

@RunWith(RobolectricTestRunner.class)
public class FfmpegCommandsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cropWritesVideoOfAskedSizeAndLogsProgress() throws Exception {
        // A 2-second 320x240 clip, so there is enough input for ffmpeg to log both the stream
        // header and progress.
        File input = TestVideos.make(folder.newFile("in.mp4"), 320, 240, 2);
        File output = new File(folder.getRoot(), "out.mp4");
        List<String> lines = new ArrayList<>();

        // The output must come out at 160x120 from the 320x240 input; every log message is
        // collected in order through the lambda.
        new FfmpegCommands().executeCrop(input.getAbsolutePath(), output.getAbsolutePath(), 160f, 120, 40, 30,
                "ultrafast", "libx264", "aac", "", "", 23, log -> lines.add(log.getMessage()));

        assertEquals("160x120", TestVideos.size(output));
        assertTrue(FFmpegHelper.isLastSessionSuccessful());
        // ffmpeg prints an indented "Duration:" line when it describes the input and "time=" in
        // its progress lines, so both kinds must have reached the callback.
        assertTrue(lines.stream().anyMatch(line -> line.trim().startsWith("Duration:")));
        assertTrue(lines.stream().anyMatch(line -> line.contains("time=")));
    }
}
