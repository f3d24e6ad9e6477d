/*
 * Test helpers built on the machine's ffmpeg and ffprobe, which must be on the PATH. make writes a
 * synthetic clip, and the probe methods parse ffprobe's csv output through run, which throws with
 * the tool's merged output on a nonzero exit. The pixel checks decode the first frame to raw bytes
 * through firstFrame and average over a rectangle. They use size() to learn the row width, so
 * every frame read costs an extra ffprobe run.
 */
package midetix.com.videocrop;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Makes test videos with this machine's ffmpeg and reads their properties with ffprobe. */
final class TestVideos {

    private TestVideos() {
    }

    /** A noisy test pattern of width x height with a tone, seconds long: VP8 and Opus in a .webm, else H.264 and AAC. */
    static File make(File file, int width, int height, int seconds) throws Exception {
        // The codec pair is chosen by file extension alone. Any name that does not end in .webm
        // gets H.264 and AAC, whatever its extension.
        boolean webm = file.getName().endsWith(".webm");
        // The noise filter adds strength-60 noise that changes every frame, so frames differ and
        // sharpness has edges to measure. For example, make(f, 320, 240, 6) gives 150 frames at 25
        // fps with a 6 s tone. -shortest ends the output with the shorter input, and both inputs
        // last the same number of seconds.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds + ",noise=alls=60:allf=t",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", webm ? "libvpx" : "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                "-c:a", webm ? "libopus" : "aac", "-shortest", file.getAbsolutePath());
        return file;
    }

    /** "WIDTHxHEIGHT" of the first video stream. */
    static String size(File file) throws Exception {
        // csv=s=x:p=0 prints only the values joined by "x", such as "320x240". trim() drops the
        // trailing newline that run appends.
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=s=x:p=0", file.getAbsolutePath()).trim();
    }

    /** The clockwise turn that the device reads from the video's matrix; ffprobe gives it counterclockwise. */
    static String rotation(File file) throws Exception {
        String turn = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream_side_data=rotation",
                "-of", "csv=p=0", file.getAbsolutePath()).trim();
        // ffprobe reports the turn counterclockwise, so it is mirrored into 0..359. For example,
        // "-90" gives (360+90)%360 = 90, "90" gives 270, and a stream with no rotation side data
        // prints nothing, which counts as 0.
        return String.valueOf((360 - (turn.isEmpty() ? 0 : Integer.parseInt(turn))) % 360);
    }

    /** The duration in seconds. */
    static double duration(File file) throws Exception {
        // This is the container's duration, such as "6.000000". A non-numeric output makes
        // parseDouble throw.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getAbsolutePath()).trim());
    }

    /** The first frame's pixels in the given raw format. */
    private static byte[] firstFrame(File file, String pixelFormat) throws Exception {
        // The "-" output sends the raw frame to standard output, while standard error is left
        // unread. The -v error setting keeps it nearly silent.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getAbsolutePath(), "-vframes", "1",
                "-f", "rawvideo", "-pix_fmt", pixelFormat, "-").start();
        // The whole output is read before waitFor, so ffmpeg cannot block on a full pipe. The exit
        // code is not checked.
        byte[] pixels = process.getInputStream().readAllBytes();
        process.waitFor();
        return pixels;
    }

    /** Mean red, green and blue of the first frame in the given area. */
    static double[] averageColor(File file, int left, int top, int right, int bottom) throws Exception {
        // rgb24 is 3 bytes per pixel in row-major order. Right and bottom are exclusive. For
        // example, pixel (x=2, y=1) in a 320-wide frame starts at byte (1*320+2)*3 = 966.
        int width = Integer.parseInt(size(file).split("x")[0]);
        byte[] rgb = firstFrame(file, "rgb24");
        double[] sum = new double[3];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                for (int c = 0; c < 3; c++) {
                    // Masking with 0xff reads the signed byte as 0..255.
                    sum[c] += rgb[(y * width + x) * 3 + c] & 0xff;
                }
            }
        }
        // An empty area gives a count of 0, and each mean becomes NaN.
        int count = (right - left) * (bottom - top);
        return new double[]{sum[0] / count, sum[1] / count, sum[2] / count};
    }

    /** Mean difference between neighbouring pixels of the first frame, in the given area. */
    static double sharpness(File file, int left, int top, int right, int bottom) throws Exception {
        int width = Integer.parseInt(size(file).split("x")[0]);
        // gray is one byte per pixel, so the index is y * width + x.
        byte[] gray = firstFrame(file, "gray");
        long sum = 0;
        int count = 0;
        for (int y = top; y < bottom; y++) {
            // Each pixel is compared with its right neighbour, so x stops one short of right. For
            // example, left=0 and right=4 compare 3 pairs per row. A blurred frame scores lower
            // than a sharp one.
            for (int x = left; x < right - 1; x++) {
                sum += Math.abs((gray[y * width + x] & 0xff) - (gray[y * width + x + 1] & 0xff));
                count++;
            }
        }
        // An area less than two pixels wide gives 0/0, which is NaN.
        return (double) sum / count;
    }

    static String run(String... command) throws Exception {
        // Merging standard error into standard output lets one reader drain both, so the process
        // cannot stall on an unread stream. The returned text therefore also holds any messages
        // the tool printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        // The exit code is checked only after all output has been read, so the exception message
        // carries the tool's complete output.
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
        }
        return out.toString();
    }
}
