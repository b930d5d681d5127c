/*
 * Turns a config page read line by line into a table of name/value strings, taking only
 * "name=value" lines between a line containing <BODY> and one containing </BODY>, in any letter
 * case. Consecutive "CL" lines are joined into one comma-separated value. A later line with the
 * same name replaces an earlier one.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.debug.DEBUG;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

public class ConfigHtmlPageParser
{
	private static final String kHtmlBodyTagStart = "<BODY>";
	private static final String kHtmlBodyTagEnd   = "</BODY>";
	private static final String kNameValueSeparator  = "=";
	
	private ConfigHtmlPageParser()
	{
		super();
	}
	
	/**
	 * Throws TransportCommException for a null reader; if a read fails, the entries parsed so far
	 * are returned.
	 */
	public static Hashtable parse(BufferedReader aConfigPage)
		throws com.meldevo.m11.components.StdPowerSource.TransportCommException
	{
		String theName;
		String theNameValuePair;
		String theValue;

	  	Hashtable theReplyConfigDataCache = new Hashtable();
	  	boolean theFsmPositive = false;
	  	int theSeparatorPosition;
	  
		if (aConfigPage == null)
		{
			throw new TransportCommException();
		}

  		try
  		{
	  		theNameValuePair = aConfigPage.readLine();
  	  		while(theNameValuePair != null)
  	  		{
  	  	  		// Now find the start of the HTML body
  	  	  		if ( theNameValuePair.toUpperCase().indexOf(kHtmlBodyTagStart) != -1)
  	  	  		{
  	  	  			theFsmPositive = true;
  	  	  			// Text on the <BODY> line itself is never parsed, because the next line is
  	  	  			// read at once.
  	  	  			theNameValuePair = aConfigPage.readLine();
  	  	  			if (theNameValuePair == null)
  	  	  				break;
  	  	  		}
  
  	  	  		// Then find the end
  	  	  		if ( theNameValuePair.toUpperCase().indexOf(kHtmlBodyTagEnd) != -1)
  	  	  			theFsmPositive = false;
  
  	  	  		if(theFsmPositive == true)
  	  	  		{
  	  	  			theSeparatorPosition = theNameValuePair.indexOf(kNameValueSeparator);
  	  	  			
  	  	  			if(theSeparatorPosition >= 0)
  	  	  			{
  		  	  			// A line whose value after '=' is empty is skipped.
  		  	  			if(theNameValuePair.length() > theSeparatorPosition + 1)
  		  	  			{
	  		  	  			theName = theNameValuePair.substring(0, theSeparatorPosition);
	  		  	  			theValue = theNameValuePair.substring(theSeparatorPosition + 1);
	
	  		  	  			// consecutive "CL" lines are joined into one comma separated value
	  		  	  			if(theName.equals("CL"))
	  		  	  			{
	  		  	  				theNameValuePair = aConfigPage.readLine();
	
		  		  	  			// Compares the same number of leading characters as the first CL
		  		  	  			// line's name, so "CL=a", "CL=b", "CL=c" yield "a,b,c".
		  		  	  			theName = (theNameValuePair != null && theNameValuePair.length() >= theSeparatorPosition) ? theNameValuePair.substring(0, theSeparatorPosition) : "";
	  		  	  				
		  		  	  			while(theName.equals("CL"))
		  		  	  			{
		  		  	  				theValue = theValue + 
		  		  	  				       make_dependent_devices_value(theNameValuePair);
		  		  	  				theNameValuePair = aConfigPage.readLine();

		  		  	  				theName = (theNameValuePair != null && theNameValuePair.length() >= theSeparatorPosition) ? theNameValuePair.substring(0, theSeparatorPosition) : "";
		  		  	  			}

		  		  	  			theReplyConfigDataCache.put("CL", theValue);
	  		  	  			}

	  		  	  			theSeparatorPosition = (theNameValuePair != null) ? theNameValuePair.indexOf(kNameValueSeparator) : -1;
	  		  	  			if(theSeparatorPosition >= 0)
	  		  	  				theReplyConfigDataCache.put(
	  		  	  					theNameValuePair.substring(0, theSeparatorPosition),
  		  	  					    theNameValuePair.substring(theSeparatorPosition + 1));
  		  	  			}
  	  	  			}
  	  	  		}
  	  	  		theNameValuePair = aConfigPage.readLine();
  	  		}
  		}
  		catch (IOException e){
  	    	DEBUG.Log(
  	    			"StdPowerSource", "[parse] " + e.toString());
  	    }
  	    
  	    return theReplyConfigDataCache;
	}

	/**
	 * Returns the value after '=' with a leading comma, such as ",7" for "CL=7", or null when
	 * there is no '=' or nothing follows it.
	 */
	private static String make_dependent_devices_value(String aNameValuePair)
		throws TransportCommException
	{
	  	String theValue = null;
	  	int theSeparatorPosition;
		String theName;
	  
	  	theSeparatorPosition = aNameValuePair.indexOf(kNameValueSeparator);
	  	if (theSeparatorPosition >= 0) {
	  		if (aNameValuePair.length() > theSeparatorPosition + 1) {
	  			theName = aNameValuePair.substring(0, theSeparatorPosition);
	    			   
	      		theValue = aNameValuePair.substring(theSeparatorPosition + 1);
	      		theValue = new String("," + theValue);
	  		}
	  	}
	  
	  	return theValue;
	}

}
