package com.rennevan.pvefc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The engine's side of the game: its commands (GameThread.process_command), the frame the render
 * thread draws from them, the VBL tick, name entry and the credits, with the engine stand-in
 * driving the started game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class EngineTest {
	private GameHost host;

	@After
	public void end() {
		if (host != null) host.finish();
	}

	/** Starts the game at 480x320 and waits for the engine's start menu. */
	private void startToMenu() {
		host = new GameHost(480, 320).start();
		assertTrue("start menu", waitFor(() -> Hardware.mStartMenuOn && "Credits".equals(Hardware.InvTextLines[2])
				&& Hardware.Bgs[3].mActive));
	}

	private boolean waitFor(BooleanSupplier condition) {
		return host.until(condition, 300);
	}

	/** A key held until a VBL tick has handed the press to the engine, then released. */
	private void press(int code) {
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		assertTrue("press taken", waitFor(() -> Hardware.PadNewpress.ButtonBits == 0));
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		host.frames(1);
	}

	/** New game, the name typed into the label field, then Enter or the soft keyboard's Done. */
	private void enterRoom(String name, boolean done) {
		press(KeyEvent.KEYCODE_A);
		assertTrue("label field shown", waitFor(() -> PVEFC.LabelText.getVisibility() == View.VISIBLE));
		PVEFC.LabelText.setText(name);
		if (done) {
			PVEFC.LabelText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		} else {
			host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
		host.idle();
	}

	/** Packs a command as process_command unpacks it: cmd, then quadpack1-5 a byte each. */
	private static long pack(int cmd, int q1, int q2, int q3, int q4, int q5) {
		return (cmd & 0xffL) | (q1 & 0xffL) << 8 | (q2 & 0xffL) << 16 | (q3 & 0xffL) << 24
				| (q4 & 0xffL) << 32 | (q5 & 0xffL) << 40;
	}

	/** Runs one command on the started game's GameThread and applies the requests it made. */
	private static void command(long pack, int buffer) {
		PVEFC.gameThread.process_command(pack, buffer);
		Hardware.ProcessRequest();
	}

	/** Text for a command, in the buffer whose index the command is given. */
	private static int text(int buffer, String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, GameThread.textbuffers[buffer], 0, b.length);
		return b.length;
	}

	private static Bitmap draw(Background bg) {
		Bitmap b = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		bg.Draw(new Canvas(b));
		return b;
	}

	/**
	 * Stops the render thread (so no VBL tick rescrolls the backgrounds and the engine sends
	 * nothing more) and applies commands from here on.
	 */
	private void holdRenderThread() {
		((PVEFCPanel) host.activity.findViewById(R.id.gamescreenpanel)).closePanel();
	}

	// ---- job 2: the engine's commands build the start screen ----

	@Test
	public void engineCommandsBuildStartScreen() {
		startToMenu();
		assertNotNull("title bitmap", Hardware.Bgs[3].mBitmap);
		assertTrue(Hardware.mMenuOn);
		assertEquals("New game", Hardware.InvTextLines[1]);
		assertEquals("highlighted row", 1, Hardware.MenuRow);
		assertTrue("menu music", Hardware.player != null && Hardware.player.isAlive());
		assertTrue(waitFor(() -> host.activity.findViewById(R.id.attackbutton).getVisibility() == View.VISIBLE));
		assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.xbutton).getVisibility());
	}

	@Test
	public void scrollSpriteAndTileCommandsUnpackTheirFields() {
		startToMenu();
		holdRenderThread();
		// X 50 and Y 100 (of 256x192) as in the comment in process_command, for the title in bg 3:
		// drawn, it now ends 50 and 100 short of the right and bottom edges
		command(0x0000006400320305L, 0);
		Bitmap scrolled = draw(Hardware.Bgs[3]);
		int right = (int) (480 - 50 * Hardware.ScaleX), bottom = (int) (320 - 100 * Hardware.ScaleY);
		assertEquals(255, Color.alpha(scrolled.getPixel(right - 1, 10)));
		assertEquals(0, Color.alpha(scrolled.getPixel(right, 10)));
		assertEquals(255, Color.alpha(scrolled.getPixel(10, bottom - 1)));
		assertEquals(0, Color.alpha(scrolled.getPixel(10, bottom)));

		// sprite 5 from sprite bitmap 0 at X 200 (bits 24-39) and Y 100 (bits 40-55)
		command(GameThread.PALIB_CMD_CREATESPRITE | 5L << 8 | 0L << 16 | 200L << 24 | 100L << 40, 0);
		AnimatedSprite spr = Hardware.Sprites[5];
		assertTrue(spr.mActive);
		assertEquals(0, spr.mEngineResID);
		assertEquals((int) (200 * spr.mScaleX), spr.mXPos);
		assertEquals((int) (100 * spr.mScaleY), spr.mYPos);
		command(pack(GameThread.PALIB_CMD_SETSPRITEPRIO, 5, 2, 0, 0, 0), 0);
		assertEquals(2, spr.mPriority);
		// an X with a high byte, 300
		command(GameThread.PALIB_CMD_CREATESPRITE | 6L << 8 | 300L << 24 | 100L << 40, 0);
		assertEquals((int) (300 * Hardware.Sprites[6].mScaleX), Hardware.Sprites[6].mXPos);

		// cell 3000 (bits 16-31), tile 7 (quadpack4)
		byte old = Background.layoutData[3000];
		command(GameThread.PALIB_CMD_REPLACETILE | 3000L << 16 | 7L << 32, 0);
		assertEquals(7, Background.layoutData[3000]);
		Background.layoutData[3000] = old;
	}

	@Test
	public void textCommandsReadTheBufferTheyAreGiven() {
		startToMenu();
		holdRenderThread();
		text(0, "WRONGWRONGWRONG");
		int len = text(3, "Hello");
		command(pack(GameThread.PALIB_CMD_OUTPUTTEXT, 2, 5, len, 0, 0), 3);
		assertEquals("  Hello", Hardware.TextLines[5].substring(0, 7));

		len = text(9, "A message");
		command(pack(GameThread.PALIB_CMD_MESSAGEON, 0, 0, 0, 0, 0), 0);
		command(pack(GameThread.PALIB_CMD_OUTPUTMESSAGE, 0, 1, len, 0, 0), 9);
		assertTrue(Hardware.MessageOn);
		assertEquals("A message", Hardware.MessageLines[1]);

		len = text(31, "\u0003Cookie");
		command(pack(GameThread.PALIB_CMD_MENUTEXT, 1, 4, len, Hardware.ANDINVMENU, 0), 31);
		assertEquals("\u0003Cookie", Hardware.InvTextLines[4]);
		assertTrue(Hardware.mInventoryOn);

		len = text(12, "Caw!");
		command(pack(GameThread.PALIB_CMD_CROWCOMMENT, 0, 0, len, 0, 0), 12);
		assertEquals("Caw!", Hardware.CrowCommentStr);
		assertTrue(Hardware.CrowCommentOn);
	}

	@Test
	public void fadeButtonsAndCreditsCommandsFollowTheirRules() {
		startToMenu();
		holdRenderThread();
		// left 10, top 20, width 30, height 40; alpha 255 - 2 * 100
		command(pack(GameThread.PALIB_CMD_FADERECT, 10, 20, 30, 40, 100), 0);
		assertTrue(Hardware.FadeOn);
		assertEquals(10, Hardware.Fadeleft);
		assertEquals(20, Hardware.Fadetop);
		assertEquals(40, Hardware.Faderight);
		assertEquals(60, Hardware.Fadebottom);
		assertEquals(55, Hardware.FadeAlpha);
		command(pack(GameThread.PALIB_CMD_FADERECT, 10, 20, 30, 40, 127), 0);
		assertFalse("127 turns the fade off", Hardware.FadeOn);

		command(pack(GameThread.PALIB_CMD_BUTTONSOFF, 0, 0, 0, 0, 0), 0);
		command(pack(GameThread.PALIB_CMD_BUTTONSON, 0, 0, 0, 0, 0), 0);
		host.idle();
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.attackbutton).getVisibility());
		assertEquals("X only for 1", View.INVISIBLE, host.activity.findViewById(R.id.xbutton).getVisibility());
		command(pack(GameThread.PALIB_CMD_BUTTONSON, 1, 0, 0, 0, 0), 0);
		host.idle();
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.xbutton).getVisibility());

		command(pack(GameThread.PALIB_CMD_MESSAGEON, 0, 0, 0, 0, 0), 0);
		command(pack(GameThread.PALIB_CMD_SHOWCREDITSONE, 0, 0, 0, 0, 0), 0);
		assertFalse(Hardware.MessageOn);
		assertEquals(Credits.STATE_CREDITS, Credits.currstate);
		command(pack(GameThread.PALIB_CMD_MESSAGEON, 0, 0, 0, 0, 0), 0);
		command(pack(GameThread.PALIB_CMD_SHOWCREDITSTWO, 0, 0, 0, 0, 0), 0);
		assertFalse(Hardware.MessageOn);
		assertEquals(Credits.STATE_CREDITS_THANKS, Credits.currstate);
	}

	// ---- job 3: the frame ----

	@Test
	public void frameShowsTitleFadeAndBrightness() {
		startToMenu();
		host.drawn(2);
		Bitmap title = host.screen();
		// the middle of the title picture, under the fade rectangle below, and a spot outside it
		int cx = 240, cy = 160, ox = 460, oy = 20;
		assertTrue("title drawn", Color.alpha(title.getPixel(cx, cy)) == 255 && title.getPixel(cx, cy) != Color.BLACK);

		// left 64, top 48, width 100, height 96 of 256x192, alpha 255 - 2 * 0
		PVEFC.gameThread.process_command(pack(GameThread.PALIB_CMD_FADERECT, 64, 48, 100, 96, 0), 0);
		host.drawn(2);
		Bitmap faded = host.screen();
		assertEquals(Color.BLACK, faded.getPixel(cx, cy));
		assertEquals(title.getPixel(ox, oy), faded.getPixel(ox, oy));

		PVEFC.gameThread.process_command(pack(GameThread.PALIB_CMD_FADERECT, 0, 0, 0, 0, 127), 0);
		PVEFC.gameThread.process_command(pack(GameThread.PALIB_CMD_SETBRIGHTNESS, -31, 0, 0, 0, 0), 0);
		try {
			host.drawn(2);
			Bitmap dark = host.screen();
			assertEquals(Color.BLACK, dark.getPixel(ox, oy));
		} finally {
			Hardware.SetBrightness(0);
		}
		host.drawn(2);
		assertEquals(title.getPixel(cx, cy), host.screen().getPixel(cx, cy));
	}

	@Test
	public void renderThreadDrawsOnWithoutACanvasAfterPauseAndASecondSurfaceChange() {
		startToMenu();
		PVEFCPanel panel = (PVEFCPanel) host.activity.findViewById(R.id.gamescreenpanel);
		host.holder.noCanvas = true;
		host.frames(5);
		host.holder.noCanvas = false;
		host.drawn(2);
		panel.pausePanel();
		host.frames(5);
		panel.unpausePanel();
		host.drawn(2);
		host.holder.fireChanged(PixelFormat.RGBA_8888, 480, 320);
		host.drawn(2);
	}

	// ---- jobs 4 and 10: the room, entered by name ----

	@Test
	public void vblTickMovesHeroAndBringsStatsAndHud() {
		startToMenu();
		enterRoom("Wren", false);
		Background hud = Hardware.Bgs[1];
		assertTrue("room with the hero and the HUD", waitFor(() -> Hardware.mStatsOn && Hardware.Sprites[0].mActive
				&& hud.mBitmap != null && hud.mBitmap.getPixel(3, 2) == Hardware.mHUDMONSTCOLOR));
		AnimatedSprite hero = Hardware.Sprites[0];
		int x = hero.mXPos;

		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue("hero moved right", waitFor(() -> hero.mXPos > x));
		assertEquals(20, Hardware.mHP);
		assertEquals(20, Hardware.mHPmax);
		assertEquals(1, Hardware.mFloor);
		assertEquals("one step costs fullness", 99, Hardware.mFULLNESS);
		assertEquals("HP:20/20", new String(Hardware.mHPchars, 0, Hardware.mHPlen));
		assertTrue("HUD: dot on the new cell, the old cell lit", waitFor(() -> hud.mBitmap.getPixel(4, 2) == Hardware.mHUDMONSTCOLOR
				&& hud.mBitmap.getPixel(3, 2) == Background.mHUDCOLOR));
		assertEquals(4, Hardware.huddotslastX[0]);
	}

	@Test
	public void nameFromEnterOrDoneReachesTheEngine() {
		for (boolean done : new boolean[] { false, true }) {
			String name = done ? "Mio" : "Wren";
			startToMenu();
			enterRoom(name, done);
			assertEquals(View.INVISIBLE, PVEFC.LabelText.getVisibility());
			assertTrue(name, waitFor(() -> Hardware.MessageOn && ("Welcome, " + name + "!").equals(Hardware.MessageLines[0])));
			host.finish();
			host = null;
		}
	}

	// ---- job 13: credits ----

	@Test
	public void creditsRunTheFirstSequence() {
		startToMenu();
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(waitFor(() -> Hardware.MenuRow == 2));
		press(KeyEvent.KEYCODE_A);
		assertTrue(waitFor(() -> Credits.currstate == Credits.STATE_CREDITS));
		host.drawn(2);
		Bitmap before = host.screen();
		// the first page has scrolled to the middle and faded in
		assertTrue(waitFor(() -> Credits.mCreditsAlphaTicker >= 90 || Credits.currstate != Credits.STATE_CREDITS));
		Bitmap page = host.screen();
		assertEquals(Credits.STATE_CREDITS, Credits.currstate);
		int brighter = 0;
		for (int y = 100; y < 220; y++) {
			for (int x = 100; x < 380; x++) {
				if (luma(page.getPixel(x, y)) > luma(before.getPixel(x, y)) + 40) brighter++;
			}
		}
		assertTrue("credit text drawn: " + brighter, brighter > 200);
		assertTrue("next page", waitFor(() -> Credits.currstate == Credits.STATE_CREDITS_MODPLUG));
	}

	private static int luma(int c) {
		return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
	}
}
