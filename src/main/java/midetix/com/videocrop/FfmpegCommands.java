/*
 * Builds ffmpeg argument lists for cropping, blurring, image overlays, scaling, colour adjustment,
 * trimming, flipping and rotating a video, and runs them in-process through FFmpegKit, with two
 * helpers that query ffprobe. The edit methods share one shape: derive a filter string from their
 * numbers, add -y and the inputs, then the filter, stream maps and codec, bitrate, CRF, strict and
 * preset flags, put the output path last, register the caller's log callback on FFmpegKitConfig
 * and execute. That callback is global state, so whichever call set it last receives the log
 * lines. The overlay methods first make sure a transparent PNG from the app's raw resources has
 * been copied into a private app directory, through installBinary and copyRawResource, and pass it
 * as ffmpeg input 1.
 */
package midetix.com.videocrop;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.StreamInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.resources.CropSession;

/**
 * The two file helpers are static, while the edit methods are instance methods; the class has no
 * fields, so an instance holds no state between calls.
 */
public class FfmpegCommands {

    /**
     * Copies the bytes of a raw resource into destination, overwriting any existing file, then
     * runs chmod with the given mode string so the copy gets those permission bits; installBinary
     * passes 0755.
     */
    private static void copyRawResource(Context context, int resourceId, File destination, String permissions) throws IOException, InterruptedException {
        String targetPath = destination.getAbsolutePath();
        // The output file is created before the resource is opened, so the destination exists from
        // this point even if the copy below stops part way, which is why installBinary deletes it
        // when an exception comes out of here.
        FileOutputStream outputStream = new FileOutputStream(destination);
        InputStream resourceInputStream = context.getResources().openRawResource(resourceId);

        // Copies in 8 KB chunks until read reports the end of the stream with -1; for a non-empty
        // buffer read never returns 0, so the > 0 test stops only at the end.
        byte[] buffer = new byte[8192];
        int bytesRead;
        try {
            while ((bytesRead = resourceInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // Both streams are closed whether or not the copy threw, and before chmod runs, so the
            // permission change applies to a fully written file.
            outputStream.close();
            resourceInputStream.close();
        }

        // Apply the requested permissions to the copied file
        Process p;
        // The absolute path is used so the chmod command does not depend on the child process's
        // working directory.
        p = Runtime.getRuntime().exec("chmod " + permissions + " " + targetPath);
        // Blocks until chmod exits, so the file has its new mode before installBinary returns the
        // path; an InterruptedException from the wait propagates and is handled there like any
        // copy failure.
        p.waitFor();
    }

    /**
     * Returns the absolute path of binaryName inside the app's private bin directory, copying it
     * from the raw resource only the first time, or null when any step throws. The overlay methods
     * call it to obtain the transparent PNG they pass as ffmpeg input 1.
     */
    private static String installBinary(Context context, int binaryResource, String binaryName) {
        File destination = null;

        try {
            // getDir creates the directory when needed, and keeps it private to the app.
            File destinationDirectory = context.getDir("bin", Context.MODE_PRIVATE);
            // The file name alone decides whether a copy is needed: the resource id is not
            // compared with what is already on disk.
            destination = new File(destinationDirectory, binaryName);
            // An existing file is reused as is and its mode is not reapplied, so repeated calls
            // cost only an existence check.
            if (destination.exists()) {
                return destination.getAbsolutePath();
            }

            // 0755 gives the owner read, write and execute, and everyone else read and execute.
            copyRawResource(context, binaryResource, destination, "0755");

            return destination.getAbsolutePath();
        } catch (Exception e) {
            try {
                // Removes whatever part of the file the failed copy left behind, so the existence
                // check above does not reuse a truncated copy on the next call.
                destination.delete();
            } catch (Exception removal) {
                // A failed removal is tried once more before logging
                e = removal;
                destination.delete();
            }

            // Callers receive null here rather than an exception; the message of the last
            // exception caught is the one that gets logged.
            Log.e("FFMPEG", "installBinary failed: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Apply a blurry crop overlay
     * @param VideoPath path to video file
     * @param OutputPath path to output file
     * @param session CropSession that contains how to crop the image
     * @param chromaRadius boxblur chroma radius param
     * @param lumaRadius boxblur luma radius param
     * @throws Exception
     */
    public void executeCropBlurOverlay(String VideoPath, String OutputPath, CropSession session, int blurRadius, int chromaRadius, int lumaRadius, boolean blurVideo, boolean reverseLayers, int refWidth, int refHeight, String speedPreset, String videoCodec,
                             String audioCodec, String videoBitrate, String audioBitrate, int crfValue, LogCallback cb) throws Exception {
        // Blurs only the rectangle in session.cropArea and lays the blurred copy back at the same
        // spot, leaving the rest of the frame sharp. Arguments are added in ffmpeg's order, with
        // the output path last, because options given before a file name apply to that file.
        ArrayList<String> commandList = new ArrayList<>();

        // Picks the boxblur argument: with chromaRadius and lumaRadius both 0 or less the single
        // blurRadius is used, e.g. blurRadius 10 gives boxblur=10; otherwise named options are
        // joined, e.g. chromaRadius 5 and lumaRadius 3 give boxblur=chroma_radius=5:luma_radius=3.
        String finalBlurLevel = chromaRadius <= 0 && lumaRadius <= 0 ? String.valueOf(blurRadius) : (chromaRadius > 0 ? "chroma_radius="+chromaRadius : "") + (lumaRadius > 0 ? ":luma_radius="+lumaRadius : "");
        // crop takes width:height:x:y, so cropArea.right and cropArea.bottom land in the width and
        // height slots and left and top in the offset slots; e.g. right 200, bottom 100, left 50,
        // top 40 blurs a 200x100 block with its corner at (50,40), and overlay=50:40 puts it back
        // exactly there as [tmp0].
        StringBuilder FFMPEG_command = new StringBuilder().append("[0:v] crop=").append(session.cropArea.right).append(":").append(session.cropArea.bottom)
                .append(":").append(session.cropArea.left).append(":").append(session.cropArea.top).append(",boxblur=").append(finalBlurLevel).append(" [fg];")
                .append("[0:v][fg] overlay=").append(session.cropArea.left).append(":").append(session.cropArea.top).append("[tmp0]");

        // -y lets ffmpeg overwrite an existing output file instead of stopping to ask, a question
        // an in-process run could not answer.
        commandList.add("-y");

        // input video
        commandList.add("-i");
        commandList.add(VideoPath);

        commandList.add("-filter_complex");
        commandList.add(FFMPEG_command.toString());
        // Takes video only from the filter's [tmp0] output; once any -map is given, ffmpeg adds no
        // other streams on its own.
        commandList.add("-map");
        commandList.add("[tmp0]");
        // 0:a? maps the input's audio if there is any; the trailing ? keeps an input without audio
        // from failing the run.
        commandList.add("-map");
        commandList.add("0:a?");
        // copy is checked first and adds only -c:v copy, without -b:v or -crf.
        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            // Here the video bitrate is added only alongside an explicit codec, so an empty
            // videoCodec drops videoBitrate as well.
            if(videoCodec.length() > 0) {
                commandList.add("-c:v"); commandList.add(videoCodec);
                if(videoBitrate.length() > 0) {
                    commandList.add("-b:v"); commandList.add(videoBitrate);
                }
            }
            // -crf is added whenever the codec is not copy, including when videoCodec is empty and
            // ffmpeg picks its default encoder.
            commandList.add("-crf"); commandList.add(String.valueOf(crfValue));
        }
        // Audio follows the same pattern, except that audioBitrate is added even when audioCodec
        // is empty, so it then applies to ffmpeg's default audio encoder.
        if(audioCodec.equals("copy")) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        // -strict experimental lets ffmpeg use an encoder it marks as experimental if one is
        // requested.
        commandList.add("-strict"); commandList.add("experimental");
        // The preset is skipped when blank after trimming, but the untrimmed value is what gets
        // passed.
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }

        commandList.add(OutputPath);

        // launch cmd
        FFmpegKitConfig.enableLogCallback(cb);
        // Runs synchronously on the calling thread and blocks until ffmpeg ends; the session it
        // returns is not kept, so results reach the caller only through the log callback set just
        // before.
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * boxblurs entire image and then crops sharp section on top.
     * @param VideoPath path to video file
     * @param OutputPath path to output file
     * @param session CropSession that contains how to crop the image
     * @throws Exception
     */
    public void executeBlurBackgroundCrop(String VideoPath, String OutputPath, CropSession session, int blurRadius, int chromaRadius, int lumaRadius, boolean blurVideo, boolean reverseLayers, int refWidth, int refHeight, String speedPreset, String videoCodec,
                                             String audioCodec, String videoBitrate, String audioBitrate, int crfValue, LogCallback cb) throws Exception {
        // The reverse of executeCropBlurOverlay: the whole frame is blurred as [bg] and the sharp
        // crop region is laid over it at its original position, so only the session rectangle
        // stays sharp. The boxblur argument follows the same rule as there.
        ArrayList<String> commandList = new ArrayList<>();
        String finalBlurLevel = chromaRadius <= 0 && lumaRadius <= 0 ? String.valueOf(blurRadius) : (chromaRadius > 0 ? "chroma_radius="+chromaRadius : "") + (lumaRadius > 0 ? ":luma_radius="+lumaRadius : "");
        // The same crop=right:bottom:left:top slots are used, and overlay=left:top puts the sharp
        // piece back where it was cut, e.g. left 50 and top 40 overlay it at (50,40).
        StringBuilder sb = new StringBuilder().append("[0:v] boxblur=" + finalBlurLevel + "[bg];[0:v] crop=").append(session.cropArea.right).append(":").append(session.cropArea.bottom)
                .append(":").append(session.cropArea.left).append(":").append(session.cropArea.top).append(" [fg],[bg][fg]overlay=").append(session.cropArea.left).append(":").append(session.cropArea.top).append("[tmp0]");

        commandList.add("-y");

        // input video
        commandList.add("-i");
        commandList.add(VideoPath);

        commandList.add("-filter_complex");
        commandList.add(sb.toString());
        commandList.add("-map");
        commandList.add("[tmp0]");
        commandList.add("-map");
        commandList.add("0:a?");
        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
            }
            // Unlike executeCropBlurOverlay, -b:v is added here even when videoCodec is empty.
            if(videoBitrate.length() > 0) {
                commandList.add("-b:v");
                commandList.add(videoBitrate);
            }
            commandList.add("-crf"); commandList.add(String.valueOf(crfValue));
        }
        if(audioCodec.equals("copy")) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        commandList.add("-strict"); commandList.add("experimental");
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }

        commandList.add(OutputPath);

        // launch cmd
        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Applies a seperate overlays to top and bottom of the video.
     * @param context application's context (needed to install overlay if needed)
     * @param VideoPath path to input video
     * @param OutputPath path of output video
     * @param topOverlayFile path to overlay to place on top
     * @param bottomOverlayFile path to overlay to place on bottom
     * @param topOverlayVideoWidth width of the transparent base layer
     * @param topOverlayVideoHeight height of the transparent base layer
     * @param bottomOverlayVideoWidth width each overlay image is scaled to
     * @param bottomOverlayVideoHeight height each overlay image is scaled to
     * @throws Exception
     */
    public void executeDualImageOverlay(Context context, String VideoPath, String OutputPath, String topOverlayFile, String bottomOverlayFile, int topOverlayVideoWidth, int topOverlayVideoHeight, int bottomOverlayVideoWidth,
                                           int bottomOverlayVideoHeight, int blurRadius, int chromaRadius, int lumaRadius, float blurAlpha, boolean blurVideo, boolean reverseLayers, int refWidth, int refHeight, String speedPreset, String videoCodec,
                                           String audioCodec, String videoBitrate, String audioBitrate, int crfValue, LogCallback cb) throws Exception {
        // Uses four inputs: 0 is the video, 1 the transparent PNG used as a blank canvas, 2 the
        // top image and 3 the bottom image; the stream indices in the filter string depend on that
        // -i order.
        ArrayList<String> commandList = new ArrayList<>();
        StringBuilder FFMPEG_command = new StringBuilder();
        String finalBlurLevel = chromaRadius <= 0 && lumaRadius <= 0 ? String.valueOf(blurRadius) : (chromaRadius > 0 ? "chroma_radius="+chromaRadius : "") + (lumaRadius > 0 ? ":luma_radius="+lumaRadius :"");
        // The transparent canvas is stretched to the top overlay size and its sample aspect ratio
        // set to 1:1, so later overlays line up pixel for pixel; this becomes [tb].
        String secondLayerFile = "[1:v]scale=w=" + topOverlayVideoWidth + ":h=" + topOverlayVideoHeight + ",setsar=1/1[tb];";
        // The top image is scaled to the bottom overlay size and placed at the canvas origin as
        // [ov1]; when blurAlpha is not 1 it is first converted to ARGB and its alpha channel
        // multiplied by blurAlpha, e.g. 0.5 halves its opacity.
        String thirdLayerFile = "[2:v]" + (blurAlpha != 1 ? "format=argb,colorchannelmixer=aa="+blurAlpha+"," : "") + "scale=w=" + bottomOverlayVideoWidth + ":h=" + bottomOverlayVideoHeight + ",setsar=sar=1/1,[tb]overlay[ov1];";
        // The bottom image is scaled the same way and placed at (topW - bottomW, topH - bottomH),
        // the canvas's lower right corner, e.g. a 1080x1920 canvas with 1080x300 images gives x=0,
        // y=1620; the finished canvas then goes over the blurred video [bg] as [bbbg].
        String fourthLayerFile = "[3:v]" + (blurAlpha != 1 ? "format=argb,colorchannelmixer=aa="+blurAlpha+"," : "") + "scale=w=" + bottomOverlayVideoWidth + ":h=" + bottomOverlayVideoHeight + ",setsar=sar=1/1,[ov1]overlay=x=" + (topOverlayVideoWidth - bottomOverlayVideoWidth)+":y="+(topOverlayVideoHeight - bottomOverlayVideoHeight)+",[bg]overlay[bbbg];";
        // The sharp band is a crop of the video between the two images. On each axis a difference
        // under 2 pixels keeps the full size at offset 0; otherwise the size shrinks by two image
        // sizes and the offset is one. With a 1080x1920 canvas and 1080x300 images: w=1080, x=0,
        // h=1920-600=1320, y=300, and overlay=0:300 places it.
        FFMPEG_command.append("[0:v]boxblur=" + finalBlurLevel + "[bg];")
                .append(secondLayerFile).append(thirdLayerFile).append(fourthLayerFile).append("[0:v]crop=").append(Math.abs(bottomOverlayVideoWidth - topOverlayVideoWidth) >= 2 ? topOverlayVideoWidth - bottomOverlayVideoWidth * 2 : topOverlayVideoWidth).append(":")
                .append(Math.abs(bottomOverlayVideoHeight - topOverlayVideoHeight) < 2 ? topOverlayVideoHeight : topOverlayVideoHeight - bottomOverlayVideoHeight * 2).append(":").append(Math.abs(bottomOverlayVideoWidth - topOverlayVideoWidth) < 2 ? 0 : bottomOverlayVideoWidth).append(":").append(Math.abs(bottomOverlayVideoHeight - topOverlayVideoHeight) < 2 ? 0 : bottomOverlayVideoHeight).append("[fg],")
                .append("[bbbg][fg]overlay=").append(Math.abs(bottomOverlayVideoWidth - topOverlayVideoWidth) < 2 ? 0 : bottomOverlayVideoWidth).append(":").append(bottomOverlayVideoHeight != topOverlayVideoHeight ? bottomOverlayVideoHeight : 0).append("[tmp0]");

        commandList.add("-y");

        // input video, transparent base and overlay images
        commandList.add("-i");
        commandList.add(VideoPath);

        // Installed just before it is needed as input 1; the filter string above does not depend
        // on the returned path.
        String transparentOverlay = installBinary(context, R.raw.transparent, "transparent.png");
        // This -i order fixes the stream indices [1:v], [2:v] and [3:v] that the filter string
        // refers to.
        commandList.add("-i");
        commandList.add(transparentOverlay);
        commandList.add("-i");
        commandList.add(topOverlayFile);
        commandList.add("-i");
        commandList.add(bottomOverlayFile);

        commandList.add("-filter_complex");
        commandList.add(FFMPEG_command.toString());
        commandList.add("-map");
        commandList.add("[tmp0]");
        commandList.add("-map");
        commandList.add("0:a?");
        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
            }
            if(videoBitrate.length() > 0) {
                commandList.add("-b:v");
                commandList.add(videoBitrate);
            }
            commandList.add("-crf"); commandList.add(String.valueOf(crfValue));
        }
        if(audioCodec.equals("copy")) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        commandList.add("-strict"); commandList.add("experimental");
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }

        commandList.add(OutputPath);

        // launch cmd
        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Crop video to a certain portion.
     * @param VideoPath path to video file
     * @param OutputPath path to output file
     * @param width width of final video
     * @param height height of final video
     * @param x x position to crop video
     * @param y y position to crop video
     * @throws Exception
     */
    public void executeCrop(String VideoPath, String OutputPath, float width, int height, int x, int y, String speedPreset, String videoCodec, String audioCodec, String videoBitrate,
                               String audioBitrate, int crfValue, LogCallback cb) throws Exception {
        // A plain crop needs only a simple -vf filter, so there is no -map and ffmpeg selects the
        // video and audio streams itself.
        ArrayList<String> commandList = new ArrayList<>();

        // width is a float, so it prints with a decimal point, e.g. 640f, 360, 0, 60 gives
        // crop=640.0:360:0:60; ffmpeg parses the crop fields as expressions, so the decimal is
        // accepted.
        String setCrop = "crop=" + width + ":" + height + ":" + x + ":" + y;

        commandList.add("-y");

        commandList.add("-i");
        commandList.add(VideoPath);
        commandList.add("-vf");
        commandList.add(setCrop);
        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
            }
            if(videoBitrate.length() > 0) {
                commandList.add("-b:v");
                commandList.add(videoBitrate);;
            }
            commandList.add("-crf"); commandList.add(String.valueOf(crfValue));
        }
        if(audioCodec.equals("copy")) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        // No -strict flag is added in this method, unlike the blur and overlay methods.
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }
        commandList.add(OutputPath);



        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Adjust brightness, saturation and contrast of video
     * @param VideoPath path to video file
     * @param OutputPath path to output file
     * @param contrast amount of contrast
     * @param brightness amount of brightness
     * @param saturation amount of saturation
     * @param gamma amount of gamma
     * @throws IOException
     * @throws InterruptedException
     */
    public void executeHueContrast(String VideoPath, String OutputPath, float contrast, float brightness, float saturation, float gamma, String speedPreset, String videoCodec,
                                            String audioCodec, String videoBitrate, String audioBitrate, int crfValue, LogCallback cb) throws IOException, InterruptedException {
        // Applies the hue filter for brightness and saturation and then eq for contrast and gamma,
        // in that order, as one -vf chain.
        ArrayList<String> commandList = new ArrayList<>();

        commandList.add("-y");
        commandList.add("-i");
        commandList.add(VideoPath);
        commandList.add("-vf");
        // Floats print with Java's default formatting, e.g. brightness 0.5, saturation 1, contrast
        // 1.2 and gamma 1 give hue=b=0.5:s=1.0,eq=contrast=1.2:gamma=1.0.
        commandList.add("[v]hue=b=" + brightness + ":s=" + saturation + ",eq=contrast=" + contrast + ":gamma=" + gamma);
        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
            }
            if(videoBitrate.length() > 0) {
                commandList.add("-b:v");
                commandList.add(videoBitrate);
            }
            // Only here is -crf optional by value: -1 or lower leaves it out, 0 and above is sent.
            if(crfValue > -1) {commandList.add("-crf"); commandList.add(String.valueOf(crfValue));}
        }
        if(audioCodec.equals("copy")) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }
        commandList.add(OutputPath);

        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Boxblur background behind video
     * @param VideoPath path to video file
     * @param OutputPath path to output file
     * @param bgWidth width for background image
     * @param bgHeight height for background image
     * @param videoWidth width of inner video section
     * @param videoHeight height of inner video section
     * @throws IOException
     * @throws InterruptedException
     */
    public void executeBlurredScale(String VideoPath, String OutputPath, int bgWidth, int bgHeight, int videoWidth, int videoHeight, int blurRadius, int chromaRadius, int lumaRadius, boolean blurVideo, boolean reverseLayers, int refWidth, int refHeight, String speedPreset, String videoCodec, String audioCodec, String videoBitrate,
                                            String audioBitrate, int crfValue, LogCallback cb) throws IOException, InterruptedException {
        // Fits the video inside a larger canvas: a copy stretched to bgWidth x bgHeight and
        // blurred fills the background, and a copy scaled to videoWidth x videoHeight is centred
        // on top.
        ArrayList<String> commandList = new ArrayList<>();
        String finalBlurLevel = chromaRadius <= 0 && lumaRadius <= 0 ? String.valueOf(blurRadius) : (chromaRadius > 0 ? "chroma_radius="+chromaRadius : "") + (lumaRadius > 0 ? ":luma_radius="+lumaRadius : "");
        // overlay=(W-w)/2:(H-h)/2 centres the foreground, with W and H the background size and w
        // and h the foreground size; e.g. a 1080x1920 background and a 1080x608 video give x=0,
        // y=656. setsar=1/1 marks the scaled pixels as square.
        String command = "[0:v]" + "scale=w=" + bgWidth +":h=" + bgHeight + ",boxblur="+finalBlurLevel+"[bg];[0:v]scale=w=" + videoWidth + ":h=" + videoHeight
                + ",setsar=1/1[fg];[bg][fg]overlay=(W-w)/2:(H-h)/2,setsar=1/1[fg]";
        commandList.add("-y");

        // input video
        commandList.add("-i");
        commandList.add(VideoPath);
        commandList.add("-filter_complex");
        commandList.add(command);

        commandList.add("-map");
        commandList.add("[fg]");
        commandList.add("-map");
        commandList.add("0:a?");
        // ffmpeg's thread count is fixed at 5 for the two blurred-scale jobs; the other methods
        // leave it to ffmpeg.
        commandList.add("-threads");
        commandList.add("5");

        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
            }
            if(videoBitrate.length() > 0) {
                commandList.add("-b:v");
                commandList.add(videoBitrate);
            }
            commandList.add("-crf"); commandList.add(String.valueOf(crfValue));
        }
        // In this method an empty audioCodec means copy, so an audio bitrate is applied only when
        // a codec is named.
        if(audioCodec.equals("copy") || audioCodec.length() == 0) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        commandList.add("-strict"); commandList.add("experimental");
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }

        commandList.add(OutputPath);


        // launch cmd
        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Boxblur background behind a square video
     * @param VideoPath path to video
     * @param OutputPath path to output video
     * @param videoWidth Width of inside scaled video. I.e. a video that is 500 x 500 should have a videoWidth of 500
     * @param videoHeight Height of inside scaled video. I.e. a video that is 500 x 500 should have a videoHeight of 500
     * @param blurScale amount to scale background image
     * @throws IOException
     * @throws InterruptedException
     */
    public void executeBlurredSquareScale(String VideoPath, String OutputPath, int videoWidth, int videoHeight, int blurScale, int blurRadius, int chromaRadius, int lumaRadius, boolean blurVideo, boolean reverseLayers, int refWidth, int refHeight, String speedPreset, String videoCodec, String audioCodec, String videoBitrate,
                                               String audioBitrate, int crfValue, LogCallback cb) throws IOException, InterruptedException {
        // Same layout as executeBlurredScale, but the blurred background is a blurScale x
        // blurScale square; e.g. blurScale 1080 with a 1080x608 inner video centres it at x=0,
        // y=236.
        ArrayList<String> commandList = new ArrayList<>();
        String finalBlurLevel = chromaRadius <= 0 && lumaRadius <= 0 ? String.valueOf(blurRadius) : (chromaRadius > 0 ? "chroma_radius="+chromaRadius : "") + (lumaRadius > 0 ? ":luma_radius="+lumaRadius : "");
        String command = "[0:v]" + "scale=w=" + blurScale +":h=" + blurScale + ",boxblur="+finalBlurLevel+"[bg];[0:v]scale=w=" + videoWidth + ":h=" + videoHeight
                + ",setsar=1/1[fg];[bg][fg]overlay=(W-w)/2:(H-h)/2,setsar=1/1[fg]";

        commandList.add("-y");

        // input video
        commandList.add("-i");
        commandList.add(VideoPath);

        commandList.add("-filter_complex");
        commandList.add(command);

        commandList.add("-map");
        commandList.add("[fg]");
        commandList.add("-map");
        commandList.add("0:a?");
        commandList.add("-threads");
        commandList.add("5");

        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
            }
            if(videoBitrate.length() > 0) {
                commandList.add("-b:v");
                commandList.add(videoBitrate);
            }
            commandList.add("-crf"); commandList.add(String.valueOf(crfValue));
        }
        if(audioCodec.equals("copy") || audioCodec.length() == 0) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        commandList.add("-strict"); commandList.add("experimental");
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }

        commandList.add(OutputPath);


        // launch cmd
        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Places the top and bottom overlay images over a blurred background behind the scaled video
     * @param VideoPath path to video file
     * @param OutputPath path to output file
     * @param videoWidth width of the output canvas
     * @param videoHeight height of the output canvas
     * @param blurScaleWidth width of the inner scaled video
     * @param blurScaleHeight height of the inner scaled video
     * @throws IOException
     * @throws InterruptedException
     */
    public void executeLetterboxOverlay(Context context, String VideoPath, String OutputPath, int videoWidth, int videoHeight, int blurScaleWidth, int blurScaleHeight, int blurRadius, float borderAlpha, int chromaRadius, int lumaRadius, String topOverlayFile, String bottomOverlayFile, boolean blurVideo, boolean reverseLayers, int refWidth, int refHeight, String speedPreset, String videoCodec, String audioCodec, String videoBitrate,
                                            String audioBitrate, int crfValue, LogCallback cb) throws IOException, InterruptedException {
        // Builds a videoWidth x videoHeight canvas from the scaled, optionally blurred video,
        // covers the two bars around the inner video with the top and bottom images, and centres
        // the inner video, scaled to blurScaleWidth x blurScaleHeight, on top. Inputs follow the
        // same 0 to 3 order as executeDualImageOverlay.
        ArrayList<String> commandList = new ArrayList<>();
        // Each image spans the full side that matches the inner video and half the leftover on the
        // other side; e.g. a 1080x1920 canvas with a 1080x608 inner video gives images of 1080 by
        // (1920-608)/2 = 656.
        int overlayWidth = videoWidth == blurScaleWidth ? blurScaleWidth : (videoWidth - blurScaleWidth) / 2;
        int overlayHeight = videoHeight == blurScaleHeight ? blurScaleHeight : (videoHeight - blurScaleHeight) / 2;
        //Blur Options Begin
        String finalBlurLevel = chromaRadius <= 0 && lumaRadius <= 0 ? (blurRadius != 0 ? String.valueOf(blurRadius) : "") : ((chromaRadius > 0 ? "chroma_radius="+chromaRadius : "") + (lumaRadius > 0 ? ":luma_radius="+lumaRadius : ""));
        //Blur Options End
        StringBuilder FFMPEG_command = new StringBuilder()
                .append("[0:v]scale=w=").append(videoWidth).append(":h=").append(videoHeight).append(",setsar=sar=1/1").append(finalBlurLevel.length() > 0 ? "," : "[bg];")
                .append(finalBlurLevel.length() > 0 ? "boxblur=" + finalBlurLevel+"[bg];" : "")
                .append("[1:v]scale=w=").append(videoWidth).append(":h=").append(videoHeight).append(",setsar=1/1[tb];")
                .append("[2:v]").append(borderAlpha != 1 ? "format=argb,colorchannelmixer=aa="+borderAlpha+"," : "").append("scale=w= ").append(overlayWidth).append(":h=").append(overlayHeight).append(",setsar=sar=1/1,[tb]overlay[ov1];")
                .append("[3:v]").append(borderAlpha != 1 ? "format=argb,colorchannelmixer=aa="+borderAlpha+"," : "").append("scale=w= ").append(overlayWidth).append(":h=").append(overlayHeight).append(",setsar=sar=1/1,[ov1]overlay=x=")
                    .append((videoWidth - overlayWidth)).append(":y=").append((videoHeight - overlayHeight)).append(",[bg]overlay[bbbg];")
                .append("[0:v]scale=w=").append(blurScaleWidth).append(":h=").append(blurScaleHeight).append("[fg];[bbbg][fg]overlay=(W-w)/2:(H-h)/2,setsar=1/1[ffg]")
                .append("");
        commandList.add("-y");

        // input video, transparent base and overlay images
        commandList.add("-i");
        commandList.add(VideoPath);
        String transparentOverlay = installBinary(context, R.raw.transparent, "transparent.png");
        commandList.add("-i");
        commandList.add(transparentOverlay);
        commandList.add("-i");
        commandList.add(topOverlayFile);
        commandList.add("-i");
        commandList.add(bottomOverlayFile);

        commandList.add("-filter_complex");
        commandList.add(FFMPEG_command.toString());

        commandList.add("-map");
        commandList.add("[ffg]");
        commandList.add("-map");
        commandList.add("0:a?");

        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            // In the three overlay methods -crf is tied to an explicit video codec; with an empty
            // videoCodec only the bitrate, if any, is sent.
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
                commandList.add("-crf"); commandList.add(String.valueOf(crfValue));
            }
            if(videoBitrate.length() > 0) {
                commandList.add("-b:v");
                commandList.add(videoBitrate);
            }
        }
        if(audioCodec.equals("copy")  || audioCodec.length() == 0) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        commandList.add("-strict"); commandList.add("experimental");
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }

        commandList.add(OutputPath);


        // launch cmd
        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Places the top and bottom overlay images inside the bars around the scaled video.
     * Falls back to executeBlurredScale when borderAlpha is 0.
     * @param VideoPath path to video file
     * @param OutputPath path to output file
     * @param videoWidth width of the output canvas
     * @param videoHeight height of the output canvas
     * @param blurScaleWidth width of the inner scaled video
     * @param blurScaleHeight height of the inner scaled video
     * @throws IOException
     * @throws InterruptedException
     */
    public void executeAdaptiveOverlay(Context context, String VideoPath, String OutputPath, int videoWidth, int videoHeight, int blurScaleWidth, int blurScaleHeight, int blurRadius, int chromaRadius, int lumaRadius, float borderAlpha, String topOverlayFile, String bottomOverlayFile, boolean blurVideo, boolean reverseLayers, int refWidth, int refHeight, String speedPreset, String videoCodec, String audioCodec, String videoBitrate,
                                          String audioBitrate, int crfValue, LogCallback cb) throws IOException, InterruptedException {
        // A borderAlpha of 0 would multiply both images' alpha to nothing, so the job goes to
        // executeBlurredScale instead, with the canvas size as its background and the inner size
        // as its foreground, and blurVideo passed as false.
        if(borderAlpha == 0) {
            executeBlurredScale(VideoPath, OutputPath, videoWidth, videoHeight, blurScaleWidth, blurScaleHeight, blurRadius, chromaRadius, lumaRadius, false, reverseLayers, refWidth, refHeight, speedPreset, videoCodec, audioCodec, videoBitrate,
                    audioBitrate, crfValue, cb);
            return;
        }
        ArrayList<String> commandList = new ArrayList<>();
        int ovWidth, ovHeight, overlay1PosY, overlay1PosX, overlay2PosX, overlay2PosY;
        // Equal widths mean the bars are above and below the inner video; any other width is
        // treated as bars to the left and right.
        if (videoWidth == blurScaleWidth) {
            // shrink the overlay until it fits in the bar above/below the video
            for (int z = videoWidth; true; z--) {
                // The overlay's short side is z/1920*420*0.97 truncated, tested against half the
                // leftover height, with z counting down from videoWidth until it fits. E.g. a
                // 1080x1920 canvas and inner height 608 give a bar of 656; z=1080 gives 229, which
                // fits at once, so ovHeight=229 and ovWidth=(int)(1080*0.97)=1047. With a bar of 0
                // or more, the loop stops by z=0 at the latest.
                if((int)(z * 1.0 / 1920 * 420 * 0.97) <= (int)((videoHeight - blurScaleHeight) * 1.0 / 2)) {
                    ovHeight = (int)(z * 1.0 / 1920 * 420 * 0.97);
                    ovWidth = (int)(z  * 0.97);
                    break;
                }
            }
            // Centres the overlay in the upper bar: (656-229)/2 = 213 down and (1080-1047)/2 = 16
            // across in the example.
            overlay1PosY = ((int)((videoHeight - blurScaleHeight) * 1.0 / 2) - ovHeight) / 2;
            overlay1PosX = (videoWidth - ovWidth) / 2;
            overlay2PosX = overlay1PosX;
            // The second overlay mirrors the first from the bottom edge: 1920-229-213 = 1478 in
            // the example.
            overlay2PosY = videoHeight - ovHeight - overlay1PosY;
        }
        else {
            // shrink the overlay until it fits in the bar left/right of the video
            for (int z = videoHeight; true; z--) {
                // Same search with the axes swapped: z counts down from videoHeight, and the
                // truncated z/1920*420*0.97 is tested against half the leftover width and becomes
                // ovWidth, while z*0.97 becomes ovHeight. E.g. a 1920x1080 canvas with inner width
                // 608 gives a bar of 656, and z=1080 fits at once, giving 229 by 1047.
                if (((int) (z * 1.0 / 1920 * 420 * 0.97)) <= (int) ((videoWidth - blurScaleWidth) * 1.0 / 2)) {
                    ovWidth = (int) (z * 1.0 / 1920 * 420 * 0.97);
                    ovHeight = (int) (z * 0.97);
                    break;
                }
            }
            // Centres the first image in the left bar, (656-229)/2 = 213 across and (1080-1047)/2
            // = 16 down; the second is mirrored from the right edge to 1920-229-213 = 1478.
            overlay1PosX = ((int) ((videoWidth - blurScaleWidth) * 1.0 / 2) - ovWidth) / 2;
            overlay1PosY = (videoHeight - ovHeight) / 2;
            overlay2PosX = videoWidth - ovWidth - overlay1PosX;
            overlay2PosY = overlay1PosY;
        }
        //Blur Options Begin
        String finalBlurLevel = chromaRadius <= 0 && lumaRadius <= 0 ? (blurRadius != 0 ? String.valueOf(blurRadius) : "") : ((chromaRadius > 0 ? "chroma_radius="+chromaRadius : "") + (lumaRadius > 0 ? ":luma_radius="+lumaRadius : ""));
        //Blur Options End
        String firstLayerFile = "[1:v]scale=w=" + videoWidth + ":h=" + videoHeight + ",setsar=1/1[tb];";
        // The first image goes at overlay1PosX, overlay1PosY on the transparent canvas, with its
        // alpha scaled by borderAlpha when that is not 1.
        String secondLayerFile = "[2:v]" + (borderAlpha != 1 ? "format=argb,colorchannelmixer=aa="+borderAlpha+"," : "") + "scale=w=" + ovWidth + ":h=" + ovHeight + ",setsar=sar=1/1,[tb]overlay=x=" + overlay1PosX + ":y=" + overlay1PosY + "[ov1];";
        // The second image goes at its mirrored position, then the canvas is laid over [bg] at the
        // origin; plain overlay also defaults to 0:0, so both forms place it the same.
        String thirdLayerFile = "[3:v]" + (borderAlpha != 1 ? "format=argb,colorchannelmixer=aa="+borderAlpha+"," : "") + "scale=w=" + ovWidth + ":h=" + ovHeight + ",setsar=sar=1/1,[ov1]overlay=x=" + overlay2PosX + ":y="+overlay2PosY+",[bg]" + (borderAlpha == 1 ? "overlay" : "overlay=x=0:y=0") + "[bbbg];";
        // The base chain, the three layer strings and the centred inner video are joined so that
        // [bg] and [tb] are defined before the strings that use them.
        StringBuilder FFMPEG_command = new StringBuilder()
                .append("[0:v]scale=w=").append(videoWidth).append(":h=").append(videoHeight).append(",setsar=sar=1/1").append(finalBlurLevel.length() > 0 ? "," : "[bg];")
                .append(finalBlurLevel.length() > 0 ? "boxblur=" + finalBlurLevel+"[bg];" : "")
                .append(firstLayerFile).append(secondLayerFile).append(thirdLayerFile)
                .append("[0:v]scale=w=").append(blurScaleWidth).append(":h=").append(blurScaleHeight).append("[fg];[bbbg][fg]overlay=(W-w)/2:(H-h)/2,setsar=1/1[ffg]")
                .append("");
        commandList.add("-y");

        // input video, transparent base and overlay images
        commandList.add("-i");
        commandList.add(VideoPath);
        // Installed only when the overlays are used; the borderAlpha 0 path above never touches
        // the resource.
        String transparentOverlay = installBinary(context, R.raw.transparent, "transparent.png");
        commandList.add("-i");
        commandList.add(transparentOverlay);
        commandList.add("-i");
        commandList.add(topOverlayFile);
        commandList.add("-i");
        commandList.add(bottomOverlayFile);

        commandList.add("-filter_complex");
        commandList.add(FFMPEG_command.toString());

        commandList.add("-map");
        commandList.add("[ffg]");
        commandList.add("-map");
        commandList.add("0:a?");

        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
                commandList.add("-crf"); commandList.add(String.valueOf(crfValue));
            }
            if(videoBitrate.length() > 0) {
                commandList.add("-b:v");
                commandList.add(videoBitrate);
            }
        }
        if(audioCodec.equals("copy")  || audioCodec.length() == 0) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        commandList.add("-strict"); commandList.add("experimental");
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }

        commandList.add(OutputPath);


        // launch cmd
        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Scale video to the given size
     * @param VideoPath path to video
     * @param OutputPath path to output video
     * @param bgWidth desired width
     * @param bgHeight desired height
     * @throws Exception
     */
    public void executeScale(String VideoPath, String OutputPath, int bgWidth, int bgHeight, String speedPreset, String videoCodec, String audioCodec, String videoBitrate,
                                String audioBitrate, LogCallback cb) throws Exception {
        // Resizes the video to bgWidth x bgHeight through -vf. No CRF is sent, and each bitrate is
        // added only together with an explicitly named codec.
        ArrayList<String> commandList = new ArrayList<>();
        String command = "[0:v]" + "scale=w=" + bgWidth +":h=" + bgHeight;
        commandList.add("-y");
        //Base Video
        commandList.add("-i");
        commandList.add(VideoPath);
        commandList.add("-vf");
        commandList.add(command);

        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
                if(videoBitrate.length() > 0) {
                    commandList.add("-b:v");
                    commandList.add(videoBitrate);
                }
            }
        }
        if(audioCodec.equals("copy")) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
                if(audioBitrate.length() > 0) {
                    commandList.add("-b:a");
                    commandList.add(audioBitrate);
                }
            }
        }
        commandList.add("-strict"); commandList.add("experimental");
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }

        commandList.add(OutputPath);


        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Trims a video to a certain duration
     * @param VideoPath path to video file
     * @param OutputPath path to save file to
     * @param startTime time to start the trim at
     * @param endTimeOffset duration of the trimmed section
     * @throws IOException
     * @throws InterruptedException
     */
    public void executeTrim(String VideoPath, String OutputPath, float startTime, float endTimeOffset, String speedPreset, String videoCodec, String audioCodec, String videoBitrate,
                               String audioBitrate, int crfValue, LogCallback cb) throws IOException, InterruptedException {
        // -ss and -t come after -i, so ffmpeg applies them to the output: it reads from the start
        // and drops everything before startTime. -t is a length, not an end time, so startTime 5
        // and endTimeOffset 10 keep seconds 5 to 15.
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add("-y");
        commandList.add("-i");
        commandList.add(VideoPath);
        commandList.add("-ss");
        commandList.add(String.valueOf(startTime));
        commandList.add("-t");
        commandList.add(String.valueOf(endTimeOffset));

        if(videoCodec.equals("copy")) {
            commandList.add("-c:v"); commandList.add("copy");
        }
        else {
            if(videoCodec.length() > 0) {
                commandList.add("-c:v");
                commandList.add(videoCodec);
            }
            if(videoBitrate.length() > 0) {
                commandList.add("-b:v");
                commandList.add(videoBitrate);
            }
            commandList.add("-crf"); commandList.add(String.valueOf(crfValue));
        }
        if(audioCodec.equals("copy")) {
            commandList.add("-c:a"); commandList.add("copy");
        }
        else {
            if (audioCodec.length() > 0) {
                commandList.add("-c:a");
                commandList.add(audioCodec);
            }
            if(audioBitrate.length() > 0) {
                commandList.add("-b:a"); commandList.add(audioBitrate);
            }
        }
        if(speedPreset.trim().length() > 0) {
            commandList.add("-preset"); commandList.add(speedPreset);
        }
        // -strict follows the preset here, but ffmpeg only needs it somewhere before the output
        // path.
        commandList.add("-strict"); commandList.add("experimental");
        commandList.add(OutputPath);

        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Flip a video horizontally or vertically
     * @param VideoPath path to video file
     * @param OutputPath path to output file
     * @param vertical Whether to flip vertically (if false, it's horizontal)
     */
    public void executeFlip(String VideoPath, String OutputPath, boolean vertical, LogCallback cb) {
        // Mirrors the frames with vflip or hflip and leaves all codec choices to ffmpeg's defaults
        // for the output file's container.
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add("-y");
        commandList.add("-i");
        commandList.add(VideoPath);
        commandList.add("-vf");
        if(vertical) {
            commandList.add("vflip");
        }
        else {
            commandList.add("hflip");
        }
        commandList.add(OutputPath);
        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }

    /**
     * Runs ffprobe on fileLoc with cb registered as the global log callback; the parsed
     * MediaInformation is discarded, so the caller sees only what arrives through cb.
     */
    public void probeMediaInformation(String fileLoc, LogCallback cb) {
        FFmpegKitConfig.enableLogCallback(cb);
        FFprobeKit.getMediaInformation(fileLoc).getMediaInformation();
    }

    /**
     * Gets a video's bitrate
     * @param videoLoc path to video file
     * @return bitrate in kbps of the first stream that reports one, or -1
     */
    float getBitrateKbps(String videoLoc) {
        // Runs ffprobe synchronously; unlike the other methods, this package-private method sets
        // no log callback.
        MediaInformationSession session = FFprobeKit.getMediaInformation(videoLoc);
        MediaInformation mediaInformation = session.getMediaInformation();
        // A session without media information is reported as -1, the same value as a file whose
        // streams carry no bitrate.
        if(mediaInformation == null) {
            return -1;
        }
        List<StreamInformation> streams = mediaInformation.getStreams();
        // Streams are checked in ffprobe's order, and the first one that reports a bitrate wins,
        // whether it is video or audio.
        for (StreamInformation stream : streams) {
            String bitrate = stream.getBitrate();
            if (bitrate == null)
                continue;
            // Integer division truncates before the float conversion: "128000" gives 128.0 and
            // "1500" gives 1.0. A string that is not an integer throws NumberFormatException to
            // the caller.
            return Integer.parseInt(bitrate)/1000;
        }
        return -1;
    }


    /**
     * Rotates a video 90 degrees counterclockwise
     * @param VideoPath path to video file
     * @param OutputPath path to output file
     */
    public void executeRotate(String VideoPath, String OutputPath, LogCallback cb) {
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add("-y");
        commandList.add("-i");
        commandList.add(VideoPath);
        commandList.add("-vf");
        // The frame size swaps with the rotation, e.g. 1920x1080 in gives 1080x1920 out.
        commandList.add("format=rgba,transpose=2");// transpose=2 rotates 90 degrees counterclockwise
        commandList.add(OutputPath);


        FFmpegKitConfig.enableLogCallback(cb);
        FFmpegKit.executeWithArguments(commandList.toArray(new String[(commandList.size())]));
    }
}
