/*
 * Tests each error-reporting and debug-file path on its own. An engine crash leads through
 * ErrorReportActivity's dialog to a mail intent carrying a zip of saved files. A Java crash puts
 * its stack trace into the mail text, and closing sends nothing. ViewDebugActivity logs the first
 * entry of the debug zip, Compress zips private files, and DebugCells creates only missing files.
 * Genki's install check refuses and finishes. Dialogs are read through ShadowAlertDialog, and
 * every button click is followed by a main-looper idle so the work it posts runs.
 */
package com.rennevan.pvefc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class ReportTest {

	/**
	 * Walks getNextEntry until it returns null and collects names in order; the entry contents are
	 * never read.
	 */
	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
		}
		return names;
	}

	@Test
	public void engineCrashOpensTheReportWhichMailsTheZippedFiles() throws Exception {
		// Only create() is needed: no surface is started, so no frames are drawn during this test.
		GameHost host = new GameHost(480, 320).create();
		try {
			// The crash hook is static; the test expects it to start ErrorReportActivity from the
			// live PVEFC with the PECVOYENGINE extra set.
			GameThread.pecvoyEngineCrashed();
			Intent started = shadowOf(host.activity).getNextStartedActivity();
			assertEquals(ErrorReportActivity.class.getName(), started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra("PECVOYENGINE", false));

			// Built from the captured intent so the report sees the same extras the crash put on
			// it.
			ErrorReportActivity report = Robolectric.buildActivity(ErrorReportActivity.class, started).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(report.getString(R.string.DebugReport_MailBody), shadowOf(dialog).getMessage().toString());
			// Positive is the send choice: after the click and an idle, the next started activity
			// must be an ACTION_SEND intent.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			Intent send = shadowOf(report).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(report.getString(R.string.DebugReport_MailSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals(report.getString(R.string.DebugReport_EmailAddress), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			// The attachment is only checked for presence, while the file at this path is opened
			// to check its entries.
			File zip = new File(report.getExternalFilesDir(null), "VTFdebuglog.zip");
			assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
			// containsAll allows the zip to hold more entries than these four.
			assertTrue(entries(zip).containsAll(List.of("savestate.sav", "history.sav", "wrehouse1.sav", "jsettings")));
			assertTrue(report.isFinishing());
		} finally {
			// Finished in finally so a failed assertion still tears the activity down before the
			// next test.
			host.finish();
		}
	}

	@Test
	public void javaCrashReportCarriesTheStackTraceAndCloseSendsNothing() {
		// Set before the activity is built so the report finds a stack trace and shows the crash
		// texts instead of the debug ones.
		ErrorReporter.StackTrace = "java.lang.IllegalStateException: boom";
		ErrorReportActivity report = Robolectric.buildActivity(ErrorReportActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(report.getString(R.string.CrashReport_MailBody), shadowOf(dialog).getMessage().toString());
		// Negative closes: the activity finishes and no intent is started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(report.isFinishing());
		assertEquals(null, shadowOf(report).getNextStartedActivity());

		// A second report reads the same static StackTrace, and this time it is sent, so the trace
		// must show up in EXTRA_TEXT.
		report = Robolectric.buildActivity(ErrorReportActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent send = shadowOf(report).getNextStartedActivity();
		assertEquals(report.getString(R.string.CrashReport_MailSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
	}

	@Test
	public void debugViewerLogsTheFirstEntryOfTheDebugZip() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File zip = new File(app.getExternalFilesDir(null), "VTFdebuglog.zip");
		// Deleted first so the first viewer meets a missing file.
		zip.delete();
		ViewDebugActivity missing = Robolectric.buildActivity(ViewDebugActivity.class).setup().get();
		boolean done = false;
		// The test needs real sleeps because the read runs off the test thread. It polls up to 200
		// rounds of 10 ms plus an idle, about two seconds, until a log line starting with Finished
		// appears.
		for (int i = 0; i < 200 && !done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			done = ShadowLog.getLogsForTag(ViewDebugActivity.LOGPREFIX).stream().anyMatch(l -> l.msg.startsWith("Finished"));
		}
		assertTrue("the read ends without throwing", done);
		// A missing zip gives a toast naming its path, yet the viewer stays open.
		assertEquals("Error opening " + zip + " - is sdcard mounted??", ShadowToast.getTextOfLatestToast());
		assertFalse(missing.isFinishing());

		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("engine.log"));
			out.write("floor 3 entered\nhero hp 12/20\nno newline".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("other.log"));
			out.write("not read\n".getBytes(StandardCharsets.UTF_8));
		}
		// Cleared so the first viewer's lines do not mix into the second check.
		ShadowLog.clear();
		ViewDebugActivity viewer = Robolectric.buildActivity(ViewDebugActivity.class).setup().get();
		assertNotNull((TextView) viewer.findViewById(R.id.debug_info));
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < 200 && lines.size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			// Rebuilt each round because the log only grows; the loop stops once two matching
			// lines are seen or after 200 rounds.
			lines.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ViewDebugActivity.LOGPREFIX)) lines.add(item.msg);
			// Lines from the two full lines, from the unterminated last line and from the second
			// entry are all kept. The expected list therefore proves that only the complete lines
			// of the first entry were logged.
			lines.removeIf(l -> !l.startsWith("floor") && !l.startsWith("hero") && !l.contains("newline") && !l.contains("not read"));
		}
		assertEquals(List.of("floor 3 entered", "hero hp 12/20"), lines);
	}

	@Test
	public void compressZipsTheNamedPrivateFiles() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		try (FileOutputStream f = app.openFileOutput("a.txt", 0)) { f.write("alpha".getBytes(StandardCharsets.UTF_8)); }
		File zip = new File(app.getCacheDir(), "out.zip");
		new Compress(app, new String[] { "a.txt" }, new FileOutputStream(zip)).zip();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			assertEquals("a.txt", in.getNextEntry().getName());
			assertArrayEquals("alpha".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
		}
	}

	@Test
	public void debugCellsCreatesAMissingFileAndKeepsAnExistingOne() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Both files are absent here, so both are created: savestate.sav must then be 768 bytes
		// with a fixed four-byte start, and debug.sav must begin with 0.
		new DebugCells(act, "savestate.sav");
		new DebugCells(act, "debug.sav");
		byte[] save = Files.readAllBytes(new File(act.getFilesDir(), "savestate.sav").toPath());
		assertEquals(768, save.length);
		assertArrayEquals(new byte[] { 68, 85, 77, 0 }, java.util.Arrays.copyOf(save, 4));
		assertEquals(0, Files.readAllBytes(new File(act.getFilesDir(), "debug.sav").toPath())[0]);

		// A one-byte file written first must survive another DebugCells, so only missing files are
		// filled.
		try (FileOutputStream f = act.openFileOutput("debug.sav", 0)) { f.write(7); }
		new DebugCells(act, "debug.sav");
		assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(new File(act.getFilesDir(), "debug.sav").toPath()));
	}

	@Test
	public void installationCheckRefusesAndItsOkFinishes() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Under Robolectric the check fails: load returns false, VLD stays false and a dialog
		// titled "Found a Problem" is shown.
		assertFalse(Genki.load(act));
		assertFalse(Genki.VLD);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Found a Problem", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.isFinishing());
		// the tag of the first run is kept, so a later run gives the same answer
		String tag = act.getSharedPreferences(Genki.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getString(Genki.PREFS_NAME, Genki.NOT);
		// The stored tag differs from Genki.NOT, the default used when reading, which shows that
		// the first run wrote one.
		assertFalse(Genki.NOT.equals(tag));
		assertFalse(Genki.load(act));
		assertEquals(tag, act.getSharedPreferences(Genki.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getString(Genki.PREFS_NAME, Genki.NOT));
	}
}
