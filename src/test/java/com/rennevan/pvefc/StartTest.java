/*
 * Robolectric tests of how the game starts and stops. Each builds a GameHost at a given screen
 * size and finishes it in a finally block, even when an assertion fails. They check the files made
 * on first start and a news dialog shown only once, the layout flags chosen by screen width, the
 * save and jump-in flags written on pause and read on resume, and that Back on the start menu
 * finishes the activity at once.
 */
package com.rennevan.pvefc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class StartTest {

	@Test
	public void startCreatesTheFilesShowsTheNewsOnceAndRunsTheEngine() throws Exception {
		GameHost host = new GameHost(480, 320).create();
		try {
			File files = host.activity.getFilesDir();
			byte[] save = Files.readAllBytes(new File(files, "savestate.sav").toPath());
			assertEquals(768, save.length);
			// Byte 3 is 0 in a fresh save. After play, the pause test finds the hero's cell x
			// there.
			assertArrayEquals(new byte[] { 68, 85, 77, 0 }, Arrays.copyOf(save, 4));
			assertEquals(0, Files.readAllBytes(new File(files, "history.sav").toPath())[0]);
			assertTrue(new File(files, "wrehouse1.sav").length() == 768);
			assertEquals(8, new File(files, "jsettings").length());
			AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(host.activity.getString(R.string.newstitle194), shadowOf(news).getTitle().toString());

			host.startSurface();
			assertTrue(host.until(() -> GameThread.pecvoy_inited && Hardware.mStartMenuOn, 100));
			// posts counts unlockCanvasAndPost calls on the shadow holder, so more than three
			// means the render loop has drawn several frames.
			assertTrue(host.until(() -> host.holder.posts > 3, 100));
		} finally {
			host.finish();
		}
		// Clears the recorded dialogs, so a null latest dialog on the second create proves the
		// news was not shown again.
		ShadowAlertDialog.reset();
		GameHost again = new GameHost(480, 320).create();
		try {
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			again.finish();
		}
	}

	@Test
	public void layoutFollowsTheScreenWidth() {
		// width, TRUEMDPI, GALAXYDEVICE, HONEYCOMB, KINDLENOOK, tablet layout
		int[][] cases = { { 480, 1, 0, 0, 0, 0 }, { 481, 0, 0, 0, 0, 0 }, { 650, 0, 1, 0, 0, 1 },
				{ 1200, 0, 1, 1, 0, 1 }, { 1000, 0, 1, 1, 1, 1 } };
		for (int[] c : cases) {
			// Integer division gives the height: 481 * 2 / 3 = 320 and 650 * 2 / 3 = 433.
			GameHost host = new GameHost(c[0], c[0] * 2 / 3).create();
			try {
				String at = "width " + c[0];
				assertEquals(at, c[1] == 1, PVEFC.TRUEMDPI);
				assertEquals(at, c[2] == 1, PVEFC.GALAXYDEVICE);
				assertEquals(at, c[3] == 1, PVEFC.HONEYCOMB);
				assertEquals(at, c[4] == 1, PVEFC.KINDLENOOK);
				assertEquals(at, c[5] == 1, host.activity.findViewById(R.id.rotateandmap) != null);
				assertNotNull(at, host.activity.findViewById(R.id.gamescreenpanel));
			} finally {
				host.finish();
			}
		}
	}

	@Test
	public void pauseRecordsHowTheGameEndedAndTheNextStartJumpsIn() throws Exception {
		GameHost.prefs().edit().putBoolean(PVEFC.PREFS_QUICK_START, true).commit();
		GameHost host = new GameHost(480, 320).start();
		try {
			assertTrue(host.until(() -> Hardware.mStartMenuOn, 100));
			host.key(KeyEvent.KEYCODE_A);
			assertTrue(host.until(() -> PVEFC.LabelTextVis, 100));
			PVEFC.LabelText.setText("Wren");
			host.key(KeyEvent.KEYCODE_ENTER);
			assertTrue(host.until(() -> Hardware.mStatsOn && Hardware.Sprites[0].mActive, 100));
			int x = Hardware.Sprites[0].mXPos;
			host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
			assertTrue("hero moved right", host.until(() -> Hardware.Sprites[0].mXPos > x, 100));

			host.controller.pause();
			assertTrue(GameThread.DidEmergencySave);
			// the engine saved into the file the Java side made: header, hero cell 4,2, name
			byte[] save;
			try (InputStream in = host.activity.openFileInput("savestate.sav")) {
				save = in.readAllBytes();
			}
			assertEquals(768, save.length);
			assertArrayEquals(new byte[] { 68, 85, 77, 4, 2, 'W', 'r', 'e', 'n', 0 }, Arrays.copyOf(save, 10));
			assertTrue(GameHost.prefs().getBoolean(PVEFC.PREFS_EMERGENCY_EXIT, false));
			assertTrue(GameHost.prefs().getBoolean(PVEFC.PREFS_JUMP_INTO_GAME, false));
			// Pause also drops the static game thread, so resume has to build it again.
			assertNull(PVEFC.gameThread);

			// Cleared so that the waits below can pass only once the resumed engine sets these
			// again.
			Hardware.mStatsOn = false;
			Hardware.MessageLines[0] = null;
			host.controller.resume();
			assertTrue(PVEFC.JumpIntoGame);
			assertTrue("the engine starts in the room", host.until(() -> Hardware.mStatsOn && !Hardware.mStartMenuOn, 150));
			assertTrue("with the saved name", host.until(() -> "Welcome, Wren!".equals(Hardware.MessageLines[0]), 100));

			// an emergency save: the engine closes from the service that the game thread starts
			int x2 = Hardware.Sprites[0].mXPos;
			host.key(KeyEvent.KEYCODE_DPAD_LEFT);
			assertTrue("hero moved left", host.until(() -> Hardware.Sprites[0].mXPos < x2, 100));
			GameThread.EMERGENCY_SAVE = true;
			host.controller.pause();
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(GameThread.EmergencySaveService.class.getName(), service.getComponent().getClassName());
			// Robolectric only records started services, so the service is built and its command
			// run by hand. Its save must then hold the hero's new cell x, 3, in byte 3.
			Robolectric.buildService(GameThread.EmergencySaveService.class, service).create().startCommand(0, 1);
			try (InputStream in = host.activity.openFileInput("savestate.sav")) {
				assertEquals("hero cell 3,2 saved", 3, in.readAllBytes()[3]);
			}
		} finally {
			// EMERGENCY_SAVE is static, so it is reset even when an assertion fails, or it would
			// stay set for later tests.
			GameThread.EMERGENCY_SAVE = false;
			host.finish();
		}
	}

	@Test
	public void backingOutOfTheStartMenuLeavesAtOnceAndDoesNotJumpIn() {
		GameHost.prefs().edit().putBoolean(PVEFC.PREFS_QUICK_START, true).commit();
		GameHost host = new GameHost(480, 320).start();
		try {
			assertTrue(host.until(() -> Hardware.mStartMenuOn, 100));
			host.key(KeyEvent.KEYCODE_BACK);
			// Checked right after the key, with no wait, so Back must finish the activity
			// synchronously.
			assertTrue(host.activity.isFinishing());
		} finally {
			host.finish();
		}
		// The default of true means this passes only if the flag was written as false, not merely
		// left unset.
		assertFalse(GameHost.prefs().getBoolean(PVEFC.PREFS_JUMP_INTO_GAME, true));
	}
}
