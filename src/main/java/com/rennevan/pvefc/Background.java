/*
 * Holds one screen background and draws it onto a Canvas in one of three modes: a single bitmap
 * stretched into mRect, a scrolling map built from a vertical strip of square tiles picked by the
 * shared 64x48 byte layout, or a HUD overlay lit one pixel per layout cell from a bit buffer.
 * Sizes are worked out against a 256x192 logical screen and scaled by the real screen's ratio to
 * it. A Load...Bitmap call picks the mode by setting mBitmap, mRect, mTiledBg and mTiledType, the
 * Scroll methods move the view, and Draw reads that state under this object's lock. LoadLayout
 * fills the static layoutData that the tiled draws read, and ResetBg drops the bitmaps and arrays.
 */
package com.rennevan.pvefc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class Background {

     /**
      * Width and height in real pixels that the loaded bitmap covers; the Load methods set them
      * and ScrollXY uses them for the right and bottom edges.
      */
     private float widscale;
     private float hiscale;
     public Bitmap mBitmap;
     public static AsyncTask<Void, Void, Void>sHUDTask=null;
     
     /**
      * Tile size in source pixels and after scaling to the screen; tiles are square, so each
      * height copies its width.
      */
     private int mTiledWidth;
     private int mTiledHeight;
     private int mScaledTiledWidth;
     private int mScaledTiledHeight;
     /**
      * How many tiles to draw per row and column, and the layout grid size; they keep earlier
      * values (zero on a new object, so nothing is drawn) unless LoadTiledBgBitmap sets them.
      */
     private int mDraw_Across;
     private int mDraw_Down;
     private int mCells_Across;
     private int mCells_Down;
     
     public static final int DS_WIDTH=256;
     public static final int DS_HEIGHT=192;
     
     /**
      * TYPE9X7 marks a 32-pixel tiled map; TYPE32X24 marks a HUD bitmap, which both tiled draw
      * paths skip and which the HUD cell updates require.
      */
     public static final int TYPE9X7 = 1;
     public static final int TYPE32X24 = 2;
     
     private int mLastX;
     private int mLastY;
     
     private static InputStream layoutInStream;
     private static int layoutsize;
     
     /**
      * mRect is the destination of a stretched bitmap; the two tiled rects are reused for every
      * tile, so no Rect is allocated while drawing.
      */
     private Rect mRect = new Rect();
     private Rect mWindowRect = new Rect();
     private Rect mTiledSrcRect = new Rect();
     private Rect mTiledDestRect = new Rect();
     
     public Bitmap mBitmapScaled;
     public Bitmap mBitmapBackup;
     public int[] mHUDArray;
     public int[][] mHUDBackup;
     public Bitmap mBitmap565;
     /**
      * Colour of each lit HUD cell: blue at alpha 64 of 255, so what lies below still shows.
      */
     public static final int mHUDCOLOR = Color.argb(64,0,0,255);
     private static boolean mTEMPcelltoggle=false;
     private static long lasttiledtime=0;
     
     public boolean mActive=false;
     public boolean mTiledBg=false;
     public int mTiledType=0;
     
     //the REAL screen pixel dimensions
     private int mWidth;
     private int mHeight;
     
     private int mX;
     private int mY;
    
     private float mScaleX;
     private float mScaleY;

     public static final int CELLS_ACROSS = 64;
     public static final int CELLS_DOWN = 48;
     /**
      * One byte per cell, row by row, 64 cells by 48 rows (3072 bytes).
      */
     public static final int LAYOUTSIZE = CELLS_ACROSS*CELLS_DOWN;
     public static byte layoutData[]=new byte[LAYOUTSIZE];

     public static final int DRAW_ACROSS = 9; //actually 8, but adding 1 for wraparound
     public static final int DRAW_DOWN = 7;//actually 6, but adding 1 for wraparound
     
     public static final int HUDLAYOUTSIZE = 32*24;
     public static final int HUD_DRAW_ACROSS = 32;
     public static final int HUD_DRAW_DOWN = 24;
    
     
     public static int mSTATICLayout=0;
     public static int mSTATICCurrNumReplacements=0;
     
     private static int[] layout_res_ids={
    	R.raw.trn0,
    	R.raw.trn3,
    	R.raw.trn1,
    	R.raw.trn2,
    	R.raw.strat1,
    	R.raw.strat2,
    	R.raw.strat3,
    	R.raw.strat4,
    	R.raw.strat5,
    	R.raw.strat6,
    	R.raw.strat7,
    	R.raw.strat8,
    	R.raw.wn7,
    	R.raw.wv3,
    	R.raw.wrhse1,
    	R.raw.th1,
    	R.raw.th2,
    	R.raw.thg1,
    	R.raw.far1,
    	R.raw.fc1,
    	R.raw.fc2,
    	R.raw.fc3,
    	R.raw.fc4,
    	R.raw.fc5,
    	R.raw.fc6,
    	R.raw.df1,
    	R.raw.df2,
    	R.raw.df3,
    	R.raw.df4,
    	R.raw.rg1npc,
    	R.raw.rg2npc,
    	R.raw.rg3npc,
    	R.raw.rg4npc,
    	R.raw.rg6npc,
    	R.raw.rg5npc,
    	R.raw.sn1,
    	R.raw.sn2,
    	R.raw.sn3,
    	R.raw.sn4,
    	R.raw.bfd3,
    	R.raw.bfd2,
    	R.raw.cv1,
    	R.raw.cv2,
    	R.raw.cv3,
    	R.raw.bcv5,
    	R.raw.frcv,
    	R.raw.cat1,
    	R.raw.cat2,
    	R.raw.cat3,
    	R.raw.cat4,
    	R.raw.cat5,
    	R.raw.tf1,
    	R.raw.tf2,
    	R.raw.tf3,
    	R.raw.tf4,
    	R.raw.tf5,
    	R.raw.tf6,
    	R.raw.af1,
    	R.raw.af2,
    	R.raw.snow10,
    	R.raw.snow09,
    	R.raw.snow08,
    	R.raw.uglake1,
    	R.raw.uglake2,
    	R.raw.uglake3,
    	R.raw.sicktrn1,
    	R.raw.sicktrn2,
    	R.raw.sicktrn3,
    	R.raw.rns1,
    	R.raw.rns2,
    	R.raw.rns3,
    	R.raw.rns4,
    	R.raw.castle1,
    	R.raw.castle2,
    	R.raw.castle3,
    	R.raw.castle4,
    	R.raw.castle5,
    	R.raw.castle6
     };
 	 
 	 public static final int NUM_REPLACEMENTS=8;
 	 public static int[] mSTATICReplaceCell=new int[NUM_REPLACEMENTS];
	 public static int[] mSTATICReplaceTile=new int[NUM_REPLACEMENTS];
     
     // one bit per layout cell
     public static final int NUM_INTS_HUD_BUFFER = LAYOUTSIZE>>5;
     /**
      * Bit b of int id stands for layout cell id*32+b, so the 96 ints cover all 3072 cells.
      */
     public static int[] HUDnewlightbuffer = new int[NUM_INTS_HUD_BUFFER];
     
     /**
      * Stores the real screen size and its scale from the 256x192 logical screen; an 800x480
      * screen gives mScaleX=800/256=3.125 and mScaleY=480/192=2.5.
      */
     public Background(int wid,int hi){
    	
    			mWidth=wid;
    			mHeight=hi;
				mX=0;
				mY=0;
    		 
		    	mRect.left=0;
		    	mRect.top=0;
		    	mRect.right=wid;
		    	mRect.bottom=hi;
		    	
		    	mWindowRect.left=0;
		    	mWindowRect.top=0;
		    	mWindowRect.right=DS_WIDTH;
		    	mWindowRect.bottom=DS_HEIGHT;
		    	
		    	mScaleX=(float)mWidth/DS_WIDTH;
		    	mScaleY=(float)mHeight/DS_HEIGHT;
		    	
		    	if(Hardware.LOGGING){
					Log.i("BACKGROUND","screen width, height "+mWidth+","+mHeight);
					Log.i("BACKGROUND","Scale set to "+mScaleX+","+mScaleY);
				}
		    	
     }
     
     /**
      * Reads the raw resource chosen by mSTATICLayout, which must index layout_res_ids, into
      * layoutData with a single read of at most LAYOUTSIZE bytes. On an IOException the trace is
      * printed and TransferLayout still runs with whatever layoutData holds.
      */
     public static void LoadLayout(Context cont){
    	 layoutInStream=cont.getResources().openRawResource(layout_res_ids[mSTATICLayout]);
    	 // Read layout file into buffer
    	 try {
    		layoutsize=layoutInStream.read(layoutData,0,LAYOUTSIZE);  
    	 } catch (IOException e) {
    		 e.printStackTrace();	
    	 }
    	 
    	 // hand the layout data over to the game thread
    	 GameThread.TransferLayout();
     }
     
     /**
      * Places logical point (x,y) at the screen's top left by shifting the rect by minus the
      * scaled offset while keeping the size set at load; with mScaleX=3.125 and x=10, left becomes
      * -31 and right about widscale-31.
      */
     public void ScrollXY(int x,int y){
    		mX=x;
    		mY=y;
	    	mRect.left=-(int)(x*mScaleX);
	    	mRect.top=-(int)(y*mScaleY);
	    	mRect.right=(int)(widscale-(x*mScaleX));
	    	mRect.bottom=(int)(hiscale-(y*mScaleY));
     }
     
     /**
      * Unlike ScrollXY, the offset is in real pixels, unscaled, and the rect stays one screen wide
      * rather than the loaded bitmap's width.
      */
     public void ScrollX(int x){
    		mX=x;
	    	mRect.left=x;
	    	mRect.right=mWidth+x;
    }
     
     public void ScrollY(int y){
    		mY=y;
	    	mRect.top=y;
	    	mRect.bottom=mHeight+y;
    }
    
     public void DumpRect(){
     	Log.i("BACKGROUND","mRect is "+mRect.left+","+mRect.top+" - "+mRect.right+","+mRect.bottom);
     }

     /**
      * Stretches a bitmap drawn for the 256x192 logical screen: the rect is the bitmap's size over
      * 256x192 times the real screen size, so a 512x384 bitmap on an 800x480 screen gives a
      * 1600x960 rect that ScrollXY can slide. The orig sizes are not used.
      */
     public void LoadBgBitmap(Bitmap bit,int origwidth,int origheight){
     	mBitmap=bit;
     	
     	widscale=bit.getWidth();
		hiscale=bit.getHeight();
		
     	widscale/=DS_WIDTH;
     	hiscale/=DS_HEIGHT;
		
     	if(Hardware.LOGGING){
     		Log.i("BACKGROUND","LoadBg() BG is "+widscale+","+hiscale+" over standard DS");
		}
     	
		widscale*=mWidth;
		hiscale*=mHeight;
		
     	mRect.left=0;
    	mRect.top=0;
    	mRect.right=(int)widscale;
    	mRect.bottom=(int)hiscale;
     	
    	if(Hardware.LOGGING){
    		Log.i("BACKGROUND","LoadBg() SCALED RECT WIDTH, HEIGHT ARE "+widscale+","+hiscale);
    	}
     	mActive=true;
     	mTiledBg=false;
     	mTiledType=0;
     }
     
     /**
      * Keeps the bitmap at its own pixel size, enlarged by the screen scale over BASELINE_SCALE
      * only when the scale is above the baseline; it is never shrunk.
      */
     public void LoadUnscaledBgBitmap(Bitmap bit,int origwidth,int origheight){
      	mBitmap=bit;
      	 
      	widscale=bit.getWidth();
 		hiscale=bit.getHeight();
 		 
      	if(mScaleX>Hardware.BASELINE_SCALE){
      		widscale=widscale*mScaleX/Hardware.BASELINE_SCALE;
      		hiscale=hiscale*mScaleY/Hardware.BASELINE_SCALE;
      	}
      	
      	if(Hardware.LOGGING){
      		Log.i("BACKGROUND","LoadUnscaledBg() BG is "+widscale+","+hiscale);
 		}
      	
      	mRect.left=0;
     	mRect.top=0;
     	mRect.right=(int)widscale;
     	mRect.bottom=(int)hiscale;
     	mActive=true;
     	mTiledBg=false;
     	mTiledType=0;
      }

     /**
      * Sets up a HUD overlay that covers the whole screen. The arrays are allocated once and only
      * cleared after that, so later bitmaps must have the size of the first.
      */
     public void LoadHUDBitmap(Bitmap bit){
       	 
     	//needs to be a mutable copy so we can draw on it
     	mBitmap=bit.copy(Bitmap.Config.ARGB_8888,true);
     	
     	//create a HUDArray for cell updates rather than setPixel's
     	if(Hardware.MERGE_HUD_BGS){
     		int wid=bit.getWidth();
     		int hi=bit.getHeight();
     		if(mHUDBackup==null){
	     		mHUDArray=new int[wid*hi];
	     		mHUDBackup=new int[wid][hi];
     		} else {
     			for (int y = 0; y < hi; y++) {
    				for (int x = 0; x < wid; x++) {
    					mHUDArray[y*wid+x]=0;
    					mHUDBackup[x][y]=0;
    				}
    			}
    		
     		}
     	}
     	 
       	widscale=bit.getWidth();
  		hiscale=bit.getHeight();
  		
  		if(Hardware.LOGGING){
      		Log.i("BACKGROUND","**LoadHUDBg()** SOURCE BITMAP WIDTH, HEIGHT ARE "+widscale+","+hiscale);
      	}
  		
  		// The source size is only logged; the HUD rect is exactly the real screen.
  		widscale=1f;
  		hiscale=1f;
  		
  		widscale*=mWidth;
		hiscale*=mHeight;
      	
      	mRect.left=0;
     	mRect.top=0;
     	mRect.right=(int)widscale;
     	mRect.bottom=(int)hiscale;
      	
       	if(Hardware.LOGGING){
      		Log.i("BACKGROUND","**LoadHUDBg()** SCALED RECT WIDTH, HEIGHT ARE "+widscale+","+hiscale);
      	}
      	
     	mActive=true;
     	mTiledBg=false;
     	// TYPE32X24 with mTiledBg false makes Draw stretch mBitmap and lets the ProcessHUDcells
     	// methods run.
     	mTiledType=TYPE32X24;
     }
        
     /**
      * Paints each cell whose bit is set in HUDnewlightbuffer onto the mutable HUD bitmap with
      * setPixel, and onto mBitmapBackup as well when merging is on, so that bitmap must be set by
      * then. Bits are not cleared here, so lit cells are painted again on every call.
      */
     public void ProcessHUDcells(){
    	 if(mBitmap!=null && mTiledType==TYPE32X24){
    		 
    		 int index=0, x, y, bit=0;
    		 
				    		 for(int id=0;id<NUM_INTS_HUD_BUFFER;id++,bit=0){
				    		 // An int of zero is skipped without scanning its 32 bits.
				    		 if(HUDnewlightbuffer[id]!=0){
				    		 
				    		 // shiftedbit becomes 0 after shifting past bit 31, which ends the scan of
				    		 // this int. The outer loop resets bit to 0.
				    		 for(int shiftedbit=1;shiftedbit!=0;bit++,shiftedbit<<=1){
				    		 
				    		 if((HUDnewlightbuffer[id]&shiftedbit)!=0){
				    			 index=(id<<5)+bit;//id*32+bit
				    			 
				    			 // The grid is 64 cells wide: index 69 (int 2, bit 5) gives
				    			 // y=69>>6=1 and x=69-64=5.
				    			 y = index >> 6;
				    			 x = index - (y << 6);
				    			 
				    			 mBitmap.setPixel(x,y,mHUDCOLOR);
				    			 if(Hardware.MERGE_HUD_BGS){
				    				 mBitmapBackup.setPixel(x,y,mHUDCOLOR);
				    			 }
				    		 }
				    		 
				    	 }
				    	 
				     }
				     
				     }
    	 }
     }
     
     /**
      * Same cell scan as ProcessHUDcells, but lit cells go into mHUDArray and mHUDBackup and the
      * whole array is copied to the bitmap with one setPixels. This needs the arrays LoadHUDBitmap
      * allocates when MERGE_HUD_BGS is on. Cells never lit are 0 in the array, so those pixels
      * become fully transparent.
      */
     public void ProcessHUDcellsOptimized(){
    	 int height=0;
    	 int width=0;
         
 		if(mBitmap!=null){
 			width=mBitmap.getWidth();
 			height=mBitmap.getHeight();
 		}
    
    	 if(mBitmap!=null && mTiledType==TYPE32X24){
    		 
    		 int index=0, x, y, bit=0;
    		 
				    		 for(int id=0,shiftedbit=0;id<NUM_INTS_HUD_BUFFER;id++,bit=0){
				    			 if(HUDnewlightbuffer[id]!=0){
				    		 
				    				 // Here the scan ends when the bit count reaches 32, not when
				    				 // the mask shifts to zero.
				    				 for(shiftedbit=1;bit<32;bit++,shiftedbit<<=1){
				    		 
						    		 if((HUDnewlightbuffer[id]&shiftedbit)!=0){
						    			 index=(id<<5)+bit;//id*32+bit
						    			 
						    			 y = index >> 6;
						    			 x = index - (y << 6);
						    			 
						    			 // The cell index is used as the array offset, which lands
						    			 // on row y, column x only if the bitmap is 64 pixels
						    			 // wide.
						    			 mHUDArray[index]=mHUDCOLOR;
						    			 mHUDBackup[x][y]=mHUDCOLOR;
						    		 }
						    		 
    				 		  }
			    	 
    				 }
				     
				     }
    		 
    		 // Stride and size are the bitmap's own width and height, matching the wid*hi array
    		 // made in LoadHUDBitmap.
    		 mBitmap.setPixels(mHUDArray,0,width,0,0,width,height);
    	 }
     
     }
     
     /**
      * Sets up a scrolling tiled map from a one-tile-wide vertical strip of square tiles, and
      * resets scrolling to the layout's top left. The strip is scaled once by the screen scale so
      * each tile is later copied 1:1; at scale 3.125 a 32-pixel tile becomes 100 pixels and 8 of
      * them fill 800.
      */
     public void LoadTiledBgBitmap(Bitmap bit,Bitmap bit565,int origwidth,int origheight){
      	mBitmap=bit;
      	mBitmap565=bit565;
      	mX=0;
      	mY=0;
      	mLastX=0;
      	mLastY=0;
      	 
      	widscale=bit.getWidth();
 		hiscale=bit.getHeight();
 		
 		// The scaled size comes from bit's dimensions, so bit565 is expected to match them.
 		mBitmapScaled = Bitmap.createScaledBitmap(bit565,(int)(bit.getWidth()*mScaleX),(int)(bit.getHeight()*mScaleY),false);
 		
 		mScaledTiledWidth=mBitmapScaled.getWidth();
 		// Taken from the width, since the height of the strip covers every tile in it.
 		mScaledTiledHeight=mScaledTiledWidth;
 		 
 		mTiledWidth=bit.getWidth();
 		mTiledHeight=mTiledWidth;
 		
 		// Only a 32-pixel tile marks the map TYPE9X7 and sets the draw counts and grid size.
 		if(mTiledWidth==32){
 			mDraw_Across=DRAW_ACROSS;
 	 		mDraw_Down=DRAW_DOWN;
 	 		mCells_Across=CELLS_ACROSS;
 	 		mCells_Down=CELLS_DOWN;
 	 		
 	 		mTiledType=TYPE9X7;
 		}
      	
      	widscale/=DS_WIDTH;
      	hiscale/=DS_HEIGHT;

 		widscale*=mWidth;
 		hiscale*=mHeight;
      	
      	mRect.left=0;
     	mRect.top=0;
     	mRect.right=(int)widscale;
     	mRect.bottom=(int)hiscale;
      	
     	// Starts as the first tile in source pixels; the draw loop overwrites top, right and
     	// bottom with scaled values for each tile.
     	mTiledSrcRect.top=0;
     	mTiledSrcRect.bottom=mTiledHeight;
     	mTiledSrcRect.left=0;
     	mTiledSrcRect.right=mTiledWidth;
     	
     	if(Hardware.LOGGING){
      		Log.i("BACKGROUND","LoadTiledBg() Tile Width, Height="+mTiledWidth+","+mTiledHeight);
      	}
     	
     	if(Hardware.LOGGING){
      		Log.i("BACKGROUND","LoadTiledBg() ScaledTiled Width, Height="+mScaledTiledWidth+","+mScaledTiledHeight);
      	}
     	
     	mActive=true;
     	mTiledBg=true;
      }
     
     /**
      * Draw then draws nothing until a Load method runs again; the static layout and HUD bit
      * buffer are left as they are.
      */
     public void ResetBg(){
     	
    	 mBitmap=null;
     	mActive=false;
     	mTiledBg=false;
     	mTiledType=0;
     	
     	mBitmap565=null;
     	mBitmapScaled=null;
     	
     	mBitmapBackup=null;
    	mHUDArray=null;
    	mHUDBackup=null;
     	
     }
     
     /**
      * The whole draw holds this object's lock; tiled maps go through HonedDrawTiled, and every
      * other mode stretches mBitmap into mRect.
      */
     public void Draw(Canvas c){
     	synchronized (this) {
     		
     		if(mActive && mBitmap!=null){
     			
     			if(mTiledBg){
     					HonedDrawTiled(c);
     			} else {
     				c.drawBitmap(mBitmap, null, mRect, null);
     			}
     		}
     		
     	}
     }
     
     /**
      * Uses the same cell arithmetic as HonedDrawTiled, but only TYPE9X7 places tiles at their
      * scaled positions; any other type halves the positions and steps by the scaled tile size.
      * With Hardware.TRY_SKIPPING_TILED a test bitmap is drawn in place of each tile.
      */
     private void DrawTiled(Canvas c){
    		int totalcells, tlcellx, tlcelly, pixincellx,pixincelly, scaledxpos, scaledypos;
    			
	    	if(mTiledType!=TYPE32X24){
	     	if(mBitmap!=null){
	    	
	    		totalcells=mCells_Across*mCells_Down;
		    		
	    		tlcellx=mX>>5;//top left cell which is occupied
	    		int adjY=mY;
	    		if(mY<0){
	    			tlcelly=((mY>>5)-1)+mCells_Down;//top left cell in y which is occupied
	    			adjY=(mCells_Down<<5)+mY;//deduct from y to get offset
	    		} else {
	    			tlcelly=mY>>5;//top left cell in y which is occupied
	    		}
	    		
	    		// pixel offset of the top left cell from the scroll position
	    		pixincellx=(tlcellx<<5)-mX;
	    		
	    		if(mY<0){
	    			pixincelly=(tlcelly<<5)-adjY;
	    		} else {
	    			pixincelly=(tlcelly<<5)-mY;
	    		}
	    	
	    		//if we're scaling we have to work out destination
	    		
	    		int deltax=(int)(mScaleX*mTiledWidth);
	    		int deltay=(int)(mScaleY*mTiledHeight);
	    		int endrow=mDraw_Down+tlcelly;
	    		
	    		int y=tlcelly;
	    		int x;
	    		int tile,layoffset=y*mCells_Across;
	    		int shiftx;
	    		int scaledtotalcells=mCells_Across*mCells_Down;
	    		
	    		for(scaledypos=(int)(mScaleY*pixincelly);y<endrow;y++){
	    			
	    			if(layoffset>=scaledtotalcells){
	    				layoffset-=scaledtotalcells;//wrap around to the top of the layout
	    			}
	    			
	    			for(scaledxpos=(int)(mScaleX*pixincellx),x=tlcellx;x<(mDraw_Across+tlcellx);x++){
	    				
	    				shiftx=(x<0)?(mCells_Across+x):(x>=mCells_Across)?(x-mCells_Across):x;//compensate for wraparound
	    				
	    				tile=layoutData[layoffset+shiftx]-1;
	    		
	    				mTiledSrcRect.top=mScaledTiledHeight*tile;
	    				mTiledSrcRect.right=mScaledTiledWidth;
	    				mTiledSrcRect.bottom=mTiledSrcRect.top+mScaledTiledHeight;
	    				
	    				if(mTiledType==TYPE9X7){
		    				mTiledDestRect.left=scaledxpos;
		    				mTiledDestRect.top=scaledypos;
		    				mTiledDestRect.right=mScaledTiledWidth+scaledxpos;
		    				mTiledDestRect.bottom=mScaledTiledHeight+scaledypos;
	    				} else {
	    					mTiledDestRect.left=scaledxpos>>1;
		    				mTiledDestRect.top=scaledypos>>1;
		    				mTiledDestRect.right=(scaledxpos>>1)+deltax;
		    				mTiledDestRect.bottom=(scaledypos>>1)+deltay;
	    				}
	    				
	    				if(Hardware.TRY_SKIPPING_TILED){
	    					c.drawBitmap(Hardware.TransparentTestBit, mTiledSrcRect, mTiledDestRect, null);
	    				} else {
	    					c.drawBitmap(mBitmapScaled, mTiledSrcRect, mTiledDestRect, null);
	    				}
	    				
	    				scaledxpos+=deltax;
	    			}
	    			layoffset+=mCells_Across;
	    			scaledypos+=deltay;
	    		}
	    	
	    	}
	    	}
    } 
     
       
     /**
      * Draws the block of tiles around scroll position mX,mY, given in logical pixels, wrapping at
      * the layout edges so the map repeats both ways. Each cell's layout byte picks a tile from
      * the pre-scaled strip.
      */
     private void HonedDrawTiled(Canvas c){
 		int tlcellx, tlcelly, pixincellx,pixincelly, scaledxpos, scaledypos;
 			
	    	if(mTiledType!=TYPE32X24){
 	    	if(mBitmap!=null){
 	    		//local reference, more efficient while drawing
	    			byte[] layData=layoutData;

	    		int totalcells=mCells_Across*mCells_Down;
		    		
	    		// >>5 divides by 32 rounding down, negatives included: mX=-10 gives column -1 and
	    		// pixincellx=-32+10=-22, so drawing starts 22 logical pixels left of the screen.
	    		tlcellx=mX>>5;//top left cell which is occupied
	    		int adjY=mY;
	    		// Negative y maps into the last rows: mY=-10 gives tlcelly=-1-1+48=46,
	    		// adjY=1536-10=1526 and pixincelly=46*32-1526=-54, so the first row drawn starts
	    		// 54 logical pixels above the screen.
	    		if(mY<0){
	    			tlcelly=((mY>>5)-1)+mCells_Down;//top left cell in y which is occupied
	    			adjY=(mCells_Down<<5)+mY;//deduct from y to get offset
	    		} else {
	    			tlcelly=mY>>5;//top left cell in y which is occupied
	    		}
	    		
	    		// pixel offset of the top left cell from the scroll position
	    		pixincellx=(tlcellx<<5)-mX;
	    		
	    		if(mY<0){
	    			pixincelly=(tlcelly<<5)-adjY;
	    		} else {
	    			pixincelly=(tlcelly<<5)-mY;
	    		}
	    	
	    		//if we're scaling we have to work out destination
	    		
	    		int deltax=(int)(mScaleX*mTiledWidth);
	    		int deltay=(int)(mScaleY*mTiledHeight);
	    		int endrow=mDraw_Down+tlcelly;
	    		
	    		int y=tlcelly;
	    		int x;
	    		int tile,layoffset=y*mCells_Across;
	    		int shiftx;
	    		int scaledtotalcells=mCells_Across*mCells_Down;
	    		
	    		// The start position scales the logical offset: pixincellx=-22 at 3.125 gives
	    		// (int)-68.75=-68.
	    		for(scaledypos=(int)(mScaleY*pixincelly);y<endrow;y++){
	    			
	    			// Row numbers reach at most 52, so a single subtraction brings any of them
	    			// back into the grid.
	    			if(layoffset>=scaledtotalcells){
	    				layoffset-=totalcells;//wrap around to the top of the layout
	    			}
	    			
	    			for(scaledxpos=(int)(mScaleX*pixincellx),x=tlcellx;x<(mDraw_Across+tlcellx);x++){
		    				
	    				// x=-1 reads column 63 and x=64 reads column 0; x spans only 9 columns, so
	    				// one wrap is enough.
	    				shiftx=(x<0)?(mCells_Across+x):(x>=mCells_Across)?(x-mCells_Across):x;//compensate for wraparound
	    				
	    				// Layout bytes count tiles from 1, so byte n picks strip tile n-1, whose
	    				// top is n-1 scaled tile heights down the strip.
	    				tile=layData[layoffset+shiftx]-1;
	    		
	    				mTiledSrcRect.top=mScaledTiledHeight*tile;
	    				mTiledSrcRect.right=mScaledTiledWidth;
	    				mTiledSrcRect.bottom=mTiledSrcRect.top+mScaledTiledHeight;
	    				
		    			// The scaled tile width is used for the height as well.
		    			mTiledDestRect.left=scaledxpos;
		    			mTiledDestRect.top=scaledypos;
		    			mTiledDestRect.right=mScaledTiledWidth+scaledxpos;
		    			mTiledDestRect.bottom=mScaledTiledHeight+scaledypos;
	    				
	    				c.drawBitmap(mBitmapScaled, mTiledSrcRect, mTiledDestRect, null);
		    			
	    				scaledxpos+=deltax;
	    			}
	    			layoffset+=mCells_Across;
	    			scaledypos+=deltay;
	    		}
	    	
	    	}
	    	}
  
 } 
     
}
