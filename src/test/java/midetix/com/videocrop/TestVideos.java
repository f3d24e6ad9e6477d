package midetix.com.videocrop;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Makes test videos with this machine's ffmpeg and reads their properties with ffprobe. */
final class TestVideos {

    private TestVideos() {
    }

    /** A noisy test pattern of width x height with a tone, seconds long. */
    static File make(File file, int width, int height, int seconds) throws Exception {
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds + ",noise=alls=60:allf=t",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", file.getAbsolutePath());
        return file;
    }

    /** "WIDTHxHEIGHT" of the first video stream. */
    static String size(File file) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=s=x:p=0", file.getAbsolutePath()).trim();
    }

    /** The duration in seconds. */
    static double duration(File file) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getAbsolutePath()).trim());
    }

    /** Mean difference between neighbouring pixels of the first frame, in the given area. */
    static double sharpness(File file, int left, int top, int right, int bottom) throws Exception {
        String[] size = size(file).split("x");
        int width = Integer.parseInt(size[0]);
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getAbsolutePath(), "-vframes", "1",
                "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        byte[] gray = process.getInputStream().readAllBytes();
        process.waitFor();
        long sum = 0;
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right - 1; x++) {
                sum += Math.abs((gray[y * width + x] & 0xff) - (gray[y * width + x + 1] & 0xff));
                count++;
            }
        }
        return (double) sum / count;
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
        }
        return out.toString();
    }
}
