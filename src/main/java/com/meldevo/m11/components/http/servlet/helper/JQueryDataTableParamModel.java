package com.meldevo.m11.components.http.servlet.helper;

/**
 * The paging parameters a DataTables grid sends with its Ajax request: the request's sequence
 * number (echoed back), the first row shown and the number of rows shown. Written from its
 * callers (EventLogViewer, DataLogViewer).
 */
public class JQueryDataTableParamModel
{
	public String sEcho;
	/**
	 * Zero based: a start of 20 with a length of 10 shows rows 20 to 29.
	 */
	public int iDisplayStart;
	public int iDisplayLength;
}
