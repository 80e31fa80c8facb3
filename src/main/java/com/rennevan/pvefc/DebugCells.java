package com.rennevan.pvefc;

import android.app.Activity;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
* Makes sure the given debug/save file exists, creating a zero-filled one if it doesn't.
*/
public class DebugCells
{
	private static final String LOGPREFIX = "DEBUGCELLS";
	
	private FileInputStream fin = null; private FileOutputStream fout = null;
	private byte[] createbuffer = null;
	
	/**
	 * These are static, so each new instance replaces the activity and file name for all
	 * instances.
	 */
	private static Activity sParAct = null;
	
	private static String sFileName;
	
	public DebugCells(Activity act, String filename)
	{
		sParAct = act;
		sFileName = filename;
    	CreateDebugFile(sFileName);
	}
	
	private void CreateDebugFile(String name)
	{
		// Loops until the file opens or is created. Failed creates give up after more than 10
		// tries.
		boolean keeptrying = true; int trycnt = 0;
		while (keeptrying)
		{
			++trycnt;
			try
			{
				fin = sParAct.openFileInput(name);
		    	keeptrying = false;
			}
			catch (FileNotFoundException e)
			{
				//file missing: create it filled with zeros
				if (createbuffer==null)
				{
					createbuffer = new byte[768];
					for (int i=0;i<createbuffer.length;i++)
						createbuffer[i] = 0;
				}
				// Only savestate.sav gets the marker bytes. Other files get zeros, reset here
				// because the buffer is kept across retries.
				if (name.equals("savestate.sav")) // save files start with a marker
				{
					createbuffer[0] = 68;
					createbuffer[1] = 85;
					createbuffer[2] = 77;
				}
				else
				{
					createbuffer[0] = 0;
					createbuffer[1] = 0;
					createbuffer[2] = 0;
				}
				try
				{
					// MODE_PRIVATE replaces any existing file.
					fout = sParAct.openFileOutput(name, Activity.MODE_PRIVATE);
					DataOutputStream fdataout = new DataOutputStream(fout);
					try
					{
						fdataout.write(createbuffer);
					}
					catch (IOException e2)
					{
						e2.printStackTrace();
						// no truncated file is left to pass as a good one; the next run creates it again
						sParAct.deleteFile(name);
					}
					try
					{
						fdataout.close();
						keeptrying = false;
					}
					catch (IOException closeException)
					{
				    	closeException.printStackTrace();
				    	if (trycnt > 10) keeptrying = false;
					}
				}
				catch (FileNotFoundException e1)
				{
					//this should never be thrown unless no write permission
				    Log.e(LOGPREFIX, "Can't create file:" + name);
				    if (trycnt > 10) keeptrying = false;
				}
			}
		}
		// fin is null when the file had to be created, since it is not reopened.
		if ((fin != null))
		{
			try
			{
				fin.close();
		    	Log.v(LOGPREFIX, "Closed debug file! " + name);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
