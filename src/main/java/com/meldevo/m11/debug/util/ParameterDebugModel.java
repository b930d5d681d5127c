/*
 * Builds, at construction, a text report with one line per parameter, showing its position, class
 * name and String.valueOf value. It names ParameterView as the view class that shows the report.
 * Only the constructors append, so getReport returns the same text on every call.
 */
package com.meldevo.m11.debug.util;

import com.meldevo.m11.debug.IDebugModel;

import java.io.Serializable;

public class ParameterDebugModel implements IDebugModel, Serializable
{
	private StringBuffer theReportBuffer = new StringBuffer();
	
	private static final String kViewClassName = "com.meldevo.m11.debug.util.ParameterView";	

	public ParameterDebugModel (Object aParam0)
	{
		parameterReport(aParam0,0);
	}

	public ParameterDebugModel (Object aParam0, Object aParam1)
	{
		parameterReport(aParam0,0);
		parameterReport(aParam1,1);
	}

	public ParameterDebugModel (Object aParam0, Object aParam1, Object aParam2)
	{
		parameterReport(aParam0,0);
		parameterReport(aParam1,1);
		parameterReport(aParam2,2);
	}

	/**
	 * A null array yields an empty report. Positions count from 0.
	 */
	public ParameterDebugModel (Object[] aParams)
	{
		if (aParams != null)
		{
			for (int i=0; i < aParams.length; i++)
			{
				parameterReport(aParams[i], i);
			}
		}
	}

	public String getReport()
	{
		return theReportBuffer.toString();
	}

	public String getViewClassName()
	{
		return kViewClassName;
	}

	/**
	 * A null aParam is reported with "null" as both its class name and its value.
	 */
	private void parameterReport(Object aParam, int aParamNumber)
	{
		// For the Integer 5 at position 1, this appends "Param#1[java.lang.Integer] 5" followed by
		// CR LF.
		theReportBuffer.append((new StringBuffer("Param#").append(aParamNumber)).toString());
		theReportBuffer.append((new StringBuffer("[").append(aParam == null ? "null" : aParam.getClass().getName()).append("]")).toString());
		theReportBuffer.append((new StringBuffer(" ").append(String.valueOf(aParam))).toString());
		theReportBuffer.append("\r\n");
	}

}
