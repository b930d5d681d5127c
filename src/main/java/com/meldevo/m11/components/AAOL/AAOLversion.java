package com.meldevo.m11.components.AAOL;

import com.meldevo.m11.debug.DEBUG;

import java.util.StringTokenizer;

//=======================================================================
//
//         filename: AAOLversion.java
//
//      description: A utility for formatting and creating version numbers.
//		Versions are passed in dot notation. Each part keeps only its
//		leading digits ("2b" -> 2), missing parts become 0:
//		"X" -> "X.0.0"
//		"X.Y" -> "X.Y.0"
//		"X.Y.Z" -> "X.Y.Z"
//		Parts above cMAX_MAJ_VER / cMAX_MIN_VER / cMAX_POINT_VER are clamped.
//=======================================================================
public class AAOLversion {

	private int theMajorVersion;
	private int theMinorVersion;
	private int thePointVersion;
	
	/**
	 * 6 bits, so the largest major is 63; toInt packs it above the 10 bits that minor and point
	 * use.
	 */
	public static final int cMAX_MAJ_VER = ((1 << 6) - 1);
	/**
	 * 5 bits, so the largest minor is 31; any larger value would spill into the major field of
	 * toInt.
	 */
	public static final int cMAX_MIN_VER = ((1 << 5) - 1);
	/**
	 * 5 bits, so the largest point is 31; this field takes the low bits of toInt.
	 */
	public static final int cMAX_POINT_VER = ((1 << 5) - 1);
	
	//=======================================================================================
	// Converts standard version strings into major, minor and point parts.
	//
	// version format is assumed to be in one of the following forms:
	//	"X" - > "X.0.0"
	//	"X.Y" -> "X.Y.0"
	//	"X.Y.Z" -> "X.Y.Z"
	//								
	//
	// Using this method assumes parameter versions are in dot notation, non-digits
	// following the digits of a part will be ignored.
	//---------------------------------------------------------------------------------------
	public AAOLversion(String componentVersion) {
	
		theMajorVersion = 0;
		theMinorVersion = 0;
		thePointVersion = 0;
		
		// Each part is parsed on its own from the full string, so a missing part stays 0 and
		// leaves the others unchanged.
		theMajorVersion = formatAAOLMajorVersion(componentVersion);  //get first most significant major Version component
		theMinorVersion = formatAAOLMinorVersion(componentVersion);  //get second most significant minor Version component
		thePointVersion = formatAAOLPointVersion(componentVersion);  //get third most significant point Version component
}

	//=======================================================================================
	// Returns true if this version is newer than the passed version
	//---------------------------------------------------------------------------------------
	public boolean isNewerVersion(AAOLversion version ) {
		
		boolean toReturn = false;
				
		// Parts are compared most significant first; a lower part only counts when every part
		// above it is equal, and equal versions give false.
		if ( version.getMajorVersion() < theMajorVersion ) {				
			toReturn = true;
		} else if ( (version.getMajorVersion() == theMajorVersion) && (version.getMinorVersion() < theMinorVersion) ) {
			toReturn = true;
		} else if ( (version.getMajorVersion() == theMajorVersion) && (version.getMinorVersion() == theMinorVersion) && (version.getPointVersion() < thePointVersion)) {
			toReturn = true;
		}
					
		return toReturn;
	}
	//=======================================================================================
	// accessors
	//---------------------------------------------------------------------------------------
	public int getMajorVersion()   { return theMajorVersion; }
	public int getMinorVersion()   { return theMinorVersion; }
	public int getPointVersion()   { return thePointVersion; }
	
	//=======================================================================================
	// int conversion methods
	// int is a bit secions containing major, minor and point sections.
	// see cMAX_MAJ_VER cMAX_MIN_VER cMAX_POINT_VER field ivars for bit allocations
	//---------------------------------------------------------------------------------------
	public int toInt() {
		// Major is shifted by 10, so it sits above the 5-bit minor and 5-bit point fields; major
		// 63 reaches bit 15, so the whole value fits in 16 bits. Example: 2.3.4 gives 2048 + 96 +
		// 4 = 2148.
		int version = theMajorVersion << 10; //Format as the MSB
		version += theMinorVersion << 5;
		version += thePointVersion;
					
		return version;
	}
	
	
	//=======================================================================================
	// String conversion methods
	//---------------------------------------------------------------------------------------
	public String toString() {
		
		String version = new StringBuffer().append(theMajorVersion).append( "." ).append( theMinorVersion ).append( "." ).append( thePointVersion ).toString();
				
		return version;
	}	
	
	//=======================================================================================
	// PRIVATE METHODS
	//=======================================================================================
	

	//=======================================================================================
	// isolate the major versions from the string
	//---------------------------------------------------------------------------------------
	private int formatAAOLMajorVersion(String versionString) {
		
		int		version = 0;		
		// StringTokenizer drops empty tokens, so "1..2" reads as "1.2" and a leading dot shifts
		// every part left.
		StringTokenizer strTokens = new StringTokenizer(versionString, "." );
		
		if ( strTokens.countTokens() > 0) {
			version = formatVersion(new StringBuffer(strTokens.nextToken()));
		}
		// Clamp rather than mask, so an oversized part turns into the maximum and does not leak
		// into its neighbours in toInt.
		if (version > cMAX_MAJ_VER)
			version = cMAX_MAJ_VER;


		return version;

	}
	
	//=======================================================================================
	// isolate the minor versions from the string
	//---------------------------------------------------------------------------------------
	private int formatAAOLMinorVersion(String versionString) {
		
		int		version = 0;		
		StringTokenizer strTokens = new StringTokenizer(versionString, "." );
		
		// With fewer than two tokens the minor part stays 0, so "X" becomes X.0.
		if ( strTokens.countTokens() > 1) {
			strTokens.nextToken(); //dont need
			version = formatVersion(new StringBuffer(strTokens.nextToken()));
		}
		if (version > cMAX_MIN_VER)
			version = cMAX_MIN_VER;


		return version;

	}

	//=======================================================================================
	// isolate the point versions from the string
	//---------------------------------------------------------------------------------------
	private int formatAAOLPointVersion(String versionString) {
			
		int		version = 0;		
		StringTokenizer strTokens = new StringTokenizer(versionString, "." );
		
		// The point part needs a third token; anything after it is ignored.
		if ( strTokens.countTokens() > 2) {
			strTokens.nextToken(); //dont need
			strTokens.nextToken(); //dont need
			version = formatVersion(new StringBuffer(strTokens.nextToken()));
		}
		if (version > cMAX_POINT_VER)
			version = cMAX_POINT_VER;


		return version;

	}

	//=======================================================================================
	// parse the formatted digits portion of version; "2b" will result in "2".
	//---------------------------------------------------------------------------------------
	private int formatVersion(StringBuffer versionString) {

		StringBuffer formattedVersion = new StringBuffer();
		int		i = 0;
		int		version = 0;
		int		done = 0;

		// Only leading digits are collected, and the loop stops at the first non-digit, so "2b"
		// gives 2 and "b2" gives no digits.
		for (i=0, done = 0; i < versionString.length() && done == 0; ) {
	
			if (Character.isDigit(versionString.charAt(i))) {
				formattedVersion.append(versionString.charAt(i++));	   // advance to next char
			}
			else {
				done =1;    // terminate loop			
			}
	
		}
	
		// When no digit was read, "0" is parsed instead of an empty buffer, so a part with no
		// leading digit yields 0.
		if (i == 0)
			formattedVersion = new StringBuffer("0");
	
		// A digit run too long for an int makes parseInt fail; the part then stays 0 and is traced
		// rather than thrown.
		try {	
			version = Integer.parseInt(new String(formattedVersion));
		}
		catch (Exception e) {
			DEBUG.Trace(new StringBuffer().append( "version Error:  = " ).append(versionString).toString());
		}
	
		return version;
	}

}
