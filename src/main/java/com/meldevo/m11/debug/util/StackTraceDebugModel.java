/*
 * Captures an exception's printed stack trace as a String and names StackTraceView as the view
 * that displays it. The constructor must create the writers before setException runs.
 */
package com.meldevo.m11.debug.util;

import com.meldevo.m11.debug.IDebugModel;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * <b>Class:</b> StackTraceDebugModel <br>
 */

public class StackTraceDebugModel implements IDebugModel, Serializable
{
	public static final String	kClassName			= "com.meldevo.m11.debug.util.StackTraceView";

	private String				fStackTrace			= null;

	/**
	 * The writers are transient, so only fStackTrace is serialized.
	 */
	private transient PrintWriter	fPrinter			= null;

	private transient StringWriter	fString			= null;

	/**
	 * @param aException
	 */
	public StackTraceDebugModel(Exception aException)
	{
		fString		= new StringWriter();
		fPrinter	= new PrintWriter(fString);
		setException(aException);
	}

	public String getStackTrace()
	{
		return fStackTrace;
	}

	/**
	 * @see com.meldevo.m11.debug.IDebugModel#getViewClassName()
	 */
	public String getViewClassName()
	{
		return kClassName;
	}

	public void setException(Exception aException)
	{
		// The StringWriter is never cleared, so a second call appends its trace after the first,
		// and fStackTrace holds both.
		aException.printStackTrace(fPrinter);
		fStackTrace = fString.toString();
	}

	public String toString()
	{
		return "Stack Trace";	
	}
}
