/*
 * Runs a blur export for one selected video as a chain of FFmpeg passes, each a call to
 * onHandleIntent, with the state shared between passes kept in fields. The first call acquires a
 * wake lock, probes the input and picks the stage: lastCode 2 runs a scale pass into a temporary
 * file, and lastCode 4 runs the blur pass on that file or on the original. A failed pass calls
 * onHandleIntent again, where resultCode picks a changed encoder or audio setting and the radii
 * set by isKnownError are passed on, until the retry budget runs out or an error code ends the
 * job. A successful final pass saves and publishes the output and replies through the
 * pending_result PendingIntent, while onCreate starts the foreground notification that the work
 * runs under.
 */
package midetix.com.videocrop;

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

import app.resources.CropRect;
import app.resources.CropSession;
import app.resources.ResIdMapper;
import app.resources.VideoInfo;

import app.media.FFmpegHelper;
import app.media.MediaFileUtils;

/**
 * Relies on inherited fields such as runCount, lastCode, resultCode, startTime and the codec
 * settings, which this class reads and writes across passes.
 */
public class BlurVideoService extends VideoProcessService {

	public static int UNIQUE_JOB_ID = 987;

	/**
	 * Path of the temporary scaled video, set during setup only when the scaleVideo extra is
	 * present, and removed by deleteScaledFile on each path that ends the job.
	 */
	private String scaledFilePath = "";
	/**
	 * Blur radii passed to every filter command; setup resets both to 0, and isKnownError replaces
	 * them with the limit an FFmpeg error reports, so the next pass stays in range.
	 */
	private int chromaRadius = 0;
	private int lumaRadius = 0;

	public BlurVideoService()
	{
		super("BlurVideoService");
	}

	/**
	 * Does one pass, then recurses for a retry or for the next stage with the same intent, so
	 * anything that must outlive a pass is kept in fields rather than locals.
	 */
	protected void onHandleIntent(Intent intent) {

		String lastMessage = "";
		String outputDir = intent.getStringExtra("exportDirectory");
		String inputFile = ((VideoInfo)(intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"))).name;
		String outputFileName = uniqueFileName(inputFile);

		File outputFile = new File(outputDir, outputFileName);
		// Text after the last dot, for example 3gpp for clip.3gpp; with no dot, lastIndexOf gives
		// -1 and the whole name comes back.
		String fileExtension = outputFileName.substring(outputFileName.lastIndexOf(".") + 1);
		String sourcePath = inputFile;

		FfmpegCommands command = null;

		// Only the first call of a job enters setup; on any later call a resultCode of -1 ends the
		// call before a pass runs.
		if(runCount == 0 && lastCode == -1) {

			PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
			if (!wakeLock.isHeld()) wakeLock.acquire();

			// Clears settings left by an earlier job, so each job starts with copied audio, no
			// forced encoder and empty bitrates.
			encoderName = ""; audioCodec = "copy"; videoBitrate = ""; audioBitrate = ""; videoMapping = ""; audioMapping = ""; chromaRadius = 0; lumaRadius = 0;

			logCallback = new FFmpegLogCallback();

			// The isTrimming flag pairs this single registration with the unregister calls on the
			// paths that end the job.
			if(!VideoCropApplication.getInstance().isTrimming)
			{
				registerCancelReceiver();
				VideoCropApplication.getInstance().isTrimming = true;
			}

			try {
				command = new FfmpegCommands();
				// A probe that throws is only printed; setup goes on and still picks a stage
				// below.
				command.probeMediaInformation(inputFile, logCallback);

				lastCode = 2;

				// WMV input gets a fixed video bitrate when probing left none.
				if(videoBitrate.length()==0)
					if(inputFile.endsWith(".wmv"))
						videoBitrate = "1100K";

			} catch (Exception e) { e.printStackTrace(); }

			if(intent.hasExtra("scaleVideo")) {
				// Names the temporary scaled file after the current time, keeps the input's
				// extension, and places it in the output directory.
				java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("ddMMyy_hhmmssSSS");

				scaledFilePath = new File(outputDir, "scaledFile_" +  df.format(new java.util.Date()) + "." + fileExtension).getAbsolutePath();
				// Stage 2 scales first, while the else branch sets stage 4 to go straight to the
				// blur pass.
				lastCode = 2;
			}
			else
				lastCode = 4;

		} else if(resultCode == -1)
			return;

		// Counts the passes of the current stage; the failure branch stops once this exceeds 6,
		// which allows at most seven passes per stage.
		runCount++;

		// Read again on every pass, and every reply goes through this PendingIntent.
		replyIntent = intent.getParcelableExtra("pending_result");

		boolean passFailed = false;
		try {
			// command is only created during setup, so retries and chained passes make their own
			// here.
			if (command == null)
				command = new FfmpegCommands();

			if (resultCode == 1) {
				// Ensure that the file name is valid
				if(outputFileName.lastIndexOf(".") == -1) outputFile = new File(outputDir, outputFileName + ".mp4");
				else if(!fileExtension.equals("3gpp"))
					outputFile = new File(outputDir, swapExtension(outputFileName, fileExtension, "mp4"));
				else {
					// For a .3gpp name the output takes the 3gp extension, and the input file on
					// disk is renamed to match.
					outputFile = new File(outputDir, swapExtension(outputFileName, fileExtension, "3gp"));
					File origFile = new File(inputFile);

					File renamedVideoFile = new File(swapExtension(inputFile, fileExtension, "3gp"));
					// Rename the input file to use the .3gp extension
					if(origFile.renameTo(renamedVideoFile)) {
						// After a successful rename the new path is written back into the intent's
						// VideoInfo, so later passes, which read the intent again, use the renamed
						// file; if the rename fails, the old path stays.
						sourcePath = renamedVideoFile.getAbsolutePath();
						inputFile = sourcePath;
						VideoInfo tmpVideoInfo = (VideoInfo)intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
						tmpVideoInfo.name = inputFile;
						intent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", tmpVideoInfo);

						try {
							// The directory is the text before the last slash of the renamed path;
							// if publishing with it throws, publishFile is called again with the
							// file itself.
							String exportDir = renamedVideoFile.getAbsolutePath().substring(0, renamedVideoFile.getAbsolutePath().lastIndexOf("/"));
							publishFile(inputFile, new File(exportDir));
						} catch (Exception e) { publishFile(inputFile, renamedVideoFile); }
					}

				}
			} else {
				// On other result codes a .webm output is sent to an MP4 path instead.
				if (outputFile.getAbsolutePath().endsWith(".webm"))
					outputFile = new File(toMp4Path(outputFile));
			}

			outputPath = outputFile.getAbsolutePath();

			// Each retry code swaps one setting: 2 copies audio, 3 re-encodes audio as aac with a
			// 384k audio bitrate if none was set, and 4 forces libx264.
			if (resultCode == 2)
				audioCodec = "copy";
			else if (resultCode == 3) {
				audioCodec = "aac";
				if(audioBitrate.length()==0) audioBitrate = "384k";
			} else if (resultCode == 4)
				encoderName = "libx264";

			logCallback.reset();

			outputFile = nextAvailableFile(outputDir, outputFile);

			// read the shared preferences for the speed vs quality
			String speedPref = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_cpuspeed_key), "Fast");
			String speedPreset = "";

			// Maps the preference to a preset: Default adds none, Fast gives ultrafast, Medium
			// gives faster, and any other value gives veryslow; a missing preference counts as
			// Fast.
			if(speedPref.equals("Default"))
				speedPreset = "";
			else if(speedPref.equals("Fast"))
				speedPreset = "ultrafast";
			else if(speedPref.equals("Medium"))
				speedPreset = "faster";
			else
				speedPreset = "veryslow";

			// read the shared preferences for the quality
			int crfPref = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pref_imagequality_key), 20);
			
			// Effect settings absent from the intent default to 0 or false, and the CRF preference
			// read above defaults to 20.
			int chromaPower = intent.getIntExtra("chromaPower", 0);
			boolean showWatermark = intent.getBooleanExtra("watermark", false);
			boolean scaleWatermark = intent.getBooleanExtra("scalewatermark", false);
			int watermarkWidth = intent.getIntExtra("watermarkwidth", 0);
			int watermarkHeight = intent.getIntExtra("watermarkheight", 0);

			float userBitrate = intent.getFloatExtra("bitRate", 0);

			// This path takes its size from squareSize and the scale extras, and does not read the
			// crop rectangle extras.
			if(intent.hasExtra("instacrop"))
			{
				int cropSize = intent.getIntExtra("squareSize", 0);

				// A nonzero bitRate extra replaces the video bitrate argument. For example, 2500
				// becomes "2500.0k", because a float keeps its decimal in text.
				command.executeBlurredSquareScale(inputFile, outputPath, intent.getIntExtra("scaleWidth", 0), intent.getIntExtra("scaleHeight", 0), 
						cropSize, chromaPower, chromaRadius, lumaRadius, showWatermark, scaleWatermark, watermarkWidth, watermarkHeight, speedPreset, encoderName, audioCodec, userBitrate == 0 ? videoBitrate : userBitrate + "k", audioBitrate, crfPref, logCallback);
			}
			else
			{
				// Missing crop extras default to 0; right and bottom take the width and height
				// extras as given.
				RectF cropRect = new RectF();
				cropRect.top = intent.getFloatExtra("CropAreaYPosition", 0);
				cropRect.left = intent.getFloatExtra("CropAreaXPosition", 0);
				cropRect.right = intent.getFloatExtra("CropAreaWidth",0);
				cropRect.bottom = intent.getFloatExtra("CropAreaHeight", 0);

				// Stage 2 only writes the scaled file, and the blur runs in the chained stage 4
				// pass.
				if(lastCode == 2)
					command.executeScale(inputFile, scaledFilePath, intent.getIntExtra("scaleWidth", 0), intent.getIntExtra("scaleHeight", 0), speedPreset, encoderName, audioCodec, videoBitrate, audioBitrate, logCallback);
				else if(lastCode == 4)
				{
					// Copies the crop into a CropSession, the form the crop-based commands take.
					CropSession session = new CropSession();
					CropRect sessionCrop = new CropRect();
					session.cropArea = sessionCrop;

					sessionCrop.left = cropRect.left;
					sessionCrop.top = cropRect.top;
					sessionCrop.right = cropRect.right;
					sessionCrop.bottom = cropRect.bottom;

					// blurType 1, the default when absent, goes to the effect overlay or to
					// executeBlurBackgroundCrop; any other value uses executeCropBlurOverlay.
					if(intent.getIntExtra("blurType", 1) == 1)
					{
						if(intent.hasExtra("selectedEffect"))
						{
							// Get all the parameters from the intent, pass it to the dual image overlay function
							int videoWidth = intent.getIntExtra("videoWidth", 0);
							int videoHeight = intent.getIntExtra("videoHeight", 0);
							int effectWidth = intent.getIntExtra("effectWidth", 0);
							int effectHeight = intent.getIntExtra("effectHeight", 0);
							
							ResIdMapper selectedEffect = (ResIdMapper)intent.getSerializableExtra("selectedEffect");

							// Effect images are cached in a .effects folder under the app files
							// folder, so each is prepared once and reused by later jobs.
							File effectsFolder = new File(MediaFileUtils.getFilesFolderPath(this), ".effects");

							if(effectsFolder.exists() == false)
								effectsFolder.mkdir();

							String effectName = getResources().getResourceEntryName(selectedEffect.resId);
							String secondImageName = effectName + "_2nd";

							String imgPath1 = new File(effectsFolder, effectName + ".png").getAbsolutePath();						
							String imgPath2 = new File(effectsFolder, secondImageName + ".png").getAbsolutePath();

							// Effects whose name ends in _portrait are used as copied; the others
							// are rotated once, when they are first copied.
							boolean isPortraitEffect = effectName.endsWith("_portrait");

							if(new File(imgPath1).exists() == false) 
							{
								MediaFileUtils.copyRawResourceToFile(this,
										selectedEffect.getStringResId(),
										imgPath1);

								if(isPortraitEffect == false) {
									// The rotate writes to a temporary file that is then renamed
									// over imgPath1, so the cached first image is the rotated one.
									String tmpFlippedEffectPath = new File(effectsFolder, effectName + "rotated.png").getAbsolutePath();

									command.executeRotate(imgPath1, tmpFlippedEffectPath, logCallback);

									new File(tmpFlippedEffectPath).renameTo(new File(imgPath1));
								}
							}

							// The second image is a flip of the first, is made only when missing,
							// and gets the portrait flag.
							if(new File(imgPath2).exists() == false)
								command.executeFlip(imgPath1, imgPath2, isPortraitEffect, logCallback);							

							command.executeDualImageOverlay(this, intent.hasExtra("scaleVideo") ? scaledFilePath : inputFile, outputPath, imgPath1, imgPath2, videoWidth, videoHeight, effectWidth, effectHeight, chromaPower, chromaRadius, lumaRadius, intent.getFloatExtra("opacity", 1.0f), showWatermark, scaleWatermark, watermarkWidth, watermarkHeight, speedPreset, encoderName, audioCodec, videoBitrate, audioBitrate, crfPref, logCallback);
						}
						else
						{
							String inputFilePath = intent.hasExtra("scaleVideo") ? scaledFilePath : inputFile;
							command.executeBlurBackgroundCrop(inputFilePath, outputPath, session, chromaPower, chromaRadius, lumaRadius, showWatermark, scaleWatermark, watermarkWidth, watermarkHeight, speedPreset, encoderName, audioCodec, videoBitrate, audioBitrate, crfPref, logCallback);
						}
					}
					else
					{
						command.executeCropBlurOverlay(intent.hasExtra("scaleVideo") ? scaledFilePath : inputFile, outputPath, session, chromaPower, chromaRadius, lumaRadius, showWatermark, scaleWatermark, watermarkWidth, watermarkHeight, speedPreset, encoderName, audioCodec, videoBitrate, audioBitrate, crfPref, logCallback);
					}
				}
			}

			// When the FFmpeg session fails, its partial output is removed.
			if(!FFmpegHelper.isLastSessionSuccessful())
				cleanupOutput();

		} catch (FileNotFoundException e) { e.printStackTrace(); lastMessage = "fnf"; passFailed = true; } 
		catch (IOException e) { e.printStackTrace(); lastMessage = "io"; passFailed = true; }
		catch (Exception e) { e.printStackTrace(); passFailed = true; }

		// lastMessage is fnf or io for those exceptions and empty otherwise; only failure replies
		// carry it, since the success reply is built as a new intent.
		Intent reply = new Intent();
		reply.putExtra("RESULT", lastMessage);

		// A successful scale pass (lastCode 2) chains straight into the blur pass. runCount is
		// reset so the blur pass gets its own retry budget, and lastCode 4 keeps the setup block
		// from running again. A pass that threw before its own session has failed, whatever the
		// earlier session gave.
		if(!passFailed && FFmpegHelper.isLastSessionSuccessful()) {
			if(lastCode == 2) {
				lastCode = 4; 
				runCount = 0; 

				onHandleIntent(intent);
			}
			else
			{
				try { 
					if(VideoCropApplication.getInstance().isTrimming)
					{
						unregisterCancelReceiver();
						VideoCropApplication.getInstance().isTrimming = false;						
					}

					releaseWakeLock();
					dismissNotification();

					// The result is saved before the source is deleted; sourcePath is the renamed
					// 3gp path when that rename took place.
					String savedFilePath = saveResultFile(intent, outputFile);

					deleteTempFile(sourcePath);

					String fileName =  publishFile(outputDir, outputFile);

					// Joins a readable message and the saved file's content URI with the ||##
					// separator.
					String message = "Video blurred successfully and saved to " + System.getProperty("line.separator") + "\"" + fileName + "\"||##" + MediaFileUtils.getMoviesFileUri(this, savedFilePath).toString();

					replyIntent.send(this, 0, new Intent().putExtra("RESULT", message));

					deleteScaledFile();

					// The buffered log is written to video_crop.log only when it holds text.
					if(logBuffer.toString().length() > 0)
						MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo() + logBuffer.toString(), "video_crop.log", false);

				} catch(PendingIntent.CanceledException ce) { ce.printStackTrace(); }
			}
		} else {

			// Gives up when the stage has used its seven passes or startTime is nonzero; a nonzero
			// startTime replies with code 5 and writes no log, and the other case writes the log
			// and replies with code 1.
			if (runCount > 6 || startTime > 0) {
				try { 
					if(VideoCropApplication.getInstance().isTrimming)
					{
						unregisterCancelReceiver();
						VideoCropApplication.getInstance().isTrimming = false;
					}

					releaseWakeLock();
					dismissNotification();
					deleteScaledFile();
					reply.putExtra("result_code", resultCode);

					if(startTime > 0)
						replyIntent.send(this, 5, reply);
					else {

						if(logBuffer.toString().length() > 0)
							MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo() + logBuffer.toString(), "video_crop.log", false);

						replyIntent.send(this, 1, reply); }

				} catch(PendingIntent.CanceledException ce) { ce.printStackTrace(); }

			} else if(resultCode >= 5 && resultCode != 15) {
				// A resultCode of 5 or more, except 15, ends the job at once with code 1; lower
				// codes and 15 fall through to another pass.
				try { 
					if(VideoCropApplication.getInstance().isTrimming)
					{
						unregisterCancelReceiver();
						VideoCropApplication.getInstance().isTrimming = false;						
					}

					releaseWakeLock();
					dismissNotification();
					deleteScaledFile();

					if(logBuffer.toString().length() > 0)
						MediaFileUtils.writeLineToExternalFile(this, MediaFileUtils.getDeviceInfo() + logBuffer.toString(), "video_crop.log", false);

					reply.putExtra("result_code", resultCode);
					replyIntent.send(this, 1, reply); 
				} catch(PendingIntent.CanceledException ce) { ce.printStackTrace(); }
			} else {
				// A retry: this call skips setup and applies the setting for the current
				// resultCode.
				onHandleIntent(intent);
			}
		}

	}

	/**
	 * Called on success and on each path that stops the job, but not between retries.
	 */
	private void deleteScaledFile()
	{
		if(new File(scaledFilePath).exists())
			new File(scaledFilePath).delete();
	}

	@Override
	public String getNotificationText() {
		return getString(R.string.sepia_notification_text);
	}

	@Override
	public String getNotificationTitle() {
		return getString(R.string.blur_notification_title);
	}

	/**
	 * Reads an FFmpeg radius error and keeps the maximum it allows for the next pass: the number
	 * after the first <= is parsed, so a message ending in <= 4 sets the radius to 4. Without <=
	 * the radius stays the same but the message still counts as known, and text after <= that is
	 * not a plain integer makes parseInt throw NumberFormatException.
	 */
	@Override
	public boolean isKnownError(String message) {
		if (message.contains("Invalid chroma radius value")) {
			String[] parts = message.split("<=");

			if(parts.length>1)
				chromaRadius = Integer.parseInt(parts[1].trim());

			return true;
		}

		if(message.contains("Invalid luma radius value")) {
			String[] parts = message.split("<=");

			if(parts.length>1)
				lumaRadius = Integer.parseInt(parts[1].trim());

			return true;
		}
		
		return false;
	}
	
	/**
	 * Creates the notification_blur channel and goes to the foreground as notification 1234555,
	 * which opens NotificationActivity when tapped. isTrimming is cleared so that a flag left set
	 * by an earlier instance cannot stop setup from registering the cancel receiver.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		VideoCropApplication.getInstance().isTrimming = false;

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 123411340, new Intent(this, NotificationActivity.class), PendingIntent.FLAG_IMMUTABLE);

		NotificationChannel channel = new NotificationChannel("notification_blur", "Process notification channel Blur", NotificationManager.IMPORTANCE_DEFAULT);

		NotificationManager notificationManager =
				getSystemService(NotificationManager.class);
		if (notificationManager != null) notificationManager.createNotificationChannel(channel);

		Notification notification = new NotificationCompat.Builder(this, "notification_blur")
				.setContentIntent(pendingIntent)
				.setContentTitle(getString(R.string.process_video))
				.setSmallIcon(R.mipmap.ic_launcher)
				.setAutoCancel(true)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION)
				.build();

		// From API 34 on, the foreground service type must be given, and here it is special use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			startForeground(1234555, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		}
		else
			startForeground(1234555, notification);
	}
}
