/*
 * Trims one selected video with FFmpeg inside a foreground service, retrying failed passes with
 * other settings and replying through a PendingIntent taken from the Intent. onCreate posts the
 * foreground notification. onHandleIntent sets up encoder state on its first pass and probes the
 * source once. It then picks the output name and preset, runs executeTrim, and on failure calls
 * itself again with the same Intent. State shared between passes lives in inherited fields
 * (runCount, resultCode, lastCode, the codec and bitrate strings, outputPath), and the
 * application-wide isTrimming flag records whether the cancel receiver is registered.
 */
package midetix.com.videocrop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.io.File;

import app.resources.VideoInfo;
import app.media.FFmpegHelper;
import app.media.MediaFileUtils;

public class TrimVideoService extends VideoProcessService {

    public static int PENDING_EVENT_CODE = 989;

    public TrimVideoService() {
        super("TrimVideoService");
    }

    @Override
    public String getNotificationTitle() {
        return getString(R.string.firebase_trim_video);
    }

    @Override
    public String getNotificationText() {
        return getString(R.string.trimming_video);
    }

    @Override
    public boolean isKnownError(String msg) {
        // No error text is classified as known here, whatever its content.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared here so that the first pass of onHandleIntent registers the cancel receiver; the
        // flag lives on the application object and so outlasts this service instance.
        VideoCropApplication.getInstance().isTrimming = false;
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is given because Android 12 and later reject PendingIntents that state no
        // mutability.
        PendingIntent pIntent = PendingIntent.getActivity(this, 123411340, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationChannel notificationChannel = new NotificationChannel("notification_trim", "Process notification channel Trim", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = new NotificationCompat.Builder(this, "notification_trim").setContentIntent(pIntent).setContentTitle(getString(R.string.video_trimming)).setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION).build();
        // From API 34 a foreground service type must be passed, so the special-use type is
        // supplied there; older versions use the two-argument call with the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1234555, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1234555, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FfmpegCommands ffmpegCommands = null;
        // runCount stays 0 until the first pass increments it; later passes, including the
        // recursive retries below, skip this setup and keep the settings chosen earlier.
        if (this.runCount == 0) {
            PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            // Empty strings mean "not set": later steps test length() == 0 before filling in a
            // default, while audio starts as a stream copy.
            this.encoderName = "";
            this.audioCodec = "copy";
            this.videoBitrate = "";
            this.audioBitrate = "";
            this.videoMapping = "";
            this.audioMapping = "";
            this.lastCode = 1;
            this.logCallback = new FFmpegLogCallback();
            // The flag guard keeps the cancel receiver from being registered twice.
            if (!VideoCropApplication.getInstance().isTrimming) {
                registerCancelReceiver();
                VideoCropApplication.getInstance().isTrimming = true;
            }
        } else if (this.resultCode == -1) {
            return;
        }
        String destinationDirectory = intent.getStringExtra("exportDirectory");
        float trimStartSeconds = intent.getFloatExtra("trimStartPosition", 0.0f);
        float trimDurationSeconds = intent.getFloatExtra("trimDuration", 0.0f);
        // Truncated toward zero, so a 12.9 second trim stores 12.
        this.durationSeconds = (int) trimDurationSeconds;
        String sourceFileLocation = ((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name;
        String destFilename = uniqueFileName(sourceFileLocation);
        File outputFile = new File(destinationDirectory, destFilename);
        // lastCode 1 means the source has not been probed; raising it to 2 after the probe keeps
        // retries from probing again, while a probe that throws leaves it at 1 so the next pass
        // tries again.
        if (this.lastCode == 1) {
            try {
                ffmpegCommands = new FfmpegCommands();
                ffmpegCommands.probeMediaInformation(sourceFileLocation, this.logCallback);
                this.lastCode = 2;
                // A WMV source with no bitrate chosen yet gets 1100K; the length check keeps any
                // value already set.
                if (this.videoBitrate.length() == 0 && sourceFileLocation.endsWith(".wmv")) {
                    this.videoBitrate = "1100K";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.runCount++;
        // Only with resultCode 1 is the container forced: .3gpp becomes .3gp and the source is
        // renamed to match, any other extension becomes .mp4 (clip.mov gives clip.mp4), and a name
        // without one gets .mp4 appended. For other codes only a .webm output is switched to .mp4.
        if (this.resultCode == 1) {
            if (destFilename.lastIndexOf(".") != -1) {
                String outputExtension = destFilename.substring(destFilename.lastIndexOf(".") + 1);
                if (outputExtension.equals("3gpp")) {
                    outputFile = new File(destinationDirectory, swapExtension(destFilename, outputExtension, "3gp"));
                    File sourceFile = new File(sourceFileLocation);
                    File renamedFile = new File(swapExtension(sourceFileLocation, outputExtension, "3gp"));
                    // If the rename fails, the source keeps its .3gpp name and only the output
                    // name changes.
                    if (sourceFile.renameTo(renamedFile)) {
                        sourceFileLocation = renamedFile.getAbsolutePath();
                        // The new path is written back into the Intent because recursive retries
                        // re-read this extra to find the source.
                        VideoInfo selectedVideo = (VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                        selectedVideo.name = sourceFileLocation;
                        intent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", selectedVideo);
                        try {
                            // Publishes with the renamed file's parent directory; if no slash is
                            // found the substring throws and the file itself is passed instead.
                            String mediadir = renamedFile.getAbsolutePath().substring(0, renamedFile.getAbsolutePath().lastIndexOf("/"));
                            File destFile = new File(mediadir);
                            publishFile(sourceFileLocation, destFile);
                        } catch (Exception e) {
                            publishFile(sourceFileLocation, renamedFile);
                        }
                    }
                } else {
                    outputFile = new File(destinationDirectory, swapExtension(destFilename, outputExtension, "mp4"));
                }
            } else {
                outputFile = new File(destinationDirectory, destFilename + ".mp4");
            }
        } else if (outputFile.getAbsolutePath().endsWith(".webm")) {
            outputFile = new File(outputFile.getAbsolutePath().replace(".webm", ".mp4"));
        }
        this.outputPath = outputFile.getAbsolutePath();
        // Re-read on every pass; it carries both the success reply (code 0) and the failure reply
        // (code 6).
        this.replyIntent = intent.getParcelableExtra("pending_result");
        // Append or increase a trailing digit until the output name is free
        while (new File(this.outputPath).exists()) {
            String baseName;
            String extension;
            try {
                baseName = this.outputPath.substring(this.outputPath.lastIndexOf("/") + 1);
                if (baseName.contains(".")) {
                    extension = baseName.substring(baseName.lastIndexOf("."), baseName.length());
                    baseName = baseName.substring(0, baseName.lastIndexOf("."));
                } else {
                    extension = "";
                }
            } catch (Exception e) {
                break;
            }
            // Example: with clip.mp4 taken, clip has no trailing digit, lastDigit stays 0 and
            // clip1.mp4 is tried; if that exists too, the 1 is replaced to give clip2.mp4. A
            // trailing 9 gives clip10, and because a trailing 0 counts as no digit, clip10 then
            // becomes clip101. New names are always placed in destinationDirectory.
            int lastDigit = 0;
            try {
                lastDigit = Integer.parseInt(String.valueOf(baseName.charAt(baseName.length() - 1)));
            } catch (Exception e) {
            }
            try {
                outputFile = new File(destinationDirectory, baseName.substring(0, lastDigit == 0 ? baseName.length() : baseName.length() - 1) + (lastDigit + 1) + extension);
                this.outputPath = outputFile.getAbsolutePath();
            } catch (Exception e) {
                break;
            }
        }
        // The callback object is shared by every pass, so it is reset before each FFmpeg run.
        this.logCallback.reset();
        // Each failed pass raises resultCode and retries with stricter settings. At 2 the audio is
        // copied. At 3 the audio is re-encoded to AAC and its bitrate falls back to 384k. At
        // 4 the video is encoded with libx264.
        if (this.resultCode == 2) {
            this.audioCodec = "copy";
        } else if (this.resultCode == 3) {
            this.audioCodec = "aac";
            if (this.audioBitrate.length() == 0) {
                this.audioBitrate = "384k";
            }
        } else if (this.resultCode == 4) {
            this.encoderName = "libx264";
        }
        String selectedPreset = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_key_quality), "Fast");
        int selectedCRF = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pref_key_compression), 20);
        // Starts as the raw preference name so it still has a value if the block below throws
        // before mapping; the failure branch compares it with ultrafast.
        String selectedQuality = selectedPreset;
        try {
            // Clips with a nonzero stored duration under 15000 get slower presets than longer or
            // unknown ones: Fast maps to veryfast rather than ultrafast, and Medium to medium
            // rather than faster.
            if (((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).duration != 0 && ((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).duration < 15000L) {
                // Any other preset falls through to the default veryslow. "Default" maps to an
                // empty preset.
                switch (selectedPreset) {
                    case "Default":
                        selectedQuality = "";
                        break;
                    case "Fast":
                        selectedQuality = "veryfast";
                        break;
                    case "Medium":
                        selectedQuality = "medium";
                        break;
                    default:
                        selectedQuality = "veryslow";
                        break;
                }
            } else {
                switch (selectedPreset) {
                    case "Default":
                        selectedQuality = "";
                        break;
                    case "Fast":
                        selectedQuality = "ultrafast";
                        break;
                    case "Medium":
                        selectedQuality = "faster";
                        break;
                    default:
                        selectedQuality = "veryslow";
                        break;
                }
            }
            // The retry after a failed pass asks for its own speed.
            if (intent.hasExtra("trimSpeed")) {
                selectedQuality = intent.getStringExtra("trimSpeed");
            }
            // Retries skip the probe step, so the command object is created here on those passes.
            if (ffmpegCommands == null) {
                ffmpegCommands = new FfmpegCommands();
            }
            // A bitRate of 0 keeps the stored video bitrate. Otherwise the float is formatted as
            // is, so 128 becomes "128.0k".
            float userBitrate = intent.getFloatExtra("bitRate", 0.0f);
            ffmpegCommands.executeTrim(sourceFileLocation, this.outputPath, trimStartSeconds, trimDurationSeconds, selectedQuality, this.encoderName, this.audioCodec, userBitrate == 0.0f ? this.videoBitrate : userBitrate + "k", this.audioBitrate, selectedCRF, this.logCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The outcome is read from FFmpegHelper's last session, not from a value returned by
        // executeTrim.
        if (!FFmpegHelper.isLastSessionSuccessful()) {
            cleanupOutput();
            // With a positive startTime a failure gets one speed retry: the Intent is marked
            // ultrafast and the method re-enters, and since the extra persists, a second failure
            // takes the reply path with code 6 and cancels notification 698320.
            if (this.startTime > 0) {
                if (!selectedQuality.equals("ultrafast")) {
                    intent.putExtra("trimSpeed", "ultrafast");
                    onHandleIntent(intent);
                    return;
                }
                try {
                    if (VideoCropApplication.getInstance().isTrimming) {
                        unregisterCancelReceiver();
                        VideoCropApplication.getInstance().isTrimming = false;
                    }
                    releaseWakeLock();
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(698320);
                    this.replyIntent.send(this, 6, null);
                    return;
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Stages below 5 retry through the same method with the next resultCode, up to six
            // passes; after that the failure is replied.
            if (this.resultCode < 5 && this.runCount <= 6) {
                onHandleIntent(intent);
                return;
            }
            // Final failure: the receiver and wake lock are released and the caller is told with
            // code 6.
            try {
                if (VideoCropApplication.getInstance().isTrimming) {
                    unregisterCancelReceiver();
                    VideoCropApplication.getInstance().isTrimming = false;
                }
                releaseWakeLock();
                dismissNotification();
                this.replyIntent.send(this, 6, null);
                return;
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            // On success the wake lock and receiver are released first, then the output is saved,
            // the source deleted and the file published before the reply is sent.
            releaseWakeLock();
            if (VideoCropApplication.getInstance().isTrimming) {
                unregisterCancelReceiver();
                VideoCropApplication.getInstance().isTrimming = false;
            }
            dismissNotification();
            String savedFilePath = saveResultFile(intent, outputFile);
            // After a .3gpp rename this is the renamed source path.
            deleteTempFile(sourceFileLocation);
            String returnFilePath = publishFile(destinationDirectory, outputFile);
            // The readable text and the movies URI are joined with "||##", so a receiver can split
            // the message into the shown path and the URI.
            String resultMessage = "Video trimmed successfully and saved to " + System.getProperty("line.separator") + "\"" + returnFilePath + "\"||##" + MediaFileUtils.getMoviesFileUri(this, savedFilePath).toString();
            Intent replyData = new Intent().putExtra("RESULT", resultMessage);
            this.replyIntent.send(this, 0, replyData);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
