/*
 * Serves as the Java display, input and sound layer for a game loop. Callers queue HWRequest
 * objects taken from a preallocated ring, and ProcessRequest later drains that queue under REQLOCK
 * to load backgrounds, set up sprites and fill text rows. Per-frame state arrives through the
 * shared sprbgbuffer and huddotsbuffer arrays. ProcessHWBuffer and the HUD dot methods turn that
 * state into sprite positions, scroll offsets, stat strings and minimap pixels, which the Draw
 * methods paint onto a Canvas. Button state lives in three Pad bit sets guarded by PADLOCK and is
 * handed over by GetKeypads. The constructor must run first, then GetBgsSprites, before any
 * request is queued or anything is drawn.
 */
package com.rennevan.pvefc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;

import com.examples.modplayer.PlayerThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Nearly all state is static, so one instance's constructor sets up globals that every static
 * method uses. Building a second instance replaces the arrays, paints, pads, request queue and
 * player for everyone.
 */
public class Hardware {
    
    

	public static final boolean BIGGER_FONT = true;
	
	public static final int NUM_BGS = 4;
	/**
	 * Text grid size in character cells. ProcessRequest pads or cuts every TextLineBuffers entry
	 * to NUM_CHARS_ACROSS, and cleartext holds exactly that many spaces.
	 */
	public static final int NUM_CHARS_ACROSS = 32;
	public static final int NUM_TEXT_LINES = 24;
	public static final int NUM_INV_CHARS_ACROSS = 32;
	public static final int NUM_INV_TEXT_LINES = 22;
	public static final int NUM_MESSAGE_LINES = 3;
	public static final int SPRITE_WIDTH = 32;
	public static final int SPRITE_HEIGHT = 32;
	/**
	 * Must match the length of spr_res_ids (95 entries), since GetBgsSprites loads one
	 * SpriteBitmap per entry.
	 */
	public static final int NUM_SPR_BITMAPS = 95;
	/**
	 * Sprite slots. CREATESPRITE requests and the per-frame buffer address Sprites by indexes
	 * below this.
	 */
	public static final int NUM_SPRITES = 128;
	public static final int NUM_HUDDOT_SPRITES = 128;
	/**
	 * Size of the HWRequest ring handed out by nextHWRequest.
	 */
	public static final int NUM_PREALLOC_REQS = 128;
	
	/**
	 * Type codes found in the third byte of each huddotsbuffer entry. Any other code draws
	 * nothing.
	 */
	public static final int HUDTYPE_MONSTER = 2;
	public static final int HUDTYPE_ITEM = 3;
	public static final int HUDTYPE_TRAP = 5;
	
	public static final boolean USE_SCROLL_ACCUM = true;
	/**
	 * Distance MenuY must pass, in either direction, before ScrollMenu fakes one dpad step.
	 */
	public static final int MENU_SCROLL_THRESHHOLD = 16;
	// indexes of the HUD dot bitmaps in spr_res_ids
	public static final int HW_HERO_HUD_INDEX = 76;
	public static final int HW_NPC_HUD_INDEX = 77;
	public static final int HW_EXIT_HUD_INDEX = 78;
	
	// menu types
	public static final int ANDINVMENU = 1;
	public static final int ANDITEMMENU = 2;
	public static final int ANDWEAPINFO = 3;
	public static final int ANDSTARTMENU = 4;
	public static final int ANDPROCEEDMENU = 5;
	public static final int ANDOKMENU = 6;
	public static final int ANDEXPLMENU = 7;
	public static final int ANDSTATUSMENU = 8;
	public static final int ANDRANKINGMENU = 9;
	public static final int ANDNOTEWORTHYMENU = 10;
	public static final int ANDCONTINUEMENU = 11;
	public static final int ANDMENAGERIEMENU = 12;
	public static final int ANDCLEARMENU = 13;
	
	/**
	 * Equal to 13/8 = 1.625. GetBgsSprites divides ScaleX by it to get honeycombfactor, and uses
	 * it in ITX and ITY.
	 */
	public static final float BASELINE_SCALE = 13.0f / 8.0f;

	/**
	 * Y positions of the HP and fullness bars, 4 pixels above hpy and fullY; set in GetBgsSprites.
	 */
	public static float hbary;
	public static float fbary;
	
	/**
	 * Chooses how closedownplayer stops the music thread: stopped at once when true, paused first
	 * when false.
	 */
	public static boolean STOP_PLAYER_FASTER = true;
	/**
	 * When false, no icon sprite is created and inventory rows are drawn as plain text at x 16.
	 */
	public static boolean DRAW_ITEM_ICONS = true;
	
	public static final boolean FASTER = true;
	public static final boolean PRE_ALLOCATE_HWREQUESTS = true;
	/**
	 * When true, HUD dots are plotted into the HUD background itself, and HUDdotsbg is never
	 * created.
	 */
	public static boolean MERGE_HUD_BGS = true;
	public static boolean TRY_SKIPPING_TILED = false;
	public static final boolean FULL_HW_SIM = false;
	public static final boolean HACK_REALLY_MENU = true;
	public static final boolean CLEAN_UP_INV_MENU = true;
	public static final boolean TRY_RGB565 = true;
	public static final boolean TRY_SCALED565 = true;
	public static final boolean TOYROBOT = true;
	/**
	 * RGB_565 decode options, set in the static block and used only for the second decode of tiled
	 * backgrounds.
	 */
	private static BitmapFactory.Options mBitOpts = new BitmapFactory.Options();
	
	/**
	 * Next slot nextHWRequest will hand out; it wraps to 0 at NUM_PREALLOC_REQS.
	 */
	private static int currReq = 0;
	
	public static int MENUSCROLL_DIV = 16;

	public static boolean LOGGING = false;
	
	/**
	 * Readable names indexed by the QUAD_ constants below, in the same order.
	 */
	public final static String[] QUAD_NAMES = {
		"NONE", "UP", "UP-RIGHT", "RIGHT", "DOWN-RIGHT", "DOWN", "DOWN-LEFT", "LEFT", "UP-LEFT",
	};
	
	public static final int QUAD_NONE = 0;
	public static final int QUAD_UP = 1;
	public static final int QUAD_UPRIGHT = 2;
	public static final int QUAD_RIGHT = 3;
	public static final int QUAD_DOWNRIGHT = 4;
	public static final int QUAD_DOWN = 5;
	public static final int QUAD_DOWNLEFT = 6;
	public static final int QUAD_LEFT = 7;
	public static final int QUAD_UPLEFT = 8;
    
    /**
     * Bit positions of each button in Pad.ButtonBits; a button's mask is 1 shifted by its value.
     * RIGHT is 8 and LEFT is 9.
     */
    public static final int DS_A_BUTTON = 0, DS_B_BUTTON = 1, DS_X_BUTTON = 2, DS_Y_BUTTON = 3;
    public static final int DS_L_BUTTON = 4, DS_R_BUTTON = 5;
    public static final int DS_UP_BUTTON = 6, DS_DOWN_BUTTON = 7, DS_LEFT_BUTTON = 9, DS_RIGHT_BUTTON = 8;
    
    /**
     * 0x3c0 sets bits 6 to 9, the four dpad buttons. The clear mask keeps every other button bit.
     */
    public static final int DPAD_MASK = 0x3c0;
    public static final int DPAD_CLEAR_MASK = ~DPAD_MASK;
    
    /* pads array
     * 0 == newpress 
     * 1 == held
     * 2 == released
     */
    public static final int NUM_PADS = 3;
    /**
     * One stats entry follows the sprite and background entries in sprbgbuffer.
     */
    public static final int NUM_STATS = 1;
    
    
	/**
	 * Values decoded from the stats entry of sprbgbuffer. mHPmax starts at 1 so DrawStats divides
	 * by a non-zero value until the first decode.
	 */
	public static int mHP, mHPmax = 1, mLevel, mFloor;
	public static int mNumHPRules;
	public static int mFULLNESS;
	/**
	 * Index in each label array where digits begin, right after the label "HP:", "LV:", "Flr:" or
	 * "FULL:". The space the constructor stores at that index is overwritten by the first digit.
	 */
	public final static int mHPPOS = 3;
	public final static int mLVPOS = 3;
	public final static int mFLOORPOS = 4;
	public final static int mFULLPOS = 5;
	public static int mFULLNESSmax = 1;
	/**
	 * Number of valid chars in each label array, passed as the count to drawText in DrawStats.
	 */
	public static int mHPlen, mLevellen, mFULLlen, mFloorlen;
	public static boolean mStatsOn = false;
	
	private static final char mSlashChar = '/';
	private static final char mPercentChar = '%';
	public static StringBuffer mStatBuff = new StringBuffer (8);

	public static char[]	mHPchars = new char[32];
	public static char[]	mLVchars = new char[16];
	public static char[]	mFULLchars = new char[32];
	public static char[]	mFloorchars = new char[16];

	/**
	 * ScaleX and ScaleY map base coordinates to screen pixels. ITX and ITY are 10 and 8 base units
	 * scaled and divided by BASELINE_SCALE.
	 */
	public static float ITX, ITY;
	public static float ScaleX, ScaleY;
	/**
	 * Screen size from GetBgsSprites. mWidth positions cloned sprites, and mHeight sets the entry
	 * heights for touch scrolling.
	 */
	private static int mWidth, mHeight;
	/**
	 * Semi-transparent HUD dot colours: monsters red, traps black, items cyan.
	 */
	public static final int mHUDMONSTCOLOR = Color.argb(104, 255, 0, 0);
	public static final int mHUDTRAPCOLOR = Color.argb(112, 0, 0, 0);
	public static final int mHUDITEMCOLOR = Color.argb(96, 0, 255, 255);
	
	
	/**
	 * Credits scroll offset in base units. It is taken from background 0's y scroll whenever that
	 * entry's mode word is 2.
	 */
	public static int CreditsY;
	/**
	 * Running drag total, in pixels, for ScrollMenuAccum; TurnOnMenu resets it to 0.
	 */
	public static int ScrollAccumulator;
	public static int CurrScrollStart;
	
    /**
     * Stat text positions. All of them scale with honeycombfactor, and fullY is twice hpy.
     */
    public static float lvx, hpx, honeycombfactor;
    public static float hpy,fullY;
    /**
     * Each HUD dot entry is 4 bytes: x, y, type and a visible flag.
     */
    public static final int HUDDOT_BYTES_PER_STRUCT = 4;
    public static final int SHORTS_PER_STRUCT = 4;
    /**
     * Layout: 128 sprite entries, then 4 backgrounds, then one stats entry, four shorts each, 133
     * * 4 = 532 shorts.
     */
    public static short[] sprbgbuffer = new short[(NUM_SPRITES + NUM_BGS + NUM_STATS) * SHORTS_PER_STRUCT];
	/**
	 * Minimap dots, 128 entries of 4 bytes each. This class only reads it.
	 */
	public static byte[] huddotsbuffer;
	/**
	 * Position each dot had at the previous EraseHUDdotspixels call. Zero means there is nothing
	 * to restore, which is why loading a HUD background clears these.
	 */
	public static byte[] huddotslastX;
	public static byte[] huddotslastY;
	/**
	 * Sized by AllocateRegBuffer, which replaces any earlier array.
	 */
	public static byte[] ENGregisters;	
	/**
	 * 60000-byte buffer that each LoadPlayMOD call refills and hands to the player.
	 */
	private static byte[] modData;
	
	static {
		// Runs once at class load, before any constructor, so the dot buffers exist even before
		// GetBgsSprites.
		Log.i("HARDWARE", "allocating 512 bytes for huddotsbuffer");
		huddotsbuffer = new byte[NUM_HUDDOT_SPRITES * HUDDOT_BYTES_PER_STRUCT];
		huddotslastX = new byte[NUM_HUDDOT_SPRITES];
		huddotslastY = new byte[NUM_HUDDOT_SPRITES];
		// Tiled backgrounds are decoded a second time with these options to get a 16-bit copy.
		mBitOpts.inPreferredConfig = Bitmap.Config.RGB_565;
	}
	
	public static AnimatedSprite[] Sprites;
	public static SpriteBitmap[] sprBits;
	private static InputStream modfileInStream;
	private static int modsize;
	/**
	 * Measured width of a full 32-char sample line divided by the screen width. DrawText
	 * multiplies each highlight's right edge by it.
	 */
	public static float TextHighlightReduceWidthFactor;
	
	private boolean playing = true;
	private boolean running = true;
	/**
	 * Request being handled inside ProcessRequest. It is a shared static, so it is only meaningful
	 * during that loop.
	 */
	private static HWRequest tempreq;
	/**
	 * Preallocated request objects, reused in turn by nextHWRequest.
	 */
	private static HWRequest[] ReqArray;
	
	/**
	 * FIFO of pending requests. Every add and the drain happen under REQLOCK.
	 */
	private static List<HWRequest> reqlist;
	private static Bitmap tempBitmap;
	private static Bitmap tempBitmap565;
	private static Bitmap mExplMenuBg;
	private static Rect mExplMenuRect;
	
	private static Bitmap mProceedMenuBg;
	private static Rect mProceedMenuRect;

	private static Bitmap mStatusMenuBg;
	private static Rect mStatusMenuRect;
	
	private static Bitmap mInvMenuBg;
	private static Rect mInvMenuRect;

	private static Bitmap mContMenuBg;
	private static Rect mContMenuRect;
	
	private static Bitmap mItemMenuBg;
	private static Rect mItemMenuRect;
	private static Bitmap mItemIconBit;

	private static Bitmap mWeapInfoBg;
	private static Rect mWeapInfoRect;	
	
	/**
	 * One sprite reused to draw every item icon in the inventory, switching frames per line.
	 */
	public static AnimatedSprite ItemIcon;
	
	public static Paint TextPaint;
	public static Paint StatsPaint;
	public static Paint StatsRedPaint;
	public static boolean MessageOn;
	public static boolean CrowCommentOn;
	/**
	 * Frames left for the crow comment. DrawCrowComment decrements it once per call.
	 */
	public static int CrowCommentCntDown;
	private static int CrowCommentBubbleY;
	private static int CrowCommentY;
	public static Paint CrowCommentPaint;
	
	/**
	 * DrawText reads only these immutable snapshots, never the StringBuffers that ProcessRequest
	 * edits.
	 */
	public static String[] TextLines;
	public static StringBuffer[] TextLineBuffers;
	/**
	 * Menu rows set by MENUTEXT requests. Null rows are skipped when drawing, and CLEARTEXT and
	 * RESETBG null them all.
	 */
	public static String[] InvTextLines;
	public static Background[] Bgs;
	public static Background MessageBg;
	public static Bitmap TransparentTestBit;
	public static String[] MessageLines;
	public static Paint MessageTextPaint;
	public static Paint HighlightPaint;
	public static Paint mHPBluePaint;
	public static Paint mHPRedPaint;
	public static Paint mFULLBluePaint;
	public static Paint CharmHdrPaint;
	private static Bitmap mCrowCommentBubbleBit;
	public static String CrowCommentStr;
	
	/**
	 * Separate dot layer, created only when MERGE_HUD_BGS is false; otherwise it stays null.
	 */
	public static Background HUDdotsbg;
	
	/**
	 * Bit sets for buttons newly pressed, held and released. Every method that changes them does
	 * so inside PADLOCK.
	 */
	public static Pad PadNewpress, PadHeld, PadReleased;
	private static Pad PadTemp;

	/**
	 * Context from the constructor, used for every resource decode. It is valid only after an
	 * instance has been built.
	 */
	private static Context context;

	
	/**
	 * Builds the arrays, paints, pads, request queue and an unstarted PlayerThread that the static
	 * methods rely on. Anything that depends on the screen size waits for GetBgsSprites.
	 */
	public Hardware(Context cont){
		context = cont;
		// A fresh empty queue, so requests queued against an earlier instance are dropped.
		reqlist = new ArrayList<HWRequest>();
		
		Bgs = new Background[NUM_BGS];
		// Sound initialization
		modData = new byte[60000];
		// The thread is only constructed here; LoadPlayMOD starts it with the first module.
		player = new PlayerThread(44100);
		player_started = false;
	
		
		Sprites = new AnimatedSprite[NUM_SPRITES];
		sprBits = new SpriteBitmap[NUM_SPR_BITMAPS];
		ReqArray = new HWRequest[NUM_PREALLOC_REQS];
		// The ring restarts at slot 0. ReqArray slots stay null until GetBgsSprites fills them, so
		// no request may be queued before then.
		currReq = 0;
		
		// Each row buffer starts empty; an OUTPUTTEXT request pads it to 32 chars on first use.
		TextLineBuffers = new StringBuffer[NUM_TEXT_LINES];
		for(int i=0; i < NUM_TEXT_LINES; i++){
			TextLineBuffers[i] = new StringBuffer(NUM_CHARS_ACROSS);
		}
		
		TextLines = new String[NUM_TEXT_LINES];
		InvTextLines = new String[NUM_INV_TEXT_LINES];
		// text, menutext...
		TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		TextPaint.setTypeface(Typeface.MONOSPACE);
		TextPaint.setColor(Color.rgb(255, 255, 161));
		StatsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		StatsPaint.setTypeface(Typeface.MONOSPACE);
		StatsPaint.setColor(Color.rgb(255, 255, 161));
		StatsRedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		StatsRedPaint.setTypeface(Typeface.MONOSPACE);
		StatsRedPaint.setColor(Color.rgb(255, 0, 0));
		CrowCommentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		CrowCommentPaint.setTypeface(Typeface.MONOSPACE);
		CrowCommentPaint.setColor(Color.rgb(255, 255, 93));
		HighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Half-transparent yellow, drawn under the selected menu row.
		HighlightPaint.setARGB(128, 255, 255, 32);
		MessageOn = false;
		CrowCommentOn = false;
		CrowCommentCntDown = 0;
		MessageTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		MessageTextPaint.setColor(Color.WHITE);
		MessageLines = new String[NUM_MESSAGE_LINES];
		CharmHdrPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		CharmHdrPaint.setTypeface(Typeface.MONOSPACE);
		CharmHdrPaint.setColor(Color.rgb(64, 255, 64));
		
		PadNewpress = new Pad();
		PadHeld = new Pad();
		PadReleased = new Pad();
		PadTemp = new Pad();
		mHPBluePaint = new Paint();
		mHPBluePaint.setColor(Color.BLUE);
		mHPRedPaint = new Paint();
		mHPRedPaint.setColor(Color.RED);
		mFULLBluePaint = new Paint();
		mFULLBluePaint.setColor(Color.CYAN);
		// Fixed label prefixes. ProcessHWBuffer writes digits from mHPPOS, mFULLPOS and the others
		// onward, so the label chars before those indexes are never rewritten.
		mHPchars[0] = 'H';
		mHPchars[1] = 'P';
		mHPchars[2] = ':';
		mHPchars[3] = ' ';
		mFULLchars[0] = 'F';
		mFULLchars[1] = 'U';
		mFULLchars[2] = 'L';
		mFULLchars[3] = 'L';
		mFULLchars[4] = ':';
		mFULLchars[5] = ' ';
		mLVchars[0] = 'L';
		mLVchars[1] = 'V';
		mLVchars[2] = ':';
		mLVchars[3] = ' ';
		mFloorchars[0] = 'F';
		mFloorchars[1] = 'l';
		mFloorchars[2] = 'r';
		mFloorchars[3] = ':';
		mFloorchars[4] = ' ';
		
		// Every menu flag starts off, so DrawText and DrawMenuBgs draw nothing until a menu is
		// turned on.
		mInventoryOn = false;
		mStatsOn = false;
		mMenuOn = false;
		mDashOn = false;
		mInvincibleOn = false;
		mItemMenuOn = false;
		mStartMenuOn = false;
		mContinueMenuOn = false;
		mWeapInfoOn = false;
		mProceedMenuOn = false;
		mExplMenuOn = false;
		mStatusMenuOn = false;
		mRankingMenuOn = false;
		mNoteworthyMenuOn = false;
		mMenagerieMenuOn = false;
		mClearMenuOn = false;
        mConfirmDialogColorOn = false;
		
		FadeOn = false;
		
		ScrollAccumulator = 0;
		CurrScrollStart = 0;
		
	}
	

	
	/**
	 * Current dimming level, from -31 to 0; 0 means no dimming.
	 */
	private static int mBrightness = 0;
	/**
	 * 32 spaces, one full row. CLEARTEXT and RESETBG insert it to blank each row.
	 */
	public static CharSequence cleartext = "                                ";
	public static CharSequence blanktext = "                                ";
	
	public static boolean mInventoryOn;
	public static boolean mMenuOn;
	public static boolean mDashOn;
	public static boolean mInvincibleOn;
	public static int mEasterEggInvincibleCntr = 0;
	public static boolean mItemMenuOn;
	public static boolean mStartMenuOn;
	public static boolean mContinueMenuOn;
	public static boolean mWeapInfoOn;
	public static boolean mProceedMenuOn;
	public static boolean mExplMenuOn;
	public static boolean mStatusMenuOn;
	public static boolean mRankingMenuOn;
	public static boolean mNoteworthyMenuOn;
	public static boolean mMenagerieMenuOn;
	public static boolean mClearMenuOn;
	public static boolean mConfirmDialogColorOn;
	
	public static boolean ScrollCredits = false;
	
	public static boolean FadeOn;
	/**
	 * Alpha 0..255 of the black that DrawFade paints; the Fade edges are in base units.
	 */
	public static int FadeAlpha;
	public static short Faderight;
	public static short Fadeleft;
	public static short Fadetop;
	public static short Fadebottom;
	
	
	/**
	 * Selection geometry stored by SetMenuRow. MenuY holds the pending drag for ScrollMenu.
	 */
	public static int MenuX;
	public static int MenuY;
	public static int MenuRow;
	public static int MenuIndex;
	public static int MenuWidth;
	public static int MenuTop;

	/**
	 * Second setup stage, which needs the screen size. It builds the four backgrounds and derives
	 * the scale factors, then sizes the paints from the height. It then creates every sprite,
	 * sprite bitmap, request object and menu bitmap. It must finish before any request is queued,
	 * because nextHWRequest hands out ReqArray entries created here.
	 */
	public static void GetBgsSprites(int wid, int hi){
		mWidth = wid;
		mHeight = hi;
		Bgs[0] = new Background(wid, hi);
		Bgs[1] = new Background(wid, hi);
		Bgs[2] = new Background(wid, hi);
		Bgs[3] = new Background(wid, hi);
		// With merged HUD backgrounds the dot layer is never created, and dots are plotted
		// straight into Bgs[1].
		if( ! MERGE_HUD_BGS ){
			HUDdotsbg = new Background(wid, hi);
		}
		
		TransparentTestBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.transparent);
		
		
		// Base-to-screen scale factors. For example, a screen twice the base width gives ScaleX 2.
		ScaleX = wid / PVEFCPanel.DSBASEWIDTH;
		ScaleY = hi / PVEFCPanel.DSBASEHEIGHT;
		

		ITX = 10 * ScaleX / BASELINE_SCALE;
		ITY = 8 * ScaleY / BASELINE_SCALE;
		
		// Example: ScaleX 2.5 gives honeycombfactor 2.5 / 1.625 ≈ 1.54. That puts hpx near 154,
		// hpy near 18.5, fullY near 37 and lvx near 86.
		honeycombfactor = ScaleX / BASELINE_SCALE;
		
        hpx = 100 * honeycombfactor;
        hpy = 12 * honeycombfactor;
        fullY = hpy * 2;
        lvx = 56 * honeycombfactor;
        
        hbary = hpy-4;
        fbary = fullY-4;
        // Bar thickness is 6 units scaled by honeycombfactor, so the bars grow with the stat text.
        mHPBluePaint.setStrokeWidth(honeycombfactor * 6);
        mHPRedPaint.setStrokeWidth(honeycombfactor * 6);
        mFULLBluePaint.setStrokeWidth(honeycombfactor * 6);
        
		
		// set the text paint size 
		TextPaint.setTextSize(24f / 20f * hi / NUM_TEXT_LINES);
		// The size 24/20 × height / 24 equals height / 20, which is 24 px on a 480 px screen. The
		// 1.39 horizontal stretch then widens the monospace glyphs.
		CharmHdrPaint.setTextSize(24f / 20f * hi / NUM_TEXT_LINES);
		TextPaint.setTextScaleX(1.39f);
		CharmHdrPaint.setTextScaleX(1.39f);
		
		TextPaint.getTextBounds("M", 0, 1, TextBounds);
		// TextBounds ends up holding the bounds of this 32-character sample. Its right edge is the
		// pixel width of a full row at the current paint settings.
		TextPaint.getTextBounds("abcdefghijklmnopqrstuvwxyz123456", 0, NUM_CHARS_ACROSS, TextBounds);

		// Example: a 600 px sample on an 800 px screen gives 0.75.
		TextHighlightReduceWidthFactor = (float) TextBounds.right * 1.0f / wid;
		if (LOGGING) Log.i("HARDWARE", "**** REDUCE WIDTH FACTOR IS "+TextHighlightReduceWidthFactor);

		
		
		// Stats use integer height / 24, for example 20 px at 480.
		StatsPaint.setTextSize(hi / NUM_TEXT_LINES);
		StatsRedPaint.setTextSize(hi / NUM_TEXT_LINES);
		// Every sprite slot, bitmap and request object is created up front, so later requests only
		// reinitialise objects that already exist.
		for(int i = 0; i < NUM_SPRITES; i++){
			Sprites[i] = new AnimatedSprite(ScaleX, ScaleY);
		}
		for(int i = 0; i < NUM_SPR_BITMAPS; i++){
			// Bitmap i is loaded from spr_res_ids[i]; the bitmap id of a CREATESPRITE request
			// indexes this array.
			sprBits[i] = new SpriteBitmap(context, spr_res_ids[i]);
		}
		for(int i = 0; i < NUM_PREALLOC_REQS; i++){
			ReqArray[i] = new HWRequest();
		}
		// item icons for the menus
		if(DRAW_ITEM_ICONS){
			ItemIcon = new AnimatedSprite(ScaleX, ScaleY);
			mItemIconBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.itemicons2);
			// All icons share one bitmap sheet. DrawText picks a frame for each inventory line.
			ItemIcon.Initialize(mItemIconBit, 0, 0, 1, 0);
		}
		MessageBg = new Background(wid, hi);
		tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.messageimg);
		MessageBg.LoadBgBitmap(tempBitmap, 0, 0);
		MessageBg.ScrollXY(0, -152);  // move off screen
		tempBitmap = null;
		// 25/20 × height / 24, slightly larger than TextPaint.
		MessageTextPaint.setTextSize(25f / 20f * hi / NUM_TEXT_LINES);
		// Also divided by honeycombfactor. Example: height 480 with honeycombfactor 1.54 gives
		// about 13 px.
		CrowCommentPaint.setTextSize(1.0f * hi / (honeycombfactor * NUM_TEXT_LINES));

        // crow comment position depends on the device type
        if( PVEFC.GALAXYDEVICE ){
        	// Two device flags get fixed pixel rows. Other GALAXYDEVICE screens scale 132 and 145
        	// base units; all other screens scale 100 and 113.
        	if(PVEFC.KINDLENOOK) {
    			CrowCommentBubbleY = 377;  
    			CrowCommentY = 396;
        	}else if(PVEFC.HONEYCOMB){
    			CrowCommentBubbleY = 416;  
    			CrowCommentY = 437;
        	}else{
    			CrowCommentBubbleY = (int) (132 * ScaleY);  
    			CrowCommentY = (int) (145 * ScaleY);
        	}
        }else{
			CrowCommentBubbleY = (int) (100 * ScaleY);  
			CrowCommentY = (int) (113 * ScaleY);
        }
		mInvMenuBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.invmenubg);
		// Each menu rect is its bitmap's own size times the scale factors, anchored at the origin.
		// The draw methods place it with canvas translates.
		mInvMenuRect = new Rect(0, 0,
								(int) (mInvMenuBg.getWidth()*ScaleX), (int) (mInvMenuBg.getHeight()*ScaleY));

		mContMenuBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.contmenubg);
		mContMenuRect = new Rect(0, 0,
								(int) (mContMenuBg.getWidth()*ScaleX), (int) (mContMenuBg.getHeight()*ScaleY));

		mItemMenuBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.itemmenubg);
		mItemMenuRect = new Rect(0, 0,
								(int) (mItemMenuBg.getWidth()*ScaleX), (int) (mItemMenuBg.getHeight()*ScaleY));

		mWeapInfoBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.weapinfobg);
		mWeapInfoRect = new Rect(0, 0,
								(int) (mWeapInfoBg.getWidth()*ScaleX), (int) (mWeapInfoBg.getHeight()*ScaleY));
		
		mProceedMenuBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.proceedmenubg);
		mProceedMenuRect = new Rect(0, 0,
				(int) (mProceedMenuBg.getWidth()*ScaleX), (int) (mProceedMenuBg.getHeight()*ScaleY));
		
		mExplMenuBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.explmenubg);
		mExplMenuRect = new Rect(0, 0,
				(int) (mExplMenuBg.getWidth()*ScaleX), (int) (mExplMenuBg.getHeight()*ScaleY));

		mStatusMenuBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.statusmenubg);
		mStatusMenuRect = new Rect(0, 0,
				(int) (mStatusMenuBg.getWidth()*ScaleX), (int) (mStatusMenuBg.getHeight()*ScaleY));

		if( PVEFC.GALAXYDEVICE ){
	        // The larger bubble image goes with the GALAXYDEVICE positions chosen above.
	        mCrowCommentBubbleBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.crowcommentbubble_galaxy);
		}else{
			 mCrowCommentBubbleBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.crowcommentbubble);
		}
		
		
}
	
	// scheme is the control scheme index
	public static void setCrowCommentPosition(int scheme){
		// Tablet schemes get the larger bubble image with the Honeycomb or scaled positions; any
		// other scheme gets the small bubble at 25 and 38 base units. It needs context and ScaleY
		// from setup.
		if(scheme == PVEFC.TABLET_CONTROL_SCHEME_1 || scheme == PVEFC.TABLET_CONTROL_SCHEME_2){
			if(PVEFC.HONEYCOMB){
				CrowCommentBubbleY = 416;
				CrowCommentY = 437;
			}else{
				CrowCommentBubbleY = (int) (132 * ScaleY);
				CrowCommentY = (int) (145 * ScaleY);
			}
	        mCrowCommentBubbleBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.crowcommentbubble_galaxy);
		}else{
			CrowCommentBubbleY = (int) (25 * ScaleY);  // small
			CrowCommentY = (int) (38 * ScaleY);
			mCrowCommentBubbleBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.crowcommentbubble);
		}
	}
	
	public static void nativeCrashed() {
		// Only writes a log line, and only when LOGGING is on.
		if(LOGGING) Log.i("PLAYERTHREAD", "****CAUGHT the seg fault!!****");
	}
	
	public static void javaSleep(){	
		SystemClock.sleep(17); // about one frame at 60 Hz
	}
	
	/**
	 * Records a press or a release by OR-ing the button's bit into the new-press or released set.
	 * Bits build up until GetKeypads reads and clears both sets, so a press and release between
	 * two reads leave the bit set in both. Example: whichbutton 7 (down) uses mask 0x80.
	 */
	public static void SetButton(int whichbutton, boolean on){
		synchronized (PADLOCK) {
			if(on){
			    PadNewpress.ButtonBits |= 1 << whichbutton;
			}else{
			    PadReleased.ButtonBits |= 1 << whichbutton;
			    
			}
		}
		if(LOGGING)
			Log.i("SETBUTTON",
					"newpress held released "+
					((PadNewpress.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadHeld.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadReleased.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0));
	}
	
	/**
	 * Builds a three-row text table of the up, right, down and left bits of each pad. It reads the
	 * pads without taking PADLOCK.
	 */
	public static String GetPadsDump() {
		String dump = "U R D L\n" + 
				((PadNewpress.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
				((PadNewpress.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
				((PadNewpress.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
				((PadNewpress.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" - NewPress\n"+
				((PadHeld.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
				((PadHeld.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
				((PadHeld.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
				((PadHeld.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" - Held\n"+
				((PadReleased.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
				((PadReleased.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
				((PadReleased.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
				((PadReleased.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" - Released\n";
		
		return dump;
	}
	
	// checks the held pad
	public static boolean CheckHeldButton(int whichbutton){
		// PadHeld is replaced by the caller's held value on every GetKeypads. This result
		// therefore reflects the last read plus any SetHeldButton or ClearHeldButton calls since.
		boolean toReturn = false;
		
		synchronized (PADLOCK) {
			if( (PadHeld.ButtonBits & (1 << whichbutton)) != 0 ){
				toReturn = true;
			}
		}
		return toReturn;
	}
	
	/**
	 * Clears one held bit. The next GetKeypads overwrites PadHeld from its pads[1], so the change
	 * lasts only if the caller's array agrees.
	 */
	public static void ClearHeldButton(int whichbutton){
		synchronized (PADLOCK) {			
			PadHeld.ButtonBits &= ~(1 << whichbutton);
		}
	}
	
	public static void SetHeldButton(int whichbutton){
		synchronized (PADLOCK) {
			PadHeld.ButtonBits |= (1 << whichbutton);
		}
	}
	
	/**
	 * Drops pending dpad presses that have not been read yet, leaving the held and released sets
	 * untouched.
	 */
	public static void ClearDpad(){
		synchronized (PADLOCK) {
			if(LOGGING) Log.i("HARDWARE", "ClearDpad() before clear " + PadNewpress.ButtonBits);
			PadNewpress.ButtonBits &= DPAD_CLEAR_MASK;
			if(LOGGING) Log.i("HARDWARE", "ClearDpad() after clear " + PadNewpress.ButtonBits);
		}
	}
	

	/**
	 * Empties all three pads. The verbose log line is written whether or not LOGGING is on.
	 */
	public static void ClearPad(){
		Log.v("HARDWARE", "ClearPad() in Java");
		synchronized (PADLOCK) {
			if(LOGGING) Log.i("HARDWARE", "ClearPad() before clear " + PadNewpress.ButtonBits);
			if(LOGGING) Log.i("HARDWARE", "ClearPad() before clear " + PadHeld.ButtonBits);
			if(LOGGING) Log.i("HARDWARE", "ClearPad() before clear " + PadReleased.ButtonBits);
			PadNewpress.ButtonBits = 0;
			PadHeld.ButtonBits = 0;
			PadReleased.ButtonBits = 0;
			if(LOGGING) Log.i("HARDWARE", "ClearDpad() after clear " + PadNewpress.ButtonBits);
			if(LOGGING) Log.i("HARDWARE", "ClearDpad() after clear " + PadHeld.ButtonBits);
			if(LOGGING) Log.i("HARDWARE", "ClearDpad() after clear " + PadReleased.ButtonBits);
		}
	}
	
	/**
	 * Removes dpad bits from the new-press and held sets. Released dpad bits stay, so a pending
	 * release still reaches GetKeypads.
	 */
	public static void ClearDpadReleaseAndHeld(){
		synchronized (PADLOCK) {
			PadNewpress.ButtonBits &= DPAD_CLEAR_MASK;
			PadHeld.ButtonBits &= DPAD_CLEAR_MASK;
		}
	}
	
	/**
	 * Dpad masks indexed by QUAD_ value, with diagonals combining two bits. Example:
	 * QUAD_DOWNRIGHT is (1 << 8) | (1 << 7) = 0x180.
	 */
	private static final int[] quad_bits = { 
		0,  
		1 << DS_UP_BUTTON,  
		(1 << DS_UP_BUTTON)   | (1 << DS_RIGHT_BUTTON),
		1 << DS_RIGHT_BUTTON,
		(1 << DS_RIGHT_BUTTON) | (1 << DS_DOWN_BUTTON),
		1 << DS_DOWN_BUTTON,
		(1 << DS_DOWN_BUTTON)  | (1 << DS_LEFT_BUTTON), 
		1 << DS_LEFT_BUTTON, 
		(1 << DS_LEFT_BUTTON)  | (1 << DS_UP_BUTTON)
	};
	
	/**
	 * Replaces only the dpad bits of the new-press set with the quad's mask, so QUAD_NONE clears
	 * them. A quad outside 0..8 throws ArrayIndexOutOfBoundsException.
	 */
	public static void SetQuad(int quad){
		int quad_bitmask = quad_bits[quad];
		synchronized (PADLOCK) {
			PadNewpress.ButtonBits = (PadNewpress.ButtonBits & DPAD_CLEAR_MASK) | quad_bitmask;
		}
		if(LOGGING)
			Log.i("SETQUAD",
					"newpress held released "+
					((PadNewpress.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadHeld.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadReleased.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0));
	}

	/**
	 * Handles a touch sliding between directions. Bits in the new quad but not the old become new
	 * presses, bits in the old but not the new become releases, and shared bits are untouched.
	 * Example: from UPRIGHT to RIGHT, new presses get 0 and released gets up only, so right stays
	 * held.
	 */
	public static void ChangeQuad(int quad, int last_quad) {
		int quad_bitmask = quad_bits[quad];
		int last_quad_bitmask = quad_bits[last_quad];
		synchronized (PADLOCK) {
			PadNewpress.ButtonBits = ((PadNewpress.ButtonBits & DPAD_CLEAR_MASK) | (~last_quad_bitmask & quad_bitmask));
			PadReleased.ButtonBits = ((PadReleased.ButtonBits & DPAD_CLEAR_MASK) | ( ~quad_bitmask & last_quad_bitmask));
		}
		if(LOGGING)
			Log.i("CHNGEQUAD",
					"newpress held released "+
					((PadNewpress.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadHeld.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadReleased.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0));
	}
	
	/**
	 * Ends a dpad touch: whatever dpad bits are held become the released set, and pending and held
	 * dpad bits are cleared.
	 */
	public static void QuadUp(int last_quad) {
		int quad_bitmask = quad_bits[last_quad];
		synchronized (PADLOCK) {
			PadReleased.ButtonBits &= DPAD_CLEAR_MASK;
			PadReleased.ButtonBits |= PadHeld.ButtonBits & DPAD_MASK;
			PadNewpress.ButtonBits &= DPAD_CLEAR_MASK;
			PadHeld.ButtonBits &= DPAD_CLEAR_MASK;
		}
		if(LOGGING)
			Log.i("QUADUP",
					"newpress held released "+
					((PadNewpress.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadHeld.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadReleased.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0));
	}

	// moves held dpad directions to released
	public static void KeybDPADUp() {
		// Same steps as QuadUp, without the log.
		synchronized (PADLOCK) {
			PadReleased.ButtonBits &= DPAD_CLEAR_MASK;
			PadReleased.ButtonBits |= PadHeld.ButtonBits & DPAD_MASK;
			PadNewpress.ButtonBits &= DPAD_CLEAR_MASK;
			PadHeld.ButtonBits &= DPAD_CLEAR_MASK;
		}
	}
	
	
	public static void DumpPads() {
		// Logs the dpad bits of all three pads; does nothing unless LOGGING is set.
		if(LOGGING)
			Log.i("DUMPPADS",
					"newpress held released "+
					((PadNewpress.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadNewpress.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadHeld.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadHeld.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0)+" | "+
					((PadReleased.ButtonBits & (1<<DS_UP_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_RIGHT_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_DOWN_BUTTON)) != 0 ? 1 : 0)+" "+
					((PadReleased.ButtonBits & (1<<DS_LEFT_BUTTON)) != 0 ? 1 : 0));
	}
	
	/**
	 * Hands one frame of input to the caller: pads[0] gets new presses and pads[2] gets releases.
	 * pads[1] must hold the previous call's held value and is toggled by both sets. Example: held
	 * 0x40 (up), new press 0x100 (right) and release 0x40 give held 0x100. Both pending sets are
	 * then cleared and PadHeld takes the result. The array needs at least three elements.
	 */
	public static void GetKeypads(int[] pads){
		pads[0] = 0;
		pads[2] = 0;
		
		synchronized (PADLOCK) {
			pads[0] = PadNewpress.ButtonBits;
			// XOR toggles rather than sets. A button pressed and released before one read flips
			// twice and ends not held, yet still shows in pads[0] and pads[2].
			pads[1] ^= PadNewpress.ButtonBits ^ PadReleased.ButtonBits;
			PadHeld.ButtonBits = pads[1];
			pads[2] = PadReleased.ButtonBits;
			PadNewpress.ButtonBits = 0;
			PadReleased.ButtonBits = 0;
		}
	}
	

	
	/**
	 * Drains the request queue in FIFO order while holding REQLOCK. Every enqueue call therefore
	 * waits until the whole batch, bitmap decoding included, is done. Requests name backgrounds,
	 * sprites and sprite bitmaps by index and assume GetBgsSprites has filled those arrays.
	 */
	public static void ProcessRequest(){
		synchronized (REQLOCK) {
			while(reqlist != null && reqlist.size() > 0){
			
				// Taking from the front keeps requests in the order they were queued.
				tempreq = reqlist.remove(0);
				switch(tempreq.mType){
				case HWRequest.TYPE_LOADBG: // load bg
					if(LOGGING)
						Log.i("HARDWARE", "Loading Bg resid " + tempreq.arg2 +
									" into Bg " + tempreq.arg1);
					tempBitmap = BitmapFactory.decodeResource(context.getResources(), tempreq.arg2);
					if(LOGGING)
						Log.i("HARDWARE", "LOADBG bitmap width, height are "
								+tempBitmap.getWidth()+","+tempBitmap.getHeight()	);
					// arg1 picks the background slot (0 to 3); arg2 is a drawable resource id
					// already mapped through bg_res_ids.
					Bgs[tempreq.arg1].LoadBgBitmap(tempBitmap, 0, 0);
					tempBitmap = null;
					break;
				case HWRequest.TYPE_LOADUNSCALEDBG: // load unscaled bg
					if(LOGGING)
						Log.i("HARDWARE", "Loading unscaled Bg resid " + tempreq.arg2 +
									" into Bg " + tempreq.arg1);
					tempBitmap = BitmapFactory.decodeResource(context.getResources(), tempreq.arg2);
					if(LOGGING)
						Log.i("HARDWARE", "LOADUNSCALEDBG bitmap width, height are "
								+tempBitmap.getWidth()+","+tempBitmap.getHeight()	);
					Bgs[tempreq.arg1].LoadUnscaledBgBitmap(tempBitmap, 0, 0);
					tempBitmap = null;
					break;
				case HWRequest.TYPE_LOADTILEDBG: // load tiled bg
					if(LOGGING)
						Log.i("HARDWARE", "Loading Tiled Bg resid " + tempreq.arg2 +
									" into Bg " + tempreq.arg1);
					// second copy decoded as RGB_565
					tempBitmap565 = BitmapFactory.decodeResource(context.getResources(), tempreq.arg2, mBitOpts);
					// Tiled backgrounds get two decodes of the same resource, the default one and
					// an RGB_565 copy from mBitOpts, and the background receives both.
					tempBitmap = BitmapFactory.decodeResource(context.getResources(), tempreq.arg2);
					if(LOGGING)
						Log.i("HARDWARE", "LOADTILEDBG bitmap width, height are "
								+tempBitmap.getWidth()+","+tempBitmap.getHeight()	);
					Bgs[tempreq.arg1].LoadTiledBgBitmap(tempBitmap, tempBitmap565, 0, 0);
					tempBitmap = null;
					break;
				case HWRequest.TYPE_LOADHUDBG: // load HUD bg
					// Unlike the other cases, these log lines are written even when LOGGING is
					// off.
					Log.i("HARDWARE", "Loading HUD Bg resid " + tempreq.arg2 + " into Bg " + tempreq.arg1);
					tempBitmap = BitmapFactory.decodeResource(context.getResources(), tempreq.arg2);
					Log.i("HARDWARE", "LOADBG bitmap width, height are "
							+tempBitmap.getWidth()+","+tempBitmap.getHeight()	);
					Bgs[tempreq.arg1].LoadHUDBitmap(tempBitmap);
					tempBitmap = null;
					// clear last dot co-ordinates
					for(int i=0; i < NUM_HUDDOT_SPRITES; i++){
						huddotslastX[i] = 0;
						huddotslastY[i] = 0;
					}
					if( ! MERGE_HUD_BGS ){
						tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.huddotbg);
						HUDdotsbg.LoadHUDBitmap(tempBitmap);
						tempBitmap = null;
					}
					System.gc();
					break;
				case HWRequest.TYPE_BGSCROLLXY: // scroll bg
					if(LOGGING)
						Log.i("HARDWARE", "Scrolling Bg " + tempreq.arg1 + " by " + tempreq.arg2 + ","+tempreq.arg3);
					Bgs[tempreq.arg1].ScrollXY(tempreq.arg2, tempreq.arg3);
					break;
				case HWRequest.TYPE_CREATESPRITE: // create sprite
					if(LOGGING)
						Log.i("HARDWARE", "Creating sprite " + tempreq.arg1 + " spr bitmap id "+tempreq.arg2 
						+ " X=" + tempreq.arg3 + " Y=" + tempreq.arg4);
					// The bitmap index is passed as the last argument. A CLONESPRITE request reads
					// it back as mEngineResID to pick the same sprBits entry.
					Sprites[tempreq.arg1].Initialize(sprBits[tempreq.arg2].UseBitmap(), 0, 0, 6, tempreq.arg2);
					Sprites[tempreq.arg1].setPosition(tempreq.arg3, tempreq.arg4);
					break;
				case HWRequest.TYPE_CLONESPRITE: // clone sprite
					if(LOGGING) 
						Log.i("HARDWARE", "Cloning sprite " + tempreq.arg1 + " from sprite " + tempreq.arg2);
					// The clone's x is set to the screen width before Initialize. Only the
					// target's bitmap index is copied.
					Sprites[tempreq.arg1].mXPos = mWidth;
					Sprites[tempreq.arg1].Initialize(sprBits[Sprites[tempreq.arg2].mEngineResID].UseBitmap(), 0, 0, 6,
							Sprites[tempreq.arg2].mEngineResID);
					break;
				case HWRequest.TYPE_SETSPRITEXY: // set sprite position
					if(LOGGING)
						Log.i("HARDWARE", "Setting sprite Position " + tempreq.arg1 +
								" (" + tempreq.arg2 + "," + tempreq.arg3 + ")");
					Sprites[tempreq.arg1].setPosition(tempreq.arg2, tempreq.arg3);
					break;
				case HWRequest.TYPE_STARTSPRITEANIM: // start sprite animation
					if(LOGGING)
						Log.i("HARDWARE", "Starting sprite Anim for sprite " + tempreq.arg1 +
									" startfrm=" + tempreq.arg2 + " stopfrm=" + tempreq.arg3 + " fps=" + tempreq.arg4);
					// arg2 and arg3 are the first and last frame, and arg4 is the frames per
					// second.
					Sprites[tempreq.arg1].setFramesAndStart(tempreq.arg2, tempreq.arg3);
					Sprites[tempreq.arg1].setFPS(tempreq.arg4);
					break;
				case HWRequest.TYPE_SETSPRITEFRAME: // set sprite frame
					if(LOGGING)
						Log.i("HARDWARE", "Setting sprite Frame for sprite " + tempreq.arg1 +
									" frame=" + tempreq.arg2);
					// A still frame is shown by making it both the start and the stop of the
					// animation range.
					Sprites[tempreq.arg1].setFramesAndStart(tempreq.arg2, tempreq.arg2);
					break;
				case HWRequest.TYPE_SETSPRITEHFLIP: // set sprite horizontal flip
					if(LOGGING)
						Log.i("HARDWARE", "Setting HFlip for sprite " + tempreq.arg1 +
								" flag="+tempreq.arg2);
					Sprites[tempreq.arg1].setHFlip(tempreq.arg2);
					break;
				case HWRequest.TYPE_OUTPUTTEXT: // output text
					if(LOGGING)
						Log.i("HARDWARE", "OutputText at" +
								tempreq.arg1 + "," + tempreq.arg2 + " ->" + tempreq.textstr);
					// setLength pads a short buffer with null characters up to 32, or cuts a long
					// one, so an insert at any column up to 32 stays in range.
					TextLineBuffers[tempreq.arg2].setLength(NUM_CHARS_ACROSS);
					// For Japanese text, a "Yes?" aimed at column 21 of row 2 moves left by half
					// the trimmed length of what the row already holds. A "No?" on row 3 does the
					// same, or moves one column right when the row is empty. Example: row 2 holds
					// 10 visible chars, so tlen is 5 and "Yes?" lands at column 16.
					if (PVEFC.LANG_LOCALE == PVEFC.LANG_LOCALE_JA) {
						if (tempreq.arg1 == (NUM_CHARS_ACROSS - 11) && tempreq.arg2 == 2
								&& tempreq.textstr.charAt(0) == 'Y'
								&& tempreq.textstr.charAt(1) == 'e'
								&& tempreq.textstr.charAt(2) == 's'
								&& tempreq.textstr.charAt(3) == '?') {
							String trimmed = TextLineBuffers[tempreq.arg2]
									.toString().trim();
							int tlen = trimmed.length();
							tlen = tlen >> 1;
							tempreq.arg1 -= tlen;
						}
						if (tempreq.arg1 == (NUM_CHARS_ACROSS - 11) && tempreq.arg2 == 3
								&& tempreq.textstr.charAt(0) == 'N'
								&& tempreq.textstr.charAt(1) == 'o'
								&& tempreq.textstr.charAt(2) == '?') {
							String trimmed = TextLineBuffers[tempreq.arg2]
									.toString().trim();
							int tlen = trimmed.length();
							tlen = tlen >> 1;
							if (tlen == 0) {
								tempreq.arg1 += 1;
							} else {
								tempreq.arg1 -= tlen;
							}
						}
					}
					// insert shifts the row's existing characters right rather than overwriting
					// them. The second setLength then cuts the row back to 32, dropping whatever
					// was pushed past the end.
					TextLineBuffers[tempreq.arg2].insert(tempreq.arg1, tempreq.textstr);
					TextLineBuffers[tempreq.arg2].setLength(NUM_CHARS_ACROSS);
					if(LOGGING)
						Log.i("SB", "StringBuffer["+tempreq.arg2+"] length="+TextLineBuffers[tempreq.arg2].length());
					TextLines[tempreq.arg2] = TextLineBuffers[tempreq.arg2].toString();
					break;
				case HWRequest.TYPE_CLEARTEXT: // clear text
					if(LOGGING)
						Log.i("HARDWARE", "ClearText!!");
					for(int i=0; i < NUM_TEXT_LINES; i++){
						// Inserting 32 spaces at the front and cutting back to 32 leaves a row
						// holding only spaces.
						TextLineBuffers[i].insert(0, cleartext);
						TextLineBuffers[i].setLength(NUM_CHARS_ACROSS);
						TextLines[i] = TextLineBuffers[i].toString();
					}
					for(int i=0; i < NUM_INV_TEXT_LINES; i++){
						InvTextLines[i] = null;
					}
					
					break;
				case HWRequest.TYPE_MENUTEXT: // menu text
					if(LOGGING)
						Log.i("HARDWARE", "MenuText at" +
						tempreq.arg1 + "," + tempreq.arg2 + " ->" + tempreq.textstr);
					// arg3 carries the menu type. The status, explanation and proceed menus also
					// switch off the menus they replace, and the continue case runs on into the
					// empty default.
					switch(tempreq.arg3){
					case ANDINVMENU:
						mInventoryOn = true;
						break;
					case ANDWEAPINFO:
						mWeapInfoOn = true;
						break;
					case ANDSTATUSMENU:
						mStatusMenuOn = true;
						mInventoryOn = false;
						mWeapInfoOn = false;
						mExplMenuOn = false;
						mItemMenuOn = false;
						break;
					case ANDEXPLMENU:
						mExplMenuOn = true;
						mInventoryOn = false;
						mWeapInfoOn = false;
						mItemMenuOn = false;
						break;
					case ANDITEMMENU:
						mItemMenuOn = true;
						break;
					case ANDSTARTMENU:
						mInventoryOn = true;
						mStartMenuOn = true;
						break;
					case ANDPROCEEDMENU:
						mProceedMenuOn = true;
						mInventoryOn = false;
						break;
					case ANDCLEARMENU:
						// clear menu
						mClearMenuOn = true;
						mInventoryOn = true;
						break;
					case ANDCONTINUEMENU:
						mInventoryOn = true;
						mContinueMenuOn = true;
					default:
					}
					// Menu rows are stored by their row index arg2.
					InvTextLines[tempreq.arg2] = tempreq.textstr;
					break;
				case HWRequest.TYPE_OUTPUTMESSAGE: // output message
					if(LOGGING)
						Log.i("HARDWARE", "OutputMessage at" +
					        tempreq.arg1 + "," + tempreq.arg2 + " ->" + tempreq.textstr);
					MessageLines[tempreq.arg2] = tempreq.textstr;
					break;
				case HWRequest.TYPE_CROWCOMMENT: // crow comment
					if(LOGGING)
						Log.i("HARDWARE", "CrowComment at ->" + tempreq.textstr);
					// Stores the text and restarts the 90-frame countdown, even if a comment is
					// already showing.
					CrowCommentStr  = tempreq.textstr.substring(0);
					CrowCommentOn = true;
					CrowCommentCntDown = 90; // frames to display
					break;
				case HWRequest.TYPE_RESETBG: // reset bg system
					if(LOGGING)
						Log.i("HARDWARE", "Reset BG sys");
					// Resets the four backgrounds, stops the credits, blanks all text and turns
					// off the screen menus. mMenuOn and the ranking, noteworthy and menagerie
					// flags keep their values.
					Bgs[0].ResetBg();
					Bgs[1].ResetBg();
					Bgs[2].ResetBg();
					Bgs[3].ResetBg();
					ScrollCredits = false;
					CreditsY = 0;
					if( ! MERGE_HUD_BGS ){
						HUDdotsbg.ResetBg();
					}
					for(int i=0; i < NUM_TEXT_LINES; i++){
						TextLineBuffers[i].insert(0, cleartext);
						TextLineBuffers[i].setLength(NUM_CHARS_ACROSS);
						TextLines[i] = TextLineBuffers[i].toString();
					}
					for(int i=0; i < NUM_INV_TEXT_LINES; i++){
						InvTextLines[i] = null;
					}
					mInventoryOn = false;
					mItemMenuOn = false;
					mStartMenuOn = false;
					mContinueMenuOn = false;
					mWeapInfoOn = false;
					mProceedMenuOn = false;
					mExplMenuOn = false;
					mStatusMenuOn = false;
					mClearMenuOn = false;
					System.gc();
					break;
				// Requests of unknown type are dropped.
				default:
					break;
				}
			}
		}
	}

	
	/**
	 * Every enqueue method follows the same steps: take the next ring object, fill it, then append
	 * it under REQLOCK. Nothing changes on screen until ProcessRequest runs. Here resid indexes
	 * bg_res_ids, whose valid values are 0..61.
	 */
	public static void LoadBg(byte bg, byte resid){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_LOADBG, bg, bg_res_ids[resid]);
		if(LOGGING)
			Log.i("HARDWARE", "adding new request for bg " + bg + " resid " + bg_res_ids[resid]);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * Same as LoadBg, but the background is loaded with LoadUnscaledBgBitmap when processed.
	 */
	public static void LoadUnscaledBg(byte bg, byte resid){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_LOADUNSCALEDBG, bg, bg_res_ids[resid]);
		if(LOGGING)
			Log.i("HARDWARE", "adding new request for unscaled bg " + bg + " resid " + bg_res_ids[resid]);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * When processed, a HUD background also resets the dot history and, without merged HUD
	 * backgrounds, reloads the dot layer.
	 */
	public static void LoadHUDBg(byte bg, byte resid){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_LOADHUDBG, bg, bg_res_ids[resid]);
		if(LOGGING)
			Log.i("HARDWARE", "adding new request for HUD bg " + bg + " resid " + bg_res_ids[resid]);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * x and y go to Background.ScrollXY when processed. Each ProcessHWBuffer call also sets all
	 * four scrolls from the buffer, so this offset lasts only until the next such call.
	 */
	public static void BgScrollXY(byte bg, short x, short y){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_BGSCROLLXY, bg, x, y);
		if(LOGGING)
			Log.i("HARDWARE", "adding new scroll request for bg " + bg + " x,y" + x + "," + y);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}

	/**
	 * Queued like the others, so the reset happens in order relative to the requests before and
	 * after it.
	 */
	public static void ResetBgSys(){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_RESETBG);
		if(LOGGING)
			Log.i("HARDWARE", "adding new request to Reset Bg Sys");
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * Gives slot spr the bitmap at index sprbitid of spr_res_ids and places it at x, y.
	 */
	public static void CreateSprite(byte spr, byte sprbitid, short x, short y){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_CREATESPRITE, spr, sprbitid, x, y);
		if(LOGGING)
			Log.i("HARDWARE", "adding new create sprite request for spr " + spr);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * Slot spr takes target's bitmap, so target must already be created earlier in the queue or
	 * before it.
	 */
	public static void CloneSprite(byte spr, byte target){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_CLONESPRITE, spr, target);
		if(LOGGING)
			Log.i("HARDWARE", "adding new clone sprite request for spr " + spr + " target->" + target);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	
	/**
	 * For active sprites, the next ProcessHWBuffer recomputes mXPos and mYPos from the buffer,
	 * overwriting the position set here.
	 */
	public static void SetSpriteXY(byte spr, short x, short y){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_SETSPRITEXY, spr, x, y);
		if(LOGGING)
			Log.i("HARDWARE", "adding new setspriteXY request for spr " + spr);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	public static void StartSpriteAnim(byte spr, byte start, byte stop, byte fps){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_STARTSPRITEANIM, spr, start, stop, fps);
		if(LOGGING)
			Log.i("HARDWARE", "adding new StartSpriteAnim request for spr " + spr+","+start+","+stop+","+fps);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	public static void SetSpriteFrame(byte spr, byte frame){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_SETSPRITEFRAME, spr, frame);
		if(LOGGING)
			Log.i("HARDWARE", "adding new SetSpriteFrame request for spr " + spr+","+frame);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}

	public static void SetSpriteHFlip(byte spr, byte flag){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_SETSPRITEHFLIP, spr, flag);
		if(LOGGING)
			Log.i("HARDWARE", "adding new SetSpriteHFlip request for spr " + spr+","+flag);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * x is the column and y the row (0..23). See the OUTPUTTEXT case for how the text is inserted.
	 */
	public static void OutputText(byte x, byte y, String textstr){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_OUTPUTTEXT, x, y, textstr);
		if(LOGGING)
			Log.i("HARDWARE", "adding new OutputText request for  " + x+","+y+"->"+textstr);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	public static void OutputText(byte x, byte y, char[] textchars){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_OUTPUTTEXT, x, y, textchars);
		if(LOGGING)
			Log.i("HARDWARE", "adding new OutputText request for  " + x+","+y+"->"+textchars);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * Rows go to InvTextLines by y; the menu type also turns menu flags on when processed.
	 */
	public static void MenuText(byte x, byte y, String textstr, byte menutype){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_MENUTEXT, x, y, textstr, menutype);
		if(LOGGING)
			Log.i("HARDWARE", "adding new MenuText request for  " +
				x+","+y+"->"+textstr + " menutype="+menutype);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}

	}
	
	/**
	 * Queues a crow comment. Its screen position comes from setCrowCommentPosition or
	 * GetBgsSprites, not from the request.
	 */
	public static void CrowComment(String textstr){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_CROWCOMMENT, 0, 0, textstr, 0);
		if(LOGGING)
			Log.i("HARDWARE", "adding new CrowComment request for  " + textstr);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * y picks one of the three message lines.
	 */
	public static void OutputMessage(byte x, byte y, String textstr){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_OUTPUTMESSAGE, x, y, textstr);
		if(LOGGING)
			Log.i("HARDWARE", "adding new OutputMessage request for  " + x+","+y+"->"+textstr);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	
	/**
	 * When processed, blanks all text rows and removes all menu rows.
	 */
	public static void ClearText(){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_CLEARTEXT);
		if(LOGGING)
			Log.i("HARDWARE", "adding new ClearText request");
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * Queues a tiled background, which is decoded twice when processed.
	 */
	public static void LoadTiledBg(byte bg, byte resid){
		HWRequest newreq;
		newreq = nextHWRequest();
		newreq.Init(HWRequest.TYPE_LOADTILEDBG, bg, bg_res_ids[resid]);
		if(LOGGING)
			Log.i("HARDWARE", "adding new LoadTiledBg request for bg " + bg + " resid " + bg_res_ids[resid]);
		synchronized (REQLOCK) {
			reqlist.add(newreq);
		}
	}
	
	/**
	 * Replaces any previous register array with a new zeroed one of size bytes.
	 */
	public static void AllocateRegBuffer(int size){
			ENGregisters = new byte[size];
	}
	
	// writes the decimal digits of i (up to three) into buf at index, returns the number of digits
	public static int mygetChars(int i, int index, char[] buf){
		int numDigits;
		// Zero is written directly, because the digit loop below would emit nothing for it.
		if(i == 0){
			buf[index] = '0';
			numDigits = 1;
		}else{
			if(i == Integer.MIN_VALUE){
				System.arraycopy("-2147483648".toCharArray(), 0, buf, 0, buf.length);
			}
			// offset is the digit count minus one, found from the value before any sign handling,
			// so only 0..999 fit. charPos starts at the slot of the last digit. Example: i 57 at
			// index 3 gives offset 1, writes '7' at 4 and then '5' at 3, and returns 2.
			int offset = 0;
			if(i > 99){
				offset = 2;
			}else if(i > 9){
				offset = 1;
			}
			int charPos = index + offset;
			char sign = 0;
			if(i < 0){
				sign = '-';
				i = -i;
				index--;
			}
			// digits are written from the last position backwards
			while(index > 0 && i > 0){
				int q = i / 10;
				int r = i - q * 10;
				buf[charPos--] = (char) (r + '0');
				i = q;
				index--;
			}
			if(sign != 0){
				buf[charPos] = sign;
			}
			numDigits = offset + 1;
		}
		return numDigits;
	}
	
	/**
	 * Copies one frame of state from sprbgbuffer into the display objects: active sprites'
	 * positions, rotation and scale, the four background scrolls, the credits offset, and the stat
	 * text and counters. Inactive sprite slots keep their old values. The Draw methods show
	 * whatever was decoded here.
	 */
	public static void ProcessHWBuffer(){
		int i;
		// sprite entries: x, y, unused, rotation | scale << 8
		for(i = 0; i < NUM_SPRITES; i++){
			AnimatedSprite CurrSpr = Sprites[i];
			int offset = i * SHORTS_PER_STRUCT;
			if(CurrSpr.mActive){
				float scalex = CurrSpr.mScaleX;
				float scaley = CurrSpr.mScaleY;
				// Buffer positions are in base units, and the sprite's own scale turns them into
				// pixels. For example, x 40 with scale 2.5 gives 100.
				CurrSpr.mXPos = (int) (sprbgbuffer[offset] * scalex);
				CurrSpr.mYPos = (int) (sprbgbuffer[offset + 1] * scaley);
				// The fourth short holds rotation in the low byte and scale in the high byte, each
				// 0..255.
				CurrSpr.mSpriteRotation = sprbgbuffer[offset + 3] & 0xff;
				CurrSpr.mSpriteScale = (sprbgbuffer[offset + 3] & 0xff00) >> 8;
			}
		}
		// background entries: scroll x, scroll y, mode (2 == scrolling credits)
		for(i = 0; i < NUM_BGS; i++){
			// Background i's entry starts at short (128 + i) × 4, so background 0 starts at 512.
			int offset = (i + NUM_SPRITES) * SHORTS_PER_STRUCT;
			Bgs[i].ScrollXY(sprbgbuffer[offset], sprbgbuffer[offset + 1]);
			// Mode word 2 on background 0 switches credits on and uses its y scroll as the credits
			// offset. Credits are switched off only by a RESETBG request.
			if(i == 0 && sprbgbuffer[offset + 2] == 2){
				ScrollCredits = true;
				CreditsY = sprbgbuffer[offset + 1];
			}
		}
		// stats entry: hp, max hp, hp rules | fullness, level | floor
		int offset = (NUM_SPRITES + NUM_BGS) * SHORTS_PER_STRUCT;
		// Stats start at short 528. Example: HP 57 and max 120 give mHPchars "HP:57/120" with
		// mHPlen 9.
		mHP = sprbgbuffer[offset];
		mHPmax = sprbgbuffer[offset + 1];
		int position = mHPPOS;
		position += mygetChars(mHP, position, mHPchars);
		mHPchars[position] = mSlashChar;
		position++;
		mHPlen = position + mygetChars(mHPmax, position, mHPchars);
		// The third short packs HP rules in the high byte and fullness in the low byte; the fourth
		// packs level high and floor low. Masking after promotion to int keeps each byte in
		// 0..255.
		mNumHPRules = (sprbgbuffer[offset + 2] & 0xff00) >> 8;
		mFULLNESS = sprbgbuffer[offset + 2] & 0xff;
		position = mFULLPOS;
		position += mygetChars(mFULLNESS, position, mFULLchars);
		// Example: fullness 85 gives "FULL:85%" with mFULLlen 8.
		mFULLchars[position] = mPercentChar;
		mFULLlen = position + 1;
		mFloor = sprbgbuffer[offset + 3] & 0xff;
		position = mFLOORPOS;
		mFloorlen = position + mygetChars(mFloor, position, mFloorchars);
		mLevel = (sprbgbuffer[offset + 3] & 0xff00) >> 8;
		position = mLVPOS;
		mLevellen = position + mygetChars(mLevel, position, mLVchars);
		// Every four levels add one HP rule, capped at 10. For example, 4 rules at level 13 give 4
		// + 3 = 7.
		mNumHPRules += mLevel >> 2;
		if(mNumHPRules > 10){
			mNumHPRules = 10;
		}
	}
	
	/**
	 * Decodes the buffer exactly as ProcessHWBuffer does, only reading the rotation and scale
	 * short into a local first, so the results are the same.
	 */
	public static void TestProcessHWBuffer(){
		int i;
		for(i = 0; i < NUM_SPRITES; i++){
			AnimatedSprite CurrSpr = Sprites[i];
			int offset = i * SHORTS_PER_STRUCT;
			if(CurrSpr.mActive){
				float scalex = CurrSpr.mScaleX;
				float scaley = CurrSpr.mScaleY;
				CurrSpr.mXPos = (int) (sprbgbuffer[offset] * scalex);
				CurrSpr.mYPos = (int) (sprbgbuffer[offset + 1] * scaley);
				short sbshort = sprbgbuffer[offset + 3];
				CurrSpr.mSpriteRotation = sbshort & 0xff;
				CurrSpr.mSpriteScale = (sbshort & 0xff00) >> 8;
			}
		}
		for(i = 0; i < NUM_BGS; i++){
			int offset = (i + NUM_SPRITES) * SHORTS_PER_STRUCT;
			Bgs[i].ScrollXY(sprbgbuffer[offset], sprbgbuffer[offset + 1]);
			if(i == 0 && sprbgbuffer[offset + 2] == 2){
				ScrollCredits = true;
				CreditsY = sprbgbuffer[offset + 1];
			}
		}
		int offset = (NUM_SPRITES + NUM_BGS) * SHORTS_PER_STRUCT;
		mHP = sprbgbuffer[offset];
		mHPmax = sprbgbuffer[offset + 1];
		int position = mHPPOS;
		position += mygetChars(mHP, position, mHPchars);
		mHPchars[position] = mSlashChar;
		position++;
		mHPlen = position + mygetChars(mHPmax, position, mHPchars);
		mNumHPRules = (sprbgbuffer[offset + 2] & 0xff00) >> 8;
		mFULLNESS = sprbgbuffer[offset + 2] & 0xff;
		position = mFULLPOS;
		position += mygetChars(mFULLNESS, position, mFULLchars);
		mFULLchars[position] = mPercentChar;
		mFULLlen = position + 1;
		mFloor = sprbgbuffer[offset + 3] & 0xff;
		position = mFLOORPOS;
		mFloorlen = position + mygetChars(mFloor, position, mFloorchars);
		mLevel = (sprbgbuffer[offset + 3] & 0xff00) >> 8;
		position = mLVPOS;
		mLevellen = position + mygetChars(mLevel, position, mLVchars);
		mNumHPRules += mLevel >> 2;
		if(mNumHPRules > 10){
			mNumHPRules = 10;
		}
	}
	
	public static void ProcessHWBufferNEW(){
		Paint nullPaint = null;
		nullPaint.getAlpha();
	}
	
	// HUD dot entries: x, y, type, visible
	public static void ProcessHUDdotsbuffer(){
		// Redraws the separate dot layer from scratch on each call. It clears the layer to
		// transparent, then plots one pixel per dot whose visible byte is exactly 1 and whose x is
		// in 1..63. Items and traps go first and monsters second, so a monster wins a shared
		// pixel. HUDdotsbg exists only when MERGE_HUD_BGS was false during GetBgsSprites.
		if(HUDdotsbg.mBitmap != null){
			HUDdotsbg.mBitmap.eraseColor(Color.TRANSPARENT);
			int i;
			int x;
			int y;
			// items and traps first, so monsters are drawn over them
			for(i = 0; i < NUM_HUDDOT_SPRITES; i++){
				int offset = i * HUDDOT_BYTES_PER_STRUCT;
				// The bytes are signed, so x values 128..255 read as negative and fail the x > 0
				// test.
				x = huddotsbuffer[offset];
				y = huddotsbuffer[offset + 1];
				if(x > 0 && x < 64 && huddotsbuffer[offset + 3] == 1){
					switch(huddotsbuffer[offset + 2]){
					case HUDTYPE_ITEM:
						HUDdotsbg.mBitmap.setPixel(x, y, mHUDITEMCOLOR);
						break;
					case HUDTYPE_TRAP:
						HUDdotsbg.mBitmap.setPixel(x, y, mHUDTRAPCOLOR);
						break;
					default:
						break;
					}
				}
			}
			for(i = 0; i < NUM_HUDDOT_SPRITES; i++){
				int offset = i * HUDDOT_BYTES_PER_STRUCT;
				x = huddotsbuffer[offset];
				y = huddotsbuffer[offset + 1];
				if(x > 0 && x < 64 && huddotsbuffer[offset + 3] == 1){
					switch(huddotsbuffer[offset + 2]){
					case HUDTYPE_MONSTER:
						HUDdotsbg.mBitmap.setPixel(x, y, mHUDMONSTCOLOR);
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	// restores the HUD pixels under dots that have moved
	public static void EraseHUDdotspixels(){
		// Works on Bgs[1] directly. For each dot whose previous spot lay inside 1..63 by 1..47 and
		// has changed, it copies the saved HUD pixel back from mHUDBackup, then records the
		// current spot for next time. Without a backup or a mutable bitmap it does nothing, not
		// even recording positions.
		boolean backupOK;
		if(Bgs[1].mHUDBackup != null){
			backupOK = true;
		}else{
			backupOK = false;
		}
		if(Bgs[1].mBitmap != null && backupOK && Bgs[1].mBitmap.isMutable()){
			for(int i = 0; i < NUM_HUDDOT_SPRITES; i++){
				int offset = i * HUDDOT_BYTES_PER_STRUCT;
				int oldx = huddotslastX[i];
				int oldy = huddotslastY[i];
				int x = huddotsbuffer[offset];
				int y = huddotsbuffer[offset + 1];
				// A dot that stays put keeps its pixel, and zero coordinates mark no previous
				// spot.
				if(oldx > 0 && oldx < 64 && oldy > 0 && oldy < 48 && (oldx != x || oldy != y)){
					Bgs[1].mBitmap.setPixel(oldx, oldy, Bgs[1].mHUDBackup[oldx][oldy]);
				}
				huddotslastX[i] = (byte) x;
				huddotslastY[i] = (byte) y;
			}
		}
	}
	
	/**
	 * Plots the same dots as ProcessHUDdotsbuffer, but straight into the HUD bitmap of Bgs[1], and
	 * any non-zero visible byte counts rather than exactly 1. EraseHUDdotspixels restores the
	 * pixels these leave behind once dots move.
	 */
	public static void SetHUDdotspixels(){
		if(Bgs[1].mBitmap != null && Bgs[1].mBitmap.isMutable()){
			int i;
			int x;
			int y;
			// items and traps first, so monsters are drawn over them
			for(i = 0; i < NUM_HUDDOT_SPRITES; i++){
				int offset = i * HUDDOT_BYTES_PER_STRUCT;
				x = huddotsbuffer[offset];
				y = huddotsbuffer[offset + 1];
				if(x > 0 && x < 64 && huddotsbuffer[offset + 3] != 0){
					switch(huddotsbuffer[offset + 2]){
					case HUDTYPE_ITEM:
						Bgs[1].mBitmap.setPixel(x, y, mHUDITEMCOLOR);
						break;
					case HUDTYPE_TRAP:
						Bgs[1].mBitmap.setPixel(x, y, mHUDTRAPCOLOR);
						break;
					default:
						break;
					}
				}
			}
			for(i = 0; i < NUM_HUDDOT_SPRITES; i++){
				int offset = i * HUDDOT_BYTES_PER_STRUCT;
				x = huddotsbuffer[offset];
				y = huddotsbuffer[offset + 1];
				if(x > 0 && x < 64 && huddotsbuffer[offset + 3] != 0){
					switch(huddotsbuffer[offset + 2]){
					case HUDTYPE_MONSTER:
						Bgs[1].mBitmap.setPixel(x, y, mHUDMONSTCOLOR);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Declared after GetBgsSprites uses it, but static fields are initialised at class load, so it
	 * exists before that method runs.
	 */
	private static Rect TextBounds = new Rect();

	/**
	 * Background resources indexed by the resid byte of the enqueue methods; several slots share
	 * one image.
	 */
	private static final int[] bg_res_ids = {
		R.drawable.farlandtitlex,		// 0
		R.drawable.trainingtitlex,		// 1
		R.drawable.strategytitlex,		// 2
		R.drawable.cuteforesttitlex,	// 3
		R.drawable.darkforesttitlex , 	// 4 
		R.drawable.twilightstreamtitlex, // 5
		R.drawable.redforesttitlex, 	// 6 
		R.drawable.starrynighttitlex,  // 7
		R.drawable.birchforesttitlex, // 8
		R.drawable.cavernstitlex,//9
		R.drawable.bosscaverntitlex,//10
		R.drawable.pathnoreturntitlex, // 11
		R.drawable.castletitlex, // 12
		R.drawable.vialtrialtitlex, // 13
		R.drawable.peculiarvoyagetitle,	// 14
		R.drawable.escapefromcutetitle3,  //15
		R.drawable.hudbg,  //16
		R.drawable.wave, //17
		R.drawable.fogcircle8,	//18
		R.drawable.darkcircle,	//19
		R.drawable.wildernesstiles,	//20	
		R.drawable.wilderness_villa_tiles,	//21
		R.drawable.thatchedhamlettiles,	//22
		R.drawable.trainingtiles2,		//23
		R.drawable.forestcutetiles,	//24	
		R.drawable.darkforesttiles2,	//25	
		R.drawable.rivergorgetiles_new,	//26
		R.drawable.forestcuteredtiles,	//27
		R.drawable.starrynighttiles,	//28 
		R.drawable.birchforestdarktiles,	//29
		R.drawable.cavernstiles2,	//30
		R.drawable.catacombstiles,	//31
		R.drawable.thornfieldtiles,	//32
		R.drawable.autumnforesttilesnew,	//33
		R.drawable.snowtiles, //34
		R.drawable.uglaketiles, //35  
		R.drawable.sicktrainingtiles, //36
		R.drawable.lanterntiles,	//37
		R.drawable.ruinstiles,	//38
		R.drawable.castletiles2,	//39
		R.drawable.newintrobg,	//40
		R.drawable.newintrobg, 	//41
		R.drawable.newintrobg,	//42
		R.drawable.newnoretovwbg,	//43
		R.drawable.newintrobg,	//44
		R.drawable.newintrobg,	//45
		R.drawable.newintrobg,	//46
		R.drawable.newintrobg,	//47
		R.drawable.newintrobg,	//48
		R.drawable.newintrobg,	//49
		R.drawable.newintrobg,	//50
		R.drawable.newintrobg,	//51
		R.drawable.newintrofg,	//52
		R.drawable.newintrofgtop,	//53
		R.drawable.witchscene,	//54	
		R.drawable.newintrobg,	//55
		R.drawable.plaque,		//56
		R.drawable.menagerieframe2,	//57
		R.drawable.peculiartitlemask,	//58
		R.drawable.hiddendungeontiles,	//59
		R.drawable.hiddenmeadowtiles,	//60
		R.drawable.hiddenalpinemeadowtiles	//61
		};
	
	/**
	 * Sprite resources, one per sprBits slot, indexed by the bitmap id of CREATESPRITE requests;
	 * some slots repeat an image.
	 */
	private static final int[] spr_res_ids = {
		R.drawable.herocutewalknewvanqx, // 0 
		R.drawable.heroattack8dirsx,	 //1
		R.drawable.herocuteeatingx,	//2
		R.drawable.herocutereadingx,	//3
		R.drawable.slingshot_8dirsx,	// 4
		R.drawable.owllv1x,			// 5
		R.drawable.owllv2x,			// 6
		R.drawable.strategystonex,		// 7
		R.drawable.boyx,			// 8
		R.drawable.twingirlx,		// 9
		R.drawable.warehousegirlx, // 10
		R.drawable.outcastmaskboyx, // 11
		R.drawable.pinksisterfullx, // 12
		R.drawable.obalv1x, 			// 13
		R.drawable.obalv2x, 			// 14
		R.drawable.obalv3x, 			// 15
		R.drawable.maskboylv1,		// 16
		R.drawable.maskboylv2,		// 17
		R.drawable.maskboylv3,		// 18
		R.drawable.shinyboylv1x,			// 19
		R.drawable.shinyboylv2x,			// 20
		R.drawable.shinyboylv3x,			// 21
		R.drawable.boxmanlv1x,	// 22
		R.drawable.boxmanlv2x,	// 23
		R.drawable.boxmanlv3x,	// 24
		R.drawable.catapultnewlv1,	// 25
		R.drawable.catapultnewlv2,	// 26
		R.drawable.catapultnewlv3,	// 27
		R.drawable.sparkdroidlv1,	// 28
		R.drawable.sparkdroidlv2,	// 29
		R.drawable.sparkdroidlv3,	// 30
		R.drawable.hornetfulllv1,	// 31
		R.drawable.hornetfulllv2,	// 32
		R.drawable.hornetfulllv3,	// 33
		R.drawable.ghostlv1,	// 34
		R.drawable.ghostlv2,	// 35
		R.drawable.ghostlv3,	// 36
		R.drawable.akaonilv1,	// 37
		R.drawable.akaonilv2,	// 38
		R.drawable.akaonilv3,	// 39
		R.drawable.yukionnalv1,	// 40
		R.drawable.yukionnalv2,	// 41
		R.drawable.yukionnalv3,	// 42
		R.drawable.nosferatunewlv1,	// 43
		R.drawable.nosferatunewlv2,	// 44
		R.drawable.nosferatunewlv3,	// 45
		R.drawable.viperbeetlelv1x,	// 46
		R.drawable.viperbeetlelv2,	// 47
		R.drawable.viperbeetlelv3,	// 48
		R.drawable.menuarrow,	// 49
		R.drawable.zzz, 		// 50
		R.drawable.weaponx,	// 51	
		R.drawable.shieldx,	// 52
		R.drawable.herbx,	// 53
		R.drawable.cookiex,	// 54
		R.drawable.beadx,		// 55
		R.drawable.steelballx,	// 56
		R.drawable.pouchx,		// 57
		R.drawable.raftx,		// 58
		R.drawable.vialx,		// 59
		R.drawable.fullvialx,	// 60
		R.drawable.scrollx,	// 61
		R.drawable.arrowsx,	// 62
		R.drawable.ouch,	// 63
		R.drawable.fx_new,	// 64	
		R.drawable.spark,	// 65
		R.drawable.powerup,		// 66
		R.drawable.tethered,	// 67
		R.drawable.sickened,	// 68
		R.drawable.fatboy,		// 69
		R.drawable.hands,		// 70
		R.drawable.rps_backdrop,	// 71
		R.drawable.triptrapx,	// 72	
		R.drawable.tethertrapx,	// 73
		R.drawable.seesawtrapx,	// 74
		R.drawable.somnatrapx,	// 75
		R.drawable.hudherodot,	// 76
		R.drawable.hudfriendlydot,	// 77
		R.drawable.hudexitdot,		// 78
		// Following are equipment onscreen frames
		R.drawable.harpy_equipped_8dirs,	// 79 
		R.drawable.cricket_equipped_8dirs,	// 80
		R.drawable.sickle_equipped_8dirs,	// 81
		R.drawable.tomahawk_equipped_8dirs,	// 82	
		R.drawable.woodenshield_equipped_8dirs,	// 83
		R.drawable.beetleshield_equipped_8dirs,	// 84	
		R.drawable.steelshield_equipped_8dirs,	// 85
		R.drawable.titanshield_equipped_8dirs,	// 86
		R.drawable.raft_equipped_8dirs,		// 87
		R.drawable.wavesprite,			// 88
		R.drawable.sparkdroidlv3,			// 89
		R.drawable.toyrobotheadx,			// 90
		R.drawable.toyrobotbodyx,			// 91
		R.drawable.sparkdroidlv3,			// 92
		R.drawable.sparkdroidlv3,			// 93
		R.drawable.sparkdroidlv3,			// 94
	};
	
	
	
	/**
	 * Module resources for LoadPlayMOD, indexed by mod_id; the real entries are 1..31.
	 */
	private static final int[] mod_res_ids =	{
		0,  // dummy zero
		R.raw.autumn2,	//1
		R.raw.birch2,	//2
		R.raw.birchforest,	//3
		R.raw.bosstime5,	//4
		R.raw.castle,	//5
		R.raw.caverns2,	//6
		R.raw.cavernsnoretvol,	//7
		R.raw.darkrivg,	//8
		R.raw.gameover,	//9
		R.raw.intromusicfancy2,	//10
		R.raw.lanternmarsh,	//11
		R.raw.letithappen4,	//12
		R.raw.menagerie2,	//13
		R.raw.pecriver,	//14
		R.raw.peculiar_training,	//15
		R.raw.peculiarbells3loud,	//16
		R.raw.peculiardrums2test,	//17
		R.raw.peculiarmemory2,	//18
		R.raw.pecwilderness,	//19
		R.raw.pv_efc,	//20
		R.raw.romp,	//21
		R.raw.ruinsnew,	//22
		R.raw.savemusic,	//23
		R.raw.snow,	//24
		R.raw.starry2,	//25
		R.raw.story_mod,	//26
		R.raw.strategy,	//27
		R.raw.thornfield,	//28
		R.raw.uglake,	//29
		R.raw.withwitch,	//30
		R.raw.xmonsthouse,	//31
	};
	
	/**
	 * Pad methods lock PADLOCK and queue methods lock REQLOCK, so input handling never waits on a
	 * long ProcessRequest batch.
	 */
	public static Object REQLOCK = new Object();
	public static Object PADLOCK = new Object();
	/**
	 * Created by the constructor, started by the first LoadPlayMOD and set to null by
	 * closedownplayer.
	 */
	public static PlayerThread player = null;
	private static boolean player_started = false;

	/**
	 * Reads the module into modData with a single read of up to 60000 bytes. If the player thread
	 * is running, it is paused, loaded and resumed; the first time, the module is loaded and the
	 * thread started. Volume is the music setting times 255. A failed read only prints a stack
	 * trace, and loading goes ahead with whatever modData holds.
	 */
	public static void LoadPlayMOD(byte mod_id){
		modfileInStream = context.getResources().openRawResource(mod_res_ids[mod_id]);
		try {
			modsize = modfileInStream.read(modData, 0, 60000); // should be > file size
			modfileInStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if( player_started ) {
			player.PausePlay();
		}
		player.LoadMODData(modData);
		player.setVolume((int) (Settings.mMusicVolume * 0xff));
		if(player_started){
			player.UnPausePlay();
		}
		if(! player_started){
			// start playing thread
			player_started = true;
			player.start();
		}
	
}
	
	/**
	 * Stops the music thread and waits for it. With STOP_PLAYER_FASTER the thread is told to stop
	 * inside the player's monitor; otherwise it is paused there and stopped afterwards, and
	 * AllowRequest is called in both cases. join is retried until it returns without interruption,
	 * then the native library is closed and the player dropped. Afterwards player is null, so
	 * LoadPlayMOD and SndSetVolume need a new Hardware instance first.
	 */
	public void closedownplayer() {
		if (player != null) {
			synchronized (player) {
				if(STOP_PLAYER_FASTER){
					player.StopThread();
				}else{
					player.PausePlay();
				}
				player.AllowRequest();
			}
			boolean retry = true;
			
			if(! STOP_PLAYER_FASTER){
				player.StopThread();
			}
			Log.i( "HARDWARE", "trying to join() player");
			while (retry) {
				try {

					player.join();
					Log.i( "HARDWARE", "player join()ed!");
					retry = false;
				} catch (InterruptedException e) {
					// keep trying until the player thread has joined
				}
			}
			PlayerThread.CloseLIBMODPLUG();
			player.InvalidatePlayer();
			player = null;
		}else{
			Log.i( "HARDWARE", "player is null SO NOT CLOSING DOWN");
		}
	}

	/**
	 * Scales vol by the music setting, whereas LoadPlayMOD scales the music setting by 255.
	 */
	public static void SndSetVolume(int vol){
		Log.i("HARDWARE", "Setting volume to " + vol);
		player.setVolume( ( int ) ( vol * Settings.mMusicVolume ) );
	}
	
	/**
	 * Enters menu mode. It resets the drag offset and sets MenuRow to -1, so DrawText draws no
	 * highlight until SetMenuRow gives a row above 0. It also switches the on-screen buttons to
	 * the menu set and, under control scheme 1, sets NEWVHDIAGgoup.
	 */
	public static void MenuOn(){
		mMenuOn = true;
		MenuY = 0;
		MenuRow = -1;
		PVEFC.AButtonVis = true;
		PVEFC.BButtonVis = true;
		PVEFC.XButtonVis = false;
		PVEFC.LButtonVis = false;
		PVEFC.DPADButtonVis = true;
		PVEFC.MAPButtonVis = false;
		PVEFC.DIAGButtonVis = false;
		PVEFC.VHButtonVis = true;
		PVEFC.ForceVH(true);
		PVEFC.CROWButtonVis = true;
		PVEFC.ROTATEButtonVis = true;
		if( (! PVEFC.GALAXYDEVICE && PVEFC.HANDHELD_CONTROL_SCHEME == PVEFC.HANDHELD_CONTROL_SCHEME_1)
		 || (PVEFC.GALAXYDEVICE && PVEFC.TABLET_CONTROL_SCHEME == PVEFC.TABLET_CONTROL_SCHEME_1) ){
			PVEFC.NEWVHDIAGgoup = true;
		}
	}
	
	/**
	 * Leaves menu mode by clearing every menu flag and restoring the gameplay buttons. The
	 * diagonal button comes back only outside scheme 1, while scheme 1 gets NEWVHDIAGgodown
	 * instead.
	 */
	public static void MenuOff(){
		mMenuOn = false;
		mInventoryOn = false;
		mItemMenuOn = false;
		mStartMenuOn = false;
		mContinueMenuOn = false;
		mWeapInfoOn = false;
		mProceedMenuOn = false;
		mClearMenuOn = false;
		mExplMenuOn = false;
		mStatusMenuOn = false;
		mRankingMenuOn = false;
		mNoteworthyMenuOn = false;
		mMenagerieMenuOn = false;
		PVEFC.AButtonVis = true;
		PVEFC.BButtonVis = true;
		PVEFC.XButtonVis = true;
		PVEFC.LButtonVis = true;
		PVEFC.DPADButtonVis = true;
		PVEFC.MAPButtonVis = true;
		if( (PVEFC.GALAXYDEVICE && PVEFC.TABLET_CONTROL_SCHEME != PVEFC.TABLET_CONTROL_SCHEME_1)
		 || (!PVEFC.GALAXYDEVICE && PVEFC.HANDHELD_CONTROL_SCHEME != PVEFC.HANDHELD_CONTROL_SCHEME_1) ){		
			PVEFC.DIAGButtonVis = true;
		}
		if( (PVEFC.GALAXYDEVICE && PVEFC.TABLET_CONTROL_SCHEME == PVEFC.TABLET_CONTROL_SCHEME_1)
		 || (!PVEFC.GALAXYDEVICE && PVEFC.HANDHELD_CONTROL_SCHEME == PVEFC.HANDHELD_CONTROL_SCHEME_1) ){
			PVEFC.NEWVHDIAGgodown = true;
		}
		PVEFC.VHButtonVis = true;
		PVEFC.ForceVH(false);
		PVEFC.CROWButtonVis = true;
		PVEFC.ROTATEButtonVis = true;
	}
	
	/**
	 * Touch scrolling without the accumulator. Drags build up in MenuY and are ignored when they
	 * point past the first or last entry. Each 16-pixel step fakes one dpad press held for 20 ms
	 * on the calling thread. Example: three drags of 6 reach 18, trigger one DOWN step and reset
	 * MenuY to 0.
	 */
	public static void ScrollMenu(int dy){
		if((dy < 0 && MenuIndex > 0) || (dy > 0 && MenuIndex < MenuTop) ){
			MenuY += dy;
			if(MenuY > MENU_SCROLL_THRESHHOLD){
				MenuY = 0;
				// simulate a short dpad press
				SetQuad(QUAD_DOWN);
				// If no GetKeypads read happens within the pause, QuadUp clears the press before
				// it is ever read.
				SystemClock.sleep(20);
				QuadUp(QUAD_DOWN);
			}else if(MenuY < -MENU_SCROLL_THRESHHOLD){
				MenuY = 0;
				SetQuad(QUAD_UP);
				SystemClock.sleep(20);
				QuadUp(QUAD_UP);
			}
		}
	}
	
	/**
	 * Syncs the drag total with the current selection, taking each entry as screen height /
	 * (MenuTop + 1) tall. Example: height 480, MenuTop 5 and MenuIndex 2 give 80-pixel entries and
	 * an accumulator of 160. A MenuTop below 1 falls back to half the height.
	 */
	public static void SetScrollAccumulator(){
		final int entryHeight; 
		if( MenuTop < 1){
			Log.v( "HW", "**** WARNING SetScrollAccum **** MenuTop="+MenuTop);
			entryHeight = mHeight / 2;
		}else{
			entryHeight = mHeight / (MenuTop + 1);
		}
		ScrollAccumulator = MenuIndex * entryHeight;
	}
	
	/**
	 * Adds a drag to the accumulator, clamps it to the menu and derives the entry under it; if
	 * that differs from MenuIndex, one up or down press is faked. Example: height 480 and MenuTop
	 * 5 give 80-pixel entries, so 170 maps to entry 2, and anything from 480 up is pulled back to
	 * 400, entry 5.
	 */
	public static void ScrollMenuAccum(int dy){
		final int entryHeight; 
		if( MenuTop < 1){
			Log.v( "HW", "**** WARNING **** MenuTop="+MenuTop);
			entryHeight = mHeight / 2; 
		}else{
			entryHeight = mHeight / (MenuTop + 1);  
		}
		ScrollAccumulator += dy;
		if(ScrollAccumulator < 0){
			ScrollAccumulator = 0;
		}else if( ScrollAccumulator >= (MenuTop + 1) * entryHeight){
			ScrollAccumulator = MenuTop * entryHeight;
		}
		int newIndex;
		// With MenuTop below 1, the index is the accumulator halved rather than divided by the
		// entry height.
		if( MenuTop < 1 ){
			newIndex = ScrollAccumulator / 2;
		}else{
			newIndex = ScrollAccumulator / entryHeight;
		}
		if( newIndex != MenuIndex ){
		if( newIndex > MenuIndex ){
			// simulate a short dpad press: press and release land in the same GetKeypads read,
			// so the engine sees the press however long the frame is. Only one step is
			// simulated per call, even when the accumulator is several rows away from MenuIndex.
			SetButton(DS_DOWN_BUTTON, true);
			SetButton(DS_DOWN_BUTTON, false);
		}else{
			SetButton(DS_UP_BUTTON, true);
			SetButton(DS_UP_BUTTON, false);
		}}
	}
	
	
	/**
	 * Stores the selection geometry: x and width in character cells, the row to highlight, the
	 * selected index, and the last index (MenuTop), which the scrolling methods use as the upper
	 * bound.
	 */
	public static void SetMenuRow(int x, int row, int value, int top, int width){
		MenuX = x;
		MenuWidth = width;
		MenuRow = row;
		MenuIndex = value;
		MenuTop = top;
	}
	
	/**
	 * Turns on the flags for one menu type and resets touch scrolling. Some types switch other
	 * menus off, the start and continue menus hide the stats, and the menagerie also hides most
	 * on-screen buttons.
	 */
	public static void TurnOnMenu(int menutype){
		// reset scroll
		ScrollAccumulator = 0; 
		CurrScrollStart = 0;
		switch(menutype){
		case ANDINVMENU:
			mInventoryOn = true;
			break;
		case ANDWEAPINFO:
			mWeapInfoOn = true;
			break;
		case ANDSTATUSMENU:
			mStatusMenuOn = true;
			mInventoryOn = false;
			mWeapInfoOn = false;
			mExplMenuOn = false;
			mItemMenuOn = false;
			break;
		case ANDSTARTMENU:
			mInventoryOn = true;
			mStartMenuOn = true;
			mStatsOn = false;
			break;
		case ANDPROCEEDMENU:
			mProceedMenuOn = true;
			mInventoryOn = false;
			break;
		case ANDITEMMENU:
			mItemMenuOn = true;
			break;
		case ANDEXPLMENU:
			mExplMenuOn = true;
			mInventoryOn = false;
			mWeapInfoOn = false;
			mItemMenuOn = false;
			break; 
		case ANDRANKINGMENU: // ranking report
			mRankingMenuOn = true;
			break;
		case ANDNOTEWORTHYMENU: // noteworthy items report
			mNoteworthyMenuOn = true;
			break;
		case ANDCONTINUEMENU:
			mInventoryOn = true;
			mContinueMenuOn = true;
			mStatsOn = false;
			break;
		case ANDMENAGERIEMENU: // menagerie
			mMenagerieMenuOn = true;
            PVEFC.AButtonVis = false;
            PVEFC.XButtonVis = false;
            PVEFC.LButtonVis = false;
            PVEFC.MAPButtonVis = false;
            PVEFC.DIAGButtonVis = false;
            PVEFC.VHButtonVis = false;
            PVEFC.ForceVH(true);
			PVEFC.CROWButtonVis = false;
			PVEFC.ROTATEButtonVis = false;
			break;
        case ANDCLEARMENU: // clear menu
            mClearMenuOn = true;
            break;
		default:
			break;
		}
	}
	/**
	 * Only the item, ranking, noteworthy and menagerie menus can be turned off one at a time.
	 * Other types are ignored and need MenuOff or a RESETBG request.
	 */
	public static void TurnOffMenu(int menutype){
		switch(menutype){
		case ANDITEMMENU:
			mItemMenuOn = false;
			break;
		case ANDRANKINGMENU:
			mRankingMenuOn = false;
			break;
		case ANDNOTEWORTHYMENU:
			mNoteworthyMenuOn = false;
			break;
		case ANDMENAGERIEMENU:
			mMenagerieMenuOn = false;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Values outside -31..0 are ignored, and the old level stays.
	 */
	public static void SetBrightness(int level){
		if(level >= -31 && level <= 0){
			
			mBrightness = level;
		}
	}
	
	
	/**
	 * Paints black over the frame with an alpha that grows with darkness. Level -15 gives 255 × 15
	 * / 30 = 127, and -31 is fully black.
	 */
	public static void DrawBrightness(Canvas c){
		if(mBrightness < 0){
			if(mBrightness < -30){
				c.drawColor(Color.argb(0xff, 0, 0, 0));
			}else{
				c.drawColor(Color.argb( (0xff * -mBrightness) / 30, 0, 0, 0));
			}
		}
	}
	
	
	/**
	 * Draws the text layer when any menu, the credits or menu mode is on. It draws the highlight
	 * bar under the selected row, then the 24 text rows, then the inventory rows with optional
	 * item icons. Every transform is wrapped in save and restore, so the canvas leaves as it came.
	 */
	public static void DrawText(Canvas c){
		if(mInventoryOn || mExplMenuOn || mItemMenuOn || mProceedMenuOn 
				 || mStatusMenuOn || mMenagerieMenuOn || mMenuOn || ScrollCredits){
			// No highlight is drawn for the ranking, noteworthy, menagerie or explanation menus,
			// or when MenuRow is 0 or less.
			if(! mRankingMenuOn && ! mNoteworthyMenuOn && ! mMenagerieMenuOn 
			 && ! mExplMenuOn	&& MenuRow > 0){ // highlight the selected menu row
				if(! mStartMenuOn && ! mContinueMenuOn){
					c.save();
					c.translate(40, 72);
					c.scale(0.7f, 1.0f);

					// Cells are 8 base units wide and rows 1.2 × 8 tall. Example: MenuX 2, width
					// 10 and row 3 give left 16, top 28.8, right 96 and bottom 38.4, each times
					// the scale. The right edge is also shrunk by TextHighlightReduceWidthFactor
					// to match the measured text width.
					float cellX = (float) (MenuX * 8);
					float left = cellX * ScaleX;
					float cellY = MenuRow * 8 * 1.2f;
					float top = cellY * ScaleY;
					float cellEndX = (float) ((MenuX + MenuWidth) * 8);
					float right = cellEndX * ScaleX * TextHighlightReduceWidthFactor;
					float cellEndY = (MenuRow + 1) * 8 * 1.2f;
					float bottom = cellEndY * ScaleY;
					c.drawRect(left, top, right, bottom, HighlightPaint);
					c.restore();
				}else if(mStatusMenuOn){
					c.save();
					c.translate(10, 8);
					c.scale(0.65f, 0.9f);

					float cellX = (float) (MenuX * 8);
					float left = cellX * ScaleX;
					float cellY = MenuRow * 8 * 1.2f;
					float top = cellY * ScaleY;
					float cellEndX = (float) ((MenuX + MenuWidth) * 8);
					float right = cellEndX * ScaleX * TextHighlightReduceWidthFactor;
					float cellEndY = (MenuRow + 1) * 8 * 1.2f;
					float bottom = cellEndY * ScaleY;
					c.drawRect(left, top, right, bottom, HighlightPaint);
					c.restore();
				}else{
					c.save();
					c.scale(0.65f, 0.9f);

					float cellX = (float) (MenuX * 8);
					float left = cellX * ScaleX;
					float cellY = MenuRow * 8 * 1.2f;
					float top = cellY * ScaleY;
					float cellEndX = (float) ((MenuX + MenuWidth) * 8);
					float right = cellEndX * ScaleX * TextHighlightReduceWidthFactor;
					float cellEndY = (MenuRow + 1) * 8 * 1.2f;
					float bottom = cellEndY * ScaleY;
					c.drawRect(left, top, right, bottom, HighlightPaint);
					c.restore();
				}
			}
		
			// Row i's baseline is 1.2 × (i + 1) × 8 base units down, for example 9.6 × ScaleY for
			// row 0.
			for(int i = 0; i < NUM_TEXT_LINES; i++){
				if(TextLines[i] != null){
					if(! mStartMenuOn && ! mContinueMenuOn){
						if( mMenagerieMenuOn ){
							// In the menagerie, row 17 uses the green header paint. In Japanese,
							// rows 17 and 18 start 8 pixels further left.
							if( PVEFC.LANG_LOCALE == PVEFC.LANG_LOCALE_JA && i >= 17 && i <= 18){
							if( i == 17 ){ // first of lines to indent
								c.drawText(TextLines[i], -8, 1.2f * (i+1) * 8 * ScaleY, CharmHdrPaint);
							}else{
								c.drawText(TextLines[i], -8, 1.2f * (i+1) * 8 * ScaleY, TextPaint);
							}
							}else{
								if( i == 17 ){
									c.drawText(TextLines[i], 0, 1.2f * (i+1) * 8 * ScaleY, CharmHdrPaint);
								}else{
									c.drawText(TextLines[i], 0, 1.2f * (i+1) * 8 * ScaleY, TextPaint);
								}
								
							}
						}else{
						if(ScrollCredits){
							// credits scroll up the screen
							c.save();
							// Moving the canvas up by CreditsY scrolls the text upward as the
							// credits offset grows.
							c.translate(0, -CreditsY * ScaleY);
							c.drawText(TextLines[i], 0, 1.2f * (i+1) * 8 * ScaleY, TextPaint);
							c.restore();
						}else{
							c.save();
							if(mRankingMenuOn){
								c.translate(40, 72);
								c.scale(0.7f, 1.0f);
								c.save();
								// Ranking rows are drawn twice: the part left of 176 base units at
								// full size, and the 176 to 256 part shifted left 64 units and
								// shrunk to 0.8 around that column.
								c.clipRect(0, 0, 176 * ScaleX, 192 * ScaleY);
								c.drawText(TextLines[i], 0, 1.2f * (i+1) * 8 * ScaleY, TextPaint);
								c.restore();
								c.save();
								c.translate(-64 * ScaleX, 8 * ScaleY);
								c.scale(0.8f, 0.8f, 176 * ScaleX, 64);
								c.clipRect(176 * ScaleX, 0, 256*ScaleX, 192 * ScaleY);
								c.drawText(TextLines[i], 0, 1.2f * (i+1) * 8 * ScaleY, TextPaint);
								c.restore();
							}else{
								c.translate(40, 72);
								c.scale(0.7f, 1.0f);
								c.drawText(TextLines[i], 0, 1.2f * (i+1) * 8 * ScaleY, TextPaint);
							}
							c.restore();
						}}
					}else{
						// Start and continue menus use a plain 0.7 by 0.9 scale with no offset.
						c.save();
						c.scale(0.7f, 0.9f);
						c.drawText(TextLines[i], 0, 1.2f * (i+1) * 8 * ScaleY, TextPaint);
						c.restore();
					}
				}
			}
			
				
		// Inventory rows share one offset and scale. Ranking and noteworthy add a second save,
		// which the matching restore after the loop undoes.
		c.save();
		c.translate(30, 64);
		c.scale(0.7f, 1.0f);
		if( mRankingMenuOn ){
			c.save();
			c.scale(0.75f, 0.8f);
			c.translate(0, 20);
		}else if( mNoteworthyMenuOn ){
			c.save();
			c.scale(0.75f, 0.6f);
			c.translate(0, 30);
		}
	    for(int i=0; i < NUM_INV_TEXT_LINES; i++){
	    	if(InvTextLines[i] != null){
	    		if(! DRAW_ITEM_ICONS){
	    			c.drawText(InvTextLines[i], 16, 1.2f * (i+1) * 8 * ScaleY, TextPaint);
	    		}
	    		else{
	    			c.save();
	    			c.translate(10, 8);
	    			if(InvTextLines[i].length() > 0){
	    			// a leading control character selects the item icon frame
	    			int iconcode = InvTextLines[i].codePointAt(0);
	    			if( iconcode < 0x20){
	    				c.drawText(InvTextLines[i], 1, InvTextLines[i].length(), 32 * honeycombfactor, ScaleY * (1.2f * (i+1) * 8), TextPaint );
	    			
	    				ItemIcon.mXPos = (int) (16 * honeycombfactor);
	    				ItemIcon.mYPos = (int) (1.2f * i * 8  *  ScaleY + 4);	    			
	    				// The frame is the code minus 2, so code 2 selects frame 0.
	    				int iconframe = iconcode - 2;	    				
	    				ItemIcon.setFrames(iconframe, iconframe);
	    				ItemIcon.Update( System.currentTimeMillis() );
	    				ItemIcon.draw(c);
	    			}else{
	    				c.drawText(InvTextLines[i], 16 * honeycombfactor, 1.2f * (i+1) * 8 * ScaleY, TextPaint );
	    			}}
	    			c.restore();
	    		}
	    	}
	    }
	    if( mRankingMenuOn || mNoteworthyMenuOn ){ // restore scaling
	    	c.restore();
	    }
	    c.restore(); // undo translate
	}}
	
	
	/**
	 * Draws the backgrounds of whichever menus are on. Unless the start or continue menu is up,
	 * they share an offset of (30, 72) and a 0.72 horizontal scale. Each bitmap is drawn into its
	 * prescaled rect with its own extra translate or scale.
	 */
	public static void DrawMenuBgs(Canvas c){
		// The engine thread may change the two flags while this draws, so they are read once for
		// the save here and the restore at the end.
		boolean framed = ! mStartMenuOn && ! mContinueMenuOn;
		if( framed ){
			c.save();
			c.translate(30, 72);
			c.scale(0.72f,  1.0f);
		}
	    
		// The inventory flag serves three menus: shrunk for the start menu, replaced by the
		// continue background, or offset by (10, 8) otherwise.
		if(mInvMenuBg != null && mInventoryOn){
			if(mStartMenuOn){
				c.save();
				c.scale(.5f, 0.8f);
				c.drawBitmap(mInvMenuBg, null, mInvMenuRect, null);
				c.restore();
			}else if( mContinueMenuOn ){
				c.save();
		        if( PVEFC.LANG_LOCALE == PVEFC.LANG_LOCALE_JA ){
				c.scale(.96f, 0.9f);
		        }else{
					c.scale(.9f, 0.9f);		        	
		        }
				c.drawBitmap(mContMenuBg, null, mContMenuRect, null);
				c.restore();
			}else{
				c.save();
				c.translate(10, 8);
				c.drawBitmap(mInvMenuBg, null, mInvMenuRect, null);
				c.restore();
			}
		}
		// draw the item info on item usage screen
		if(mItemMenuBg != null && mItemMenuOn){
			c.save();
			c.translate(16, 0);
			c.drawBitmap(mItemMenuBg, null, mItemMenuRect, null);
			c.restore();
			
		}
		// draw the weapon info on weapon usage screen
		if(mWeapInfoBg != null && mWeapInfoOn){
			c.drawBitmap(mWeapInfoBg, null, mWeapInfoRect, null);
		}

		// draw the proceed menu
		if(mProceedMenuBg != null && mProceedMenuOn){
			c.save();
			c.translate(17, 0);
			c.drawBitmap(mProceedMenuBg, null, mProceedMenuRect, null);
			c.restore();
		}
		
        // the clear menu reuses the proceed menu background
        if(mProceedMenuBg != null && mClearMenuOn){
            c.save();
            c.translate(-98 * honeycombfactor, 0);
            c.drawBitmap(mProceedMenuBg, null, mProceedMenuRect, null);
            c.restore();
        }
		
		// draw the explanation menu
		if(mExplMenuBg != null && mExplMenuOn){
			c.save();
			c.translate(10, 8);
			c.drawBitmap(mExplMenuBg, null, mExplMenuRect, null);
			c.restore();
		}
		// draw the status menu
		if(mStatusMenuBg != null && mStatusMenuOn){
			c.save();
			c.translate(10, 8);
			c.drawBitmap(mStatusMenuBg, null, mStatusMenuRect, null);
			c.restore();
		}
		if( framed ){
			c.restore();
		}
        
	}
	
	/**
	 * Draws the HP, fullness, floor and level texts, then two bars. The HP bar is split blue and
	 * red across mNumHPRules segments of 8 units, and the fullness bar spans 80 pixels. Text turns
	 * red at or below a quarter of max HP; for example, max 120 makes 30 and below red.
	 */
	public static void DrawStats(Canvas c){
		if(mStatsOn){
			Paint statpaint;
	    	
			// stats turn red below a quarter of max HP
			if( mHP > ( mHPmax >> 2 ) ){
				statpaint = StatsPaint;
			}else{
				statpaint = StatsRedPaint;
			}
			
			c.drawText(mHPchars, 0, mHPlen, hpx, hpy , statpaint);
			c.drawText(mFULLchars, 0, mFULLlen, hpx, fullY, statpaint);
			c.drawText(mFloorchars, 0, mFloorlen, 176 * ScaleX, hpy , statpaint);			
			c.drawText(mLVchars, 0, mLevellen, lvx, hpy, statpaint);
			// Example: 7 rules at HP 57 of 120 give 3.325 filled rules. The blue bar is then 26.6
			// × ScaleX long, and red runs to 56 × ScaleX past the start at 108 × ScaleX.
			float filledHPRules = (float) mNumHPRules * mHP / mHPmax;

        	float startx = 108 * ScaleX;
        	float lengthx = 8 * filledHPRules * ScaleX;

        	float maxx = startx + mNumHPRules * 8 * ScaleX;
        	c.drawLine(startx,  hbary , startx + lengthx, hbary, mHPBluePaint);
        	c.drawLine(startx + lengthx, hbary, maxx, hbary, mHPRedPaint);			
        	
        	startx = 108 * ScaleX;
        	// The fullness bar is not scaled: 85 percent gives 68 pixels of blue out of 80.
        	lengthx = mFULLNESS * 80 / 100.0f;
        	maxx = startx + 80;
        	c.drawLine(startx,  fbary , startx + lengthx, fbary, mFULLBluePaint);
        	c.drawLine(startx + lengthx, fbary, maxx, fbary, mHPRedPaint);

		}
	}
	
	/**
	 * Counts down once per call and turns itself off when the count drops below 1, but still draws
	 * on that last call. It draws only when both the text and the bubble exist; TRUEMDPI screens
	 * shift both right by 10 pixels.
	 */
	public static void DrawCrowComment(Canvas c){
		if(CrowCommentOn){
			CrowCommentCntDown--;
			if(CrowCommentCntDown < 1){
				CrowCommentOn = false;
			}
			if(CrowCommentStr != null){
				if(mCrowCommentBubbleBit != null){
					if(PVEFC.TRUEMDPI){
						c.drawBitmap(mCrowCommentBubbleBit, 10, CrowCommentBubbleY, null);
						c.drawText(CrowCommentStr, 20, CrowCommentY, CrowCommentPaint);
					}else{
						c.drawBitmap(mCrowCommentBubbleBit, 0, CrowCommentBubbleY, null);
						c.drawText(CrowCommentStr, 10, CrowCommentY, CrowCommentPaint);
					}
				}
			}
		}
	}
	public static void DrawFade(Canvas c){
		if(FadeOn){
			c.save();
			// The fade edges are in base units and are scaled to pixels here; the clip keeps the
			// black inside that rectangle.
			c.clipRect( (float) Fadeleft * ScaleX, (float) Fadetop * ScaleY, (float) Faderight * ScaleX, (float) Fadebottom * ScaleY);
			c.drawARGB(FadeAlpha, 0, 0 , 0);
			c.restore();
		}
	}

	public static void MarkCellForRedraw(int x, int y) {
	}

	/**
	 * Hands out ReqArray slots in turn, wrapping after 128, without locking. A queued request must
	 * be processed before 128 more are taken, or its object is refilled while still in the queue.
	 */
	public static HWRequest nextHWRequest(){
		if(currReq >= NUM_PREALLOC_REQS){
			currReq = 0;
		}
		// requests are reused from a preallocated ring
		return ReqArray[currReq++];
	}
}
