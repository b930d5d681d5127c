/*
 * Holds a duration in whole seconds and shows it as separate minute and second parts, with ids and
 * names suffixed _mins and _secs, so a form can render two inputs for one value.
 */
package com.meldevo.m11.components.http.servlet.helper;

import org.apache.log4j.Logger;

public class MinutesSecondsValue extends Value {

	static private Logger logger = Logger.getLogger(MinutesSecondsValue.class);
	
	private String name;
	private int minutes_seconds;
	private String inputType = "text";

	public MinutesSecondsValue () {}

	public MinutesSecondsValue (String id, String name, int minutes_seconds) {
		super(id);
		this.name = name;
		this.minutes_seconds = minutes_seconds;
	}

	public String getName() {
		return name;
	}

	/**
	 * Uses integer division: 125 gives 2 here, and getSeconds returns the remaining 5. Negative
	 * totals truncate toward zero, so -65 gives -1 and -5.
	 */
	public int getMinutes() {
		return minutes_seconds/60;
	}
	public int getSeconds() {
		return minutes_seconds%60;
	}
	public String getMinsId() {
		return getId() + "_mins";
	}
	public String getMinsName() {
		return getName() + "_mins";
	}
	public String getSecsId() {
		return getId() + "_secs";
	}
	public String getSecsName() {
		return getName() + "_secs";
	}
	public String getInputType() {
		return inputType;
	}
	@Override
	public boolean isMinutesSecondsValue() {
		return true;
	}
}
