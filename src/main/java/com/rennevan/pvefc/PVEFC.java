package com.rennevan.pvefc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PVEFC extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final String	MYLOGPREFIX					= "PVEFC";
	
	public static final boolean TRACE_AND_PROFILE = false;
	
	public static final boolean TEST_MODE = true;
	public static final boolean IMPROVE_MENU_DPAD = true;
	public static final boolean USE_DPAD_IMAGE = true;
	public static final boolean ONCREATE_HH_SWITCH = false;
	public static final boolean FAKE_XPP = false;
	public static final boolean FIX_HWKEYB_GLITCH = true;
	
	public static final boolean CLEAR_DPAD_ON_UP = true;
	
	public static final boolean USE_ERROR_REPORTER = false;
	public static final boolean TOUCHPAD_LOGGING = false;
	public static final boolean ALLOW_KEYBINDINGS = true;
	public static final boolean GC_EVERY_ACTION_UP = true;
	public static final boolean BETTER_FPS_THROTTLING = false;
	public static final boolean SKIP_TWEAKING_SEEKBARS = true;
	public static final boolean BIGGER_DPAD = true;
	public static final boolean BIG_DPAD = true;
	public static final int BUTTON_ANIM_FAST = 150;
	public static final int BUTTON_ANIM_SLOW = 300;
	public static final boolean BUTTON_DOWN = false;
	public static final boolean BUTTON_UP = true;
	public static final boolean DASHPAD = true;
	public static final boolean DASH_FOR_PAUL = true;
	public static final int DPAD_UP_GC_THRESHHOLD = 2;
	public static final boolean EXPERIMENT_MULTI = true;
	public static final boolean FAKE_KEYBOARD = false;
	public static final boolean FORCE_QUICK_START = false;
	public static final boolean HANDLE_KINDLEFIRE = true;
	public static final boolean LONGMULTIBUTTON = true;
	public static final boolean NORMAL_HH_SWITCH = true;
	public static final boolean OPTIMIZE_HUD = true;
	public static final boolean OVERRIDE_MULTITOUCH_ANSWER = false;
	public static final boolean SATISFY_AMZN = true;
	public static final boolean SHOW_QUICK_START_ON_HDPI = true;
	public static final boolean SLEEP_TO_STEM_FLOW = false;
	public static final boolean SLIGHTLY_LARGER_VH_DPAD_AREA = true;
	public static final boolean NEW_CPU_HANDLING_GB = true;
	public static final boolean NEW_KEYB_HANDLING = true;
	public static final boolean CROW_TO_TEST = false;
	public static final boolean USE_GREENPAD_IMAGE = true;
		
	public static GameThread gameThread;
	private SharedPreferences mPrefs;
	public static boolean BACKED_OUTOF_STARTMENU = false;  //set when backed out of the start menu
	
	private PVEFCPanel ourpanel;
	
	public boolean pvtracing = false;
	
	public static int sMotionEventsThisFrame = 0;

    protected Hardware hardware;
    protected SFX soundfx;
    public CustKey custkey;
	private GestureDetector mGestures = null;

	/**
	 * Direction code used by all determine*Direction methods: 0 centre, 1 up, 2 up-right, 3 right,
	 * 4 down-right, 5 down, 6 down-left, 7 left, 8 up-left, numbered clockwise from up.
	 */
	private int quad;
	private int last_quad;
	
	private SharedPreferences mConfig;
	public static String FAKE_XPP_NAME = "R800i";
	public static boolean XPERIA_PLAY = false;
	public static String XPERIA_MODEL_NAME = "R800";
	public static boolean HAS_KEYBOARD = false;
	
	//--------------------------------
	private int dpadleft;
	private int dpadtop;
	private int dpadwid;
	private int dpadhi;
	private int dpadctrX;
	private int dpadctrY;   //actually just half the height
	private int dpadtouchx;
	private int dpadtouchy;

	// DPAD_MIN_OLD is used for the older centered thresholds (VH)
	private int DPAD_MIN;   //minimum direction dir before DPAD is in use: (DPADbmp.width/6.3)
	private int DPAD_MIN_OLD;   //minimum direction dir before DPAD is in use: (DPADbmp.width/8)

	private ImageView DPADIMGButton;

	public static final int INVALID_POINTER_ID = -1;

	
	private static final int MENU_BUTTONS = 1;
    private static final int MENU_GOAL = 2;
    private static final int MENU_SETTINGS = 3;
    private static final int MENU_KEYS = 4;
    private static final int MENU_EXIT = 5;
    private static final int MENU_DEBUG = 6;

    public static final Handler mHandler = new Handler();

    static final Runnable mUpdateButtons = new Runnable() {
    	@Override
    	public void run() {
    		UpdateButtons();
    	}
    };

    /**
     * 0.4 * 256 = 102.4, truncated. It is compared with the slope from determineDpadDirection,
     * which carries the same 256 scale.
     */
    private static final int POINTFOURFIXED = 102; //0.4 fixed point 8-bit
    /**
     * 2.4 * 256 = 614.4, truncated. dx/dy ratios between 0.4 and 2.4 count as a diagonal.
     */
    private static final int TWOPOINTFOURFIXED = 614; //2.4 fixed point 8-bit
	
    private int mWidth;
    private int mHeight;
    private int mdpi_tweakx;
    private int mdpi_tweaky;

	public void SetDimensions(int wid, int hi)
	{
		mWidth = wid;
		mHeight = hi;
	}

	public static boolean TRUEMDPI = false;
	public static boolean GALAXYDEVICE = false;
	public static boolean HONEYCOMB = false;
	public static boolean KINDLENOOK = false;
	public static boolean MULTITOUCHOK = false;
	
	/**
	 * RGB_565 has no alpha channel and uses 2 bytes per pixel. It is applied only to the map and
	 * rotate button images.
	 */
	private static BitmapFactory.Options mBitOpts = new BitmapFactory.Options();
	static {
		mBitOpts.inPreferredConfig = Bitmap.Config.RGB_565;
	}
	
	private long mCurrTime = 0L;
    private long mLastGCTime = 0L;
	private FileInputStream fin = null;
	private FileOutputStream fout = null;
	private byte[] createbuffer = null;

	private boolean mRanPrefs = false;

	final ErrorReporter reporter = ErrorReporter.getInstance();

	public static final String SHARED_PREFS_NAME = "VTOFPrefs";
	public static final String PREFS_EMERGENCY_EXIT = "VTOFEmergExit";
	public static final String PREFS_JUMP_INTO_GAME = "VTOFJumpIntoGame";
	public static final String PREFS_AUTO_SAVE = "VTOFAutoSave";
	public static final String PREFS_QUICK_START = "VTOFQuickStart";
	public static final String PREFS_NEWS_1_9_4 = "VTOFNews1_94";
	
	public static final String PREFS_CPU_SETTING = "VTOFcpusetting";
	public static final String PREFS_LANGUAGE = "VTOFLanguagePref";
	public static final String PREFS_TABLET_CONTROL = "VTOFTabletControl";
	public static final String PREFS_HANDHELD_CONTROL = "VTOFHandheldControl";
		
	public static boolean SkipIntro = false;
	public static boolean JumpIntoGame = false;
	public static boolean AutoSave = true;
	public static boolean QuickStart = true;
	public static boolean KeyVerified = false;
	public static boolean DIAGNOSTIC_MODE = false;
	
	private static ImageView AButton;
	private static ImageView BButton;
	private static ImageView XButton;
	private static ImageView LButton;
	
	public static boolean AButtonVis;
	public static boolean BButtonVis;
	public static boolean XButtonVis;
	public static boolean LButtonVis;
	public static boolean VHButtonVis;
	
	public static ImageView DPADButton;
	public static int DASHPADRESID;
	public static boolean DPADButtonVis;
	
	public static ImageView CROWButton;
	public static boolean CROWButtonVis;
	
	private static Bitmap DIAGonbit;
	private static Bitmap DIAGoffbit;
	public static ImageView DIAGButton;
	public static boolean DIAGButtonVis;
	
	private Bitmap MAPonbit;
	private Bitmap MAPoffbit;
	public static ImageView MAPButton;
	public static boolean MAPButtonVis;
	
	private static Bitmap ROTATEonbit;
	private static Bitmap ROTATEoffbit;
	public static ImageView ROTATEButton;
		
	public static boolean ROTATEButtonVis;
	
	private static Bitmap attackbit;
	private static Bitmap invbit;
	private static Bitmap backbit;
	private static Bitmap selectbit;
	private static Bitmap confirmredbit;
	
	private static Bitmap DPADbit;
	private static Bitmap DPADDIAGbit;
	private static Bitmap DPADROTATEbit;
	private static Bitmap DPADVHbit;
	private static Bitmap DPADUPDOWNbit;
	
	private static boolean vhon;
	private static boolean diagon;
	private static boolean rotateon;
	
	public static boolean HidingMost;
	
	public static TextView AutoSaveTextView;
	public static TextView CPUTextView;
	public static ToggleButton AutoSaveButton;
	public static TextView QuickStartTextView;
	public static ToggleButton QuickStartButton;
	public static EditText LabelText;
	public static boolean LabelTextVis;
	public static Button OKButton;
	public static Button LANGUAGEButton;
	private static final CharSequence emptyChars = "";
	
	public static int HANDHELD_CONTROL_SCHEME;
	public static final int HANDHELD_CONTROL_SCHEME_1 = 1;
	public static final int HANDHELD_CONTROL_SCHEME_2 = 2;
	public static final int PREFERRED_LANG_DEF = 0;
	public static final int PREFERRED_LANG_EN = 1;
	public static final int PREFERRED_LANG_JA = 2;
	public static int PREFERRED_LANG;
	
	private int vhdiagleft;
	private int vhdiagtop;
	private int vhdiagctrX;
	private int vhdiagqtrX;
	private int vhdiagtouchx;
	private int vhdiagtouchy;
	public static ImageView NEWVHDIAGButton;
	public static FrameLayout NEWVHDIAGFrame;
	
	public static int TABLET_CONTROL_SCHEME;
	public static final int TABLET_CONTROL_SCHEME_1 = 1;
	public static final int TABLET_CONTROL_SCHEME_2 = 2;
	public static final int TABLET_CONTROL_SCHEME_3 = 3;

	public static final int LANG_LOCALE_EN = 1;
	public static final int LANG_LOCALE_JA = 2;
	public static int LANG_LOCALE;
	
	public static final int CPU_SETTING_MAX = 5;
	public static final int CPU_SETTING_DEFAULT = 3;
	public static int CPUSetting;
	
	public static Button SWITCHButton;
	public static SeekBar volumeseekbar;
	public static SeekBar sfxvolseekbar;
	public static TextView volumeText;
	public static TextView sfxvolText;
	public static ToggleButton gamespeedbutton;
	public static Drawable gamespeeddrawable;
	public static final String[] GAMESPEEDTEXTS = { "1", "2", "3", "4", "5" } ;  //starts with speed 1 and on to speed 5
    
    public static Button sDedicatedDASHButton;
    public static LinearLayout middlewidgets;
    
    public static Context sCont;
	
	public static Settings mSettings;  //to save music and sound effects volumes

	LinearLayout leftbuttons;
	LinearLayout rightbuttons;
	LinearLayout diagandsave;
	LinearLayout rotateandmap;
	LinearLayout.LayoutParams saverevllp;
	int saverevllp_orig_topMargin;
	int saverevllp_orig_leftMargin;
	LinearLayout.LayoutParams lllp;
	int lllp_orig_topMargin;
	LinearLayout.LayoutParams crowllp;
	int crowllp_orig_topMargin;
	LinearLayout.LayoutParams firellp;
	int firellp_orig_topMargin;
	LinearLayout.LayoutParams dpadllp;
	int dpadllp_orig_topMargin;
	LinearLayout.LayoutParams rotatellp;
	int rotatellp_orig_topMargin;
	int rotatellp_orig_leftMargin;

	File path;
	String pathname;

	public static int mScrollBoundLeft;
	public static int mScrollBoundRight;
	public static int sDpadUpGcCounter = 0;
	public static boolean DPAD_MEASURED = false;
	public static boolean USING_MULTI = false;
	public static boolean WANT_TO_DISPATCH;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);    
        
        Log.i("PVEFC", "onCreate() called");
        
        WANT_TO_DISPATCH = false;
        
        sCont = getApplicationContext();
        reporter.Init(this);
        
        if(ErrorReporter.ErrorCaught)
        {
	        	Log.i("PVEFC", "******* Error was caught *******");
	        	finish();
        }
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		DisplayMetrics displayMetrics = new DisplayMetrics();
	    int ht,wt;
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    ht = displayMetrics.heightPixels;
	    wt = displayMetrics.widthPixels;
		Log.v("PVEFC", "device dimensions from display metrics are "+wt+" by "+ht);

		GALAXYDEVICE = false;
    	HONEYCOMB = false;
		
        // Layout is chosen by pixel width. Up to 480 uses the narrow MDPI layout, 481..649
        // massivecpu, 650..999 massivecpu_galaxy, 1000..1199 massivecpu_kindlefire, and 1200 and
        // up massivecpu_honeycomb. Every width from 650 sets GALAXYDEVICE. Narrow devices shift
        // the VH pad centre 6 px left and 2 px up.
        if(wt <= 480)   //try to detect MDPI (narrow) devices
        {
            TRUEMDPI = true;
            mdpi_tweakx = 6;
            mdpi_tweaky = 2;
        }
        else
        {
        	TRUEMDPI = false;
        	mdpi_tweakx = 0;
        	mdpi_tweaky = 0;
        }
        
        Log.v("PVEFC", "device width is "+getWindowManager().getDefaultDisplay().getWidth());
        
        if(TRUEMDPI)
        {
        	setContentView(R.layout.massivecpu_mdpi);
        	Log.v("PVEFC", "MDPI class device");
        }
        else
        {
        	if(wt >= 650)
        	{
        		GALAXYDEVICE = true;
        		if(wt >= 1200)
        		{
        			setContentView(R.layout.massivecpu_honeycomb);
        			HONEYCOMB = true;
        			Log.v("PVEFC", "HONEYCOMB TABLET class device");
        		}
        		else if(wt >= 1000)
        		{
        			setContentView(R.layout.massivecpu_kindlefire);
        			HONEYCOMB = true;
        			KINDLENOOK = true;
        			Log.v("PVEFC", "KINDLEFIRE/NOOK TABLET class device");
        		}
        		else
        		{
        			setContentView(R.layout.massivecpu_galaxy);
        			Log.v("PVEFC", "GALAXY TAB class device");
        		}
        	}
        	else
        	{
              setContentView(R.layout.massivecpu);
              Log.v("PVEFC", "N1 DROID class device");
        	}
        }

        
        Log.i("PVEFC", "set the content view");
        
  	  if(getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch"))
        {
  		  	MULTITOUCHOK = true; 
  		  Log.v("PVEFC", "device supports multitouch");
        }
  	  else
  	  {
  		  	MULTITOUCHOK = false;
  		  Log.v("PVEFC", "device DOES NOT support multitouch!");
  	  }
  	  
  	  if(getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS)
  	  {
  		  HAS_KEYBOARD = true;
  	  }
  	  else
  	  {
  		HAS_KEYBOARD = false;
  	  }
  	  
  	  Log.v("PVEFC","DEVICE HAS_KEYBOARD IS "+HAS_KEYBOARD);
		
	    mConfig = getSharedPreferences(SHARED_PREFS_NAME,MODE_PRIVATE);
	    
	    PREFERRED_LANG = mConfig.getInt(PREFS_LANGUAGE, PREFERRED_LANG_DEF);
	    checkLanguage();
	    
        XPERIA_PLAY = false;
        //check the model name prefix to detect an XPERIA PLAY
        String modname = android.os.Build.MODEL;
        // Prefix match on the device model against XPERIA_MODEL_NAME. The length check keeps
        // substring() in range for shorter model names.
        if(modname.length()>=XPERIA_MODEL_NAME.length())
        {
			if(XPERIA_MODEL_NAME.equals(modname.substring(0, XPERIA_MODEL_NAME.length())))
			{
			   XPERIA_PLAY = true;
			   Log.v("PVEFC","XPERIA_PLAY DETECTED!");
			}
        }
  	  custkey = new CustKey(sCont, mConfig, XPERIA_PLAY);
	    
    	  ourpanel = (PVEFCPanel)findViewById(R.id.gamescreenpanel);
        ourpanel.setParentAct(this);
        attachGestureDetector();

        vhon = false;
        diagon = false;
        rotateon = false;
        HidingMost = false;
        LabelTextVis = false;
        
        if(HONEYCOMB)
        {
        	   attackbit = BitmapFactory.decodeResource(getResources(), R.drawable.attackbutton_tablet);
               selectbit = BitmapFactory.decodeResource(getResources(), R.drawable.selectbutton_tablet);
               confirmredbit = BitmapFactory.decodeResource(getResources(), R.drawable.confirmredbutton_tablet);
        }
        else if(TRUEMDPI || GALAXYDEVICE)
        {
        	   attackbit = BitmapFactory.decodeResource(getResources(), R.drawable.attackbutton_narrow);
               selectbit = BitmapFactory.decodeResource(getResources(), R.drawable.selectbutton_narrow);
               confirmredbit = BitmapFactory.decodeResource(getResources(), R.drawable.confirmredbutton_narrow);
        }
        else
        {
               attackbit = BitmapFactory.decodeResource(getResources(), R.drawable.attackbutton);
               selectbit = BitmapFactory.decodeResource(getResources(), R.drawable.selectbutton);
               confirmredbit = BitmapFactory.decodeResource(getResources(), R.drawable.confirmredbutton);
        }

        AButton = (ImageView)findViewById(R.id.attackbutton);
        AButton.setOnTouchListener(new ImageView.OnTouchListener(){
    
            public boolean onTouch(View view, MotionEvent motionEvent) {
                    
                    int action = motionEvent.getAction();
                    
                    // DOWN presses button 0 and ends the red confirm image, restoring select or
                    // attack according to menu state. Actions other than DOWN and UP are left
                    // unhandled.
                    if(action == MotionEvent.ACTION_DOWN)
                    {
                      Hardware.SetButton(Hardware.DS_A_BUTTON, true);
                      if(Hardware.LOGGING) Log.i("ABUTTON", " ***** DOWN *****");
                      if(Hardware.mConfirmDialogColorOn)
                      {
                                Hardware.mConfirmDialogColorOn = false;
                                if(Hardware.mMenuOn)
                                        AButton.setImageBitmap(selectbit);
                                else
                                        AButton.setImageBitmap(attackbit);
                                
                      }
                    }
                    else if(action == MotionEvent.ACTION_UP)
                    {
                      Hardware.SetButton(Hardware.DS_A_BUTTON, false);
                      view.setPressed(false);
                      if(Hardware.LOGGING) Log.i("ABUTTON", " ***** UP *****");
                    }
                    else
                            return false;
                    return true;
            }
        });

        if(HONEYCOMB)
        {
        	   invbit = BitmapFactory.decodeResource(getResources(), R.drawable.invbutton_tablet);
               backbit = BitmapFactory.decodeResource(getResources(), R.drawable.backbutton_tablet);
        }
        else if(TRUEMDPI || GALAXYDEVICE)
        {
        	   invbit = BitmapFactory.decodeResource(getResources(), R.drawable.invbutton_narrow);
               backbit = BitmapFactory.decodeResource(getResources(), R.drawable.backbutton_narrow);
        }
        else
        {
               invbit = BitmapFactory.decodeResource(getResources(), R.drawable.invbutton);
               backbit = BitmapFactory.decodeResource(getResources(), R.drawable.backbutton);
        }            
            
        BButton = (ImageView)findViewById(R.id.menubutton);
        BButton.setOnTouchListener(new ImageView.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    
                    if(action == MotionEvent.ACTION_DOWN)
                      {
                            Hardware.SetButton(Hardware.DS_B_BUTTON, true);
                            if(Hardware.LOGGING) Log.i("BBUTTON", " ***** DOWN *****");
                            if(Hardware.LOGGING) Hardware.DumpPads();
                      }
                    else if(action == MotionEvent.ACTION_UP)
                    {
                            Hardware.SetButton(Hardware.DS_B_BUTTON, false);
                            view.setPressed(false);
                            if(Hardware.LOGGING) Log.i("BBUTTON", " ***** UP *****");
                            if(Hardware.LOGGING) Hardware.DumpPads();
                    }
                    else
                            return false;
                    
                    return true;
            }
        });    

        XButton = (ImageView)findViewById(R.id.xbutton);
        XButton.setOnTouchListener(new ImageView.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent motionEvent) {
                    
                    int action = motionEvent.getAction();
                    
                    if(action == MotionEvent.ACTION_DOWN)
                    {
                        Hardware.SetButton(Hardware.DS_X_BUTTON, true);
                        if(Hardware.LOGGING) Log.i("XBUTTON", " ***** DOWN *****");
                    }
                    else if(action == MotionEvent.ACTION_UP)
                    {
                        Hardware.SetButton(Hardware.DS_X_BUTTON, false);
                        view.setPressed(false);
                        if(Hardware.LOGGING) Log.i("XBUTTON", " ***** UP *****");
                    }
                    else
                            return false;
                    
                    return true;
            }
        });        
        
        LButton = (ImageView)findViewById(R.id.firebutton);
        LButton.setOnTouchListener(new ImageView.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent motionEvent) {
                    
                    int action = motionEvent.getAction();
                    
                    if(action == MotionEvent.ACTION_DOWN)
                    {
                        Hardware.SetButton(Hardware.DS_L_BUTTON, true);
                        
                    }
                    else if(action == MotionEvent.ACTION_UP)
                    {
                        Hardware.SetButton(Hardware.DS_L_BUTTON, false);
                    }
                    else
                            return false;
                    
                    return true;
            }
        });
        
        
        DPADButton = (ImageView)findViewById(R.id.dpadimg_button);

        if(HONEYCOMB)
        {
	    		DPADbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadtransp_tablet);
	            DPADDIAGbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpaddiag_tablet);
	            DPADROTATEbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadtransp_tablet_rotate);
	    			DPADVHbit = BitmapFactory.decodeResource(getResources(),R.drawable.greenpadverthor_tablet);
	    			DPADUPDOWNbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadupdown_tablet);
	    			
	    			DASHPADRESID = R.drawable.redpadtransp_tablet;
        }
        else if(TRUEMDPI)
        {
	    		DPADbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadtransp_narrow3);
	            DPADDIAGbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpaddiag_narrow3);
	            DPADROTATEbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadtransp_narrow3_rotate);
	    			DPADVHbit = BitmapFactory.decodeResource(getResources(),R.drawable.greenpadverthor_narrow3);
	    			DPADUPDOWNbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadupdown_narrow3);
	    			
	    			DASHPADRESID = R.drawable.redpadtransp_narrow3;
        }
        else
        {
        		DPADbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadtransp_bigger3);
	            DPADDIAGbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpaddiag_bigger3);
	            DPADROTATEbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadtransp_bigger3_rotate);
	    			DPADVHbit = BitmapFactory.decodeResource(getResources(),R.drawable.greenpadverthor_bigger3_slim);  //make vertical-horizontal DPAD thin
	    			if(GALAXYDEVICE)
	    				DPADUPDOWNbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadupdown_bigger3_galaxy);
	    			else
	    				DPADUPDOWNbit = BitmapFactory.decodeResource(getResources(), R.drawable.greenpadupdown_bigger3);
	    			
	    			DASHPADRESID = R.drawable.redpadtransp_bigger3;
        }
        
        if(TRUEMDPI)
        {
            	MAPonbit = BitmapFactory.decodeResource(getResources(), R.drawable.mapbuttonon_narrow,mBitOpts);
            MAPoffbit = BitmapFactory.decodeResource(getResources(), R.drawable.mapbuttonoff_narrow,mBitOpts);
        }
        else
        {
            	MAPonbit = BitmapFactory.decodeResource(getResources(), R.drawable.mapbuttonon,mBitOpts);
            MAPoffbit = BitmapFactory.decodeResource(getResources(), R.drawable.mapbuttonoff,mBitOpts);
        }
        
        MAPButton = (ImageView)findViewById(R.id.mapbutton);
        MAPButton.setOnTouchListener(new ImageView.OnTouchListener(){
                
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) 
                {
                  boolean handled = true;
                  int action = motionEvent.getAction();
                  if(action == MotionEvent.ACTION_DOWN)
                  {
                    boolean mapon = ourpanel.ToggleMap();
                    if(mapon)
                      MAPButton.setImageBitmap(MAPonbit);
                    else
                      MAPButton.setImageBitmap(MAPoffbit);

                  }
                  else
                          handled = false;
                  
                  return handled;
                }
        });    

        if(TRUEMDPI)
        {
            	ROTATEonbit = BitmapFactory.decodeResource(getResources(), R.drawable.rotatebuttonon_narrow,mBitOpts);
            ROTATEoffbit = BitmapFactory.decodeResource(getResources(), R.drawable.rotatebuttonoff_narrow,mBitOpts);
        }
        else
        {
            	ROTATEonbit = BitmapFactory.decodeResource(getResources(), R.drawable.rotatebuttonon,mBitOpts);
            ROTATEoffbit = BitmapFactory.decodeResource(getResources(), R.drawable.rotatebuttonoff,mBitOpts);
        }
        
        ROTATEButton = (ImageView)findViewById(R.id.rotatebutton);
        ROTATEButton.setOnTouchListener(new ImageView.OnTouchListener(){
                
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) 
                {
                  boolean handled = true;
                  int action = motionEvent.getAction();
                  if(action == MotionEvent.ACTION_DOWN)
                  {
                	  // In menus this button is momentary, pressed on DOWN and released on UP. In
                	  // play each DOWN toggles rotate and UP is ignored.
                	  if(Hardware.mMenuOn)
                	  {
	                        ROTATEButton.setImageBitmap(ROTATEonbit);
	                        Hardware.SetButton(Hardware.DS_Y_BUTTON, true);
                	  }
                	  else
                	  {
	                    if(ToggleRotate())
	                    {
	                        ROTATEButton.setImageBitmap(ROTATEonbit);
	                        Hardware.SetButton(Hardware.DS_Y_BUTTON, true);
	                    }
	                    else
	                    {
	                        ROTATEButton.setImageBitmap(ROTATEoffbit);
	                        Hardware.SetButton(Hardware.DS_Y_BUTTON, false);
	                    }
                	  }
                  }
                  else if(action == MotionEvent.ACTION_UP && Hardware.mMenuOn)
                  {
		                ROTATEButton.setImageBitmap(ROTATEoffbit);
		                Hardware.SetButton(Hardware.DS_Y_BUTTON, false);
                  }
                  else
                          handled = false;
                  
                  return handled;
                }
        });    
        
        //CROW
        CROWButton = (ImageView)findViewById(R.id.crowpic);
        if(TRUEMDPI)
        	CROWButton.setBackgroundResource(R.drawable.crowimg4_narrow);
        CROWButton.setOnTouchListener(new ImageView.OnTouchListener(){
                
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) 
                {
                  boolean handled = true;
                  int action = motionEvent.getAction();
                  if(action == MotionEvent.ACTION_DOWN)
                  {
                          // Hidden counter. It counts only with a menu open, rotate on and the map
                          // off. The second count turns on diagnostic mode; the third and later
                          // make the hero invincible. onCreate and onResume reset it.
                          if(Hardware.mMenuOn)
                          {
                                  if(rotateon)
                                  {
                                	  if(!ourpanel.mapon)
                                	  {
		                                  	Hardware.mEasterEggInvincibleCntr++;
		                                    if(Hardware.mEasterEggInvincibleCntr==2)
		                                    {
		                                            DIAGNOSTIC_MODE = true;
		                                            SFX.playSound(44);
		                                    }
		                                    if(Hardware.mEasterEggInvincibleCntr>=3)
		                                    {
		                                            Hardware.mInvincibleOn = true;
		                                            if(TRUEMDPI)
	                                            	  CROWButton.setBackgroundResource(R.drawable.crowimg4redeye_narrow);
		                                            else
		                                            	  CROWButton.setBackgroundResource(R.drawable.crowimg4redeye);
		                                      GameThread.MakeHeroInvincible();
		                                    }
                                	  }
                                  }

                          }
                  }
                  else
                          handled = false;
                  
                  return handled;
                }
        });    

        LabelText = (EditText)findViewById(R.id.labeltext);
        LabelText.setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                  boolean handled = false;
                  // Hardware Enter and the soft keyboard's Done action both end label entry the
                  // same way. The label is handed to the game before the field is hidden.
                  if(event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                      if(keyCode == KeyEvent.KEYCODE_ENTER) 
            {
                           GameThread.TransferLabel();
                LabelTextVis = false;
                LabelText.clearFocus();
                LabelText.setVisibility(EditText.INVISIBLE);
                 InputMethodManager imm = (InputMethodManager)getSystemService(
                           Context.INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(LabelText.getWindowToken(), 0);
                     handled = true;
            }
                    }
                  return handled;
                }
        		});
        LabelText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                  boolean handled = false;
                  
                  if(actionId == EditorInfo.IME_ACTION_DONE) 
            {
                           GameThread.TransferLabel();
                LabelTextVis = false;
                LabelText.clearFocus();
                LabelText.setVisibility(EditText.INVISIBLE);
                 InputMethodManager imm = (InputMethodManager)getSystemService(
                           Context.INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(LabelText.getWindowToken(), 0);
                     handled = true;
            }
   
                  return handled;
                }
        		});

        Log.i("PVEFC", "set up button listeners");
              
        SkipIntro = mConfig.getBoolean(PREFS_EMERGENCY_EXIT, false);
        if(Hardware.LOGGING)
        {
            if(SkipIntro)
                    Log.v(MYLOGPREFIX, "EmergencyExit flag is true");
            else
                    Log.v(MYLOGPREFIX, "EmergencyExit flag is false");
        }
        
        JumpIntoGame = mConfig.getBoolean(PREFS_JUMP_INTO_GAME, false);
        if(JumpIntoGame)
            Log.v(MYLOGPREFIX, "Jump to game flag is true");
        else
            Log.v(MYLOGPREFIX, "Jump to game flag is false");
        BACKED_OUTOF_STARTMENU = false;
        
		AutoSaveTextView = (TextView)findViewById(R.id.autosavetext);
		AutoSaveButton = (ToggleButton)findViewById(R.id.autosavebutton);
		
		AutoSave = mConfig.getBoolean(PREFS_AUTO_SAVE, true);  //SET DEFAULT AUTOSAVE TO ON!!!
		AutoSaveButton.setChecked(AutoSave);
	    Log.i("PVEFC", "AutoSave is "+AutoSave);

		QuickStartTextView = (TextView)findViewById(R.id.quickstarttext);
		QuickStartButton = (ToggleButton)findViewById(R.id.quickstartbutton);

	    
	    QuickStart = mConfig.getBoolean(PREFS_QUICK_START, false);
	    if(QuickStartButton!= null)
	    	QuickStartButton.setChecked(QuickStart);
	    
	    CPUTextView = (TextView)findViewById(R.id.cputext);
	    
	  	  OKButton = (Button)findViewById(R.id.okbutton);
	  	  OKButton.setOnTouchListener(new Button.OnTouchListener(){
	                
	                @Override
	                public boolean onTouch(View view, MotionEvent motionEvent) 
	                {
	                  boolean handled = false;
	                  int action = motionEvent.getAction();
	                  if(action == MotionEvent.ACTION_DOWN)
	                  {
	                	  	SharedPreferences asprefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		            		Editor asprefsEdit = asprefs.edit();
		            		
		            		// Tablets and handhelds keep their control schemes under separate
		            		// keys.
		            		if(GALAXYDEVICE)
		            		{
			            		asprefsEdit.putInt(PREFS_TABLET_CONTROL, TABLET_CONTROL_SCHEME);
			                    Log.i(MYLOGPREFIX, "TABLET CONTROL SCHEME SET TO "+TABLET_CONTROL_SCHEME);
		            		}
		            		else
		            		{
			            		asprefsEdit.putInt(PREFS_HANDHELD_CONTROL, HANDHELD_CONTROL_SCHEME);
			                    Log.i(MYLOGPREFIX, "HANDHELD CONTROL SCHEME SET TO "+HANDHELD_CONTROL_SCHEME);
		            		}
		            		
	                	  	asprefsEdit.putInt(PREFS_LANGUAGE, PREFERRED_LANG);
	                	  	Log.i(MYLOGPREFIX, "PREFERRED_LANG is "+PREFERRED_LANG);
	                	  	// Must stay before commit(). Until then mConfig, the same preferences
	                	  	// file, still holds the old language, and this comparison is what
	                	  	// detects a change.
	                	  	if(PREFERRED_LANG != mConfig.getInt(PREFS_LANGUAGE, PREFERRED_LANG_DEF))
	                	  	{
	                	  		checkLanguage();  //this sets the updated LANG_LOCALE
	                	  		Log.i(MYLOGPREFIX, "updated locale, setting engine lang="+LANG_LOCALE);
	                	  		GameThread.SetLanguageAfterInit(LANG_LOCALE);
	                	  	}
	            
	                    	AutoSave = AutoSaveButton.isChecked();
	                    	asprefsEdit.putBoolean(PREFS_AUTO_SAVE, AutoSave);

		            		if(QuickStartButton!= null)
		            		{
		                    	QuickStart = QuickStartButton.isChecked();
		                    	asprefsEdit.putBoolean(PREFS_QUICK_START, QuickStart);
		            		}
	                    	
		            		asprefsEdit.putInt(PREFS_CPU_SETTING, CPUSetting);
	                    	
		            		// commit() writes synchronously. After it, the engine is told the
		            		// autosave and speed choices.
		            		asprefsEdit.commit();
		            		
		                    Log.i(MYLOGPREFIX, "Auto Save set to "+AutoSave);
		            		GameThread.SetAutoSave(AutoSave);
		            		
		            		Log.i(MYLOGPREFIX, "CPU set to "+CPUSetting);
	                    	SetCPUParams(CPUSetting);
		                    
	                    	// DismissSettings also writes the volumes to jsettings.
	                    	DismissSettings();
	                    	
	                    	handled = true;
	                  }
	                  
	                  return handled;
	                }
	        });    

	  	  
	  	  //LANGUAGE PREF 0=default(auto-detect), 1=English, 2=Japanese
	  	  LANGUAGEButton = (Button)findViewById(R.id.languagebutton);
	  	  // Keeps a stored value outside 0..2 from indexing LANG_BUTTON_TEXT.
	  	  if(PREFERRED_LANG >= PREFERRED_LANG_DEF && PREFERRED_LANG <= PREFERRED_LANG_JA)
	  		  LANGUAGEButton.setText(LANG_BUTTON_TEXT[PREFERRED_LANG]);
	  	  LANGUAGEButton.setOnTouchListener(new Button.OnTouchListener(){
	                
	                @Override
	                public boolean onTouch(View view, MotionEvent motionEvent) 
	                {
	                  boolean handled = false;
	                  int action = motionEvent.getAction();
	                  if(action == MotionEvent.ACTION_DOWN)
	                  {
	              	  		// Cycles 0 default, 1 English, 2 Japanese, then back to 0. The choice
	              	  		// is stored only when OK is pressed.
	              	  		PREFERRED_LANG++;
	              	  		if(PREFERRED_LANG > PREFERRED_LANG_JA)
	              	  			PREFERRED_LANG = PREFERRED_LANG_DEF;
	              	  		LANGUAGEButton.setText(LANG_BUTTON_TEXT[PREFERRED_LANG]);

							Log.v(MYLOGPREFIX,"New Preferred Language "+PREFERRED_LANG);
	              	  		
	                    	handled = true;
	                  }
	                  
	                  return handled;
	                }
	        });    
	  	  
	  	  	//TOGGLE DIAGONAL DIRS ON/OFF
	  	  DIAGButton = (ImageView)findViewById(R.id.diagbutton);
	  	  
        if(TRUEMDPI || GALAXYDEVICE)
        {
          DIAGonbit = BitmapFactory.decodeResource(getResources(), R.drawable.diagbuttonon_narrow);
	    			DIAGoffbit = BitmapFactory.decodeResource(getResources(), R.drawable.diagbuttonoff_narrow);
        }
        else
        {		    DIAGonbit =  BitmapFactory.decodeResource(getResources(), R.drawable.diagbuttonon);
        			DIAGoffbit =  BitmapFactory.decodeResource(getResources(), R.drawable.diagbuttonoff);
        }
		    
        DIAGButton.setOnTouchListener(new ImageView.OnTouchListener(){
                
                public boolean onTouch(View view, MotionEvent motionEvent) 
                {
                  boolean handled = false;
                  int action = motionEvent.getAction();
                  if(action == MotionEvent.ACTION_DOWN)
                  {
              
                    if(ToggleDiag())
                    {
                        DIAGButton.setImageBitmap(DIAGonbit);
                        if(vhon)
                          vhon = false;
                        DPADButton.setImageBitmap(DPADDIAGbit);
                    }
                    else
                    {
                  	  DPADButton.setImageBitmap(DPADbit);
		                DIAGButton.setImageBitmap(DIAGoffbit);
                    }
                    
                    handled = true;
                  }                  
                  return handled;
                }
        });    

        // Default when nothing is stored: 1 with multitouch, 2 without. In scheme 1, strip and pad
        // are read together through multi-pointer events.
        if(MULTITOUCHOK)
        {
        	HANDHELD_CONTROL_SCHEME = mConfig.getInt(PREFS_HANDHELD_CONTROL, HANDHELD_CONTROL_SCHEME_1);
        }
        else
        {
        	HANDHELD_CONTROL_SCHEME = mConfig.getInt(PREFS_HANDHELD_CONTROL, HANDHELD_CONTROL_SCHEME_2);
        }
              
	    // The strip starts disabled. Switching to scheme 1 enables it and switching away disables
	    // it again.
	    NEWVHDIAGFrame = (FrameLayout) findViewById(R.id.newvhdiagframe);
	  	NEWVHDIAGButton = (ImageView)findViewById(R.id.newvhdiagbutton);
	  	NEWVHDIAGFrame.setEnabled(false);
	  	NEWVHDIAGButton.setEnabled(false);
		NEWVHDIAGnormalbit =  BitmapFactory.decodeResource(getResources(), R.drawable.new_vhdiag_dash_button);
		NEWVHDIAGmenubit =  BitmapFactory.decodeResource(getResources(), R.drawable.new_vhdiag_dash_button_for_menus);
		
		SWITCHButton = null;
	
		
		if(MULTITOUCHOK)
		{
		    // Scales Y from 30% to full height with the pivot at the bottom centre, so the strip
		    // grows upward from its base. fillAfter keeps the final size after the animation ends.
		    VHDIAGanimup = new ScaleAnimation(1.0f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		    VHDIAGanimup.setFillAfter(true);
		    // Reverse: full height down to 30%, with the same bottom pivot.
		    VHDIAGanimdown = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
	        VHDIAGanimdown.setFillAfter(true);
	        
	        leftbuttons = (LinearLayout)findViewById(R.id.leftsidebuttons);
	        rightbuttons = (LinearLayout)findViewById(R.id.rightsidebuttons);
	        
	        diagandsave = (LinearLayout)findViewById(R.id.diagandsave);
	  	    
	        // X's original margins are saved so scheme 2 can restore them after scheme 1 changed
	        // them.
	        saverevllp = (LinearLayout.LayoutParams)XButton.getLayoutParams();
	        saverevllp_orig_topMargin = saverevllp.topMargin;
	        saverevllp_orig_leftMargin = saverevllp.leftMargin;

		   if(!GALAXYDEVICE)  //on handheld devices the switch button toggles between two control schemes
            {
		  	    SWITCHButton = (Button) findViewById(R.id.switchbutton);
		        if(HANDHELD_CONTROL_SCHEME == HANDHELD_CONTROL_SCHEME_1)
		        	SWITCHButton.setText(CONTROL_TEXT_1);
		        else
		        	SWITCHButton.setText(CONTROL_TEXT_2);
		        SWITCHButton.setOnTouchListener(new Button.OnTouchListener(){
		                  @Override
		                public boolean onTouch(View view, MotionEvent motionEvent) 
		                {
		                  boolean handled = true;
		                  int action = motionEvent.getAction();
		                  if(action == MotionEvent.ACTION_DOWN)
		                  {
		                	  // Toggles between 1 and 2. Passing true asks for the 300 ms raising
		                	  // animation.
		                	  if(HANDHELD_CONTROL_SCHEME == HANDHELD_CONTROL_SCHEME_1)
		                	  {
		                		  HANDHELD_CONTROL_SCHEME = HANDHELD_CONTROL_SCHEME_2;
		                		  SWITCHButton.setText(CONTROL_TEXT_2);
		                	  }
		                	  else
		                	  {
		                		  HANDHELD_CONTROL_SCHEME = HANDHELD_CONTROL_SCHEME_1;
		                		  SWITCHButton.setText(CONTROL_TEXT_1);
		                	  }
		                	  
		                	  switchHandheldControlSchemes(HANDHELD_CONTROL_SCHEME, true);
		                	  
		                	  Log.v(MYLOGPREFIX,"SWITCHED HANDHELD CONTROL SCHEMES");
		                  }    
		                  else
		                          handled = false;
		                  return handled;
		                }
		        });
            }
        }
      
	    //TABLET LAYOUTS
        if(MULTITOUCHOK)
        {
        	TABLET_CONTROL_SCHEME = mConfig.getInt(PREFS_TABLET_CONTROL, TABLET_CONTROL_SCHEME_1);
        }
        else
        {
        	TABLET_CONTROL_SCHEME = mConfig.getInt(PREFS_TABLET_CONTROL, TABLET_CONTROL_SCHEME_2);
        }
	  	 
	  	if(GALAXYDEVICE)
	  	{
	  		Log.v(MYLOGPREFIX,"TABLET CONTROL SCHEME is "+TABLET_CONTROL_SCHEME);
	  	
	    leftbuttons = (LinearLayout)findViewById(R.id.leftsidebuttons);
	    diagandsave = (LinearLayout)findViewById(R.id.diagandsave);
	    rotateandmap = (LinearLayout)findViewById(R.id.rotateandmap);
	    rightbuttons = (LinearLayout)findViewById(R.id.rightsidebuttons);
	    
	    saverevllp = (LinearLayout.LayoutParams)XButton.getLayoutParams();
	    lllp = (LinearLayout.LayoutParams)diagandsave.getLayoutParams();
	    
	    crowllp = (LinearLayout.LayoutParams)CROWButton.getLayoutParams();
        firellp = (LinearLayout.LayoutParams)LButton.getLayoutParams();
        dpadllp = (LinearLayout.LayoutParams)DPADButton.getLayoutParams();
        
        rotatellp = (LinearLayout.LayoutParams)ROTATEButton.getLayoutParams();
        
        lllp_orig_topMargin = lllp.topMargin;
        crowllp_orig_topMargin = crowllp.topMargin;
        firellp_orig_topMargin = firellp.topMargin;
        dpadllp_orig_topMargin = dpadllp.topMargin;
        
        rotatellp_orig_topMargin = rotatellp.topMargin;
        rotatellp_orig_leftMargin = rotatellp.leftMargin;
	    
	    SWITCHButton = (Button) findViewById(R.id.switchbutton);
	    
	    switch(TABLET_CONTROL_SCHEME)
	    {
	      case TABLET_CONTROL_SCHEME_1:
	        SWITCHButton.setText(CONTROL_TEXT_1);
	        break;
	      case TABLET_CONTROL_SCHEME_2:
	        SWITCHButton.setText(CONTROL_TEXT_2);
	        break;
	      case TABLET_CONTROL_SCHEME_3:
	        SWITCHButton.setText(CONTROL_TEXT_3);
	        break;
	      default:
	    	  break;
	    }

	    SWITCHButton.setOnTouchListener(new Button.OnTouchListener(){
	              @Override
	            public boolean onTouch(View view, MotionEvent motionEvent) 
	            {
	              boolean handled = true;
	              int action = motionEvent.getAction();
	              if(action == MotionEvent.ACTION_DOWN)
	              {
	            	  // Cycle: HONEYCOMB layouts go 1, 2, 1; other tablets go 1, 2, 3, 1. Without
	            	  // multitouch the wrap lands on 2, so scheme 1 is never chosen, and a
	            	  // HONEYCOMB device stays on 2.
	            	  int oldscheme = TABLET_CONTROL_SCHEME;
	            	  TABLET_CONTROL_SCHEME++;
	            	  if(HONEYCOMB)
	            	  {
		            	  if(TABLET_CONTROL_SCHEME > TABLET_CONTROL_SCHEME_2)
		            	  {
		            		  if(MULTITOUCHOK)
		            			  TABLET_CONTROL_SCHEME = TABLET_CONTROL_SCHEME_1;
		            		  else
		            			  TABLET_CONTROL_SCHEME = TABLET_CONTROL_SCHEME_2;
		            	  }
	            	  }
	            	  else
	            	  {
		            	  if(TABLET_CONTROL_SCHEME > TABLET_CONTROL_SCHEME_3)
		            	  {
		            		  if(MULTITOUCHOK)
		            			  TABLET_CONTROL_SCHEME = TABLET_CONTROL_SCHEME_1;
		            		  else
		            			  TABLET_CONTROL_SCHEME = TABLET_CONTROL_SCHEME_2;
		            	  }
	            	  }
	            	  switch(TABLET_CONTROL_SCHEME)
	            	  {
		            	  case TABLET_CONTROL_SCHEME_1:
		            		  SWITCHButton.setText(CONTROL_TEXT_1);
		            	      break;
		            	  case TABLET_CONTROL_SCHEME_2:
		            	      SWITCHButton.setText(CONTROL_TEXT_2);
		            	      break;
		            	  case TABLET_CONTROL_SCHEME_3:
		            	    SWITCHButton.setText(CONTROL_TEXT_3);
		            	    break;
	                      default:
	                    	  break;
	            	  }
		        	    // oldscheme tells the layout code whether X and ROTATE must first be moved
		        	    // back from their scheme 1 places.
		        	    switchControlSchemes(TABLET_CONTROL_SCHEME, oldscheme);
		        	    Hardware.setCrowCommentPosition(TABLET_CONTROL_SCHEME);
	              
	              		Log.v(MYLOGPREFIX,"SWITCHED CONTROL SCHEMES");
	              }    
	              else
	                      handled = false;
	              return handled;
	            }
	    });
	  	}
	  	
	  	SetupVolumeWidgets();
	  	
	    CPUSetting = mConfig.getInt(PREFS_CPU_SETTING, CPU_SETTING_DEFAULT);  //set to CPU_SETTING_DEFAULT 3 (normal) if no prefs
		// Only values above the maximum are replaced. SetupCPUWidget indexes GAMESPEEDTEXTS with
		// CPUSetting-1.
		if(CPUSetting > CPU_SETTING_MAX)
			CPUSetting = CPU_SETTING_DEFAULT;
	  	
	    Log.i("PVEFC", "CPU Setting is "+CPUSetting);
	  	SetCPUParams(CPUSetting);
	    
	  	SetupCPUWidget();

	    ApplicationInfo app = getApplicationInfo();
		pathname = app.dataDir;
		
		Log.i("PVEFC", "onCreate() getting new gameThread and hardware");
        gameThread = new GameThread(this, pathname);
        hardware = new Hardware(this);
        
        // The inflated layout is treated as scheme 2. Nothing moves when 2 is stored, and 2 is
        // passed as the old scheme. The handheld call passes false, so the strip is lowered over
        // 150 ms instead of raised.
        if(GALAXYDEVICE)
        {
        	if(TABLET_CONTROL_SCHEME != TABLET_CONTROL_SCHEME_2)
	        {
	        	Log.v(MYLOGPREFIX,"changing to tablet control scheme "+TABLET_CONTROL_SCHEME);
	        	switchControlSchemes(TABLET_CONTROL_SCHEME, TABLET_CONTROL_SCHEME_2);
	        	Hardware.setCrowCommentPosition(TABLET_CONTROL_SCHEME);
	        }
        }
        else
        {
        	if(HANDHELD_CONTROL_SCHEME != HANDHELD_CONTROL_SCHEME_2)
	        {
	        	Log.v(MYLOGPREFIX,"changing to handheld control scheme "+HANDHELD_CONTROL_SCHEME);
	        	switchHandheldControlSchemes(HANDHELD_CONTROL_SCHEME, false);
	        }
        }
        
        soundfx = new SFX();
	  	soundfx.InitSFX(this);
	  	
        // Each file is created only if missing; existing saves are left as they are.
        CreateSaveFile("savestate.sav");
        CreateSaveFile("history.sav");
        CreateSaveFile("wrehouse1.sav");
        CreateSettingsFile();
        
        Hardware.mInvincibleOn = false;
        Hardware.mEasterEggInvincibleCntr = 0;
        
        // The seen flag is committed before the dialog shows, so it appears once however it is
        // closed.
        if(!mConfig.getBoolean(PREFS_NEWS_1_9_4, false))
        {
        	SharedPreferences asprefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    		Editor asprefsEdit = asprefs.edit();
            asprefsEdit.putBoolean(PREFS_NEWS_1_9_4, true);
            asprefsEdit.commit();
        	BuildDialog(R.string.newstitle194, R.string.newspoint194);
        }

        middlewidgets = (LinearLayout)findViewById(R.id.middlewidgets);
        if(HONEYCOMB)
        {
	        AddMenuButton();
	        AddDashButtonForPaul();
        }
        
        Log.i("PVEFC", "end of onCreate()");
    }
    //end of oncreate

	public boolean ToggleDiag()
	{
		diagon = !diagon;
		return diagon;
	}

	public boolean ToggleVH()
	{
		vhon = !vhon;
		return vhon;
	}

	public static void ForceVH(boolean flag)
	{
		vhon = flag;
	}

	public boolean ToggleRotate()
	{
		rotateon = !rotateon;
		return rotateon;
	}
    
    /**
     * Newlines stack the label letters vertically. The listener returns false, so the Button still
     * runs its own touch handling after the menu opens.
     */
    public void AddMenuButton()
    {
    	FrameLayout mainframe = (FrameLayout)findViewById(R.id.main_frame);
        Button tablet_menu = new Button(this);

        FrameLayout.LayoutParams men_params = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        
        tablet_menu.setText("M\nE\nN\nU");
        tablet_menu.setTextAppearance(this.getApplicationContext(), R.style.MenuButtonText);
        tablet_menu.setBackgroundResource(R.drawable.tablet_button_black_right);
        men_params.gravity = Gravity.TOP | Gravity.LEFT;
        tablet_menu.setLayoutParams(men_params);
        
	    View.OnTouchListener tabmenubuttonaction = new ImageView.OnTouchListener(){
            
            public boolean onTouch(View view, MotionEvent motionEvent) {
            	int action = motionEvent.getAction();
                
                if(action == MotionEvent.ACTION_DOWN)
                  {
                	openOptionsMenu();
                  }
                
                return false;
            }
    };

    tablet_menu.setOnTouchListener(tabmenubuttonaction);
    
    mainframe.addView(tablet_menu);
    }
    
    /**
     * Each DOWN toggles dash and shows the red pad background while it is on. The button is hidden
     * on tablet scheme 1, where the strip's left quarter provides dash.
     */
    public void AddDashButtonForPaul()
    {
    	FrameLayout mainframe = (FrameLayout)findViewById(R.id.main_frame);
        Button tempdash = new Button(this);

        FrameLayout.LayoutParams dash_params = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        tempdash.setText("D\nA\nS\nH");
        tempdash.setTextAppearance(this.getApplicationContext(), R.style.MenuButtonText);
        tempdash.setBackgroundResource(R.drawable.tablet_button_black);
        dash_params.gravity = Gravity.TOP | Gravity.RIGHT;
        tempdash.setLayoutParams(dash_params);

	    View.OnTouchListener tempdashbuttonaction = new ImageView.OnTouchListener(){
            
            public boolean onTouch(View view, MotionEvent motionEvent) {
            	int action = motionEvent.getAction();
                if(action == MotionEvent.ACTION_DOWN)
                {
                	Hardware.mDashOn = !Hardware.mDashOn;
                	if(Hardware.mDashOn)
                		DPADButton.setBackgroundResource(DASHPADRESID);
                	else
                		DPADButton.setBackgroundResource(0);
                }
                return false;
          }
      };
        tempdash.setOnTouchListener(tempdashbuttonaction);
        mainframe.addView(tempdash);
        sDedicatedDASHButton = tempdash;
        
        if(GALAXYDEVICE)
        {
        	if(TABLET_CONTROL_SCHEME == TABLET_CONTROL_SCHEME_1)
        	{
        		if(sDedicatedDASHButton!= null)
        			sDedicatedDASHButton.setVisibility(View.INVISIBLE);
        	}
        }
    }
    
    /**
     * Moves views between the side columns for handheld scheme 1 or 2, after clearing diag, VH,
     * dash and rotate. Each call must actually change the scheme: addView throws if the view still
     * has a parent, so applying 2 twice in a row fails.
     */
    public void switchHandheldControlSchemes(int newscheme, boolean fromSwitchButton)
    {
    	//reset the toggles before switching
    	diagon = false;
    	vhon = false;
    	Hardware.mDashOn = false;
		ROTATEButton.setImageBitmap(ROTATEoffbit);
		DIAGButton.setImageBitmap(DIAGoffbit);
    	if(rotateon)
    	{
    		rotateon = false;
			Hardware.SetButton(Hardware.DS_Y_BUTTON, false);	
    	}
    	
    	if(newscheme == HANDHELD_CONTROL_SCHEME_2)
    	{
	        // Scheme 2: the diag/save group goes to index 3 of the right column, X inside it at
	        // index 1, and ROTATE to index 2 of the left column.
	        rightbuttons.addView(diagandsave, 3);
	        leftbuttons.removeView(XButton);
	        leftbuttons.addView(ROTATEButton, 2);
	        diagandsave.addView(XButton, 1);
	        
	        DIAGButton.setVisibility(View.VISIBLE);
	        
	        if(TRUEMDPI)
	        	XButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.statusbutton_narrow));
	        else
	        	XButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.statusbutton));
		    saverevllp.topMargin = saverevllp_orig_topMargin;
	        saverevllp.leftMargin = saverevllp_orig_leftMargin;
		    XButton.setLayoutParams(saverevllp);
		    
		    NEWVHDIAGFrame.setEnabled(false);
		  	NEWVHDIAGButton.setEnabled(false);
		  	NEWVHDIAGButton.setVisibility(View.INVISIBLE);
		  	NEWVHDIAGFrame.setVisibility(View.INVISIBLE);
		  	NEWVHDIAGButton.setImageBitmap(DIAGoffbit);
		  	
		  	USING_MULTI = false;
		  	
		  	if(sDedicatedDASHButton!= null)
		  	{
		  		sDedicatedDASHButton.setVisibility(View.VISIBLE);
		  	}
    	}
    	else
    	{
	        // Scheme 1: the diag/save group leaves the layout and X goes to index 3 of the left
	        // column with a 3 px margin (0 px left on narrow). The strip then supplies diag and
	        // rotate.
	        rightbuttons.removeView(diagandsave);
	        diagandsave.removeView(XButton);
	        leftbuttons.removeView(ROTATEButton);
	        
	        DIAGButton.setVisibility(View.INVISIBLE);
	        
	        leftbuttons.addView(XButton,3);
	        
	        if(TRUEMDPI)
	        	XButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.statusbutton_verynarrow));
	        else
	        	XButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.statusbuttonleft));
		    saverevllp.topMargin = 3;
		    if(TRUEMDPI)
		    	saverevllp.leftMargin = 0;
		    else
		    	saverevllp.leftMargin = 3;
		    XButton.setLayoutParams(saverevllp);
		    
		    NEWVHDIAGFrame.setEnabled(true);
		  	NEWVHDIAGButton.setEnabled(true);
		  	NEWVHDIAGButton.setVisibility(View.VISIBLE);
		  	NEWVHDIAGFrame.setVisibility(View.VISIBLE);
		    NEWVHDIAGButton.setImageBitmap(NEWVHDIAGnormalbit);
		    
		    // true, from the switch button, raises the strip over 300 ms. false, at startup,
		    // lowers it over 150 ms.
		    if(fromSwitchButton)
		    	setCoolButtonAnim(NEWVHDIAGButton, BUTTON_UP, BUTTON_ANIM_SLOW);
		    else
		    	setCoolButtonAnim(NEWVHDIAGButton, BUTTON_DOWN, BUTTON_ANIM_FAST);
		    
		    SetupVHDIAG();
		    
		  	USING_MULTI = true;

		  	if(sDedicatedDASHButton!= null)
		  	{
		  		sDedicatedDASHButton.setVisibility(View.INVISIBLE);
		  	}
    	}
    	
    	
    	// The layout has moved, so the pad is measured again on the next touch.
    	DPAD_MEASURED = false;
    	
    }
    
    /**
     * Resolves LANG_LOCALE. The default follows the system locale, where only ja selects Japanese.
     * An explicit 2 selects Japanese, and any other explicit value selects English.
     */
    public void checkLanguage()
    {
  	  if(PREFERRED_LANG == PREFERRED_LANG_DEF)
  	  {
  		getResources().getConfiguration().locale.getDisplayLanguage();
  		String ls = getResources().getConfiguration().locale.getLanguage();
  		Log.v(MYLOGPREFIX,"Language code is "+ls);
  		if(ls.equals("ja"))
  			LANG_LOCALE = LANG_LOCALE_JA;
  		else
  			LANG_LOCALE = LANG_LOCALE_EN;
  		Log.v(MYLOGPREFIX,"set LANG_LOCALE to "+LANG_LOCALE);
  	  }
  	  else
  	  {
  		if(PREFERRED_LANG == PREFERRED_LANG_JA)
  			LANG_LOCALE = LANG_LOCALE_JA;
  		else
  			LANG_LOCALE = LANG_LOCALE_EN;
		Log.v(MYLOGPREFIX,"PREFERRED_LANGUAGE is "+PREFERRED_LANG+", setting LANG_LOCALE to "+LANG_LOCALE);
  	  }
    }
    
    /**
     * Tablet counterpart. oldscheme matters only when it is 1, where X sits in rotateandmap and
     * ROTATE is detached; both are put back first. removeView of a view that is not a child does
     * nothing, so the remove-then-add pairs work from either scheme 2 or 3.
     */
    public void switchControlSchemes(int newscheme, int oldscheme)
    {
		//reset the toggles before switching
    	diagon = false;
    	vhon = false;
    	Hardware.mDashOn = false;
		ROTATEButton.setImageBitmap(ROTATEoffbit);
		DIAGButton.setImageBitmap(DIAGoffbit);
    	if(rotateon)
    	{
    		rotateon = false;
			Hardware.SetButton(Hardware.DS_Y_BUTTON, false);	
    	}
    	
    	if(newscheme == TABLET_CONTROL_SCHEME_3)
    	{
        	if(oldscheme == TABLET_CONTROL_SCHEME_1)  //coming from scheme 1, move X back out of rotate+map
        	{
		        rotateandmap.removeView(XButton);
		        XButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.statusbutton_narrow));
		        diagandsave.addView(XButton, 1);
		        
			    saverevllp.topMargin = saverevllp_orig_topMargin;
			    saverevllp.leftMargin = saverevllp_orig_leftMargin;
			    XButton.setLayoutParams(saverevllp);
			    
			    rotateandmap.addView(ROTATEButton, 0);
	        	ROTATEButton.setEnabled(true);
			  	ROTATEButton.setVisibility(View.VISIBLE);
        	}
        	
        	rightbuttons.removeView(diagandsave);
        	// Scheme 3 puts the diag/save group first in the right column. Scheme 2 puts it at
        	// index 3.
        	rightbuttons.addView(diagandsave, 0);
        	
	        leftbuttons.removeView(CROWButton);
	        leftbuttons.addView(CROWButton, 1);

	        // Scheme 3 uses fixed pixel margins. Schemes 1 and 2 restore the originals captured in
	        // onCreate.
	        lllp.topMargin = 32;
	        diagandsave.setLayoutParams(lllp);
	        crowllp.topMargin = 8;
	        CROWButton.setLayoutParams(crowllp);
	        firellp.topMargin = 42;
            LButton.setLayoutParams(firellp);
            dpadllp.topMargin = 64;
            DPADButton.setLayoutParams(dpadllp);
            
			DIAGButton.setVisibility(View.VISIBLE);
			
			NEWVHDIAGFrame.setEnabled(false);
		  	NEWVHDIAGButton.setEnabled(false);
		  	NEWVHDIAGButton.setVisibility(View.INVISIBLE);
		  	NEWVHDIAGFrame.setVisibility(View.INVISIBLE);
		  	
		  	USING_MULTI = false;
		  	
		  	if(sDedicatedDASHButton!= null)
		  		sDedicatedDASHButton.setVisibility(View.VISIBLE);
			
    	}
    	else if(newscheme == TABLET_CONTROL_SCHEME_2)
    	{
        	if(oldscheme == TABLET_CONTROL_SCHEME_1)  //coming from scheme 1, move X back out of rotate+map
        	{
		        rotateandmap.removeView(XButton);
		        XButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.statusbutton_narrow));
		        diagandsave.addView(XButton, 1);
		        
			    saverevllp.topMargin = saverevllp_orig_topMargin;
			    saverevllp.leftMargin = saverevllp_orig_leftMargin;
			    XButton.setLayoutParams(saverevllp);
			    
			    rotateandmap.addView(ROTATEButton, 0);
	        	ROTATEButton.setEnabled(true);
			  	ROTATEButton.setVisibility(View.VISIBLE);
        	}

        	rightbuttons.removeView(diagandsave);
        	rightbuttons.addView(diagandsave, 3);
        	
	        leftbuttons.removeView(CROWButton);
	        leftbuttons.addView(CROWButton, 2);

	        lllp.topMargin = lllp_orig_topMargin;
	        diagandsave.setLayoutParams(lllp);
	        crowllp.topMargin = crowllp_orig_topMargin;
	        CROWButton.setLayoutParams(crowllp);
	        firellp.topMargin = firellp_orig_topMargin;
            LButton.setLayoutParams(firellp);
            dpadllp.topMargin = dpadllp_orig_topMargin;
            DPADButton.setLayoutParams(dpadllp);
            
			DIAGButton.setVisibility(View.VISIBLE);
			
			NEWVHDIAGFrame.setEnabled(false);
			NEWVHDIAGButton.setEnabled(false);
			NEWVHDIAGButton.setVisibility(View.INVISIBLE);
			NEWVHDIAGFrame.setVisibility(View.INVISIBLE);
		  	
		  	USING_MULTI = false;
		  	
		  	if(sDedicatedDASHButton!= null)
		  		sDedicatedDASHButton.setVisibility(View.VISIBLE);
    	}
	    else
	    {
	    	// Scheme 1: the diag/save group leaves the right column, and X takes ROTATE's slot and
	    	// margins in rotateandmap.
	    	rightbuttons.removeView(diagandsave);
	    	diagandsave.removeView(XButton);
	    	rotateandmap.removeView(ROTATEButton);
	    	rotateandmap.addView(XButton,0);
	    
	    	leftbuttons.removeView(CROWButton);
	        leftbuttons.addView(CROWButton, 2);
	        
	        lllp.topMargin = lllp_orig_topMargin;
	        diagandsave.setLayoutParams(lllp);
	        crowllp.topMargin = crowllp_orig_topMargin;
	        CROWButton.setLayoutParams(crowllp);
	        firellp.topMargin = firellp_orig_topMargin;
            LButton.setLayoutParams(firellp);
            dpadllp.topMargin = dpadllp_orig_topMargin;
            DPADButton.setLayoutParams(dpadllp);
            
	      	DIAGButton.setVisibility(View.INVISIBLE);
	      	 
		    XButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.statusbuttonleft));
	        
		    saverevllp.topMargin = rotatellp_orig_topMargin;
	        saverevllp.leftMargin = rotatellp_orig_leftMargin;
		    XButton.setLayoutParams(saverevllp);
		    		
		    NEWVHDIAGFrame.setEnabled(true);
		  	NEWVHDIAGButton.setEnabled(true);
		  	NEWVHDIAGButton.setVisibility(View.VISIBLE);
		  	NEWVHDIAGFrame.setVisibility(View.VISIBLE);
		    NEWVHDIAGButton.setImageBitmap(NEWVHDIAGnormalbit);
		    
		    setCoolButtonAnim(NEWVHDIAGButton, BUTTON_UP, BUTTON_ANIM_SLOW);
		    
		    SetupVHDIAG();
		  	
		    USING_MULTI = true;
		    
		    if(sDedicatedDASHButton!= null)
		    	sDedicatedDASHButton.setVisibility(View.INVISIBLE);
	    }
	    
	      DPAD_MEASURED = false;

    }

    // a fling outside the side buttons turns dash on; a vertical scroll scrolls menus
    public void attachGestureDetector()
    {
            mGestures = new GestureDetector(new GestureDetector.OnGestureListener() 
            {
            	    @Override
                    public boolean onDown(MotionEvent e) 
                    { 
                      Hardware.SetScrollAccumulator();
                      return false; 
                    }
                     
                    @Override
                    public void onShowPress(MotionEvent e) { }
                     
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                      return true;
                    }
                     
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            boolean result = false;
                            int scrollDelta = 0;
                    		int sx = (int)e2.getX();
                            // Scrolling works only with a menu open and only inside the band
                            // between the side columns.
                            if(Hardware.mMenuOn && (sx > mScrollBoundLeft) && (sx < mScrollBoundRight))
                            {
                                    // GestureDetector reports distanceY as previous minus current,
                                    // so negating it makes a downward drag positive. A 12 px drag
                                    // down gives +12.
                                    scrollDelta = (int)-distanceY;
                                    result = true;
                                Hardware.ScrollMenuAccum(scrollDelta);
                            }
                      return result;
                    }
                     
                    @Override
                    public void onLongPress(MotionEvent e) {
                    }
                     
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                      boolean result = false;
                      int sx = (int)e2.getX();
                      // && binds tighter than ||, so the test reads (handheld and scheme not 1) or
                      // (tablet and scheme not 1). A fling never turns on dash in scheme 1. The
                      // same grouping is used in UpdateButtons.
                      if((sx > mScrollBoundLeft) && (sx < mScrollBoundRight) && !Hardware.mMenuOn
                    		  && (!GALAXYDEVICE && HANDHELD_CONTROL_SCHEME != HANDHELD_CONTROL_SCHEME_1 || GALAXYDEVICE && TABLET_CONTROL_SCHEME != TABLET_CONTROL_SCHEME_1))
                      {
                    	  Hardware.mDashOn = true;
                    	  DPADButton.setBackgroundResource(DASHPADRESID);
                    	  result = true;
                      }
                      return result;
                    }
             });
    }
    
    /**
     * Each STATE_ flag makes a held key act once. Auto-repeat downs are ignored until the matching
     * key-up clears the flag.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

  		boolean handled = true;

        // Back is passed to the framework here. Leaving and the confirmation happen in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK && !msg.isAltPressed())
        {
          super.onKeyDown(keyCode, msg);
          handled = false;
        }
        else if(keyCode == CustKey.UP)
          {
            if(!STATE_DPAD_UP)
            {
              STATE_DPAD_UP = true;
                    Hardware.SetButton(Hardware.DS_UP_BUTTON, true);
            }
          }
        else if(keyCode == CustKey.DOWN)
            {
              if(!STATE_DPAD_DOWN)
              {
                STATE_DPAD_DOWN = true;
                if(Hardware.LOGGING) Log.v(MYLOGPREFIX, "DPAD DOWN key DOWN");
                Hardware.SetButton(Hardware.DS_DOWN_BUTTON, true);
              }
            }
        else if(keyCode == CustKey.RIGHT)
            {
              if(!STATE_DPAD_RIGHT)
              {
                STATE_DPAD_RIGHT = true;
                Hardware.SetButton(Hardware.DS_RIGHT_BUTTON, true);
              }
            }
        else if(keyCode == CustKey.LEFT)
            {
              if(!STATE_DPAD_LEFT)
              {
                STATE_DPAD_LEFT = true;
                if(Hardware.LOGGING) Log.v(MYLOGPREFIX, "DPAD LEFT key DOWN");
                Hardware.SetButton(Hardware.DS_LEFT_BUTTON, true);
              }
            }
        else if(keyCode == CustKey.ATTACK)
            {
              if(!STATE_ATTACK)
              {
                STATE_ATTACK = true;
                // ATTACK and ENTER both drive button 0. Neither presses it while the other is
                // already held.
                if(!STATE_ENTER)
                  Hardware.SetButton(Hardware.DS_A_BUTTON, true);
                if(Hardware.mConfirmDialogColorOn)
                {
                    Hardware.mConfirmDialogColorOn = false;
                    if(Hardware.mMenuOn)
                    	AButton.setImageBitmap(selectbit);
                    else
                    	AButton.setImageBitmap(attackbit);
                    
                }
              }
            }
        else if(keyCode == KeyEvent.KEYCODE_ENTER)
            {
                    if(!STATE_ENTER)
                    {
                      STATE_ENTER = true;
                     // While the label field is shown, Enter does not press button 0.
                     if(!STATE_ATTACK && !LabelTextVis)
                      Hardware.SetButton(Hardware.DS_A_BUTTON, true);
                    }
            }
        else if(keyCode == CustKey.INV)
            {
                    if(!STATE_INV)
                    {
                      STATE_INV = true;
                      Hardware.SetButton(Hardware.DS_B_BUTTON, true);
                    }
            }
        else if(keyCode == CustKey.FIRE)
            {
                    if(!STATE_FIRE)
                    {
                      STATE_FIRE = true;
                      Hardware.SetButton(Hardware.DS_L_BUTTON, true);
                    }
            }
        else if(keyCode == CustKey.KEYB)
            {
                    if(!STATE_KEYB)
                    {
                      STATE_KEYB = true;
                      // Hides A, B, L and the pad. Showing them again restores each from its Vis
                      // flag rather than making all of them visible.
                      HidingMost = !HidingMost;
                      if(HidingMost)
                      {
                        AButton.setVisibility(View.INVISIBLE);
                        BButton.setVisibility(View.INVISIBLE);
                        LButton.setVisibility(View.INVISIBLE);
                        DPADButton.setVisibility(View.INVISIBLE);
                      }
                      else
                      {
                          if(AButtonVis)
                          	AButton.setVisibility(View.VISIBLE);
                          else
                          	AButton.setVisibility(View.INVISIBLE);
                          if(BButtonVis)
                          	BButton.setVisibility(View.VISIBLE);
                          else
                          	BButton.setVisibility(View.INVISIBLE);
                          if(LButtonVis)
                          	LButton.setVisibility(View.VISIBLE);
                          else
                          	LButton.setVisibility(View.INVISIBLE);
                          
                          if(DPADButtonVis)
                          	DPADButton.setVisibility(View.VISIBLE);
                          else
                          	DPADButton.setVisibility(View.INVISIBLE);
                      }
                    }
            }
        else if(keyCode == CustKey.DIAG)
            {
                    if(!STATE_DIAG)
                    {
                      STATE_DIAG = true;
                      diagon = true;
                      DPADButton.setImageBitmap(DPADDIAGbit);
                      Hardware.SetButton(Hardware.DS_R_BUTTON, true);
                    }
            }
        else if(keyCode == KeyEvent.KEYCODE_M)
            {
                    if(!STATE_M)
                    {
                      STATE_M = true;
                          boolean mapon = ourpanel.ToggleMap();
                          if(mapon)
                          {
                            MAPButton.setImageBitmap(MAPonbit);
                          }
                          else
                          {
                            MAPButton.setImageBitmap(MAPoffbit);
                          }
                    }
            }
        else if(keyCode == CustKey.ROTATE)  
            {
                    if(!STATE_ROTATE)
                    {
                      STATE_ROTATE = true;
                      rotateon = true;
                      DPADButton.setImageBitmap(DPADROTATEbit);
                      Hardware.SetButton(Hardware.DS_Y_BUTTON, true);
                    }
            }
        else if(keyCode == CustKey.DASH)  
            {
                    if(!STATE_DASH)
                    {
                      STATE_DASH = true;
                      Hardware.mDashOn = true;
                      DPADButton.setImageBitmap(DPADbit);
                      DPADButton.setBackgroundResource(DASHPADRESID);
                    }
                    handled = false;
            }
        else
        {
          super.onKeyDown(keyCode, msg);
          handled = false;
        }

        return handled;
	}
        
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        boolean handled = true;                
        
        if (keyCode == KeyEvent.KEYCODE_BACK && !msg.isAltPressed())
        {
          // Backing out of the start menu closes without asking and sets BACKED_OUTOF_STARTMENU
          // for onPause.
          if(Hardware.mStartMenuOn)
      	  {
      			BACKED_OUTOF_STARTMENU = true;
                    finish();
          }
          else
                  if(VerifyDialog(R.string.backkeytitle, R.string.backkeytext))
                  {
                          finish();               
                  }
        }
        else if(keyCode == CustKey.UP)
          {
            STATE_DPAD_UP = false;
            // If another direction is still held, only this key's button is released. When none
            // remain, KeybDPADUp handles the full release.
            boolean NO_DPAD = !(STATE_DPAD_UP || STATE_DPAD_DOWN || STATE_DPAD_LEFT || STATE_DPAD_RIGHT);
            if(NO_DPAD)
              Hardware.KeybDPADUp();
            else
                    Hardware.SetButton(Hardware.DS_UP_BUTTON, false);
          }
        else if(keyCode == CustKey.DOWN)
        {
          STATE_DPAD_DOWN = false;
          if(Hardware.LOGGING) Log.v(MYLOGPREFIX, "DPAD DOWN key UP");
          boolean NO_DPAD = !(STATE_DPAD_UP || STATE_DPAD_DOWN || STATE_DPAD_LEFT || STATE_DPAD_RIGHT);
          if(NO_DPAD)
            Hardware.KeybDPADUp();
          else
            Hardware.SetButton(Hardware.DS_DOWN_BUTTON, false);
        }
        else if(keyCode == CustKey.RIGHT)
            {
              STATE_DPAD_RIGHT = false;
              boolean NO_DPAD = !(STATE_DPAD_UP || STATE_DPAD_DOWN || STATE_DPAD_LEFT || STATE_DPAD_RIGHT);
              if(NO_DPAD)
                Hardware.KeybDPADUp();
              else
            	  Hardware.SetButton(Hardware.DS_RIGHT_BUTTON, false);
            }
        else if(keyCode == CustKey.LEFT)
        {
          STATE_DPAD_LEFT = false;
          if(Hardware.LOGGING) Log.v(MYLOGPREFIX, "DPAD LEFT key UP");
          boolean NO_DPAD = !(STATE_DPAD_UP || STATE_DPAD_DOWN || STATE_DPAD_LEFT || STATE_DPAD_RIGHT);
          if(NO_DPAD)
            Hardware.KeybDPADUp();
          else
        	  Hardware.SetButton(Hardware.DS_LEFT_BUTTON, false);             
        }
        else if(keyCode == CustKey.ATTACK)
            {
              STATE_ATTACK = false;
              Hardware.SetButton(Hardware.DS_A_BUTTON, false); 
            }
        else if(keyCode == KeyEvent.KEYCODE_ENTER) 
            {
            STATE_ENTER = false;
            Hardware.SetButton(Hardware.DS_A_BUTTON, false);
            }
        else if(keyCode == CustKey.INV)
            {
              STATE_INV = false;
              Hardware.SetButton(Hardware.DS_B_BUTTON, false);
            }
        else if(keyCode == CustKey.FIRE)
            {
              STATE_FIRE = false;
              Hardware.SetButton(Hardware.DS_L_BUTTON, false);
            }
        else if(keyCode == CustKey.ROTATE)
            {
              STATE_ROTATE = false;
              // Releasing rotate inside a menu stops here, leaving dash and the pad image as they
              // are. Otherwise dash is cleared as well.
              if(rotateon)
              {
                rotateon = false;
                Hardware.SetButton(Hardware.DS_Y_BUTTON, false);
                if(Hardware.mMenuOn)
                	return handled;
              }
              if(!Hardware.mMenuOn)
            	  DPADButton.setImageBitmap(DPADbit);
              Hardware.mDashOn = false;
              DPADButton.setBackgroundResource(0);
            }
        else if(keyCode == KeyEvent.KEYCODE_BUTTON_SELECT || keyCode == KeyEvent.KEYCODE_K || keyCode == CustKey.KEYB)
          {
          STATE_KEYB = false;
          }
        else if(keyCode == CustKey.DIAG)
            {
            	 diagon = false;
            	 Hardware.SetButton(Hardware.DS_R_BUTTON, false);
            	 if(!Hardware.mMenuOn)
            	 {
            		DPADButton.setImageBitmap(DPADbit);
            	 }
            	 STATE_DIAG = false;             
            }
        else if(keyCode == KeyEvent.KEYCODE_M)
            {
                    STATE_M = false;
            }
        else if(keyCode == CustKey.DASH)
            {
                    STATE_DASH = false;
                    Hardware.mDashOn = false;
                    DPADButton.setBackgroundResource(0);
            }
        else if(keyCode == KeyEvent.KEYCODE_SEARCH)
            {
            	  // Any search key release enables the key-binding menu entry, and in diagnostic
            	  // mode it also shows the pad state.
            	  HAS_KEYBOARD = true;
            	  Log.v(MYLOGPREFIX,"ENABLING KEYBOARD MENU");
            	  if(DIAGNOSTIC_MODE)
            	  {
            		  String padinfo = Hardware.GetPadsDump();
            		  ShowDiagDialog("Pad status", padinfo);
            	  }
            }
        else
        {
          super.onKeyUp(keyCode, msg);
          handled = false;
        }
        
        
        return handled;
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_BUTTONS, Menu.NONE, R.string.menu_buttons);
		menu.add(Menu.NONE, MENU_GOAL, Menu.NONE, R.string.menu_goal);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
       if(HAS_KEYBOARD)
			  menu.add(Menu.NONE, MENU_KEYS, Menu.NONE, R.string.menu_keys);
		if(HONEYCOMB)
		  	menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menu_exit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case MENU_BUTTONS:
				if(GALAXYDEVICE)
					BuildDialog(R.string.buttongalaxytitle, R.string.buttongalaxyinfo);
				else
					BuildDialog(R.string.buttontitle, R.string.buttoninfo);
				break;
			case MENU_GOAL:
				BuildDialog(R.string.howtitle, R.string.howinfo);
				break;
			case MENU_SETTINGS:
				ShowSettings();
				break;
			case MENU_KEYS:
				CustKey.BuildCustomDialog(R.string.keybinding_title,R.layout.keybinding,getApplicationContext(),this);
				break;
			case MENU_EXIT:
				finish();
				break;
			default:
				handled = false;
		}
		return handled;
	}
	
	
	public void BuildDialog(int titleid, int resid)
  {
          new AlertDialog.Builder(PVEFC.this)
                  .setTitle(titleid)
                  .setMessage(resid)
                  .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                          dialog.dismiss();
                      }
                  })
                  .show();
  }
	
	public void ShowDiagDialog(String title, String info)
	  {
	          new AlertDialog.Builder(PVEFC.this)
	                  .setTitle(title)
	                  .setMessage(info)
	                  .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                      public void onClick(DialogInterface dialog, int whichButton) {
	                          dialog.dismiss();
	                      }
	                  })
	                  .show();
	   }
  
  /**
   * show() does not wait for an answer, so the value returned is the false set just above. Closing
   * comes from the finish() in the YES handler.
   */
  public boolean VerifyDialog(int titleid, int resid)
  {
          KeyVerified = false;
          new AlertDialog.Builder(PVEFC.this)
                  .setTitle(titleid)
                  .setMessage(resid)
                  .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                                  KeyVerified = true;
                                  dialog.dismiss();
                                  
                                  finish();
                          }
                  })
                  .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                              KeyVerified = false;
                              dialog.dismiss();
                      }
             })
                  .show();
          return KeyVerified;
  }

  
  public void ShowSettings()
  {
          // Undone by SetBrightness(0) in DismissSettings.
          Hardware.SetBrightness(-20);
          
          CPUTextView.setVisibility(TextView.VISIBLE);
      	AutoSaveTextView.setVisibility(TextView.VISIBLE);
      	AutoSaveButton.setVisibility(ToggleButton.VISIBLE);
      	
      	if(QuickStartButton!=null)
      	{
	      	QuickStartTextView.setVisibility(TextView.VISIBLE);
	      	QuickStartButton.setVisibility(ToggleButton.VISIBLE);
      	}
      	
      	OKButton.setVisibility(Button.VISIBLE);
          	volumeText.setVisibility(TextView.VISIBLE);
          	volumeseekbar.setVisibility(SeekBar.VISIBLE);
          	sfxvolText.setVisibility(TextView.VISIBLE);
          	sfxvolseekbar.setVisibility(SeekBar.VISIBLE);
      	
      	// SWITCHButton stays null unless a switch button was wired in onCreate.
      	if((GALAXYDEVICE || MULTITOUCHOK) && SWITCHButton!=null)
    		SWITCHButton.setVisibility(Button.VISIBLE);
      	
	  	LANGUAGEButton.setVisibility(Button.VISIBLE);
	  	gamespeedbutton.setVisibility(ToggleButton.VISIBLE);
	  	gamespeedbutton.setChecked(true);
  }
  

  /**
   * Saves the volumes to jsettings before hiding the settings widgets. Up
   * to 101 attempts are made when the file cannot be opened.
   */
  public void DismissSettings()
  {
  	Hardware.SetBrightness(0);
	boolean retry = true;
	int tries = 0;
	while(retry)
	{
		tries++;
		try
		{
	  	FileOutputStream fout = openFileOutput("jsettings", MODE_PRIVATE);
	  	DataOutputStream fdataout = new DataOutputStream(fout);
	      mSettings.writeSettingsToFile(fdataout);
	      try
		      {
		    	  // Closing the DataOutputStream also closes fout, so the second close below does
		    	  // nothing.
		    	  fdataout.close();
		      }
		      catch (IOException e)
		      {
		    	  e.printStackTrace();
		      }
	      try
          {
              fout.close();
          }
          catch (IOException e)
          {
	        e.printStackTrace();
          }
	      retry = false;
		}
		catch (FileNotFoundException e)
	  	{
		   	 	Log.e("FILE", "Can't create settings file...");
		   	    if(tries > 100)
		   		retry = false;
	  	}
	}
  	
    	CPUTextView.setVisibility(TextView.INVISIBLE);
    	AutoSaveTextView.setVisibility(TextView.INVISIBLE);
    	AutoSaveButton.setVisibility(ToggleButton.INVISIBLE);

    	if(QuickStartButton!=null)
    	{
	    	QuickStartTextView.setVisibility(TextView.INVISIBLE);
	    	QuickStartButton.setVisibility(ToggleButton.INVISIBLE);
    	}
    	
    	OKButton.setVisibility(Button.INVISIBLE);
    	volumeText.setVisibility(TextView.INVISIBLE);
    	volumeseekbar.setVisibility(SeekBar.INVISIBLE);
    	sfxvolText.setVisibility(TextView.INVISIBLE);
    	sfxvolseekbar.setVisibility(SeekBar.INVISIBLE);
    	
    	if((GALAXYDEVICE || MULTITOUCHOK) && SWITCHButton!=null)
    		SWITCHButton.setVisibility(Button.INVISIBLE);
    	
        	LANGUAGEButton.setVisibility(Button.INVISIBLE);
        	gamespeedbutton.setVisibility(ToggleButton.INVISIBLE);
    }
    
    /**
     * Initial slider positions are kept within 5..95 and set before the listeners exist, so they
     * do not write Settings back. A slider move snaps values above 90 to 100% and below 10 to 0%:
     * 93 gives full volume, 7 gives silence. Music volume reaches the player on a 0..255 scale, so
     * 70% becomes 178.
     */
    public void SetupVolumeWidgets()
    {
        volumeText = (TextView)findViewById(R.id.volumetext);
        volumeText.setText("Music Volume:"+(int)(Settings.mMusicVolume*100)+"%");
        volumeseekbar = (SeekBar) findViewById(R.id.volume);
        if(Settings.mMusicVolume > .90f)
	        	volumeseekbar.setProgress(95);
	        else if(Settings.mMusicVolume < .10f)
	        	volumeseekbar.setProgress(5);
	        else
	        	volumeseekbar.setProgress((int)(Settings.mMusicVolume*100));
        volumeseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) 
                    {
                            if(i > 90)
                                    i = 100;
                            if(i < 10)
                                    i = 0;
                            Settings.mMusicVolume = i/100.0f;
                            volumeText.setText("Music Volume:"+(int)(Settings.mMusicVolume*100)+"%");
  	                        Hardware.player.setVolume((int)(Settings.mMusicVolume*255));
                    }
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
        sfxvolText = (TextView)findViewById(R.id.sfxvolumetext);
        sfxvolText.setText("Sound FX Volume:"+(int)(Settings.mSFXVolume*100)+"%");
        sfxvolseekbar = (SeekBar) findViewById(R.id.sfxvolume);
        if(Settings.mSFXVolume > .90f)
        	sfxvolseekbar.setProgress(95);
        else if(Settings.mSFXVolume < .10f)
        	sfxvolseekbar.setProgress(5);
        else
        	sfxvolseekbar.setProgress((int)(Settings.mSFXVolume*100));
        sfxvolseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) 
                    {
                            if(i > 90)
                                    i = 100;
                            if(i < 10)
                                    i = 0;
                            Settings.mSFXVolume = i/100.0f;
                            sfxvolText.setText("Sound FX Volume:"+(int)(Settings.mSFXVolume*100)+"%");
                            
                    }
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
    }
    
    /**
     * Speed cycles 1..5 on each DOWN. Both texts are set because the ToggleButton shows textOn or
     * textOff by its state, and setChecked(true) refreshes the label. The background drawable
     * level follows the speed.
     */
    public void SetupCPUWidget()
    {
            gamespeedbutton = (ToggleButton)findViewById(R.id.gamespeedbutton);
            gamespeeddrawable = gamespeedbutton.getBackground();
            Log.i("PVEFC", "SetupCPUWidget() CPUSetting is "+CPUSetting);
            gamespeedbutton.setTextOn(GAMESPEEDTEXTS[CPUSetting-1]);
			gamespeedbutton.setTextOff(GAMESPEEDTEXTS[CPUSetting-1]);
			gamespeedbutton.setChecked(true);
            gamespeedbutton.setOnTouchListener(new ToggleButton.OnTouchListener(){
                            
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) 
                            {
                              boolean handled = true;
                              int action = motionEvent.getAction();
                              if(action == MotionEvent.ACTION_DOWN)
                              {
	                  	  		CPUSetting++;
	                  	  		if(CPUSetting > CPU_SETTING_MAX)
	                  	  			CPUSetting = 1;
	                  	  		gamespeedbutton.setTextOn(GAMESPEEDTEXTS[CPUSetting-1]);
	                  			gamespeedbutton.setTextOff(GAMESPEEDTEXTS[CPUSetting-1]);
	                  			gamespeedbutton.setChecked(true);
	                  	  		gamespeeddrawable.setLevel(CPUSetting);
	                            Log.v(MYLOGPREFIX,"CPUSetting now "+CPUSetting);
                              }
                            else
                              handled = false;

                              return handled;
                            }
            });
    }
    
    /**
     * Maps speed 1..5 to the logged FORCE FPS base time in ms: 34, 32, 30, 24, 18. Any other value
     * gets the speed 3 time.
     */
    public void SetCPUParams(int cpu)
    {
    		switch(cpu)
    		{
      		case 1:
      			PVEFCPanel.FORCE_FPS_MIN_TIME = 34;
        		break;
      		case 2:
      			PVEFCPanel.FORCE_FPS_MIN_TIME = 32;
        			break;
      		case 3:
      			PVEFCPanel.FORCE_FPS_MIN_TIME = 30;
      			break;
    			case 4:
    				PVEFCPanel.FORCE_FPS_MIN_TIME = 24;
    				break;
    			case 5:
    				PVEFCPanel.FORCE_FPS_MIN_TIME = 18;
    				break;
    			default:
    				PVEFCPanel.FORCE_FPS_MIN_TIME = 30;
    		}
            Log.i("PVEFC", "----------- CPUSetting="+CPUSetting);
    		Log.i("PVEFC", "Registered FORCE FPS base time (ms): "+PVEFCPanel.FORCE_FPS_MIN_TIME);
    }

    /**
     * Maps musicvolume H, M, L, O to 100, 70, 30, 0. A missing or unknown value counts as 100.
     */
    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
            int volval = 100;
            String vol = sharedPreferences.getString("musicvolume", "H");
            if(vol.equals("H"))
            {
                volval = 100;
            }
            else
            {
                if(vol.equals("M"))
                    {
                      volval = 70;
                    }
                else if(vol.equals("L"))
                    {
                      volval = 30;
                    }
                    else if(vol.equals("O"))
                    {
                      volval = 0;
                    }
            }
            Log.i("PVEFC", "MUSICVOLUME changed in prefs to "+volval);
    }
    
    /**
     * Rebuilds the panel link, gestures, engine, hardware and sound. Unlike newThreads, it leaves
     * the diag, VH, rotate and hide toggles as they are.
     */
    public void StartNewThreads()
    {
      Log.i("PVEFC", "GETTING NEW THREADS AT REQUEST OF PVEFCPanel");
      
      ourpanel = (PVEFCPanel)findViewById(R.id.gamescreenpanel);
        ourpanel.setParentAct(this);
        attachGestureDetector();
        
      ApplicationInfo app = getApplicationInfo();
      pathname = app.dataDir;
      
        gameThread = new GameThread(this, pathname);
        hardware = new Hardware(this);
        
        soundfx = new SFX();
        soundfx.InitSFX(this);
    }
    
    /**
     * Like StartNewThreads without fetching the panel again, and it also clears the diag, VH,
     * rotate and hide toggles.
     */
    public void newThreads()
    {
      ApplicationInfo app = getApplicationInfo();
      pathname = app.dataDir;
      gameThread = new GameThread(this, pathname);
      hardware = new Hardware(this);
      soundfx = new SFX();
      soundfx.InitSFX(this);
      
      vhon = false;
      diagon = false;
      rotateon = false;
      HidingMost = false;
    }
    
    /**
     * Unless prefs are running, this stops everything and records how the session ended. Leaving
     * from the start menu writes EMERGENCY_EXIT = DidEmergencySave and JUMP_INTO_GAME false. After
     * an emergency save it writes EXIT true and JUMP = QuickStart. Otherwise it writes EXIT true
     * and JUMP false. onCreate and onResume read these into SkipIntro and JumpIntoGame.
     */
    @Override
    protected void onPause() {
            super.onPause();
            
            Log.i("PVEFC", "onPause() called");
            
            GameThread.TransferLabel();
            
            if(mRanPrefs) {
            	Log.i("PVEFC", "*** PREFS is running so keep all threads going ***");
            }
            else
            {
	            ourpanel.closePanel();
	            
	            if(hardware != null)
	            {
	            	hardware.closedownplayer();
	            	hardware = null;
	            }
	            
	            if(gameThread != null)
	            {
	            	Log.i("PVEFC", "CLOSING DOWN gameThread");
	                gameThread.CloseDown();
	                
	                // join() is retried after interrupts, so the UI thread waits for the game
	                // thread to end before DidEmergencySave is read.
	                boolean retry = true;
	                while (retry) 
	                {
	                        try {
	                                gameThread.join();
	                                Log.i("PVEFC", "gameThread join()ed");
	                                retry = false;
	                        } catch (InterruptedException e) {
	                        }
	                }
	                
	                SharedPreferences asprefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
	        		Editor asprefsEdit = asprefs.edit();
	            
	                if(BACKED_OUTOF_STARTMENU)
	                {
	                	asprefsEdit.putBoolean(PREFS_EMERGENCY_EXIT, GameThread.DidEmergencySave);
	                	asprefsEdit.putBoolean(PREFS_JUMP_INTO_GAME, false);
	
	                }
	            	else if(GameThread.DidEmergencySave)
	        		{
	            		asprefsEdit.putBoolean(PREFS_EMERGENCY_EXIT, true);
	
	                	//else return to start menu
	            		if(QuickStart)
	            			asprefsEdit.putBoolean(PREFS_JUMP_INTO_GAME, true);
	            		else
	            			asprefsEdit.putBoolean(PREFS_JUMP_INTO_GAME, false);
	        		}
	        		else
	        		{
	                asprefsEdit.putBoolean(PREFS_EMERGENCY_EXIT, true);
	                asprefsEdit.putBoolean(PREFS_JUMP_INTO_GAME, false);
	
	        		}
	        		asprefsEdit.commit();
	        		
	        		if(Hardware.LOGGING)
	        		{
	        			Log.v("PVEFC", "GameThread did emergency save flag is "+GameThread.DidEmergencySave);
	        		}
	                gameThread = null;
	            }
	            else
	            {
	            	Log.i("PVEFC", "gameThread is null SO NOT CLOSING DOWN");
	            }
	            
	            GameThread.pecvoy_inited = false;
            }
    }
            
 
    /**
     * Rebuilds whatever onPause dropped: the panel, the game thread, and the hardware together
     * with sound.
     */
    @Override
    protected void onResume() {
            super.onResume();
            
            Log.i("PVEFC", "onResume() called");
            
            WANT_TO_DISPATCH = false;
            
            if(ourpanel == null)
            {
            	if(Hardware.LOGGING)
            		Log.i("PVEFC", "onResume() panel is null so getting new one");
            	
		         ourpanel = (PVEFCPanel)findViewById(R.id.gamescreenpanel);
		         ourpanel.setParentAct(this);
            }
            
            // Applies the hidden-buttons start option. STATE_KEYB stays true until a SELECT, K or KEYB
            // key-up, so later resumes skip this block until then.
            if(!CustKey.TOUCHSCREENBUTTONSATSTART && !STATE_KEYB)
    		{
	            STATE_KEYB = true;
	            HidingMost = !HidingMost;
	            if(HidingMost)
	            {
	              AButton.setVisibility(View.INVISIBLE);
	              BButton.setVisibility(View.INVISIBLE);
	              LButton.setVisibility(View.INVISIBLE);
	              DPADButton.setVisibility(View.INVISIBLE);
	            }
	            else
	            {
	                if(AButtonVis)
	                	AButton.setVisibility(View.VISIBLE);
	                else
	                	AButton.setVisibility(View.INVISIBLE);
	                if(BButtonVis)
	                	BButton.setVisibility(View.VISIBLE);
	                else
	                	BButton.setVisibility(View.INVISIBLE);
	                if(LButtonVis)
	                	LButton.setVisibility(View.VISIBLE);
	                else
	                	LButton.setVisibility(View.INVISIBLE);
	                
	                if(DPADButtonVis)
	                	DPADButton.setVisibility(View.VISIBLE);
	                else
	                	DPADButton.setVisibility(View.INVISIBLE);
	            }
    		}
            
            mConfig = getSharedPreferences(SHARED_PREFS_NAME,MODE_PRIVATE);
            
	        SkipIntro = mConfig.getBoolean(PREFS_EMERGENCY_EXIT, false);
	        if(Hardware.LOGGING)
	        {
	            if(SkipIntro)
	                    Log.v(MYLOGPREFIX, "EmergencyExit flag is true");
	            else
	                    Log.v(MYLOGPREFIX, "EmergencyExit flag is false");
	        }
	        
	        JumpIntoGame = mConfig.getBoolean(PREFS_JUMP_INTO_GAME, false);
	        if(JumpIntoGame)
	            Log.v(MYLOGPREFIX, "Jump to game flag is true");
	        else
	            Log.v(MYLOGPREFIX, "Jump to game flag is false");
	        BACKED_OUTOF_STARTMENU = false;
			
	    		AutoSave = mConfig.getBoolean(PREFS_AUTO_SAVE, true);  //SET DEFAULT AUTOSAVE TO ON!!!
	    		AutoSaveButton.setChecked(AutoSave);
	    	    Log.i("PVEFC", "onResume(), AutoSave is "+AutoSave);
	    	    
	      	if(QuickStartButton!= null)
		    {
  		        QuickStart = mConfig.getBoolean(PREFS_QUICK_START, false);
	    		QuickStartButton.setChecked(QuickStart);
	    		Log.i("PVEFC", "onResume(), QuickStart is "+QuickStart);
	      }
	      	
	      if(gameThread == null)
	      {
	    	  if(Hardware.LOGGING)
	    	  	Log.i("PVEFC", "onResume() gameThread is null so getting new one");

	    	  ApplicationInfo app = getApplicationInfo();
			  pathname = app.dataDir;
			  gameThread = new GameThread(this, pathname);
	      }
	      
	      if(hardware == null)
	      {
	    	  if(Hardware.LOGGING)
	    	  	Log.i("PVEFC", "onResume() hardware is null so getting new one");

	    	  hardware = new Hardware(this);
	          
	          soundfx = new SFX();
	    	  	soundfx.InitSFX(this);
	    	  	
	    	  	ourpanel.WAKEsurface();
	      }
	      
	    Hardware.mInvincibleOn = false;
	    Hardware.mEasterEggInvincibleCntr = 0;
	    
	    // Stored speeds above CPU_SETTING_MAX fall back to 3. GAMESPEEDTEXTS is indexed
	    // CPUSetting-1, so values 1..5 are expected.
	    CPUSetting = mConfig.getInt(PREFS_CPU_SETTING, CPU_SETTING_DEFAULT);  //set to CPU_SETTING_DEFAULT 3 (normal) if no prefs
		if(CPUSetting > CPU_SETTING_MAX)
			CPUSetting = CPU_SETTING_DEFAULT;

		if(gamespeedbutton != null)
		{
			gamespeedbutton.setTextOn(GAMESPEEDTEXTS[CPUSetting-1]);
			gamespeedbutton.setTextOff(GAMESPEEDTEXTS[CPUSetting-1]);
			gamespeedbutton.setChecked(true);
			gamespeeddrawable.setLevel(CPUSetting);
		}
                
    		SetCPUParams(CPUSetting);
    		
    		if(mSettings != null)
            {
            	if(volumeseekbar != null)
            		volumeseekbar.setProgress((int)(Settings.mMusicVolume*100));
            	if(sfxvolseekbar != null)
            		sfxvolseekbar.setProgress((int)(Settings.mSFXVolume*100));
            }
    		else
    		{
    			Log.i("PVEFC", "*** Settings object null??? ***");
    		}
    }

		@Override
		protected void onDestroy() {
			super.onDestroy();
			
			Log.i("PVEFC", "onDestroy() called");
			
			hardware = null;
	        ourpanel = null;
	        gameThread = null;
      }

      
      /**
       * Lets one event held in dispatchTouchEvent continue. notify() must be called while owning
       * the same monitor the wait uses, hence synchronized on this.
       */
      public void AllowRequest()
    {
                  synchronized(this)
                  {
                notify();
          }
    }
      
    /**
     * Runs on the UI thread for every touch before any view sees it. The activity monitor is held
     * for the whole call. wait() releases it so AllowRequest() can enter and notify, and the UI
     * thread stays blocked until then.
     */
    @Override
  	public boolean dispatchTouchEvent(MotionEvent ev) 
    {
  		int actionType=ev.getAction();
  		synchronized(this)
  		{
  			// Raised before any wait and lowered just before the event is handed to the views.
  			WANT_TO_DISPATCH = true;
  			boolean handled;
  			try
  			{
  				// anything but a plain down/up waits until AllowRequest() releases it
  				if((actionType != MotionEvent.ACTION_UP) && (actionType != MotionEvent.ACTION_DOWN))
  				{
  					wait();
  				}

  				int num = ev.getPointerCount();  
  				int actionCode = actionType & MotionEvent.ACTION_MASK;

  				int[] loc = new int[2];
  				NEWVHDIAGFrame.getLocationOnScreen(loc);
  				vhdiagleft = loc[0];
  				vhdiagtop = loc[1];
  				// DPADIMGButton is assigned only in SetupImgDpad, which has to have run before the
  				// first touch reaches this point.
  				DPADIMGButton.getLocationOnScreen(loc);
  				dpadleft = loc[0];
  				dpadtop = loc[1];
  		
  				if(!DPAD_MEASURED)
  					measureDpad();
  				
  				// Only with two or more fingers down. The pad finger is taken to be pointer id 0
  				// or 1, whichever the VH/diag strip does not own. With no strip finger (id -1) it
  				// is 0. Higher pointer ids are not looked at.
  				if(num > 1)
  				{
  					int DPAD_POINTER_ID;
  					if(VHDIAG_POINTER_ID == 0)
  						DPAD_POINTER_ID = 1;
  					else
  						DPAD_POINTER_ID = 0;
  			      int DPAD_POINTER_INDEX = ev.findPointerIndex(DPAD_POINTER_ID);
  	
  						// Accept zone: up to DPAD_MIN past the pad's right edge, and DPAD_MIN
  						// above and below it. No left-edge test is made.
  						int dpadr = DPADButton.getWidth()+DPAD_MIN;
  						int dpadb = dpadtop+DPADButton.getHeight();
  	            		// Event coordinates are window-relative and are compared with
  	            		// getLocationOnScreen values. The two agree while the window is fullscreen
  	            		// and untitled, as onCreate sets it up.
  	            		int x = (int)ev.getX(DPAD_POINTER_INDEX);
  	            		int y = (int)ev.getY(DPAD_POINTER_INDEX);
  	            		int windowx = x;
  	            		int windowy = y;
  						// From here x and y are pad-local, matching dpadctrX and dpadctrY.
  						x -= dpadleft;
  						y -= dpadtop;
  					  
  						if((windowx > dpadleft+dpadr) || (windowy < dpadtop-DPAD_MIN) || (windowy > DPAD_MIN+dpadb))
  							;
  						else
  						{
  							// POINTER_DOWN and POINTER_UP are a further finger arriving or
  							// leaving. Every other action code, MOVE included, updates the pad
  							// position.
  							switch(actionCode)
  							{
  							case MotionEvent.ACTION_POINTER_DOWN:
  								setDpadPoint(x,y);
  								break;
  							case MotionEvent.ACTION_POINTER_UP:
  								upDpad(x,y);
  								break;
  							default:
  								moveDpadPoint(x,y);
  							}
  						}
  				}
  				
  				WANT_TO_DISPATCH = false;
  				// The views still receive every event, so the single-finger listeners run after
  				// this multi-finger pass.
  				handled = super.dispatchTouchEvent(ev);
  			}
  			catch(InterruptedException e)
  			{
  				e.printStackTrace();
  				handled = false;
  			}
  		    return handled;
  	  }
    }
    
  	/**
  	 * Only touches that no view consumed reach the activity, so gestures are detected on unclaimed
  	 * screen areas.
  	 */
  	@Override
      public boolean onTouchEvent(MotionEvent event)
  	{
  		if(mGestures != null)
  		{
  			return mGestures.onTouchEvent(event);
  		}
  		else
  		{
            return super.onTouchEvent(event);
        }
            
    }
    
    /**
     * Makes sure the named file exists. An existing file is only opened and closed. A missing one
     * is written as 768 bytes, all zero except the three header bytes of savestate.sav. Gives up
     * after more than 10 failed tries.
     */
    public void CreateSaveFile(String filename)
    {
       	boolean retry = true;
       	int tries = 0;
       	while(retry)
       	{
       		tries++;
			try {
				fin = openFileInput(filename);
                retry = false;
			} 
       		catch (FileNotFoundException e) 
            {
       			if(createbuffer == null)
                {
                      	createbuffer = new byte[768];
                      	for(int i = 0; i < 768; i++)
                      		createbuffer[i] = 0;
                    }
                    if(filename.equals("savestate.sav"))//set magic bytes for the regular save
                    {
                      	createbuffer[0] = 68;
                      	createbuffer[1] = 85;
                      	createbuffer[2] = 77;
                    }
                    else
                    {
                      	// The buffer is shared between calls, so the header bytes are zeroed here.
                      	// Otherwise a file created after savestate.sav would start with its
                      	// header.
                      	createbuffer[0] = 0;
                      	createbuffer[1] = 0;
                      	createbuffer[2] = 0;
                    }

                    try {
                            fout = openFileOutput(filename, MODE_PRIVATE);
                            DataOutputStream fdataout = new DataOutputStream(fout);
                            try {
                                    fdataout.write(createbuffer);
                            } catch (IOException e1) {
                                    e1.printStackTrace();
                            }
                            try
                            {
                                  fdataout.close();
                                  retry = false;
                            }
                            catch (IOException e1)
                            {
                                  e1.printStackTrace();
                                  if(tries > 10)
                                	  retry = false;
                            }
                    } 
                    catch (FileNotFoundException e1) 
                    {
                    	Log.e("FILE", "Can't create file:"+filename);
                    	if(tries > 10)
                      	  retry = false;
                    }
            }
       	}
    			if(fin != null)
    			{
	    			try
	                {
	                      fin.close();
	                }
	                catch (IOException e)
	                {
	                      e.printStackTrace();
	                }
    			}
    }

    /**
     * Loads jsettings into a fresh Settings. If the file is missing, the new object's defaults are
     * written and the loop opens the file again, so the defaults are then read back. Creation
     * gives up after more than 100 failures, leaving the defaults in memory.
     */
    public void CreateSettingsFile()
    {
    		mSettings = new Settings();
    		
    		FileInputStream fin = null;
    		boolean retry = true;
    		int tries = 0;
    		while(retry)
    		{
    			tries++;
    			try {
    				fin = openFileInput("jsettings");
    				retry = false;
    			}
    			catch (FileNotFoundException e) 
    			{

    				try
    				{
	    			    FileOutputStream fout = openFileOutput("jsettings", MODE_PRIVATE);
	    			    DataOutputStream fdataout = new DataOutputStream(fout);
	    			    mSettings.writeSettingsToFile(fdataout);
	                    try
	                    {
	                    	  fdataout.close();
	                    }
	                    catch (IOException e2)
	                    {
	                    	  e2.printStackTrace();
	                    }
    				}
    				catch (FileNotFoundException e1)
    				{
    				   	 	Log.e("FILE", "Can't create settings file...");
    				   	    if(tries > 100)
    				   		retry = false;
    				}
    			}
    		}

    		if(fin != null)
    		{
    			DataInputStream settingsInStream = new DataInputStream(fin);
    			mSettings.readSettingsFromFile(settingsInStream);
 	    			
 	    			try
 	                {
 	                      settingsInStream.close();
 	                }
 	                catch (IOException e)
 	                {
 	                      e.printStackTrace();
 	                }
 	                
 	                try
 	                {
 	                	  fin.close();
 	                }
 	                catch (IOException e)
 	                {
 	                	  e.printStackTrace();
 	                }
    		}
    }
  	
  	/**
  	 * Raises or lowers the strip. Nothing happens if NEWVHDIAGISUP already matches the request, so
  	 * repeated calls do not restart the animation. Both animations are shared statics, so
  	 * setDuration changes them for every caller. They exist only when MULTITOUCHOK was true in
  	 * onCreate.
  	 */
  	public static void setCoolButtonAnim(View panel, boolean up, int speed)
  	{
	  		if((up && NEWVHDIAGISUP) || (!up && !NEWVHDIAGISUP))
	  			;  //already in the requested position
	  		else
	  		{
	  			panel.clearAnimation();
	  			
			  if(up)
			  {
				  VHDIAGanimup.setDuration(speed);
			    panel.setAnimation(VHDIAGanimup);
			    panel.startAnimation(VHDIAGanimup);
			    NEWVHDIAGISUP = true;
			  }
			  else
			  {
				  VHDIAGanimdown.setDuration(speed);
			    panel.setAnimation(VHDIAGanimdown);
			    panel.startAnimation(VHDIAGanimdown);
			    NEWVHDIAGISUP = false;
			  }
	  		}  
	  			
	    }
  	
  	public static int lastvhx;
  	public static int lastvhy;
  	/**
  	 * In pixels. Strip moves at or under this on both axes are ignored.
  	 */
  	public static final int MIN_VHDIAG_MOVE = 10;
  	public static final boolean THROWOUT_SMALLER_VHDIAG_MOVES = true;
  	public static Animation VHDIAGanimup;
  	public static Animation VHDIAGanimdown;
  	
  	/**
  	 * Matches the strip's initial full height. setCoolButtonAnim keeps it in step with the
  	 * animations.
  	 */
  	public static boolean NEWVHDIAGISUP = true;
  	public static boolean NEWVHDIAGgodown;
  	public static boolean NEWVHDIAGgoup;
  	private static Bitmap NEWVHDIAGnormalbit;
	private static Bitmap NEWVHDIAGmenubit;
	public static boolean VHDIAGPRESSED = false;
	/**
	 * -1 means no finger owns the strip.
	 */
	public static int VHDIAG_POINTER_ID = INVALID_POINTER_ID;
	
  	/**
  	 * Touch handling for the VH/diag strip of control scheme 1. The first finger on the strip owns
  	 * it through VHDIAG_POINTER_ID. A second finger on the pad is then read by dispatchTouchEvent.
  	 */
  	public void SetupVHDIAG()
  	{
	    NEWVHDIAGFrame = (FrameLayout) findViewById(R.id.newvhdiagframe);
	    
	    int[] loc = new int[2];
	    NEWVHDIAGFrame.getLocationOnScreen(loc);
	    vhdiagleft = loc[0];
	    vhdiagtop = loc[1];
	    
	    lastvhx = 0;
	    lastvhy = 0;
	  	NEWVHDIAGFrame.setOnTouchListener(new ImageView.OnTouchListener(){
	        
	        public boolean onTouch(View view, MotionEvent motionEvent) {
	    				int count = motionEvent.getPointerCount();
	    					int action = motionEvent.getAction();
	    					// Masking strips the pointer index, so ACTION_POINTER_UP matches
	    					// whichever finger lifts.
	    					switch(action & MotionEvent.ACTION_MASK) 
	    					{
	                        case MotionEvent.ACTION_DOWN:
	                        {
	                        	int gx = (int)motionEvent.getX();
	                		  	int gy = (int)motionEvent.getY();
	                			if(Hardware.mMenuOn)
	                				;
                			  	else
                			  		setCoolButtonAnim(NEWVHDIAGButton, BUTTON_UP, BUTTON_ANIM_FAST);
	                		  	VHDIAGPRESSED = true;
	                		  	setVHDIAGPoint(gx,gy);
	                			// The first finger of a gesture is always index 0, and its id
	                			// identifies the strip's finger in later moves.
	                			VHDIAG_POINTER_ID = motionEvent.getPointerId(0);
	                			lastvhx = gx;
	                			lastvhy = gy;
	                            break;
	                        }
	                        case MotionEvent.ACTION_UP:
	                        	VHDIAGPRESSED = false;
	                        	upVHDIAG(lastvhx, lastvhy);

	                			if(Hardware.mMenuOn)
	                				;
                			  	else
                			  		setCoolButtonAnim(NEWVHDIAGButton, BUTTON_DOWN, BUTTON_ANIM_SLOW);
	                        	
		                        Hardware.ClearDpad();
		                        
		                        VHDIAG_POINTER_ID = INVALID_POINTER_ID;
	                            break;
	                        case MotionEvent.ACTION_MOVE:
	                        	// A move with no owning finger, as after CANCEL, is handled like a
	                        	// release: modes are cleared, the strip is lowered outside menus,
	                        	// and the pad is cleared.
	                        	if(VHDIAG_POINTER_ID == INVALID_POINTER_ID)
	                        	{
	               		  		VHDIAGPRESSED = false;
	               		  		upVHDIAG(lastvhx, lastvhy);

	                			if(Hardware.mMenuOn)
	                				;
                			  	else
                			  		setCoolButtonAnim(NEWVHDIAGButton, BUTTON_DOWN, BUTTON_ANIM_SLOW);
	                        	
		                        Hardware.ClearDpad();
	                        	}
	                        	else
	                        	{
		        					int pointerIndex = motionEvent.findPointerIndex(VHDIAG_POINTER_ID);
		        	        		int gx = (int)motionEvent.getX(pointerIndex);
		        		        	int gy = (int)motionEvent.getY(pointerIndex);
		        		        	// lastvhx and lastvhy advance only when a move is accepted, so
		        		        	// small steps add up. Three 4 px moves reach 12 px, and the
		        		        	// third one is taken. A change of more than MIN_VHDIAG_MOVE on
		        		        	// either axis is enough.
		        		        	int deltax = gx - lastvhx;
		        		        	int deltay = gy - lastvhy;
		        		        	
		        		        	// throw out small moves
		        		        	if((deltax > MIN_VHDIAG_MOVE || deltax < -MIN_VHDIAG_MOVE) ||
		        		        			(deltay > MIN_VHDIAG_MOVE || deltay < -MIN_VHDIAG_MOVE))
		        		        	{
		        					  	lastvhx = gx;
		        	                	lastvhy = gy;
		        	                	moveVHDIAGPoint(gx,gy);
		        		        	}
	                        	}
	                            break;
	                        // CANCEL only forgets the owning finger. The flags stay as they are
	                        // until a later MOVE takes the release path above.
	                        case MotionEvent.ACTION_CANCEL:
	                        	VHDIAG_POINTER_ID = INVALID_POINTER_ID;
	                        	break;
	    					case MotionEvent.ACTION_POINTER_UP:
	    					{
	                	        // Index of the finger that lifted. Only the strip's own finger
	                	        // releases the strip.
	                	        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	                	        final int pointerId = motionEvent.getPointerId(pointerIndex);
	                	        if(pointerId == VHDIAG_POINTER_ID)
	                	        {
			                        VHDIAGPRESSED = false;
			                        upVHDIAG(lastvhx, lastvhy);
				                	  	if(Hardware.mMenuOn)
				                			;
    		                			  	else
    		                			  		setCoolButtonAnim(NEWVHDIAGButton, BUTTON_DOWN, BUTTON_ANIM_SLOW);
			                        	Hardware.ClearDpad();
			                        	
			                        	VHDIAG_POINTER_ID = INVALID_POINTER_ID;
	                	        }
	    						break;
	    					}
	    					default:
	    						break;
	                	  }
	                // multi-touch events are left for the dpad handling in dispatchTouchEvent
	                return count <= 1;
	        }
	  	});
  	}

  	/**
  	 * The strip is split into quarters by its width. Example width 200: x under 50 is dash, 50..99
  	 * VH, 100..149 diagonal, 150 and up rotate. In menus only the rotate quarter reacts, pressing
  	 * button 3 without changing the pad image.
  	 */
  	public void setVHDIAGPoint(int x, int y)
    {
    	vhdiagtouchx = x;
    	vhdiagtouchy = y;

            if(Hardware.mMenuOn)
            {
            	vhdiagctrX = NEWVHDIAGButton.getWidth()>>1;  //div 2
                vhdiagqtrX = NEWVHDIAGButton.getWidth()>>2;  //div 4
                
                if(vhdiagtouchx >= vhdiagctrX+vhdiagqtrX)
                { 
            				rotateon = true;
                        Hardware.SetButton(Hardware.DS_Y_BUTTON, true);
                }
            }
            else
            {
              vhdiagctrX = NEWVHDIAGButton.getWidth()>>1;  //div 2
              vhdiagqtrX = NEWVHDIAGButton.getWidth()>>2;  //div 4
              
              // Quarters are measured from the strip's own left edge. Halving and quartering by
              // shift truncate on odd widths: 201 gives 100 and 50.
              if(vhdiagtouchx < vhdiagqtrX)  //dash
              {
            	  	Hardware.mDashOn = true;
              		  DPADButton.setImageBitmap(DPADbit);
    					DPADButton.setBackgroundResource(DASHPADRESID);
              }
              else
              {
	              if(vhdiagtouchx < vhdiagctrX)
	              {
	                      vhon = true;
	                      DPADButton.setImageBitmap(DPADVHbit);
	              }
	              else if(vhdiagtouchx < vhdiagctrX+vhdiagqtrX)
	              {
	                      diagon = true;
	                      DPADButton.setImageBitmap(DPADDIAGbit);
	              }
	              else
	              {
	                              rotateon = true;
	                              DPADButton.setImageBitmap(DPADROTATEbit);
	                      Hardware.SetButton(Hardware.DS_Y_BUTTON, true);
	              }
              }
            }
        }

        /**
         * Releases whatever the strip turned on. In menus, a release that ends rotate returns
         * early and leaves dash and the menu pad image untouched.
         */
        public void upVHDIAG(int x, int y)
        {
        	 diagon = false;
               vhon = false;
               
               if(rotateon)
               {
                       rotateon = false;
               	 		Hardware.SetButton(Hardware.DS_Y_BUTTON, false);  
               		
               	 		if(Hardware.mMenuOn)
               	 			return;
               }
               
               Hardware.mDashOn = false;
               DPADButton.setBackgroundResource(0);
       		if(!Hardware.mMenuOn)
       			DPADButton.setImageBitmap(DPADbit);
        }

        /**
         * Same quarters as setVHDIAGPoint, applied while sliding. Each zone clears the other
         * modes, and leaving rotate releases button 3. Entering rotate presses button 3 only if it
         * is not already on, so repeated moves in that quarter send a single press. In menus only
         * the position is recorded.
         */
        public void moveVHDIAGPoint(int x, int y)
        {
              vhdiagtouchx = x;
              vhdiagtouchy = y;
              if(!Hardware.mMenuOn)
              {
            	  	vhdiagctrX = NEWVHDIAGButton.getWidth()>>1;  //div 2
                    vhdiagqtrX = NEWVHDIAGButton.getWidth()>>2;  //div 4
                    
                    	if(vhdiagtouchx < vhdiagqtrX)  //dash
                    	{
                            diagon = false;
                   		vhon = false;
                    		if(rotateon)
                            {
                  				rotateon = false;
                            	Hardware.SetButton(Hardware.DS_Y_BUTTON, false);
                            }
                    		Hardware.mDashOn = true;
                    		DPADButton.setImageBitmap(DPADbit);
    	    				DPADButton.setBackgroundResource(DASHPADRESID);
              	}
                    	else if(vhdiagtouchx < vhdiagctrX)
              {
                    vhon = true;
                            diagon = false;
                  if(rotateon)
                        {
                          rotateon = false;
                          Hardware.SetButton(Hardware.DS_Y_BUTTON, false);  
                        }
                    	Hardware.mDashOn = false;
	    				DPADButton.setBackgroundResource(0);
                    DPADButton.setImageBitmap(DPADVHbit);
              }
              else if(vhdiagtouchx < vhdiagctrX+vhdiagqtrX)
              {
                            diagon = true;
                    vhon = false;
                if(rotateon)
                        {
                          rotateon = false;
                          Hardware.SetButton(Hardware.DS_Y_BUTTON, false);  
                        }
                    	Hardware.mDashOn = false;
	    				DPADButton.setBackgroundResource(0);
                    DPADButton.setImageBitmap(DPADDIAGbit);
              }
              else
              {
                            vhon = false;
                    diagon = false;
                if(!rotateon)
                    {
                                  rotateon = true;
                                  DPADButton.setImageBitmap(DPADROTATEbit);
                          Hardware.SetButton(Hardware.DS_Y_BUTTON, true);
                    }
                    	Hardware.mDashOn = false;
	    				DPADButton.setBackgroundResource(0);
              }
                    }
        }  //end movevhdiagpoint

    /**
     * Wires the pad image and sets the scroll band. Until this runs both bounds are 0, so no x
     * satisfies left < x < right, and menu scrolling and fling-to-dash never fire.
     */
    public void SetupImgDpad()
    {
    	DPADIMGButton = (ImageView)findViewById(R.id.dpadimg_button);
    	DPAD_MEASURED = false;
    	measureDpad();
    	
    	// The scroll and fling band lies DPAD_MIN inside the inner edges of the two side button
    	// columns.
    	mScrollBoundLeft = findViewById(R.id.leftsidebuttons).getRight()+DPAD_MIN;
    	if(Hardware.LOGGING)
    		Log.i("PVEFC", "VALID SCROLL LEFT BOUNDARY="+mScrollBoundLeft);
    	mScrollBoundRight = findViewById(R.id.rightsidebuttons).getLeft()-DPAD_MIN;
    	if(Hardware.LOGGING)
    		Log.i("PVEFC", "VALID SCROLL RIGHT BOUNDARY="+mScrollBoundRight);
    	
    	quad = Hardware.QUAD_NONE;
    	last_quad = Hardware.QUAD_NONE;
    	DPADIMGButton.setOnTouchListener(new ImageView.OnTouchListener(){
    		
    		public boolean onTouch(View view, MotionEvent motionEvent)
    		{
    			boolean handled = true;
    			int action = motionEvent.getAction();
    			int gx = (int)motionEvent.getX();
    			int gy = (int)motionEvent.getY();
    			
    			if(!DPAD_MEASURED)
    				measureDpad();
    			
    			if(action == MotionEvent.ACTION_DOWN)
    			{
    				setDpadPoint(gx,gy);
    			}
    			else if(action == MotionEvent.ACTION_UP)
    			{
    				// While the strip is in use, lifting the pad finger leaves Hardware.mDashOn as
    				// the strip set it; only the background is cleared.
    				if(!USING_MULTI)
    					Hardware.mDashOn = false;
    				DPADButton.setBackgroundResource(0);
    				upDpad(gx,gy);
    				Hardware.ClearDpad();
    				// The post-increment is compared against 2, so a collection runs on every
    				// fourth release (counter 0, 1, 2, 3, then reset).
    				if(sDpadUpGcCounter++ > DPAD_UP_GC_THRESHHOLD)
    				{
    					sDpadUpGcCounter = 0;
    					System.gc();
    				}
    			}
    			else if(action == MotionEvent.ACTION_MOVE)
    			{
    				moveDpadPoint(gx,gy);
    				// Sleeps the UI thread 30 ms on each move, which limits how often pad moves
    				// are processed.
    				SystemClock.sleep(30);
    			}
    			else
    				handled = false;
    			
    			return handled;
    		}
    	});
    	
    	// Cleared again so the first touch measures again. The scroll bounds above keep the
    	// DPAD_MIN measured here.
    	DPAD_MEASURED = false;
    }
  	
  	/**
  	 * A release always uses the eight-way rules, whatever mode is on. It releases the quad last
  	 * reported, not the one under the finger now.
  	 */
  	public void upDpad(int x, int y)
    {
            dpadtouchx = x;
            dpadtouchy = y;
            if(Hardware.LOGGING)
            	Log.v("upDPAD", "x="+x+" y="+y);

            determineDpadDirection();
            Hardware.QuadUp(last_quad);
            last_quad = quad;
    }
                               
  	/**
  	 * Touch down picks the rule set from the current mode: diagonal only, cardinal only, or the
  	 * full eight-way pad.
  	 */
  	public void setDpadPoint(int x, int y)
    {
            dpadtouchx = x;
            dpadtouchy = y;
            if(Hardware.LOGGING)
            	Log.v("setDPAD", "x="+x+" y="+y);

            if(diagon)
                    determineDiagDirection();
            else if(vhon)
                    determineVHDirection();
            else
                    determineDpadDirection();  //default dpad
            Hardware.SetQuad(quad);
            last_quad = quad;
    }
          
  	/**
  	 * Moves always use the eight-way rules. A move is reported only in the default mode and only
  	 * when the direction changes. In diagonal or VH mode, the direction chosen on touch down holds
  	 * for the whole drag.
  	 */
  	public void moveDpadPoint(int x, int y)
    {
            dpadtouchx = x;
            dpadtouchy = y;
            if(Hardware.LOGGING)
            	Log.v("moveDPAD", "x="+x+" y="+y);

            determineDpadDirection();
            if(!diagon && !vhon)
            	if(last_quad != quad)
            		Hardware.ChangeQuad(quad, last_quad);
            last_quad = quad;
    }  
    
  	/**
  	 * Diagonal-only mode: the result is 2, 4, 6, 8 or centre. The touch must be more than DPAD_MIN
  	 * past the centre on both axes. A touch straight above, below or beside the centre gives 0,
  	 * never a cardinal direction.
  	 */
  	public void determineDiagDirection()
    {
    		int buffer = DPAD_MIN;
                
            // Below the centre band, right gives down-right (4) and left gives down-left (6).
            if(dpadtouchy > dpadctrY+buffer)
            {
                    if(dpadtouchx > dpadctrX+buffer)
                    	quad = Hardware.QUAD_DOWNRIGHT;
                    else if(dpadtouchx < dpadctrX-buffer)
                    	quad = Hardware.QUAD_DOWNLEFT;
                    else  //dpad center
                    	quad = Hardware.QUAD_NONE;
            }
            else if(dpadtouchy < dpadctrY-buffer)
            {
                    // Above the centre band, right gives up-right (2) and left gives up-left (8).
                    if(dpadtouchx > dpadctrX+buffer)
                            quad = Hardware.QUAD_UPRIGHT;
                    else if(dpadtouchx < dpadctrX-buffer)
                            quad = Hardware.QUAD_UPLEFT;
                    else  //dpad center
                    	quad = Hardware.QUAD_NONE;
            }
            else
            {
                    quad = Hardware.QUAD_NONE;  //dpad center
            }
    }
              
  	/**
  	 * Cardinal-only mode. The pad is read as a cross of two bands, each 2*buffer wide, around a
  	 * centre moved left by mdpi_tweakx and up by mdpi_tweaky. Example: width 160 gives
  	 * DPAD_MIN_OLD 20 and buffer 30, so each band spans centre ±30. Outside both bands, for
  	 * example in a corner, the result is 0.
  	 */
  	public void determineVHDirection()
    {
            int ybufferlow, ybufferhi, xbufferlow, xbufferhi;
            int buffer = (int)(DPAD_MIN_OLD*1.5f); 
            ybufferlow = dpadctrY-mdpi_tweaky-buffer; 
            ybufferhi = dpadctrY-mdpi_tweaky+buffer;
              
            // On handheld layouts, the start and continue menus use a column from the pad's left
            // edge to 4*DPAD_MIN instead of the centred one. Width 160 gives 0..100.
            if((Hardware.mStartMenuOn || Hardware.mContinueMenuOn) && !GALAXYDEVICE)
            {
              xbufferlow = 0;
              xbufferhi = (DPAD_MIN<<2);
            }   
            else
            {
              xbufferlow = dpadctrX-mdpi_tweakx-buffer; 
              xbufferhi = dpadctrX-mdpi_tweakx+buffer;
            }
            
            // All comparisons are strict, so a touch exactly on a band edge is centre.
            if((dpadtouchy > ybufferhi) && (dpadtouchx < xbufferhi) && (dpadtouchx > xbufferlow))
            {
              quad = Hardware.QUAD_DOWN;       //down
            }
            else if((dpadtouchy < ybufferlow) && (dpadtouchx < xbufferhi) && (dpadtouchx > xbufferlow))   
            {
                    quad = Hardware.QUAD_UP;       //up
            }
            else if((dpadtouchx > xbufferhi) && (dpadtouchy < ybufferhi) && (dpadtouchy > ybufferlow))
            {
                    quad = Hardware.QUAD_RIGHT;       //right
            }
            else if((dpadtouchx < xbufferlow) && (dpadtouchy < ybufferhi) && (dpadtouchy > ybufferlow))
            {
                    quad = Hardware.QUAD_LEFT;       //left
            }
            else
            {
            	 		quad = Hardware.QUAD_NONE;  //dpad center
            }
    }
  	
  	public void determineDpadDirection()
    {
        // Offsets from the pad centre in pad-local pixels. y grows downward, so dy > 0 means the
        // touch is below the centre.
        int dx = dpadtouchx - dpadctrX;
        int dy = dpadtouchy - dpadctrY;
        
        quad = Hardware.QUAD_NONE;
        
        // The centre is a square dead zone. Example: width 160 gives DPAD_MIN 25, so |dx| and |dy|
        // both up to 24 count as centre. If only one axis is inside the band, the touch snaps
        // straight to the cardinal direction on the other axis.
        if((dx < DPAD_MIN) && (dx > -DPAD_MIN) && (dy < DPAD_MIN) && (dy > -DPAD_MIN)) // DPAD center
        {
        		if(Hardware.LOGGING)
        			Log.i("detDPAD", "touch center of DPAD, so ClearDpad()");
        		quad =Hardware.QUAD_NONE;
        }
        else if((dx < DPAD_MIN) && (dx > -DPAD_MIN))  //near vertical
        {
        		if(Hardware.LOGGING)
        			Log.i("detDPAD", "near vertical");
            if(dy > 0)
            {
              // close to bottom
            	  quad = Hardware.QUAD_DOWN;
            }
            else
            {
              // close to top
            	  quad = Hardware.QUAD_UP;
            }
        }
        else if ((dy < DPAD_MIN) && (dy > -DPAD_MIN))  //near horizontal
        {
        	if(Hardware.LOGGING)
        		Log.i("detDPAD", "near horizontal");
            if(dx > 0)
            {
              // close to right
            	    quad = Hardware.QUAD_RIGHT;
            }
            else
            {
              // close to left
            	quad = Hardware.QUAD_LEFT;
            }
        }
        else 
        {
            // slope as 8-bit fixed point
            int slope = (dx << 8) / dy;
            
            // Here |dx| and |dy| are both at least DPAD_MIN, so dy is never zero while DPAD_MIN is
            // 1 or more. slope is dx/dy scaled by 256. Example: dx 30, dy 60 gives 7680/60 = 128,
            // which is 0.5. Together with the side given by dx, its sign tells whether the touch
            // is above or below the centre.
            if (dx > 0) 
            {
            	// Right half. A positive slope means dy > 0, below the centre, so the result is 5,
            	// 4 or 3. A negative slope means above the centre, so the result is 1, 2 or 3.
            	if(Hardware.LOGGING)
            		Log.i("detDPAD", "RIGHT HALF of DPAD");
                // right half
                if (slope > 0) 
                {
                    // Below and to the right. |dx| under 0.4*|dy| is mostly down (5), under
                    // 2.4*|dy| is down-right (4), and anything wider is right (3). The dx 30, dy
                    // 60 example gives 128, so it lands on 4.
                    if (slope < POINTFOURFIXED) 
                    {
                      quad = Hardware.QUAD_DOWN;
                    }
                    else if (slope < TWOPOINTFOURFIXED) 
                    {
                      quad = Hardware.QUAD_DOWNRIGHT;
                    }
                    else 
                    {
                      quad = Hardware.QUAD_RIGHT;
                    }
                } 
                else if (slope > -POINTFOURFIXED) 
                {
                  quad = Hardware.QUAD_UP;
                }
                else if (slope > -TWOPOINTFOURFIXED) 
                {
                  quad = Hardware.QUAD_UPRIGHT;
                }
              else 
                {
                  quad = Hardware.QUAD_RIGHT;
                }
            } 
            else 
            {
            	// Left half, dx negative. A negative slope is below the centre: down 5, down-left
            	// 6 or left 7. A positive slope is above it: up 1, up-left 8 or left 7. The ratio
            	// cut points are the same 0.4 and 2.4.
            	if(Hardware.LOGGING)
            		Log.i("detDPAD", "LEFT HALF of DPAD");
                // left half
                if (slope < 0) 
                {
                    // negative slope
                    if (slope > -POINTFOURFIXED) 
                    {
                            quad = Hardware.QUAD_DOWN;
                    }
                    else if (slope > -TWOPOINTFOURFIXED) 
                    {
                            quad = Hardware.QUAD_DOWNLEFT;
                    }
                    else 
                    {
                            quad = Hardware.QUAD_LEFT;
                    }
                } 
                else 
                {
                    // positive slope
                    if (slope < POINTFOURFIXED) 
                    {
                      quad = Hardware.QUAD_UP;
                    }
                    else if (slope < TWOPOINTFOURFIXED) 
                    {
                      quad = Hardware.QUAD_UPLEFT;
                    }
                    else 
                    {
                      quad = Hardware.QUAD_LEFT;
                    }
                }

            }
        }
    }
    
    /**
     * Captures the pad geometry once per DPAD_MEASURED cycle. The centre is in pad-local
     * coordinates, while dpadleft and dpadtop are screen positions that callers subtract first.
     * Width 160 gives DPAD_MIN 25 (160/6.3 = 25.4) and DPAD_MIN_OLD 20. Before layout the width is
     * 0, which makes both thresholds 0.
     */
    public void measureDpad()
    {
        if(!DPAD_MEASURED)
        {
                Log.v("PVEFC", "**** MEASURING DPAD COORDS ****");
                int[] loc = new int[2];
                DPADIMGButton.getLocationOnScreen(loc);
                dpadleft = loc[0];
                dpadtop = loc[1];
                dpadwid = DPADIMGButton.getWidth();
                dpadhi = DPADIMGButton.getHeight();
                dpadctrX = dpadwid>>1;  //div 2
                dpadctrY = dpadhi>>1; //actually just half the height
                DPAD_MIN = (int)(DPADIMGButton.getWidth()/6.3f); 
                      DPAD_MIN_OLD = DPADIMGButton.getWidth()>>3; 
        }
        
        // Set even when the block above was skipped. Code that moves the layout clears it so the
        // next touch measures again.
        DPAD_MEASURED = true;
    }
  	
  private static boolean STATE_DPAD_UP = false;
  private static boolean STATE_DPAD_DOWN = false;
  private static boolean STATE_DPAD_RIGHT = false;
  private static boolean STATE_DPAD_LEFT = false;
  private static boolean STATE_ATTACK = false;
  private static boolean STATE_ENTER = false;
  private static boolean STATE_INV = false;
  private static boolean STATE_FIRE = false;
  private static boolean STATE_KEYB = false;
  private static boolean STATE_DIAG = false;
  private static boolean STATE_M = false;
  private static boolean STATE_ROTATE = false;
  private static boolean STATE_DASH = false;

  public static final CharSequence CONTROL_TEXT_1 = "Controls 1";
  public static final CharSequence CONTROL_TEXT_2 = "Controls 2";
  public static final CharSequence CONTROL_TEXT_3 = "Controls 3";
  
  public static final CharSequence LANG_BUTTON_TEXT[] = { "Def", "ENG", "JA " }; 

  /**
   * Posted through mHandler to apply the Vis flags and menu state to the static views. A, B, L and
   * the pad also honour HidingMost; X, map, crow and rotate ignore it. The diag button shows only
   * outside scheme 1. The strip shows only in scheme 1, and only with ROTATEButtonVis set.
   */
  private static void UpdateButtons() 
  {
          if(Hardware.mDashOn)
      		DPADButton.setBackgroundResource(DASHPADRESID);
          else
      		DPADButton.setBackgroundResource(0);
          
          if(AButtonVis && !HidingMost)
            AButton.setVisibility(ImageView.VISIBLE);
          else
            AButton.setVisibility(ImageView.INVISIBLE);
          if(BButtonVis && !HidingMost)
            BButton.setVisibility(ImageView.VISIBLE);
          else
            BButton.setVisibility(ImageView.INVISIBLE);
          if(XButtonVis)
            XButton.setVisibility(ImageView.VISIBLE);
          else
            XButton.setVisibility(ImageView.INVISIBLE);

          
          if(LButtonVis && !HidingMost)
            LButton.setVisibility(ImageView.VISIBLE);
          else
            LButton.setVisibility(ImageView.INVISIBLE);
          
          if(DPADButtonVis && !HidingMost)
            DPADButton.setVisibility(ImageView.VISIBLE);
          else
            DPADButton.setVisibility(ImageView.INVISIBLE);
          
          if(DIAGButtonVis
        		  && (!GALAXYDEVICE && HANDHELD_CONTROL_SCHEME != HANDHELD_CONTROL_SCHEME_1 || GALAXYDEVICE && TABLET_CONTROL_SCHEME != TABLET_CONTROL_SCHEME_1))
        	  DIAGButton.setVisibility(ImageView.VISIBLE);
          else
            DIAGButton.setVisibility(ImageView.INVISIBLE);
          
          if(MAPButtonVis)
            MAPButton.setVisibility(ImageView.VISIBLE);
          else
            MAPButton.setVisibility(ImageView.INVISIBLE);
          
          if(CROWButtonVis)
      	  	CROWButton.setVisibility(ImageView.VISIBLE);
          else
        	  CROWButton.setVisibility(ImageView.INVISIBLE);
          
          if(ROTATEButtonVis)
            ROTATEButton.setVisibility(ImageView.VISIBLE);
          else
            ROTATEButton.setVisibility(ImageView.INVISIBLE);
          
          if(ROTATEButtonVis
        		  && (!GALAXYDEVICE && HANDHELD_CONTROL_SCHEME == HANDHELD_CONTROL_SCHEME_1 || GALAXYDEVICE && TABLET_CONTROL_SCHEME == TABLET_CONTROL_SCHEME_1))
          {
	              NEWVHDIAGFrame.setVisibility(FrameLayout.VISIBLE);
	              NEWVHDIAGButton.setVisibility(ImageView.VISIBLE);
          }
          else
          {
            NEWVHDIAGFrame.setVisibility(FrameLayout.INVISIBLE);
            NEWVHDIAGButton.setVisibility(ImageView.INVISIBLE);
          }

          // Every run with LabelTextVis set empties the field and refocuses it.
          if(LabelTextVis)
          {
        	  LabelText.setVisibility(EditText.VISIBLE);
        	  
        	  LabelText.setText(emptyChars);
              
              LabelText.requestFocus();
          }
          else
          {
            LabelText.setVisibility(EditText.INVISIBLE);

          }
          
          // The red confirm image takes precedence. The select and attack images below apply only
          // while it is off.
          if(Hardware.mConfirmDialogColorOn)
            AButton.setImageBitmap(confirmredbit);
          
          // Menus force VH on and diag off. The start and continue menus show the up-down pad
          // image instead of the VH one.
          if(Hardware.mMenuOn)
          {
                if(!Hardware.mConfirmDialogColorOn)
                  AButton.setImageBitmap(selectbit);
            BButton.setImageBitmap(backbit);
            
            if(!Hardware.mStartMenuOn && !Hardware.mContinueMenuOn)
            	DPADButton.setImageBitmap(DPADVHbit);
            else
            	DPADButton.setImageBitmap(DPADUPDOWNbit);
            
             diagon = false;
             vhon = true;
             
             if(!GALAXYDEVICE && HANDHELD_CONTROL_SCHEME != HANDHELD_CONTROL_SCHEME_1 || GALAXYDEVICE && TABLET_CONTROL_SCHEME != TABLET_CONTROL_SCHEME_1)
            	DIAGButton.setImageBitmap(DIAGoffbit);
             
              Hardware.ClearHeldButton(Hardware.DS_R_BUTTON);
          
              ROTATEButton.setImageBitmap(ROTATEoffbit);
              
              // NEWVHDIAGgoup and NEWVHDIAGgodown are one-shot requests, cleared as they are
              // served.
              if(NEWVHDIAGgoup)
              {
                NEWVHDIAGgoup = false;
                NEWVHDIAGButton.setImageBitmap(NEWVHDIAGmenubit);
                setCoolButtonAnim(NEWVHDIAGButton, BUTTON_UP, BUTTON_ANIM_FAST);
              }
              
              if(rotateon)
              {
                 Hardware.ClearHeldButton(Hardware.DS_Y_BUTTON);
              }
              
          }
          else
                  
          {
                  if(!Hardware.mConfirmDialogColorOn)
                    AButton.setImageBitmap(attackbit);
              BButton.setImageBitmap(invbit);
              DPADButton.setImageBitmap(DPADbit);
              
              vhon = false;
              
          if(rotateon)
            ROTATEButton.setImageBitmap(ROTATEonbit);
          else
            ROTATEButton.setImageBitmap(ROTATEoffbit);
            
              // Outside menus, the rotate toggle is mirrored into the held state of button 3.
              if(rotateon)
              {
                Hardware.SetHeldButton(Hardware.DS_Y_BUTTON);
              }
              else
                Hardware.ClearHeldButton(Hardware.DS_Y_BUTTON);
        
              NEWVHDIAGButton.setImageBitmap(NEWVHDIAGnormalbit);

              
              if(NEWVHDIAGgodown)
              {
                NEWVHDIAGgodown = false;
                setCoolButtonAnim(NEWVHDIAGButton, BUTTON_DOWN, BUTTON_ANIM_FAST);
              }
              
          }
  }
}
