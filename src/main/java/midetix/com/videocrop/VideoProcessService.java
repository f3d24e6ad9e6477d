/*
 * Base for background FFmpegKit jobs run by subclasses. It turns FFmpeg's log output into
 * progress, stream facts and an error code, and reports back through replyIntent.
 * FFmpegLogCallback reads each log line, filling durationSeconds, stream ids, mappings and
 * bitrates from info lines and setting resultCode from error lines. Progress lines become
 * publishProgress calls, which send the percent with request code 2 and refresh a foreground
 * notification; status strings such as conversion_started and conversion_stopped go with request
 * code 3. A job registers the cancel receiver and sets replyIntent before running, then
 * unregisters and calls releaseWakeLock; a cancel broadcast or onTimeout stops FFmpeg and deletes
 * the partial output.
 */
package midetix.com.videocrop;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.media.MediaFileUtils;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.LogCallback;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

public abstract class VideoProcessService extends IntentService {

	protected int lastCode = -1;

	/**
	 * 0 means not yet known; -987 means parsing failed. Any other value is seconds from the
	 * Duration line, and progress is computed only while it is above 0.
	 */
	protected double durationSeconds = 0;
    /**
     * Receives every result; request code 2 carries a progress percent and code 3 a status string.
     */
    PendingIntent replyIntent = null;

	protected String outputPath;
    private boolean receiverRegistered = false;

    /**
     * reset() clears the error flag, the mappings and startTime, but not the bitrates, stream ids,
     * durationSeconds or resultCode.
     */
    protected FFmpegLogCallback logCallback = null;
    protected String encoderName = "";
	protected String audioCodec = "copy";
	protected String videoBitrate = "";
	protected String audioBitrate = "";
	protected String videoMapping = "";
	protected String audioMapping = "";
    protected volatile int runCount = 0;
    /**
     * Holds the outcome code set by the log callback or -1 after a cancel. Several branches choose
     * a code from the previous value, and neither reset() nor releaseWakeLock clears it.
     */
    protected volatile int resultCode = 0;
	/**
	 * 0 until the first progress notification, which stamps it, sends conversion_started and uses
	 * it as the notification time.
	 */
	protected long startTime = 0;

	protected String cancelAction = "com.fnzstudio.videocrop.exitffmpg";
	protected BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == null || !intent.getAction().equals(cancelAction)) {
				return;
			}
			try {
				// resultCode -1 marks the job as stopped by the user, and the caller is told with
				// request code 3.
				FFmpegKit.cancel();
                resultCode = -1;
                Intent returnData = new Intent();
				returnData.putExtra("RESULT", "conversion_stopped");
                try {
					VideoProcessService.this.replyIntent.send(VideoProcessService.this, 3, returnData);
                } catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				dismissNotification();
			} catch (Exception ignored) {
			}

			// Kept in its own try so the partial output is still removed if reporting fails; the
			// rescan after deletion lets the media index drop the entry.
			try {
				if (outputPath != null && new File(outputPath).exists()) {
					if (new File(outputPath).delete()) {
						MediaFileUtils.scanMediaFiles(getApplicationContext(), new String[] { outputPath });
					}
				}
			} catch (Exception ignored) {
			}
		}
	};

    // parsing file data
    protected String audioStreamId = "";
    protected String videoStreamId = "";
    protected StringBuilder logBuffer = new StringBuilder();

    /**
     * Takes the single character after "Stream #0:" as the stream number. For example, "  Stream
     * #0:1(und): Audio: aac" gives "#0:1". A line that starts with the marker falls back to
     * "#0:1".
     */
    protected boolean detectAudioStream(String line) {
        if (!line.contains("Stream #0:") || !line.contains("Audio:")) {
            return false;
        }
        if (line.indexOf("Stream #0:") > 0) {
            audioStreamId = "#0:" + line.substring(line.indexOf("Stream #0:") + 10,
                    line.indexOf("Stream #0:") + 11);
        }
        else {
            audioStreamId = "#0:1";
        }
        return true;
    }

    /**
     * Same parsing as detectAudioStream, with "#0:0" as the fallback when the marker starts the
     * line.
     */
    protected boolean detectVideoStream(String line) {
        if (!line.contains("Stream #0:") || !line.contains("Video:")) {
            return false;
        }
        if (line.indexOf("Stream #0:") > 0) {
            videoStreamId = "#0:" + line.substring(line.indexOf("Stream #0:") + 10,
                    line.indexOf("Stream #0:") + 11);
        }
        else {
            videoStreamId = "#0:0";
        }
        return true;
    }

    /**
     * audioMapping holds the text that follows the audio stream's mapping line (see apply), so
     * this checks for aac in that text.
     */
    protected boolean isAacAudio(boolean isAudio) {
        return isAudio && audioMapping.contains("aac");
    }

    public VideoProcessService(String name) {
		super(name);
	}
    
    /**
     * Because && binds tighter than ||, the result is 2 when the line names the audio stream and
     * either the audio is aac with resultCode below 2, or resultCode is already 4. Otherwise it is
     * 10. For example, aac audio gives 2 with resultCode 0 and 10 with resultCode 2.
     */
    protected void resolveEncoderError(String line) {
        if (line.contains(audioStreamId)) {
            if (isAacAudio(true) &&
                    resultCode < 2 || resultCode == 4) {
                resultCode = 2;
            }
            else {
                resultCode = 10;
            }
        }
        else {
            resultCode = 10;
        }
    }

	protected void dismissNotification() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same id that startForeground posts under, so this removes the progress
		// notification.
		notificationManager.cancel(698320);
	}

	/**
	 * Deletes only paths that contain the temp folder path, so output files outside it stay
	 * untouched.
	 */
	protected void deleteTempFile(String path) {
        if (path == null) {
            return;
        }
		try {
			if (path.contains(MediaFileUtils.getTempFolderPath(this))) {
				new File(path).delete();
				ErrorLogger.log("delete file: " + path);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Static, so one lock is shared by every instance and subclass; with reference counting on,
	 * each acquire needs its own release.
	 */
	private static volatile PowerManager.WakeLock wakeLock = null;
	
	protected synchronized PowerManager.WakeLock getWakeLock(Context context){

		if (wakeLock == null){
			
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

			if (pm != null){
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.videocrop.video_process_service");
				wakeLock.setReferenceCounted(true);
			}
		}

		return wakeLock;
	}
	
	/**
	 * Drops any directory part, then adds a counter before the last dot, starting at 1, until the
	 * movies folder lacks the name. For example, "/a/clip.mp4" gives "clip1.mp4", then
	 * "clip2.mp4"; the bare name is never returned.
	 */
	protected String uniqueFileName(String fileName) {
        String fileNameOnly = fileName.substring(fileName.lastIndexOf("/") + 1);
        int copy = 1;
		String candidate;
		do {
            candidate = fileNameOnly;
			int pos = candidate.lastIndexOf(".");
			if (pos != -1) {
				candidate = candidate.substring(0, pos) + copy + candidate.substring(pos);
			}
			else {
				candidate = candidate + copy;
			}
			copy += 1;
		} while (MediaFileUtils.existsInMoviesFolder(this,candidate));

		return candidate;
	}

	/**
	 * Subclass hook for non-info lines that match no built-in pattern; true sets resultCode 15
	 * even after an earlier error.
	 */
	public abstract boolean isKnownError(String data);

    /**
     * When replyIntent is null, neither the notification nor the reply is sent.
     */
    protected void publishProgress(double percent) {
        Intent result = new Intent();
        result.putExtra("RESULT", percent);
        try {
            if (replyIntent != null) {
                showProgressNotification((int) percent);
                replyIntent.send(this, 2, result);
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each FFmpeg log line into state on the enclosing service. Info lines supply the
     * duration, stream ids, mappings, bitrates and progress. Lines at other levels are matched
     * against known error texts to pick resultCode. Some patterns span two lines, so it compares
     * the current line with the previous nonblank one.
     */
    protected class FFmpegLogCallback implements LogCallback {
        /**
         * Once set, most error branches stop matching, so the first error wins. The out-of-space,
         * container or format, and missing-file branches still apply and overwrite.
         */
        private boolean errorReported = false;
        private String lastMessage = "";

        public void reset() {
            errorReported = false;
            lastMessage = "";
            videoMapping = "";
            audioMapping = "";
            startTime = 0;
        }

        @Override
        public void apply(com.arthenica.ffmpegkit.Log message) {
            String line = message.getMessage();
            if (line == null) {
                return;
            }
            try {
                // Blank lines return before lastMessage is updated, so two-line patterns still
                // pair nonblank lines.
                if (line.trim().length() == 0) {
                    return;
                }
                logBuffer.append(line).append(System.getProperty("line.separator"));
                // At other levels only errors are checked; duration, mapping and progress come
                // only from info lines.
                if (message.getLevel() == Level.AV_LOG_INFO) {
                    // -987 marks a duration that could not be parsed
                    if ((durationSeconds != 0 || !line.trim().startsWith("Duration:")) &&
							durationSeconds != -987.0){
                        // Example: a duration of 120.5 s and "time=00:01:00.25 bitrate" give 60250
                        // ms over 120500 ms, which is 50 percent.
                        if (durationSeconds > 0 && line.contains("time=")) {
                            String[] time = line.split("time=")[1].split("bitrate")[0].trim()
									.split(":");
                            if (time.length > 1) {
								try {
									String[] seconds = time[2].split("\\.");
                                    long milliseconds = 0;
                                    if (seconds.length > 1) {
                                        milliseconds = (long) (Float.parseFloat("." + seconds[1]) * 1000);
                                    }
                                    long wholeSeconds = Long.parseLong(seconds[0]);
									double percent = TimeUnit.HOURS.toMillis(Long.parseLong(time[0])) +
											TimeUnit.MINUTES.toMillis(Long.parseLong(time[1])) +
											TimeUnit.SECONDS.toMillis(wholeSeconds) + milliseconds;
									// The duration is truncated to whole milliseconds before the
									// division.
									percent = percent / (long) (durationSeconds * 1000) * 100;
                                    if (percent > 0) {
                                        publishProgress(percent);
                                    }
								} catch (Exception e) {
									e.printStackTrace();
                                }
                            }
                        }
                        else if (videoMapping.length() == 0 && lastMessage.contains("Stream mapping:") &&
                                line.contains("Stream " + videoStreamId + " -> " + videoStreamId)) {
                            videoMapping = line.replace("Stream " +
                                    videoStreamId + " -> " + videoStreamId, "").trim();
                        }
                        else if (audioMapping.length() == 0 && videoMapping.length() > 0 &&
                                line.contains("Stream " + audioStreamId + " -> " + audioStreamId)) {
                            audioMapping = line.replace("Stream " +
                                    audioStreamId + " -> " + audioStreamId, "").trim();
                        }
                        else if (videoBitrate.length() == 0 && detectVideoStream(line) &&
                                line.contains("kb/s")) {
                            // detectVideoStream runs, and updates videoStreamId, only while
                            // videoBitrate is empty. It keeps the last comma field before "kb/s":
                            // "..., 1500 kb/s, 30 fps" gives "1500k".
                            videoBitrate = line.split("kb/s")[0].split(",")[(line.split("kb/s")[0].split
                                    (",")).length - 1].trim() + "k";
                        }
						else if (audioBitrate.length() == 0 && detectAudioStream(line) &&
								line.contains("kb/s")) {
							audioBitrate = line.split("kb/s")[0].split(",")[(line.split("kb/s")[0].split
									(",")).length - 1].trim() + "k";
						}
                    }
                    else {
                        // Example: "Duration: 00:02:00.50, start: 0" gives "00:02:00.50", so
                        // 0*3600 + 2*60 + 0.50 = 120.5 seconds. Once the value is -987, every
                        // later info line reaches this branch and is parsed from its first comma
                        // field.
                        String[] durationList = durationSeconds == 0 ?
                                line.split("Duration:")[1].split(",")[0].trim()
								.split(":") :
                                line.split(",")[0].trim()
										.split(":");
                        if (durationList.length > 1) {
                            durationSeconds = Integer.parseInt(durationList[0]) * 3600 +
									Integer.parseInt(durationList[1]) * 60 +
									Double.parseDouble(durationList[2]);
                        }
                        else {
                            durationSeconds = -987.0;
                        }
                    }
                }
                else {
                    // Out of space sets 11 whatever was reported before.
                    if (line.contains("No space left on device")) {
                        errorReported = true;
                        resultCode = 11;
                    }
                    else if (line.contains("moov atom not found") ||
                            line.contains("Could not find tag for codec") ||
                            line.contains("unspecified pixel format") ||
                            line.contains("Error applying options to the filter")) {
                        // Code 3 needs this line to hold both a listed phrase and "codec not
                        // currently supported in container", and to name the audio stream or
                        // amr_nb with no earlier error; otherwise the code is 12.
                        if (line.contains("codec not currently supported in container") && !errorReported &&
                                (line.contains(audioStreamId) || line.contains("codec amr_nb"))) {
                            errorReported = true;
                            resultCode = 3;
                        }
                        else {
                            errorReported = true;
                            resultCode = 12;
                        }
                    }
                    else if (line.contains("No such file or directory")) {
                        errorReported = true;
                        resultCode = 13;
                    }
                    else if (!errorReported && line.startsWith("Error while opening " +
                            "encoder for output stream")) {
                        errorReported = true;
                        resolveEncoderError(line);
                    }
                    else if (!errorReported && line.trim().startsWith("Encoder") &&
                            line.trim().contains("not found for output stream")) {
                        // An audio encoder miss gives 3 while resultCode is below 3; a video miss
                        // gives 4 unless it is already 4; anything else gives 10.
                        errorReported = true;
                        if (line.contains(audioStreamId) && resultCode < 3) {
                            resultCode = 3;
                        }
                        else if (line.contains(videoStreamId) && resultCode != 4) {
                            resultCode = 4;
                        }
                        else {
                            resultCode = 10;
                        }
                    }
                    else if (!errorReported && lastMessage.contains("Unable to find a suitable " +
                            "output format for") && line.contains("Invalid argument")) {
                        errorReported = true;
                        if (resultCode == 0) {
                            resultCode = 1;
                        }
                        else {
                            resultCode = 9;
                        }
                    }
                    else if (!errorReported && lastMessage.contains("The specified picture size " +
                            "of") && lastMessage.contains("is not valid for") && line.contains("Valid " +
                            "sizes are")) {
                        // A first size failure gives 4; a repeat after 4 gives 5. The
                        // multiple-of-4 branch below follows the same rule.
                        errorReported = true;
                        if (resultCode != 4) {
                            resultCode = 4;
                        }
                        else {
                            resultCode = 5;
                        }
                    }
                    else if (!errorReported && line.contains("w/h must be a multiple of 4")) {
                        errorReported = true;
                        if (resultCode != 4) {
                            resultCode = 4;
                        }
                        else {
                            resultCode = 5;
                        }
                    }
                    else if (!errorReported && line.contains("Too many bits per frame requested")) {
                        // 2 the first time, 10 if 2 was already set.
                        errorReported = true;
                        if (resultCode != 2) {
                            resultCode = 2;
                        }
                        else {
                            resultCode = 10;
                        }
                    }
                    else if (isKnownError(line)) {
                        resultCode = 15;
                    }
                }
                // Reached only when the line was handled without an exception, so a failed parse
                // leaves the older line in place.
                lastMessage = line;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	public abstract String getNotificationText();

	public abstract String getNotificationTitle();

    /**
     * On Android 13 and later, RECEIVER_NOT_EXPORTED keeps other apps from delivering the cancel
     * action. The flag lets unregisterCancelReceiver be called more than once.
     */
    protected void registerCancelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(cancelAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(cancelReceiver, filter);
        }
        receiverRegistered = true;
    }

	protected void releaseWakeLock() {
		// Every job ends here, so the next intent this instance handles runs its setup again.
		lastCode = -1;
		runCount = 0;
		// Goes through getWakeLock, so a lock is created if none exists. The shared reference
		// is cleared only after a held lock is released.
		PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
		// Releasing a lock that is not held would throw, so the release happens only while it is
		// held.
		if (wakeLock.isHeld()) {
			try {
				wakeLock.release();
				VideoProcessService.wakeLock = null;
			}
			catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Exception when releasing wakelock", e);
			}
		}
	}

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        stopSelf();
        try {
            FFmpegKit.cancel();
            if (outputPath != null && new File(outputPath).exists()) {
	            new File(outputPath).delete();
            }
            releaseWakeLock();
            dismissNotification();
            unregisterCancelReceiver();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error in onTimeout cleanup", e);
        }
    }

	/**
	 * Deletes the output and rescans its parent folder. A path without a slash makes the substring
	 * throw, and the catch then rescans the output path itself.
	 */
	protected void cleanupOutput() {
		try {
			File res = new File(outputPath);
			res.delete();
			String parentPath = res.getAbsolutePath().substring(0, res.getAbsolutePath().lastIndexOf("/"));
			MediaFileUtils.scanMediaFiles(getApplicationContext(), new String[] { new File(parentPath).getAbsolutePath() });
		} catch (Exception e) {
			MediaFileUtils.scanMediaFiles(getApplicationContext(), new String[] { outputPath });
		}
    }

    /**
     * While outputPath exists, the single trailing digit of the name is bumped and outputPath is
     * updated to the new file in path. For example, "clip.mp4" gives "clip1.mp4", then
     * "clip2.mp4". When outputPath does not exist, inputFile comes back unchanged.
     */
    protected File nextAvailableFile(String path, File inputFile) {
        File res = inputFile;
        while (new File(outputPath).exists()) {
            try {
	            String fileName = outputPath.substring(outputPath.lastIndexOf("/") + 1);
                String extension = "";
                if (fileName.contains(".")) {
                    extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                    fileName = fileName.substring(0, fileName.lastIndexOf("."));
                }
                int last = 0;
                try {
                    last = Integer.parseInt(String.valueOf(fileName.charAt(fileName.length() - 1)));
                } catch (Exception ignored) {
                }
                res = new File(path,
		                fileName.substring(0, last == 0 ? fileName.length() : fileName.length() -1) + (++last) + extension);
                outputPath = res.getAbsolutePath();
            } catch (Exception e) {
                break;
            }
        }
	    return res;
    }

    /**
     * Swaps the extension at the end of a name or path for another, leaving any other occurrence
     * of its letters alone: "mp4clip.mp4" with "mp4" and "3gp" gives "mp4clip.3gp".
     */
    protected String swapExtension(String name, String extension, String newExtension) {
        return name.substring(0, name.length() - extension.length()) + newExtension;
    }

    protected String toMp4Path(File res) {
	    // Replaces every ".webm" in the whole path, not only the extension.
	    return res.getAbsolutePath().replace(".webm", ".mp4");
    }

    /**
     * The name comes from the outputPath argument, while the media scan uses res.
     */
    protected String publishFile(String outputPath, File res) {
        String fileName = outputPath.substring(outputPath.lastIndexOf("/") + 1);
        MediaFileUtils.scanMediaFiles(getApplicationContext(), new String[] { res.getAbsolutePath() });
        return fileName;
    }

    protected void unregisterCancelReceiver() {
        if (receiverRegistered) {
	        unregisterReceiver(cancelReceiver);
	        receiverRegistered = false;
        }
    }

	/**
	 * Returns the saved file name, or an empty string when the move or overwrite throws. Overwrite
	 * mode keeps the name of the file in the overwritefile extra.
	 */
	protected String saveResultFile(Intent intent, File res) {
		String path = "";
		if (intent.getBooleanExtra("overwrite", false)) {
			try {
				File src = new File(intent.getStringExtra("overwritefile"));
				MediaFileUtils.overwriteFileInMoviesFolder(this, res, src.getName());
				MediaFileUtils.scanMediaFile(this, src.getName());
				path = src.getName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				MediaFileUtils.moveVideoToMoviesFolder(this, res);
				MediaFileUtils.scanMediaFile(this, res.getName());
				path = res.getName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * Called only from publishProgress, after its replyIntent null check. Each call reposts under
	 * the same id, and setOnlyAlertOnce keeps the sound to the first post.
	 */
	protected void showProgressNotification(int run) {
		if (startTime == 0) {
			startTime = new Date().getTime();
			Intent returnData = new Intent();
			returnData.putExtra("RESULT", "conversion_started");
			try {
				replyIntent.send(this, 3, returnData);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}

		Intent notificationIntent = new Intent(this, NotificationActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 123422230,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		String NOTIFICATION_CHANNEL_ID = "notification_channel";
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Process notification channel", NotificationManager.IMPORTANCE_DEFAULT);
		NotificationManager manager = getSystemService(NotificationManager.class);
		if (manager != null) {
			manager.createNotificationChannel(channel);
		}
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getNotificationTitle())
				.setContentText(getNotificationText())
				.setSmallIcon(R.drawable.db_process_notification)
				.setAutoCancel(false)
				.setContentIntent(resultPendingIntent)
				.setOngoing(true)
				.setWhen(startTime)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION)
				.setOnlyAlertOnce(true)
				.setProgress(100, run, false)
				.build();

		startForeground(698320, notification);
	}
}
