/*
 * Logs an uncaught exception's stack trace and its immediate cause to an external file, then
 * passes the exception to the default handler that existed when this reporter was built.
 */
package app.resources;

import android.content.Context;

import app.media.MediaFileUtils;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashReporter(Context context) {
		this.context = context.getApplicationContext();
		// The delegate is captured once, so the reporter must be constructed before it is
		// installed as the default handler; otherwise it would capture a different handler.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// The log is written before delegating because the delegate may end the process.
		writeCrashLog(exception);
		defaultHandler.uncaughtException(thread, exception);
	}

	private void writeCrashLog(Throwable throwable) {
		StackTraceElement[] stackTraceElements = throwable.getStackTrace();
		final StringBuilder log = new StringBuilder(throwable.toString());
		log.append("-------------------------------\n\n");
		log.append("--------- Stack trace ---------\n\n");
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			log.append("    ");
			log.append(stackTraceElement.toString());
			log.append("-------------------------------\n\n");
		}
		log.append("-------------------------------\n\n");
		log.append("--------- Cause ---------\n\n");
		// Only the direct cause is logged; deeper causes in the chain are not followed.
		Throwable cause = throwable.getCause();
		if (cause != null) {
			log.append(cause.toString());
			log.append("-------------------------------\n\n");
			for (StackTraceElement stackTraceElement : cause.getStackTrace()) {
				log.append("    ");
				log.append(stackTraceElement.toString());
				log.append("-------------------------------\n\n");
			}
		}
		MediaFileUtils.writeLineToExternalFile(context, "Uncaught exception "+log.toString(),
				"video_crop_crash_log.file", false);
	}

}
