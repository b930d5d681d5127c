/*
 * Renders the fixed top frame of the event log. It writes a localized page start, a header bar
 * whose help link points at the Log section of the events help page, and a gray row holding the
 * Date, Time and Event column titles. All labels come from the EventsLog resource bundle via
 * LocaleData, and POST requests are answered exactly as GET.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The header for the event log that shows the
 * event date, event time, and the description
 */
public class EventLogHeader extends M11Servlet
{
	// Do not forget to set this appropriately if you fork this code
	private final String theResourceFile = 
	"com.meldevo.m11.components.http.servlet.I18N.EventsLog";
	
	private static final String kTitleOfPage       = "TitleOfPage";
	private static final String kEventLogHeader    = "EventLogHeader";
	private static final String kDateHeader        = "DateHeader";
	private static final String kTimeHeader        = "TimeHeader";
	private static final String kEventHeader       = "EventHeader";
	private static final String kCharSet           = "CharacterSet";
	
	private String theTimeFormatText;
	private String theDateFormatText;
	
    /**
     * Lists every key doGet reads through locdata.getProperty.
     */
    protected static final String[] theResourceKeys = {
    	kTitleOfPage,
    	kEventLogHeader,
    	kDateHeader,
    	kTimeHeader,
    	kEventHeader,
    	kCharSet
    };		
		
	/**
	 * Writes one table row of three gray title cells at 15%, 15% and 100% width, so the caller
	 * must already have a table open. Each label gets a trailing &nbsp; so a blank label still
	 * gives the cell content and height.
	 */
	private void GrayChartHeader(String aDate, String aTime, String anEvent, 
                                 PrintWriter out)
	{

		out.println("<tr height =\"10\" bgcolor=\"#CCCCCC\">");
		out.print("  <td width = \"15%\" class=\"apceventlogheadercell\">");
		out.println(aDate+"&nbsp;</td>");
		out.print("  <td width = \"15%\" class=\"apceventlogheadercell\">");
		out.println(aTime+"&nbsp;</td>");
		out.print("  <td width = \"100%\" class=\"apceventlogheadercell\">");
		out.println(anEvent+"&nbsp;</td>");		
		out.println("</tr>");
	}
	
	protected void doGet(
		HttpServletRequest request, 
		HttpServletResponse response,
		Hashtable http_parameters,
		LocaleData locdata)
		throws ServletException, IOException
	{
		// Response bytes use the charset named by the CharacterSet resource, the same value passed
		// to WebSpec.Generator just below.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locdata.getProperty(kCharSet)));
		out.print("<html lang=\"");
		out.print(locdata.getLocale().toString());
		out.println("\">");
		
		String charSet = locdata.getProperty(kCharSet);		
		WebSpec.Generator(locdata.getProperty(kTitleOfPage),out,charSet);	
		
		
		// The help URL is a fixed string, so renaming the help page or its Log anchor means
		// changing it here.
		WebSpec.HeaderBarLinkToParentFrame(locdata.getProperty(kEventLogHeader),
		                                   "/contexthelp?page=Events.htm#Log",out);
		
		out.println("</table>");
		out.println("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		out.println("<tr>");
		out.println("  <td bgcolor=\"#FFFFFF\" width = \"5\" nowrap>&nbsp;</td>");
		out.println("  <td>");
		// The titles sit in a nested table with cellspacing 1 on white, inside an outer row whose
		// first cell is a 5-pixel spacer.
		out.println("    <table border=\"0\" cellpadding=\"0\" cellspacing=\"1\" width=\"100%\" bgcolor=#FFFFFF>");		
		
		// gray chart header
		GrayChartHeader(locdata.getProperty(kDateHeader),
		                locdata.getProperty(kTimeHeader),
		                locdata.getProperty(kEventHeader),
		                out);
						
		out.println("    </table>");
		out.println("   </td>");
		out.println(" </tr>");		
		out.println("</table>");
		out.println("</body>");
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
		// A POST gets the same header page as a GET.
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
