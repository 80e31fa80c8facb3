/*
 * Loads every raw sound in sfx_res_ids into one SoundPool and plays them by the engine's sound
 * number. sSoundIDs holds the pool ID for each table index. InitSFX must run before any sound is
 * heard; until then playSound returns silently. Each play reads the current Settings.mSFXVolume,
 * so a volume change applies to the next sound.
 */
package com.rennevan.pvefc;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The game's sound effects. The index into sfx_res_ids is the engine's sound number.
 */
public class SFX {

	/**
	 * Order matters: the engine plays a sound by its position in this table, so inserting or
	 * moving an entry shifts every sound after it.
	 */
	public static final int[] sfx_res_ids = {
		R.raw.beadbell, R.raw.bleep, R.raw.bless_failure, R.raw.bless_success, R.raw.bomb,
		R.raw.boxman_att, R.raw.breath, R.raw.catapult_att, R.raw.catapult_melee_att, R.raw.chirp,
		R.raw.creepy, R.raw.drop, R.raw.eating, R.raw.equip, R.raw.eviloba_att,
		R.raw.ghost_att, R.raw.grumble, R.raw.gust, R.raw.healthup, R.raw.heaven_weapon,
		R.raw.hiss, R.raw.hit, R.raw.hornet_att, R.raw.hornet_spec_att, R.raw.hungry,
		R.raw.levelup_small, R.raw.loft, R.raw.magnetic_att, R.raw.maskboy_att, R.raw.maskboy_unmask_att,
		R.raw.meanoba_att, R.raw.monster_levelup, R.raw.nop, R.raw.nosferatu_att, R.raw.nosferatu_spec_att,
		R.raw.openscroll, R.raw.outcast_att, R.raw.owl_att, R.raw.owl_screech, R.raw.pickup,
		R.raw.pink_att, R.raw.pop, R.raw.powerup, R.raw.pummel, R.raw.reading,
		R.raw.shiny_att, R.raw.sick, R.raw.sort, R.raw.sparksnd, R.raw.tear,
		R.raw.tether, R.raw.viperhiss, R.raw.vwoop, R.raw.vwoop_reverse, R.raw.warp,
		R.raw.whiff, R.raw.whitenoise, R.raw.whoosh, R.raw.woohoo, R.raw.yukionna_att,
		R.raw.yyosh, R.raw.zzz,
	};

	private static SoundPool sPool;
	/**
	 * Sized once from the table and kept parallel to it: entry i is the pool ID that InitSFX got
	 * back for sfx_res_ids[i].
	 */
	private static int[] sSoundIDs = new int[sfx_res_ids.length];

	public SFX() {
	}

	public void InitSFX(Context cont) {
		// Calling InitSFX again releases the old pool and its samples. The loop below then reloads
		// every ID, so none of the old IDs stay in use.
		if(sPool != null) sPool.release();
		// At most 4 sounds play at once, on the music stream.
		sPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		for(int i = 0; i < sfx_res_ids.length; i++) {
			sSoundIDs[i] = sPool.load(cont, sfx_res_ids[i], 1);
		}
	}

	public static void playSound(int num) {
		// Out-of-range numbers, and calls made before InitSFX, are ignored instead of throwing.
		if(sPool == null || num < 0 || num >= sfx_res_ids.length) return;
		// The same volume goes to both the left and right channels, with priority 1, no looping
		// and normal speed (rate 1.0).
		sPool.play(sSoundIDs[num], Settings.mSFXVolume, Settings.mSFXVolume, 1, 0, 1.0f);
	}
}
