/*
 * Builds the frameset page that holds the event log, with three stacked frames loading
 * /eventlogheader, /eventlogbody and /eventlogfooter. Each frame URL carries the authentication
 * field name and session ID as a query parameter, so every inner request presents the same session
 * ID. No localized text is used, so both resource methods return null.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventLogView extends M11Servlet
{	
	public EventLogView()
	{
		setServletSecurityType(1);
	}

	protected void doGet(
		HttpServletRequest request, 
		HttpServletResponse response,
		Hashtable http_parameters,
		LocaleData locdata)
		throws ServletException, IOException
	{		
        PrintWriter out = new PrintWriter(response.getOutputStream());				
		String authid = (String)get(AuthenticationFieldName.kOid);		
		String nv = authid + "=" + getSessionID();

		out.print("<html lang=\"");
		out.print(locdata.getLocale().toString());
		out.println("\">");		
		out.println("<head>");
		// Charset and title are fixed strings here rather than values taken from LocaleData.
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
		out.println("<title>Event Log</title>");
		out.println("</head>");		
		// Rows 60,*,75 give the header 60 pixels and the footer 75, and the body gets whatever
		// height remains.
		out.println("<FRAMESET frameborder=\"0\" border=\"0\" framespacing=\"0\" rows=\"60,*,75\">");
		out.println("<noframes>");
		out.println("<body></body>");
		out.println("</noframes>");		
		out.println("<FRAME name=\"header\" SRC=\"/eventlogheader?"+nv+"\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"auto\" noresize>");
		out.println("<FRAME name=\"body\" SRC=\"/eventlogbody?" + nv + "\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"auto\" noresize>");
		out.println("<FRAME name=\"footer\" SRC=\"/eventlogfooter?"+nv+"\" marginwidth=\"0\" marginheight=\"0\" scrolling=\"auto\" noresize>");
			
		out.println("</frameset>");
		out.println("</html>");
		
		out.close();
	}	
		
	protected void doPost(
		HttpServletRequest request, 
		HttpServletResponse response,
		Hashtable http_parameters,
		LocaleData locdata)
		throws ServletException, IOException
	{				
		// A POST gets the same frameset as a GET.
		doGet(request,response,http_parameters,locdata);
	}
	
	protected String[] getResourceKeys()
	{
		return null;
	}
	protected String getResourceFilename()
	{
		return null;
	}	
}
