package com.meldevo.m11.components.http.servlet.helper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a value within the GUI that should be represented as minutes:seconds.
 * The value is held as seconds and split into a minutes value and a seconds value
 * that's easier to process on the front end.
 */
public class MinutesSecondsValue extends Value
{
    /**
     * Holds a duration in seconds and exposes it as separate minutes and seconds fields for the
     * GUI.
     */
    private static Logger _log = LogManager.getLogger(MinutesSecondsValue.class);
    private int minutes_seconds;
    private String name; // name of the base ID for minutes and seconds values
    private String inputType = "text";
       
    public MinutesSecondsValue()
    {
        super();
    }

	/**
	 * Create a MinutesSecondsValue where the full value is a number of seconds.
	 * 
	 * The baseId and name are the base value from which "_mins" and "_secs" will be appended
	 * to the actual controls.
	 * 
	 * @param baseId base id name used for the value
	 * @param name name of the base GUI value
	 * @param seconds seconds value of the full minutes and seconds to be shown.
	 */
	public MinutesSecondsValue(String baseId, String name, int seconds)
	{
        // Control ids and names are derived from baseId and name by appending "_mins" and "_secs".
        super(baseId);
        this.name = name;
        this.minutes_seconds =  seconds;
    }
 
	public String getName()
	{
		return name;
	}

	public int getMinutes()
	{
		// Integer division; for example 125 seconds gives 2 minutes. Negative input gives a
		// negative minutes value.
		return minutes_seconds / 60;
	}

	public int getSeconds()
	{
		// Remainder of the same value; 125 seconds gives 5 seconds, so the two fields together
		// recombine to 125.
		return minutes_seconds % 60;
	}
	
	public String getMinsId()
	{
		return getId() + "_mins";
	}
	
	public String getMinsName()
	{
		return getName() + "_mins";
	}
	
	public String getSecsId()
	{
		return getId() + "_secs";
	}
	
    public String getSecsName()
    {
        return getName() + "_secs";
    }
	  
	public String getInputType()
	{
	    return inputType;
	}
    
    @Override
    public boolean isMinutesSecondsValue()
    {
        return true;
    }
    
}
