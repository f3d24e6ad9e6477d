/*
 * Crops a video in a foreground service. onCreate posts a notification and clears the trimming
 * flag, then onHandleIntent reads the source video, crop rectangle and export directory from the
 * intent, probes the input once and builds the output name and codec options. It then runs
 * FfmpegCommands.executeCrop. Counters and codec strings inherited from VideoProcessService
 * (runCount, lastCode, resultCode, encoderName, audioCodec and others) persist between calls, so a
 * failed attempt can re-enter onHandleIntent with different codec settings. The outcome goes back
 * through the "pending_result" PendingIntent, and every ending branch releases the wake lock and
 * dismisses the notification.
 */
package midetix.com.videocrop;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.resources.VideoInfo;

import app.media.FFmpegHelper;
import app.media.MediaFileUtils;

public class CropVideoService extends VideoProcessService {

    public static int UNIQUE_JOB_ID = 988;

    public CropVideoService() {
        super("CropVideoService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resetting the flag here means the first onHandleIntent call registers the cancel
        // receiver and sets the flag again.
        VideoCropApplication.getInstance().isTrimming = false;

        // setup foreground service notification
        int notificationId = 1234555;

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than from an activity.
        Intent proceedIntent = new Intent(this, NotificationActivity.class);
        proceedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent replyPendingIntent =
                PendingIntent.getActivity(this, 123411340, proceedIntent, PendingIntent.FLAG_IMMUTABLE);

        // Channel for the processing notification
        String CHANNEL_ID = "notification_crop";
        CharSequence name ="Process notification channel Crop";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // createNotificationChannel with an id that already exists does not add a second channel,
        // so repeated service starts are harmless.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentIntent(replyPendingIntent)
                        .setContentTitle(getResources().getString(R.string.video_crop_progress_title))
                        .setSmallIcon(R.drawable.ic_crop_library_black_24dp)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),AudioManager.STREAM_NOTIFICATION)
                        .build();

        // From Android 14 startForeground must be given a foreground service type, and special use
        // is the type passed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(notificationId, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PowerManager.WakeLock wakeLock = null;

        // Setup happens only on the first attempt, when runCount is 0 and lastCode is -1. It takes
        // the wake lock, resets the codec strings, creates a fresh log callback and sets lastCode
        // to 1 so the probe below runs. On any later call where resultCode equals RESULT_OK (-1),
        // the method returns at once.
        if ( runCount == 0 && lastCode == -1) {
            wakeLock = getWakeLock(getApplicationContext());
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            encoderName = "";
            audioCodec = "copy";
            videoBitrate = "";
            audioBitrate = "";
            videoMapping = "";
            audioMapping = "";

            logCallback = new FFmpegLogCallback();

            // The isTrimming flag makes the cancel receiver register once, and whichever ending
            // branch runs unregisters it once.
            if (!VideoCropApplication.getInstance().isTrimming) {

                registerCancelReceiver();

                VideoCropApplication.getInstance().isTrimming = true;
            }

            lastCode = 1;
        } else if ( resultCode == Activity.RESULT_OK) {
            return;
        }

        // The VideoInfo extra supplies the input path through its name field. If that extra is
        // absent, the cast result is null and the dereference throws outside any try block.
        replyIntent = intent.getParcelableExtra("pending_result");

        String exportDirectory = intent.getStringExtra("exportDirectory");
        String inVideoPath = ((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name;

        Intent data = null;
        String fileName = uniqueFileName(inVideoPath);
        File saveFile = new File(exportDirectory, fileName);

        String msg = "";
        FfmpegCommands ffmpegCommands = null;

        // The probe runs only while lastCode is 1 and moves it to 2 on success, so retries skip
        // it. If the probe throws, lastCode stays 1 and the next call probes again.
        if (lastCode == 1) {
            try {
                ffmpegCommands = new FfmpegCommands();
                ffmpegCommands.probeMediaInformation(inVideoPath, logCallback);
                lastCode=2;
                // A .wmv input with no video bitrate from the probe gets 1100K.
                if (videoBitrate.length() == 0 && inVideoPath.endsWith(".wmv")) {
                    videoBitrate= "1100K";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        runCount++;

        try {

            // resultCode 1 forces a new extension. A name with no dot gets ".mp4" appended, and
            // "clip.mkv" becomes "clip.mp4". "clip.3gpp" becomes "clip.3gp", and the source file
            // is also renamed to .3gp. The new path is written back into the intent extra so a
            // recursive retry reads the renamed file.
            if (resultCode == 1) {

                if (fileName.lastIndexOf(".") == -1) {
                    saveFile = new File(exportDirectory, fileName + ".mp4");
                } else {
                    String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
                    if (!ext.equals("3gpp")) {
                        saveFile = new File(exportDirectory, swapExtension(fileName, ext, "mp4"));
                    } else {
                        saveFile = new File(exportDirectory, swapExtension(fileName, ext, "3gp"));
                        File sourceFile = new File(inVideoPath);

                        File renamedFile = new File(swapExtension(inVideoPath, ext, "3gp"));

                        if (sourceFile.renameTo(renamedFile)) {
                            inVideoPath = renamedFile.getAbsolutePath();
                            VideoInfo info = (VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                            info.name = inVideoPath;
                            intent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", info);
                            try {
                                // publishFile gets the renamed file's directory. If the path has
                                // no '/', substring(0, -1) throws and the catch passes the file
                                // itself instead.
                                String pathDir = renamedFile.getAbsolutePath().substring(0, renamedFile.getAbsolutePath().lastIndexOf("/"));
                                this.publishFile(inVideoPath, new File(pathDir));
                            } catch (Exception e) {
                                this.publishFile(inVideoPath, renamedFile);
                            }
                        }
                    }
                }
            } else { //keep extension for the output file
                // In the other modes the input extension is kept, except that .webm output is
                // rewritten through toMp4Path.
                if (saveFile.getAbsolutePath().endsWith(".webm")) {
                    saveFile = new File(toMp4Path(saveFile));
                }
            }
            // outputPath, not the later saveFile, is the destination handed to executeCrop.
            outputPath = saveFile.getAbsolutePath();

            // The retry modes work as follows: 2 copies the audio, 3 re-encodes it to aac with a
            // 384k audio bitrate if none is set, and 4 forces libx264.
            if (resultCode == 2) {
                audioCodec = "copy";
            } else if (resultCode == 3) {
                audioCodec = "aac";
                if (audioBitrate.length() == 0) {
                    audioBitrate ="384k";
                }
            } else if (resultCode == 4) {
                encoderName = "libx264";
            }

            // The CRF defaults to 20.
            int crf = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pref_crop_crf), 20);
            // The preset depends on the clip. With a nonzero duration under 15000, "Fast" maps to
            // veryfast and "Medium" to medium. With a longer or zero duration, "Fast" maps to
            // ultrafast and "Medium" to faster. "Default" gives an empty preset either way, and
            // any other stored value leaves veryslow.
            String speedPreset = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_crop_preset), "Fast");
            String preset = "veryslow";
            if (((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).duration != 0 && ((VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).duration < 15000) {
                switch (speedPreset) {
                    case "Default" :
                        preset = "";
                        break;
                    case "Medium" :
                        preset = "medium";
                        break;
                    case "Fast" :
                        preset = "veryfast";
                        break;
                }
            } else {
                switch (speedPreset) {
                    case "Default" :
                        preset = "";
                        break;
                    case "Fast" :
                        preset = "ultrafast";
                        break;
                    case "Medium" :
                        preset = "faster";
                        break;
                }
            }

            // The callback is reset right before the crop so that its state reflects only this
            // attempt.
            logCallback.reset();
            saveFile = nextAvailableFile(exportDirectory, saveFile);

            // top and left take the Y and X position, while right and bottom carry the width and
            // height. Missing extras default to 0, and the int casts truncate, so 120.9 becomes
            // 120. executeCrop receives them as width, height, x, y.
            final RectF outputBounds = new RectF();
            outputBounds.top = intent.getFloatExtra("CropAreaYPosition", 0f);
            outputBounds.left = intent.getFloatExtra("CropAreaXPosition", 0f);
            outputBounds.right = intent.getFloatExtra("CropAreaWidth", 0f);
            outputBounds.bottom = intent.getFloatExtra("CropAreaHeight", 0f);

            // A bitRate of 0 falls back to videoBitrate. Otherwise the float is concatenated
            // directly, so 128 becomes "128.0k".
            float userBitrate =intent.getFloatExtra("bitRate",0);
            if (ffmpegCommands == null) {ffmpegCommands = new FfmpegCommands();}
            ffmpegCommands.executeCrop(inVideoPath, outputPath,(int) outputBounds.right,(int) outputBounds.bottom,(int) outputBounds.left,(int) outputBounds.top, preset,encoderName,audioCodec,userBitrate==0f?videoBitrate:userBitrate+"k",audioBitrate,crf,logCallback);

            // A failed session triggers cleanupOutput, and the same success check after the catch
            // blocks picks the ending branch.
            if (!FFmpegHelper.isLastSessionSuccessful())
                cleanupOutput();


        } catch (FileNotFoundException e) {
            // msg ("fnf" or "io") becomes the RESULT extra on the failure branches. Any other
            // exception leaves it empty.
            e.printStackTrace();
            msg = "fnf";
        } catch (IOException e) {
            e.printStackTrace();
            msg = "io";
        } catch (Exception e) {
            e.printStackTrace();

        }

        // On success, teardown happens before the result file is saved, the temporary input is
        // deleted and the output is published.
        if (FFmpegHelper.isLastSessionSuccessful()) {
            try {

                if (VideoCropApplication.getInstance().isTrimming) {
                    unregisterCancelReceiver();
                    VideoCropApplication.getInstance().isTrimming = false;
                }

                releaseWakeLock();

                dismissNotification();


                String savedFilePath = saveResultFile(intent, saveFile);
                deleteTempFile(inVideoPath);
                String filename = publishFile(exportDirectory, saveFile);
                String path = MediaFileUtils.getMoviesFileUri(this,
                        savedFilePath).toString();
                // The "||##" marker separates the display message from the movies URI, so the
                // receiver can split them.
                data = new Intent().putExtra("RESULT", "Video cropped successfully and saved to " + System.getProperty("line.separator") + "\"" + filename + "\"||##" + path);
                this.replyIntent.send(this, 0, data);

            } catch (PendingIntent.CanceledException exc) {
                exc.printStackTrace();
            }
        } else {

            // The service stops retrying once more than six attempts have run or startTime is
            // positive. A positive startTime sends code 5. Otherwise the log is written to
            // video_crop.log and code 1 (RESULT_CANCELED + 1) is sent.
            if (runCount > 6 || startTime > 0) {
                try {

                    if (VideoCropApplication.getInstance().isTrimming) {
                        unregisterCancelReceiver();
                        VideoCropApplication.getInstance().isTrimming = false;
                    }

                    releaseWakeLock();

                    dismissNotification();

                    data = new Intent();
                    data.putExtra("RESULT", msg);
                    data.putExtra("result_code", resultCode);

                    if (startTime > 0) {
                        this.replyIntent.send(this, 5, data);
                    } else {
                        if (logBuffer.toString().length() > 0) {
                            MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo() + logBuffer.toString(), "video_crop.log", false);
                        }

                        this.replyIntent.send(this, Activity.RESULT_CANCELED + 1, data);
                    }
                } catch (PendingIntent.CanceledException exc) {
                    exc.printStackTrace();
                }

            } else if (resultCode < 5) {
                // Any resultCode below 5 retries on the same thread with the inherited state, and
                // runCount grows each pass, so the branch above caps the recursion.
                onHandleIntent(intent);
            } else {
                // A resultCode of 5 or more ends without a retry, writing the log and replying
                // with code 1.
                try {

                    if (VideoCropApplication.getInstance().isTrimming) {
                        unregisterCancelReceiver();
                        VideoCropApplication.getInstance().isTrimming = false;
                    }

                    releaseWakeLock();

                    dismissNotification();


                    data = new Intent();
                    data.putExtra("RESULT", msg);

                    if (logBuffer.toString().length() > 0) {
                        MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo() + logBuffer.toString(), "video_crop.log", false);
                    }

                    data.putExtra("result_code", resultCode);
                    this.replyIntent.send(this, Activity.RESULT_CANCELED + 1, data);
                } catch (PendingIntent.CanceledException exc) {
                    exc.printStackTrace();
                }

            }

        }
    }


    /**
     * Returning false means no error text is treated as known by this service.
     */
    @Override public boolean isKnownError(String error) {
        return false;
    }

    /**
     * Both notification strings come from resources, so they follow the device locale.
     */
    @Override
    public String getNotificationTitle() {
        return getResources().getString(R.string.crop_edited_video)  ;
    }

    @Override
    public String getNotificationText() {
        return getResources().getString(R.string.video_crop_progress)  ;
    }
}
