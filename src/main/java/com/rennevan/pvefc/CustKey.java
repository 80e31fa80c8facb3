/*
 * Holds the game's eleven key bindings and a touchscreen-buttons-at-start flag as static fields,
 * and shows a dialog where the user rebinds them. The constructor loads the bindings from the
 * given preferences, choosing Xperia Play defaults when asked, and builds the shared touch
 * listener; it has to run before BuildCustomDialog, which needs that listener, the device flag and
 * the stored context. In the dialog, tapping a function's button records which slot is waiting in
 * CurrentKeyAssign, and the next key press goes through AssignKeyBinding into that slot and
 * refreshes its label through SetTexts. SAVE writes every binding back to preferences, while
 * Defaults only resets the in-memory values and labels.
 */
package com.rennevan.pvefc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

public class CustKey
{
	/**
	 * Context kept by the constructor and used by the SAVE handler to open the preferences file,
	 * which can run long after the constructor returns.
	 */
	private static Context			sCont;
	/**
	 * Device flag set once by the constructor; it picks the default table in RestoreDefaults and
	 * the labels for DPAD_CENTER and BACK in SetTexts.
	 */
	private static boolean			XPERIA_PLAY;
	
	/**
	 * Tag for every Log.i call in this class.
	 */
	public static final String		MYLOGPREFIX			= "CUSTKEY";
	/**
	 * Preference keys; the constructor reads each with getInt or getBoolean and the SAVE handler
	 * writes each back under the same name, so renaming one orphans its stored value.
	 */
	public static final String		PREFS_CUSTKEY_UP		= "VTOFCustKey_UP";
	public static final String		PREFS_CUSTKEY_DOWN		= "VTOFCustKey_DOWN";
	public static final String		PREFS_CUSTKEY_LEFT		= "VTOFCustKey_LEFT";
	public static final String		PREFS_CUSTKEY_RIGHT		= "VTOFCustKey_RIGHT";
	public static final String		PREFS_CUSTKEY_ATTACK	= "VTOFCustKey_ATTACK";
	public static final String		PREFS_CUSTKEY_INV			= "VTOFCustKey_INV";
	public static final String		PREFS_CUSTKEY_DASH		= "VTOFCustKey_DASH";
	public static final String		PREFS_CUSTKEY_ROTATE	= "VTOFCustKey_ROTATE";
	public static final String		PREFS_CUSTKEY_FIRE		= "VTOFCustKey_FIRE";
	public static final String		PREFS_CUSTKEY_DIAG		= "VTOFCustKey_DIAG";
	public static final String		PREFS_CUSTKEY_KEYB		= "VTOFCustKey_KEYB";
	public static final String		PREFS_TOUCHSCREEN_BUTTONS_AT_START	= "VTOFTouchAtStart";	// shows touchscreen buttons at start
	
	/**
	 * Defaults used when a key is absent from preferences and by RestoreDefaults; ATTACK through
	 * ROTATE use the XPP set instead on Xperia Play.
	 */
	public static final int			CUSTKEY_UP_DEF			= KeyEvent.KEYCODE_DPAD_UP;
	public static final int			CUSTKEY_DOWN_DEF		= KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int			CUSTKEY_LEFT_DEF		= KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int			CUSTKEY_RIGHT_DEF		= KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int			CUSTKEY_ATTACK_DEF		= KeyEvent.KEYCODE_A;
	public static final int			CUSTKEY_INV_DEF		= KeyEvent.KEYCODE_SPACE;
	public static final int			CUSTKEY_DASH_DEF		= KeyEvent.KEYCODE_G;
	public static final int			CUSTKEY_ROTATE_DEF		= KeyEvent.KEYCODE_R;
	public static final int			CUSTKEY_FIRE_DEF		= KeyEvent.KEYCODE_F;
	public static final int			CUSTKEY_DIAG_DEF		= KeyEvent.KEYCODE_D;
	public static final int			CUSTKEY_KEYB_DEF		= KeyEvent.KEYCODE_K;
	/**
	 * On Xperia Play, SetTexts labels BACK and DPAD_CENTER as CIRCLE and BUTTONX rather than by
	 * their table names.
	 */
	public static final int			CUSTKEY_ATTACK_DEFXPP	= KeyEvent.KEYCODE_BACK;
	public static final int			CUSTKEY_INV_DEFXPP		= KeyEvent.KEYCODE_DPAD_CENTER;
	public static final int			CUSTKEY_DASH_DEFXPP	= KeyEvent.KEYCODE_BUTTON_Y;	// Xperia Play triangle
	public static final int			CUSTKEY_ROTATE_DEFXPP	= KeyEvent.KEYCODE_BUTTON_X;		// Xperia Play square
	public static final int			CUSTKEY_FIRE_DEFXPP	= KeyEvent.KEYCODE_BUTTON_L1;	// Xperia Play L1
	public static final int			CUSTKEY_DIAG_DEFXPP	= KeyEvent.KEYCODE_BUTTON_R1;	// Xperia Play R1
	/**
	 * Set true just before the dialog is shown; in this class only the constructor and the SAVE
	 * handler set it back to false.
	 */
	public static boolean			KeyBindingDialogOpen	= false;
	public static boolean			UPALT, DOWNALT, LEFTALT, RIGHTALT, ATTACKALT, INVALT, DASHALT, ROTATEALT, FIREALT, DIAGALT, KEYBALT;
	/**
	 * Current binding per function, stored as an Android key code; the dialog changes these in
	 * memory and only SAVE makes them persistent.
	 */
	public static int					UP, DOWN, LEFT, RIGHT, ATTACK, INV, DASH, ROTATE, FIRE, DIAG, KEYB;
	/**
	 * Label and button of the open dialog, reassigned on every BuildCustomDialog; each stays null
	 * until a dialog has been inflated, and a layout lacking an id leaves its field null.
	 */
	public static TextView			TextUP, TextDOWN, TextLEFT, TextRIGHT, TextATTACK, TextINV, TextDASH, TextROTATE, TextFIRE, TextDIAG, TextKEYB;
	public static Button				ButtonUP, ButtonDOWN, ButtonLEFT, ButtonRIGHT, ButtonATTACK, ButtonINV, ButtonDASH, ButtonROTATE, ButtonFIRE, ButtonDIAG, ButtonKEYB;
	public static ToggleButton		ButtonKEYBMODE;
	/**
	 * Touch listener shared by all eleven binding buttons; built in the constructor so that it is
	 * ready before any dialog is inflated.
	 */
	private static View.OnTouchListener	sKeyBindTL;
	public static int					CurrentKeyAssign	= 0;	// this holds which button is being reassigned now, 0 for none open
	public static boolean				TOUCHSCREENBUTTONSATSTART	= true;	// read from prefs, shows touchscreen buttons at start if true
	/**
	 * Slot codes held in CurrentKeyAssign; they run 1 to 11 so that 0 can mean no slot is waiting,
	 * and each selects one case in AssignKeyBinding.
	 */
	public final static int			BUTTON_UP_ASSIGN = 1;
	public final static int			BUTTON_DOWN_ASSIGN = 2;
	public final static int			BUTTON_LEFT_ASSIGN = 3;
	public final static int			BUTTON_RIGHT_ASSIGN = 4;
	public final static int			BUTTON_ATTACK_ASSIGN = 5;
	public final static int			BUTTON_INV_ASSIGN = 6;
	public final static int			BUTTON_DASH_ASSIGN = 7;
	public final static int			BUTTON_ROTATE_ASSIGN = 8;
	public final static int			BUTTON_FIRE_ASSIGN = 9;
	public final static int			BUTTON_DIAG_ASSIGN = 10;
	public final static int			BUTTON_KEYB_ASSIGN = 11;
	/**
	 * Prefix for key codes beyond the KEYNAMES table, so code 200 is shown as "key:200".
	 */
	public final static String		KEYCODETEXT = "key:";
	/**
	 * Xperia Play labels that SetTexts shows in place of the table entries for BACK, BUTTON_X,
	 * BUTTON_Y and DPAD_CENTER.
	 */
	public static final CharSequence		MARU = "CIRCLE  ";
	public static final CharSequence		SQUARE = " SQR    ";
	public static final CharSequence		TRIANGLE = " TRI    ";
	public static final CharSequence		XBUTTON = "BUTTONX ";
	/**
	 * Labels indexed directly by key code, so entry N must stay the label for code N; there are
	 * 117 entries, covering codes 0 to 116, each padded to eight characters.
	 */
	public static final CharSequence[]	KEYNAMES = new CharSequence[]{
		"key 0   "	// KEYCODE_UNKNOWN = 0;
	,	"key 1   "	// KEYCODE_SOFT_LEFT = 1;
	,	"key 2   "	// KEYCODE_SOFT_RIGHT = 2;
	,	"key 3   "	// KEYCODE_HOME = 3;
	,	"BACK    "	// KEYCODE_BACK = 4;
	,	"key 5   "	// KEYCODE_CALL = 5;
	,	"key 6   "	// KEYCODE_ENDCALL = 6;
	,	"  0     "	// KEYCODE_0 = 7;
	,	"  1     "	// KEYCODE_1 = 8;
	,	"  2     "	// KEYCODE_2 = 9;
	,	"  3     "	// KEYCODE_3 = 10;
	,	"  4     "	// KEYCODE_4 = 11;
	,	"  5     "	// KEYCODE_5 = 12;
	,	"  6     "	// KEYCODE_6 = 13;
	,	"  7     "	// KEYCODE_7 = 14;
	,	"  8     "	// KEYCODE_8 = 15;
	,	"  9     "	// KEYCODE_9 = 16;
	,	"key 17  "	// KEYCODE_STAR = 17;
	,	"key 18  "	// KEYCODE_POUND = 18;
	,	"  UP    "	// KEYCODE_DPAD_UP = 19;
	,	" DOWN   "	// KEYCODE_DPAD_DOWN = 20;
	,	" LEFT   "	// KEYCODE_DPAD_LEFT = 21;
	,	" RIGHT  "	// KEYCODE_DPAD_RIGHT = 22;
	,	"DPADCTR "	// KEYCODE_DPAD_CENTER = 23;
	,	"key 24  "	// KEYCODE_VOLUME_UP = 24;
	,	"key 25  "	// KEYCODE_VOLUME_DOWN = 25;
	,	"key 26  "	// KEYCODE_POWER = 26;
	,	"key 27  "	// KEYCODE_CAMERA = 27;
	,	"key 28  "	// KEYCODE_CLEAR = 28;
	,	"  A     "	// KEYCODE_A = 29;
	,	"  B     "	// KEYCODE_B = 30;
	,	"  C     "	// KEYCODE_C = 31;
	,	"  D     "	// KEYCODE_D = 32;
	,	"  E     "	// KEYCODE_E = 33;
	,	"  F     "	// KEYCODE_F = 34;
	,	"  G     "	// KEYCODE_G = 35;
	,	"  H     "	// KEYCODE_H = 36;
	,	"  I     "	// KEYCODE_I = 37;
	,	"  J     "	// KEYCODE_J = 38;
	,	"  K     "	// KEYCODE_K = 39;
	,	"  L     "	// KEYCODE_L = 40;
	,	"  M     "	// KEYCODE_M = 41;
	,	"  N     "	// KEYCODE_N = 42;
	,	"  O     "	// KEYCODE_O = 43;
	,	"  P     "	// KEYCODE_P = 44;
	,	"  Q     "	// KEYCODE_Q = 45;
	,	"  R     "	// KEYCODE_R = 46;
	,	"  S     "	// KEYCODE_S = 47;
	,	"  T     "	// KEYCODE_T = 48;
	,	"  U     "	// KEYCODE_U = 49;
	,	"  V     "	// KEYCODE_V = 50;
	,	"  W     "	// KEYCODE_W = 51;
	,	"  X     "	// KEYCODE_X = 52;
	,	"  Y     "	// KEYCODE_Y = 53;
	,	"  Z     "	// KEYCODE_Z = 54;
	,	"key 55  "	// KEYCODE_COMMA = 55;
	,	"key 56  "	// KEYCODE_PERIOD = 56;
	,	"key 57  "	// KEYCODE_ALT_LEFT = 57;
	,	"key 58  "	// KEYCODE_ALT_RIGHT = 58;
	,	"SHIFT   "	// KEYCODE_SHIFT_LEFT = 59;
	,	"key 60  "	// KEYCODE_SHIFT_RIGHT = 60;
	,	"key 61  "	// KEYCODE_TAB = 61;
	,	"SPACE   "	// KEYCODE_SPACE = 62;
	,	"key 63  "	// KEYCODE_SYM = 63;
	,	"key 64  "	// KEYCODE_EXPLORER = 64;
	,	"key 65  "	// KEYCODE_ENVELOPE = 65;
	,	"ENTER   "	// KEYCODE_ENTER = 66;
	,	"BACKSPC "	// KEYCODE_DEL = 67; // backspace
	,	"key 68  "	// KEYCODE_GRAVE = 68;
	,	"key 69  "	// KEYCODE_MINUS = 69;
	,	"key 70  "	// KEYCODE_EQUALS = 70;
	,	"key 71  "	// KEYCODE_LEFT_BRACKET = 71;
	,	"key 72  "	// KEYCODE_RIGHT_BRACKET = 72;
	,	"key 73  "	// KEYCODE_BACKSLASH = 73;
	,	"key 74  "	// KEYCODE_SEMICOLON = 74;
	,	"key 75  "	// KEYCODE_APOSTROPHE = 75;
	,	"key 76  "	// KEYCODE_SLASH = 76;
	,	"key 77  "	// KEYCODE_AT = 77;
	,	"key 78  "	// KEYCODE_NUM = 78;
	,	"key 79  "	// KEYCODE_HEADSETHOOK = 79;
	,	"key 80  "	// KEYCODE_FOCUS = 80;   // *Camera* focus
	,	"key 81  "	// KEYCODE_PLUS = 81;
	,	"MENU    "	// KEYCODE_MENU = 82;
	,	"key 83  "	// KEYCODE_NOTIFICATION = 83;
	,	"key 84  "	// KEYCODE_SEARCH = 84;
	,	"key 85  "	// KEYCODE_MEDIA_PLAY_PAUSE = 85;
	,	"key 86  "	// KEYCODE_MEDIA_STOP = 86;
	,	"key 87  "	// KEYCODE_MEDIA_NEXT = 87;
	,	"key 88  "	// KEYCODE_MEDIA_PREVIOUS = 88;
	,	"key 89  "	// KEYCODE_MEDIA_REWIND = 89;
	,	"key 90  "	// KEYCODE_MEDIA_FAST_FORWARD = 90;
	,	"key 91  "	// KEYCODE_MUTE = 91;
	,	"key 92  "	// KEYCODE_PAGE_UP = 92;
	,	"key 93  "	// KEYCODE_PAGE_DOWN = 93;
	,	"key 94  "	// KEYCODE_PICTSYMBOLS = 94;
	,	"key 95  "	// KEYCODE_SWITCH_CHARSET = 95;
	,	"key 96  "	// KEYCODE_BUTTON_A = 96;
	,	"key 97  "	// KEYCODE_BUTTON_B = 97;
	,	"key 98  "	// KEYCODE_BUTTON_C = 98;
	,	"SQUARE  "	// KEYCODE_BUTTON_X = 99;
	,	"TRIANGLE"	// KEYCODE_BUTTON_Y = 100;
	,	"key101  "	// KEYCODE_BUTTON_Z = 101;
	,	"L1      "	// KEYCODE_BUTTON_L1 = 102;
	,	"R1      "	// KEYCODE_BUTTON_R1 = 103;
	,	"key104  "	// KEYCODE_BUTTON_L2 = 104;
	,	"key105  "	// KEYCODE_BUTTON_R2 = 105;
	,	"key106  "	// KEYCODE_BUTTON_THUMBL = 106;
	,	"key107  "	// KEYCODE_BUTTON_THUMBR = 107;
	,	"start   "	// KEYCODE_BUTTON_START = 108;
	,	"select  "	// KEYCODE_BUTTON_SELECT = 109;
	,	"key110  "	// KEYCODE_BUTTON_MODE = 110;
	,	"key111  "	// KEYCODE_ESCAPE = 111;
	,	"key112  "	// KEYCODE_FORWARD_DEL = 112;
	,	"key113  "	// KEYCODE_CTRL_LEFT = 113;
	,	"key114  "	// KEYCODE_CTRL_RIGHT = 114;
	,	"key115  "	// KEYCODE_CAPS_LOCK = 115;
	,	"key116  "	// KEYCODE_SCROLL_LOCK = 116;
	};
	
	
	/**
	 * Loads every binding from config, falling back to the plain or Xperia Play defaults, and
	 * resets the dialog-open flag. All the state it sets is static, so a second instance replaces
	 * the context, device flag and listener that the earlier one set.
	 */
	public CustKey(Context cont, SharedPreferences config, boolean is_xperia_play)
	{
		sCont = cont;
		XPERIA_PLAY = is_xperia_play;
		KeyBindingDialogOpen = false;
		
		UP = config.getInt(PREFS_CUSTKEY_UP, CUSTKEY_UP_DEF);
		DOWN = config.getInt(PREFS_CUSTKEY_DOWN, CUSTKEY_DOWN_DEF);
		LEFT = config.getInt(PREFS_CUSTKEY_LEFT, CUSTKEY_LEFT_DEF);
		RIGHT = config.getInt(PREFS_CUSTKEY_RIGHT, CUSTKEY_RIGHT_DEF);
		// Only the six action keys have Xperia Play defaults; the d-pad directions and KEYB share
		// one default on both kinds of device.
		if (is_xperia_play)
		{
			ATTACK = config.getInt(PREFS_CUSTKEY_ATTACK, CUSTKEY_ATTACK_DEFXPP);
			INV = config.getInt(PREFS_CUSTKEY_INV, CUSTKEY_INV_DEFXPP);
			DASH = config.getInt(PREFS_CUSTKEY_DASH, CUSTKEY_DASH_DEFXPP);
			DIAG = config.getInt(PREFS_CUSTKEY_DIAG, CUSTKEY_DIAG_DEFXPP);
			FIRE = config.getInt(PREFS_CUSTKEY_FIRE, CUSTKEY_FIRE_DEFXPP);
			ROTATE = config.getInt(PREFS_CUSTKEY_ROTATE, CUSTKEY_ROTATE_DEFXPP);
		}
		else
		{
			ATTACK = config.getInt(PREFS_CUSTKEY_ATTACK, CUSTKEY_ATTACK_DEF);
			INV = config.getInt(PREFS_CUSTKEY_INV, CUSTKEY_INV_DEF);
			DASH = config.getInt(PREFS_CUSTKEY_DASH, CUSTKEY_DASH_DEF);
			DIAG = config.getInt(PREFS_CUSTKEY_DIAG, CUSTKEY_DIAG_DEF);
			FIRE = config.getInt(PREFS_CUSTKEY_FIRE, CUSTKEY_FIRE_DEF);
			ROTATE = config.getInt(PREFS_CUSTKEY_ROTATE, CUSTKEY_ROTATE_DEF);
		}
		KEYB = config.getInt(PREFS_CUSTKEY_KEYB, CUSTKEY_KEYB_DEF);

		TOUCHSCREENBUTTONSATSTART = config.getBoolean(PREFS_TOUCHSCREEN_BUTTONS_AT_START, true);
		
		// The listener acts on ACTION_UP only, so one tap selects one slot. It clears every
		// button's highlight, marks the tapped one pressed and stores its slot code, which the
		// next key press then consumes in AssignKeyBinding.
		sKeyBindTL = new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent e)
			{
				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					// Clearing first keeps at most one button highlighted; tapping DASH and then
					// FIRE leaves only FIRE pressed and CurrentKeyAssign at 9.
					UnhighlightButtons();
					if (v == ButtonUP)
					{
						ButtonUP.setPressed(true);
						CurrentKeyAssign = BUTTON_UP_ASSIGN;
					}
					else if (v == ButtonDOWN)
					{
						ButtonDOWN.setPressed(true);
						CurrentKeyAssign = BUTTON_DOWN_ASSIGN;
					}
					else if (v == ButtonLEFT)
					{
						ButtonLEFT.setPressed(true);
						CurrentKeyAssign = BUTTON_LEFT_ASSIGN;
					}
					else if (v == ButtonRIGHT)
					{
						ButtonRIGHT.setPressed(true);
						CurrentKeyAssign = BUTTON_RIGHT_ASSIGN;
					}
					else if (v == ButtonATTACK)
					{
						ButtonATTACK.setPressed(true);
						CurrentKeyAssign = BUTTON_ATTACK_ASSIGN;
					}
					else if (v == ButtonINV)
					{
						ButtonINV.setPressed(true);
						CurrentKeyAssign = BUTTON_INV_ASSIGN;
					}
					else if (v == ButtonDASH)
					{
						ButtonDASH.setPressed(true);
						CurrentKeyAssign = BUTTON_DASH_ASSIGN;
					}
					else if (v == ButtonROTATE)
					{
						ButtonROTATE.setPressed(true);
						CurrentKeyAssign = BUTTON_ROTATE_ASSIGN;
					}
					else if (v == ButtonFIRE)
					{
						ButtonFIRE.setPressed(true);
						CurrentKeyAssign = BUTTON_FIRE_ASSIGN;
					}
					else if (v == ButtonDIAG)
					{
						ButtonDIAG.setPressed(true);
						CurrentKeyAssign = BUTTON_DIAG_ASSIGN;
					}
					else if (v == ButtonKEYB)
					{
						ButtonKEYB.setPressed(true);
						CurrentKeyAssign = BUTTON_KEYB_ASSIGN;
					}
				}
				// Returning true for every event keeps the Button's own touch handling from
				// running, so it cannot clear the pressed state that marks the waiting slot.
				return true;
			}
		};
	}
	
	
	/**
	 * Puts every binding and the start flag back to their defaults in memory and refreshes any
	 * labels and the toggle that exist. Nothing is written to preferences here; the user still has
	 * to press SAVE.
	 */
	private static void RestoreDefaults()
	{
		boolean alt;
		// On Xperia Play the labels are drawn as if ALT were held, so a default of BACK is
		// labelled CIRCLE rather than BACK.
		alt = false; if (XPERIA_PLAY){alt = true;}

		UP = CUSTKEY_UP_DEF;
		DOWN = CUSTKEY_DOWN_DEF;
		LEFT = CUSTKEY_LEFT_DEF;
		RIGHT = CUSTKEY_RIGHT_DEF;
		if (XPERIA_PLAY)
		{
			ATTACK = CUSTKEY_ATTACK_DEFXPP;
			INV = CUSTKEY_INV_DEFXPP;
			DASH = CUSTKEY_DASH_DEFXPP;
			DIAG = CUSTKEY_DIAG_DEFXPP;
			FIRE = CUSTKEY_FIRE_DEFXPP;
			ROTATE = CUSTKEY_ROTATE_DEFXPP;
		}
		else
		{
			ATTACK = CUSTKEY_ATTACK_DEF;
			INV = CUSTKEY_INV_DEF;
			DASH = CUSTKEY_DASH_DEF;
			DIAG = CUSTKEY_DIAG_DEF;
			FIRE = CUSTKEY_FIRE_DEF;
			ROTATE = CUSTKEY_ROTATE_DEF;
		}
		KEYB = CUSTKEY_KEYB_DEF;
		TOUCHSCREENBUTTONSATSTART = true;

		// The null checks let this run before any dialog has been inflated, when the label fields
		// are still null.
		if (TextUP != null) SetTexts(TextUP, UP, alt);
		if (TextDOWN != null) SetTexts(TextDOWN, DOWN, alt);
		if (TextLEFT != null) SetTexts(TextLEFT, LEFT, alt);
		if (TextRIGHT != null) SetTexts(TextRIGHT, RIGHT, alt);
		if (TextATTACK != null) SetTexts(TextATTACK, ATTACK, alt);
		if (TextINV != null) SetTexts(TextINV, INV, alt);
		if (TextDASH != null) SetTexts(TextDASH, DASH, alt);
		if (TextROTATE != null) SetTexts(TextROTATE, ROTATE, alt);
		if (TextFIRE != null) SetTexts(TextFIRE, FIRE, alt);
		if (TextDIAG != null) SetTexts(TextDIAG, DIAG, alt);
		if (TextKEYB != null) SetTexts(TextKEYB, KEYB, alt);
		if (ButtonKEYBMODE != null) ButtonKEYBMODE.setChecked(TOUCHSCREENBUTTONSATSTART);
	}

	
	/**
	 * Inflates layout, wires each binding button to the shared touch listener and fills each
	 * label, then shows an AlertDialog with SAVE and Defaults buttons. While it is open, key
	 * presses are routed to AssignKeyBinding instead of the game.
	 */
	public static void BuildCustomDialog(int title, int layout, Context cont, Activity paract)
	{
		LayoutInflater inflater;
		View vl = null;
	    boolean alt_pressed, retry;
		int tries;

		inflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Xperia Play labels are drawn with ALT treated as held, matching RestoreDefaults.
		alt_pressed = false; if (XPERIA_PLAY) alt_pressed = true;

		// inflate the bindings layout, retrying until a root view is returned
		retry = true;
		tries = 0;
		// tries counts inflate calls; the loop exits only on a non-null root, with a 10 ms sleep
		// between attempts, and the count is logged afterwards.
		while (retry)
		{
			tries++;
			vl = inflater.inflate(layout, null);

			if (vl != null)
			{
				// Each function repeats the same steps: look up its button and label by id, show
				// the current binding, and attach the shared listener. A missing id leaves its
				// field null and skips that function's setup.
				ButtonUP = (Button)vl.findViewById(R.id.custkey_button_up);
				TextUP = (TextView)vl.findViewById(R.id.custkey_text_up);
				if (TextUP != null) SetTexts(TextUP, UP, alt_pressed);
				if (ButtonUP != null) ButtonUP.setOnTouchListener(sKeyBindTL);

				ButtonDOWN = (Button)vl.findViewById(R.id.custkey_button_down);
				TextDOWN = (TextView)vl.findViewById(R.id.custkey_text_down);
				if (TextDOWN != null) SetTexts(TextDOWN, DOWN, alt_pressed);
				if (ButtonDOWN != null) ButtonDOWN.setOnTouchListener(sKeyBindTL);

				ButtonLEFT = (Button)vl.findViewById(R.id.custkey_button_left);
				TextLEFT = (TextView)vl.findViewById(R.id.custkey_text_left);
				if (TextLEFT != null) SetTexts(TextLEFT, LEFT, alt_pressed);
				if (ButtonLEFT != null) ButtonLEFT.setOnTouchListener(sKeyBindTL);

				ButtonRIGHT = (Button)vl.findViewById(R.id.custkey_button_right);
				TextRIGHT = (TextView)vl.findViewById(R.id.custkey_text_right);
				if (TextRIGHT != null) SetTexts(TextRIGHT, RIGHT, alt_pressed);
				if (ButtonRIGHT != null) ButtonRIGHT.setOnTouchListener(sKeyBindTL);

				ButtonATTACK = (Button)vl.findViewById(R.id.custkey_button_attack);
				TextATTACK = (TextView)vl.findViewById(R.id.custkey_text_attack);
				if (TextATTACK != null) SetTexts(TextATTACK, ATTACK, alt_pressed);
				if (ButtonATTACK != null) ButtonATTACK.setOnTouchListener(sKeyBindTL);

				ButtonINV = (Button)vl.findViewById(R.id.custkey_button_inv);
				TextINV = (TextView)vl.findViewById(R.id.custkey_text_inv);
				if (TextINV != null) SetTexts(TextINV, INV, alt_pressed);
				if (ButtonINV != null) ButtonINV.setOnTouchListener(sKeyBindTL);

				ButtonDASH = (Button)vl.findViewById(R.id.custkey_button_dash);
				TextDASH = (TextView)vl.findViewById(R.id.custkey_text_dash);
				if (TextDASH != null) SetTexts(TextDASH, DASH, alt_pressed);
				if (ButtonDASH != null) ButtonDASH.setOnTouchListener(sKeyBindTL);

				ButtonROTATE = (Button)vl.findViewById(R.id.custkey_button_rotate);
				TextROTATE = (TextView)vl.findViewById(R.id.custkey_text_rotate);
				if (TextROTATE != null) SetTexts(TextROTATE, ROTATE, alt_pressed);
				if (ButtonROTATE != null) ButtonROTATE.setOnTouchListener(sKeyBindTL);

				ButtonFIRE = (Button)vl.findViewById(R.id.custkey_button_fire);
				TextFIRE = (TextView)vl.findViewById(R.id.custkey_text_fire);
				if (TextFIRE != null) SetTexts(TextFIRE, FIRE, alt_pressed);
				if (ButtonFIRE != null) ButtonFIRE.setOnTouchListener(sKeyBindTL);

				ButtonDIAG = (Button)vl.findViewById(R.id.custkey_button_diag);
				TextDIAG = (TextView)vl.findViewById(R.id.custkey_text_diag);
				if (TextDIAG != null) SetTexts(TextDIAG, DIAG, alt_pressed);
				if (ButtonDIAG != null) ButtonDIAG.setOnTouchListener(sKeyBindTL);

				ButtonKEYB = (Button)vl.findViewById(R.id.custkey_button_keyb);
				TextKEYB = (TextView)vl.findViewById(R.id.custkey_text_keyb);
				if (TextKEYB != null) SetTexts(TextKEYB, KEYB, alt_pressed);
				if (ButtonKEYB != null) ButtonKEYB.setOnTouchListener(sKeyBindTL);

				ButtonKEYBMODE = (ToggleButton)vl.findViewById(R.id.toggle_keyb_mode);
				// The toggle starts from the loaded flag; its new state is read back only when
				// SAVE is pressed.
				if (ButtonKEYBMODE != null) ButtonKEYBMODE.setChecked(TOUCHSCREENBUTTONSATSTART);

				retry = false;
			}

			if (vl == null)
			{
				SystemClock.sleep(10);
			}
		}
		Log.i(MYLOGPREFIX,"Found bindings dialog root after "+tries+" tries...");

		AlertDialog.Builder builder = new AlertDialog.Builder(paract);
		builder.setView(vl);
		builder.setTitle(title);
		
		// Writes all eleven bindings and the start flag to the VTOFPrefs file with commit, which
		// writes before returning. The flag is first taken from the toggle, if there is one, and
		// PVEFC.HidingMost is set to its inverse.
		builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences.Editor asprefs = sCont.getSharedPreferences("VTOFPrefs", Context.MODE_PRIVATE).edit();
				asprefs.putInt(PREFS_CUSTKEY_UP, UP);
				asprefs.putInt(PREFS_CUSTKEY_DOWN, DOWN);
				asprefs.putInt(PREFS_CUSTKEY_LEFT, LEFT);
				asprefs.putInt(PREFS_CUSTKEY_RIGHT, RIGHT);
				asprefs.putInt(PREFS_CUSTKEY_ATTACK, ATTACK);
				asprefs.putInt(PREFS_CUSTKEY_INV, INV);
				asprefs.putInt(PREFS_CUSTKEY_DASH, DASH);
				asprefs.putInt(PREFS_CUSTKEY_ROTATE, ROTATE);
				asprefs.putInt(PREFS_CUSTKEY_FIRE, FIRE);
				asprefs.putInt(PREFS_CUSTKEY_DIAG, DIAG);
				asprefs.putInt(PREFS_CUSTKEY_KEYB, KEYB);
				if (ButtonKEYBMODE != null)
				{
					TOUCHSCREENBUTTONSATSTART = ButtonKEYBMODE.isChecked();
					PVEFC.HidingMost = !TOUCHSCREENBUTTONSATSTART;
				}
				asprefs.putBoolean(PREFS_TOUCHSCREEN_BUTTONS_AT_START, TOUCHSCREENBUTTONSATSTART);
				asprefs.commit();
				Log.i(MYLOGPREFIX,"Saved key bindings.");
				KeyBindingDialogOpen = false;
				dialog.dismiss();
			}
		});
		
		// This listener is replaced after show by the handler below; it is still needed so that
		// the builder creates the neutral button at all.
		builder.setNeutralButton("Defaults", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				RestoreDefaults();
			}
		});

		AlertDialog alertDialog = builder.create();
		
		// Key presses in the dialog go to this listener first. A BACK release without ALT closes
		// the dialog without saving, every other key-down is offered as a new binding, and
		// anything else is left to the system.
		KeyBindingDialogOpen = true;
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface di, int k, KeyEvent e)
			{
				boolean handled = true;
				final int BACK = KeyEvent.KEYCODE_BACK;

				// BACK's key-down arrives before its release and is passed to AssignKeyBinding, so
				// pressing BACK while a slot is waiting binds BACK to it and then closes the
				// dialog.
				if ((e.getAction() == KeyEvent.ACTION_UP) && (k == BACK) && !e.isAltPressed())
				{
					di.dismiss();
				}
				else if (e.getAction() == KeyEvent.ACTION_DOWN) AssignKeyBinding(k, e.isAltPressed());
				else handled = false;//let system handle it
				return handled;
			}
		});

		// The buttons exist only once the dialog is shown; getButton returns null before show, so
		// the override below must come after it.
		alertDialog.show();

		// replace the neutral button's click handler so the dialog stays open after restoring defaults
		Button defButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		defButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RestoreDefaults();
			}
		});
	}
	
	
	//assign keyb to a function
	public static void AssignKeyBinding(int key, boolean alt_pressed)
	{
		if (alt_pressed) Log.i(MYLOGPREFIX,"Assigning key "+key+" for function " + CurrentKeyAssign + " ALT PRESSED!");
		else Log.i(MYLOGPREFIX,"Assigning key "+key+" for function " + CurrentKeyAssign);
		
		switch (CurrentKeyAssign)
		{
			case BUTTON_UP_ASSIGN :
				if (TextUP != null) SetTexts(TextUP, key, alt_pressed);
				// Unlike the label, the button is used without a null check, so each slot's button
				// has to exist in the layout whenever that slot can be selected.
				ButtonUP.setPressed(false);
				UP = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_DOWN_ASSIGN :
				if (TextDOWN != null) SetTexts(TextDOWN, key, alt_pressed);
				ButtonDOWN.setPressed(false);
				DOWN = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_LEFT_ASSIGN :
				if (TextLEFT != null) SetTexts(TextLEFT, key, alt_pressed);
				ButtonLEFT.setPressed(false);
				LEFT = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_RIGHT_ASSIGN :
				if (TextRIGHT != null) SetTexts(TextRIGHT, key, alt_pressed);
				ButtonRIGHT.setPressed(false);
				RIGHT = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_ATTACK_ASSIGN :
				if (TextATTACK != null) SetTexts(TextATTACK, key, alt_pressed);
				ButtonATTACK.setPressed(false);
				ATTACK = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_INV_ASSIGN :
				if (TextINV != null) SetTexts(TextINV, key, alt_pressed);
				ButtonINV.setPressed(false);
				INV = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_DASH_ASSIGN :
				if (TextDASH != null) SetTexts(TextDASH, key, alt_pressed);
				ButtonDASH.setPressed(false);
				DASH = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_ROTATE_ASSIGN :
				if (TextROTATE != null) SetTexts(TextROTATE, key, alt_pressed);
				ButtonROTATE.setPressed(false);
				ROTATE = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_FIRE_ASSIGN :
				if (TextFIRE != null) SetTexts(TextFIRE, key, alt_pressed);
				ButtonFIRE.setPressed(false);
				FIRE = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_DIAG_ASSIGN :
				if (TextDIAG != null) SetTexts(TextDIAG, key, alt_pressed);
				ButtonDIAG.setPressed(false);
				DIAG = key;
				CurrentKeyAssign = 0;
				break;

			case BUTTON_KEYB_ASSIGN :
				if (TextKEYB != null) SetTexts(TextKEYB, key, alt_pressed);
				ButtonKEYB.setPressed(false);
				KEYB = key;
				CurrentKeyAssign = 0;
				break;

			// Covers slot 0, so a key pressed while no button is selected changes no binding.
			default :
				CurrentKeyAssign = 0;
				break;
		}
	}
	
	
	// text view setter for array
	private static void SetTexts(TextView tv, int keycode, boolean alt_pressed)
	{
		if (keycode < KEYNAMES.length)
		{
			switch (keycode)
			{
				// On Xperia Play, DPAD_CENTER is labelled BUTTONX whether or not ALT was held.
				case KeyEvent.KEYCODE_DPAD_CENTER :
					if (XPERIA_PLAY)
					{
						tv.setText(XBUTTON);
					}
					else
					{
						tv.setText(KEYNAMES[keycode]);
					}
					break;
					
				// BACK is labelled CIRCLE only when the device is an Xperia Play and ALT was held,
				// so a plain BACK on the same device still reads BACK.
				case KeyEvent.KEYCODE_BACK :
					if (XPERIA_PLAY && alt_pressed)
					{
						tv.setText(MARU);
					}
					else
					{
						tv.setText(KEYNAMES[keycode]);
					}
					break;

				// BUTTON_Y and BUTTON_X use the short TRI and SQR labels on any device, never
				// their table entries.
				case KeyEvent.KEYCODE_BUTTON_Y :
					tv.setText(TRIANGLE);
					break;
					
				case KeyEvent.KEYCODE_BUTTON_X :
					tv.setText(SQUARE);
					break;
					
				default :
					tv.setText(KEYNAMES[keycode]);
					break;
			}
		}
		else
		{
			tv.setText(KEYCODETEXT + keycode);
		}
	}

	
	/**
	 * Clears the highlight on all eleven binding buttons; it dereferences each without a check, so
	 * every one must have been found in the inflated layout.
	 */
	private static void UnhighlightButtons()
	{
		ButtonUP.setPressed(false);
		ButtonDOWN.setPressed(false);
		ButtonLEFT.setPressed(false);
		ButtonRIGHT.setPressed(false);
		ButtonATTACK.setPressed(false);
		ButtonINV.setPressed(false);
		ButtonDASH.setPressed(false);
		ButtonROTATE.setPressed(false);
		ButtonFIRE.setPressed(false);
		ButtonDIAG.setPressed(false);
		ButtonKEYB.setPressed(false);
	}
}
