/*
 * Carries one request as a type code from the TYPE_ constants plus integer arguments and an
 * optional String or char array of text. Each constructor and its matching Init overload store the
 * same parameters in the same fields, so a request can be built new or an existing object can be
 * refilled.
 */
package com.rennevan.pvefc;

public class HWRequest {
	/**
	 * Stands apart from the run 1 to 16 below; every type value declared here is distinct.
	 */
	public static final int TYPE_RESETBG = 99;
	
	public static final int TYPE_LOADBG = 1;
	public static final int TYPE_BGSCROLLXY = 2;
	public static final int TYPE_CREATESPRITE = 3;
	public static final int TYPE_SETSPRITEXY = 4;
	public static final int TYPE_STARTSPRITEANIM = 5;
	public static final int TYPE_SETSPRITEFRAME = 6;
	public static final int TYPE_SETSPRITEHFLIP = 7;
	public static final int TYPE_OUTPUTTEXT = 8;
	public static final int TYPE_OUTPUTMESSAGE = 9;
	public static final int TYPE_LOADTILEDBG = 10;
	public static final int TYPE_CLONESPRITE = 11;
	public static final int TYPE_CLEARTEXT = 12;
	public static final int TYPE_LOADHUDBG = 13;
	public static final int TYPE_MENUTEXT = 14;
	public static final int TYPE_LOADUNSCALEDBG = 15;
	public static final int TYPE_CROWCOMMENT = 16;
	
	/**
	 * Holds one of the TYPE_ values, but no check is made and any int is accepted.
	 */
	public int mType;
	public int arg1;
	public int arg2;
	public int arg3;
	public int arg4;
	public int arg5;
	/**
	 * arg6 and arg7 are written by no constructor or Init overload here, so they stay 0 unless
	 * assigned directly.
	 */
	public int arg6;
	public int arg7;
	/**
	 * Any one overload sets at most one text form: textstr through the String overloads, textchars
	 * through the char[] ones. The array is stored by reference, not copied.
	 */
	public String textstr;
	public char textchars[];
	
	/**
	 * Leaves every field at its default: type 0, which matches no TYPE_ constant, all arguments 0
	 * and both text fields null.
	 */
	public HWRequest() { }
	
	public HWRequest( int type ) {
		mType = type;
	}
	
	public HWRequest( int type, int arg1 ) {
		mType = type;
		this.arg1 = arg1;
	}
	
	public HWRequest( int type, int arg1, int arg2) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}
	
	public HWRequest( int type, int arg1, int arg2, int arg3) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
	}
	
	public HWRequest( int type, int arg1, int arg2, int arg3, int arg4) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
	}
	
	public HWRequest( int type, int arg1, int arg2, int arg3, int arg4, int arg5) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
		this.arg5 = arg5;
	}
	
	public HWRequest( int type, int arg1, int arg2, String text ) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		textstr = text;
	}

	/**
	 * Here arg3 comes after the text, unlike the int-only overloads where it is the fourth
	 * parameter.
	 */
	public HWRequest( int type, int arg1, int arg2, String text, int arg3 ) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		textstr = text;
	}
	
	public HWRequest( int type, int arg1, int arg2, char text[] ) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		textchars = text;
	}

	public HWRequest( int type, int arg1, int arg2, char text[], int arg3 ) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		textchars = text;
	}
	
    /**
     * Init changes only the fields it names, so arguments or text from an earlier request stay in
     * place; e.g. Init(TYPE_LOADBG, 5) on an object that held arg2 = 7 leaves arg2 at 7.
     */
    public void Init( int type ) {
		mType = type;
	}
	
	public void Init( int type, int arg1 ) {
		mType = type;
		this.arg1 = arg1;
	}
	
	public void Init( int type, int arg1, int arg2) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}
	
	public void Init( int type, int arg1, int arg2, int arg3) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
	}
	
	public void Init( int type, int arg1, int arg2, int arg3, int arg4) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
	}

	public void Init( int type, int arg1, int arg2, int arg3, int arg4, int arg5) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
		this.arg5 = arg5;
	}

	/**
	 * Sets textstr but leaves textchars as it was, so after reuse both text fields can be
	 * non-null.
	 */
	public void Init( int type, int arg1, int arg2, String text ) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		textstr = text;
	}

	public void Init( int type, int arg1, int arg2, String text, int arg3 ) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		textstr = text;
	}

	public void Init( int type, int arg1, int arg2, char text[] ) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		textchars = text;
	}

	public void Init( int type, int arg1, int arg2, char text[], int arg3 ) {
		mType = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		textchars = text;
	}
}
