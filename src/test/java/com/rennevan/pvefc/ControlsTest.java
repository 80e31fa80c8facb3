/*
 * Robolectric tests that start the whole game in a GameHost and drive it with real touch and key
 * events. They then check the state in Hardware, GameThread and the views. start writes the
 * preferences that choose the start menu or the room, and the control scheme. It then launches the
 * host and waits for the matching screen; end finishes the host after every test. send builds the
 * multi-pointer MotionEvents. press, padUntil and padHeld wrap send in down, wait and up steps,
 * and host.drawn lets frames be drawn so that each effect lands before the next check.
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
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Jobs 5 (touch controls) and 6 (hardware keys), played through the started game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class ControlsTest {
	// pad direction bits, named by compass: N up, S down, W left, E right
	private static final int N = 1 << Hardware.DS_UP_BUTTON, S = 1 << Hardware.DS_DOWN_BUTTON;
	private static final int W = 1 << Hardware.DS_LEFT_BUTTON, E = 1 << Hardware.DS_RIGHT_BUTTON;
	/**
	 * The Y-button bit, which stays held while the rotate toggle is on.
	 */
	private static final int ROT = 1 << Hardware.DS_Y_BUTTON;
	private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE,
			UP = MotionEvent.ACTION_UP, SHIFT = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	/**
	 * Pointer index 1 is shifted into the action, so DOWN2 and UP2 mean the second finger going
	 * down or up while the first finger stays.
	 */
	private static final int DOWN2 = MotionEvent.ACTION_POINTER_DOWN | 1 << SHIFT,
			UP2 = MotionEvent.ACTION_POINTER_UP | 1 << SHIFT;

	private GameHost host;
	/**
	 * Every event of one gesture shares this down time. send sets it on each DOWN, and later
	 * events add their t offset to it.
	 */
	private long downTime;

	@Before
	public void clearStatics() {
		// statics that outlive a game in the sandbox: diagnostic mode and the engine's held pad
		PVEFC.DIAGNOSTIC_MODE = false;
		// The held pad is a static array, so without this reset a direction still held at the end
		// of one test would carry into the next.
		Arrays.fill(GameThread.pads, 0);
	}

	@After
	public void end() {
		if (host != null) host.finish();
		host = null;
	}

	/** Starts the game at w x h, in the room or the start menu, in a control scheme (0: default). */
	private void start(int w, int h, boolean room, int scheme) {
		// start ends any running host first, so a test can restart at another size or scheme, as
		// the fling and back tests do.
		end();
		SharedPreferences.Editor e = GameHost.prefs().edit()
				.putBoolean(PVEFC.PREFS_NEWS_1_9_4, true).putBoolean(PVEFC.PREFS_JUMP_INTO_GAME, room);
		// A width of 650 or more uses the tablet key, otherwise the handheld key: 480 picks
		// handheld and 1280 picks tablet. Scheme 0 removes the key so the game falls back to its
		// default.
		String k = w >= 650 ? PVEFC.PREFS_TABLET_CONTROL : PVEFC.PREFS_HANDHELD_CONTROL;
		if (scheme == 0)
			e.remove(k);
		else
			e.putInt(k, scheme);
		// commit() writes the preferences before the host starts, so the game reads these values
		// at launch.
		e.commit();
		host = new GameHost(w, h).start();
		// In the room, the wait is for stats shown and no menu open; otherwise it is for the start
		// menu.
		assertTrue(until(() -> room ? Hardware.mStatsOn && !Hardware.mMenuOn : Hardware.mStartMenuOn));
		host.drawn(4);
	}

	/** Serves the main looper until c holds, at most 10 s. */
	private boolean until(BooleanSupplier c) {
		return host.until(c, 300);
	}

	private static int held() {
		// Reads the held bits under Hardware.PADLOCK, so the read is ordered against writers that
		// take the same lock.
		synchronized (Hardware.PADLOCK) {
			return Hardware.PadHeld.ButtonBits;
		}
	}

	private View view(int id) {
		return host.activity.findViewById(id);
	}

	/** Window position of (x, y) inside v. */
	private static float[] in(View v, float x, float y) {
		int[] loc = new int[2];
		// The activity dispatches touches in window coordinates, so the view's window offset is
		// added to the local point.
		v.getLocationInWindow(loc);
		return new float[] { loc[0] + x, loc[1] + y };
	}

	/** Window position dx, dy pixels from the D-pad image's centre. */
	private float[] pad(int dx, int dy) {
		View p = view(R.id.dpadimg_button);
		// Halving by shift: a 120 px wide image has its centre at x 60, and dx is counted from
		// there.
		return in(p, (p.getWidth() >> 1) + dx, (p.getHeight() >> 1) + dy);
	}

	/** Dispatches one touch with pointers 0..n-1 at the given positions, t ms after the DOWN; fails when a move is held back over 10 frames. */
	private void send(int action, long t, float[]... at) {
		if (action == DOWN) downTime = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[at.length];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[at.length];
		for (int i = 0; i < at.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			// Pointer IDs equal their indexes, so the second finger is pointer 1, which is the
			// index that DOWN2 and UP2 encode.
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = at[i][0];
			pc[i].y = at[i][1];
			pc[i].pressure = 1;
		}
		MotionEvent ev = MotionEvent.obtain(downTime, downTime + t, action, at.length, pp, pc, 0, 0,
				1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		// The holder's post count taken before dispatch. The difference afterwards is the number
		// of frames posted while the touch was being handled.
		int before = host.holder.posts;
		host.activity.dispatchTouchEvent(ev);
		ev.recycle();
		// A move waits for the render thread's AllowRequest; it must not be held back for long.
		if (action == MOVE) assertTrue("frames a move waited", host.holder.posts - before <= 10);
	}

	/** Holds a finger on view id until c holds, then lifts it; returns c. */
	private boolean press(int id, BooleanSupplier c) {
		View v = view(id);
		float[] p = in(v, v.getWidth() / 2f, v.getHeight() / 2f);
		send(DOWN, 0, p);
		boolean ok = until(c);
		send(UP, 1, p);
		// Extra frames after the lift let its effect land before the caller's next step.
		host.drawn(3);
		return ok;
	}

	/** Holds a finger on the D-pad dx, dy from its centre until c holds, then lifts it; returns c. */
	private boolean padUntil(int dx, int dy, BooleanSupplier c) {
		float[] p = pad(dx, dy);
		send(DOWN, 0, p);
		boolean ok = until(c);
		send(UP, 1, p);
		host.drawn(4);
		return ok;
	}

	/** The direction bits held while one finger rests on the D-pad at dx, dy. */
	private int padHeld(int dx, int dy) {
		float[] p = pad(dx, dy);
		send(DOWN, 0, p);
		host.drawn(4);
		// Masks to the direction bits, so other held buttons such as ROT don't affect the result.
		int bits = held() & Hardware.DPAD_MASK;
		send(UP, 1, p);
		host.drawn(4);
		// Each sample must end released, so the next padHeld starts from an empty pad.
		assertEquals("lifting the finger releases the pad", 0, held() & Hardware.DPAD_MASK);
		return bits;
	}

	/** Same, for a second finger while finger 0 holds the strip at s. */
	private int padHeld2(float[] s, int dx, int dy) {
		float[] p = pad(dx, dy);
		// The second finger goes down at t 1 while finger 0 stays at s. UP2 at t 2 lifts only the
		// pad finger, which leaves the strip held for the next call.
		send(DOWN2, 1, s, p);
		host.drawn(4);
		int bits = held() & Hardware.DPAD_MASK;
		send(UP2, 2, s, p);
		host.drawn(4);
		assertEquals("lifting the pad finger beside the strip releases the pad", 0, held() & Hardware.DPAD_MASK);
		return bits;
	}

	private void key(int code) {
		// Frames are drawn between down and up, so the game sees the key held for at least one
		// tick.
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		host.drawn(3);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		host.drawn(3);
	}

	private void drag(float x, float y0, float y1) {
		send(DOWN, 0, new float[] { x, y0 });
		// One move halfway and one at the end. For example, a drag from y 20 to 150 moves through
		// 85.
		send(MOVE, 10, new float[] { x, (y0 + y1) / 2 });
		send(MOVE, 20, new float[] { x, y1 });
		send(UP, 30, new float[] { x, y1 });
		host.drawn(3);
	}

	private int dpadMin() {
		// The dead-zone half-width, truncated. A 126 px wide image gives 20, and the tests expect
		// offset 19 to be dead and 20 to be live.
		return (int) (view(R.id.dpadimg_button).getWidth() / 6.3f);
	}

	private int reach() {
		// Half the image height less 2, so a touch at full reach stays just inside the edge. A 120
		// px high image gives 58.
		return (view(R.id.dpadimg_button).getHeight() >> 1) - 2;
	}

	private int heroX() {
		// The movement test expects huddotsbuffer[0] to grow by one for each step right.
		return Hardware.huddotsbuffer[0];
	}

	private boolean sameImage(View v, int resId) {
		// Compares pixels with a freshly decoded copy of the resource, because the drawable object
		// is never the same instance.
		return ((BitmapDrawable) v.getBackground()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(host.activity.getResources(), resId));
	}

	private static AlertDialog dialog() {
		// The latest dialog the shadow recorded. The tests expect null when no dialog has been
		// shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// ---- job 5: touch controls ----

	@Test
	public void touchControlsPlayTheGame() {
		start(480, 320, false, 0);
		// menus read the pad as up/down/left/right; the start menu's column is the pad's left part
		int col = 2 * dpadMin() - (view(R.id.dpadimg_button).getWidth() >> 1);
		assertTrue("D-pad down picks the next row", padUntil(col, reach(), () -> Hardware.MenuIndex == 1));
		assertTrue("D-pad up goes back", padUntil(col, -reach(), () -> Hardware.MenuIndex == 0));
		assertTrue("A on New game asks for a name", press(R.id.attackbutton, () -> PVEFC.LabelTextVis));
		PVEFC.LabelText.setText("Ann");
		// Sending the IME Done action submits the name, and the wait below expects the room.
		PVEFC.LabelText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue("the hero enters the room", until(() -> Hardware.mStatsOn && !Hardware.mMenuOn));
		host.drawn(4);
		int x = heroX();
		// x is taken before the press, so a single step right must make the HUD x exactly x + 1.
		assertTrue("D-pad right steps right", padUntil(reach(), 0, () -> heroX() == x + 1));
		assertTrue("B opens the inventory", press(R.id.menubutton, () -> Hardware.mInventoryOn));
		assertTrue("B closes it", press(R.id.menubutton, () -> !Hardware.mMenuOn));
		assertTrue("X makes the crow talk", press(R.id.xbutton, () -> Hardware.CrowCommentOn));
		assertTrue("L starts the fade", press(R.id.firebutton, () -> Hardware.FadeOn));
	}

	@Test
	public void dpadImageReadsEightSectorsAroundADeadZone() {
		start(480, 320, true, 0);
		// h is half the reach and is used for the diagonals. With m 20 and r 58, (m, r) gives
		// 20/58 ≈ 0.34, under 0.4, so the direction is straight S. (h, r) gives 29/58 = 0.5, so
		// the direction is S | E.
		int m = dpadMin(), r = reach(), h = r / 2;
		// Both offsets stay one pixel inside the dead square: |m - 1| < m on each axis.
		assertEquals("centre square is dead", 0, padHeld(m - 1, 1 - m));
		assertEquals("its edge is not", E, padHeld(m, 0));
		assertEquals(N, padHeld(m - 1, -r));
		assertEquals(W, padHeld(-r, m - 1));
		// outside the bands: dx/dy under 0.4 is straight, up to 2.4 diagonal, beyond that across
		assertEquals(S, padHeld(m, r));
		assertEquals(S | E, padHeld(h, r));
		assertEquals(E, padHeld(r, m));
		assertEquals(N | E, padHeld(h, -r));
		assertEquals(S | W, padHeld(-h, r));
		assertEquals(N | W, padHeld(-h, -r));
		assertEquals(W, padHeld(-r, -m));
		assertEquals(N, padHeld(-m, -r));
		// sliding changes only the directions that differ
		send(DOWN, 0, pad(0, -r));
		assertTrue(until(() -> (held() & Hardware.DPAD_MASK) == N));
		send(MOVE, 10, pad(h, -r));
		assertTrue(until(() -> (held() & Hardware.DPAD_MASK) == (N | E)));
		send(MOVE, 20, pad(r, 0));
		assertTrue(until(() -> (held() & Hardware.DPAD_MASK) == E));
		send(UP, 30, pad(r, 0));
		assertTrue(until(() -> (held() & Hardware.DPAD_MASK) == 0));
	}

	@Test
	public void diagRotateAndMapButtonsInScheme2() {
		start(480, 320, true, 2);
		int m = dpadMin(), r = reach();
		// (m + 1)/r is a steep touch, read as straight N before diagonal mode is turned on.
		assertEquals(N, padHeld(m + 1, -r));
		// A condition of () -> true makes press a single tap; each tap toggles diagonal mode.
		press(R.id.diagbutton, () -> true);
		assertEquals("diagonal only: a steep touch goes diagonal", N | E, padHeld(m + 1, -r));
		assertEquals("and straight above is nothing", 0, padHeld(0, -r));
		press(R.id.diagbutton, () -> true);
		assertEquals(N, padHeld(0, -r));
		assertTrue("rotate toggles on", press(R.id.rotatebutton, () -> (held() & ROT) != 0));
		// Extra frames after the lift check that rotate latches rather than following the finger.
		host.drawn(4);
		assertTrue("and stays on", (held() & ROT) != 0);
		assertTrue("and off", press(R.id.rotatebutton, () -> (held() & ROT) == 0));
		PVEFCPanel panel = (PVEFCPanel) view(R.id.gamescreenpanel);
		// The map starts on, so the first tap turns it off and the second turns it back on.
		assertTrue(press(R.id.mapbutton, () -> !panel.mapon));
		assertTrue(press(R.id.mapbutton, () -> panel.mapon));
	}

	@Test
	public void stripQuartersInScheme1() {
		start(480, 320, true, 0);
		View strip = view(R.id.newvhdiagframe), dpad = view(R.id.dpadimg_button);
		assertEquals(View.VISIBLE, strip.getVisibility());
		int w = strip.getWidth(), y = strip.getHeight() / 2, m = dpadMin(), r = reach();
		// The strip's quarters are sampled at 1/8, 3/8, 5/8 and 7/8 of its width: dash, VH,
		// diagonal and rotate. For a 400 px wide strip these are x 50, 150, 250 and 350.
		float[] dash = in(strip, w / 8f, y), vh = in(strip, 3 * w / 8f, y);
		float[] diag = in(strip, 5 * w / 8f, y), rot = in(strip, 7 * w / 8f, y);

		send(DOWN, 0, dash);
		// While dash is on, the D-pad image gets a background; the checks below expect it to be
		// null once dash ends.
		assertTrue("dash quarter", until(() -> Hardware.mDashOn && dpad.getBackground() != null));
		// Sliding the held finger into the rotate quarter ends dash and sets ROT without a lift.
		send(MOVE, 10, rot);
		assertTrue("sliding to the rotate quarter", until(() -> !Hardware.mDashOn && (held() & ROT) != 0));
		send(UP, 20, rot);
		assertTrue(until(() -> (held() & ROT) == 0 && dpad.getBackground() == null));

		send(DOWN, 0, vh);
		assertEquals("VH quarter: straight", N, padHeld2(vh, 0, -r));
		assertEquals("VH quarter: no corners", 0, padHeld2(vh, r / 2, -r));
		// Finger 0 lifts at t 3, after padHeld2 used t 1 and t 2.
		send(UP, 3, vh);
		send(DOWN, 0, diag);
		assertEquals("diag quarter: no straight", 0, padHeld2(diag, 0, -r));
		assertEquals("diag quarter: corners", N | E, padHeld2(diag, m + 1, -r));
		send(UP, 3, diag);
		host.drawn(3);
		// With no strip finger down, the steep (m + 1, -r) touch reads as straight N again.
		assertEquals("8-way again once the strip is let go", N, padHeld(m + 1, -r));
	}

	@Test
	public void flingDashesOnlyBetweenTheColumnsOutsideScheme1() {
		start(480, 320, true, 2);
		View dpad = view(R.id.dpadimg_button);
		// Ten pixels left of the left scroll bound, outside the band where a fling dashes.
		fling(PVEFC.mScrollBoundLeft - 10);
		assertFalse("beside the band", Hardware.mDashOn);
		// The middle of the 480 px screen, between the columns.
		fling(240);
		assertTrue(until(() -> Hardware.mDashOn && dpad.getBackground() != null));
		// padHeld's lift is what ends dash here.
		padHeld(0, reach());
		assertFalse("lifting the pad finger ends dash", Hardware.mDashOn);
		// Restarts in the default scheme; there, the same middle fling must not dash.
		start(480, 320, true, 0);
		fling(240);
		assertFalse("no fling dash in scheme 1", Hardware.mDashOn);
	}

	@Test
	public void tabletDashButtonToggles() {
		start(1280, 800, true, 2);
		// A static button that is shown at tablet size. Each full tap toggles dash.
		View dash = PVEFC.sDedicatedDASHButton, dpad = view(R.id.dpadimg_button);
		assertEquals(View.VISIBLE, dash.getVisibility());
		float[] p = in(dash, dash.getWidth() / 2f, dash.getHeight() / 2f);
		send(DOWN, 0, p);
		send(UP, 1, p);
		assertTrue(until(() -> Hardware.mDashOn && dpad.getBackground() != null));
		send(DOWN, 0, p);
		send(UP, 1, p);
		assertTrue(until(() -> !Hardware.mDashOn && dpad.getBackground() == null));
	}

	@Test
	public void dragScrollsMenusOnlyBetweenTheColumns() {
		start(480, 320, true, 0);
		key(KeyEvent.KEYCODE_SPACE);
		assertTrue(until(() -> Hardware.mInventoryOn && Hardware.MenuIndex == 0));
		host.drawn(3);
		// three rows in 320 px: a row per 106 px of drag
		drag(240, 20, 150);
		assertTrue("a row down", until(() -> Hardware.MenuIndex == 1));
		// Drags near the right and left edges, 140 px each, outside the columns.
		drag(460, 20, 160);
		drag(20, 20, 160);
		host.drawn(6);
		assertEquals("drags beside the columns do nothing", 1, Hardware.MenuIndex);
		drag(240, 150, 80);
		assertTrue("a row up", until(() -> Hardware.MenuIndex == 0));
	}

	@Test
	public void crowCountsOnlyInMenusWithRotateOnAndMapOff() {
		start(480, 320, true, 2);
		View crow = view(R.id.crowpic);
		// The map is turned off first, because crow taps with the map on don't count.
		assertTrue(press(R.id.mapbutton, () -> !((PVEFCPanel) view(R.id.gamescreenpanel)).mapon));
		key(KeyEvent.KEYCODE_SPACE);
		assertTrue(until(() -> Hardware.mMenuOn));
		// These taps are in a menu but with rotate off, so they must not count.
		tapCrow(3);
		key(KeyEvent.KEYCODE_SPACE);
		assertTrue(until(() -> !Hardware.mMenuOn));
		assertTrue(press(R.id.rotatebutton, () -> (held() & ROT) != 0));
		tapCrow(3);
		// The counter is still 0 after two cases: menu without rotate, and rotate with the menu
		// closed.
		assertEquals("rotate off or no menu: no count", 0, Hardware.mEasterEggInvincibleCntr);
		key(KeyEvent.KEYCODE_SPACE);
		assertTrue(until(() -> Hardware.mMenuOn));
		// M turns the map on for the next taps and the M below turns it off again.
		key(KeyEvent.KEYCODE_M);
		tapCrow(3);
		assertEquals("map on: no count", 0, Hardware.mEasterEggInvincibleCntr);
		key(KeyEvent.KEYCODE_M);
		key(KeyEvent.KEYCODE_SEARCH);
		assertNull("no pad dump outside diagnostic mode", dialog());
		// With menu, rotate on and map off, two counted taps turn on diagnostic mode but not
		// invincibility.
		tapCrow(2);
		assertTrue(PVEFC.DIAGNOSTIC_MODE);
		assertFalse(Hardware.mInvincibleOn);
		key(KeyEvent.KEYCODE_SEARCH);
		assertNotNull("Search shows the pad dump", dialog());
		assertEquals("Pad status", shadowOf(dialog()).getTitle().toString());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Held"));
		dialog().dismiss();
		assertTrue(sameImage(crow, R.drawable.crowimg4_narrow));
		// A third counted tap turns on invincibility and swaps the crow to the red-eye image.
		tapCrow(1);
		assertTrue(Hardware.mInvincibleOn);
		assertTrue("red eye", sameImage(crow, R.drawable.crowimg4redeye_narrow));
	}

	private void tapCrow(int n) {
		// Each press is one tap, down and up, with three frames drawn after it.
		for (int i = 0; i < n; i++) press(R.id.crowpic, () -> true);
	}

	private void fling(float x) {
		// A fast downward stroke: y 40 to 160 within 30 ms.
		send(DOWN, 0, new float[] { x, 40 });
		send(MOVE, 10, new float[] { x, 80 });
		send(MOVE, 20, new float[] { x, 140 });
		send(UP, 30, new float[] { x, 160 });
		host.drawn(3);
	}

	// ---- job 6: hardware keys ----

	@Test
	public void keysPlayTheStartMenu() {
		start(480, 320, false, 0);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(until(() -> Hardware.MenuIndex == 1));
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(until(() -> Hardware.MenuIndex == 0));
		key(KeyEvent.KEYCODE_A);
		assertTrue("A on New game asks for a name", until(() -> PVEFC.LabelText.getVisibility() == View.VISIBLE));
	}

	@Test
	public void kHidesTouchButtonsAndMTogglesTheMap() {
		start(480, 320, true, 0);
		View a = view(R.id.attackbutton), b = view(R.id.menubutton), l = view(R.id.firebutton);
		View dpad = view(R.id.dpadimg_button), x = view(R.id.xbutton);
		// K hides A, B, L and the D-pad, while X stays visible.
		key(KeyEvent.KEYCODE_K);
		for (View v : new View[] { a, b, l, dpad })
			assertEquals(View.INVISIBLE, v.getVisibility());
		assertEquals("X stays", View.VISIBLE, x.getVisibility());
		key(KeyEvent.KEYCODE_SPACE);
		assertTrue(until(() -> Hardware.mInventoryOn));
		host.drawn(3);
		assertEquals("a menu keeps them hidden", View.INVISIBLE, a.getVisibility());
		// K shows A, B and the D-pad again, but L stays hidden while the inventory menu is open.
		key(KeyEvent.KEYCODE_K);
		for (View v : new View[] { a, b, dpad })
			assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals("L is not shown in menus", View.INVISIBLE, l.getVisibility());
		PVEFCPanel panel = (PVEFCPanel) view(R.id.gamescreenpanel);
		key(KeyEvent.KEYCODE_M);
		assertFalse(panel.mapon);
		key(KeyEvent.KEYCODE_M);
		assertTrue(panel.mapon);
	}

	@Test
	public void backLeavesTheStartMenuAndAsksElsewhere() {
		start(480, 320, false, 0);
		// At the start menu, Back finishes at once without a dialog.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.activity.isFinishing());
		assertNull(dialog());
		start(480, 320, true, 0);
		// In the room, Back asks "Quit?". The negative button keeps the game running, and the
		// positive one finishes it after host.idle runs the queued work.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(dialog().isShowing());
		assertEquals("Quit?", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertFalse(host.activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void reboundKeysDriveTheirFunctions() {
		// The keys are rebound before start, so the game reads the new keys at launch: up to W,
		// down to S, and the button-hiding key to H.
		GameHost.prefs().edit().putInt(CustKey.PREFS_CUSTKEY_UP, KeyEvent.KEYCODE_W)
				.putInt(CustKey.PREFS_CUSTKEY_DOWN, KeyEvent.KEYCODE_S)
				.putInt(CustKey.PREFS_CUSTKEY_KEYB, KeyEvent.KEYCODE_H).commit();
		start(480, 320, false, 0);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// Extra frames give the old key time to act, so the unchanged MenuIndex shows it really is
		// unbound.
		host.drawn(6);
		assertEquals("the old key is unbound", 0, Hardware.MenuIndex);
		key(KeyEvent.KEYCODE_S);
		assertTrue(until(() -> Hardware.MenuIndex == 1));
		key(KeyEvent.KEYCODE_W);
		assertTrue(until(() -> Hardware.MenuIndex == 0));
		View a = view(R.id.attackbutton);
		// H now does what K did: the first press hides the touch buttons and the second shows
		// them.
		key(KeyEvent.KEYCODE_H);
		assertEquals(View.INVISIBLE, a.getVisibility());
		key(KeyEvent.KEYCODE_H);
		assertEquals("the rebound K key shows them again", View.VISIBLE, a.getVisibility());
	}
}
