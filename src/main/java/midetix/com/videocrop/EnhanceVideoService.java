/*
 * Runs one enhancement job as a foreground service: it reads the source video, export folder and
 * reply PendingIntent from the intent, applies brightness, contrast, saturation and gamma through
 * FfmpegCommands, then answers through that PendingIntent. onCreate posts the foreground
 * notification before any work runs. When an FFmpeg session fails, onHandleIntent calls itself on
 * the same intent with settings chosen by the inherited resultCode, so runCount, lastCode and the
 * codec fields carry over between passes. The first pass takes the wake lock and registers the
 * cancel receiver, and the three ending branches each release them, dismiss the notification and
 * send a reply.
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

import app.media.FFmpegHelper;
import app.media.MediaFileUtils;
import app.resources.CropConstants;
import app.resources.VideoInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EnhanceVideoService extends VideoProcessService {

    public static int PENDING_EVENT_CODE = 1025;
    public EnhanceVideoService() {
        super("EnhanceVideoService");
    }

    @Override
    public boolean isKnownError(String logtext) {
       return false;  //No known errors implemented
    }

    @Override
    public String getNotificationTitle() {
        return getString(R.string.notification_Enhance);
    }

    @Override
    public String getNotificationText() {
        return getString(R.string.notification_enhance_);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        VideoCropApplication.getInstance().isTrimming=false;
        String id = "notification_Enhance";
        Intent notifyIntent = new Intent(this, NotificationActivity.class);
        // Tapping the notification opens NotificationActivity; newer Android versions require a
        // mutability flag on a PendingIntent, and FLAG_IMMUTABLE fixes its contents once created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 123411340,
                notifyIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationChannel notificationChannel = new NotificationChannel(id,"Process notification channel " + id,
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = new NotificationCompat.Builder(this,id)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.processing_video))
                .setSmallIcon(R.drawable.ic_stat_av_movie)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        AudioManager.STREAM_NOTIFICATION).build();
        // From Android 14 a foreground service must state its type when it starts, so the
        // special-use type is passed there, and older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1234555, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }else  {
            startForeground(1234555, notification);
        }

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        PowerManager.WakeLock wakeLock=null;
        // Only the first pass (runCount still 0 and lastCode -1) takes the wake lock, resets the
        // encoder fields and registers the cancel receiver; lastCode becomes 1, so recursive
        // passes skip this block and reuse that state.
        if (runCount==0&& lastCode==-1)
        {
            wakeLock = getWakeLock(getApplicationContext());
            if (!wakeLock.isHeld())
                wakeLock.acquire();
            encoderName="";
            audioCodec="copy";
            videoBitrate="";
            audioBitrate="";
            videoMapping="";
            audioMapping="";
            logCallback = new FFmpegLogCallback();
            registerCancelReceiver();
            lastCode=1;
        }
        else
        {
            // On a repeat pass, a resultCode of -1 ends it at once, without a reply and without
            // releasing the wake lock or the receiver.
            if (resultCode==-1)
                return;
        }
        replyIntent = intent.getParcelableExtra("pending_result");
        String exportDirectory=intent.getStringExtra("exportDirectory");
        VideoInfo info= (VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
        String inputPath=info.name;

        String fileName=uniqueFileName(inputPath);
        File outputFile=new File(exportDirectory, fileName);
        FfmpegCommands ffmpegCommands=null;
        // The probe runs at most once per job: lastCode moves from 1 to 2 only after a probe that
        // returns normally, and a probe that throws leaves it at 1 so the next pass probes again.
        if(lastCode==1)
        {
            try {
                ffmpegCommands = new FfmpegCommands();
                ffmpegCommands.probeMediaInformation(inputPath,logCallback);
                lastCode=2;
                // WMV input gets a fixed video bitrate unless one is already set.
                if (videoBitrate.length()==0&&inputPath.endsWith(".wmv"))
                    videoBitrate ="1100K";
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        runCount++;
        String errorcode="";
        try {
            // resultCode 1 forces an MP4 output name, so clip.mov gives clip.mp4 and a name with
            // no dot gets .mp4 appended; a name ending in .3gpp becomes .3gp instead, and the
            // input file on disk is renamed to match.
            if(resultCode==1)
            {
                if(fileName.lastIndexOf(".")==-1) {
                    outputFile = new File(exportDirectory, fileName + ".mp4");
                }else {
                    String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
                    if (!ext.equals("3gpp")) {
                        String file = swapExtension(fileName, ext, "mp4");
                        outputFile = new File(exportDirectory, file);
                    } else {
                        String file = swapExtension(fileName, ext, "3gp");
                        outputFile = new File(exportDirectory, file);
                        File from = new File(inputPath);
                        File to = new File(swapExtension(inputPath, ext, "3gp"));
                        if (from.renameTo(to)) {
                            inputPath = to.getAbsolutePath();
                            // The intent's VideoInfo is updated to the renamed path, because a
                            // recursive pass reads info.name from the same intent again and must
                            // find the renamed file.
                            VideoInfo vinfo = (VideoInfo) intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                            vinfo.name = inputPath;
                            intent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", vinfo);
                            String directory = to.getAbsolutePath().substring(0, to.getAbsolutePath().lastIndexOf("/"));
                            // Publishing is first tried with the containing folder and, if that
                            // throws, with the renamed file itself.
                            try {
                                publishFile(inputPath, new File(directory));
                            } catch (Exception e) {
                                publishFile(inputPath, to);
                            }
                        }
                    }
                }
            }else {
                // For any other resultCode only a .webm output name is switched to an MP4 path;
                // other extensions are kept.
                if(outputFile.getAbsolutePath().endsWith(".webm")){
                    outputFile=new File(toMp4Path(outputFile));
                }
            }

                // outputPath is taken here, before nextAvailableFile may pick another name for
                // outputFile, and outputPath is what FFmpeg is given as its output.
                outputPath=outputFile.getAbsolutePath();
                // Each retry code changes one setting and keeps the rest from earlier passes: 2
                // copies the audio, 3 re-encodes it to AAC at 384k unless an audio bitrate is
                // already set, and 4 sets the video encoder to libx264.
                if (resultCode == 2)
                    audioCodec = "copy";
                else if (resultCode==3) {
                    audioCodec = "aac";
                    if (audioBitrate.length() == 0)
                        audioBitrate = "384k";
                }else if (resultCode==4)
                {
                    encoderName="libx264";
                }
                // The quality preference is used as the CRF value, 24 when it is unset.
                int crf= PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.quality),24);
                String preset=PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.preset),"Fast");
                // The preset preference label is turned into an x264 preset name: Default passes
                // an empty preset, Fast gives ultrafast, Medium gives faster and any other label
                // gives veryslow; an unset preference counts as Fast.
                if(preset.equals("Default"))
                    preset="";
                else if(preset.equals("Fast"))
                    preset="ultrafast";
                else if(preset.equals("Medium"))
                    preset="faster";
                else
                    preset="veryslow";
                logCallback.reset();
                outputFile= nextAvailableFile(exportDirectory,outputFile);
                // A missing filter extra falls back to the neutral constant for that filter.
                float brightness= intent.getFloatExtra("brightness", CropConstants.NEUTRAL_BRIGHTNESS);
                float contrast=intent.getFloatExtra("contrast", CropConstants.NEUTRAL_CONTRAST);
                float saturation=intent.getFloatExtra("saturation", CropConstants.NEUTRAL_SATURATION);
                float gamma=intent.getFloatExtra("gamma",CropConstants.NEUTRAL_GAMMA);
                if(ffmpegCommands==null)
                    ffmpegCommands=new FfmpegCommands();
                // A nonzero bitRate extra replaces videoBitrate in this argument. It is formatted
                // from a float, so 128 becomes "128.0k".
                float userBitrate = intent.getFloatExtra("bitRate", 0);
                ffmpegCommands.executeHueContrast(inputPath, outputPath, contrast,brightness,saturation,gamma, preset, encoderName, audioCodec, (userBitrate ==0?videoBitrate :userBitrate+"k"), audioBitrate,crf,logCallback);
                // A failed session runs cleanupOutput first; the checks after the try then decide
                // whether to retry or report.
                if(!FFmpegHelper.isLastSessionSuccessful())
                    cleanupOutput();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorcode="fnf";
        } catch (IOException e) {
            e.printStackTrace();
            errorcode="io";
        } catch (Exception ex){
            ex.printStackTrace();
        }
        Intent result = new Intent();
        result.putExtra("RESULT",errorcode);

        // Success comes from FFmpegHelper's state for the last session, not from errorcode.
        if(FFmpegHelper.isLastSessionSuccessful())
        {
            try {
                    unregisterCancelReceiver();
                    releaseWakeLock();
                    dismissNotification();
                    // The result is saved and the temporary input deleted before publishing; the
                    // reply joins the quoted published path and the movies URI of the saved file
                    // with the marker ||##.
                    String savedFilePath=saveResultFile(intent, outputFile);
                    deleteTempFile(inputPath);
                    String videoPath=publishFile(exportDirectory,outputFile);
                    String message="Video processed successfully and saved to "+System.getProperty("line.separator")
                            +"\""+videoPath+"\""+"||##" +MediaFileUtils.getMoviesFileUri(this,savedFilePath).toString();
                    replyIntent.send(this, 0, new Intent().putExtra("RESULT",message));
                    // The collected log, prefixed with device info, is written to video_crop.log
                    // only when it is non-empty.
                    if (logBuffer.toString().length()>0)
                        MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo()+logBuffer.toString(), "video_crop.log", false);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
                return;
        }
        // Failures stop retrying once runCount is above 6, which is after the seventh pass, or
        // when startTime is positive; a positive startTime is answered with code 5, otherwise the
        // log is written and code 1 is sent, both carrying the last resultCode.
        if(runCount>6||startTime>0)
        {
            try {
                unregisterCancelReceiver();
                releaseWakeLock();
                dismissNotification();
                result.putExtra("result_code",resultCode);
                if(startTime>0)
                    replyIntent.send(this, 5, result);
                else {
                    if (logBuffer.toString().length()>0)
                        MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo()+logBuffer.toString(), "video_crop.log", false);
                    replyIntent.send(this, 1, result);

                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
                return;
        }
        // Below 5 the same intent is handled again under the settings picked by the current
        // resultCode; 5 and above end the job with code 1, and the runCount check above bounds how
        // deep the recursion can go.
        if (resultCode <5)
        {
            onHandleIntent(intent);
        }else
        {
            try {
                unregisterCancelReceiver();
                releaseWakeLock();
                dismissNotification();
                if (logBuffer.toString().length()>0)
                    MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo()+logBuffer.toString(), "video_crop.log", false);
                result.putExtra("result_code",resultCode);
                replyIntent.send(this, 1, result);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
