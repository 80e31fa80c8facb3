/*
 * Runs the frame loop that drives Hardware's sprites and backgrounds and draws them to the panel's
 * surface while _run stays true. Each pass processes pending Hardware requests, updates active
 * sprites, ticks GameThread's VBL, hands a turn to the player or dispatcher, throttles to
 * FORCE_FPS_MIN_TIME, then locks the canvas and draws layers from priority 3 down to 0 followed by
 * menus, text, message box, stats and fades. The panel calls setScale and setRect before start.
 * Pausing, closing and setRunning(false) all just clear _run, so the loop exits after the current
 * pass and, being a Thread, it cannot be started again.
 */
package com.rennevan.pvefc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.examples.modplayer.PlayerThread;

    class PVEFCThread extends Thread {

    private SurfaceHolder _surfaceHolder;
    private PVEFCPanel _panel;
    /**
     * Volatile because other threads change it while run() reads it on every pass.
     */
    private volatile boolean _run = false;
    private boolean hudtoggle = false;
    private boolean scrolling = false;
    private final int SCROLL_DELAY = 17;
	private Bitmap imgbit;
	private Rect DSRect;
	private int offset, deltaoffset;
	private Context cont;
	private int screenwidth;
	private int screenheight;
	public float ScaleX;
	public float ScaleY;
	Credits creds;
	private int bg_ticker;
	/**
	 * True from construction; the panel clears it after stopping this thread so that it builds a
	 * replacement instead of reusing this one.
	 */
	public boolean mThreadValid;
	/**
	 * Taken once per pass and given to every sprite update and to the credits, so one frame shares
	 * one timestamp.
	 */
	private long mTimer;

    public PVEFCThread(SurfaceHolder surfaceHolder, PVEFCPanel panel, Context nCont) {
        _surfaceHolder = surfaceHolder;
        _panel = panel;
		creds = new Credits( panel.getContext() );
		mThreadValid = true;
		DSRect = new Rect();
		offset = 0;
		deltaoffset = 1;
    }
    
    /**
     * Has the same effect as closeThread and setRunning(false); unpauseThread only resumes the
     * loop if it has not already exited.
     */
    public void pauseThread()
    {
    	_run = false;
    }
    
    public void unpauseThread()
    {
    	_run = true;
    }
    
    public void closeThread()
    {
    	_run = false;
    }

	public void setTileLayer() {
	}
	
	public void setScale(float sx, float sy) {
		Log.i("PVEFCThread", "Scaling to "+sx+","+sy);
		ScaleX = sx;
		ScaleY = sy;
	}
	
	/**
	 * Sets the drawn area to (0,0)-(wid,hi) and the width that a sprite's X must stay below to be
	 * drawn.
	 */
	public void setRect(int wid, int hi) {
		screenwidth = wid;
		screenheight = hi;
		DSRect.left = 0;
		DSRect.top = 0;
		DSRect.right = wid;
		DSRect.bottom = hi;
    	//set Panel dimensions
    	creds.InitDimensions( wid, hi );
	}

	/**
	 * Shifts the rect by (x,y) and keeps the size from setRect; e.g. width 800 and x 16 give left
	 * 16, right 816. Before setRect the size is 0.
	 */
	public void ANDScrollBgXY( int x , int y ) {
		DSRect.left = x;
		DSRect.top = y;
		DSRect.right = screenwidth + x;
		DSRect.bottom = screenheight + y;
	}
	
    public void setRunning(boolean run) {
        _run = run;
    }
    
    public boolean checkRunning() {
        return _run;
    }
    
    public void startOK() {
    	scrolling = true;
    }

    @Override
    public void run() {
        //to keep track of current time + framestart
        long FrameStart = 0;
        //to reduce CPU clock race
        long ToSleep = 0;
        int drawcnt = 0;
        long drawsum = 0;
	    while (_run) {
	        Canvas c = null;
	    	mTimer = System.currentTimeMillis();
	    	try {
//FRAME START
	    		//listen for requests for DS hardware
			    	Hardware.ProcessRequest();
	    			// Hardware.Sprites must hold NUM_SPRITES non-null entries; inactive ones are skipped.
	    			for( int i = 0; i < Hardware.NUM_SPRITES; ++i ) {
		    			//do animations etc
	    				AnimatedSprite CurrSpr = Hardware.Sprites[i];
		    			// Inactive slots are skipped, and every active sprite gets the same
		    			// mTimer.
		    			if( CurrSpr.mActive )
		    				CurrSpr.Update( mTimer );
		    		}
		        
	            //do vbl
		        if( GameThread.pecvoy_inited )
			        GameThread.VBLTick(true);
			    
			    //let the next thread get going if waiting
				if( Hardware.player != null && PlayerThread.WANT_TO_GETDATA )
		        {
		        	// One hand-off per pass: the player goes before the dispatcher, and with
		        	// neither waiting the loop sleeps 1 ms instead of spinning.
		        	Hardware.player.AllowRequest();
		        }
		        else if( PVEFC.WANT_TO_DISPATCH == true ) {
		        	_panel.par_act.AllowRequest();
		        }
		        else {
					SystemClock.sleep(1);
				}
			    
		        //frame rate throttling
		        if( PVEFCPanel.FORCE_30FPS == true )
				{
					// On the first pass FrameStart is 0, so ToSleep is hugely negative and no
					// sleep happens.
					ToSleep = PVEFCPanel.FORCE_FPS_MIN_TIME - ( System.currentTimeMillis() - FrameStart );
					if( ToSleep > 0 )
						SystemClock.sleep( ToSleep );
				}
				
				// Checked again after the first wait: with FORCE_FPS_MIN_TIME at 10 and 4 ms
				// elapsed, the sleep above waits 6, so here ToSleep is at most 0 and nothing more
				// is slept.
				ToSleep = PVEFCPanel.FORCE_FPS_MIN_TIME - ( System.currentTimeMillis() - FrameStart );
				if( ToSleep > 0 )
					SystemClock.sleep( ToSleep );
				// Taken after the sleeps and before drawing, so the next pass's wait counts the
				// draw time.
				FrameStart = System.currentTimeMillis();
//LOCK
					c = _surfaceHolder.lockCanvas(null);
	
//LOCK WITH SYNCHRO
				    // lockCanvas gives null while the surface is not ready; that frame is not drawn.
				    if( c != null ) synchronized (_surfaceHolder) {
	//PREPARE TO DRAW
				    bg_ticker++;
				    if( bg_ticker > 50 )
				    	bg_ticker = 0;
			    long drawstart = System.currentTimeMillis();
			    	// Bgs[3] is drawn first so later layers paint over it; each priority's sprites
			    	// follow their background, from the last slot to the first, so lower indices
			    	// end on top.
			    	Hardware.Bgs[3].Draw( c );
				    //draw order: backgrounds and sprites from priority 3 down to 0
			    			for( int i = Hardware.NUM_SPRITES - 1; i >= 0; --i ) {
				    			AnimatedSprite CurrSpr = Hardware.Sprites[i];
				    			// A sprite at or past screenwidth is skipped, e.g. with width 800
				    			// a sprite at x 800 is not drawn.
				    			if( CurrSpr.mActive && CurrSpr.mPriority == 3 && CurrSpr.mXPos < screenwidth )
				    				CurrSpr.draw( c );
				    		}
			    			
			    			Hardware.Bgs[2].Draw( c );
				    			for( int i = Hardware.NUM_SPRITES - 1; i >= 0; --i ) {
					    			AnimatedSprite CurrSpr = Hardware.Sprites[i];
					    			if( CurrSpr.mActive && CurrSpr.mPriority == 2 && CurrSpr.mXPos < screenwidth )
					    				CurrSpr.draw( c );
					    		}
				    		//TYPE32X24 is drawn only while the map is on and no menu is shown
				    		if( Hardware.Bgs[1].mTiledType != Background.TYPE32X24 || ( Hardware.Bgs[1].mTiledType == Background.TYPE32X24 && _panel.mapon && Hardware.mMenuOn == false ) )
				    			Hardware.Bgs[1].Draw( c );
				    		for( int i = Hardware.NUM_SPRITES - 1; i >= 0; --i ) {
				    			AnimatedSprite CurrSpr = Hardware.Sprites[i];
				    			if( CurrSpr.mActive && CurrSpr.mPriority == 1 && CurrSpr.mXPos < screenwidth )
				    				CurrSpr.draw( c );
				    		}
							Hardware.Bgs[0].Draw( c );
				    		//the HUD dot resources are hidden while the map is off
				    		for( int i = Hardware.NUM_SPRITES - 1; i >= 0; --i ) {
				    			AnimatedSprite CurrSpr = Hardware.Sprites[i];
				    			// With the map off, priority-0 sprites whose mEngineResID lies
				    			// from HW_HERO_HUD_INDEX to HW_EXIT_HUD_INDEX inclusive are
				    			// skipped.
				    			if( CurrSpr.mActive && CurrSpr.mPriority == 0 && CurrSpr.mXPos < screenwidth &&
				    					( _panel.mapon || CurrSpr.mEngineResID < Hardware.HW_HERO_HUD_INDEX || CurrSpr.mEngineResID > Hardware.HW_EXIT_HUD_INDEX )  )
				    				CurrSpr.draw( c );
				    		}
					    	if( Hardware.MERGE_HUD_BGS == false && _panel.mapon == true )
					    	{
					    		Hardware.HUDdotsbg.Draw( c );
					    	}
			    			Hardware.DrawMenuBgs( c );
					    	Hardware.DrawText( c );
					    	if( Hardware.MessageOn == true && Hardware.mMenuOn == false )
					    	{
						    	// The 8-pixel upward shift applies only to the message box and its
						    	// lines; restore runs under the same test so save and restore stay
						    	// paired.
						    	if( PVEFC.GALAXYDEVICE == false && PVEFC.HANDHELD_CONTROL_SCHEME == PVEFC.HANDHELD_CONTROL_SCHEME_1  )
						    	{
						    		c.save();
						    		c.translate( 0, -8 );
						    	}
					    		Hardware.MessageBg.Draw( c );
							    if( Hardware.MessageTextPaint != null )
							    {
							    		//line 1
									if( Hardware.MessageLines[0] != null )
										c.drawText( Hardware.MessageLines[0], 64.0f * ScaleX, 168.0f * ScaleY - 4.0f, Hardware.MessageTextPaint );
							    		//line 2
									if( Hardware.MessageLines[1] != null )
										c.drawText( Hardware.MessageLines[1], 64.0f * ScaleX, 179 * ScaleY - 4.0f, Hardware.MessageTextPaint );
							    		//line 3
									if( Hardware.MessageLines[2] != null )
										c.drawText( Hardware.MessageLines[2], 64.0f * ScaleX, 190 * ScaleY - 4.0f, Hardware.MessageTextPaint );
							    }
						    	if( PVEFC.GALAXYDEVICE == false && PVEFC.HANDHELD_CONTROL_SCHEME == PVEFC.HANDHELD_CONTROL_SCHEME_1  )
						    	{
						    		c.restore();
						    	}
					    	}
					    	// These overlays come last so they cover the scene, with the fade
					    	// drawn over everything.
					    	Hardware.DrawStats( c );
					    	Hardware.DrawCrowComment( c );
		    				creds.DrawCreditsText( c, mTimer, 0 );
				    		Hardware.DrawBrightness( c );
				    		if( Hardware.FadeOn )
				    			Hardware.DrawFade(c);
					    drawsum += System.currentTimeMillis() - drawstart;
				    	// drawsum adds up draw milliseconds, and both counters reset after 500
				    	// drawn frames.
				    	if( ++drawcnt >= 500 )
				    	{
				    		drawcnt = 0;
				    		drawsum = 0;
				    	}
			    		}
//UNLOCK WITH SYNCHRO FINISH
	        	}
	        	finally {
	        		// Posting in finally releases the canvas even if a draw call throws; a null
	        		// canvas was never locked, so it is not posted.
	        		if( c != null ) {
	        			_surfaceHolder.unlockCanvasAndPost(c);
	        		}
	        	}
			    //done after the canvas is unlocked
				if( GameThread.pecvoy_inited )
	        		GameThread.VBLTick( false );

				// A second hand-off after the frame is posted gives a waiting thread two chances
				// per pass.
				if( Hardware.player != null && PlayerThread.WANT_TO_GETDATA )
		        {
		        	Hardware.player.AllowRequest();
		        }
		        else if( PVEFC.WANT_TO_DISPATCH == true ) {
		        	_panel.par_act.AllowRequest();
		        }
		        else {
					SystemClock.sleep(1);
				}
				
	    }
        }
    }
