/*
 * Renders an HTML page that lists events by category, one row per event, with a marker image in
 * each of five action columns: logging, notification, email, command file and shutdown. doGet
 * reads the event descriptors and each action's configuration through get(), turning the action
 * lists into Hashtables keyed by OID string. It then walks the categories in sorted order and
 * prints a header row for each. Under each header it prints the events of that category in the
 * order of the fixed OID array, and displayEvent picks a selected or invisible image for each
 * action. POST requests take the same path as GET.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.actions.flexActions.ExecuteCommandFile;
import com.meldevo.m11.ds.actions.flexActions.Log;
import com.meldevo.m11.ds.actions.flexActions.SendNotification;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;
import com.meldevo.m11.ds.services.picard.FlexEventList;
import com.meldevo.m11.ds.services.picard.ICategoryDescriptor;
import com.meldevo.m11.ds.services.picard.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEventList;

import java.io.IOException;
import java.io.OutputStreamWriter;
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

/**
 * Page servlet whose output depends only on the stored configuration; request parameters are not
 * read.
 */
public class EventsActions extends M11Servlet
{

	// Resource file name used for this page's localized strings.
	private final String theResourceFile =
		 "com.meldevo.m11.components.http.servlet.I18N.EventsActions";

	/**
	 * Each of these keys must also appear in theResourceKeys so that getProperty can find its
	 * localized text.
	 */
	private static final String kTitleOfPage = "TitleOfPage";

	/**
	 * Header texts for the five action columns, printed by GrayChartHeader in the same
	 * left-to-right order that AnswerRow uses for the images.
	 */
	private static final String kEventActionsHeader="EventActionsHeader";
	private static final String kLoggingHeader="LoggingHeader";
	private static final String kNotificationHeader="NotificationHeader";
	private static final String kEmailHeader="EmailHeader";
	private static final String kCommandFileHeader="CommandFileHeader";
	private static final String kShutdownHeader="ShutdownHeader";

	/**
	 * One value serves two purposes: it names the encoding of the response writer and it is passed
	 * to WebSpec.Generator.
	 */
	private static final String kCharSet="CharacterSet";


	// Hard-coded list of event OIDs, in display order.

	// Note:  Not all entries in this list are ones that will be actually shown on this page;
	// only the events also loaded with FlexEventList.kOid are displayed.

	private static final String[] listOfEventActions = {
		".3.5.1.5.6.3",
		".3.5.1.5.1.1",
		".3.5.1.5.3.3",
		".3.5.1.5.4.1",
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
		".3.5.1.5.3.10",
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
		".3.5.1.7.8"
	};						

	/**
	 * Encoding used by URLEncoder when the event OID is put into the configure link's query
	 * string.
	 */
	private static final String kEncodingParam = "UTF-8";



	public EventsActions()
   {
		setServletSecurityType(1);
   }


	/**
	 * Prints one gray header row with seven cells: a blank spacer, the category name in a 40% wide
	 * left column, then the five action headers. The cell count and order must match AnswerRow, or
	 * the marker images will sit under the wrong headings.
	 */
	public static void GrayChartHeader( String PageTitle,
                                           LocaleData resource,
                                           PrintWriter out )
   {
      String lHeader = resource.getProperty( EventsActions.kLoggingHeader );
      String nHeader = resource.getProperty( EventsActions.kNotificationHeader );
      String eHeader = resource.getProperty( EventsActions.kEmailHeader );
      String fHeader = resource.getProperty( EventsActions.kCommandFileHeader );
      String sHeader = resource.getProperty( EventsActions.kShutdownHeader );

              // create Column Headers table header
              out.println( "<tr bgcolor=\"#CCCCCC\">" );

              //  add an invis gif at 5 pixel for the left-most column
      out.println( "  <td bgcolor=\"#FFFFFF\" width=\"5\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>" );

	       out.print(   "  <td width=\"40%\" nowrap align=\"left\"" );
     		 out.print(" class=\"apcflexeventheadings\">" );
              out.print( PageTitle );
              out.println( "</td>" );

              out.print(   "  <td nowrap align=\"center\"" );
     		 out.print(   " class=\"apcflexeventheadings\">" );
              out.print( lHeader );
              out.println( "</td>" );

              out.print(   "  <td nowrap align=\"center\"" );
     		 out.print(   " class=\"apcflexeventheadings\">" );
              out.print( nHeader );
              out.println( "</td>" );

              out.print(   "  <td nowrap align=\"center\"" );
     		 out.print(   " class=\"apcflexeventheadings\">" );
              out.print( eHeader );
              out.println( "</td>" );

              out.print(   "  <td nowrap align=\"center\"" );
     		 out.print(   " class=\"apcflexeventheadings\">" );
              out.print( fHeader );
              out.println( "</td>" );

              out.print(   "  <td nowrap align=\"center\"" );
     		 out.print(   " class=\"apcflexeventheadings\">" );
              out.print( sHeader );
              out.println( "</td>" );

              // close the table row
              out.println( "</tr>" );

   }


	/**
	 * Prints one event row. url, when it is not null, is an opening anchor tag from
	 * getEventConfigureURL and is printed just before the event name. The five action arguments
	 * are image paths and go straight into IMG SRC attributes in column order.
	 */
	public static void AnswerRow( String text,
											String url,
                                 String logging,
                                 String notification,
                                 String email,
                                 String commandFile,
											String shutdown,
                                 PrintWriter out )
	{
		// create the event's table row
		out.println( "<tr bgcolor=\"#F7F3F7\">" );

		//  add an invis gif at 5 pixel for the left-most column
		out.println( "  <td bgcolor=\"#FFFFFF\" width = \"5\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>" );

		out.print( "  <td class=\"apcflexevententry\">" );
		// A null url leaves the event name as plain text.
		if (url != null)
		{
			out.print( url );
		}
		out.print( text );
		out.println( "</td>" );

		out.print( "  <td align = \"center\"><IMG SRC=\"" );
		out.print( logging );
		out.println( "\"></td>" );

		out.print( "  <td align = \"center\"><IMG SRC=\"" );
		out.print( notification );
		out.println( "\"></td>" );

		out.print( "  <td align = \"center\"><IMG SRC=\"" );
		out.print( email );
		out.println( "\"></td>" );

		out.print( "  <td align = \"center\"><IMG SRC=\"" );
		out.print( commandFile );
		out.println( "\"></td>" );

		out.print( "  <td align = \"center\"><IMG SRC=\"" );
		out.print( shutdown );
		out.println( "\"></td>" );

		// close the table row
		out.println( "</tr>" );

	}


	protected void doGet(
					  HttpServletRequest  request,
					  HttpServletResponse response,
					  Hashtable params,
					  LocaleData resource )
			throws ServletException, IOException
	{

		// The charset comes from the locale resource; an unknown charset name makes
		// OutputStreamWriter throw UnsupportedEncodingException, which is an IOException, before
		// any HTML is written.
		PrintWriter theOutputStream = new PrintWriter( new OutputStreamWriter(response.getOutputStream(), resource.getProperty(kCharSet)) );


		// Set up the html/xml/xsl stuff.
		theOutputStream.println( "<html lang=\"" + resource.getLocale().toString() + "\">" );

		// PrintStream the style sheet header stuff
		theOutputStream.println( (String) get( SecurePageHeader.kOid, getSessionID() ) );

		// Display the Title, Login, and Version
		String charSet = resource.getProperty( kCharSet );
		WebSpec.Generator( resource.getProperty( kTitleOfPage ),
								  theOutputStream,
                          charSet );

		WebSpec.HeaderBar( resource.getProperty( EventsActions.kEventActionsHeader ),
                         "/contexthelp?page=Events.htm#Actions",
                         theOutputStream );

		theOutputStream.println( "</table>" );

	   theOutputStream.println( "<table border=\"0\" cellpadding=\"2\" cellspacing=\"3\" width=\"100%\" color=#FFFFFF>" );

		ICategoryDescriptor theEventCategory = null;
		IFlexEventDescriptor theEvent = null;
		Iterator theEvents = null;


		// Get the list of Flex Events
		Hashtable flexEventHTHistory = getEvents();

		// The following hashtables list the events that are configured for each action.
		// Display a bullet based on whether the event will cause that action.

		Hashtable runCmdEventHT = (Hashtable)get( ListOfCommandObjects.kOid );

		// Load the hashtable with the events that are flagged to be logged.
		Hashtable theLoggableEventsHT = toHashtable( (Vector)get( ListOfEventsToLog.kOid ) );

		//Get the hashtable of shutdown event triggers
		Vector ShutdownEventsVector  = null;
		// The shutdown triggers are read as a Vector of VariableBinding; toHashtable keys them by
		// OID string, and a null value gives an empty table, so every shutdown cell is then blank.
		Object shutdownHistory = get(ShutdownTriggers.kOid);
		ShutdownEventsVector = (Vector) shutdownHistory;
		Hashtable ShutdownEventsHT = toHashtable(ShutdownEventsVector);

		// Load up the list of email recipients
		Enumeration anEnt = (Enumeration)get( EventRegistrationList.kOid );
		// Email registrations come as an Enumeration and are keyed by each item's toString, so an
		// event's email cell is marked only when some item's text equals the event's OID string.
		Hashtable theRegisteredListHT = toHashtable( anEnt );

		// retrieve the list of events
		Iterator treatedCategories = getCategoryOrdering( flexEventHTHistory );
		// The iterator is null when the event list is missing or not a Hashtable; the page then
		// holds only the title bar and an empty table.
		if ( treatedCategories != null )
		{
			while ( treatedCategories.hasNext() )
			{
				theEventCategory = (ICategoryDescriptor) (treatedCategories.next());

					// use the GrayChart generator
					GrayChartHeader( theEventCategory.getName( resource.getLocale() ),
								   resource,
								   theOutputStream);


					// Events come back in listOfEventActions order rather than Hashtable order,
					// which keeps the row order stable between requests.
					theEvents = filterEvents( theEventCategory, flexEventHTHistory );
					while ( theEvents.hasNext() )
					{
						theEvent = (IFlexEventDescriptor) (theEvents.next());
						displayEvent(theEvent, resource,
							theLoggableEventsHT,
							theRegisteredListHT,
							runCmdEventHT,
							ShutdownEventsHT,
							theOutputStream);
  					}
      	}
    	}


		theOutputStream.println( "</table>" );

		theOutputStream.println( "</html>" );
		// Closing the writer flushes the buffered HTML and closes the response output stream, so
		// nothing may be written after this.
		theOutputStream.close();
	}

	/**
	 * Parameters are passed unchanged to doGet, so a POST renders the same page and changes
	 * nothing.
	 */
	protected void doPost(
					  HttpServletRequest  request,
					  HttpServletResponse response,
					  Hashtable params,
					  LocaleData resource )
			throws ServletException, IOException
	{

       // POST is handled the same as GET

		doGet(request,response,params,resource);
	}

	/**
	 * Returns null unless the stored value is a Hashtable, and callers must handle that null.
	 */
	private Hashtable getEvents()
	{
		Hashtable fEvents = null;
		Object flexEvents = get( FlexEventList.kOid );
		if ( ( flexEvents != null ) && ( flexEvents instanceof Hashtable ) )
		{
			fEvents = (Hashtable)flexEvents;
		}
		return fEvents;
	}

	/**
	 * Collects the distinct categories of all events into a TreeMap, so they come out in the
	 * descriptors' natural ordering; the category type must be Comparable, or put throws
	 * ClassCastException. Duplicates collapse because each put uses the category as both key and
	 * value: events in categories A, B, A give the iterator A, B.
	 */
	private Iterator getCategoryOrdering(Hashtable EventsHT)
	{
		Iterator categoryIterator = null;
		if (EventsHT != null)
		{
			SortedMap categoryOrdering = new TreeMap();
			Enumeration values = EventsHT.elements();
			ICategoryDescriptor key = null;
			IFlexEventDescriptor flexEvent = null;
			while (values.hasMoreElements())
			{
				flexEvent = (IFlexEventDescriptor) values.nextElement();
				key = flexEvent.getCategory();
				categoryOrdering.put(key, key);
			}
	
			categoryIterator = categoryOrdering.values().iterator();
		}
		return categoryIterator;
	}
	
	/**
	 * Walks the fixed OID array, looks up each OID string in EventsHT and keeps the events whose
	 * category equals theCategory. An event missing from the array never appears, and an array OID
	 * missing from EventsHT is skipped. The method runs once per category, so the array is scanned
	 * categories times. EventsHT is non-null here because doGet only reaches this call when the
	 * ordering exists.
	 */
	private Iterator filterEvents(ICategoryDescriptor theCategory, Hashtable EventsHT)
	{
		Object backendEventOID = null;
		IFlexEventDescriptor flexEvent = null;
		ArrayList list = new ArrayList();
	
		int howManyEvents = listOfEventActions.length;
		for (int index = 0; index < howManyEvents; index++)
		{
			backendEventOID = listOfEventActions[index];
			flexEvent = (IFlexEventDescriptor) EventsHT.get(backendEventOID);
			if (flexEvent != null )
			{
				if(flexEvent.getCategory().equals(theCategory))
				{
					list.add(flexEvent);
				}
			}
		}
		return list.iterator();
	}
	
	private void displayEvent(IFlexEventDescriptor theEvent,
		LocaleData resource,
		Hashtable theLoggableEventsHT,
		Hashtable theRegisteredListHT,
		Hashtable runCmdEventHT,
		Hashtable ShutdownEventsHT,
		PrintWriter theOutputStream)

	{
		// Each action is checked against its own table; the email column uses the same
		// allowed-action id as the logging column, so both cells are blank for an event that does
		// not allow Log.kOid.
		String logging = getConfiguredSymbol( theEvent, theLoggableEventsHT, Log.kOid );
		String notification = getNotificationSymbol( theEvent );
		String email = getConfiguredSymbol( theEvent, theRegisteredListHT, Log.kOid );
		String commandFile = getConfiguredSymbol( theEvent, runCmdEventHT, ExecuteCommandFile.kOid);
		String shutdown = getConfiguredSymbol(theEvent, ShutdownEventsHT, Shutdown.kOid);
		String url = getEventConfigureURL(theEvent);
   	String text = null;
		try
		{
			// If no localized name exists, the row shows the raw OID string and a trace line
			// records it.
			text = theEvent.getName( resource.getLocale() );
		}
		catch (MissingResourceException e)
		{
			DEBUG.Trace("Missing FlexEvent Resource: " + theEvent.getObjectId().toString());
			text = theEvent.getObjectId().toString();
		}

		AnswerRow( text,
						url,
                  logging,
                  notification,
                  email,
                  commandFile,
						shutdown,
                  theOutputStream );
	}
	
	/**
	 * Builds an opening anchor to the configure page with two query pairs: the URL-encoded OID and
	 * the authentication field name set to the current session id. For example, with OID
	 * .3.5.1.4.1, field name sid and session abc, the link is
	 * /eventsactionslinkpage?oid=.3.5.1.4.1&sid=abc, because URLEncoder leaves the dots as they
	 * are. The anchor is not closed here.
	 */
	private String getEventConfigureURL(IFlexEventDescriptor theEvent)
	{
		String url = null;
		String theOid = theEvent.getObjectId().toString();
		String embedSessionPair = "";
    	String propertyValue = "";
		// Encode the OID so we can pass it without messing up the name/value pair
		// string into the configure page
		try {
			// If encoding throws, the exception is swallowed and propertyValue stays at its
			// initial value, so the link is still built.
			propertyValue = URLEncoder.encode( theOid, kEncodingParam);
		}
		catch (Exception uhf) {}
		// Append the user's session id to the property request.
		String name = (String)get( AuthenticationFieldName.kOid );
		embedSessionPair= name +"=" + this.getSessionID();

		url = "<a href=\"/eventsactionslinkpage?oid=" + propertyValue
			+ "&" + embedSessionPair + "\">";

		return url;
	}

	/**
	 * Shows the selected image only when the event allows SendNotification and the broadcast list
	 * holds an equal BroadcastEvent. Equality is decided by BroadcastEvent.equals on a probe built
	 * from this event's OID, and the loop stops at the first match.
	 */
	private String getNotificationSymbol(IFlexEventDescriptor theEvent)
	{
		ObjectId oid = null;
		String result = "images/invis.gif";
		// Is this even a notification choice?
		if (theEvent.isFlexEventActionAllowed(SendNotification.kOid))
		{
			Iterator theNotifications = (Iterator)get( BroadcastEventList.kOid );
			if ( theNotifications != null )
			{
				Iterator theCurrent = theNotifications;
				oid = theEvent.getObjectId();

				BroadcastEvent evt = new BroadcastEvent(oid);
				BroadcastEvent currentBEvent;
				while(theCurrent.hasNext())
				{
					currentBEvent = (BroadcastEvent)(theCurrent.next());
					if(currentBEvent.equals(evt))
					{
						result = "images/selected.gif";
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the selected image only when the event allows the given action and the table has the
	 * event's OID string as a key. In every other case, including a null table, it returns the
	 * invisible image. Keys must be OID strings, as toHashtable produces.
	 */
	private String getConfiguredSymbol( IFlexEventDescriptor theEvent,
												   Hashtable theHashTable,
												   ObjectId command )
	{
		ObjectId oid = null;
		boolean isPresent = false;
		String result = "images/invis.gif";
		// Is this action even allowed for the event?
		if (theEvent.isFlexEventActionAllowed(command))
		{
			oid = theEvent.getObjectId();
			if ( (theHashTable != null ) &&
				( theHashTable.containsKey( oid.toString() ) ) )
			{
				isPresent = true;
			}

			if ( isPresent )
			{
				result = "images/selected.gif";
			}
		}
		return result;
	}

	/**
	 * Each element must be a VariableBinding, or the cast throws ClassCastException. Keys are OID
	 * strings and values are the binding values, so a null value makes Hashtable.put throw
	 * NullPointerException. A later binding with the same OID replaces the earlier one, and a null
	 * Vector gives an empty table.
	 */
	private Hashtable toHashtable(Vector aVector)
	{
		Hashtable aHash = new Hashtable();
		if (aVector != null)
		{
			int range = aVector.size();
			VariableBinding vItem = null;
			for (int i = 0; i < range; i++)
			{
				vItem = (VariableBinding)aVector.elementAt(i);
				aHash.put(vItem.getObjectId().toString(), vItem.getValue());
			}
			return aHash;
		}
		return aHash;
	}

	/**
	 * Drains the Enumeration, so the caller cannot use it again. Each item is stored under its
	 * toString, and a null Enumeration gives an empty table.
	 */
	private Hashtable toHashtable(Enumeration anEnt)
	{
		Hashtable aHash = new Hashtable();
		if (anEnt != null)
		{
			Object tItem = null;
			while (anEnt.hasMoreElements())
			{
				tItem = anEnt.nextElement();
				aHash.put(tItem.toString(), tItem);
			}
			return aHash;
		}
		return aHash;
	}

	/**
	 * Returns the keys this page looks up, so the key list stays in step with the getProperty
	 * calls above.
	 */
	protected String[] getResourceKeys()
	{
		return theResourceKeys;
	}


	protected final static String[] theResourceKeys = {
		kTitleOfPage,
		kEventActionsHeader, kLoggingHeader, kNotificationHeader, kEmailHeader,
		kCommandFileHeader, kShutdownHeader, kCharSet
	};

	/**
	 * Returns the resource file used for this page.
	 */
	protected String getResourceFilename()
   {
		return theResourceFile;
   }

}
