package com.meldevo.m11.components.rms;

/*
 * This is a small class which caches the last message and success flag
 * so they can be retrieved later.
 */
final class RMSErrorCache {
	/**
	 * The state is static and shared by every caller, so it holds only the outcome of the most
	 * recent operation.
	 */
	private static String theString;
	private static boolean theSuccessful;

	/*
	 * Set the cached string and mark it unsuccessful.
	 */
	static void set(String aString) {
		RMSErrorCache.theString = aString;
		// The one-argument form always records a failure.
		RMSErrorCache.theSuccessful = false;
	}

	/*
	 * Set the cached string and success flag.
	 */
	static void set(String aString, boolean aBool) {
		RMSErrorCache.theString = aString;
		RMSErrorCache.theSuccessful = aBool;
	}

	/*
	 * Clear the cached data.
	 */
	static void clear() {
		theString = "";
		// A cleared cache reads as success with an empty message.
		theSuccessful = true;
	}
	
	/*
	 * Get the last set string.
	 */
	static String getMessage() {
		return RMSErrorCache.theString;
	}
	
	/*
	 * Get the last of set of the successful variable, if it was
	 * successful or not.
	 */
	static boolean getSuccessful() {
		return RMSErrorCache.theSuccessful;
	}
}
