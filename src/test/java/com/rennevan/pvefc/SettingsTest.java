/*
 * Uses the key bindings dialog, the settings panel and the options menu through a GameHost as a
 * player would. It then restarts the game to check what came back from the shared preferences and
 * the jsettings file. Many checks read static state on PVEFC, CustKey, Hardware, Settings and
 * PVEFCPanel, which outlives one activity. So each test starts its own host, and tearDown finishes
 * any host still alive. The control-scheme test compares views by position strings built by
 * place() and layout().
 */
package com.rennevan.pvefc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;

/**
 * Jobs 7, 8 and 9: the key bindings dialog, the settings panel and the options menu, used as a
 * player would and checked again after the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class SettingsTest {
	/**
	 * The current test's host, kept in a field so tearDown can reach it.
	 */
	private GameHost host;

	@After
	public void tearDown() {
		// isDestroyed stops a second finish on a host the test already finished.
		if (host != null && !host.activity.isDestroyed()) host.finish();
	}

	/** GameHost.start() on a device that also has a hardware keyboard. */
	private GameHost startWithKeyboard(int w, int h) {
		return host = new GameHost(w, h).keyboard().start();
	}

	/**
	 * Sends the event straight to the view at (1,1) in its own coordinates, bypassing the
	 * activity; this is used for dialog views, which are not in the activity's window.
	 */
	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, 1, 1, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Where a view sits: its parent's id name and its index there, or "-" when detached. */
	private String place(View v) {
		ViewGroup p = (ViewGroup) v.getParent();
		if (p == null) return "-";
		// For example, the second child of the group with id diagandsave gives "diagandsave/1";
		// the parent needs an id for getResourceEntryName.
		return host.activity.getResources().getResourceEntryName(p.getId()) + "/" + p.indexOfChild(v);
	}

	private Menu openOptionsMenu() {
		host.activity.openOptionsMenu();
		// Two frames let the menu be built before the shadow hands it back.
		host.frames(2);
		return shadowOf(host.activity).getOptionsMenu();
	}

	/** Taps a binding button in the dialog, then presses the key on the dialog. */
	private static void bind(AlertDialog dialog, int buttonId, int key) {
		View button = dialog.findViewById(buttonId);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		// A tap leaves the button pressed while a key is awaited; the key then binds and clears
		// the pressed state, which the second assertion checks.
		assertTrue(button.isPressed());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		assertFalse(button.isPressed());
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void keyBindingsAreSavedAndReadBackAtTheNextStart() {
		startWithKeyboard(480, 320);
		// Item 4 is only offered with a keyboard, as the options menu test shows, hence
		// startWithKeyboard.
		assertTrue(shadowOf(host.activity).clickMenuItem(4));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Key bindings", title());
		assertTrue(CustKey.KeyBindingDialogOpen);

		bind(dialog, R.id.custkey_button_up, KeyEvent.KEYCODE_W);
		assertEquals(KeyEvent.KEYCODE_W, CustKey.UP);
		// The label is padded: two spaces, W, five spaces.
		assertEquals("  W     ", text(dialog, R.id.custkey_text_up));

		// Defaults puts the codes back and leaves the dialog open
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, CustKey.UP);
		assertEquals("  UP    ", text(dialog, R.id.custkey_text_up));

		// bound again after Defaults; a code past the name table shows as key:<code>
		bind(dialog, R.id.custkey_button_up, KeyEvent.KEYCODE_W);
		bind(dialog, R.id.custkey_button_fire, KeyEvent.KEYCODE_F1);
		assertEquals("key:" + KeyEvent.KEYCODE_F1, text(dialog, R.id.custkey_text_fire));
		bind(dialog, R.id.custkey_button_keyb, KeyEvent.KEYCODE_J);
		// Positive saves the codes under the VTOFCustKey_ names and closes the dialog, clearing
		// KeyBindingDialogOpen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		assertFalse(dialog.isShowing());
		assertFalse(CustKey.KeyBindingDialogOpen);
		assertEquals(KeyEvent.KEYCODE_W, GameHost.prefs().getInt("VTOFCustKey_UP", 0));
		assertEquals(KeyEvent.KEYCODE_F1, GameHost.prefs().getInt("VTOFCustKey_FIRE", 0));
		assertEquals(KeyEvent.KEYCODE_J, GameHost.prefs().getInt("VTOFCustKey_KEYB", 0));
		host.finish();

		// the next start reads them back, and W is up: Down moves to "Credits", W back to "New game"
		startWithKeyboard(480, 320);
		assertEquals(KeyEvent.KEYCODE_W, CustKey.UP);
		assertEquals(KeyEvent.KEYCODE_F1, CustKey.FIRE);
		// Waits for the start menu on row 1; DPAD_DOWN still moves down to row 2, and W, now bound
		// to up, returns to row 1.
		assertTrue("start menu", host.until(() -> Hardware.mStartMenuOn && Hardware.MenuRow == 1, 150));
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue("down", host.until(() -> Hardware.MenuRow == 2, 30));
		host.key(KeyEvent.KEYCODE_W);
		assertTrue("up", host.until(() -> Hardware.MenuRow == 1, 30));

		// J hides the touch buttons and shows them again, every time
		View a = host.activity.findViewById(R.id.attackbutton);
		for (int i = 1; i <= 4; i++) {
			host.key(KeyEvent.KEYCODE_J);
			// Odd presses hide the attack button and even ones show it again; for example, press 3
			// gives INVISIBLE.
			assertEquals("J press " + i, i % 2 == 1 ? View.INVISIBLE : View.VISIBLE, a.getVisibility());
		}
	}

	@Test
	public void settingsPanelStoresItsChoicesTellsTheEngineAndTheNextStartBringsThemBack() throws Exception {
		host = new GameHost(480, 320).start();
		assertTrue("start menu", host.until(() -> Hardware.mStartMenuOn, 150));
		assertTrue(shadowOf(host.activity).clickMenuItem(3));
		// Static widgets on PVEFC: all must be visible while the panel is open and invisible after
		// OK.
		View[] widgets = { PVEFC.OKButton, PVEFC.volumeseekbar, PVEFC.sfxvolseekbar, PVEFC.gamespeedbutton,
				PVEFC.AutoSaveButton, PVEFC.QuickStartButton, PVEFC.LANGUAGEButton, PVEFC.SWITCHButton };
		for (View w : widgets) assertEquals(View.VISIBLE, w.getVisibility());

		// the sliders snap above 90 to full and below 10 to silence
		PVEFC.volumeseekbar.setProgress(95);
		// 95 snaps to 1.0 and 7 to 0, while 40 stays 0.4; the text shows the snapped percentage.
		assertEquals(1f, Settings.mMusicVolume, 0f);
		assertEquals("Music Volume:100%", PVEFC.volumeText.getText().toString());
		PVEFC.sfxvolseekbar.setProgress(7);
		assertEquals(0f, Settings.mSFXVolume, 0f);
		assertEquals("Sound FX Volume:0%", PVEFC.sfxvolText.getText().toString());
		PVEFC.volumeseekbar.setProgress(40);
		assertEquals(0.4f, Settings.mMusicVolume, 0f);

		// speed 3 -> 4 -> 5 -> 1, label and level-list level following
		host.tap(R.id.gamespeedbutton);
		// The background is a level list whose level tracks the speed.
		assertEquals("4", PVEFC.gamespeedbutton.getText().toString());
		assertEquals(4, PVEFC.gamespeedbutton.getBackground().getLevel());
		host.tap(R.id.gamespeedbutton);
		host.tap(R.id.gamespeedbutton);
		assertEquals("1", PVEFC.gamespeedbutton.getText().toString());
		assertEquals(1, PVEFC.gamespeedbutton.getBackground().getLevel());

		host.tap(R.id.autosavebutton);
		host.tap(R.id.quickstartbutton);
		// One tap each turns autosave off and quick start on from their starting states.
		assertFalse(PVEFC.AutoSaveButton.isChecked());
		assertTrue(PVEFC.QuickStartButton.isChecked());

		// language Def -> ENG -> JA -> Def -> ENG -> JA
		String seen = "";
		for (int i = 0; i < 5; i++) {
			host.tap(R.id.languagebutton);
			seen += PVEFC.LANGUAGEButton.getText() + "|";
		}
		// Labels are three characters wide, hence "JA " with a trailing space; five taps from Def
		// end on JA.
		assertEquals("ENG|JA |Def|ENG|JA |", seen);

		host.tap(R.id.switchbutton);
		assertEquals("Controls 2", PVEFC.SWITCHButton.getText().toString());

		host.tap(R.id.okbutton);
		for (View w : widgets) assertEquals(View.INVISIBLE, w.getVisibility());
		SharedPreferences p = GameHost.prefs();
		assertFalse(p.getBoolean("VTOFAutoSave", true));
		assertTrue(p.getBoolean("VTOFQuickStart", false));
		// Speed 1 is stored as 1, JA as 2 and scheme 2 as 2; on a 480-wide screen the tablet key
		// is never written.
		assertEquals(1, p.getInt("VTOFcpusetting", 0));
		assertEquals(2, p.getInt("VTOFLanguagePref", 0));
		assertEquals(2, p.getInt("VTOFHandheldControl", 0));
		assertFalse(p.contains("VTOFTabletControl"));
		assertEquals(34, PVEFCPanel.FORCE_FPS_MIN_TIME);
		// jsettings holds the two volumes as floats, music first: 0.4, then 0.
		try (DataInputStream in = new DataInputStream(host.activity.openFileInput("jsettings"))) {
			assertEquals(0.4f, in.readFloat(), 0f);
			assertEquals(0f, in.readFloat(), 0f);
		}

		// the engine was told: it greets in Japanese, and with autosave off it does not save on close
		host.key(KeyEvent.KEYCODE_A);
		assertTrue("name entry", host.until(() -> PVEFC.LabelTextVis, 60));
		PVEFC.LabelText.setText("Ann");
		PVEFC.LabelText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue("greeting", host.until(() -> "Youkoso, Ann!".equals(Hardware.MessageLines[0]), 60));
		host.finish();
		// With autosave off, closing leaves the emergency save flag false.
		assertFalse(GameThread.DidEmergencySave);

		// the next start brings it all back
		host = new GameHost(480, 320).start();
		assertEquals(40, PVEFC.volumeseekbar.getProgress());
		assertEquals(0, PVEFC.sfxvolseekbar.getProgress());
		assertEquals(0.4f, Settings.mMusicVolume, 0f);
		assertEquals(0f, Settings.mSFXVolume, 0f);
		assertEquals("Music Volume:40%", PVEFC.volumeText.getText().toString());
		assertFalse(PVEFC.AutoSaveButton.isChecked());
		assertTrue(PVEFC.QuickStartButton.isChecked());
		assertEquals("1", PVEFC.gamespeedbutton.getText().toString());
		assertEquals(1, PVEFC.gamespeedbutton.getBackground().getLevel());
		assertEquals(34, PVEFCPanel.FORCE_FPS_MIN_TIME);
		assertEquals("JA ", PVEFC.LANGUAGEButton.getText().toString());
		assertEquals(PVEFC.LANG_LOCALE_JA, PVEFC.LANG_LOCALE);
		assertEquals("Controls 2", PVEFC.SWITCHButton.getText().toString());
		// Scheme 2 on a phone puts the X button at index 1 of diagandsave.
		assertEquals("diagandsave/1", place(host.activity.findViewById(R.id.xbutton)));
	}

	/** X, rotate, the diag/save group and the crow, as place() gives them. */
	private String layout() {
		// Four places in a fixed order: X button, rotate button, the diagandsave group and crow
		// button, with "-" for a detached view.
		return place(host.activity.findViewById(R.id.xbutton)) + " " + place(PVEFC.ROTATEButton) + " "
				+ place(host.activity.diagandsave) + " " + place(PVEFC.CROWButton);
	}

	@Test
	public void controlSchemeSwitchWorksBothWaysOnEveryScreenThatOffersIt() {
		// Expected layout() strings per scheme: hh for screens under 650 wide, tab for 650 or
		// more.
		String hh1 = "leftsidebuttons/3 - - leftsidebuttons/0";
		String hh2 = "diagandsave/1 leftsidebuttons/2 rightsidebuttons/3 leftsidebuttons/0";
		String tab1 = "rotateandmap/0 - - leftsidebuttons/2";
		String tab2 = "diagandsave/1 rotateandmap/0 rightsidebuttons/3 leftsidebuttons/2";
		String tab3 = "diagandsave/1 rotateandmap/0 rightsidebuttons/0 leftsidebuttons/1";
		// width, height, the schemes the switch goes through from the default 1
		Object[][] screens = { { 480, 320, "121" }, { 640, 360, "121" }, { 800, 480, "1231" },
				{ 1024, 600, "121" }, { 1280, 800, "121" } };
		for (Object[] screen : screens) {
			int w = (Integer) screen[0];
			String cycle = (String) screen[2];
			// Index 0 is unused so a scheme number indexes directly into the array.
			String[] where = w >= 650 ? new String[] { null, tab1, tab2, tab3 } : new String[] { null, hh1, hh2 };
			// Preferences are cleared before each screen so every start begins at scheme 1.
			GameHost.prefs().edit().clear().commit();
			host = new GameHost(w, (Integer) screen[1]).start();
			String at = w + ": ";
			assertTrue(at + "start menu", host.until(() -> Hardware.mStartMenuOn, 150));
			assertEquals(at + "scheme 1", where[1], layout());
			shadowOf(host.activity).clickMenuItem(3);
			for (int i = 1; i < cycle.length(); i++) {
				host.tap(R.id.switchbutton);
				// Each digit in cycle is the scheme expected after that tap; for 800x480 the taps
				// go 2, 3, then back to 1.
				int scheme = cycle.charAt(i) - '0';
				assertEquals(at + i, "Controls " + scheme, PVEFC.SWITCHButton.getText().toString());
				assertEquals(at + i, where[scheme], layout());
			}
			// One more tap after the cycle lands on scheme 2, which OK stores under the tablet or
			// handheld key depending on width.
			host.tap(R.id.switchbutton);
			host.tap(R.id.okbutton);
			assertEquals(at + "stored", 2, GameHost.prefs().getInt(w >= 650 ? "VTOFTabletControl" : "VTOFHandheldControl", 0));
			host.finish();
		}
	}

	/** Down and up on a view without an id, through the activity as a finger would. */
	private void press(View v) {
		// Routed through host.touch so the event reaches the view by window position; (5,5) lies
		// just inside its top-left corner.
		host.touch(v, MotionEvent.ACTION_DOWN, 5, 5);
		host.touch(v, MotionEvent.ACTION_UP, 5, 5);
		host.frames(2);
	}

	private static String ids(Menu menu) {
		String s = "";
		// Ids are concatenated, so items 1, 2 and 3 give "123"; this relies on every id being a
		// single digit.
		for (int i = 0; i < menu.size(); i++) s += menu.getItem(i).getItemId();
		return s;
	}

	@Test
	public void optionsMenuFitsTheDeviceAndTabletsGetMenuAndDashButtons() {
		// a phone: buttons help, goal help, settings
		host = new GameHost(480, 320).start();
		// A phone without a keyboard offers items 1 to 3; item 4, keys, appears only once a
		// keyboard is present.
		assertEquals("123", ids(openOptionsMenu()));
		shadowOf(host.activity).clickMenuItem(1);
		assertEquals("Touch buttons", title());
		shadowOf(host.activity).clickMenuItem(2);
		assertEquals("Goal", title());
		host.finish();

		// with a keyboard: keys as well
		startWithKeyboard(480, 320);
		assertEquals("1234", ids(openOptionsMenu()));
		host.finish();

		// a 1280 tablet (scheme 2 stored, so DASH shows): tablet help, the DASH button toggles dash
		// and the pad's red background, the MENU button opens the menu with exit, and exit finishes
		GameHost.prefs().edit().putInt("VTOFTabletControl", 2).commit();
		host = new GameHost(1280, 800).start();
		assertTrue("start menu", host.until(() -> Hardware.mStartMenuOn, 150));
		shadowOf(host.activity).clickMenuItem(1);
		assertEquals("Touch buttons (tablet)", title());

		View dash = PVEFC.sDedicatedDASHButton;
		assertEquals(View.VISIBLE, dash.getVisibility());
		press(dash);
		assertTrue(Hardware.mDashOn);
		// With dash on, the pad background comes from the red tablet drawable; turning it off
		// clears the background to null.
		assertEquals(R.drawable.redpadtransp_tablet, shadowOf(PVEFC.DPADButton.getBackground()).getCreatedFromResId());
		press(dash);
		assertFalse(Hardware.mDashOn);
		assertNull(PVEFC.DPADButton.getBackground());

		ViewGroup frame = (ViewGroup) host.activity.findViewById(R.id.main_frame);
		View menuButton = null;
		// The MENU button has no id, so it is found among main_frame's children by its vertical
		// text.
		for (int i = 0; i < frame.getChildCount(); i++)
			if (frame.getChildAt(i) instanceof Button && "M\nE\nN\nU".equals(((Button) frame.getChildAt(i)).getText().toString()))
				menuButton = frame.getChildAt(i);
		press(menuButton);
		Menu menu = shadowOf(host.activity).getOptionsMenu();
		assertNotNull("MENU button opened the options menu", menu);
		// On the tablet the menu holds item 5, exit, in place of item 4.
		assertEquals("1235", ids(menu));

		// exit finishes
		shadowOf(host.activity).clickMenuItem(5);
		// Exit leaves the activity finishing but not destroyed, so tearDown still finishes the
		// host.
		assertTrue(host.activity.isFinishing());
	}

}
