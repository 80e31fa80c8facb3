/*
 * Shows a debug screen whose text size scales with the display width, adds an ADVANCE button in
 * the bottom-right corner, and logs the start of a zipped debug log on a background thread.
 * onCreate stores the application context in sCont and the font size in sFontSize before anything
 * reads them. SetTextStuff applies that size, and the background task uses sCont both to find the
 * file and to show toasts. The task logs each newline-terminated line of the data it reads, and it
 * sends any error text through progress updates so a toast can show it on the UI thread.
 */
package com.rennevan.pvefc;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ViewDebugActivity  extends Activity {

	public static final String LOGPREFIX = "VIEWDEBUGACT"; 

	/**
	 * Application context, set in onCreate; the background task uses it to locate the file and to
	 * show toasts, so it must be set before ProcessDebugFile runs.
	 */
	public static Context sCont;
 
	private TextView mInfoText;
	private TextView mFloorText;
 
	private static float sFontSize;
 
	/**
	 * A single read of at most this many bytes is made, so only the first 2048 bytes of a longer
	 * log are shown.
	 */
	public static final int DEBUG_BUFFER = 1024*2; 
 


 
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);

		sCont = getApplicationContext();
 

		// set close to max text size for this screen
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float dev_height = metrics.heightPixels;
		float dev_width = metrics.widthPixels;
		Log.v(LOGPREFIX,"device dimensions from display metrics are " + dev_width + " by " + dev_height);
		// Width divided by 80; e.g. a 1280 px wide display gives 16, which setTextSize treats as
		// scaled pixels.
		sFontSize = dev_width / 80;

		setContentView(R.layout.viewdebug);

		mInfoText = (TextView) findViewById(R.id.debug_info);
		mFloorText = (TextView) findViewById(R.id.debug_floor);

		// Must come after the findViewById calls, since it sizes mInfoText and mFloorText.
		SetTextStuff();
		AddAdvanceButton();
		

		ProcessDebugFile();  
		
	}    	



	private void ProcessDebugFile() {
		new AsyncTask<Void,String,Void>()
		{
			FileInputStream fileInput;
			ZipInputStream zipInput;
			
			@Override
			protected Void doInBackground(Void... params) {
				File zipfile;
				// The file is looked up in the app-specific external files directory; if it can't
				// be opened, the user sees a toast and nothing is read.
				zipfile = new File(sCont.getExternalFilesDir(null),"VTFdebuglog.zip");
				try {
					fileInput = new FileInputStream(zipfile);
				} catch (IOException e) {
		    		String errstr="Error opening " + zipfile;
		    		Log.w("ExternalStorage",errstr, e);
		    		publishProgress(errstr + " - is sdcard mounted??");
		    		return null;
				}
				zipInput = new ZipInputStream(fileInput);			
				ZipEntry zipEntry = null;
				try {
					// Only the first entry in the archive is read. If this throws, zipEntry stays
					// null and the branch below closes both streams and cancels.
					zipEntry = zipInput.getNextEntry();
				} catch (IOException e) {
					e.printStackTrace();
					Log.v(LOGPREFIX, "Couldn't read ZipEntry");
		    		publishProgress("Couldn't read ZipEntry");
				}
				if (zipEntry==null) {
					Log.v(LOGPREFIX, "No ZipEntry in Debug File??");
		    		publishProgress("No ZipEntry in Debug File??");
					try {
						zipInput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						fileInput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Cancelling makes the framework call onCancelled instead of onPostExecute, so
					// the finish message is not logged.
					cancel(true);
					return null;
				}
				byte buffer [] = new byte[DEBUG_BUFFER];
				int bytesread = 0;
				try {
					// One read call may return fewer bytes than requested, or -1 at the end of the
					// entry; the count is only logged.
					bytesread = zipInput.read(buffer, 0, DEBUG_BUFFER);
				} catch (IOException e) {
					e.printStackTrace();
					Log.v(LOGPREFIX,"Couldn't read data from Zip File");
				}
				Log.v(LOGPREFIX,"Read " + bytesread + " bytes from zip file");
				
				// log the buffer contents line by line
				String buffstr = new String(buffer);
				int lastnewpos = 0;
				int newpos = 0;
				
				while ((newpos < DEBUG_BUFFER)) {
					// Each pass logs the text from lastnewpos up to the next newline. Text after
					// the last newline is not logged; e.g. "a\nb\nc" logs a and b.
					newpos = buffstr.indexOf("\n", lastnewpos);
					if (newpos==-1) break;
					String line = buffstr.substring(lastnewpos, newpos);
					Log.v(LOGPREFIX,line);
					lastnewpos=newpos+1;
				}
				
				try {
					zipInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fileInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			// Toasts need the UI thread, so the background read hands its messages on to here.
			@Override
			protected void onProgressUpdate(String... msg) {
				Toast.makeText(sCont, msg[0], 1000).show();
			}

			@Override
		    protected void onPostExecute(Void result) {
				Log.v(LOGPREFIX,"Finished processing debug file!");
			}

	        @Override
	        protected void onCancelled() {
	        }   
				
		}.execute();
	}






	public void SetTextStuff() {
 
		mInfoText.setTextSize(sFontSize);
		mFloorText.setTextSize(sFontSize);
 
	} 


	public void AddAdvanceButton() {

		FrameLayout mainframe = (FrameLayout) findViewById(R.id.debug_main_frame);

		Button tablet_adv = new Button(this);
		FrameLayout.LayoutParams adv_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		tablet_adv.setText("ADVANCE");
		tablet_adv.setTextAppearance(getApplicationContext(),R.style.MenuButtonText);
		tablet_adv.setBackgroundResource(R.drawable.tablet_button_black_right);
		// Pins the button to the bottom-right corner of the frame.
		adv_params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		tablet_adv.setLayoutParams(adv_params);

		
		View.OnTouchListener buttonaction = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false leaves the touch unconsumed, so the button's own press handling
				// still runs.
				return false;
			} 
};

tablet_adv.setOnTouchListener(buttonaction);
mainframe.addView(tablet_adv);

}
	

}
