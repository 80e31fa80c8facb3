/*
 * Keeps the two volumes in static fields that other code reads directly, for example
 * SFX.playSound. The file holds two floats, music first and then effects (8 bytes). The write and
 * read methods must keep that order. The caller opens and closes the streams.
 */
package com.rennevan.pvefc;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The music and sound-effect volumes (0..1), kept in the app-private file jsettings.
 */
public class Settings {

	public static float mMusicVolume;
	public static float mSFXVolume;

	/**
	 * Because the fields are static, constructing a Settings resets the volumes every other class
	 * sees to 0.7.
	 */
	public Settings() {
		mMusicVolume = 0.7f;
		mSFXVolume = 0.7f;
	}

	public void writeSettingsToFile(DataOutputStream out) {
		try {
			out.writeFloat(mMusicVolume);
			out.writeFloat(mSFXVolume);
		} catch (IOException e) {
			Log.e("SETTINGS", "Can't write settings: " + e);
		}
	}

	// A short or damaged file leaves the volumes as they were.
	public void readSettingsFromFile(DataInputStream in) {
		try {
			// Both floats are read into locals before either field is assigned. A file that ends
			// after the first float therefore changes neither volume. Values that are read are not
			// clamped to 0..1.
			float music = in.readFloat();
			float sfx = in.readFloat();
			mMusicVolume = music;
			mSFXVolume = sfx;
		} catch (IOException e) {
			Log.e("SETTINGS", "Can't read settings: " + e);
		}
	}
}
