/*
 * Checks a stored tag against a set of expected MD5 hashes and shows a blocking dialog when none
 * of them matches. load builds the expected hashes from fixed strings and consecutive day numbers,
 * then reads the tag from shared preferences; on first run it computes the tag from today's year
 * and day of year and stores it. The result ends up in VLD, and the dialog's button finishes the
 * activity that was passed in.
 */
package com.rennevan.pvefc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Genki {
	public static final String LOGPREFIX = "GNKI";
	
	private static String Uchuu = "ikng";
	private static String Densha = "irma";
	
	public static final boolean LGP = false;
	public static final boolean DT = true;
	
	/**
	 * Set by load from the calendar at the time of the call.
	 */
	private static int SAVE_DOY;
	private static int SAVE_YEAR;
	
	// Number of keys to check against
	private static final int NUM = 5;
	
	// default tag if no previous prefs
	public static final String NOT = "NOT";
	
	/**
	 * TGS entry i is hashed from toshi and the day number nichi + i, so the NUM entries cover
	 * consecutive days.
	 */
	private static final int toshi = 2012;
	private static final int nichi = 21;
	
	private static Calendar sCalendar;
	private static SharedPreferences sConfig;
	
	public static final String SHARED_PREFS_NAME = "GNKIPrefs";
	
	// name of the HASHED tag line
	public static final String PREFS_NAME="GNKITG";
	
	private static final String [] TGSHSH = {"blahblah",
											 "blahblah",
											 "blahblah",
											 "blahblah",
											 "blahblah"};
	
	// Built these after the fact so they are actual md5 hashes
	private static String [] TGS;
	
	// Valid hash detected, confirmed 
	public static boolean VLD=false;
	
	// Context for the problem dialog
	public static Context sCont;
	
	/**
	 * Hashes the input's default-charset bytes and returns lowercase hex. BigInteger drops leading
	 * zero digits, so the result is left-padded to 32 characters: a digest starting with 0x0a
	 * prints 31 digits and gets one "0". Returns null if MD5 is unavailable.
	 */
	public static String getMd5Hash(String input) {
		   try {
		      MessageDigest md = MessageDigest.getInstance("MD5");
		      byte[] messageDigest = md.digest(input.getBytes());
		      BigInteger number = new BigInteger(1,messageDigest);
		      String md5 = number.toString(16);
		 
		      while (md5.length() < 32)
		         md5 = "0" + md5;
		 
		      return md5;
		   } catch (NoSuchAlgorithmException e) {
			  Log.e(LOGPREFIX, e.getMessage());
		      return null;
		   }
		}
	
	public static boolean load(Context cont) {
		boolean v = false;
		int i;

		 
		// Rebuilt on every call, so TGS is valid only after load has run.
		TGS = new String[NUM];
		 for(i = 0; i < NUM; i++) {
			 TGS[i] = getMd5Hash(Uchuu+Integer.toString(toshi)+Integer.toString(nichi+i)+Densha);
		 }
		 
		sCalendar = Calendar.getInstance();
		
		SAVE_YEAR = sCalendar.get(Calendar.YEAR); // current year
		SAVE_DOY = sCalendar.get(Calendar.DAY_OF_YEAR); // current day
		
		sConfig = cont.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		String tg = sConfig.getString(PREFS_NAME, NOT);
		
		// Only a missing preference is replaced; a stored tag is never recomputed on later runs.
		if(tg.equals(NOT)) {
			tg = getMd5Hash(Uchuu+Integer.toString(SAVE_YEAR)+Integer.toString(SAVE_DOY)+Densha);
			
			 SharedPreferences prefs = cont.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = prefs.edit();

			    editor.putString(Genki.PREFS_NAME,tg); 

			    // commit writes the preference synchronously before the check below.
			    editor.commit();
		}
		
		// Any match is enough; the loop checks all entries without stopping at the first.
		for(i = 0; i < NUM; i++) {
			if(tg.equals(TGS[i])) {
				v = true;
			}
		}
		
		if(v == false) {
			BuildDialog(cont);
		}
		VLD = v;
		return(v);
	}
	
	private static void BuildDialog(Context cont) {
		// Kept so the click listener can finish it; the cast below requires cont to be an
		// Activity, or the click throws ClassCastException.
		sCont = cont;
		new AlertDialog.Builder(cont).setTitle("Found a Problem")
	    .setMessage("This app doesn't seem to be "+
	    			"installed from the Market or website...\n")
	    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    dialog.dismiss();
	                    ((Activity) Genki.sCont).finish();
	                }
	              }).show();
	}
	
}
