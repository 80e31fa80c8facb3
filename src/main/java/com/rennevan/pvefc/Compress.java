/*
 * Packs files from the app's private file storage into one zip, written either to a
 * FileOutputStream passed in or to a new file at a given path. zip() opens each named file through
 * the shared static Context and copies it in 2048-byte chunks into an entry of its own.
 */
package com.rennevan.pvefc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	  private static final int BUFFER = 2048;
	  private boolean ALREADY_HAVE_OUTFILE=false;

	  private String[] _files;
	  private String _zipFile;
	  private FileOutputStream _outstream;
	  /**
	   * Static, so only the Context constructor sets it and all instances share it; the path
	   * constructor relies on an earlier call having set it.
	   */
	  private static Context sCont;
	  
	  public Compress(Context cont,String[] files, FileOutputStream outstream) {
	    _files = files;
	    _outstream=outstream;
	    sCont=cont;
	    
	    ALREADY_HAVE_OUTFILE=true;
	  }
	  
	  public Compress(String[] files, String zipFile) {
	    _files = files;
	    _zipFile = zipFile;
	  }

	  /**
	   * Any exception is only printed, and the files after the failing one are not added. Closing
	   * the ZipOutputStream also closes the stream it wraps, including one passed in.
	   */
	  public void zip() {
	    try  {
	      BufferedInputStream origin = null;
	      ZipOutputStream out;
	      
	      if(ALREADY_HAVE_OUTFILE==false){
	    	  FileOutputStream dest = new 
	    	    FileOutputStream(_zipFile);
	    	  out = new ZipOutputStream(new BufferedOutputStream(dest));
	      } else {
	    	  out = new ZipOutputStream(_outstream);
	      }
	      
	      byte data[] = new byte[BUFFER];

	      for(int i = 0; i < _files.length; i++) {
	        Log.v("Compress", "Adding: " + _files[i]);
	        FileInputStream fi = sCont.openFileInput(_files[i]);
	        origin = new BufferedInputStream(fi, BUFFER);

	        // Each entry is named by the text after the last '/', so the zip holds no folders.
	        ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
	        out.putNextEntry(entry);
	        int count;

	        while ((count = origin.read(data, 0, BUFFER)) != -1) {
	          out.write(data, 0, count);
	        }
	        origin.close();
	      }
	      out.close();
	    } catch(Exception e) {
	      e.printStackTrace();
	    }
	  }
}
