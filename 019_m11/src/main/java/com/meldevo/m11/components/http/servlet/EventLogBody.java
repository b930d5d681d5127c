/*
 * Renders the event log as an HTML table of date, time and message rows, in reverse of the order
 * the log accessor returns them. doGet writes the page frame around printLogEntries, which reads
 * the log through the accessor stored under the logged-events oid. If there is no accessor, or it
 * reports no entries, a localized message replaces the table. Each event's message text comes from
 * that event's own formatter, and any entry that fails to format is left out.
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

public class EventLogBody extends M11Servlet
{
	//
	// Define Resource Filename here
	//
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsLog";

	//
	//  These are from the resource file.
	//
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kNoEventsLogged = "NoEventsLogged";

	private static final String kCharSet = "CharacterSet";

	//
	//  These are the object ID's associated with this Servlet
	//
	private static final ObjectId kLoggedEventsOid = LoggedEvents.kOid;

	/**
	 * 24-hour clock with seconds, for example 14:05:09. The date column uses the locale's SHORT
	 * date style instead.
	 */
	private static final String kTimeFormatPattern = "HH:mm:ss";

	//
	//  This is the array of keys for the resources in this file.  This must include
	//  all resources pulled from this file
	//
	protected static final String [] theResourceKeys = { kTitleOfPage,
													   kNoEventsLogged,
													   kCharSet };

	protected void doGet( HttpServletRequest request,
			   	    	  HttpServletResponse response,
						  Hashtable context,
						  LocaleData locData )
		throws ServletException, IOException
	{
		 //
		//  Basic Setup Stuff
		//
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locData.getProperty(kCharSet)));

		out.print("<html lang=\"");
		// The locale's toString becomes the lang attribute, so a locale such as en_US produces
		// lang="en_US".
		out.print(locData.getLocale().toString());
		out.println("\">");

		String characterSet = locData.getProperty(kCharSet);
		WebSpec.Generator( locData.getProperty( kTitleOfPage ), out, characterSet );
		// An outer one-row table places a 5-pixel white spacer column to the left of the log
		// contents.
		out.println( "<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >" );
		out.println( "<tr>" );
		out.println( "  <td bgcolor=\"#FFFFFF\" width = \"5\" nowrap>&nbsp;</td>" );
		out.println( "  <td>" );

		printLogEntries(out, locData);

		out.println( "  </td>" );
		out.println( "</tr>" );
		out.println( "</table>" );
		out.println( "</body>" );
		out.println( "</html>" );

		out.close( );
	}

	private void printLogEntries(PrintWriter out,  LocaleData locData)
	{
		ILogAccessor accessor = (ILogAccessor) (get(kLoggedEventsOid));

		// A missing accessor and an empty log are handled alike: only the NoEventsLogged text is
		// printed, with no table.
		if ( accessor == null || accessor.getSize( ) <= 0 )
		{
			//
			//  There are no events logged, so print a message to that effect
			//
			out.println( locData.getProperty(kNoEventsLogged) );
			return;
		}
		else
		{
			out.println("    <table border=\"0\" cellpadding=\"0\" cellspacing=\"1\" width=\"100%\" bgcolor=#FFFFFF>" );

			// Row count is taken from the Vector that getAll returns, not from getSize, so the
			// loop bounds always match the records actually iterated.
			Vector logRecords = accessor.getAll();
			Event  record;
			Date	theDate;
			int logSize = logRecords.size();

			// Both formatters are built once per request, outside the loop, and follow the request
			// locale.
			DateFormat dateFormatter = DateFormat.getDateInstance(
								DateFormat.SHORT,
								locData.getLocale( ) );

			SimpleDateFormat timeFormatter = new SimpleDateFormat( kTimeFormatPattern, locData.getLocale() );

			String dateString;
			String timeString;
			String eventString;

			// Walks from the last index to 0, so with three records the rows come out in the order
			// 2, 1, 0.
			for( int i = logSize - 1; i >= 0; i -= 1 )
			{
				// All formatting happens before the first println for a row. A record that throws,
				// whether from a bad cast, a null timestamp or its formatter, therefore writes no
				// partial row and is only traced.
				try
				{
					record = (Event) logRecords.elementAt( i );

					theDate = record.getTimestamp( );

					timeString = timeFormatter.format( theDate );
					dateString = dateFormatter.format( theDate );

					eventString = record.getFormatter().format( record, locData.getLocale() );

					out.println( "<tr height=\"10\" bgcolor=\"#F0F0F0\">" );

					out.print( "  <td width = \"15%\" class=\"apceventlogcell\">" );
					out.println( dateString + "&nbsp;</td>" );

					out.print( "  <td width = \"15%\" class=\"apceventlogcell\">" );
					out.println( timeString + "&nbsp;</td>" );

					out.print( "  <td width = \"100%\" class=\"apceventlogcell\">" );
					out.println( eventString + "&nbsp;</td>" );

					out.println( "</tr>" );

				}
				catch( Exception e )
				{
					DEBUG.Trace( "cannot format the event properly" );
				}
			}

			out.println( "    </table>" );
		}
	}

	protected void doPost( HttpServletRequest request,
			   	    	   HttpServletResponse response,
						   Hashtable context,
 					   	   LocaleData locData )
		throws ServletException, IOException
	{
		this.doGet( request, response, context, locData );
	}

	protected String[] getResourceKeys( )
	{
		return theResourceKeys;
	}

	protected String getResourceFilename( )
	{
 		return theResourceFile;
	}
}
