/*
 * A reference-counted holder for one decoded bitmap. UseBitmap decodes the bitmap when none is
 * held, then counts one more user. UnUseBitmap counts one user fewer and drops the bitmap at zero,
 * so the two calls must be paired. Both methods are synchronized, so callers on different threads
 * share a single count.
 */
package com.rennevan.pvefc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One sprite sheet of Hardware.spr_res_ids. The sheet is decoded on first use and let go once no
 * sprite uses it.
 */
public class SpriteBitmap {

	private Context context;
	private int mResID;
	private Bitmap mBitmap;
	private int mUsers;

	public SpriteBitmap(Context cont, int resid) {
		context = cont;
		mResID = resid;
	}

	public synchronized Bitmap UseBitmap() {
		if(mBitmap == null) {
			mBitmap = BitmapFactory.decodeResource(context.getResources(), mResID);
		}
		mUsers++;
		return mBitmap;
	}

	public synchronized void UnUseBitmap() {
		// The guard keeps the count from going below zero. An extra call with no users still
		// clears the bitmap, and the next UseBitmap decodes it again.
		if(mUsers > 0) mUsers--;
		if(mUsers == 0) mBitmap = null;
	}
}
