package com.meldevo.m11.components.http.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the DataTables paging parameters of a request. Written from its callers (EventLogViewer,
 * DataLogViewer); a missing or malformed number takes the grid's own default (first row, ten rows).
 */
public class DataTablesParamUtility
{
	public static JQueryDataTableParamModel getParam(HttpServletRequest request)
	{
		JQueryDataTableParamModel param = new JQueryDataTableParamModel();
		// Kept as sent, or null when absent.
		param.sEcho = request.getParameter("sEcho");
		param.iDisplayStart = getInt(request, "iDisplayStart", 0);
		param.iDisplayLength = getInt(request, "iDisplayLength", 10);
		return param;
	}

	private static int getInt(HttpServletRequest request, String name, int defaultValue)
	{
		try
		{
			// A missing parameter also falls to the default, since parseInt throws
			// NumberFormatException on null; negative numbers pass through.
			return Integer.parseInt(request.getParameter(name));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
