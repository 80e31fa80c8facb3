/*
 * Drives PVEFC under Robolectric the way a device would, in a fixed order. create() sets the
 * screen qualifiers and the multitouch feature and builds the activity. startSurface() takes the
 * Bitmap holder from the panel's shadow and fires its callbacks. Only after both do drawn() and
 * screen() show frames, since they read holder. Time moves by sleeping real milliseconds and then
 * idling the main looper for the same span, so other threads and main-thread work both advance.
 * finish() tears the activity down, but the public fields stay set and still point at the
 * destroyed activity.
 */
package com.rennevan.pvefc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does what Android does for the game and no more: starts PVEFC at a screen size, hands the panel
 * a Bitmap-backed surface with its callbacks, runs the main looper while the game runs, passes
 * keys and taps on, and ends the activity.
 */
public class GameHost {
	public final int width, height;
	public ActivityController<PVEFC> controller;
	public PVEFC activity;
	public ShadowBitmapSurfaceView.BitmapHolder holder;

	/**
	 * Appended to the qualifier string in create(): empty adds no keyboard qualifier, and
	 * "-qwerty" adds one.
	 */
	private String keyboard = "";

	public GameHost(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The device also has a hardware keyboard. */
	public GameHost keyboard() {
		keyboard = "-qwerty";
		return this;
	}

	/** Builds PVEFC with a phone's multitouch screen of the given size. */
	public GameHost create() {
		// Qualifiers must be set before buildActivity so the chosen layouts and resources match
		// this size. For example, 480x320 gives "w480dp-h320dp-land-mdpi". At mdpi one dp is one
		// pixel, so the screen matches the width by height bitmap that screen() creates.
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-land-mdpi" + keyboard);
		// Declared before setup so the activity already sees a multitouch screen while it is being
		// created.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature("android.hardware.touchscreen.multitouch", true);
		controller = Robolectric.buildActivity(PVEFC.class).setup();
		activity = controller.get();
		// Runs whatever the lifecycle posted to the main looper, so the activity has settled
		// before the surface starts.
		idle();
		return this;
	}

	/** Fires surfaceCreated and surfaceChanged, which start the render thread and the engine. */
	public GameHost startSurface() {
		View panel = activity.findViewById(R.id.gamescreenpanel);
		ShadowBitmapSurfaceView shadow = Shadow.extract(panel);
		// Needs create() first because it reads activity; holder stays null until here, and
		// drawn() dereferences it.
		holder = shadow.bitmapHolder();
		holder.fireCreated();
		// The surface size is the panel's laid-out size, not the width and height given to the
		// constructor.
		holder.fireChanged(PixelFormat.RGBA_8888, panel.getWidth(), panel.getHeight());
		return this;
	}

	public GameHost start() {
		return create().startSurface();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the game run about n frames of 33 ms, serving the main looper meanwhile. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			// The sleep lets other threads run a frame's worth of time, and the looper is then
			// idled for the same 33 ms so main-thread work posted meanwhile runs.
			SystemClock.sleep(33);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	/** Runs frames until the condition holds, at most maxFrames; returns the condition. */
	public boolean until(BooleanSupplier condition, int maxFrames) {
		// The condition is checked before each frame, so one that already holds costs no frames;
		// the last check is returned, so a condition met on the final frame still counts.
		for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) frames(1);
		return condition.getAsBoolean();
	}

	/** Waits until the render thread has posted n more frames (two VBL ticks each), at most 300 frames. */
	public void drawn(int n) {
		// end is fixed at the call, so only frames posted after it count: with posts at 10 and n
		// at 2, it waits for posts to reach 12.
		int end = holder.posts + n;
		assertTrue("frames drawn", until(() -> holder.posts >= end, 300));
	}

	/** The game's own preferences. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(PVEFC.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void key(int code) {
		// Each edge is followed by three frames so the game sees the key held for a while, not
		// pressed and released within one tick.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(3);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(3);
	}

	public void touch(View v, int action, float dx, float dy) {
		int[] loc = new int[2];
		// dx and dy are offsets inside the view; adding the view's window location turns them into
		// the window coordinates that dispatchTouchEvent expects.
		v.getLocationInWindow(loc);
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, loc[0] + dx, loc[1] + dy, 0);
		activity.dispatchTouchEvent(ev);
		// A fresh event is obtained on every call and recycled once it has been dispatched.
		ev.recycle();
	}

	/** Down and up at the centre of the view with this id. */
	public void tap(int id) {
		View v = activity.findViewById(id);
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		frames(3);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
		frames(3);
	}

	/** The last frame with the views over it. */
	public Bitmap screen() {
		Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		View panel = activity.findViewById(R.id.gamescreenpanel);
		// Before startSurface holder is null, so the shot holds only the overlaid views on a
		// transparent ARGB_8888 background.
		if (holder != null && holder.bitmap != null) {
			// The copy holds holder's monitor, so any writer that also synchronizes on holder
			// cannot change the bitmap mid-copy.
			synchronized (holder) {
				canvas.drawBitmap(holder.bitmap, 0, 0, null);
			}
		}
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.main_frame);
		int[] loc = new int[2];
		for (int i = 0; i < frame.getChildCount(); i++) {
			View child = frame.getChildAt(i);
			// The panel is skipped because its frame was already copied from the holder; invisible
			// and gone children are left out.
			if (child == panel || child.getVisibility() != View.VISIBLE) continue;
			child.getLocationInWindow(loc);
			canvas.save();
			// Each child is drawn at its window location, the same origin touch() uses, so the
			// shot lines up with where taps land.
			canvas.translate(loc[0], loc[1]);
			child.draw(canvas);
			canvas.restore();
		}
		return shot;
	}

	public File writeScreen(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Pause, stop and destroy, so the engine closes as on a phone. */
	public void finish() {
		controller.pause().stop().destroy();
		// Idling after destroy runs any main-thread work that the lifecycle callbacks posted
		// before finish returns.
		idle();
	}
}
