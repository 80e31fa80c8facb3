/*
 * Robolectric tests that run the full game host and listen to what it plays. Sound effects go
 * through the pool that SFX holds and are recorded by ShadowSoundPool. Music goes through the MOD
 * player's AudioTrack, where a listener records the peak sample of each written block. Both tests
 * drive the game through sliders, keys and raw engine commands, and wait with GameHost.until.
 * tearDown removes the listener, finishes the host and clears DIAGNOSTIC_MODE, which the crow
 * gesture sets.
 */
package com.rennevan.pvefc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.KeyEvent;

import com.examples.modplayer.PlayerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs 11 and 12: the engine's sound effects and music, as the player hears them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class SoundTest {
	private GameHost host;
	/**
	 * Registered through a static ShadowAudioTrack method, so tearDown must remove it after each
	 * test.
	 */
	private ShadowAudioTrack.OnAudioDataWrittenListener listener;

	@After
	public void tearDown() {
		if (listener != null) ShadowAudioTrack.removeAudioDataListener(listener);
		if (host != null && !host.activity.isDestroyed()) host.finish();
		PVEFC.DIAGNOSTIC_MODE = false;
	}

	/** An engine command as process_command unpacks it: cmd in bits 0-7, n in bits 8-15. */
	private static void engine(int cmd, int n) {
		// Example: cmd 44 with n 16 packs to 44 | 16 << 8 = 4140. n is masked to one byte, so 200
		// goes through as 200, and the engine side decides whether it reads as negative.
		PVEFC.gameThread.process_command(cmd | (n & 0xff) << 8, 0);
	}

	@Test
	public void engineSoundsPlayAtTheSoundEffectVolume() {
		host = new GameHost(480, 320).start();
		// SFX keeps its pool private; Robolectric's ShadowSoundPool records what each pool played
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SFX.class, "sPool"));
		assertTrue("start menu", host.until(() -> Hardware.mStartMenuOn, 150));

		// the slider sets the volume the sounds play at
		PVEFC.sfxvolseekbar.setProgress(40);
		assertEquals(0.4f, Settings.mSFXVolume, 0f);

		// the crow's hidden counter (menu open, rotate held, map off) plays sound 44 on its second tap
		host.key(KeyEvent.KEYCODE_M);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
		host.tap(R.id.crowpic);
		assertFalse(pool.wasResourcePlayed(R.raw.reading));
		host.tap(R.id.crowpic);
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_R));
		assertTrue("crow sound", pool.wasResourcePlayed(R.raw.reading));
		assertTrue(PVEFC.DIAGNOSTIC_MODE);
		assertEquals(0.4f, pool.getResourcePlaybacks(R.raw.reading).get(0).leftVolume, 0f);

		// A on "New game": the engine sends PLAYSOUND 1
		host.key(KeyEvent.KEYCODE_A);
		assertTrue("bleep", host.until(() -> pool.wasResourcePlayed(R.raw.bleep), 60));
		List<ShadowSoundPool.Playback> bleeps = pool.getResourcePlaybacks(R.raw.bleep);
		assertEquals(0.4f, bleeps.get(0).leftVolume, 0f);
		assertEquals(0.4f, bleeps.get(0).rightVolume, 0f);

		// the last entry of the table plays; numbers past it (and bytes read as negative) play nothing
		pool.clearPlayed();
		// sfx_res_ids.length is one past the last valid index, so neither it nor 200 may play
		// anything.
		engine(GameThread.PALIB_CMD_PLAYSOUND, SFX.sfx_res_ids.length);
		engine(GameThread.PALIB_CMD_PLAYSOUND, 200);
		for (int res : SFX.sfx_res_ids) assertFalse("res " + res, pool.wasResourcePlayed(res));
		engine(GameThread.PALIB_CMD_PLAYSOUND, SFX.sfx_res_ids.length - 1);
		assertTrue(pool.wasResourcePlayed(R.raw.zzz));
	}

	@Test
	public void musicPlaysAndFollowsTheVolume() {
		List<Integer> blocks = new CopyOnWriteArrayList<>();
		listener = (track, data, format) -> {
			int peak = 0;
			for (int i = 0; i + 1 < data.length; i += 2)
				peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | data[i + 1] << 8)));
			blocks.add(peak);
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		host = new GameHost(480, 320).start();

		// the title tune starts the player, and its PCM reaches the AudioTrack
		assertTrue("player", host.until(() -> Hardware.player != null && Hardware.player.isAlive(), 150));
		PlayerThread player = Hardware.player;
		// maxPeak looks only at blocks written after this call, so 20 fresh blocks must reach
		// above 1000 out of 32767.
		assertTrue("sound", maxPeak(blocks, 20) > 1000);

		// the music slider: below 10 is silence, above 90 full volume
		PVEFC.volumeseekbar.setProgress(5);
		assertEquals(0f, Settings.mMusicVolume, 0f);
		assertEquals(0, maxPeak(blocks, 20));
		PVEFC.volumeseekbar.setProgress(95);
		assertEquals(1f, Settings.mMusicVolume, 0f);
		assertTrue(maxPeak(blocks, 20) > 1000);

		// command 44 sets the engine's volume (of 255) times the music volume: 0 is silence, and at
		// 16 no sample can pass 16/255 of full scale
		int bound = 32768 * 16 / 255;
		engine(GameThread.PALIB_CMD_SNDSETVOLUME, 0);
		assertEquals(0, maxPeak(blocks, 20));
		engine(GameThread.PALIB_CMD_SNDSETVOLUME, 16);
		int quiet = maxPeak(blocks, 40);
		assertTrue("quiet " + quiet, quiet > 0 && quiet <= bound);

		// the room's tune while the title tune plays: the player goes on, at the music volume again
		engine(GameThread.PALIB_CMD_LOADPLAYMOD, 15);
		int loud = maxPeak(blocks, 40);
		assertTrue("loud " + loud, loud > bound);

		// onPause ends the player thread
		host.finish();
		assertFalse(player.isAlive());
		assertNull(Hardware.player);
	}

	/** Skips two blocks (rendered before a change), then returns the peak of the next n. */
	private int maxPeak(List<Integer> blocks, int n) {
		// Example: with 50 blocks recorded and n 20, the wait runs until 72 exist and the peak is
		// taken over indices 52 to 71. Skipping two leaves out blocks that may still be at the old
		// volume.
		int from = blocks.size() + 2;
		assertTrue("blocks", host.until(() -> blocks.size() >= from + n, 300));
		int peak = 0;
		for (int i = from; i < from + n; i++) peak = Math.max(peak, blocks.get(i));
		return peak;
	}
}
