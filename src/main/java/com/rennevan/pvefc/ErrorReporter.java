/*
 * A single shared handler. Init stores the activity and its application context in statics and,
 * while the flag is set, installs this object as the process-wide default handler. On an uncaught
 * exception it sets ErrorCaught, formats the trace into StackTrace for ErrorReportActivity to
 * read, and starts that activity from ParentAct. Init must therefore run before any crash it is
 * meant to report.
 */
package com.rennevan.pvefc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Holds the activity that crash reports start from. While PVEFC.USE_ERROR_REPORTER is true it also
 * catches Java crashes and opens ErrorReportActivity with the stack trace.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	public static Context CurContext;
	public static Activity ParentAct;
	public static boolean ErrorCaught = false;
	public static String StackTrace;

	private static ErrorReporter sInstance;

	/**
	 * synchronized so that two threads calling at once cannot each create an instance.
	 */
	public static synchronized ErrorReporter getInstance() {
		if(sInstance == null) sInstance = new ErrorReporter();
		return sInstance;
	}

	public void Init(Activity act) {
		CurContext = act.getApplicationContext();
		ParentAct = act;
		if(PVEFC.USE_ERROR_REPORTER) Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		ErrorCaught = true;
		// printStackTrace writes into the StringWriter, so the whole trace, including causes,
		// becomes a single string.
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		StackTrace = trace.toString();
		Log.e("ERRORREPORTER", StackTrace);
		// The intent carries no PECVOYENGINE extra, so ErrorReportActivity shows and sends the
		// Java-crash report.
		ParentAct.startActivity(new Intent(CurContext, ErrorReportActivity.class));
	}
}
