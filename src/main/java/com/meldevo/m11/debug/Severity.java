package com.meldevo.m11.debug;

/**
 * Equality uses only the numeric level, so two instances with the same level but different names
 * are equal.
 */
public class Severity
{
    private int theSeverityLevel;
    private String theSeverityLevelName;

    public Severity(int aSeverityLevel, String aSeverityLevelName)
    {
        theSeverityLevel = aSeverityLevel;
        theSeverityLevelName = aSeverityLevelName;
    }

    public boolean equals(Object anObject)
    {
        boolean myEquals = false;

        if (anObject instanceof Severity)
        {
            if (theSeverityLevel == ((Severity) anObject).theSeverityLevel)
            {
                myEquals = true;
            }
        }

        return (myEquals);
    }
    
    /**
     * Determine whether another Severity level should be logged at this
     * Severity level.  A Severity level includes every level at or below
     * its own, so the Verbose level would log Development and Critical
     * messages as well.
     * @param anotherSeverity The Severity level to be logged.
     * @return boolean true if the argument Severity should be logged.
     */
    public boolean log(Severity anotherSeverity)
    {
        // A larger number here logs more: for example, a filter at Verbose (3) passes Development
        // (2), but a filter at Development (2) does not pass Verbose (3).
        return (theSeverityLevel >= anotherSeverity.theSeverityLevel);
    }

    public String toString()
    {
        return theSeverityLevelName;
    }
}
