/*
 * Runs the game once as a manual harness. It parses the screen size, starts a GameHost and lets 30
 * frames pass. It then replays each non-empty input from game.inputs with 15 frames after it,
 * writes the last screen to a PNG and finishes the activity. ShadowLog is sent to stdout so the
 * game's log lines appear next to the PLAYGAME lines.
 */
package com.rennevan.pvefc;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Starts the game in its host, Robolectric (the README's start command). Properties:
 * game.size (WIDTHxHEIGHT, default 480x320), game.inputs (comma-separated: key names such as DPAD_DOWN or A,
 * and tap:ID for a view id), game.png (where the last frame is written).
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class PlayGame {

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		String[] size = System.getProperty("game.size", "480x320").split("x");
		GameHost host = new GameHost(Integer.parseInt(size[0]), Integer.parseInt(size[1])).start();
		host.frames(30);
		for (String input : System.getProperty("game.inputs", "").split(",")) {
			input = input.trim();
			if (input.isEmpty()) continue;
			System.out.println("PLAYGAME input " + input);
			if (input.startsWith("tap:")) {
				// Tap names are looked up by reflection on R.id, so "tap:okbutton" reads
				// R.id.okbutton; an unknown name throws NoSuchFieldException and ends the run.
				host.tap(R.id.class.getField(input.substring(4)).getInt(null));
			} else {
				host.key(KeyEvent.keyCodeFromString("KEYCODE_" + input));
			}
			host.frames(15);
		}
		File png = host.writeScreen(new File(System.getProperty("game.png", "target/pvefc-screen.png")).getAbsoluteFile());
		host.finish();
		System.out.println("PLAYGAME screen written to " + png);
	}
}
