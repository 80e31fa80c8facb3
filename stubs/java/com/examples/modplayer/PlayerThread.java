/*
 * Replacement for the outside MOD player com.examples.modplayer.PlayerThread, which the project
 * imports but does not hold. Written from its callers (Hardware, PVEFCThread); the decoding is
 * handed to Debian's libmodplug through the JNI glue in stubs/native/modplayer.c
 * (libmodplayer.so).
 */
package com.examples.modplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the loaded MOD as 16-bit stereo PCM through an AudioTrack. Before it fetches each block
 * it sets WANT_TO_GETDATA and waits on itself until AllowRequest() (the render thread, each
 * frame) or StopThread() notifies it.
 */
public class PlayerThread extends Thread {

	/** True while the player waits on itself for AllowRequest(). */
	public static volatile boolean WANT_TO_GETDATA = false;

	// 2048 stereo 16-bit frames, about 46 ms at 44100 Hz: longer than a render frame, which
	// serves one block, so the player keeps up and touch moves are not held back.
	private static final int BLOCK_BYTES = 8192;
	// How far ahead of real time the player may run; see pace().
	private static final long LEAD_MS = 100;

	private final int mRate;
	private final byte[] mBlock = new byte[BLOCK_BYTES];
	private final AudioTrack mTrack;
	private volatile boolean mRun = true;
	private volatile boolean mPaused = false;
	private volatile int mVolume = 255;
	private long mDue;

	static {
		System.loadLibrary("modplayer");
	}

	// The natives share one loaded tune; static synchronized keeps them one at a time.
	private static synchronized native void nativeLoad(byte[] data, int rate);
	private static synchronized native int nativeRead(byte[] buf, int volume);

	/** Unloads the tune. */
	public static synchronized native void CloseLIBMODPLUG();

	public PlayerThread(int rate) {
		super("PlayerThread");
		mRate = rate;
		int size = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT), 2 * BLOCK_BYTES);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
	}

	/** Loads a tune from data; libmodplug finds its end, so trailing bytes are ignored. */
	public void LoadMODData(byte[] data) {
		nativeLoad(data, mRate);
	}

	/** 0 is silent, 255 full; the samples are scaled by volume / 255. */
	public void setVolume(int volume) {
		mVolume = volume;
	}

	public void PausePlay() {
		mPaused = true;
	}

	public void UnPausePlay() {
		mPaused = false;
	}

	/** Lets a player that waits for data fetch its next block. */
	public synchronized void AllowRequest() {
		notify();
	}

	/**
	 * Ends the thread. Under the lock, so a player either sees mRun false before it waits, or is
	 * already waiting and gets this notify.
	 */
	public synchronized void StopThread() {
		mRun = false;
		notify();
	}

	/** Releases the AudioTrack; after join(). */
	public void InvalidatePlayer() {
		mTrack.release();
	}

	@Override
	public void run() {
		mTrack.play();
		while (mRun) {
			synchronized (this) {
				WANT_TO_GETDATA = true;
				if (mRun) {
					try {
						wait();
					} catch (InterruptedException e) {
						// fetch the block early
					}
				}
				WANT_TO_GETDATA = false;
			}
			if (!mRun || mPaused)
				continue;
			int n = nativeRead(mBlock, mVolume);
			if (n > 0) {
				mTrack.write(mBlock, 0, n);
				pace(n);
			}
		}
		mTrack.stop();
	}

	/**
	 * A real AudioTrack blocks in write() once its buffer is full; this keeps that pace where
	 * write() returns at once (Robolectric), so the player asks only as often as it plays.
	 */
	private void pace(int bytes) {
		long now = System.nanoTime();
		if (mDue < now)
			mDue = now;
		mDue += bytes / 4 * 1000000000L / mRate;
		long ahead = (mDue - now) / 1000000 - LEAD_MS;
		if (ahead > 0) {
			try {
				Thread.sleep(ahead);
			} catch (InterruptedException e) {
				// go on
			}
		}
	}
}
