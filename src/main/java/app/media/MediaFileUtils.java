/*
 * Gathers static helpers for storing, sharing and inspecting videos on Android. Finished videos go
 * from app-private files into the shared Movies/<app name> folder: on API 29 and up through
 * MediaStore rows, below that through direct file paths. All these copies share copyStream for the
 * bytes, and queryMoviesFileUri finds existing rows by name. showAppChooser lists the activities
 * for an intent action and either launches the app remembered in shared preferences under that
 * action or shows a dialog whose click goes to onAppSelected. probeVideoInfo fills a VideoInfo
 * resolution from MediaMetadataRetriever and, if that throws, from stream lines of an FFmpeg
 * probe.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.arthenica.ffmpegkit.Log;
import com.zipoapps.premiumhelper.PremiumHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import app.resources.VideoInfo;
import midetix.com.videocrop.FfmpegCommands;
import midetix.com.videocrop.R;
import logging.ErrorLogger;

public class MediaFileUtils {

	/**
	 * Returns true as soon as the system reports any active network; the NetworkInfo itself is not
	 * inspected further.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo != null;
	}
	
	/**
	 * Trims before parsing, so " 720 " counts as an integer, while a value beyond int range such
	 * as "3000000000" gives false. A null s throws NullPointerException from trim, which is not
	 * caught here.
	 */
	public static boolean isInteger(String s) {
	    try { 
	        Integer.parseInt(s.trim()); 
	    } catch(NumberFormatException e) { 
	        return false; 
	    }
	    // only got here if we didn't return false
	    return true;
	}

    /**
     * Empties the Temp folder and the app-named folder under internal files but keeps both, since
     * deleteSelf is false at the top level. The path getters recreate missing folders, so this
     * also works when nothing was ever written.
     */
    private static void clearTempFolders(Context context) throws Exception {
        File tempFolder = new File(getTempFolderPath(context.getApplicationContext()));
        File appFolder = new File(getFilesFolderPath(context.getApplicationContext()));
        deleteRecursively(tempFolder, false);
        deleteRecursively(appFolder, false);
    }

    /**
     * Only log lines that start with "Stream" and contain "Video:" are used. Each comma-separated
     * part that splits on "x" into exactly two pieces is tried, and a later matching part
     * overwrites an earlier one.
     */
    private static void parseVideoSizeFromLog(VideoInfo videoInfo, Log log){
        String strLog = log.getMessage();
        if(strLog != null && strLog.trim().startsWith("Stream") && strLog.contains("Video:")){
            //"Stream #0:0[0x0](und): Video: mpeg2video (Main) (mp2v / 0x7632706D), yuv420p(tv), 720x480 [SAR 32:27 DAR 16:9], 8000 kb/s, 29.97 fps, 29.97 tbr, 1k tbn, 59.94 tbc"
            String[] split = strLog.split(",");
            for(String component: split){
                if(component.split("x").length == 2){
                    component = component.split("\\[")[0]; //just the part before the bracket
                    String width = component.split("x")[0];
                    String height = component.split("x")[1];
                    // A part whose halves are not both integers is skipped, so text that merely
                    // contains an x does not set a resolution.
                    if(!isInteger(width) || !isInteger(height)) {
                        continue;
                    }
                    // Trimming and re-parsing normalise the halves: " 720" and "480 " from "
                    // 720x480 [SAR 32:27 DAR 16:9]" give "720x480".
                    videoInfo.resolution = String.format("%sx%s", Integer.parseInt(width.trim()), Integer.parseInt(height.trim()));
                    videoInfo.updatePortrait(videoInfo.resolution);
                }
            }
        }
    }

    /**
     * Stores an empty string under the action key, which showAppChooser reads as "no remembered
     * app", so the chooser dialog appears again next time.
     */
    private static void resetPreferredAppOnError(Context context, String action, DialogInterface dialog, int which){
        context.getSharedPreferences("appprefrences", Context.MODE_PRIVATE).edit().putString(action,  "").apply();
    }
	
	/**
	 * Handles a click in the chooser dialog, where which is the clicked index into apps. A ticked
	 * checkbox saves the chosen package under the action key before anything is launched.
	 * doOnSelected runs before the launch, and any exception it throws is swallowed. REQUEST_CODE
	 * -1 means a plain startActivity; any other value requires context to be an Activity.
	 */
	private static void onAppSelected(final CheckBox checkBox, final Context context, final String action, AppEntry[] apps, Intent customIntent, String type, Uri uri, Runnable doOnSelected,  int REQUEST_CODE, String errorToast, DialogInterface dialog, int which){
		if (checkBox.isChecked()) {
			context.getSharedPreferences("appprefrences", Context.MODE_PRIVATE).edit().putString(action,  apps[which].packageName).apply();
		}
		dialog.dismiss();
					
		// A given customIntent is modified in place: its extras stay, while its action, type, data
		// and component are set here.
		Intent intent = customIntent == null ? new Intent() : customIntent;
		intent.setAction(action);
        // An empty type leaves the intent untyped; type must not be null, because length() is
        // called on it.
        if(type.length() > 0){
        	intent.setType(type);
        }
        if(uri != null){
        	intent.setData(uri);
        }
        
        // The explicit class makes the intent reach only the chosen activity.
        intent.setClassName(apps[which].packageName, apps[which].className);
		// ignoreNextAppStart is called only when the target belongs to another package.
		if(!apps[which].packageName.equals(context.getPackageName())){
			PremiumHelper.getInstance().ignoreNextAppStart();
		}

		if(doOnSelected != null){
			try{
				doOnSelected.run();
			} catch(Exception ignore){}
		}
		try{
			if(REQUEST_CODE == -1){
				context.startActivity(intent);
			} else{
				((Activity)context).startActivityForResult(intent, REQUEST_CODE);
			}
        }
        catch (ActivityNotFoundException | SecurityException e) {
        	// An empty errorToast suppresses the dialog. Otherwise errorToast is a format string
        	// whose %s receives the app label, and pressing OK clears the remembered app for this
        	// action.
        	if(errorToast.length() > 0)
        	new AlertDialog.Builder(context)
				.setMessage(String.format(errorToast, apps[which].label))
			.setPositiveButton(R.string.btn_ok, (dialog1, which1) -> resetPreferredAppOnError(context, action, dialog1, which1))
						.setIcon(android.R.drawable.ic_dialog_alert).show();
        }
	}

	/**
	 * Copies newVideoFile into Movies/<app name> and then deletes the source. Errors are logged
	 * rather than thrown, so the caller cannot tell whether the move happened. The elapsed time is
	 * logged in every case.
	 */
	public static void moveVideoToMoviesFolder(Context context, File newVideoFile){
		final long startTime = System.currentTimeMillis();
		ErrorLogger.debug("moveVideoToMoviesFolder - file: " + newVideoFile.getAbsolutePath());
		try{
			OutputStream os;
			// On API 29+ a new MediaStore row is inserted, with the MIME type built from the
			// extension; for example "out.MP4" gives "video/mp4".
			if(isScopedStorageAvailable()){
				String extension = MimeTypeMap.getFileExtensionFromUrl(newVideoFile.getAbsolutePath());
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DISPLAY_NAME, newVideoFile.getName());
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/" + extension.toLowerCase());
				values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH,Environment.DIRECTORY_MOVIES + File.separator + getAppFolderName(context));
				Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				os = context.getContentResolver().openOutputStream(uri);

			}else {
				// Below API 29 an existing file with the same name is deleted first, so the copy
				// replaces it.
				File moviesFolder = new File(getMoviesFolderPath(context));
				File videoFile = new File(moviesFolder, newVideoFile.getName());
				if (videoFile.exists()) {
					videoFile.delete();
				}
				os = new FileOutputStream(videoFile);
			}

			// The output is closed also when the source can't be opened.
			try (os; InputStream is = new FileInputStream(newVideoFile)) {
				copyStream(is, os);
			}
			// The source file is deleted only once its copy is written.
			newVideoFile.delete();
		} catch (Exception e){
			ErrorLogger.error(e);
		} finally {
			ErrorLogger.debug("time to moveVideoToMoviesFolder: " + (System.currentTimeMillis() - startTime) + "ms");
		}
	}
	
	/**
	 * Replaces the content of the existing Movies entry named oldFileName with the bytes of
	 * newVideoFile. On API 29+ the existing MediaStore row is rewritten, so its uri stays the
	 * same. Below API 29 the old file is deleted and written again under the same name. Failures
	 * are logged, not thrown.
	 */
	public static void overwriteFileInMoviesFolder(Context context, File newVideoFile, String oldFileName){
		ErrorLogger.debug("overwriteFileToMoviesFolder - newVideoFile: " + newVideoFile.getAbsolutePath() + ", fileName: " + oldFileName);
		final long startTime = System.currentTimeMillis();
		try{
			OutputStream os;
			if(isScopedStorageAvailable()){
				// Matches only a row in this app's Movies subfolder whose display name equals
				// oldFileName exactly.
				Uri uri = queryMoviesFileUri(context, oldFileName);
				// "wt" truncates, so a shorter new video leaves none of the old bytes behind.
				os = context.getContentResolver().openOutputStream(uri, "wt");
			} else {
				File moviesFolder = new File(getMoviesFolderPath(context));
				File videoFile = new File(moviesFolder, oldFileName);
				if (videoFile.exists()) {
					videoFile.delete();
				}
				os = new FileOutputStream(videoFile);
			}

			try (os; InputStream is = new FileInputStream(newVideoFile)) {
				copyStream(is, os);
			}
			// As in moveVideoToMoviesFolder, the new file is removed only once it is copied.
			newVideoFile.delete();
		}catch(Exception e){
			ErrorLogger.error(e);

		} finally {
			ErrorLogger.debug("time to movve video: " + (System.currentTimeMillis() - startTime) + "ms");
		}	
	}

    /**
     * Resolves activities for the action and type with MATCH_DEFAULT_ONLY. If one belongs to the
     * remembered package (compared case-insensitively), it is launched at once and the method
     * returns. Otherwise every match becomes an AppEntry in a dialog with a "set default"
     * checkbox. Throws ActivityNotFoundException when nothing matches.
     */
    public static void showAppChooser(final Context context, final String action, Uri data, final String type, String title, final int REQUEST_CODE, final Runnable doOnSelected, final String errorToast, final Intent customIntent){
		String preferredApp = context.getSharedPreferences("appprefrences", Context.MODE_PRIVATE).getString(action, "");
		
		// The query intent carries only the action and type; data and customIntent are applied
		// only at launch, so the listed apps do not depend on the uri.
		Intent intent = new Intent(action);

        if(type.length() > 0){
        	intent.setType(type);
        }
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if(activities.size() <= 0)
			throw new ActivityNotFoundException();

		AppEntry []apps = new AppEntry[activities.size()];
		
		int i = 0;
		for (ResolveInfo info : activities) {
			// An empty remembered name never matches, so the direct launch only happens after a
			// checkbox save in onAppSelected.
			if(preferredApp.length() > 0 && info.activityInfo.packageName.toLowerCase().equals(preferredApp.toLowerCase())) {
				Intent launchIntent = customIntent == null ? new Intent() : customIntent;
				launchIntent.setAction(action);

		        if(type.length() > 0){
		        	launchIntent.setType(type);
		        }
				
		        if(data != null){
		        	launchIntent.setData(data);
		        }
		        
		        launchIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		        if(!info.activityInfo.packageName
				        .equals(context.getPackageName())){
			        PremiumHelper.getInstance().ignoreNextAppStart();
				}
				// Unlike in onAppSelected, an exception from doOnSelected here is not caught and
				// reaches the caller.
				if(doOnSelected != null){
					doOnSelected.run();
				}

		        try{
	            	if(REQUEST_CODE == -1){
						context.startActivity(launchIntent);
	            	} else{
	            		((Activity)context).startActivityForResult(launchIntent, REQUEST_CODE);
	            	}
	            	// Returning here skips building and showing the chooser dialog.
	            	return;
		        }
		        catch (ActivityNotFoundException e) {
		        	// When the remembered app cannot be started, the error dialog is shown and the
		        	// loop goes on, so the chooser still appears and lists this activity as well.
		        	if(errorToast.length() > 0)
		        	new AlertDialog.Builder(context)
						.setMessage(String.format(errorToast, info.loadLabel(pm)))
						.setPositiveButton(R.string.btn_ok, (dialog1, which1) -> resetPreferredApp(context, action, dialog1, which1))
				                .setIcon(android.R.drawable.ic_dialog_alert).show();
		        }
			}

			String pkgname = info.activityInfo.packageName.toLowerCase();
			String cls = info.activityInfo.name;
			final CharSequence label;
			// The hard-coded package gets its label from a string resource instead of the system
			// label.
			if (pkgname.equals("midetix.com.videocrop")) {
				label = context.getString(R.string.share_video_crop_editor);
			} else {
				label = info.loadLabel(pm);
			}
			final Drawable icon = info.loadIcon(pm);
			// Keeps that package at index 0. With A, B and then this app at i = 2, A moves to slot
			// 2, giving this app, B, A.
			if(pkgname.equals("midetix.com.videocrop") && i != 0){
				apps[i] = new AppEntry(apps[0].label, apps[0].icon, apps[0].packageName, apps[0].className); //move the current first entry here so this app is listed first
				apps[0] = new AppEntry(label.toString(), icon, info.activityInfo.packageName, cls);
			} else {
				apps[i] = new AppEntry(label.toString(), icon, info.activityInfo.packageName, cls);
			}
			i++;
			
		}
		
		ArrayAdapter<AppEntry> adapter =
				new ArrayAdapter<AppEntry>(context, android.R.layout.select_dialog_item,android.R.id.text1, apps) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
					
						TextView textView = view.findViewById(android.R.id.text1);
						// The icon is 25 dp square (density × 50 × 0.5); at density 3 that is 75
						// px. The padding of 2.5 dp truncates to 7 px at the same density.
						final int size = (int) (context.getResources().getDisplayMetrics().density * 50 * 0.5f);
						// Bounds must be set because setCompoundDrawables draws the drawable at
						// its own bounds.
						apps[position].icon.setBounds(0, 0, size, size);
						textView.setCompoundDrawables(apps[position].icon, null, null, null);
	
						textView.setCompoundDrawablePadding(
								(int) (context.getResources().getDisplayMetrics().density * 5 * 0.5f));
	
						return view;
					}
				};
		
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(title);
		
	    // The checkbox is the dialog's custom view; onAppSelected reads its state when a row is
	    // clicked.
	    CheckBox checkBox = new CheckBox(context);
	    checkBox.setText(R.string.action_set_default);
        b.setView(checkBox);
		
		b.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onAppSelected(checkBox, context,action, apps, customIntent, type, data, doOnSelected, REQUEST_CODE, errorToast, dialog, which);
			}
		});
	
		final AlertDialog dialog = b.create();
	
		dialog.show();
	}

	/**
	 * Clears the remembered app for the action in the same way as resetPreferredAppOnError.
	 */
	private static void resetPreferredApp(Context context, String action, DialogInterface dialog, int which){
		context.getSharedPreferences("appprefrences", Context.MODE_PRIVATE).edit().putString(action,  "").apply();;
	}

	/**
	 * Writes infoLine and a platform line separator to a file in the app-specific external files
	 * directory. clearFile true opens the writer without append and truncates; false appends.
	 * getExternalFilesDir can return null when shared storage is unavailable, and then getPath
	 * throws.
	 */
	public static void writeLineToExternalFile(Context context, String infoLine, String fileName, boolean clearFile) {
		File file = new File(context.getExternalFilesDir(null).getPath() + "/" + fileName);
		// A failed createNewFile is only printed; FileWriter still tries to create the file
		// itself.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file, !clearFile));
			writer.append(infoLine);
			writer.newLine();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Copies in 4096-byte chunks and flushes before closing. Callers also close the same streams
	 * in try-with-resources, and a second close has no effect on a closed stream.
	 */
	private static void copyStream(InputStream is, OutputStream os) throws Exception {
		byte[] data = new byte[4096];
		int length;
		// read returns -1 at end of stream, which ends the loop. Both streams are closed after the
		// copy, also when it fails, so callers must not reuse them.
		try {
			while ((length = is.read(data)) > 0) {
				os.write(data, 0, length);
			}
			os.flush();
		} finally {
			os.close();
			is.close();
		}
	}
	
	/**
	 * Euclid's algorithm: gcd(1920, 1080) goes through (1080, 840), (840, 240), (240, 120), (120,
	 * 0) and returns 120, which reduces 1920x1080 to 16:9. gcd(p, 0) returns p.
	 */
	public static int gcd(int p, int q) {
		  if (q == 0) return p;
		  return gcd(q, p % q);
	}
	
	/**
	 * Holds one immutable chooser row: the shown label and icon, plus the package and class used
	 * to build the explicit intent.
	 */
	public static class AppEntry {
		public final String label;
		public final Drawable icon;
		public final String className, packageName;
	
		public AppEntry(String lab, Drawable icn, String pkg, String cls) {
			label = lab;
			icon = icn;
			className = cls;
			packageName = pkg;
		}
	
		/**
		 * ArrayAdapter puts toString into text1, so the label is what the row shows.
		 */
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * On API 29+ it returns at once, because those files are written through MediaStore rows.
	 * Below that it scans Movies/<app name>/fileName with the application context, so the callback
	 * does not hold on to an activity.
	 */
	public static void scanMediaFile(final Context context, final String fileName) {
		if(isScopedStorageAvailable()){
			return;
		}

        // Notifies other applications immediately when a new Video has been saved
        MediaScannerConnection.scanFile(context.getApplicationContext(),
            new String[] {getMoviesFolderPath(context.getApplicationContext()) + File.separator + fileName},
            null,
            new MediaScannerConnection.OnScanCompletedListener() {
                
                @Override
                public void onScanCompleted(String newPath, Uri newUri) {

                    // A null uri means the scan did not register the file; a scan broadcast for
                    // the path is sent instead, and any error is ignored.
                    if (null == newUri) {
                        try {
                            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            scanFileIntent.setData(Uri.parse(newPath));
                            context.getApplicationContext().sendBroadcast(scanFileIntent);
                        } catch (Exception e) {
                        }
                    }
                }
        });

	}
	
	/**
	 * Scans arbitrary paths with the same broadcast fallback, using the given context and with no
	 * API-level check.
	 */
	public static void scanMediaFiles(final Context context,String paths[]) {	            
            MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {                
                @Override
                public void onScanCompleted(String newPath, Uri newUri) {                    
                    if (null == newUri) {
                        try {
                            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            scanFileIntent.setData(Uri.parse(newPath));
                            context.sendBroadcast(scanFileIntent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
	}

    /**
     * Returns immediately; the deletion runs on RxJava's io scheduler, and nothing tells the
     * caller when it finishes.
     */
    public static void clearTempFilesAsync(final Context context) {
        Completable.fromAction(() -> clearTempFolders(context))
		.subscribeOn(Schedulers.io())
		.subscribe();
    }

	/**
	 * Uses the physical horizontal dpi rather than the density bucket: with xdpi 420, 10 dp gives
	 * round(10 × 2.625) = 26 px.
	 */
	public static int dpToPx(Context context, int dp) {
	    return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Copies the content at sourceFileUri into Movies/<app name> under destinationName and returns
	 * the new uri, or null after logging any failure. On API 29+ the row takes the MIME type of
	 * the source; below that the target is a file uri, which the content resolver also opens.
	 */
	public static Uri copyFileToMoviesFolder(Context context, Uri sourceFileUri, String destinationName) {
		final long startTime = System.currentTimeMillis();
		ErrorLogger.debug("copyFileToMoviesFolder - file = " + sourceFileUri.toString() + ", destinationName = " + destinationName);
		try {
			ContentResolver cr = context.getContentResolver();
			Uri fileUri;

			if (isScopedStorageAvailable()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DISPLAY_NAME, destinationName);
				values.put(MediaStore.Video.Media.MIME_TYPE, cr.getType(sourceFileUri));
				values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + getAppFolderName(context));
				fileUri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				File moviesFolder = new File(getMoviesFolderPath(context));
				File copyFile = new File(moviesFolder, destinationName);
				if (copyFile.exists()) {
					copyFile.delete();
				}
				fileUri = Uri.fromFile(copyFile);
				MediaScannerConnection.scanFile(context, new String[]{copyFile.getAbsolutePath()}, null, null);
			}

			try (OutputStream os = cr.openOutputStream(fileUri); InputStream is = cr.openInputStream(sourceFileUri)) {
				copyStream(is, os);
			}
			// The elapsed time is logged only on success.
			ErrorLogger.debug("time to copyFileToMoviesFolder: " + (System.currentTimeMillis() - startTime) + "ms");
			return fileUri;
		} catch (Exception e) {
			ErrorLogger.error(e);
			return null;
		}
	}

	/**
	 * Copies a raw resource to dstPath, overwriting any existing file, and returns false on open
	 * or read/write failure. Both streams are closed in finally, and errors while closing are only
	 * printed.
	 */
	public static boolean copyRawResourceToFile(Context context, int rawId, String dstPath){
		InputStream in = context.getResources().openRawResource(rawId);
	   	FileOutputStream out = null;
	    try {
	        out = new FileOutputStream(dstPath);
	        byte[] buff = new byte[1024];
	        int read = 0;
	        while ((read = in.read(buff)) > 0) {
	            out.write(buff, 0, read);
	        }
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
	    } catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally {
	        try {
	        	in.close();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	        try {
	        	if (out != null) {
	        		out.close();
	        	}
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	   }
	   return true;
	}

	/**
	 * Copies the picked video into the Temp folder and returns the absolute path of the copy, or
	 * null after logging any failure.
	 */
	public static String copySelectedVideoToTempFolder(Context context, Uri video) {
    	try{
    		long copyingStarted = System.currentTimeMillis();
			String name = FileNameUtils.getFileName(context, video);
			if(name != null){
				// Keeping only the last path segment turns "a/b/clip.mp4" into "clip.mp4", so the
				// copy stays directly inside Temp.
				name = new File(name).getName();
			}
			// A name that is empty, "." or ".." is replaced by the current milliseconds, a dot and
			// the extension for the uri.
			if(TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)){
				name = System.currentTimeMillis() + "." + MimeTypes.INSTANCE.getExtension(video);
			}
    		File movieFile = new File(getTempFolderPath(context) + File.separator + name);
    		ErrorLogger.debug("copySelectedVideoToTempFolder - File path = " + movieFile.getAbsolutePath());
    		// An earlier copy with the same name is deleted, so the new copy replaces it.
    		if(movieFile.exists()){
    			movieFile.delete();
    		}
    		try (InputStream is = context.getContentResolver().openInputStream(video); OutputStream os = new FileOutputStream(movieFile)) {
				copyStream(is, os);
			}
			// Converts milliseconds to seconds; 2500 ms is logged as 2.5.
			float elapsedTime = (float) (System.currentTimeMillis() - copyingStarted)/1000.0f;
			ErrorLogger.debug("copySelectedVideoToTempFolder successfully time = " + elapsedTime + "s");
			return movieFile.getAbsolutePath();
    	} catch(Exception ex){
			ErrorLogger.error(ex);
    		return null;
		}
	}

	/**
	 * Works depth-first, always deleting children; deleteSelf applies only to the top call. A null
	 * listFiles result (for example an unreadable folder) is skipped, and failed deletes still log
	 * the path.
	 */
	private static void deleteRecursively(File file, boolean deleteSelf) {
		if (file.isDirectory()){
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child, true);
				}
			}
		}
		if (deleteSelf && file.exists()) {
			file.delete();
			ErrorLogger.info("Delete file: " + file.getAbsolutePath());
		}
	}

	/**
	 * On API 29+ this is a MediaStore query in the app's Movies subfolder; below that it checks
	 * the file path.
	 */
	public static boolean existsInMoviesFolder(Context context, String fileName){
		if(isScopedStorageAvailable()){
			return queryMoviesFileUri(context, fileName) != null;
		}

		File fileToCheck = new File(getMoviesFolderPath(context) + File.separator + fileName);
		return fileToCheck.exists();
	}

	/**
	 * Truncates: at density 2.75, 10 dp becomes 27 px, not 28.
	 */
	public static int systemDpToPx(int dp){
		if(dp == 0) return 0;
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Uses binary units: 1023 gives "1023 B" and 1536 gives "1.5 KB". The decimal separator
	 * follows the default locale, and negative sizes fall into the byte branch.
	 */
	public static String formatFileSize(long size) {
		if (size < 1024) {
			return String.format(Locale.getDefault(), "%d B", size);
		} else if (size < 1024 * 1024) {
			return String.format(Locale.getDefault(), "%.1f KB", size / 1024f);
		} else if (size < 1024 * 1024 * 1024) {
			return String.format(Locale.getDefault(), "%.1f MB", size / (1024f * 1024));
		} else {
			return String.format(Locale.getDefault(), "%.1f GB", size / (1024f * 1024 * 1024));
		}
	}

	/**
	 * Builds a multi-line text block of build, ABI and firmware fields; os.arch falls back to
	 * "n/a" when absent.
	 */
	public static String getDeviceInfo() {
		return System.getProperty("line.separator") +
				"--------- " + "Device" + " ---------\n" +
				"Brand: " + android.os.Build.BRAND +
				System.getProperty("line.separator") +
				"Device: " + android.os.Build.DEVICE +
				System.getProperty("line.separator") +
				"Model: " + android.os.Build.MODEL +
				System.getProperty("line.separator") +
				"Id: " + android.os.Build.ID +
				System.getProperty("line.separator") +
				"Product: " + android.os.Build.PRODUCT +
				System.getProperty("line.separator") +
				System.getProperty("line.separator") +
				"ABI:" +
				(System.getProperty("os.arch") == null ? "n/a" : System.getProperty("os.arch")) +
				System.getProperty("line.separator") +
				"VersionCode:" +
				90000463 +
				System.getProperty("line.separator") +
				"--------- " + "Firmware" + " ---------" +
				System.getProperty("line.separator") +
				"SDK: " +
				android.os.Build.VERSION.SDK_INT +
				System.getProperty("line.separator") +
				"Release: " +
				android.os.Build.VERSION.RELEASE +
				System.getProperty("line.separator") +
				"Incremental: " +
				android.os.Build.VERSION.INCREMENTAL +
				System.getProperty("line.separator");
	}
	/**
	 * For "out.mp4" the arguments are "Movies/<app name>/" and "out.mp4". Only the first matching
	 * row is used. Any error is logged and null is returned, as when nothing matches.
	 */
	private static Uri queryMoviesFileUri(Context context, String fileName){
		Uri uri = null;
		try{
			final String[] projection = new String[]{MediaStore.Video.Media._ID};
			// Filter results with the relative path (ending in a separator) and the file name
			final String selection =  MediaStore.Video.VideoColumns.RELATIVE_PATH + "= ? AND " + MediaStore.Video.Media.DISPLAY_NAME + "= ?";
			final String[] selectionArgs = new String[] { Environment.DIRECTORY_MOVIES + File.separator + getAppFolderName(context) + File.separator, fileName };
			final ContentResolver contentResolver = context.getContentResolver();
			final Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			final Cursor cursor = contentResolver.query(baseUri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				// We found the ID
				final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				uri = ContentUris.withAppendedId(baseUri, id);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch(Exception e){
			ErrorLogger.error(e);
		}

		return uri;
	}

	/**
	 * The app_name string names both the Movies subfolder and the internal folder, so changing it
	 * changes where every method here looks for files.
	 */
	public static String getAppFolderName(Context context){
    	return context.getString(R.string.app_name);
	}

    /**
     * Q is API 29, the level at which every method here switches to MediaStore rows.
     */
    public static boolean isScopedStorageAvailable(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

	/**
	 * Called by the branches that run below API 29. It creates the folder when missing and ignores
	 * the result of mkdirs.
	 */
	@Deprecated
	public static String getMoviesFolderPath(Context context) {
		File folder = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MOVIES).getAbsolutePath()
				+ File.separator + getAppFolderName(context));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getAbsolutePath();
	}

    /**
     * The Temp folder lives in internal files; copySelectedVideoToTempFolder fills it and
     * clearTempFolders empties it.
     */
    public static String getTempFolderPath(Context context) {
        File filesDir = context.getFilesDir();
        File tempFolder = new File(filesDir.getAbsolutePath() + File.separator + "Temp" );
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder.getAbsolutePath();
    }

    public static String getFilesFolderPath(Context context) {
        File filesDir = context.getFilesDir();
        File appFolder = new File(filesDir.getAbsolutePath() + File.separator + getAppFolderName(context));
        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }
        return appFolder.getAbsolutePath();
    }

	/**
	 * On API 29+ it returns null when no row matches; below that it builds a file uri whether or
	 * not the file exists.
	 */
	public static Uri getMoviesFileUri(Context context, String fileName){
        if(isScopedStorageAvailable()){
            return queryMoviesFileUri(context, fileName);
        }

        return Uri.fromFile(new File(getMoviesFolderPath(context) + File.separator + fileName));
    }

	/**
	 * Uses videoInfo.name as a file path. A missing width or height returns null without trying
	 * FFmpeg. Any exception instead runs the FFmpeg probe, whose log lines go to
	 * parseVideoSizeFromLog, and the same object is returned.
	 */
	public static VideoInfo probeVideoInfo(VideoInfo videoInfo){
		try{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoInfo.name);
			String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			if(width == null || height == null){
				return null;
			}
			// Width comes first, so a 1920-wide, 1080-high video gives "1920x1080".
			videoInfo.resolution = String.format("%sx%s", width, height);
			videoInfo.updatePortrait(videoInfo.resolution);
			// A missing rotation makes parseInt throw NumberFormatException, which also leads into
			// the FFmpeg probe.
			videoInfo.orientation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			retriever.release();
			return videoInfo;
		} catch(Exception ex){
			try{
				new FfmpegCommands().probeMediaInformation(videoInfo.name, log -> parseVideoSizeFromLog(videoInfo, log));
				return videoInfo;
			} catch(Exception exception){
				return null;
			}
		}
	}
}
