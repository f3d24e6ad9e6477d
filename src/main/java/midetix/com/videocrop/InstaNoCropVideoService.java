/*
 * Turns one selected video into a framed export: it probes the source, then runs one of three
 * FFmpeg pipelines that place the video inside a background of a given size. The pipelines are a
 * cached decorative effect overlay, a blurred scale of the video itself, or a letterbox built from
 * two user images. onCreate puts the service in the foreground before any work. onHandleIntent
 * then handles one pass at a time and calls itself again, either for a second pass or for a retry
 * with other codec settings chosen by resultCode. The passes share the inherited counters and
 * codec strings and the radius limits taken from error text. When a pass ends the job, the outcome
 * goes back through the "pending_result" PendingIntent.
 */
package midetix.com.videocrop;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.media.BitmapUtils;
import app.media.FFmpegHelper;
import app.media.MediaFileUtils;
import app.resources.ResIdMapper;
import app.resources.VideoInfo;

/**
 * Per-job state sits in these fields and the inherited ones, so it survives recursive passes of
 * onHandleIntent on the same instance.
 */
public class InstaNoCropVideoService extends VideoProcessService {
    /**
     * Filled only when the intent carries "scaleVideo"; deleteScaledFile removes that file on the
     * success exit and on both failure exits.
     */
    private String scaledFilePath = "";

    /**
     * Both limits start at 0 on a job's first pass and may later be set by isKnownError; every
     * execute call passes them on, so a retry uses the limit reported by the failed run.
     */
    private int chromaRadius = 0;
    private int lumaRadius = 0;
    public static int UNIQUE_JOB_ID = 990;

    public InstaNoCropVideoService() {
        super("InstaNoCropVideoService");
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed is left behind silently.
     */
    private void deleteScaledFile() {
        File scaledFile = new File(scaledFilePath);
        if (scaledFile.exists()) {
            scaledFile.delete();
        }
    }

    /**
     * Resource-backed strings for the superclass's notification hooks.
     */
    @Override
    public String getNotificationText() {
        return getString(R.string.instacrop_notif_message);
    }

    @Override
    public String getNotificationTitle() {
        return getString(R.string.service_instacrop_started);
    }

    /**
     * Recognises the two FFmpeg radius errors and records the upper bound that the message
     * reports, so a later pass can use an allowed value.
     */
    @Override
    public boolean isKnownError(String msg) {

        if (msg.contains("Invalid chroma radius value")) {
            // Example: "Invalid chroma radius value 40, must be <= 12" splits on "<=" into two
            // parts; the second trims to "12", which sets chromaRadius to 12. When no "<=" is
            // present, the error still counts as known but the radius is unchanged.
            String[] splitMsg = msg.split("<=");
            if (splitMsg.length > 1)
                chromaRadius = Integer.parseInt(splitMsg[1].trim());
            return true;

        } else if (msg.contains("Invalid luma radius value")) {
            String[] splitMsg = msg.split("<=");
            if (splitMsg.length > 1)
                lumaRadius = Integer.parseInt(splitMsg[1].trim());
            return true;
        }

        // Any other message is reported as unknown.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent registers the cancel receiver only while this flag is false, so clearing
        // it here makes a new service instance register its own receiver.
        VideoCropApplication.getInstance().isTrimming = false;

        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
        // notification opens NotificationActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 123411340, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        String CHANNEL_ID = "notification_NoCrop";
        String CHANNEL_NAME = "Process notification channel NoCrop";

        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);

        NotificationManager nm = getSystemService(NotificationManager.class);

        // The channel is created only if the NotificationManager service was obtained; the builder
        // still refers to the channel id either way.
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.service_instacrop_fullTitle))
                .setSmallIcon(R.drawable.baseline_auto_fix_high_24)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);

        Notification notification = builder.build();

        // On Android 14 and later a foreground service must declare its type, so the special-use
        // type is passed there. Both calls use the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1234555, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1234555, notification);
        }

    }

    /**
     * Each call is one FFmpeg pass. Success with lastCode 2 recurses for a second pass. Failure
     * recurses as a retry while the caps allow it. Otherwise the job ends with a reply and the
     * wake lock, receiver and notification are released.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        FfmpegCommands ffmpegCommand = null;

        String exportDirectory = intent.getStringExtra("exportDirectory");
        VideoInfo vi = (VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
        String path = vi.name;
        // The output name comes from uniqueFileName applied to the source path and is placed in
        // the export directory.
        String filename = uniqueFileName(path);
        File outputFile = new File(exportDirectory, filename);

        // Text after the last dot; with no dot, lastIndexOf gives -1, so the whole name is
        // returned ("clip" gives "clip"), which the resultCode 1 branch checks separately.
        String extension = filename.substring(filename.lastIndexOf(".") + 1);

        // Setup runs only on a job's first entry. Recursive passes skip it, so the probed
        // bitrates, radius limits and wake lock carry over.
        if (runCount == 0 && lastCode == -1) {

            PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());

            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            // Clears codec choices left by an earlier job on this instance before probing fills
            // them in again.
            encoderName = "";
            audioCodec = "copy";
            videoBitrate = "";
            audioBitrate = "";
            videoMapping = "";
            audioMapping = "";
            chromaRadius = 0;
            lumaRadius = 0;

            logCallback = new FFmpegLogCallback();

            if (!VideoCropApplication.getInstance().isTrimming) {
                registerCancelReceiver();
                VideoCropApplication.getInstance().isTrimming = true;
            }

            try {
                ffmpegCommand = new FfmpegCommands();
                ffmpegCommand.probeMediaInformation(path, logCallback);
                lastCode = 2;

                // If probing left the video bitrate empty, .wmv sources get a fixed 1100K.
                if (videoBitrate.length() == 0) {
                    if (path.endsWith(".wmv")) {
                        videoBitrate = "1100K";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (intent.hasExtra("scaleVideo")) {
                // The scaled file name uses a day-month-year and 12-hour time stamp with
                // milliseconds, keeping the source extension.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy_hhmmssSSS");
                scaledFilePath = (new File(exportDirectory, "scaledFile_" + sdf.format(new Date()) + "." + extension)).getAbsolutePath();
                // lastCode 2 makes a successful pass trigger one more pass. lastCode 4 means a
                // single pass ends the job.
                lastCode = 2;
            } else {
                lastCode = 4;
            }

        } else if (this.resultCode == -1) {
            // On a re-entry with resultCode -1, the pass ends at once with no reply sent.
            return;
        }

        // Counts passes since the last reset; the failure branch stops retrying once this exceeds
        // 6.
        runCount++;

        replyIntent = intent.getParcelableExtra("pending_result");

        String errorType = "";
        boolean passFailed = false;

        try {
            // Only the first entry creates the command object above, so later passes need a new
            // one.
            if (ffmpegCommand == null)
                ffmpegCommand = new FfmpegCommands();

            // resultCode 1 forces an mp4 container. For "3gpp" sources it uses "3gp" instead: the
            // source is renamed on disk and the intent extra is rewritten, so later passes read
            // the renamed file. Example: "a.3gpp" gives output "a.3gp".
            if (resultCode == 1) {

                if (filename.lastIndexOf(".") == -1) {
                    outputFile = new File(exportDirectory, filename + ".mp4");

                } else {
                    if (!extension.equals("3gpp")) {
                        outputFile = new File(exportDirectory, swapExtension(filename, extension, "mp4"));
                    } else {
                        outputFile = new File(exportDirectory, swapExtension(filename, extension, "3gp"));
                        File originalFile = new File(path);
                        File renamedFile = new File(swapExtension(path, extension, "3gp"));

                        // If the rename fails, path and the extra keep the old name and no publish
                        // happens.
                        if (originalFile.renameTo(renamedFile)) {
                            path = renamedFile.getAbsolutePath();
                            vi = (VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                            vi.name = path;
                            intent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", vi);

                            try {
                                // The parent folder is taken from the text before the last "/". If
                                // that step throws, the renamed file itself is published instead.
                                String parentPath = renamedFile.getAbsolutePath().substring(0, renamedFile.getAbsolutePath().lastIndexOf("/"));
                                publishFile(path, new File(parentPath));
                            } catch (Exception ex) {
                                publishFile(path, renamedFile);
                            }

                        }
                    }
                }
            } else if (outputFile.getAbsolutePath().endsWith(".webm")) {
                // Outside resultCode 1, a .webm target is redirected to an mp4 path.
                outputFile = new File(toMp4Path(outputFile));
            }

            // outputPath is the path handed to the FFmpeg commands below.
            outputPath = outputFile.getAbsolutePath();

            // Each code picks a retry strategy: 2 copies the audio, 3 re-encodes it to AAC (384k
            // unless probing gave a bitrate), 4 switches to libx264. These values stay in the
            // fields for later passes.
            if (resultCode == 2) {
                this.audioCodec = "copy";
            } else if (resultCode == 3) {
                this.audioCodec = "aac";
                if (audioBitrate.length() == 0)
                    audioBitrate = "384k";
            } else if (resultCode == 4) {
                this.encoderName = "libx264";
            }

            // Clears what the callback gathered on earlier passes, so this pass is judged by its
            // own output.
            logCallback.reset();
            outputFile = nextAvailableFile(exportDirectory, outputFile);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String preset = sharedPreferences.getString(this.getString(R.string.pref_preset_key), "Fast");

            // Preference mapping: "Default" gives no preset, "Fast" gives ultrafast, "Medium"
            // gives faster, and any other stored value gives veryslow. An unset preference counts
            // as "Fast".
            if (preset.equals("Default")) {
                preset = "";
            } else if (preset.equals("Fast")) {
                preset = "ultrafast";
            } else if (preset.equals("Medium")) {
                preset = "faster";
            } else {
                preset = "veryslow";
            }
            int quality = sharedPreferences.getInt(this.getString(R.string.quality_key), 20);
            // 0 when the extra is absent, which selects the probed videoBitrate below.
            float bitRate = intent.getFloatExtra("bitRate", 0);

            int bgWidth = intent.getIntExtra("videoBackgroundWidth", 0);
            int bgHeight = intent.getIntExtra("videoBackgroundHeight", 0);

            int fgWidth = intent.getIntExtra("videoForegroundWidth", 0);
            int fgHeight = intent.getIntExtra("videoForegroundHeight", 0);


            // round odd dimensions up to even values
            if (bgWidth % 2 != 0) bgWidth = bgWidth + 1;
            // Example: 1081x1919 becomes 1082x1920. A missing extra stays 0, since 0 is already
            // even.
            if (bgHeight % 2 != 0) bgHeight = bgHeight + 1;
            if (fgWidth % 2 != 0) fgWidth = fgWidth + 1;
            if (fgHeight % 2 != 0) fgHeight = fgHeight + 1;


            // The mode is picked by extras: "decorated_effect" selects the effect overlay, no
            // "created_effect" selects the blurred scale, and "created_effect" with crop data
            // selects the image letterbox.
            if (intent.hasExtra("decorated_effect")) {


                ResIdMapper effect = (ResIdMapper) intent.getSerializableExtra("decorated_effect");


                // Effect images are cached under a hidden ".effects" folder; mkdir creates only
                // that last folder level.
                File effectsFolder = new File(MediaFileUtils.getFilesFolderPath(this), ".effects");

                if (!effectsFolder.exists()) {
                    effectsFolder.mkdir();
                }

                // The resource entry name keys the cache. A "_portrait" suffix skips rotation and
                // is passed to the flip step.
                String effectName = getResources().getResourceEntryName(effect.resId);
                String secondImageName = effectName + "_2nd";
                boolean isPortrait = effectName.endsWith("_portrait");


                String effectPath1 = new File(effectsFolder, effectName + ".png").getAbsolutePath();
                String effectPath2 = new File(effectsFolder, secondImageName + ".png").getAbsolutePath();

                //prepare 1st primary file
                if (!new File(effectPath1).exists()) {

                    // The first image is copied out of raw resources only when it is not yet
                    // cached, so later jobs reuse both prepared files.
                    MediaFileUtils.copyRawResourceToFile(this, effect.getStringResId(), effectPath1);

                    if (!isPortrait) {
                        //rotate 1st image file
                        String tempImage = new File(effectsFolder, effectName + "rotated.png").getAbsolutePath();
                        // The rotated copy is written to a temp file and renamed over the
                        // original, so the cache keeps a single name per effect.
                        ffmpegCommand.executeRotate(effectPath1, tempImage, logCallback);
                        new File(tempImage).renameTo(new File(effectPath1));
                    }
                }

                //prepare 2nd file
                // The second image is a flip of the first, so the first must be prepared before
                // this step runs.
                if (!new File(effectPath2).exists()) {
                    ffmpegCommand.executeFlip(effectPath1, effectPath2, isPortrait, logCallback);
                }

                // Defaults to 0 here, while the letterbox mode uses 1 when the extra is missing.
                float opacity = intent.getFloatExtra("opacity", 0);
                // A bitRate of 0 falls back to the probed video bitrate. Otherwise the float is
                // formatted directly, so 128 becomes "128.0k".
                ffmpegCommand.executeAdaptiveOverlay(this, path, outputPath, bgWidth, bgHeight, fgWidth, fgHeight, intent.getIntExtra("chromaPower", 0), chromaRadius, lumaRadius, opacity, effectPath1, effectPath2, intent.getBooleanExtra("watermark", false), intent.getBooleanExtra("scalewatermark", false),
                        intent.getIntExtra("watermarkwidth", 0), intent.getIntExtra("watermarkheight", 0), preset, encoderName, audioCodec, (bitRate == 0f ? videoBitrate : (bitRate + "k")), audioBitrate, quality, logCallback);


            } else if (!intent.hasExtra("created_effect")) {

                // Same sizing, radius, watermark and encoding arguments as the effect mode, but
                // without effect images or opacity.
                ffmpegCommand.executeBlurredScale(path, outputPath, bgWidth, bgHeight, fgWidth, fgHeight, intent.getIntExtra("chromaPower", 0), chromaRadius, lumaRadius, intent.getBooleanExtra("watermark", false), intent.getBooleanExtra("scalewatermark", false),
                        intent.getIntExtra("watermarkwidth", 0), intent.getIntExtra("watermarkheight", 0), preset, encoderName, audioCodec, (bitRate == 0f ? videoBitrate : (bitRate + "k")), audioBitrate, quality, logCallback);

            } else if (intent.hasExtra("CropAreaXPositiona") || intent.hasExtra("croppedFileLocationa")) {
                //if the background of this letterbox is an image show it.
                Bitmap primary, secondary;

                //decode the user uploaded images
                try {
                    String primaryImagePath = "", secondaryImagePath = "";

                    // A pre-cropped file is decoded whole. Otherwise the crop rectangle is cut
                    // from the selected image.
                    if (intent.hasExtra("croppedFileLocationa")) {
                        String imagePath = intent.getStringExtra("croppedFileLocationa");

                        InputStream is = new FileInputStream(imagePath);
                        primary = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
                        is.close();

                    } else {
                        primaryImagePath = intent.getStringExtra("SelectedImagea");
                        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(primaryImagePath, false);

                        Rect rectCurrent = new Rect();

                        // Float crop values are truncated: X 10.7 and width 100.9 give left 10 and
                        // right 110.
                        rectCurrent.left = (int) intent.getFloatExtra("CropAreaXPositiona", 0);
                        rectCurrent.top = (int) intent.getFloatExtra("CropAreaYPositiona", 0);
                        rectCurrent.right = rectCurrent.left + (int) intent.getFloatExtra("CropAreaWidtha", 0);
                        rectCurrent.bottom = rectCurrent.top + (int) intent.getFloatExtra("CropAreaHeighta", 0);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        primary = decoder.decodeRegion(rectCurrent, options);

                        try {
                            // Recycling the decoder frees its native memory; any exception there
                            // is ignored.
                            decoder.recycle();
                        } catch (Exception ignored) {
                        }
                    }

                    String primaryFileName = intent.getStringExtra("primary");
                    // Saved under the name in the "primary" extra; the letterbox command later
                    // reads that same path.
                    BitmapUtils.saveAsPng(primary, new File(MediaFileUtils.getFilesFolderPath(this), primaryFileName));

                    try {
                        // Each bitmap is released once saved, before the next one is decoded, to
                        // limit peak memory.
                        primary.recycle();
                    } catch (Exception ignored) {
                    }

                    // Same steps as the first image, using the "b" extras and the "secondary" file
                    // name.
                    if (intent.hasExtra("croppedFileLocationb")) {
                        String imagePath = intent.getStringExtra("croppedFileLocationb");

                        InputStream is = new FileInputStream(imagePath);
                        secondary = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
                        is.close();

                    } else {
                        secondaryImagePath = intent.getStringExtra("SelectedImageb");
                        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(secondaryImagePath, false);

                        Rect rectCurrent = new Rect();

                        rectCurrent.left = (int) intent.getFloatExtra("CropAreaXPositionb", 0);
                        rectCurrent.top = (int) intent.getFloatExtra("CropAreaYPositionb", 0);
                        rectCurrent.right = rectCurrent.left + (int) intent.getFloatExtra("CropAreaWidthb", 0);
                        rectCurrent.bottom = rectCurrent.top + (int) intent.getFloatExtra("CropAreaHeightb", 0);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        secondary = decoder.decodeRegion(rectCurrent, options);

                        try {
                            decoder.recycle();
                        } catch (Exception ignored) {
                        }
                    }

                    String secondaryFileName = intent.getStringExtra("secondary");
                    BitmapUtils.saveAsPng(secondary, new File(MediaFileUtils.getFilesFolderPath(this), secondaryFileName));

                    try {
                        secondary.recycle();
                    } catch (Exception ignored) {
                    }

                    // This mode always passes the probed videoBitrate and ignores the bitRate
                    // extra.
                    ffmpegCommand.executeLetterboxOverlay(this, path, outputPath, bgWidth, bgHeight, fgWidth, fgHeight, intent.getIntExtra("chromaPower", 0), intent.getFloatExtra("opacity", 1), chromaRadius, lumaRadius,
                            new File(MediaFileUtils.getFilesFolderPath(this), primaryFileName).getPath(), new File(MediaFileUtils.getFilesFolderPath(this), secondaryFileName).getPath(), intent.getBooleanExtra("watermark", false), intent.getBooleanExtra("scalewatermark", false),
                            intent.getIntExtra("watermarkwidth", 0), intent.getIntExtra("watermarkheight", 0), preset, encoderName, audioCodec, videoBitrate, audioBitrate, quality, logCallback);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Failures while preparing the images mark the pass failed without setting an
                    // error type.
                    passFailed = true;
                }

            }

            // When the last FFmpeg session was not successful, cleanupOutput runs before the
            // outcome is decided.
            if (!FFmpegHelper.isLastSessionSuccessful()) {
                cleanupOutput();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Only file-not-found and other I/O errors set an error type; other exceptions leave
            // it empty.
            errorType = "fnf";
            passFailed = true;
        } catch (IOException e) {
            e.printStackTrace();
            errorType = "io";
            passFailed = true;
        } catch (Exception e) {
            e.printStackTrace();
            passFailed = true;
        }

        Intent reply = new Intent();
        // Carries the error type to the reply; only the failure exits send this intent.
        reply.putExtra("RESULT", errorType);

        // A pass that threw before its own session has failed, whatever an earlier session gave.
        if (!passFailed && FFmpegHelper.isLastSessionSuccessful()) {
            // Second pass: lastCode becomes 4 and runCount resets to 0, so the recursive call
            // skips setup and a success there ends the job.
            if (lastCode == 2) {
                lastCode = 4;
                runCount = 0;
                onHandleIntent(intent);
            } else {
                try {

                    // Success exit: it releases the receiver, wake lock and notification, saves
                    // and publishes the output, then replies.
                    if (VideoCropApplication.getInstance().isTrimming) {
                        unregisterCancelReceiver();
                        VideoCropApplication.getInstance().isTrimming = false;
                    }

                    releaseWakeLock();

                    dismissNotification();

                    String savedFilePath = saveResultFile(intent, outputFile);
                    deleteTempFile(path);
                    String fileName = publishFile(exportDirectory, outputFile);
                    // The success text holds the line separator, the quoted published name, the
                    // marker "||##" and the Movies URI of the saved file, in that order.
                    String success = "Video blurred successfully and saved to " + System.getProperty("line.separator") + "\"" + fileName + "\"";
                    success += "||##" + MediaFileUtils.getMoviesFileUri(this, savedFilePath).toString();

                    Intent intentResult = new Intent().putExtra("RESULT", success);
                    replyIntent.send(this, 0, intentResult);

                    deleteScaledFile();

                    // The log file is written only when something was buffered.
                    if (logBuffer.toString().length() > 0) {
                        MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo() + logBuffer.toString(), "video_crop.log", false);
                    }
                } catch (PendingIntent.CanceledException exception) {
                    exception.printStackTrace();
                }
            }
        } else {
            Intent intentResult;

            // Retries continue while runCount is at most 6 and startTime is not positive. Example:
            // on the seventh failed pass runCount is 7, so the job ends with a failure reply.
            if (!(runCount > 6 || startTime > 0)) {
                // Only resultCode below 5 or equal to 15 retries. runCount is not reset here, so
                // repeated retries reach the cap.
                if (resultCode < 5 || resultCode == 15) {
                    onHandleIntent(intent);
                    return;
                }

                // Any other code ends the job: cleanup runs, the log is written and the reply goes
                // out with RESULT_FIRST_USER.
                try {
                    if (VideoCropApplication.getInstance().isTrimming) {
                        unregisterCancelReceiver();
                        VideoCropApplication.getInstance().isTrimming = false;
                    }

                    releaseWakeLock();

                    dismissNotification();
                    deleteScaledFile();
                    if (logBuffer.toString().length() > 0) {
                        MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo() + logBuffer.toString(), "video_crop.log", false);
                    }
                    intentResult = reply.putExtra("result_code", resultCode);
                    // The reply carries both the error type and the resultCode of the failed pass.
                    replyIntent.send(this, Activity.RESULT_FIRST_USER, intentResult);

                } catch (PendingIntent.CanceledException exception) {
                    exception.printStackTrace();
                }

                return;
            }

            // Reached when the retry cap is hit or startTime is positive.
            try {
                if (VideoCropApplication.getInstance().isTrimming) {
                    unregisterCancelReceiver();
                    VideoCropApplication.getInstance().isTrimming = false;
                }

                releaseWakeLock();

                dismissNotification();
                deleteScaledFile();
                intentResult = reply.putExtra("result_code", resultCode);

                // With a positive startTime, the reply uses code 5 and no log is written.
                // Otherwise the log is saved and RESULT_FIRST_USER is sent.
                if (startTime > 0) {
                    replyIntent.send(this, 5, intentResult);
                } else {

                    if (logBuffer.toString().length() > 0) {
                        MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo() + logBuffer.toString(), "video_crop.log", false);
                    }
                    replyIntent.send(this, Activity.RESULT_FIRST_USER, intentResult);
                }

            } catch (PendingIntent.CanceledException exception) {
                exception.printStackTrace();
            }
        }
    }
}
