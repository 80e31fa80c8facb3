package com.rennevan.pvefc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Surface view that owns the render thread and, once the surface size is known, starts both it and
 * PVEFC.gameThread.
 */
public class PVEFCPanel extends SurfaceView implements SurfaceHolder.Callback {
	//For parent callback
	public PVEFC par_act;
	
	/**
	 * Base resolution that drawing is scaled from. For example, a 1024x768 surface gives ScaleX =
	 * ScaleY = 4.0.
	 */
	public static final float DSBASEWIDTH = 256.0f;
	public static final float DSBASEHEIGHT = 192.0f;
	
	int mWidth;
	int mHeight;
	
	public static int FPS;
	/* some extra DSE options */
	public static final boolean SKIP_COLOR_FILL = true;
	
    public static long mFrameCount, mLastFrameTime;
    public static long sAvgFrameTime;
    public static long sThisFrameStartTime;
    public static final boolean REPORT_DRAW_TIME = true;
    public static final boolean FORCE_30FPS = true;
    public static final boolean DRAW_FRAME_RATE = true;
    public static final boolean SHOW_FRAME_RATE = false;
    public static long FORCE_FPS_MIN_TIME = 10;
    public static int SLOWER_FPS_SLEEP_TIME = 10;
    public static boolean THIRTY_FPS = true;
    public static final long SIXTYFPS = 16;
    public static long mFramePeriod = 1000 / 50;
    public static final boolean HANDLE_PRIORITIES = true;

	//whether the map layer is shown
	public boolean mapon = true;
	protected final int PIClist[] = {  };
	protected static final int NUM_PICS = 4;

////paints
	//FPS counter paint
	public static Paint FPSPaint = new Paint();
	public static StringBuffer FPSStrBuff = new StringBuffer(32);
	public static char FPSchars[] = new char[32];
	public static final String FPS50 = new String("50FPS");
	public static final String FPS30 = new String("30FPS");
	public static final String RGBTXT = new String("RGB565");
	public static String ReqFPS;
	
	protected static Random RandGen = new Random();
	
	//lock shared by surfaceChanged() and the wake timer
	public static Object sWAKElock = new Object();
	
	WebView webview;
	Picture pict;
	public static final boolean TEST_WEBVIEW = false;
	public static final boolean USE_SMOOTH_CREDITS = false;

    @Override
    public void onDraw( Canvas canvas ) {
    	// Color.alpha(10) is 0, so this fills with a fully transparent colour.
    	canvas.drawColor( Color.alpha( 10 ) );
    }
    
	public boolean ToggleMap()
	{
		mapon = !mapon;
		return mapon;
	}

	private PVEFCThread _thread;
	private Context parent_context;

    public PVEFCPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        parent_context = context;
        _thread = new PVEFCThread(getHolder(), this, parent_context);
    }
    
    /**
     * Stops the loop, then waits for the thread to end. The thread is marked invalid because a
     * finished Thread cannot be started again, so the next surface change or unpause builds a new
     * one.
     */
    public void closePanel()
    {
        //cleanly close thread
    	_thread.closeThread();
        // An interrupt is swallowed and join() retried, so this returns only once the thread has
        // ended.
        boolean retry = true;
        while( retry ) {
            try {
                _thread.join();
                Log.i("PVEFCPanel", "thread join()ed");
                retry = false;
            } catch (InterruptedException e) {
            }
        }
        //set thread as being invalid for recreation
        _thread.mThreadValid = false;
    }
    
    public void pausePanel()
    {
    	_thread.pauseThread();
    	// The paused loop ends and a finished Thread cannot run again, so unpausePanel replaces it.
    	_thread.mThreadValid = false;
    }
    
    public void unpausePanel()
    {
    	// The only label is default, so every thread state takes the same path.
    	switch( _thread.getState() )
    	{
    	default:
    		//if still valid resume it, otherwise recreate it
    		if( _thread.mThreadValid )
    		{
    			_thread.unpauseThread();
    		}
    		else
    		{
    	        // The replacement starts here at the current size; surfaceChanged() or
    	        // FAKEsurfaceChanged() leave an already started thread running.
    	        _thread = new PVEFCThread(getHolder(), this, parent_context);
    	        _thread.setScale(mWidth/DSBASEWIDTH,mHeight/DSBASEHEIGHT);
    	        _thread.setRect( mWidth, mHeight );
    	        _thread.setRunning(true);
    	        _thread.start();
    		}
    		break;
    	}
    }
    
    public void setParentAct( PVEFC pact ) {
    	par_act = pact;
    }
    
    public void setSFXTrack( AudioTrack thetrack ) {
    }
    
    /**
     * Only sets the render thread's scrolling flag.
     */
    public void OpenRandomTile()
    {
    	if( _thread != null )
    	{
    		_thread.startOK();
    	}
    }
	
    /* Callback invoked when the surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	      // Holding sWAKElock keeps this and the wake task's check-and-start from running at once,
	      // so the render thread is not started from both.
	      synchronized( sWAKElock ) {
	      mWidth = getWidth();
	      mHeight = getHeight();
	      Log.i("PVEFCPanel", "surfaceChanged() called");
			//if I did go away, recreate
	        if( _thread.mThreadValid == false )
	        {
	        	Log.i("PVEFCPanel", "old thread invalid making NEW THREAD");
	            _thread = new PVEFCThread(getHolder(), this, parent_context);
	        }
		      Log.i("PVEFCPanel", "width="+mWidth+" height="+mHeight);
		      // The scale is per axis. An 800x480 surface gives 3.125 by 2.5, so the aspect ratio
		      // is not kept.
		      _thread.setScale(mWidth/DSBASEWIDTH,mHeight/DSBASEHEIGHT);
		      _thread.setRect( mWidth, mHeight );
		     // newThreads() must run before PVEFC.gameThread.start() below, or that call has no
		     // thread to start.
		     if( PVEFC.gameThread == null )
		     {
					par_act.newThreads();
		     }
	         
	      //now would be the point where the BG-Spec is known
	      Hardware.GetBgsSprites( mWidth, mHeight );
		  par_act.SetDimensions( mWidth, mHeight );
		      _thread.setRunning(true);
		      // Thread.start() is allowed once per Thread object, so a thread already started
		      // (surfaceChanged again for the same surface) is left running.
		      if( _thread.getState() == Thread.State.NEW )
		    	  _thread.start();

		  par_act.SetupImgDpad();

		  if( PVEFC.gameThread.getState() == Thread.State.NEW )
			  PVEFC.gameThread.start();
	      }
    }
    
    //after 200ms, force a start of the panel thread if it is not running
    public void WAKEsurface() {
    	// One-shot task, 200 ms after the call, that runs on the Timer's own thread rather than
    	// the UI thread.
    	final Timer t = new Timer();
    	final TimerTask WAKETask = new TimerTask() {
        	
			@Override
        	public void run() {
    	      synchronized( sWAKElock ) {
    	    	  if( _thread != null )
    	    	  {
    	    		  if( !_thread.checkRunning() )
    	    		  {
    	    			  Log.i("PVEFCPanel", "panel thread not running - forcing start now" );
    	    			  FAKEsurfaceChanged();
    	    		  }
    	    		  else
    	    		  {
    	    			  Log.i("PVEFCPanel", "panel thread already running - skipping forced start" );
    	    		  }
    	    	  }
    	      }
    	      // one-shot: ends the Timer's thread
    	      t.cancel();
        	}
    	};
    	
    	t.schedule( WAKETask, 200 );
    }
    

    /* same as surfaceChanged(), without taking the lock */
    public void FAKEsurfaceChanged() {
        mWidth = getWidth();
        mHeight = getHeight();
    	    	Log.i("PVEFCPanel", "FAKEsurfaceChanged() called");
    	        //if I did go away, recreate
    	        if( _thread.mThreadValid == false )
    	        {
    	        	Log.i("PVEFCPanel", "-- old thread invalid making NEW THREAD");
    	            _thread = new PVEFCThread(getHolder(), this, parent_context);
    	        }
    		      Log.i("PVEFCPanel", "-- width="+mWidth+" height="+mHeight);
    		      _thread.setScale(mWidth/DSBASEWIDTH,mHeight/DSBASEHEIGHT);
    		      _thread.setRect( mWidth, mHeight );
  		     if( PVEFC.gameThread == null )
		     {
					par_act.newThreads();
		     }
    	         
    	      //now would be the point where the BG-Spec is known
    	      Hardware.GetBgsSprites( mWidth, mHeight );
    		  par_act.SetDimensions( mWidth, mHeight );
    		      _thread.setRunning(true);
    		      if( _thread.getState() == Thread.State.NEW )
    		    	  _thread.start();

    		  par_act.SetupImgDpad();

    		  if( PVEFC.gameThread.getState() == Thread.State.NEW )
    			  PVEFC.gameThread.start();
    }
    

    public void surfaceCreated(SurfaceHolder holder) {
      mWidth = getWidth();
      mHeight = getHeight();
      Log.i("PVEFCPanel", "surfaceCreated() called");
    }

    /**
     * setRunning(false) lets the loop finish its current frame; join() then waits for that frame
     * to end.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
      // we have to tell thread to shut down & wait for it to finish, or else
      // it might touch the Surface after we return and explode
      Log.i("PVEFCPanel", "surfaceDestroyed() called");
      boolean retry = true;
      _thread.setRunning(false);
      while (retry) {
          try {
              _thread.join();
              retry = false;
          } catch (InterruptedException e) {
          }
      }
          //set thread as being invalid for recreation
          _thread.mThreadValid = false;
    }
}
