/*
 * Wraps a usage map in a QEvent built from the given sig; the map reference is kept as passed.
 */
package com.meldevo.lib.microlink;

import com.melrerio.qf.QEvent;

import java.util.Map;

public class ParseCompleteEvent extends QEvent {
	
	private Map theUsageMap;

	ParseCompleteEvent(int sig, Map usageMap)
	{
		super(sig);
		theUsageMap = usageMap;
	}

	/**
	 * @return the theUsageMap
	 */
	public Map getUsageMap() {
		return theUsageMap;
	}
	
}
