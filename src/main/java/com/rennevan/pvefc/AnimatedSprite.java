package com.rennevan.pvefc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class AnimatedSprite 
{
	// hardware constants
	
	public static final int BASE_SPRITE_WIDTH = 32;	// base w and h of sprites in native resolution
	public static final boolean HFLIP_SPRITES = true;	// whether or not to use hflip when drawing
	public static final boolean ALLOW_PRESCALED_SPRITES = true;	// whether or not to allow prescaled sprites
	public static final boolean SCALE_SPRITES = false; // whether or not to scale sprites
	
	private Bitmap mAnimation;			// Bitmap with animation on it
	private Rect mSRectangle;
	private Rect mDest;
	private long mFrameTimer;
	private int mCurrentFrame;
	private int mSpriteWidth, mSpriteHeight;
	private int mStartFrame, mEndFrame;
	public int mSpriteRotation;		// 0=none, 0-255=full rotation (note: 255).. in DS format
	private int mFramePeriod;
	public float mScaleX,mScaleY;
	public boolean mActive;
	private int mScaledWidth, mScaledHeight;
	public boolean mHFlip;
	public int mSpriteScale;	// 0=no scale, else scale 0-255 where 128 is unity.. in DS format
	private boolean mPreScaled;
	private Paint animPaint;
	public int mPriority;
	public int mEngineResID;	// id for this spr from engine
	public int mXPos,mYPos;
	
		public AnimatedSprite()
		{
			mSRectangle=new Rect(0,0,0,0);
			mDest=new Rect(0,0,0,0);
			mFrameTimer=0;
			mCurrentFrame=0;
			mXPos=0;mYPos=0;
			mActive=false;
			mHFlip=false;
			mSpriteRotation=0;
			mSpriteScale=0;
			mPreScaled=false;
			this.animPaint=null;
		}
	
		public AnimatedSprite(float scalex,float scaley)
		{
			mSRectangle=new Rect(0,0,0,0);
			mDest=new Rect(0,0,0,0);
			mFrameTimer=0;
			mCurrentFrame=0;
			mXPos=0;mYPos=0;
			mScaleX=scalex;mScaleY=scaley;
			mActive=false;
			mHFlip=false;
			mSpriteRotation=0;
			mSpriteScale=0;
			this.animPaint=null;
		}
	
		public void Initialize(Bitmap theBitmap, int theStartFrame, int theEndFrame, int theFPS,int engine_res_id)
		{
			mAnimation=theBitmap;
			mEngineResID=engine_res_id;
			
			// find out what width the BASE image is
			mSpriteWidth=mAnimation.getWidth();
			if (Hardware.LOGGING) Log.i("ANIMATEDSPRITE","INIT: width is "+mSpriteWidth+" pixels");
			
			if (Hardware.LOGGING) Log.i("ANIMATEDSPRITE","scalex,y are "+mScaleX+","+mScaleY);
			
			// calculate scaled dimensions
			mSpriteHeight=mSpriteWidth;			// square sprites
			
			
			mSRectangle.top=0;mSRectangle.bottom=mSpriteHeight;
			mSRectangle.left=0;mSRectangle.right=mSpriteWidth;
					

			// Stores the frame period in milliseconds, e.g. 20 fps gives 50 ms; a rate of 0 throws
			// ArithmeticException and rates above 1000 give 0.
			mFramePeriod= 1000/ theFPS;
			mStartFrame=theStartFrame;
			mEndFrame=theEndFrame;
			mCurrentFrame=mStartFrame;
			mActive=true;
			
			// 52-pixel art is drawn at its own size while the screen scale is at most 1.625;
			// larger scales shrink the scale by that factor instead.
			if ((mSpriteWidth == 52) && (mScaleX<=Hardware.BASELINE_SCALE) && ALLOW_PRESCALED_SPRITES)	// can we use prescaled 52x52 sprites?
			{
				mPreScaled=true;
				mScaledWidth=mSpriteWidth;
				mScaledHeight=mSpriteHeight;
				
				if (Hardware.LOGGING) Log.i("ANIMATEDSPRITE","**USING PRESCALED SPRITE**");
				if (Hardware.LOGGING) Log.i("ANIMATEDSPRITE","pos scale (from DS) is "+mScaleX+","+mScaleY
						+" scaled wid,hi="+mScaledWidth+","+mScaledHeight);
				
			}
			else
			{
				mPreScaled=false;
				
			
				// manually work out a scaled wid and ht if scaling is required
				if (mSpriteWidth==52)
				{
					// For example, scale 2.0 on 52-pixel art gives 2.0*52/1.625 = 64 pixels, while
					// 32-pixel art at scale 1.5 gives 48.
					mScaledWidth=(int)((mScaleX*mSpriteWidth)/Hardware.BASELINE_SCALE);
					mScaledHeight=(int)((mScaleY*mSpriteHeight)/Hardware.BASELINE_SCALE);
				}
				else
				{
					mScaledWidth=(int)(mScaleX*mSpriteWidth);
					mScaledHeight=(int)(mScaleY*mSpriteHeight);
				}
			}
		}
		
		public void DeActivate()
		{
			synchronized(this)
			{
				mActive=false;
				mAnimation=null;
				mHFlip=false;
				mSpriteRotation=0;
				mSpriteScale=0;
				mPriority=0;
			}
		}
		
		/**
		 * Pass in a paint on an attached surface to get into here
		 */
		public void setPaint(Paint thepaint)
		{
			this.animPaint=thepaint;
		}
		
		public void setBitmap(Bitmap theBitmap) 
		{
			mAnimation=theBitmap;
	    }
		
		public void setHFlip(int flag)
		{
			// Only a flag of exactly 1 flips; any other value clears the flip.
			if (flag==1) mHFlip=true;
			else mHFlip=false;
		}

		public void setFrames(int theStartFrame, int theEndFrame) 
		{
			// Keeps the offset into the animation; frame 5 of 3..7 becomes 12 for new start 10,
			// with no check against theEndFrame.
			mCurrentFrame=mCurrentFrame-mStartFrame+theStartFrame;	// keep on same offset within new anim
			mStartFrame=theStartFrame;
			mEndFrame=theEndFrame;
		}
		
		public void setFramesAndStart(int theStartFrame, int theEndFrame) 
		{
			mCurrentFrame=theStartFrame;
			mStartFrame=theStartFrame;
			mEndFrame=theEndFrame;
			mFrameTimer=System.currentTimeMillis();
		}
		
		
		public int getStartFrame()
		{
			return(mStartFrame);
		}
		

		public void setX(int x) 				
		{
			mXPos=x;
		}

		public void setY(int y)
		{
			mYPos=y;
		}
		public void setPosition(int x, int y)
		{
			// Only this setter applies the screen scale; setX, setY and moveBy take screen pixels.
			mXPos=(int)(mScaleX*x);
			mYPos=(int)(mScaleY*y);
		}
		
		public void moveBy(int dx, int dy)
		{
			mXPos+=dx;
			mYPos+=dy;
		}
		
		public int getX()					
		{
			return(mXPos);
		}
		
		public int getY()					
		{
			return(mYPos);
		}
		
		public void setFPS(int newfps)
		{
			mFramePeriod=1000/newfps;
		}
		public void Update(long GameTime) 
		{
			// See if the sprite should be animated
			if(GameTime>(mFrameTimer+mFramePeriod)) 
			{
				mFrameTimer=GameTime;	// Reset the frame timer
				mCurrentFrame++;
				if(mCurrentFrame>mEndFrame) mCurrentFrame=mStartFrame;
			}
			
			// Frames are stacked vertically in one strip as wide as a frame, so frame n starts at
			// n*height; with 52-pixel frames, frame 3 starts at row 156.
			mSRectangle.top=mCurrentFrame*mSpriteHeight;
			mSRectangle.bottom=mSRectangle.top+mSpriteHeight;
		}
	
		public boolean UpdateOneShot(long GameTime) 
		{
			boolean end_reached=false;
			// See if the sprite should be animated
			if(GameTime>(mFrameTimer+mFramePeriod)) 
			{
				mFrameTimer=GameTime;	// Reset the frame timer
				mCurrentFrame++;
				// Unlike Update, reaching mEndFrame counts as the end: the frame resets to
				// mStartFrame and true is returned once per cycle.
				if(mCurrentFrame>=mEndFrame) 
				{
					mCurrentFrame=mStartFrame;
					end_reached=true;
				}
			}
			
			mSRectangle.top=mCurrentFrame*mSpriteHeight;
			mSRectangle.bottom=mSRectangle.top+mSpriteHeight;
			
			return(end_reached);
		}
		
		
		public void draw(Canvas canvas) 
		{
			if (mPreScaled )
			{
				mDest.set(mXPos,mYPos,mXPos+mSpriteWidth,mYPos+mSpriteHeight);	// size of scaled sprite on screen
				// The rotate, scale and flip must stay between save and restore so they do not
				// carry over to later draws.
				canvas.save();
				if (mSpriteRotation!=0) 
				{
					// Rotation runs 0-255 for a full turn, so 64 is 90 degrees, pivoting on the
					// centre of the square sprite.
					canvas.rotate((float)(mSpriteRotation*360)/256,mXPos+(mSpriteWidth>>1),mYPos+(mSpriteWidth>>1)); 
				}
				if (mSpriteScale!=0) 
				{
					// Scale 128 is unity, so 64 draws at twice size and 256 at half, pivoting on
					// the top edge's horizontal centre.
					float zoomscale=128.0f/mSpriteScale;
					if (mHFlip==true) 
					{
						canvas.scale(-1.0f*zoomscale,1.0f*zoomscale,mXPos+(mSpriteWidth>>1),mYPos); 
					}
					else  
					{
						canvas.scale(zoomscale,zoomscale,mXPos+(mSpriteWidth>>1),mYPos); 
					}
				}
		  		else
		  		{
		  			if (mHFlip) canvas.scale(-1.0f,1.0f,mXPos+(mSpriteWidth>>1),mYPos); 		
		  		}

		  		// DeActivate clears mAnimation under the same lock, so the null check and the draw
		  		// cannot be split by it.
		  		synchronized(this)
		  		{
		  			if (mAnimation!=null) canvas.drawBitmap(mAnimation,mSRectangle,mDest,null);
		  		}
		  		
		  		canvas.restore();
				
			}
			else
			{
				// calculate the dest rectangle for the sprite to be drawn into
				mDest.set(mXPos,mYPos,mXPos+mScaledWidth,mYPos+mScaledHeight);	// size of scaled sprite on screen
				
				canvas.save();
				if (mSpriteRotation!=0) 
				{
					canvas.rotate((float)(mSpriteRotation*360)/256,mXPos+(mScaledWidth>>1),mYPos+(mScaledHeight>>1)); 
				}
				if (mSpriteScale!=0) 
				{
					float zoomscale=128.0f/mSpriteScale;
					if (mHFlip==true) 
					{
						canvas.scale(-1.0f*zoomscale,1.0f*zoomscale,mXPos+(mScaledWidth>>1),mYPos); 
					}
					else  
					{
						canvas.scale(zoomscale,zoomscale,mXPos+(mScaledWidth>>1),mYPos); 
					}
				}
		  		else
		  		{
		  			if (mHFlip) canvas.scale(-1.0f,1.0f,mXPos+(mScaledWidth>>1),mYPos); 		
		  		}

		  		synchronized(this)
		  		{
		  			if (mAnimation!=null)  canvas.drawBitmap(mAnimation,mSRectangle,mDest,null);
		  		}
		  		
		  		canvas.restore();
			}
	  }
	
		public void drawWithPaint(Canvas canvas, int size)
		{
			// calculate the dest rectangle for the sprite to be drawn into
			mDest.set(mXPos,mYPos,mXPos+mSpriteWidth*size/30,mYPos+mSpriteHeight*size/30);

			if (size<=40)
			{
				canvas.drawBitmap(mAnimation,mSRectangle,mDest,animPaint);
			}
		}
		public void drawNormWithPaint(Canvas canvas)
		{
			// calculate the dest rectangle for the sprite to be drawn into
			mDest.set(mXPos,mYPos,mXPos+mSpriteWidth,mYPos+mSpriteHeight);

			canvas.drawBitmap(mAnimation,mSRectangle,mDest,animPaint);

		}
}
