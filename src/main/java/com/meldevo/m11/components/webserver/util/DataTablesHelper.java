/*
 * Reads the draw, start and length paging parameters of a DataTables request from the POST data,
 * falling back to 1, 0 and 100. It keeps them in the HTTP session under those same names so later
 * handlers can read them back. storeDatatablesParameters links the two halves: it parses all three
 * values, then stores each one.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.PageContext;

public class DataTablesHelper {
	
	public static final String DRAW_PARAM = "draw";
	public static final String DISPLAY_START_PARAM = "start";
	public static final String LENGTH_PARAM = "length";
	
	public static final Integer DRAW_DEFAULT = 1;
	public static final Integer DISPLAY_START_DEFAULT = 0;
	public static final Integer LENGTH_DEFAULT = 100;

	/**
	 * A present but non-numeric value makes Integer.parseInt throw NumberFormatException, which is
	 * not caught here. Only a missing parameter yields the default.
	 */
	public static Integer getDrawPostValue(PageContext context) {
		String drawValue = context.getPostQueryValue(DRAW_PARAM);
		if (drawValue != null) {
			return Integer.parseInt(drawValue);
		}
		return DRAW_DEFAULT;
	}
	
	public static Integer getDisplayStartPostValue(PageContext context) {
		String displayStartValue = context.getPostQueryValue(DISPLAY_START_PARAM);
		if (displayStartValue != null) {
			return Integer.parseInt(displayStartValue);
		}
		return DISPLAY_START_DEFAULT;
	}
	
	public static Integer getLengthPostValue(PageContext context) {
		String lengthValue = context.getPostQueryValue(LENGTH_PARAM);
		if (lengthValue != null) {
			return Integer.parseInt(lengthValue);
		}
		return LENGTH_DEFAULT;
	}

	public static void storeDrawValueInSession(PageContext context, Integer drawValue) {
		context.getSession().setAttribute(DRAW_PARAM, drawValue);
	}

	public static void storeDisplayStartValueInSession(PageContext context, Integer displayStartValue) {
		context.getSession().setAttribute(DISPLAY_START_PARAM, displayStartValue);
	}

	public static void storeLengthValueInSession(PageContext context, Integer lengthValue) {
		context.getSession().setAttribute(LENGTH_PARAM, lengthValue);
	}

	/**
	 * Returns null when no value was stored in this session. The cast expects the attribute to
	 * hold an Integer, as the store methods put there.
	 */
	public static Integer readDrawValueFromSession(PageContext context) {
		return (Integer) context.getSession().getAttribute(DRAW_PARAM);
	}
	
	public static Integer readDisplayStartValueFromSession(PageContext context) {
		return (Integer) context.getSession().getAttribute(DISPLAY_START_PARAM);
	}
	
	public static Integer readLengthValueFromSession(PageContext context) {
		return (Integer) context.getSession().getAttribute(LENGTH_PARAM);
	}
	
	/**
	 * Example: a POST with start=200 and no draw or length stores start=200, length=100 and
	 * draw=1. All three values are parsed before any is stored, so a parse failure leaves the
	 * session unchanged.
	 */
	public static void storeDatatablesParameters(PageContext context) {
		Integer length = getLengthPostValue(context);
		Integer draw = getDrawPostValue(context);
		Integer displayStart = getDisplayStartPostValue(context);
		storeDisplayStartValueInSession(context, displayStart);
		storeLengthValueInSession(context, length);
		storeDrawValueInSession(context, draw);
	}

}
