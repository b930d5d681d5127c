package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.actions.flexActions.ExecuteCommandFile;
import com.meldevo.m11.ds.actions.flexActions.Log;
import com.meldevo.m11.ds.actions.flexActions.SMTPMail;
import com.meldevo.m11.ds.actions.flexActions.SendNotification;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;
import com.meldevo.m11.ds.services.picard.FlexEventList;
import com.meldevo.m11.ds.services.picard.ICategoryDescriptor;
import com.meldevo.m11.ds.services.picard.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEventList;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventsActions extends M11Servlet {
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsActions";
	//
	// A set of keys into the resource file
	//
	private static final String kTitleOfPage =	"TitleOfPage";
	private static final String kEventActionsHeader = "EventActionsHeader";
	private static final String kLoggingHeader	= "LoggingHeader";
	private static final String kNotificationHeader	= "NotificationHeader"; 
	private static final String kEmailHeader = "EmailHeader";
	private static final String kCommandFileHeader = "CommandFileHeader";
	private static final String kShutdownHeader	= "ShutdownHeader";
	private static final String kCharSet = "CharacterSet";
	
	//
	// This is a non-localized list of object identifiers for the actions that
	// we support.  It keeps the presentation of the actions sorted in a non
	// translatable order.
	//
	private static final String[] listOfEventActions = {
		".3.5.1.5.6.3",
		".3.5.1.5.1.1",
		".3.5.1.5.3.3",
		".3.5.1.5.3.19",
		".3.5.1.5.4.1",
		".3.5.1.5.3.4",
		".3.5.1.5.4.5",
		".3.5.1.5.2.1.2",
		".3.5.1.5.6.2",
		".3.5.1.5.6.8",
		".3.5.1.5.3.18",
		".3.5.1.5.4.7",
		".3.5.1.5.3.16",
		".3.5.1.5.3.1",
		".3.5.1.5.7.7",
		".3.5.1.5.7.5",
		".3.5.1.5.7.3",
		".3.5.1.5.5.7",
		".3.5.1.5.5.8",
		".3.5.1.5.13.5",
		".3.5.1.5.5.5",
		".3.5.1.5.5.12",
		".3.5.1.5.5.13",
		".3.5.1.5.13.9",
		".3.5.1.5.13.7",
		".3.5.1.5.3.13",
		".3.5.1.5.13.3",
		".3.5.1.5.1.9",
		".3.5.1.7.15",
		".3.5.1.7.16",
		".3.5.1.7.12",
		".3.5.1.7.11",
		".3.5.1.7.1",
		".3.5.1.7.2",
		".3.5.1.7.3",
		".3.5.1.7.4",
		".3.5.1.5.13.11",
		".3.5.1.5.4.3",
		".3.5.1.5.4.4",
		".3.5.1.5.13.13",
		".3.5.1.5.3.10",
		".3.5.1.5.13.15",
		".3.5.1.5.4.2",
		".3.5.1.5.4.6",
		".3.5.1.5.4.8",
		".3.5.1.4.2",
		".3.5.2.3.1",
		".3.5.1.5.2.2.1",
		".3.5.1.5.2.2.2",
		".3.5.1.5.2.2.3",
		".3.5.1.5.6.1",
		".3.5.1.5.6.10",
		".3.5.1.5.6.9",
		".3.5.1.5.3.17",
		".3.5.1.4.1",
		".3.5.1.4.4",
		".3.5.1.4.5",
		".3.5.1.5.2.1.1",
		".3.5.1.5.2.1.3",
		".3.5.1.5.3.2",
		".3.5.1.5.1.2",
		".3.5.1.5.4.9",
		".3.5.1.5.4.10",
		".3.5.1.5.7.8",
		".3.5.1.5.7.6",
		".3.5.1.5.7.4",
		".3.5.1.5.5.10",
		".3.5.1.5.5.11",
		".3.5.1.5.5.9",
		".3.5.1.5.5.4",
		".3.5.1.5.13.10",
		".3.5.1.5.3.12",
		".3.5.1.5.3.9",
		".3.5.1.5.3.11",
		".3.5.1.5.13.4",
		".3.5.1.5.13.12",
		".3.5.1.5.13.14",
		".3.5.1.5.3.14",
		".3.5.1.5.13.6",
		".3.5.1.5.5.6",
		".3.5.1.5.13.8",
		".3.5.1.7.13",
		".3.5.1.7.14",
		".3.5.1.7.9",
		".3.5.1.7.10",
		".3.5.1.7.5",
		".3.5.1.7.6",
		".3.5.1.7.7",
		".3.5.1.7.8",
		".3.5.1.5.15.1"
	};
	private static final String kEncodingParam = "UTF-8";

	protected static final String[] theResourceKeys = {
		kTitleOfPage,
		kEventActionsHeader,
		kLoggingHeader,
		kNotificationHeader,
		kEmailHeader,
		kCommandFileHeader,
		kShutdownHeader,
		kCharSet,
	};
	
	/**
	 * Static, so it is shared by every servlet instance and only ever set to true; once any
	 * constructor sees a 6.x version, both the header and every row drop the notification column.
	 */
	private static boolean theVistaOr2k8;
        
	public EventsActions() {
		super();
		setServletSecurityType(1);

		//Check if the OS is Windows Vista or Windows Server 2008 (version 6.x);
		//the notification column is hidden there
		try {
			String os = System.getProperty("os.version");
			// Header and body rows must agree: GrayChartHeader and AnswerRow both test this same
			// flag, so the column counts stay matched.
			if( (null != os) && os.startsWith( "6." ) ) {
				theVistaOr2k8 = true;
			}
		} catch( Exception e ) {}
	}
	

	/** 
	 * The FlexEvents spreadsheet header (gray version)
	 * @param firstColumnHeader1 Header for the leftmost column, which is a category Name
	 * @param locData localized resources for the column headers
	 * @param out the writer for the page
	 *
	*/
	public static void GrayChartHeader(String firstColumnHeader1, LocaleData locData, PrintWriter out) {
		
		String loggingHeader;
		String notificationHeader;
		String emailHeader;
		String commandFileHeader;
		String shutdownHeader;
				
		loggingHeader = locData.getProperty(kLoggingHeader);
		notificationHeader = locData.getProperty(kNotificationHeader);
		emailHeader = locData.getProperty(kEmailHeader);
		commandFileHeader = locData.getProperty(kCommandFileHeader);
		shutdownHeader = locData.getProperty(kShutdownHeader);
		
		//
		// Draw one row of the table
		//
		out.println("<tr bgcolor=\"#CCCCCC\">");
		out.println("  <td bgcolor=\"#FFFFFF\" width=\"5\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.print  ("  <td width=\"40%\" nowrap align=\"left\" class=\"apcflexeventheadings\">");
		out.print(firstColumnHeader1);
		out.println("</td>");
		out.print  (	"  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
		out.print(loggingHeader);
		out.println("</td>");
		// Skipping this cell must mirror the skip in AnswerRow; otherwise the remaining headers
		// shift one column left of their images.
		if(!theVistaOr2k8) {
		out.print  (	"  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
		out.print(notificationHeader);
		out.println("</td>");
		}
		out.print  (	"  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
		out.print(emailHeader);
		out.println("</td>");
		out.print  (	"  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
		out.print(commandFileHeader);
		out.println("</td>");
		out.print  (	"  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
		out.print(shutdownHeader);
		out.println("</td>");
		out.println("</tr>");
		
	}
	
	
	/** 
	 * Draw a row in a table.
	 * The height of the row is not controlled here - it is determined by the height of the images.
	 * @param problem the event name shown in the first column
	 * @param firstColumnAllTexthyperLink an opening hyperlink tag placed before the event name (may be null)
	 * @param logImage image for the Log column
	 * @param notificationImage image for the Notification column (not shown on Vista / 2008)
	 * @param emailImage image for the Email column
	 * @param commandFileImage image for the Command File column
	 * @param shutdownImage image for the Shutdown column
	 * @param out the writer for the page
	 *  
	*/
	public static void AnswerRow(
			String problem, 
			String firstColumnAllTexthyperLink, 
			String logImage, 
			String notificationImage, 
			String emailImage, 
			String commandFileImage, 
			String shutdownImage,
			PrintWriter out 
			){
		
		//
		//Draw one row of the table.
		//
		out.println("<tr bgcolor=\"#F7F3F7\">");
		out.println("  <td bgcolor=\"#FFFFFF\" width = \"5\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.print  ( "  <td class=\"apcflexevententry\">");
		
		// The link tag is opened here but never closed in this cell, so the event name becomes the
		// link text.
		if(firstColumnAllTexthyperLink != null) {
			out.print(firstColumnAllTexthyperLink);
		}
		out.print(problem);
		out.println("</td>");
		out.print  (	"  <td align = \"center\"><IMG SRC=\"");
		out.print(logImage);
		out.println("\"></td>");
		if(!theVistaOr2k8) {
		out.print  (	"  <td align = \"center\"><IMG SRC=\"");
		out.print(notificationImage);
		out.println("\"></td>");
		}
		out.print  (	"  <td align = \"center\"><IMG SRC=\"");
		out.print(emailImage);
		out.println("\"></td>");
		out.print  (	"  <td align = \"center\"><IMG SRC=\"");
		out.print(commandFileImage);
		out.println("\"></td>");
		out.print  (	"  <td align = \"center\"><IMG SRC=\"");
		out.print(shutdownImage);
		out.println("\"></td>");
		out.println("</tr>");
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp,
							final Hashtable htParameters,
							final LocaleData locData)
		throws ServletException,IOException
	{
		//
		// Tell the help system not to provide help for this page
		//
		javax.servlet.http.HttpSession session = req.getSession();
		// Set on every request, so any later page in the same session also sees this attribute
		// until it is removed.
		session.setAttribute("nohelp", true);
			
		java.io.PrintWriter out = resp.getWriter();
		
		
		//
		// Draw page header
		//
		WebSpec.Doctype(out);	
		out.print("<html lang=\"");
		out.print(locData.getResourcesLocale().toString());
		out.println("\">");
		WebSpec.Generator(locData.getProperty(kTitleOfPage), out, getCharacterEncoding(req));
		WebSpec.HeaderBar(locData.getProperty(kEventActionsHeader), "/contexthelp?page=Events.htm#Actions", out);
			
		// Closes a table left open by HeaderBar before the chart table is started.
		out.println("</table>");
		
		out.println("<table border=\"0\" cellpadding=\"2\" cellspacing=\"3\" width=\"100%\" color=#FFFFFF>");

		//		
		//Call a function which returns a Hashtable full
		//of FlexibleEvents
		
		Hashtable htEvents = getEvents();
	
		//
		//Tables of configuration entries, keyed by the event's object id string
		Hashtable htLoggingConfig;
		Hashtable htCommandFileConfig;
		Hashtable htShutdownConfig;
		Hashtable htEmailConfig;
		
		//local object used in the loop
		IFlexEventDescriptor aFlexEvent = null;
		
		//Retrieve the collections that help us to determine how
		//this event is configured.  --not all events are configured for each item
		htCommandFileConfig =		(Hashtable) get(ListOfCommandObjects.kOid);
		// The three Vector/Enumeration sources are re-keyed by object id string so
		// getConfiguredSymbol can test membership with containsKey; a null source yields an empty
		// table, so every symbol for that action shows as unconfigured.
		htLoggingConfig = toHashtable((Vector) get(ListOfEventsToLog.kOid));
		htShutdownConfig = toHashtable((Vector) get(ShutdownTriggers.kOid));
		htEmailConfig = toHashtable((Enumeration) get(EventRegistrationList.kOid));

		//
		// Start drawing the chart body. A row is delineated by a problem column and an answer column		
		//
		// Events are grouped by category; within a category they follow
		// the order of listOfEventActions.
		
		// The ordered categories
		Iterator dictOrdered = getCategoryOrdering(htEvents);

		
		//Read through the list
		if(dictOrdered != null) {		
		
			Iterator iterEventsInGivenCategory = null;
			ICategoryDescriptor categoryObject = null;
			
			while(dictOrdered.hasNext() == true){
								
				categoryObject = (ICategoryDescriptor) dictOrdered.next();
								
				//Draw the header for the First Column (gray version)
				GrayChartHeader(categoryObject.getName(locData.getLocale()), locData, out);
				
				iterEventsInGivenCategory = filterEvents(categoryObject, htEvents);
								
				while(iterEventsInGivenCategory.hasNext() == true) {
					aFlexEvent = (IFlexEventDescriptor) iterEventsInGivenCategory.next();
					displayEvent(resp, aFlexEvent, locData, htLoggingConfig, htEmailConfig, htCommandFileConfig, htShutdownConfig, out);
					
				}//While |Events In Category
							
			}
			
		}
		
		out.println("</table>");
		out.println("</html>");
		// Closing the writer commits the response; nothing may be written after this.
		out.close();		
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp,
							final Hashtable htParameters,
							final LocaleData locData)
		throws ServletException,IOException
	{
		// POST is handled exactly like GET; the page only displays configuration and does not read
		// parameters.
		doGet( req, resp, htParameters, locData );
	}
	
	
	private Hashtable getEvents(){
		Hashtable htEvents = null; 
					
		Object returnedObject;
		returnedObject = get( FlexEventList.kOid );

		// Any other type, including null, is treated as no events rather than failing the cast.
		if(returnedObject instanceof Hashtable) {
			htEvents = (Hashtable) returnedObject;
		} //anything else yields null

		return htEvents;
	}
	
	//This function returns an Iterator over the distinct event categories, in sorted order
	private Iterator getCategoryOrdering(Hashtable htEvents1) {
				
		//Create an ordered list of ICategoryDescriptor objects
		//We do this by..
		//...populating a sorted map and...
		//...Using an Iterator to read back the values
		//We want to return a Unique list of category Objects (no duplicates)
				
		SortedMap dictOrdered = null;
		Iterator iter = null;
		
		if(htEvents1 != null) {

			dictOrdered = new TreeMap();
						
			Enumeration eventEnumerator = null;
			IFlexEventDescriptor anEvent = null;
			ICategoryDescriptor cat;
			
			eventEnumerator = htEvents1.elements();
			
			while(eventEnumerator.hasMoreElements() == true) {
				anEvent = (IFlexEventDescriptor) eventEnumerator.nextElement();				
				cat =  anEvent.getCategory();					
				// Using the category as both key and value collapses duplicates: events sharing a
				// category yield one entry, and the TreeMap orders categories by their natural
				// ordering, so ICategoryDescriptor must be Comparable and consistent with equals
				// or categories may merge or split.
				dictOrdered.put(cat, cat);
			}
			
			iter = dictOrdered.values().iterator();
		}			
		return iter;
	}
	
	
	//This function returns an iterator over a subset of htEvents that includes
	//only the elements of a certain category.
	private Iterator filterEvents(ICategoryDescriptor currentCat, Hashtable htEvents2){
		Iterator iterEventsInGivenCategory = null;
		IFlexEventDescriptor anEvent = null;

		ArrayList lstSubsetOfEvents = new ArrayList();
		int total = listOfEventActions.length;
		for(int i=0; i < total; i++) {
			// Events missing from listOfEventActions never appear on the page, even if present in
			// htEvents; the array order, not the table's, sets row order within a category. A null
			// htEvents2 would throw here, but doGet only calls this when getCategoryOrdering
			// returned non-null, which requires a non-null table.
			anEvent = (IFlexEventDescriptor) htEvents2.get(listOfEventActions[ i ]);
			if(anEvent != null) {
				if(anEvent.getCategory().equals(currentCat) == true) {					
					lstSubsetOfEvents.add(anEvent);					
				}				
			}
		}
		iterEventsInGivenCategory = lstSubsetOfEvents.iterator();
		
		return iterEventsInGivenCategory;
	}
	
	private void displayEvent(final HttpServletResponse resp, final IFlexEventDescriptor anEvent, final LocaleData locData, 
			Hashtable htLoggingConfig1, final Hashtable phEmail, final Hashtable htCommandFileConfig1, final Hashtable htShutdownConfig1, java.io.PrintWriter out) 
	{
		String firstColumnAllTexthyperLink1 = null;
		String logImage = null;
		String notificationImage = null;
		String emailImage = null;
		String commandFileImage = null;
		String shutdownImage = null;
		//
		//Symbol for the logging configuration
		logImage = getConfiguredSymbol(anEvent, htLoggingConfig1, Log.kOid);

		//		
		//Symbol for the notification configuration
		notificationImage = getNotificationSymbol(anEvent);
		
		//
		//Symbol for the email configuration
		emailImage = getConfiguredSymbol(anEvent, phEmail, SMTPMail.kOid);

		//
		//Symbol for the command file configuration
		commandFileImage = getConfiguredSymbol(anEvent,htCommandFileConfig1, ExecuteCommandFile.kOid );
		
		//
		//Symbol for the shutdown configuration
		shutdownImage = getConfiguredSymbol( anEvent, htShutdownConfig1, Shutdown.kOid );

		//			
		//Opening link to the event's configuration page
		firstColumnAllTexthyperLink1 = getEventConfigureURL( resp, anEvent );

		//
		//Process the first column - go get the i18n translations
		String problemNameInCurrentLocale = null; 
		try {
			problemNameInCurrentLocale = anEvent.getName( locData.getResourcesLocale() );

		} catch( MissingResourceException mre ) {
			// A name missing from the resource bundle falls back to the raw object id so the row
			// still renders.
			DEBUG.Trace( "Missing FlexEvent Resource: " + anEvent.getObjectId().toString() );
			problemNameInCurrentLocale = anEvent.getObjectId().toString();
		}
		AnswerRow(
			problemNameInCurrentLocale,
			firstColumnAllTexthyperLink1,
			logImage, 
			notificationImage, 
			emailImage, 
			commandFileImage, 
			shutdownImage, 
			out
		);
	}


	// This function returns the URL to reach the link page for the pointed event's action configuration
	private String getEventConfigureURL(final HttpServletResponse resp, final IFlexEventDescriptor anEvent)
	{
		java.lang.StringBuffer sb = new StringBuffer();
		String oidString = anEvent.getObjectId().toString();
		String url = "";
		try {
			// On an encoding failure the link is still written, with an empty oid parameter.
			url = URLEncoder.encode(oidString, kEncodingParam);
		} catch(Exception e){}
		
		sb.append( "<a href=\"" );
		// encodeURL lets the servlet container append a session id when cookies are unavailable,
		// keeping the session across the link.
		sb.append( resp.encodeURL("/eventsactionslinkpage" ) );
		sb.append( "?oid=" );
		sb.append( url );
		sb.append( "\">" );
		return sb.toString();
	}

	private String getNotificationSymbol(final IFlexEventDescriptor anEvent)
		{
		//
		// We assume the current event has no notifications
		//
		String result = "images/invis.gif";
		// Actions not allowed for the event show the blank image whether or not they are
		// registered, so a stale registration never displays as selected.
		if ( !anEvent.isFlexEventActionAllowed(SendNotification.kOid) )
			return result;
					
		//
		// To know if a particular event notification has been scheduled, build a
		// BroadcastEvent with the target event ObjectId and look for it in the list.
		//
		Iterator iter = (Iterator) get( BroadcastEventList.kOid );
		if ( iter != null )
		{
			//
			// Build a BroadcastEvent object just to compare against the list
			//             
			ObjectId oid = anEvent.getObjectId();
			BroadcastEvent ownBroadcastEventObject = new BroadcastEvent( oid );

			//
			// Verify if this BroadcastEvent object is included on the list
			//
			boolean found = false;
			BroadcastEvent currentElement = null;
			// Stops at the first match; an empty or null list leaves the blank image.
			while ( (!found) && iter.hasNext() )
			{
				currentElement = (BroadcastEvent)iter.next();
				// Matching relies on BroadcastEvent.equals comparing by the event object id, since
				// the probe object holds only that id.
				if( currentElement.equals( ownBroadcastEventObject ) )
					found = true;
			} 

			if (found)
				result = "images/selected.gif";
			}

		return result;
		}

	private String getConfiguredSymbol(final IFlexEventDescriptor anEvent, final Hashtable table, final ObjectId actionOid) {
		String mySymbol = "images/invis.gif";
		
		//
		// Check if this action is allowed on this event
		if(anEvent.isFlexEventActionAllowed(actionOid) == true) {			
			//
			// 	Check  if this is configured on this event
			ObjectId theEventsID = anEvent.getObjectId();
			if(table != null) {
				if(table.containsKey(theEventsID.toString())) {
					mySymbol = "images/selected.gif";
				}
			}
		}
		return mySymbol;
	}
	
	
	private Hashtable toHashtable(final Vector vec) {
		VariableBinding aVB;
		Hashtable ht = new Hashtable();

		if(vec != null) {
			int totalToProcess = vec.size();
			for (int i = 0; i < totalToProcess; i++) {
				aVB = (VariableBinding) vec.elementAt(i);
				// A later binding with the same object id string replaces an earlier one; only
				// presence matters to the caller.
				ht.put(aVB.getObjectId().toString(), aVB.getValue());
			}
		}			
		return ht;
	}
	
	private Hashtable toHashtable(final Enumeration item) {
		Hashtable ht = new Hashtable();
		
		if(item != null) {		
			Object anItem = null;
			
			while(item.hasMoreElements()) {
				anItem = item.nextElement();
				// Keys come from each element's toString, so this only matches event ids if the
				// elements' toString yields the event object id string.
				ht.put(anItem.toString(), anItem);
			}
		}			
		return ht;
	}
	
	@Override
	protected String[] getResourceKeys() {
		return theResourceKeys;
	}

	@Override
	protected String getResourceFilename() {
		return theResourceFile;
	}
}
