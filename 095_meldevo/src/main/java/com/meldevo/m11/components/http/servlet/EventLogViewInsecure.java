/*
 * Renders the event log itself as HTML: a gray title row followed by one row per logged event with
 * date, time and message. The log is read through the ILogAccessor stored under the LoggedEvents
 * object ID. printLogEntries formats each Event with locale-aware date and time formats and the
 * event's own formatter, escaping the message before writing it. The title row and the entry rows
 * both use 800-pixel tables with 100-pixel date and time columns, so their columns line up. POST
 * is handled exactly as GET.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.services.eventLoggingGroup.ILogAccessor;
import com.meldevo.m11.ds.services.eventLoggingGroup.LoggedEvents;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets the user view the event log.
 */
public class EventLogViewInsecure extends M11Servlet
{
	// Do not forget to set this appropriately if you fork this code
	private final String theResourceFile = 
	"com.meldevo.m11.components.http.servlet.I18N.EventsLog";
	
	private static final String kTitleOfPage       = "TitleOfPage";
	private static final String kNoEventsLogged    = "NoEventsLogged";
	private static final String kCharSet           = "CharacterSet";	
	private static final String kEventLogHeader    = "EventLogHeader";
	private static final String kDateHeader        = "DateHeader";
	private static final String kTimeHeader        = "TimeHeader";
	private static final String kEventHeader       = "EventHeader";
	
	private static final ObjectId kLoggedEventsOid = LoggedEvents.kOid;
	/**
	 * Gives 24-hour time, e.g. 14:05:09; the date part uses the locale's SHORT style instead.
	 */
	private static final String kTimeFormatPattern="HH:mm:ss";			
	
    protected static final String[] theResourceKeys = {
		kTitleOfPage,
		kNoEventsLogged,
		kEventLogHeader,
		kDateHeader,
		kTimeHeader,
		kEventHeader,
		kCharSet
    };	
	
	public EventLogViewInsecure()
	{
		this.setServletSecurityType(0);
	}
	
		
	/**
	 * Unlike the frame header's version, this writes its own complete table, so it stands alone
	 * above the entry table.
	 */
	private void GrayChartHeader(String aDate, String aTime, String anEvent, 
                                 PrintWriter out)
	{
		out.println("<table width=\"800\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" >");
		out.println("<tr height =\"10\" bgcolor=\"#CCCCCC\">");
		out.print("  <td width = \"100\" class=\"apceventlogheadercell\">");
		out.println(aDate+"&nbsp;</td>");
		out.print("  <td width = \"100\" class=\"apceventlogheadercell\">");
		out.println(aTime+"&nbsp;</td>");
		out.print("  <td class=\"apceventlogheadercell\">");
		out.println(anEvent+"&nbsp;</td>");		
		out.println("</tr>");
		out.println("</table>");
	}
	
	protected void doGet(
		HttpServletRequest request, 
		HttpServletResponse response,
		Hashtable http_parameters,
		LocaleData locdata)
		throws ServletException, IOException
	{
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locdata.getProperty(kCharSet)));
		out.print("<html lang=\"");
		out.print(locdata.getLocale().toString());
		out.println("\">");
		String charSet = locdata.getProperty(kCharSet);		
		WebSpec.Generator(locdata.getProperty(kTitleOfPage),out,charSet);	
		
		// gray chart header
		GrayChartHeader(locdata.getProperty(kDateHeader),
		                locdata.getProperty(kTimeHeader),
		                locdata.getProperty(kEventHeader),
		                out);
					
		// Entries are written after the title table closes, as a separate table with the same
		// widths.
		printLogEntries(out,locdata);
		out.println("</body>");
		out.println("</html>"); 
		out.close();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, for example a<b becomes a&lt;b. A
	 * null input returns null, which the caller then prints as the text "null".
	 */
	private static String escapeHtml(String aText)
	{
		if (aText == null) {
			return null;
		}
		// Sized to the input length; the buffer grows as entities expand it, e.g. a<b (3 chars)
		// becomes a&lt;b (6 chars).
		StringBuffer sb = new StringBuffer(aText.length());
		for (int i = 0; i < aText.length(); i++) {
			char c = aText.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	// grab the current log (if any) and print the events		
	private void printLogEntries(PrintWriter aWriter, LocaleData aLocData)
	{
		ILogAccessor accessor = (ILogAccessor)get(kLoggedEventsOid);
		// Both a null accessor and an empty log fall through to the NoEventsLogged message, so the
		// page never shows an empty table.
		if (accessor != null && accessor.getSize() > 0) {
			Vector v = accessor.getAll();
			int size = v.size();
			// Both formatters are made on each call, so no DateFormat instance is shared between
			// requests.
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,aLocData.getLocale());					
			DateFormat tf = new SimpleDateFormat(kTimeFormatPattern, aLocData.getLocale());	
			
			aWriter.println("<table width=\"800\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" >");	
			
			// Walks the vector from its last element to its first; with 3 events the rows print
			// for indexes 2, 1, 0.
			for (int i=size-1;i >= 0;i--) {
				try {
					// The cast, timestamp and formatting all run before any row text is written,
					// so an event that fails here leaves no partial row.
					Event e = (Event)v.elementAt(i);
			        
					Date ts = e.getTimestamp();
					String tfmt = tf.format(ts);
					String dfmt = df.format(ts);
					String efmt = e.getFormatter().format(e,aLocData.getLocale());			
			        					
					aWriter.println("<tr height=\"10\" bgcolor=\"#F0F0F0\">");
					aWriter.print  ("  <td width = \"100\" class=\"apceventlogcell\">");
					aWriter.println(dfmt+"&nbsp;</td>");					
					aWriter.print  ("  <td width = \"100\" class=\"apceventlogcell\">");
					aWriter.println(tfmt+"&nbsp;</td>");
					aWriter.print("  <td class=\"apceventlogcell\">");					
					// Only the message goes through escapeHtml, because its text comes from the
					// event's formatter and may hold characters such as < or &; date and time come
					// from the formatters above.
					aWriter.println(escapeHtml(efmt)+"&nbsp;</td>");
					aWriter.println("</tr>");
				}
				catch (Exception e) {
					// A failing event is traced and skipped; the remaining events still print and
					// the table is still closed.
					DEBUG.Trace("cannot format the event properly");
				}
			}
			aWriter.println("</table>");		
		}
		else {
			aWriter.println(aLocData.getProperty(kNoEventsLogged));			
		}		
	}
	
	protected void doPost(
		HttpServletRequest request, 
		HttpServletResponse response,
		Hashtable http_parameters,
		LocaleData locdata)
		throws ServletException, IOException
	{			
		// A POST gets the same log page as a GET.
		doGet(request,response,http_parameters,locdata);
	}
	
	protected String[] getResourceKeys()
	{
		return theResourceKeys;
	}
	protected String getResourceFilename()
	{
		return theResourceFile;
	}	
}
