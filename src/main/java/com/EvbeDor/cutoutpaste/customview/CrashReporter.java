/*
 * Turns an uncaught exception into a text report, appends it to a log file on external storage,
 * posts it to a remote endpoint on a separate thread, and then hands the exception to whichever
 * handler was the default when this reporter was constructed. buildReport produces the single
 * string that both writeLogFile and uploadReport receive. logError and logToCrashlytics are a
 * separate path for handled errors: they go only to Crashlytics and touch neither the file nor the
 * upload.
 */
package com.EvbeDor.cutoutpaste.customview;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.EvbeDor.cutoutpaste.util.AppHelper;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Read once in the constructor, so it holds whatever handler was the default at construction
	 * time; the reporter should be built before it is itself installed as the default.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Resolved once when the class loads, so the storage path is fixed for the life of the
	 * process.
	 */
	private static String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/picmax/Cupace/.log";
    
	private static String logFilePrefix = "cupace";

	private static String logExtension = ".log";

	private static String uploadUrl = "http://reports.example/upload.php";

	public CrashReporter() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The report is built once and reused for both the file and the upload, so the two copies
		// hold the same text.
		String stacktrace = buildReport(ex);
		if (CrashReporter.logDir != null) {
			writeLogFile(stacktrace);
		}
		if (CrashReporter.uploadUrl != null) {
			uploadReport(stacktrace);
		}
		// Chaining last lets the platform's normal crash handling run only after the file write
		// has finished and the upload thread has been started.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Builds the exception's own trace, then its immediate cause's trace, then device model, OS
	 * release and internal/external free/total space, each section set off by a dashed rule.
	 */
	private static String buildReport(Throwable ex) {
		StackTraceElement[] stack = ex.getStackTrace();

		String report = ex.toString() + "\n";

		// stacktrace
		report += "----- Stack trace -----\n";
		for (int i = 0; i < stack.length; i++) {
			report += "   >" + stack[i].toString() + "\n";
		}

		// cause
		report += "-------- Cause --------\n";

		// Only one level of cause is printed; deeper causes in the chain are not followed.
		Throwable cause = ex.getCause();

		if (cause != null) {

			report += cause.toString() + "\n\n";
			stack = cause.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				report += "   >" + stack[i].toString() + "\n";
			}
		}
		report += "-----------------------";
		report += "\n>Model:" + AppHelper.getDeviceModel();
		report += "\n>OS:" + Build.VERSION.RELEASE;
		report += "\n>Internal:" + AppHelper.getInternalFreeSpace() + "/" + AppHelper.getInternalTotalSpace();
		report += "\n>External:" + AppHelper.getExternalFreeSpace() + "/" + AppHelper.getExternalTotalSpace();

		report += "\n-----------------------\n";

		return report;
	}

	public static void logError(String tag, Throwable e) {
		logToCrashlytics(tag, e);
	}

	public static void logToCrashlytics(String tag, Throwable e) {
		Crashlytics.log(Log.ERROR, "Crashlytics", tag);
		Crashlytics.logException(e);
	}

	/**
	 * Any IOException from creating the directory or writing is swallowed, so writing the log can
	 * never throw from inside the crash handler.
	 */
	private static void writeLogFile(String text) {
		try {

			String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ---> ").format(new Date());
			File destDir = new File(logDir);

			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			// Opened in append mode, so every crash adds to the same single file rather than
			// replacing it.
			FileWriter fw = new FileWriter(logDir + "/" + logFilePrefix + logExtension, true);
			BufferedWriter out = new BufferedWriter(fw);
			PrintWriter pwriter = new PrintWriter(out);

			pwriter.print(timeStamp);
			pwriter.println(text);
			// Flushing and closing here pushes the text to disk before the default handler gets
			// control.
			pwriter.flush();
			pwriter.close();
		} catch (IOException e) {

		}
	}

	private static void uploadReport(final String stacktrace) {

		// The network call runs on its own thread; uncaughtException does not wait for it to
		// finish.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss --- ").format(new Date());
					String timeStampForFilename = new SimpleDateFormat("yyyyMMdd").format(new Date());

					// Send the report.
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(uploadUrl);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					// The file name is the prefix, the current day as yyyyMMdd and the extension,
					// so reports from the same day share one name.
					nameValuePairs.add(new BasicNameValuePair("filename", logFilePrefix + timeStampForFilename + logExtension));
					nameValuePairs.add(new BasicNameValuePair("stacktrace", timeStamp + stacktrace));
					// Network failures are caught here and only print a message; any other
					// exception falls to the outer catch and prints its stack trace.
					try {
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
						httpClient.execute(httpPost);
					} catch (IOException e) {
						System.out.println("no internet connection");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
}
