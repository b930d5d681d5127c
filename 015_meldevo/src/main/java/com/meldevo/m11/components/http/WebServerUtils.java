/*
 * Static helpers for servlet code: request parameters as a Hashtable, the JVM's default file
 * encoding, and MessageFormat calls with one to six String arguments.
 */
package com.meldevo.m11.components.http;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper methods for request data and message formatting.
 */
public class WebServerUtils {
	/**
	 * return the http request parameters
	 */
	public static Hashtable getRequestData(HttpServletRequest req){
		// A non-null parameter map is copied into a new Hashtable; a null map gives an empty one.
		Map params = req.getParameterMap();
		Hashtable hashTable = null;
		if(params != null){
			hashTable = new Hashtable(params);
		}else{
			hashTable = new Hashtable();
		}
		
		return hashTable;
	}

	/**
	 *  return charset
	 */
	public static String getCharacterSet(){
		// Returns the JVM's default file encoding, not the request's character set.
		return System.getProperty("file.encoding");
	}
	
	/**
	 * Placeholders {0} to {5} match argument order, e.g. format("{0} of {1}", "3", "5") gives "3
	 * of 5"; a single quote in the pattern starts MessageFormat quoting.
	 */
	public static String format(String pattern, String arg0){
		return MessageFormat.format(pattern,arg0);
	}
	
	public static String format(String pattern, String arg0, String arg1){
		return MessageFormat.format(pattern,arg0,arg1);
	}
	public static String format(String pattern, String arg0, String arg1,String arg2){
		return MessageFormat.format(pattern,arg0,arg1,arg2);
	}
	public static String format(String pattern, String arg0, String arg1,String arg2,String arg3){
		return MessageFormat.format(pattern, arg0,arg1,arg2,arg3);
	}
	public static String format(String pattern, String arg0, String arg1,String arg2,String arg3,String arg4){
		return MessageFormat.format(pattern,arg0,arg1,arg2,arg3,arg4);
	}
	
	public static String format(String pattern, String arg0, String arg1,String arg2,String arg3,String arg4,String arg5){
		return MessageFormat.format(pattern,arg0,arg1,arg2,arg3,arg4,arg5);
	}
	
	
}
