/*
 * Shows a dialog that only its two buttons can close: Send builds an ACTION_SEND mail intent and
 * starts it, and both Send and Close then finish the activity. onCreate reads the PECVOYENGINE
 * extra once into mEngine, and that flag picks both the dialog text and the report SendReport
 * builds. SendReport therefore relies on onCreate having run. For the Java-crash report it reads
 * the trace that ErrorReporter left in its static StackTrace field.
 */
package com.rennevan.pvefc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Tells the player that the game crashed and offers to mail the report: after an engine crash
 * (extra PECVOYENGINE) the debug report with the app's files zipped into VTFdebuglog.zip, after a
 * Java crash the crash report with the stack trace.
 */
public class ErrorReportActivity extends Activity {

	/**
	 * True only when the starting intent carries PECVOYENGINE as true; a missing extra reads as
	 * false, which takes the Java-crash path.
	 */
	private boolean mEngine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEngine = getIntent().getBooleanExtra("PECVOYENGINE", false);
		// setCancelable(false) stops the back key and outside touches from closing the dialog, so
		// the only ways out are the two buttons below.
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(mEngine ? R.string.DebugReport_MailBody : R.string.CrashReport_MailBody)
			.setCancelable(false)
			.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The mail intent is started before finish(), so this screen closes behind the
					// mail app.
					SendReport();
					finish();
				}
			})
			.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			})
			.show();
	}

	private void SendReport() {
		Intent send = new Intent(Intent.ACTION_SEND);
		if(mEngine) {
			send.setType("application/zip");
			send.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.DebugReport_EmailAddress) });
			send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.DebugReport_MailSubject));
			send.putExtra(Intent.EXTRA_TEXT, getString(R.string.DebugReport_MailBody));
			File zipfile = new File(getExternalFilesDir(null), "VTFdebuglog.zip");
			try {
				// Zips every name from fileList(), the app's private files, into the zip on
				// external storage. If the zip file can't be opened, the catch logs it and the
				// mail is still sent with body text but without an attachment.
				new Compress(this, fileList(), new FileOutputStream(zipfile)).zip();
				send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipfile));
			} catch (FileNotFoundException e) {
				Log.e("ERRORREPORT", "Can't create " + zipfile);
			}
		} else {
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.CrashReport_EmailAddress) });
			send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.CrashReport_MailSubject));
			// Appends the trace that ErrorReporter.uncaughtException stored. If none was stored,
			// Java string concatenation writes null in its place.
			send.putExtra(Intent.EXTRA_TEXT, getString(R.string.CrashReport_MailBody) + "\n\n" + ErrorReporter.StackTrace);
		}
		startActivity(send);
	}
}
