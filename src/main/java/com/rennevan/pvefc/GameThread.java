/*
 * Runs the native game engine on its own thread and turns its queued commands into calls on the
 * Java rendering, sound and UI state. run starts the engine with Pecvoy_main, then polls
 * CheckCommandQueue, which returns one command packed into a long and may write that command's
 * text into the byte buffer it is given. process_command unpacks the long and dispatches on its
 * low byte. The loop ends once CloseDown clears both flags; the engine is then closed either on
 * this thread or through EmergencySaveService, depending on EMERGENCY_SAVE. Static helpers carry
 * pad input, layouts, labels and language changes back into native code.
 */
package com.rennevan.pvefc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class GameThread extends Thread {
	
	/**
	 * Command numbers, matched against the low byte of the packed command. That byte is cast to a
	 * signed byte before the switch, so every value must stay within 1..127 to match its int
	 * constant, and 0 is reserved for an empty queue. A number with no case in process_command is
	 * ignored.
	 */
	public static final int PALIB_CMD_WAITFORVBL = 1;
	public static final int PALIB_CMD_LOADBG = 2;
	public static final int PALIB_CMD_RESETBG = 3;
	public static final int PALIB_CMD_LOADPLAYMOD = 4;
	public static final int PALIB_CMD_BGSCROLLXY = 5;
	public static final int PALIB_CMD_CREATESPRITE = 6;
	public static final int PALIB_CMD_SETSPRITEXY = 7;
	public static final int PALIB_CMD_STARTSPRITEANIM = 8;
	public static final int PALIB_CMD_SETSPRITEFRAME = 9;
	public static final int PALIB_CMD_SETSPRITEHFLIP = 10;
	public static final int PALIB_CMD_SETSPRITEPRIO = 11;
	public static final int PALIB_CMD_SETLAYOUT = 12;
	public static final int PALIB_CMD_REPLACETILE = 13;
	public static final int PALIB_CMD_LOADTILEDBG = 14;
	public static final int PALIB_CMD_PLAYSOUND = 15;
	public static final int PALIB_CMD_CLONESPRITE = 16;
	public static final int PALIB_CMD_OUTPUTTEXT = 17;
	public static final int PALIB_CMD_MESSAGEON = 18;
	public static final int PALIB_CMD_MESSAGEOFF = 19;
	public static final int PALIB_CMD_OUTPUTMESSAGE = 20;
	public static final int PALIB_CMD_CLEARTEXT = 21;
	public static final int PALIB_CMD_MYORINMAPTILE = 22;
	public static final int PALIB_CMD_LOADHUDBG = 23;
	public static final int PALIB_CMD_DEACTIVATEBG = 24;
	public static final int PALIB_CMD_MENUON = 25;
	public static final int PALIB_CMD_MENUOFF = 26;
	public static final int PALIB_CMD_MENUTEXT = 27;
	public static final int PALIB_CMD_SETMENUROW = 28;
	public static final int PALIB_CMD_TURNONMENU = 29;
	public static final int PALIB_CMD_TURNOFFMENU = 30;
	
	public static final int PALIB_CMD_HIDEBG = 31;
	public static final int PALIB_CMD_SHOWBG = 32;
	
	public static final int PALIB_CMD_BUTTONS = 33;
	public static final int PALIB_CMD_SETBRIGHTNESS = 34;
	
	public static final int PALIB_CMD_BUTTONSON = 35;
	
	public static final int PALIB_CMD_BUTTONSOFF = 36;
	
	public static final int PALIB_CMD_DELETESPRITE = 37;
	
	public static final int PALIB_CMD_OPENKEYBOARD = 38;
	
	public static final int PALIB_CMD_RESETSPRITESYS = 39;
	
	public static final int PALIB_CMD_DELETEBG = 40;
	
	public static final int PALIB_CMD_STATSON = 41;
	public static final int PALIB_CMD_STATSOFF = 42;
	
	public static final int PALIB_CMD_CLEARKEYS = 60;
	
	
	public static final int PALIB_CMD_LOADUNSCALEDBG = 43;
	
	public static final int PALIB_CMD_SNDSETVOLUME = 44;
	
	public static final int PALIB_CMD_FADERECT = 45;
		
	public static final int PALIB_CMD_CROWCOMMENT = 46;
	
	public static final int PALIB_CMD_CONFIRMDIALOG = 47;
	
	public static final int PALIB_CMD_SHOWCREDITSONE = 48;
	public static final int PALIB_CMD_SHOWCREDITSTWO = 49;
	
	/**
	 * Index into Hardware.Bgs of the background whose HUD cells VBLTick reprocesses.
	 */
	private static final int HUD_BG = 1;
	
	/**
	 * Length of each entry of textbuffers, also passed to CheckCommandQueue as its bufsize.
	 */
	private static final int TEXTBUFFERSIZE = 128;
	
	/**
	 * Static, so it is shared by every GameThread; each constructor call replaces it, including
	 * the one made by EmergencySaveService.
	 */
	private static Context context;
	
	String pathname;	// path where save data is
	
	public static final boolean USE_CHARS_FOR_STRINGS = false;
	
	public static final int NUM_TEXTCHARS_ARRAYS = 1;
	
	/**
	 * Upper limit on the characters TransferLabel hands to the engine.
	 */
	public static final int NUM_LABEL_CHARS = 20;
	
	/**
	 * Read once run's loops have ended: false closes the engine on this thread and stores its
	 * result in DidEmergencySave, true hands the close to EmergencySaveService.
	 */
	public static boolean EMERGENCY_SAVE = false;
	public static boolean DidEmergencySave = false;
	
	/**
	 * When true, deleting a sprite or resetting the sprite system also releases the sprite's
	 * bitmap in Hardware.sprBits.
	 */
	public static boolean UNUSE_SPRITE_BITMAPS = false;

	/**
	 * Set only after Pecvoy_main has returned, so the engine has finished its startup before this
	 * becomes true.
	 */
	public static boolean pecvoy_inited = false;

	public static char[][] textChars = new char[NUM_TEXTCHARS_ARRAYS][32];
	public static char[] labelbuffer = new char[NUM_LABEL_CHARS];
	/**
	 * Filled by Hardware.GetKeypads in VBLTick; entries 0, 1 and 2 go to SignalVBL as newpress,
	 * held and released.
	 */
	public static int[] pads = new int[Hardware.NUM_PADS];
	
	
	static {
		// If the library can't load, the error is swallowed here and reappears as an
		// UnsatisfiedLinkError on the first native call.
		try{
		    System.loadLibrary("pecvoy"); 
		} catch (UnsatisfiedLinkError ue){}
	}
	// Make room for 32 128 byte text arrays (safer than JUST one buffer)
	public static byte[][] textbuffers = new byte[GameThread.NUMTEXTBUFFERS][TEXTBUFFERSIZE];
	
	/**
	 * Last text decoded from a text buffer; shared and overwritten by every text-carrying command.
	 */
	public static String textString;
	private static int currtextCharsArray = 0;
	
	/**
	 * Volatile so that CloseDown, called from another thread, is seen by the loop. Clearing
	 * playing alone only leaves the inner loop; run finishes only once running is also false.
	 */
	private volatile boolean playing = true;
	private volatile boolean running = true;
	
	/**
	 * The first dimension of textbuffers: the run loop cycles whichbuffer through
	 * 0..NUMTEXTBUFFERS-1 as indexes into it.
	 */
	private static final int NUMTEXTBUFFERS = 32;
	
	File path;
	
	
	public GameThread(Context cont,String pathn) {
		// Replaces the static context used by SETLAYOUT and by the emergency-save intent.
		context = cont;
		pathname = pathn;
	}

	public void run() {
		// Advances after every poll, whether or not a command came back, so a buffer is reused
		// only after 32 further polls.
		int whichbuffer = 0;
		
		long packed_command;
		if(Hardware.LOGGING)Log.i("GAMETHREAD","Passing path of \""+pathname+"\" to Pecvoy_main()");
		Log.i("GAMETHREAD","SkipIntro is " + PVEFC.SkipIntro);
		// game main function
		Pecvoy_main(pathname,(int)System.currentTimeMillis(),PVEFC.SkipIntro,
								 PVEFC.JumpIntoGame,PVEFC.AutoSave,PVEFC.LANG_LOCALE);
		
		pecvoy_inited = true;
		
		if(Hardware.LOGGING)Log.i("GAMETHREAD","call to Pecvoy_main() returned, starting sleep loop.");
		
		while(running) {
			while(playing) {
			
			// The current buffer receives the text of this command, if it has any, and bufsize
			// limits how much the engine may write.
			packed_command = CheckCommandQueue(textbuffers[whichbuffer],TEXTBUFFERSIZE);
			// A zero command byte means the queue was empty; the upper bytes are not checked in
			// that case.
			if( (0x00000000000000ff & packed_command) == 0 ) {
				// no command to process, relinquish
				// a little CPU time before checking again
				SystemClock.sleep(5);
				
			} else {
					// found command, process it
					process_command(packed_command,whichbuffer);
			}
			// move on to the next text buffer
			whichbuffer++;
			// Wraps back to 0, so whichbuffer always stays a valid index into textbuffers.
			if(whichbuffer >= NUMTEXTBUFFERS)whichbuffer = 0;
			}
		}
		if(EMERGENCY_SAVE == false) {
			
			// Returns true when the engine wrote an automatic save while closing.
			DidEmergencySave = CloseEngine();
			if(DidEmergencySave == true) {
				Log.i("GAMETHREAD","Engine did an AUTO save");
			} else {
				Log.i("GAMETHREAD","Engine did NOT do AUTO save");
			}
			// wait briefly for the engine to finish writing
			SystemClock.sleep(300);
		} else {
			// the save is run from a separate service which calls
			//  into the jni code to write the file-system data
			Log.v("GAMETHREAD","Starting emergency save service");
			// run returns right after this and does not wait for the service.
			context.startService(new Intent(context, EmergencySaveService.class) );

		}
		
	}
	
	 /**
	  * Started service whose only job is to call CloseEngine outside this thread.
	  */
	 public static class EmergencySaveService extends Service {
		  /** Lifecycle Method */		  
		  @Override
		  public IBinder onBind(Intent intent) {
		    // Binding is not supported; the service works only through startService.
		    return null;
		  }
		  
		  @Override
		  public void onStart(Intent intent, int startId) {
			  // The result of CloseEngine is ignored here, unlike in run. A static service has no
			  // GameThread of its own, so a new one is the receiver of the native call.
			  new GameThread(this, null).CloseEngine();
		  }

	 }
	
	/**
	 * Layout of pack by bit: 0..7 command, 8..15 quadpack1, 16..23 quadpack2, 24..31 quadpack3,
	 * 32..39 quadpack4, 40..47 quadpack5. Each quarter is a signed byte, so raw values 128..255
	 * arrive as negatives. Example: pack 0x0302 gives cmd 2 and quadpack1 3, which calls LoadBg(3,
	 * 0).
	 */
	public void process_command(long pack,int buffernum) {
		
		long halfpack2;	// upper 32 bits
		
		byte quadpack1,quadpack2,
		quadpack3,quadpack4,
		quadpack5;	// 8-bit quarters
		
		byte cmd;
		
		cmd = (byte)(0x00000000000000ff & pack);
		quadpack1 = (byte)((0x000000000000ff00 & pack) >> 8);
		quadpack2 = (byte)((0x0000000000ff0000 & pack) >> 16);
		quadpack3 = (byte)((0x00000000ff000000 & pack) >> 24);
		
		// Arithmetic shift; only the low 16 bits of halfpack2 are used below, so the sign bits it
		// pulls in don't matter.
		halfpack2 = pack >> 32;
		quadpack4 = (byte)(0xffL & halfpack2);
		quadpack5 = (byte)((0xff00L & halfpack2) >> 8);
		
		switch(cmd) {
		case PALIB_CMD_LOADBG:
			
			Hardware.LoadBg(quadpack1, quadpack2);
			break;
		case PALIB_CMD_MYORINMAPTILE:
			
			break;
		case PALIB_CMD_BGSCROLLXY:
			
			// The short cast keeps bits 16..31, and Y takes bits 32..47, both as signed 16-bit
			// values. Example: bits 16..31 equal to 0xFFF0 give X = -16.
			short X = (short)((0xffffffffffff0000L & pack) >> 16);
			
			short Y = (short)(0xffff & halfpack2);
			
			Hardware.BgScrollXY(quadpack1,X,Y);
			break;
		case PALIB_CMD_CREATESPRITE:
			// For this command X spans bits 24..39, with quadpack3 as its low byte and quadpack4
			// as its high byte, and Y spans bits 40..55. Example: bits 24..31 = 0x40 and bits
			// 32..39 = 0x01 give X = 0x0140 = 320.
			X = (short)((0xffffffffff000000L & pack) >> 24);
			X = (short)(((0xffL & halfpack2) << 8) | (0xff & X));
			Y = (short)((0xffff00L & halfpack2) >> 8);
			//spritenum,spritesize,startX,startY
			Hardware.CreateSprite(quadpack1,quadpack2,X,Y);
			break;
		case PALIB_CMD_SETSPRITEXY:
			// The same packing as BGSCROLLXY: X is taken from bits 16..31 and Y from bits 32..47.
			X = (short)((0xffffffffffff0000L & pack) >> 16);
			Y = (short)(0xffff & halfpack2);
			Hardware.SetSpriteXY(quadpack1,X,Y);
			break;
		case PALIB_CMD_SETSPRITEFRAME:
			Hardware.SetSpriteFrame(quadpack1,quadpack2);
			break;
		case PALIB_CMD_STARTSPRITEANIM:
			Hardware.StartSpriteAnim(quadpack1,quadpack2,quadpack3,quadpack4);
			break;
		case PALIB_CMD_SETLAYOUT:
			// The layout number has to be set before LoadLayout reads it, and the replacement
			// count is cleared after the new layout has been loaded.
			Background.mSTATICLayout = quadpack1;
			Background.LoadLayout(context);
			
			Background.mSTATICCurrNumReplacements = 0;
			break;
		case PALIB_CMD_DEACTIVATEBG:
			if(Hardware.LOGGING)Log.i("GAMETHREAD","GOT DeactivateBg command! " + quadpack1);
			Hardware.Bgs[quadpack1].mActive = false;
			break;
		case PALIB_CMD_LOADTILEDBG:
			// hand the layout data to the engine before loading the background
			LoadProcessedLayout();
			
			Hardware.LoadTiledBg(quadpack1,quadpack2);
			break;
		case PALIB_CMD_REPLACETILE:
			// The cell index comes from bits 16..31 and the tile from quadpack4. Only the Java
			// array changes here; the engine sees the change the next time layoutData is passed to
			// it, for example on LOADTILEDBG.
			X = (short)((0xffffffffffff0000L & pack) >> 16);
			if(Hardware.LOGGING)Log.i("GAMETHREAD","GOT ReplaceTile command! " + quadpack1 + " cell=" + X + " tile=" + quadpack4 );
			Background.layoutData[X] = quadpack4;
			break;
		case PALIB_CMD_PLAYSOUND:
			SFX.playSound(quadpack1);
			break;
		case PALIB_CMD_OUTPUTTEXT:
			// the text of each command sits in its own buffer out of
			//     NUMTEXTBUFFERS 128 byte long buffers, so a following command
			//     can't overwrite it while it is still being used
			textString = new String(textbuffers[buffernum],0,(int)quadpack3);
			
			Hardware.OutputText(quadpack1,quadpack2,textString);
			
			break;
		case PALIB_CMD_MESSAGEON:
			
			Hardware.MessageOn = true;
			break;
		case PALIB_CMD_MESSAGEOFF:
			
			Hardware.MessageOn = false;
			break;
		case PALIB_CMD_OUTPUTMESSAGE:
			// see comment for OUTPUTTEXT
			textString = new String(textbuffers[buffernum],0,(int)quadpack3);
			Hardware.OutputMessage(quadpack1,quadpack2,textString);
			break;
		case PALIB_CMD_CLEARTEXT:
			Hardware.ClearText();
			break;
		case PALIB_CMD_CLONESPRITE:
			Hardware.CloneSprite(quadpack1,quadpack2);
			break;
		case PALIB_CMD_SETSPRITEHFLIP:
			Hardware.SetSpriteHFlip(quadpack1,quadpack2);
			break;
		case PALIB_CMD_SETSPRITEPRIO:
			Hardware.Sprites[quadpack1].mPriority = quadpack2;
			break;
		case PALIB_CMD_LOADHUDBG:
			if(Hardware.LOGGING)Log.i("GAMETHREAD","GOT LoadHUDBg command! " + quadpack1 + "," + quadpack2);
			Hardware.LoadHUDBg(quadpack1,quadpack2);
			break;
		case PALIB_CMD_LOADPLAYMOD:
			Hardware.LoadPlayMOD(quadpack1);
			break;
		case PALIB_CMD_MENUON:
			Hardware.MenuOn();
			// Posted to PVEFC.mHandler rather than run here, so the button update runs on that
			// handler's thread and not on the engine thread.
			PVEFC.mHandler.post(PVEFC.mUpdateButtons);
			break;
		case PALIB_CMD_MENUOFF:
			
			Hardware.MenuOff();

			PVEFC.mHandler.post(PVEFC.mUpdateButtons);
			
			System.gc();
			break;
		case PALIB_CMD_TURNONMENU:
			
			Hardware.TurnOnMenu(quadpack1);
			PVEFC.mHandler.post(PVEFC.mUpdateButtons);
			break;
		case PALIB_CMD_TURNOFFMENU:
			
			Hardware.TurnOffMenu(quadpack1);
			PVEFC.mHandler.post(PVEFC.mUpdateButtons);
			break;
			
		case PALIB_CMD_MENUTEXT:
			
			
			// quadpack3 holds the text length in bytes, decoded from this command's own buffer
			// with the platform's default charset.
			textString = new String(textbuffers[buffernum],0,(int)quadpack3);
			Hardware.MenuText(quadpack1, quadpack2, textString,quadpack4);

			break;
		case PALIB_CMD_SETMENUROW:
			// Passes on all five argument bytes unchanged.
			Hardware.SetMenuRow(quadpack1,quadpack2,quadpack3,quadpack4,quadpack5);
			break;
		case PALIB_CMD_RESETBG:
			Hardware.ResetBgSys();
			break;
		case PALIB_CMD_HIDEBG:
			if(Hardware.LOGGING)Log.i("GAMETHREAD","GOT HideBg command! " + quadpack1);
			Hardware.Bgs[quadpack1].mActive = false;
			break;
		case PALIB_CMD_SHOWBG:
			if(Hardware.LOGGING)Log.i("GAMETHREAD","GOT ShowBg command! " + quadpack1);
			Hardware.Bgs[quadpack1].mActive = true;
			break;
		case PALIB_CMD_BUTTONS:
			if(Hardware.LOGGING)Log.i("GAMETHREAD","GOT Buttons command! " + quadpack1);
			break;
		case PALIB_CMD_SETBRIGHTNESS:
			
			Hardware.SetBrightness(quadpack1);
			break;
		case PALIB_CMD_BUTTONSON:
			
			PVEFC.AButtonVis = true;		
			PVEFC.BButtonVis = true;
			// The X button is shown only when the first argument equals 1; the other buttons are
			// always shown.
			PVEFC.XButtonVis = quadpack1 == 1;
			PVEFC.LButtonVis = true;		
			PVEFC.DPADButtonVis = true;		
			PVEFC.MAPButtonVis = true;	
			// Under any other handheld scheme the diagonal button keeps its previous visibility.
			if(PVEFC.HANDHELD_CONTROL_SCHEME == PVEFC.HANDHELD_CONTROL_SCHEME_1) { PVEFC.DIAGButtonVis = true; }
			PVEFC.VHButtonVis = true;
			PVEFC.CROWButtonVis = true;
			PVEFC.ROTATEButtonVis = true;
			

			  PVEFC.mHandler.post(PVEFC.mUpdateButtons);
			  
			// Only set here; nothing in this method clears it again.
			if( (PVEFC.GALAXYDEVICE == false && PVEFC.HANDHELD_CONTROL_SCHEME == PVEFC.HANDHELD_CONTROL_SCHEME_1) ||
					(PVEFC.GALAXYDEVICE == true && PVEFC.TABLET_CONTROL_SCHEME == PVEFC.TABLET_CONTROL_SCHEME_1))
			{
				// use the new vh/ diag type
				PVEFC.NEWVHDIAGgoup = true;
			}
			break;
		case PALIB_CMD_BUTTONSOFF:
			PVEFC.AButtonVis = false;		
			PVEFC.BButtonVis = false;		
			PVEFC.XButtonVis = false;		
			PVEFC.LButtonVis = false;		
			PVEFC.DPADButtonVis = false;			
			PVEFC.MAPButtonVis = false;		
			PVEFC.DIAGButtonVis = false;		
			PVEFC.VHButtonVis = false;
			PVEFC.CROWButtonVis = false;
			PVEFC.ROTATEButtonVis = false;
	
			  PVEFC.mHandler.post(PVEFC.mUpdateButtons);

			break;
		case PALIB_CMD_DELETESPRITE:
			// Reads mEngineResID from the same sprite just deactivated, to find the bitmap to
			// release.
			Hardware.Sprites[quadpack1].DeActivate();
			if(UNUSE_SPRITE_BITMAPS == true  ) {
				Hardware.sprBits[Hardware.Sprites[quadpack1].mEngineResID].UnUseBitmap();
			}
			break;
		case PALIB_CMD_OPENKEYBOARD: // label
			PVEFC.LabelTextVis = true;
			  PVEFC.mHandler.post(PVEFC.mUpdateButtons);
			break;
		case PALIB_CMD_RESETSPRITESYS:
			// Walks all NUM_SPRITES entries, active or not.
			for(int i=0;i<Hardware.NUM_SPRITES;i++) {
				Hardware.Sprites[i].DeActivate();
				if(UNUSE_SPRITE_BITMAPS == true  ) {
					Hardware.sprBits[Hardware.Sprites[i].mEngineResID].UnUseBitmap();
				}
			}
			
			System.gc();
			break;
		case PALIB_CMD_DELETEBG:
			// Locks the background object so that ResetBg can't interleave with other code that
			// synchronizes on the same Bgs entry.
			synchronized(Hardware.Bgs[quadpack1]) {
				Hardware.Bgs[quadpack1].ResetBg();
			}
			break;
			
		case PALIB_CMD_STATSON:
			
			Hardware.mStatsOn = true;
			
			break;
		case PALIB_CMD_STATSOFF:
			
			Hardware.mStatsOn = false;
			
			break;
			
			//--------------
		case PALIB_CMD_CLEARKEYS:
			Hardware.ClearPad();
			break;
			
			//--------------
		case PALIB_CMD_LOADUNSCALEDBG:
			
			Hardware.LoadUnscaledBg(quadpack1,quadpack2);
			break;
			
			//--------------
		case PALIB_CMD_SNDSETVOLUME:
			
			Hardware.SndSetVolume(quadpack1);
			break;
			
			//--------------
		case PALIB_CMD_FADERECT:
			
			// quadpack5 is signed, so raw values 128..255 read as negative and also turn the fade
			// on; only 127 turns it off. Arguments are left, top, width and height: 10, 20, 100,
			// 50 give the rect 10,20 to 110,70. Alpha is 255 - 2*quadpack5, so 0 gives 255 and 100
			// gives 55.
			if(quadpack5 < 127) {
				Hardware.Fadeleft = (short)quadpack1;
				Hardware.Fadetop = (short)quadpack2;
				
				Hardware.Faderight = (short)(quadpack3+quadpack1);
				Hardware.Fadebottom = (short)(quadpack4+quadpack2);
				Hardware.FadeAlpha = 255 - (quadpack5<<1);
				if(Hardware.LOGGING)Log.i("GameThread","turning on Fade!");
				Hardware.FadeOn = true;
			} else {
				if(Hardware.LOGGING)Log.i("GameThread","turning **OFF** Fade!");
				Hardware.FadeOn = false;
			}
			
			break;
		case PALIB_CMD_CROWCOMMENT:	
			
			textString = new String(textbuffers[buffernum],0,(int)quadpack3);

			Hardware.CrowComment(textString);
			
			break;
			//--------------
		case PALIB_CMD_CONFIRMDIALOG:
			
			Hardware.mConfirmDialogColorOn = true;
			PVEFC.mHandler.post(PVEFC.mUpdateButtons);
			
			break;
			//--------------
		case PALIB_CMD_SHOWCREDITSONE:
			Hardware.MessageOn = false;
			// Clears the message first so that no message shows over the credits screen.
			Credits.currstate = Credits.STATE_CREDITS;
			
			break;
			//--------------
		case PALIB_CMD_SHOWCREDITSTWO:
			// get rid of any previous ending credit message
			Hardware.MessageOn = false;
			Credits.currstate = Credits.STATE_CREDITS_THANKS;
			
			break;
		}
        
	}
	
	
	/**
	 * Returns the packed command described at process_command, with a zero low byte when the queue
	 * is empty.
	 */
	public native long CheckCommandQueue(byte [] fpbuffer,int bufsize);
	public native int Pecvoy_main(String pathname, int timeseed, boolean skipintro,
								  boolean jumpintogame,boolean autosave,int language);
	
	/**
	 * Called from run on normal shutdown and from EmergencySaveService otherwise.
	 */
	public native boolean CloseEngine(); // boolean if did emergency save
	

	public static native void SetAutoSave(boolean autosave);
	
	public static void SetEngineAutoSave(boolean autosave) {
		SetAutoSave(autosave);
	}
	
	// fast and dirty -testing only-
	public void CloseDown() {
		// Both flags are needed for run to finish; see the note on the flags.
		playing = false;
		running = false;
	}
	
	/**
	 * Per-frame handoff: reads the pads, gives pad state and the shared HUD buffers to the engine
	 * through SignalVBL, then applies the HUD changes it reports. Nothing happens beyond reading
	 * the pads while Hardware.sprbgbuffer is null.
	 */
	public static void VBLTick(boolean drawHUDdots){
		
        Hardware.GetKeypads(pads);
        if(pads[0] != 0) {
        	if(Hardware.LOGGING)Log.i("VBLTICK","SOMETHING ON KEYPAD ****"+pads[0]);
        }
        if(Hardware.sprbgbuffer != null) {
        	
        	byte HUDflag = SignalVBL(pads[0],pads[1],pads[2],
        				Hardware.mDashOn,
        				Hardware.sprbgbuffer,
        				Background.HUDnewlightbuffer,
        				Hardware.huddotsbuffer);
        
        	Hardware.TestProcessHWBuffer();
        	// Bit 0 of the flag returned by SignalVBL asks for the merged HUD background's cells
        	// to be rebuilt.
        	if((Hardware.MERGE_HUD_BGS)&&((HUDflag & 0x01)!=0))Hardware.Bgs[HUD_BG].ProcessHUDcellsOptimized();
        		
        	if(Hardware.MERGE_HUD_BGS) {
               	if(drawHUDdots) {
	        		Hardware.EraseHUDdotspixels();
	                Hardware.SetHUDdotspixels();
               	}
                // Called whenever HUD backgrounds are merged, whether or not the dots were drawn
                // this frame.
                ReleaseHUDdotsbuffer();
            }
        	
        	
        }
		
	}
	
	public static void MakeHeroInvincible() {
		MakeInvincible();
	}
	
	public static native void MakeInvincible();
	
	public static void SetLanguageAfterInit(int newlang) {
		// Any language outside the EN..JA range is ignored without notice.
		if((newlang >= PVEFC.LANG_LOCALE_EN)&&(newlang <= PVEFC.LANG_LOCALE_JA)) SetLanguageOnTheFly(newlang);
	}
	
	public static native void SetLanguageOnTheFly(int newlang);
	
	public static void TransferLayout() {
		XferLayout(Background.layoutData);
	}
	public static native void XferLayout(byte [] grid);

	public static void TransferLabel() {
		// The label is cut to NUM_LABEL_CHARS: a 25-character entry sends its first 20 characters,
		// and an empty one is logged and sent as an empty string.
		int len = PVEFC.LabelText.getText().length();
		if(len > GameThread.NUM_LABEL_CHARS) {
			len = GameThread.NUM_LABEL_CHARS;
		}
		if(len == 0) Log.i("TRANSFERLABEL","label length 0");
		String labelstring =  PVEFC.LabelText.getText().toString().substring(0, len);
		if(Hardware.LOGGING)Log.i("TRANSFERLABEL","entered label ->"+labelstring);
		XferLabelString(labelstring);
		
	}
	public static native void XferLabel(char [] name, int len);
	public static native void XferLabelString(String name);
	
	// hand the processed layout to the engine
	public static void LoadProcessedLayout() {
		LoadProcLayout(Background.layoutData);
	}
	
	// this function (native method) in jni loads the
	//   layout from Background.layoutData
	public static native void LoadProcLayout(byte [] grid);
	
	// game engine crashed, launch the error report
	public static void pecvoyEngineCrashed() {
		Log.i("PECVOYENGINE","****CAUGHT the seg fault!!****");
		// Opens the error report activity with a flag marking an engine crash, using the context
		// and activity held by ErrorReporter.
		Intent ErrorIntent = new Intent(ErrorReporter.CurContext,ErrorReportActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("PECVOYENGINE", true);
		ErrorIntent.putExtras(b);
		ErrorReporter.ParentAct.startActivity(ErrorIntent);
	}
	
	// --------------------------------------------------------
	// now unused
	public static native void NEWSignalVBL(int STICKY,int StickyState,int pskeys,byte [] sbuffer);
	//
	public static native byte SignalVBL(int newpress,int held,int released,
										  boolean newdashon,
										  short [] sbuffer,
										  int [] lbuffer,
										  byte [] dotsbuffer);
	
	public static native void ReleaseHUDdotsbuffer();
	
	
}
