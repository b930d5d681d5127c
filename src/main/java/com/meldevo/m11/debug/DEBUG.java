/*
 * Static debug helpers that forward log, trace and failed-condition messages to M11Debug.log at
 * development severity, each guarded by M11Debug.Development so nothing is logged while that flag
 * is false.
 */
package com.meldevo.m11.debug;

import java.io.OutputStream;
import java.util.Vector;

public class DEBUG {

	public static void Break() {
		int breakpoint = 0;
	}

  public static OutputStream CreateFileOutputStream(String filename) { return null; }
	public static void EnableAllGroups(boolean onoff) {}
	public static void EnableGroup(String groupName, boolean onoff) {}
	public static Vector GetGroups() { return new Vector(); }
	public static boolean IsLogging() { return true; }
	public static boolean IsTracing() { return true; }

	public static void Log(String condition) {
		if (M11Debug.Development) {
			M11Debug.log(M11Debug.kSeverityDevelopment, condition);
		}
	}

	/**
	 * Both the condition string and the message are passed on to M11Debug.log.
	 */
	public static void Log(String condition, String message) {
		if (M11Debug.Development) {
			M11Debug.log(M11Debug.kSeverityDevelopment, condition, message);
		}
	}

	public static void Log(String condition, String message, IDebugModel model) {
		if (M11Debug.Development) {
			M11Debug.log(M11Debug.kSeverityDevelopment, condition, message);
		}
	}

	/**
	 * Logs only when the condition is false, using the message as the only text; PreCondition
	 * below behaves the same way.
	 */
	public static void PostCondition(boolean condition, String message) {
		if (!condition && M11Debug.Development) {
			M11Debug.log(M11Debug.kSeverityDevelopment, message);
		}
	}

	public static void PreCondition(boolean condition, String message) {
		if (!condition && M11Debug.Development) {
			M11Debug.log(M11Debug.kSeverityDevelopment, message);
		}
	}

	public static void SetLogging(boolean onoff) {}
	public static boolean SetOutputStream(OutputStream stream) { return false; }
	public static void SetTracing(boolean onoff) {}
	
	/**
	 * Trace output goes through the same development-severity log call as Log.
	 */
	public static void Trace(String message) {
		if (M11Debug.Development) {
			M11Debug.log(M11Debug.kSeverityDevelopment, message);
		}
	}

}
