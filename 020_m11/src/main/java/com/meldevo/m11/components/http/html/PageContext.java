package com.meldevo.m11.components.http.html;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 *
 * Stateful context approach to assemble a single page of HTML
 */
public class PageContext
{
	/**
	 * Values here last for one page render and are separate from the data source and from the
	 * posted values.
	 */
	private Hashtable theValues = new Hashtable();
	private IDataSource theDataSource = null;
	private Locale theLocale = null;
	private PrintWriter theOutputWriter = null;
	private Hashtable thePostOrQueryString = null;


    public PageContext( Locale inLocale,
    					PrintWriter outputWriter,
    					Hashtable postOrQueryStrings,
    					IDataSource inDataSource)
    {
    	theLocale = inLocale;
    	theOutputWriter = outputWriter;
    	thePostOrQueryString = postOrQueryStrings;
		theDataSource = inDataSource;
    }	

	public Locale getLocale()
	{
		return theLocale;
	}
	
	/** A convenience method to get simple objects from the
	 * data source without the need for any wrapping. If the get request
	 * fails for a particular reason, a null value is returned. */
	public Object get(ObjectId inObjectId)
	{
		Object obj = null;
		
		try
		{
			// Only these two exceptions are caught and turned into a null result; a null data
			// source or a null result from get still throws.
			obj = theDataSource.get(inObjectId).getValue();
		}
		catch (InvalidObjectIdException e)
		{
			String theErrorMsg = "getObject: InvalidObjectIdException - " + inObjectId.toString();
			DEBUG.Trace(theErrorMsg);
			DEBUG.Log(this.getClass().getName(), theErrorMsg, new StackTraceDebugModel(e));
		}
		catch (CommunicationException e)
		{
			String theErrorMsg = "getObject: CommunicationException - " + inObjectId.toString();
			DEBUG.Trace(theErrorMsg);
			DEBUG.Log(this.getClass().getName(), theErrorMsg, new StackTraceDebugModel(e));
		}
		
		return obj;
	}
	
	/** A convenience method to get a formatter object. If the get request
	 * fails for a particular reason, a null value is returned. */
	public IFormatter getFormatter(ObjectId inObjectId)
	{
		IFormatter theFormatter = null;
		
		try
		{
			// The second argument selects what the data source returns for this id; the value is
			// cast to IFormatter, so a different type throws ClassCastException.
			theFormatter = (IFormatter)theDataSource.get(inObjectId, 3).getValue();
		}
		catch (InvalidObjectIdException e)
		{
			String theErrorMsg = "getFormatter: InvalidObjectIdException - " + inObjectId.toString();
			DEBUG.Trace(theErrorMsg);
			DEBUG.Log(this.getClass().getName(), theErrorMsg, new StackTraceDebugModel(e));
		}
		catch (CommunicationException e)
		{
			String theErrorMsg = "getFormatter: CommunicationException - " + inObjectId.toString();
			DEBUG.Trace(theErrorMsg);
			DEBUG.Log(this.getClass().getName(), theErrorMsg, new StackTraceDebugModel(e));
		}
		
		return theFormatter;
	}	
	
	/** A convenience method to set simple objects in the
	 * data source without the need for any wrapping. A boolean indicating
	 * success or failure of the set request is returned. */
	public boolean set(ObjectId inObjectId, Object inValue )
	{
		boolean theResult = false;
		
		try
		{
			// False is returned both when the data source reports failure and when one of the
			// caught exceptions occurs.
			theResult = theDataSource.set(inObjectId, inValue).wasSuccessful();
		}
		catch (InvalidValueException e)
		{
			String theErrorMsg = "setObject: InvalidValueException - " + inObjectId.toString();
			DEBUG.Trace(theErrorMsg);
			DEBUG.Log(this.getClass().getName(), theErrorMsg, new StackTraceDebugModel(e));
		}		
		catch (InvalidObjectIdException e)
		{
			String theErrorMsg = "setObject: InvalidObjectIdException - " + inObjectId.toString();
			DEBUG.Trace(theErrorMsg);
			DEBUG.Log(this.getClass().getName(), theErrorMsg, new StackTraceDebugModel(e));
		}
		catch (CommunicationException e)
		{
			String theErrorMsg = "setObject: CommunicationException - " + inObjectId.toString();
			DEBUG.Trace(theErrorMsg);
			DEBUG.Log(this.getClass().getName(), theErrorMsg, new StackTraceDebugModel(e));
		}
		
		return theResult;
	}
	/** Context scoped accessor methods. Note that these
	methods are valid for the context of the processing of a single HTML page.*/
	public boolean hasValue(String inName)
	{
		return theValues.containsKey(inName);
	}
	public void setValue(String inName, Object inValue)
	{
		theValues.put(inName, inValue);
	}
	public Object getValue(String inName)
	{
		return theValues.get(inName);
	}

	public String stringValue(String inName)
	{
		String theString = null;
		theString = (String)getValue(inName);
		if (theString == null)
		{
			// A missing value is returned as "" rather than null, so callers that test the result
			// for null never see null; a value that is not a String throws ClassCastException.
			theString = new String("");
		}
		return theString;
	}
	
	public boolean booleanValue(String inName)
	{
		Boolean theBoolean = null;
		theBoolean = (Boolean)getValue(inName);
		if (theBoolean == null)
		{
			// A missing value counts as false.
			theBoolean = new Boolean(false);
		}
		return theBoolean.booleanValue();
	}	
	
    public void primePostQueryValues(String inString, String value) 
    {
		if (this.thePostOrQueryString == null)
		{
			this.thePostOrQueryString = new Hashtable();
		}
		// Values are stored as one-element arrays to match the String[] form that
		// getPostQueryValue reads.
		String[] theValue = new String[1];
		theValue[0] = value;
		this.thePostOrQueryString.put(inString, theValue);
    }
    
    
	public String getPostQueryValue(String inString) 
    {
    	String theValue = null;
		String[] theValues = null;

		if (thePostOrQueryString != null)
		{		
			theValues = (String[])thePostOrQueryString.get(inString);			
			if (theValues != null)
			{
				// Only the first value of a repeated parameter is returned; an empty array gives
				// null.
				if (theValues.length > 0)
					theValue = theValues[0];
			}
		}
		return theValue;
	}
		
    public boolean hasPostQueryValue(String inString) 
    {
    	return (getPostQueryValue(inString) != null);
    }    
    
    public void writeHTML(HTML inHtml)
    {
   		theOutputWriter.print(inHtml.toHTML(this));
    }

	/**
	 * Returns null when the object is missing, when it has no formatter, or when formatting fails;
	 * failures are logged, not thrown.
	 */
	public String format(ObjectId inObjectId)	
	{
		Object obj = null;
		String theFormattedValue = null;

		try
		{
			obj = get(inObjectId);
			
			if (obj != null)
			{
				IFormatter theFormatter = getFormatter(inObjectId);
				
				if (theFormatter != null)
				{
					theFormattedValue = theFormatter.format(obj, getLocale());
				}
				else
				{
					String info = "format: No formatter supported - " + inObjectId.toString();
					DEBUG.Trace(info);
					DEBUG.Log(this.getClass().getName(), info);					
				}
			}
			
		}
		catch( FormatterException e)
		{
        	String info = "format: FormatterException - " + inObjectId.toString();
			DEBUG.Trace(info);
			DEBUG.Log(this.getClass().getName(), info, new StackTraceDebugModel(e));			
		}
		catch ( UnsupportedLocaleException e)
		{
			String info = "format: UnsupportedLocaleException - " + inObjectId.toString();
			DEBUG.Trace(info);
			DEBUG.Log(this.getClass().getName(), info, new StackTraceDebugModel(e));						
		}
		return theFormattedValue;
	}
	
	public static Hashtable ParsePostedData(String inData)
	{
		String theNameValuePair=null;
		Hashtable theParsedData = new Hashtable();
		// The input is split on ';' into pairs and each pair on '='. For "a=1;b=2" the result is
		// {a=1, b=2}. A pair with no value maps its key to "", text after a second '=' is
		// dropped, and a repeated key keeps its last value.
		StringTokenizer st = new StringTokenizer(inData, ";");
		while (st.hasMoreTokens())
		{
			theNameValuePair = new String(st.nextToken());
			
			StringTokenizer kv = new StringTokenizer(theNameValuePair,"=");
			if (kv.hasMoreTokens())
			{
			String theKey = new String(kv.nextToken());
			String theValue = kv.hasMoreTokens() ? new String(kv.nextToken()) : "";
			
			
			theParsedData.put(theKey, theValue);
			}
		}
		
		return theParsedData;
	
	}
}
