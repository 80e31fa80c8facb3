/*
 * Robolectric shadow that gives every SurfaceView one holder drawing into an in-memory ARGB_8888
 * bitmap instead of a real surface. Tests fetch that holder through bitmapHolder(), fire its
 * created and changed callbacks themselves, and read back the bitmap and the count of posted
 * frames. fireChanged drops the bitmap, so the next lockCanvas makes a new one at the new size.
 */
package com.rennevan.pvefc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: a holder whose canvas draws into a Bitmap and that fires the
 * surface callbacks when told to, as Android would.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	/**
	 * The same object goes to the app through getHolder and to tests through bitmapHolder, so both
	 * sides see one bitmap and one post count.
	 */
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public BitmapHolder bitmapHolder() {
		return holder;
	}

	public static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		public volatile Bitmap bitmap;
		public volatile int posts;
		/** The surface is not ready: lockCanvas gives null. */
		public volatile boolean noCanvas;
		private int width = 480, height = 320;

		public void fireCreated() {
			for (SurfaceHolder.Callback cb : getCallbacks()) cb.surfaceCreated(this);
		}

		public void fireChanged(int format, int w, int h) {
			width = w;
			height = h;
			bitmap = null;
			emitSurfaceChanged(format, w, h);
		}

		@Override
		public synchronized Canvas lockCanvas() {
			if (noCanvas) return null;
			if (bitmap == null) bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posts++;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, width, height);
		}
	}
}
