/*
 * Holds a numeric level with a display name; equals compares levels only, and log(other) is true
 * when this level is at least other's, e.g. level 3 against level 2 gives true.
 */
package com.meldevo.util.AliDebug;

public class Severity
{
	private int theSeverityLevel;
	private String theSeverityLevelName;

	/**
	 * Package-private, so only this package can create levels.
	 */
	Severity(int severityLevel, String severityLevelName)
	{
		theSeverityLevel = severityLevel;
		theSeverityLevelName = severityLevelName;
	}

	public boolean equals(Object obj)
	{
		boolean result;

		result = false;

		if (obj instanceof Severity)
		{
			if (theSeverityLevel == ((Severity) obj).theSeverityLevel)
			{
				result = true;
			}
		}

		return result;
	}

	public String toString()
	{
		return theSeverityLevelName;
	}

	public boolean log(Severity logSeverity)
	{
		boolean result;

		result = false;

		if (theSeverityLevel >= logSeverity.theSeverityLevel)
		{
			result = true;
		}

		return result;
	}
}
