/*
 * Keeps string values under command keys in a single static HashMap, logging every get and put; a
 * missing key yields null and a repeated put replaces the value.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a logged map of command keys to their values.
 */
public class CommandMap {

	private static Log log = new Log("commandmap");
	private static Map commandMap = new HashMap();

	public static String get(String command) {
		String value = (String)commandMap.get(command);
		log.write("get() key: " + command + ", value: " + value);
		return value;
	}

	public static void put(String command, String value) {
		log.write("put() key: " + command + ", value: " + value);
		commandMap.put(command, value);
	}
}
