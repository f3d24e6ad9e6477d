package midetix.com.videocrop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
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
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VideoCropApplication.getInstance().isTrimming = false;
        int from = Build.VERSION.SDK_INT;
        Intent notificationIntent = new Intent(this, NotificationActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
        // notification opens NotificationActivity in a new task.
        PendingIntent pIntent = PendingIntent.getActivity(this, 123411340, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationChannel notificationChannel = new NotificationChannel("notification_trim", "Process notification channel Trim", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        int smallIcon = R.drawable.ic_notification;
        Notification notification = new NotificationCompat.Builder(this, "notification_trim").setContentIntent(pIntent).setContentTitle(getString(R.string.video_trimming)).setSmallIcon(smallIcon).setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(2), 5).build();
        // Android 14 (API 34) and later require a foreground service type, so the three-argument
        // overload is used there.
        if (from >= 34) {
            startForeground(1234555, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1234555, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FfmpegCommands ffmpegCommands = null;
        // Only the first pass sets up state. Later passes are retries that call this method again
        // with the same intent, and those passes keep the encoder settings chosen so far.
        if (this.runCount == 0) {
            PowerManager.WakeLock acquireWakeLock = acquireWakeLock(getApplicationContext());
            // Acquire only when not already held, so a second acquire does not stack on the same
            // lock.
            if (!acquireWakeLock.isHeld()) {
                acquireWakeLock.acquire();
            }
            this.encoderName = "";
            this.audioCodec = "copy";
            this.audioBitrate = "";
            this.videoBitrate = "";
            this.audioMapping = "";
            this.videoMapping = "";
            this.lastCode = 1;
            this.logCallback = new FFmpegLogCallback();
            // The flag keeps the cancel receiver registered once. Every exit path below clears it
            // and unregisters the receiver.
            if (!VideoCropApplication.getInstance().isTrimming) {
                registerCancelReceiver();
                VideoCropApplication.getInstance().isTrimming = true;
            }
        } else if (this.resultCode == -1) {
            return;
        }
        String destinationDirectory = intent.getStringExtra("exportDirectory");
        float fTrimStartPos = intent.getFloatExtra("trimStartPosition", 0.0f);
        float fDurationMs = intent.getFloatExtra("trimDuration", 0.0f);
        // The cast drops the fraction, so 12.7 becomes 12.
        this.durationSeconds = (int) fDurationMs;
        String sourceFileLocation = ((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name;
        String destFilename2 = uniqueFileName(sourceFileLocation);
        File destFile2 = new File(destinationDirectory, destFilename2);
        // Probing runs only while lastCode is 1. Setting it to 2 keeps retries from probing the
        // source again.
        if (this.lastCode == 1) {
            try {
                ffmpegCommands = new FfmpegCommands();
                ffmpegCommands.probeMediaInformation(sourceFileLocation, this.logCallback);
                this.lastCode = 2;
                if (this.audioBitrate.length() == 0 && sourceFileLocation.endsWith(".wmv")) {
                    this.audioBitrate = "1100K";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.runCount++;
        // In this mode the output becomes .mp4: "a.mkv" becomes "a.mp4" and "a" becomes "a.mp4".
        // The exception is .3gpp, which becomes .3gp, and the source file is renamed to match.
        if (this.resultCode == 1) {
            if (destFilename2.lastIndexOf(".") != -1) {
                String outputExtention = destFilename2.substring(destFilename2.lastIndexOf(".") + 1);
                if (outputExtention.equals("3gpp")) {
                    destFile2 = new File(destinationDirectory, swapExtension(destFilename2, outputExtention, "3gp"));
                    File file = new File(sourceFileLocation);
                    File file2 = new File(swapExtension(sourceFileLocation, outputExtention, "3gp"));
                    if (file.renameTo(file2)) {
                        sourceFileLocation = file2.getAbsolutePath();
                        VideoInfo selectedVideo = (VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                        selectedVideo.name = sourceFileLocation;
                        // Store the renamed path in the intent so that retries, which reread this
                        // extra, use the new file.
                        intent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", selectedVideo);
                        try {
                            String mediadir = file2.getAbsolutePath().substring(0, file2.getAbsolutePath().lastIndexOf("/"));
                            File destFile = new File(mediadir);
                            publishFile(sourceFileLocation, destFile);
                        } catch (Exception e6) {
                            publishFile(sourceFileLocation, file2);
                        }
                    }
                } else {
                    destFile2 = new File(destinationDirectory, swapExtension(destFilename2, outputExtention, "mp4"));
                }
            } else {
                destFile2 = new File(destinationDirectory, destFilename2 + ".mp4");
            }
        } else if (destFile2.getAbsolutePath().endsWith(".webm")) {
            destFile2 = new File(destFile2.getAbsolutePath().replace(".webm", ".mp4"));
        }
        this.outputPath = destFile2.getAbsolutePath();
        this.replyIntent = (PendingIntent) intent.getParcelableExtra("pending_result");
        // Append or increase a trailing digit until the output name is free
        while (new File(this.outputPath).exists()) {
            String destFileLocation;
            String outputFilename;
            try {
                String outputPath = this.outputPath;
                destFileLocation = outputPath.substring(outputPath.lastIndexOf("/") + 1);
                if (destFileLocation.contains(".")) {
                    outputFilename = destFileLocation.substring(destFileLocation.lastIndexOf("."), destFileLocation.length());
                    destFileLocation = destFileLocation.substring(0, destFileLocation.lastIndexOf("."));
                } else {
                    outputFilename = "";
                }
            } catch (Exception e4) {
                break;
            }
            // A value of 0 means the name has no trailing digit (or ends in 0), so a 1 is
            // appended: "clip.mp4" becomes "clip1.mp4". Otherwise the digit is replaced by the
            // next number: "clip1" becomes "clip2" and "clip9" becomes "clip10".
            int maxLen = 0;
            try {
                maxLen = Integer.parseInt(String.valueOf(destFileLocation.charAt(destFileLocation.length() - 1)));
            } catch (Exception e2) {
            }
            try {
                destFile2 = new File(destinationDirectory, destFileLocation.substring(0, maxLen == 0 ? destFileLocation.length() : destFileLocation.length() - 1) + (maxLen + 1) + outputFilename);
                this.outputPath = destFile2.getAbsolutePath();
            } catch (Exception e3) {
                break;
            }
        }
        this.logCallback.reset();
        // Each failed pass raises resultCode and retries with stricter settings. At 2 the audio is
        // copied. At 3 the audio is re-encoded to AAC and the video bitrate falls back to 384k. At
        // 4 the video is encoded with libx264.
        if (this.resultCode == 2) {
            this.audioCodec = "copy";
        } else if (this.resultCode == 3) {
            this.audioCodec = "aac";
            if (this.videoBitrate.length() == 0) {
                this.videoBitrate = "384k";
            }
        } else if (this.resultCode == 4) {
            this.encoderName = "libx264";
        }
        // The defaults are the "Fast" preset and a CRF of 20 when these preferences were never
        // set.
        String selectedPreset = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_key_quality), "Fast");
        int selectedCRF = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pref_key_compression), 20);
        String selectedQuality = selectedPreset;
        try {
            // A nonzero duration below 15000 maps to slower presets. "Fast" becomes veryfast
            // instead of ultrafast, and "Medium" becomes medium instead of faster.
            if (((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).duration != 0 && ((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).duration < 15000L) {
                // 65535 marks no match and falls through to the default veryslow. "Default" maps
                // to an empty preset.
                char c = 65535;
                switch (selectedPreset.hashCode()) {
                    case -1994163307:
                        if (selectedPreset.equals("Medium")) {
                            c = 2;
                            break;
                        }
                        break;
                    case -1085510111:
                        if (selectedPreset.equals("Default")) {
                            c = 0;
                            break;
                        }
                        break;
                    case 2182268:
                        if (selectedPreset.equals("Fast")) {
                            c = 1;
                            break;
                        }
                        break;
                }
                switch (c) {
                    case 0:
                        selectedQuality = "";
                        break;
                    case 1:
                        selectedQuality = "veryfast";
                        break;
                    case 2:
                        selectedQuality = "medium";
                        break;
                    default:
                        selectedQuality = "veryslow";
                        break;
                }
            } else {
                char c2 = 65535;
                switch (selectedPreset.hashCode()) {
                    case -1085510111:
                        if (selectedPreset.equals("Default")) {
                            c2 = 0;
                            break;
                        }
                        break;
                    case 2182268:
                        if (selectedPreset.equals("Fast")) {
                            c2 = 1;
                            break;
                        }
                        break;
                    case -1994163307:
                        if (selectedPreset.equals("Medium")) {
                            c2 = 2;
                            break;
                        }
                        break;
                }
                switch (c2) {
                    case 0:
                        selectedQuality = "";
                        break;
                    case 1:
                        selectedQuality = "ultrafast";
                        break;
                    case 2:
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
            // Reuse the instance from the probe when this pass made one.
            FfmpegCommands ffmpegCommands2 = ffmpegCommands == null ? new FfmpegCommands() : ffmpegCommands;
            // A bitRate of 0 keeps the stored audio bitrate. Otherwise the float is formatted as
            // is, so 128 becomes "128.0k".
            float userBItrsteRate = intent.getFloatExtra("bitRate", 0.0f);
            ffmpegCommands2.executeTrim(sourceFileLocation, this.outputPath, fTrimStartPos, fDurationMs, selectedQuality, this.encoderName, this.audioCodec, userBItrsteRate == 0.0f ? this.audioBitrate : String.valueOf(userBItrsteRate) + "k", this.videoBitrate, selectedCRF, this.logCallback);
        } catch (Exception e5) {
            e5.printStackTrace();
        }
        if (!FFmpegHelper.isLastSessionSuccessful()) {
            // Remove the partial output before any retry or failure reply.
            cleanupOutput();
            if (this.startTime > 0) {
                // After a failed pass with a start time set, retry once with an ultrafast speed.
                // If that also fails, reply with code 6.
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
                    ((NotificationManager) getSystemService("notification")).cancel(698320);
                    this.replyIntent.send(this, 6, null);
                    return;
                } catch (PendingIntent.CanceledException e11) {
                    e11.printStackTrace();
                    return;
                }
            }
            // Stages below 5 retry through the same method with the next resultCode, up to six
            // passes; after that the failure is replied.
            if (this.resultCode < 5 && this.runCount <= 6) {
                onHandleIntent(intent);
                return;
            }
            try {
                if (VideoCropApplication.getInstance().isTrimming) {
                    unregisterCancelReceiver();
                    VideoCropApplication.getInstance().isTrimming = false;
                }
                releaseWakeLock();
                dismissNotification();
                this.replyIntent.send(this, 6, null);
                return;
            } catch (PendingIntent.CanceledException e12) {
                e12.printStackTrace();
                return;
            }
        }
        try {
            releaseWakeLock();
            if (VideoCropApplication.getInstance().isTrimming) {
                unregisterCancelReceiver();
                VideoCropApplication.getInstance().isTrimming = false;
            }
            dismissNotification();
            // The temporary source is deleted only after the result has been saved.
            String savedFilePath = saveResultFile(intent, destFile2);
            deleteTempFile(sourceFileLocation);
            String returnFilePath = publishFile(destinationDirectory, destFile2);
            // The text and the movies URI are joined with "||##" so the receiver can split the
            // message into those two parts.
            String resultMessage = "Video trimmed successfully and saved to " + System.getProperty("line.separator") + "\"" + returnFilePath + "\"||##" + MediaFileUtils.getMoviesFileUri(this, savedFilePath).toString();
            Intent replyData = new Intent().putExtra("RESULT", resultMessage);
            this.replyIntent.send(this, 0, replyData);
        } catch (PendingIntent.CanceledException e13) {
            e13.printStackTrace();
        }
    }
}
