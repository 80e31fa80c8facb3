/*
 * Draws credits text onto a Canvas one page at a time. Each page scrolls up from the bottom to the
 * middle while fading in, then scrolls on up and out while fading out. The constructor loads the
 * font and sets the idle state. InitDimensions must be called with the screen size before
 * DrawCreditsText draws anything. A caller starts the sequence by setting the public static
 * currstate to a first page state, then calls DrawCreditsText every frame, which steps that state
 * on to the next page until it reaches an end state and goes back to idle. The timing counters are
 * static, so every instance shares them.
 */
package com.rennevan.pvefc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Class to control all the credits gui. Run it in the correct order and it will
 * show you the credits.
 */
public class Credits
{
	//Tick period of the credits animation in ms, and the resulting ticks per second.
	public static long CREDITS_PERIOD = 25;
	/**
	 * Ticks per second, kept equal to 1000 / CREDITS_PERIOD by hand; it turns the page delays
	 * below from seconds into tick counts.
	 */
	public static long CREDITS_FPS = 40;
	public static final float tickerrate = (4.0f / CREDITS_PERIOD);
	public static final float alpharate = (8.0f / CREDITS_PERIOD);
	
	//How long each credits page is shown, in seconds
	public static final float CREDITS_TEXT_DELAY = 2.5f;
	/**
	 * Each page moves in for delay × 40 ticks and out for half that, so CREDITS_TEXT_DELAY of 2.5
	 * gives 100 ticks (about 2.5 s) in and 50 ticks out.
	 */
	public static final float MODPLUG_TEXT_DELAY = 3f;
	public static final float FONT_TEXT_DELAY = 3f;
	public static final float SDK_TEXT_DELAY = 6.5f;
	public static final float CROW_TEXT_DELAY = 7.5f;
	public static final float FADE_TEXT_DELAY = 4f;
	public static final float THANKS_TEXT_DELAY = 5.5f;
	public static final float FONT2_TEXT_DELAY = 5.5f;
	public static final float SDK2_TEXT_DELAY = 7.5f;
	public static final float CROW2_TEXT_DELAY = 8.5f;
	public static final float FADE2_TEXT_DELAY = 4f;
	
	private static final int CREDITS_SIZE = 30;
	private static final int GAME_SIZE = 120;
	private static final int STAGE_TEXT_DELTA = 8;
	
	/**
	 * Half the screen height, the vertical point a page's block of lines is centred on.
	 */
	private int mStageY;
	private int mWidth, mHeight; //pixel screen dims
	private boolean mDimensionsSet = false; //mWidth, mHeight vals are good
	
	private Paint mFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Typeface mType;
	
	/**
	 * Scratch rectangle that each getTextBounds call overwrites, so it holds only the last string
	 * measured.
	 */
	private Rect mTextBounds = null;
	private int mTockTicker;

	public static int mFreezeCountdown;
	public static int mTimedCountdown; //for game countdown message
	private static final int RECAP_TOCK_PERIOD = 250;
	public static long mLastFreezePrintTime = 0;
	public static long mLastTimedPrintTime = 0;
	public static int mCombos = 0;
	public static int mDroidsInCombo = 0;
	public static long mGameScore = 0;
	public static int mCPUSCALEFIXED = 0;
	public static String mMultString;
	/**
	 * Ticks since the current phase began; the page moves 4 px per tick.
	 */
	public static int mCreditsTicker;
	
	/**
	 * Drives the alpha and decides when a phase ends; it is always reset together with
	 * mCreditsTicker.
	 */
	public static int mCreditsAlphaTicker;
	/**
	 * False while a page moves in and holds, true while it moves out.
	 */
	private static boolean mCreditsCentered;
	public static int mMusicFadeTicker;
	/**
	 * A value of 0 makes the next draw take its own gametime as the base, so that call counts no
	 * tick.
	 */
	public static long mLastCreditsTime, mStartCreditsTime = 0;
	
	public static final int STATE_IDLE = 1;
	
	public static final int STATE_CREDITS_THANKS = 81;
	
	/**
	 * DrawCreditsText moves to the next page with currstate++, so each run must stay consecutive:
	 * 71 to 76 goes idle on reaching 77, and 81 to 85 goes idle on reaching 86.
	 */
	public static final int STATE_CREDITS = 71;
	public static final int STATE_CREDITS_MODPLUG = 72;
	public static final int STATE_CREDITS_FONT = 73;
	public static final int STATE_CREDITS_SDK = 74;
	public static final int STATE_CREDITS_CROW = 75;
	public static final int STATE_CREDITS_FADE = 76;
	
	public static final int STATE_CREDITS_END = 77;
	
	public static final int STATE_CREDITS_FONT2 = 82;
	public static final int STATE_CREDITS_SDK2 = 83;
	public static final int STATE_CREDITS_CROW2 = 84;
	public static final int STATE_CREDITS_FADE2 = 85;
	
	public static final int STATE_CREDITS_END2 = 86;
	
	public static int currstate;
	
	//Text settings
	public static final int CREDITS_TEXT_SIZE = 30;
	/**
	 * Each line count must not exceed its array's length, since the draw loop indexes currtext[i]
	 * up to lines - 1.
	 */
	public static final int CREDITS_TEXT_LINES = 2;
	public static final int MODPLUG_TEXT_SIZE = 30;
	public static final int MODPLUG_TEXT_LINES = 3;
	public static final int FONT_TEXT_SIZE = 30;
	public static final int FONT_TEXT_LINES = 2;
	public static final int SDK_TEXT_SIZE = 22;
	public static final int SDK_TEXT_LINES = 8;
	public static final int CROW_TEXT_SIZE = 25;
	public static final int CROW_TEXT_LINES = 5;
	/**
	 * The fade pages hold two empty strings, so they draw nothing and act as a timed pause.
	 */
	public static final int FADE_TEXT_SIZE = 10;
	public static final int FADE_TEXT_LINES = 2;
	
	public static final int THANKS_TEXT_SIZE = 50;
	public static final int THANKS_TEXT_LINES = 2;
	
	public static final int FONT2_TEXT_SIZE = 28;
	public static final int FONT2_TEXT_LINES = 2;
	public static final int SDK2_TEXT_SIZE = 25;
	public static final int SDK2_TEXT_LINES = 7;
	public static final int CROW2_TEXT_SIZE = 30;
	public static final int CROW2_TEXT_LINES = 3;
	public static final int FADE2_TEXT_SIZE = 10;
	public static final int FADE2_TEXT_LINES = 2;
	
	//Credits text
	public static final String[] THANKS_TEXT = new String[] {"Thanks for", "playing!"};
	
	public static final String[] CREDITS_TEXT = new String[] {"Coding by", "wren"};
	public static final String[] MODPLUG_TEXT = new String[] {"Thanks to the", "people behind PAlib", "and libmodplug."};
	public static final String[] FONT_TEXT = new String[] {"And to ","Silent Watcher."};
	public static final String[] SDK_TEXT = new String[] {"Also thanks to Ardo", "from the Quiet Meadow", "for creating Planet Cute.", " ",
		"\"PlanetCute\" and ", "\"2D Circle Graphic Archive\"", "art by Ardo Fenwick,","quietmeadow.example"};
	public static final String[] CROW_TEXT = new String[] {"All other code,","graphics and music", 
		"copyright 2012","Example Studio", "and J.D. Sample (wren)"};
	public static final String[] FADE_TEXT = new String[] {"",""};
	
	public static final String[] FONT2_TEXT = new String[] {"Thanks again to ","Silent Watcher."};
	public static final String[] SDK2_TEXT = new String[] {"And last but","not  least to", "Ardo for creating",
		"inspiring  graphics","and for generously", "allowing coders to", "use them."};
	public static final String[] CROW2_TEXT = new String[] { "See you in the","dungeons!", "- wren"};
	public static final String[] FADE2_TEXT = new String[] {"",""};
	
	private long mTicker;
	private long mCountUp;
	
	public Credits(Context cont)
	{
		// Loads the font from the app assets, so fonts/forgotte.ttf must be packaged.
		mType = Typeface.createFromAsset(cont.getAssets(), "fonts/forgotte.ttf");
		mFontPaint.setTypeface(mType);
		mFontPaint.setARGB(128,255,255,255);
		mTextBounds = new Rect();
		
		currstate = STATE_IDLE;
		mTockTicker = 0;
		
		mCreditsCentered = false;
		// Resets the shared static timing, so a new instance starts the next credits run from
		// scratch.
		mLastCreditsTime = 0; mCreditsTicker=0; mCreditsAlphaTicker=0; mMusicFadeTicker=0; mStartCreditsTime=0;
	}
	
	public void InitDimensions(int width, int height)
	{
		mWidth = width;
		mHeight = height;
		// For example, a height of 800 puts the page centre at 400.
		mStageY = mHeight>>1;
		//Probably shouldn't hard code the sizes.
		mFontPaint.getTextBounds("10", 0, 2, mTextBounds);
		// Leaves the paint at GAME_SIZE until DrawCreditsText sets a size for a page.
		mFontPaint.setTextSize(GAME_SIZE);
		mFontPaint.getTextBounds("GAME", 0, 4, mTextBounds);
		
		mDimensionsSet = true;
		mTicker=0; mCountUp=0;
	}

	public void DrawCreditsText(Canvas c, long gametime, int which)
	{
		// Idle draws nothing, and the early return also leaves the timers untouched.
		if (currstate==STATE_IDLE) return;//return if not in a credits state
		
		String[] currtext=null; int currtextlines=0, currtextsize=0; 
		float currtextdelay=0; //in seconds
		if (!mDimensionsSet) return;
		
		if (mLastCreditsTime == 0) mLastCreditsTime = gametime;
		// At most one tick is added per call, however far gametime has moved, so slow frames slow
		// the animation rather than skip it.
		if ((gametime-mLastCreditsTime) > CREDITS_PERIOD)
		{
			mLastCreditsTime = gametime;
			mCreditsTicker++; mCreditsAlphaTicker++;
		}
		int currstage=0, currcredalph=0;
		if (!mCreditsCentered)
		{
			//scroll up from the bottom into the centre while fading in
			currstage = mHeight - (mCreditsTicker << 2); 
			if (currstage<0) currstage = 0;
			// Alpha rises 2 per tick, reaching 255 at tick 128.
			currcredalph = mCreditsAlphaTicker << 1;
			if (currcredalph>255) currcredalph=255;
		}
		else
		{
			//scroll up out of the centre while fading out
			currstage = -(mCreditsTicker << 2); 
			if (currstage < -mHeight) currstage = -mHeight;
			// Alpha falls 8 per tick, so the page is invisible after tick 32 while its phase runs
			// on.
			currcredalph = 255 - (mCreditsAlphaTicker << 3);
			if (currcredalph<0) currcredalph=0;
		}
		
		// When not idle, currstate must be one of these cases, or currtext stays null and the
		// measuring below fails.
		switch (currstate)
		{
			case STATE_CREDITS: 
				currtext = CREDITS_TEXT; currtextlines = CREDITS_TEXT_LINES;
				currtextsize = CREDITS_TEXT_SIZE; currtextdelay = CREDITS_TEXT_DELAY;
				break;
			case STATE_CREDITS_MODPLUG: 
				currtext = MODPLUG_TEXT; currtextlines = MODPLUG_TEXT_LINES;
				currtextsize = MODPLUG_TEXT_SIZE; currtextdelay = MODPLUG_TEXT_DELAY;
				break;
			case STATE_CREDITS_FONT:
				currtext = FONT_TEXT; currtextlines = FONT_TEXT_LINES;
				currtextsize = FONT_TEXT_SIZE; currtextdelay = FONT_TEXT_DELAY;
				break;
			case STATE_CREDITS_SDK:
				currtext = SDK_TEXT; currtextlines = SDK_TEXT_LINES;
				currtextsize = SDK_TEXT_SIZE; currtextdelay = SDK_TEXT_DELAY;
				break;
			case STATE_CREDITS_CROW:
				currtext = CROW_TEXT; currtextlines = CROW_TEXT_LINES;
				currtextsize = CROW_TEXT_SIZE; currtextdelay = CROW_TEXT_DELAY;
				break;
			case STATE_CREDITS_FADE:
				currtext = FADE_TEXT; currtextlines = FADE_TEXT_LINES;
				currtextsize = FADE_TEXT_SIZE; currtextdelay = FADE_TEXT_DELAY;
				break;
			case STATE_CREDITS_THANKS:
				currtext = THANKS_TEXT; currtextlines = THANKS_TEXT_LINES;
				currtextsize = THANKS_TEXT_SIZE; currtextdelay = THANKS_TEXT_DELAY;
				break;
			case STATE_CREDITS_FONT2:
				currtext = FONT2_TEXT; currtextlines = FONT2_TEXT_LINES;
				currtextsize = FONT2_TEXT_SIZE; currtextdelay = FONT2_TEXT_DELAY;
				break;
			case STATE_CREDITS_SDK2:
				currtext = SDK2_TEXT; currtextlines = SDK2_TEXT_LINES;
				currtextsize = SDK2_TEXT_SIZE; currtextdelay = SDK2_TEXT_DELAY;
				break;
			case STATE_CREDITS_CROW2:
				currtext = CROW2_TEXT; currtextlines = CROW2_TEXT_LINES;
				currtextsize = CROW2_TEXT_SIZE; currtextdelay = CROW2_TEXT_DELAY;
				break;
			case STATE_CREDITS_FADE2:
				currtext = FADE2_TEXT; currtextlines = FADE2_TEXT_LINES;
				currtextsize = FADE2_TEXT_SIZE; currtextdelay = FADE2_TEXT_DELAY;
				break;
		}
		mFontPaint.setTextSize(currtextsize);
		mFontPaint.setARGB(currcredalph,255,255,255);
		mFontPaint.getTextBounds(currtext[0], 0, currtext[0].length(), mTextBounds);//for sizing
		// mTextBounds.top is negative, so top + top/4 is minus 1.25 times a line's height;
		// stepping up by half the lines centres the block. With top -20 and 8 lines, currY = 400 +
		// 4 × -25 = 300.
		int currY = mStageY + (currtextlines>>1) * (mTextBounds.top + (mTextBounds.top>>2));
		for (int i=0; i < currtextlines; i++)
		{	
			mFontPaint.getTextBounds(currtext[i], 0, currtext[i].length(), mTextBounds);//for sizing
			// Centres each line from its right bound: with a width of 480 and right 200, x = 140.
			c.drawText(currtext[i], (mWidth-mTextBounds.right)>>1, currY + currstage, mFontPaint);
			// Subtracting the negative step moves the next baseline down by one line plus a
			// quarter.
			currY -= (mTextBounds.top + (mTextBounds.top>>2));
		}
		if (!mCreditsCentered)
		{
			// The move-in phase ends once the alpha ticker passes delay × 40. The counters are
			// then reset and the mode switched so the move-out starts from the middle.
			if (mCreditsAlphaTicker > (CREDITS_FPS*currtextdelay))
			{
				mLastCreditsTime = 0; mCreditsTicker=0; mCreditsAlphaTicker=0;
				mCreditsCentered = true;
			}
		}
		else
		{
			if (mCreditsAlphaTicker > (0.5f * CREDITS_FPS*currtextdelay))
			{
				mLastCreditsTime = 0; mCreditsTicker=0; mCreditsAlphaTicker=0;
				mCreditsCentered = false;
				// Moves to the next page; this relies on the consecutive state numbers.
				currstate++;
				if ((currstate == STATE_CREDITS_END) || (currstate == STATE_CREDITS_END2))
					currstate=STATE_IDLE; //back to idle
			}
		}
		
	}
	
} //end class Credits
