/*
 * Renders an HTML page that lists event types grouped by category, with one row per event and one
 * column per configurable action: logging, notification, email, command file and shutdown. doGet
 * fetches the event descriptor table and the per-action configuration collections through get(),
 * turns the vector and enumeration results into Hashtables keyed by object-id string, and then
 * walks the categories in sorted order. For each category it writes a gray header row and then one
 * row per event. Each row shows a selected image where the action is both allowed for the event
 * and present in that action's collection, and an invisible image otherwise.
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
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends M11Servlet, which supplies get(), getSessionID(), setServletSecurityType and the
 * LocaleData passed to doGet and doPost.
 */
public class EventsActions extends M11Servlet
{
   /**
    * Base name of the resource bundle that holds the localized strings for the keys in
    * theResourceKeys.
    */
   private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventsActions";

   private static final String kTitleOfPage = "TitleOfPage";
   private static final String kEventActionsHeader = "EventActionsHeader";
   private static final String kLoggingHeader = "LoggingHeader";
   private static final String kNotificationHeader = "NotificationHeader";
   private static final String kEmailHeader = "EmailHeader";
   private static final String kCommandFileHeader = "CommandFileHeader";
   private static final String kShutdownHeader = "ShutdownHeader";
   private static final String kCharSet = "CharacterSet";

   /**
    * Object-id strings used as lookup keys into the event table. They fix both which events can
    * appear and their order within a category. An event missing from this array is never shown,
    * and an entry with no matching event is skipped.
    */
   private final static String[] listOfEventActions =
   {
      //Events in the table will appear in the order they appear below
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
      ".3.5.1.7.15",
      ".3.5.1.7.16",
      ".3.5.1.7.12",
      ".3.5.1.7.11",
      ".3.5.1.7.1",
      ".3.5.1.7.2",
      ".3.5.1.7.3",
      ".3.5.1.7.4",
      ".3.5.1.5.13.11",
      ".3.5.1.5.13.12",
      ".3.5.1.5.13.13",
      ".3.5.1.5.13.14",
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
      ".3.5.1.5.4.3",
      ".3.5.1.5.4.9",
      ".3.5.1.5.4.4",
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
   };
   /**
    * Every key that doGet, GrayChartHeader and displayEvent read from LocaleData. It is exposed
    * through getResourceKeys, so a new localized string must be added here as well as to the
    * bundle.
    */
   protected static final String[] theResourceKeys ={
      kTitleOfPage,
      kEventActionsHeader,
      kLoggingHeader, 
      kNotificationHeader, 
      kEmailHeader,
      kCommandFileHeader,
      kShutdownHeader,
      kCharSet   
   };

   public EventsActions()
   {
      super();
      // The security level is set in the constructor so it is already in force before the first
      // request is served.
      setServletSecurityType(1);
   }

   /** 
    * Constructs the Events Actions header row.
    */
   public static void GrayChartHeader(String theHeading, LocaleData theLocaleData, PrintWriter thePrintWriter)
   {
      // All five action headings come from LocaleData on each call, so the caller must pass locale
      // data loaded with these keys. A missing property gives whatever getProperty returns, and
      // that value is printed directly into the cell.
      String theLoggingHeader = theLocaleData.getProperty(kLoggingHeader);
      String theNotificationHeader = theLocaleData.getProperty(kNotificationHeader);
      String theEmailHeader = theLocaleData.getProperty(kEmailHeader);
      String theCommandFileHeader = theLocaleData.getProperty(kCommandFileHeader);
      String theShutdownHeader = theLocaleData.getProperty(kShutdownHeader);


      // After a white spacer cell, the row holds a 40% wide heading cell and then five centered
      // cells. Their order is logging, notification, email, command file, shutdown, and it must
      // match the image columns written by AnswerRow.
      thePrintWriter.println("<tr bgcolor=\"#CCCCCC\">");
      thePrintWriter.println("  <td bgcolor=\"#FFFFFF\" width=\"5\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
      thePrintWriter.print("  <td width=\"40%\" nowrap align=\"left\" class=\"apcflexeventheadings\">");
      thePrintWriter.print(theHeading);
      thePrintWriter.println("</td>");
      thePrintWriter.print("  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
      thePrintWriter.print(theLoggingHeader);
      thePrintWriter.println("</td>");
      thePrintWriter.print("  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
      thePrintWriter.print(theNotificationHeader);
      thePrintWriter.println("</td>");
      thePrintWriter.print("  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
      thePrintWriter.print(theEmailHeader);
      thePrintWriter.println("</td>");
      thePrintWriter.print("  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
      thePrintWriter.print(theCommandFileHeader);
      thePrintWriter.println("</td>");
      thePrintWriter.print("  <td nowrap align=\"center\" class=\"apcflexeventheadings\">");
      thePrintWriter.print(theShutdownHeader);
      thePrintWriter.println("</td>");

      thePrintWriter.println("</tr>");
   }//end GrayChartHeader

   /** 
    * Constructs the Events Actions data row.
    */
   public static void AnswerRow(String theEventText, String theLinkHREFTag, String theLogImage, 
                                String theNotificationImage, String theEmailImage, String theCommandFileImage,
                                String theShutdownImage, PrintWriter thePrintWriter)
   {
      // The row has seven cells, matching GrayChartHeader: a spacer, the event text and five
      // action images.
      thePrintWriter.println("<tr bgcolor=\"#F7F3F7\">");
      thePrintWriter.println("  <td bgcolor=\"#FFFFFF\" width = \"5\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
      thePrintWriter.print("  <td class=\"apcflexevententry\">"); 
      // theLinkHREFTag is an opening anchor only, as built by getEventConfigureURL. When it is
      // null, the event text is printed without a link.
      if(theLinkHREFTag!=null)
      {
         thePrintWriter.print(theLinkHREFTag);
      }
      thePrintWriter.print(theEventText);
      thePrintWriter.println("</td>");
      // Each image source is a relative path such as images/selected.gif or images/invis.gif,
      // chosen by getConfiguredSymbol or getNotificationSymbol.
      thePrintWriter.print("  <td align = \"center\"><IMG SRC=\"");
      thePrintWriter.print(theLogImage);
      thePrintWriter.println("\"></td>");
      thePrintWriter.print("  <td align = \"center\"><IMG SRC=\"");
      thePrintWriter.print(theNotificationImage);
      thePrintWriter.println("\"></td>");
      thePrintWriter.print("  <td align = \"center\"><IMG SRC=\"");
      thePrintWriter.print(theEmailImage);
      thePrintWriter.println("\"></td>");
      thePrintWriter.print("  <td align = \"center\"><IMG SRC=\"");
      thePrintWriter.print(theCommandFileImage);
      thePrintWriter.println("\"></td>");
      thePrintWriter.print("  <td align = \"center\"><IMG SRC=\"");
      thePrintWriter.print(theShutdownImage);
      thePrintWriter.println("\"></td>");

      thePrintWriter.println("</tr>");
   }//end AnswerRow

   /**
    * Builds the whole page in a single pass. The order is html tag, refresh field, generator and
    * header bar, then one gray header per category followed by its event rows.
    */
   protected void doGet(HttpServletRequest theRequest, HttpServletResponse theResponse, Hashtable theKeyValuePairs, LocaleData theLocaleData)
      throws ServletException, IOException
   {
      // The response charset comes from the CharacterSet resource. An unknown charset name makes
      // the OutputStreamWriter constructor throw UnsupportedEncodingException, which is an
      // IOException, before any output is written.
      PrintWriter thePrintWriter = new PrintWriter(new OutputStreamWriter(theResponse.getOutputStream(), theLocaleData.getProperty(kCharSet)));                                

      thePrintWriter.print("<html lang=\"");
      thePrintWriter.print(theLocaleData.getLocale().toString());
      thePrintWriter.println("\">");

      // The value stored under SecurePageHeader.kOid for this session is printed verbatim as the
      // page's refresh markup.
      String theRefreshField = (String)get(SecurePageHeader.kOid, getSessionID());
      
      thePrintWriter.println(theRefreshField); 

      String theCharSet    = theLocaleData.getProperty(kCharSet);
      WebSpec.Generator(theLocaleData.getProperty(kTitleOfPage), 
                        thePrintWriter, 
                        theCharSet);
      WebSpec.HeaderBar(theLocaleData.getProperty(kEventActionsHeader), "/contexthelp?page=Events.htm#Actions", thePrintWriter);
      thePrintWriter.println("</table>");
      // Event rows are written into this table. It is closed at the end of doGet, including when
      // no categories are found.
      thePrintWriter.println("<table border=\"0\" cellpadding=\"2\" cellspacing=\"3\" width=\"100%\" color=#FFFFFF>");

      String theEventText = null;

      // This is null when the event list is not a Hashtable. getCategoryOrdering then returns
      // null, and the page ends with an empty table.
      Hashtable theEvents            = getEvents();

      Hashtable theCommandObjects        = (Hashtable)get(ListOfCommandObjects.kOid);
      // Each collection is keyed by object-id string, so getConfiguredSymbol can test membership
      // with containsKey(oid.toString()). The toHashtable overloads turn a null source into an
      // empty table.
      Hashtable theEventsToLog           = toHashtable((Vector)get(ListOfEventsToLog.kOid));
      Hashtable theShutdownTriggers      = toHashtable((Vector)get(ShutdownTriggers.kOid));
      Hashtable theCommObjects           = null;
      // Email registrations arrive as an Enumeration. Their keys are each element's toString, so
      // an element matches only when that string equals the event's object-id string.
      Hashtable theEmailRegistrationList = toHashtable((Enumeration)get(EventRegistrationList.kOid));
      Iterator  theCategories            = null;
      Iterator  theNumericalEvents       = null;

      // Categories come back sorted and without duplicates. Each one gets a header row even if
      // none of its events appear in listOfEventActions.
      theCategories = getCategoryOrdering(theEvents);
      if (theCategories != null)
      {
        while (theCategories.hasNext() == true)
        {
           ICategoryDescriptor theCategory = (ICategoryDescriptor)theCategories.next();
           EventsActions.GrayChartHeader (theCategory.getName(theLocaleData.getLocale()), theLocaleData, thePrintWriter);

           // Here theEvents is non-null, because getCategoryOrdering returns a non-null iterator
           // only for a non-null table.
           theNumericalEvents = filterEvents(theCategory, theEvents);
           while (theNumericalEvents.hasNext() == true)
              {
                 displayEvent ( (IFlexEventDescriptor) theNumericalEvents.next()
                               ,theLocaleData
                               ,theEventsToLog
                               ,theEmailRegistrationList
                               ,theCommandObjects
                               ,theShutdownTriggers 
                               ,thePrintWriter       
                             );
              }
        }
      }

      thePrintWriter.println("</table>");
      thePrintWriter.println("</html>");
      // Closing the writer flushes the buffered HTML and closes the response output stream.
      thePrintWriter.close();
   }

   protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable keysAndValues, LocaleData theLocaleData) throws ServletException, IOException
   {
      // POST requests produce exactly the same read-only page as GET.
      doGet(request, response, keysAndValues, theLocaleData);
   }

// - I N T E R N A L  ----------------------------------------------------------------------------------------------

   private Hashtable getEvents()
   {
      Hashtable theResult = null;
      // Any non-Hashtable value, including null, results in null instead of a ClassCastException.
      Object theParam = get(FlexEventList.kOid);
      if (theParam instanceof Hashtable)
      {
        theResult = (Hashtable)theParam;
      }
      return theResult;
   }

   private Iterator getCategoryOrdering( final Hashtable theEvents )
   {
      Iterator theResult = null;

      if (theEvents != null)
      {
         // A TreeMap orders categories by their natural ordering, so ICategoryDescriptor instances
         // must be mutually comparable or put throws ClassCastException. Categories that compare
         // equal collapse into one entry, and the first instance stored is kept as the value.
         Map theCategories = new TreeMap();
         Enumeration theElements = theEvents.elements();
         ICategoryDescriptor theCategory = null;
         IFlexEventDescriptor theElement = null;
         while (theElements.hasMoreElements() == true)
         {
            theElement = (IFlexEventDescriptor)theElements.nextElement();
            theCategory = theElement.getCategory();
            theCategories.put(theCategory, theCategory);
         }

         // Each category is stored as both key and value, so iterating values yields the
         // categories in sorted order.
         theResult = theCategories.values().iterator();
      }
      return theResult;
   }
   
   private Iterator filterEvents( final ICategoryDescriptor theCategory, final Hashtable theEvents )
   {
      IFlexEventDescriptor theEvent = null;
      Long lUpsEvent = null;
      Integer iUpsEvent = null;
      Iterator theResult = null;
      List theValues = new ArrayList();

      // Iterating the fixed array instead of the table is what gives rows a stable, predefined
      // order. For example, the event keyed ".3.5.1.5.6.3" comes first within its category.
      int nSize = listOfEventActions.length;
      for ( int iIndex = 0; iIndex < nSize; iIndex++ )
      {
         theEvent = (IFlexEventDescriptor)theEvents.get(listOfEventActions[iIndex]);
         if (theEvent != null)
         {
            // The category test uses equals, not the compareTo used for sorting. An event whose
            // category equals the header's category is listed under it.
            if (theEvent.getCategory().equals(theCategory))
            {
               theValues.add(theEvent);
            }
         }
      }
      return theValues.iterator();
   }

   private void displayEvent(final IFlexEventDescriptor theEvent, final LocaleData theLocaleData,  
                             final Hashtable theEventsToLog, final Hashtable theEmailRegistrationList,
                             final Hashtable theCommandObjects, final Hashtable theShutdownTriggers, 
                             PrintWriter thePrintWriter )
   {
      // The five image choices are made independently for each event. A column shows the selected
      // image only when the event allows that action and the event's oid string is a key in the
      // matching collection.
      String theLogImage = getConfiguredSymbol( theEvent, theEventsToLog, 
                                                Log.kOid);
      // Notification uses its own lookup, because broadcast registrations are matched as
      // BroadcastEvent objects rather than by string key.
      String theNotificationImage = getNotificationSymbol(theEvent);
      String theEmailImage = getConfiguredSymbol( theEvent, 
                                                  theEmailRegistrationList, 
                                                  Log.kOid
                                                );
      String theCommandFileImage = getConfiguredSymbol( theEvent, 
                                                        theCommandObjects,
                                                        ExecuteCommandFile.kOid
                                                      );
      String theShutdownImage = getConfiguredSymbol( theEvent, 
                                                     theShutdownTriggers,
                                                     Shutdown.kOid
                                                   );
   
      String theEventConfigureURL = getEventConfigureURL( theEvent );
      String theEventText = null;
      // When no localized name exists, the row falls back to the raw object-id string and a trace
      // message is written, instead of failing the whole page.
      try 
      { 
         theEventText = theEvent.getName(theLocaleData.getLocale()); 
      }
      catch (MissingResourceException e) 
      { 
         DEBUG.Trace("Missing FlexEvent Resource: "+theEvent.getObjectId().toString()); 
         theEventText = theEvent.getObjectId().toString();
      }

      EventsActions.AnswerRow ( theEventText, theEventConfigureURL, theLogImage, 
                                theNotificationImage, theEmailImage,
                                theCommandFileImage, theShutdownImage, thePrintWriter 
                              );
   }

    // Builds the opening link tag to the configuration page of an event.
    private String getEventConfigureURL( final IFlexEventDescriptor theEvent )
    {
        // The single-argument URLEncoder.encode uses the platform default encoding. Dots and
        // digits pass through unchanged, so ".3.5.1.5.6.3" stays ".3.5.1.5.6.3".
        String theEventOid = URLEncoder.encode(theEvent.getObjectId().toString());
        String authFieldName = (String)get(AuthenticationFieldName.kOid);
        // The query parameter named by AuthenticationFieldName carries the current session id into
        // the linked page, giving for example name=sessionId.
        String theAuthField = new StringBuffer().append(authFieldName).append("=").append(getSessionID()).toString();

        // Yields an opening tag such as <a
        // href="/eventsactionslinkpage?oid=.3.5.1.5.6.3&name=sessionId">, which AnswerRow prints
        // just before the event text.
        return new StringBuffer().append("<a href=\"/eventsactionslinkpage?oid=").append(theEventOid)
                                 .append("&").append(theAuthField).append("\">").toString();
    }

    // Creates the symbol url for Notification
    private String getNotificationSymbol(final IFlexEventDescriptor theEvent)
    {
        String theResult = "images/invis.gif";
        // If the event does not allow the notification action, the column is left blank without
        // consulting the broadcast list.
        if (theEvent.isFlexEventActionAllowed(SendNotification.kOid) == false)
        {
           return theResult;
        }

        // A fresh iterator is fetched for every event, because iterating consumes it. A null
        // result leaves the blank image.
        Iterator theRegistration = (Iterator)get(BroadcastEventList.kOid);
        if (theRegistration != null)
        {
           BroadcastEvent theEventBinder = null;
           boolean bSelectedImage = false;
           ObjectId theOid = theEvent.getObjectId();
           BroadcastEvent theEventCopy = new BroadcastEvent(theOid);
           // The loop stops at the first registration that BroadcastEvent.equals accepts against a
           // probe built from this event's oid.
           while ( (theRegistration.hasNext() == true) && (bSelectedImage == false) )
           {
              theEventBinder = (BroadcastEvent)theRegistration.next();
              if (theEventBinder.equals(theEventCopy) == true)
              {
                 bSelectedImage = true;
              }
           }

           if (bSelectedImage == true)
              theResult = "images/selected.gif";
        }
         return theResult;
    }

    private String getConfiguredSymbol( final IFlexEventDescriptor theEvent, 
                                        final Hashtable theCollection, 
                                        final ObjectId theFlexEventAction)
    {
       String theResult = "images/invis.gif";

       // A disallowed action always gives the blank image, even if the event's oid is present in
       // the collection.
       if (theEvent.isFlexEventActionAllowed(theFlexEventAction) == true)
       {
          boolean bSelectedImage = false;

          ObjectId theOid = theEvent.getObjectId();
          // A null collection is treated as empty, so the blank image is returned.
          if (theCollection != null)
          {
             if (theCollection.containsKey(theOid.toString()) == true)
             {
                bSelectedImage = true;
             }
          }

          if (bSelectedImage == true)
          {
             theResult = "images/selected.gif";
          }
       }
       return theResult;
    }

   // Converts a list of VariableBindings into an easily searched Hashtable
   private Hashtable toHashtable(final Vector sourceTable)
   {
      // A null vector yields an empty table, so callers never receive null.
      Hashtable theResult = new Hashtable();
      if (sourceTable != null)
      {
         int nSize = sourceTable.size();
         VariableBinding theData = null;

         for ( int i = 0; i < nSize; i++ )
         {
            theData = (VariableBinding)sourceTable.elementAt(i);
            // Keys are oid strings, to match getConfiguredSymbol's lookup. If two bindings share
            // an oid, the later value replaces the earlier one.
            theResult.put(theData.getObjectId().toString(), theData.getValue());
         }
      }
      return theResult;
   }

   // Converts a list of items to an easily searched table
   private Hashtable toHashtable(final Enumeration sourceTable)
   {
      // The enumeration is consumed here, and a null source gives an empty table.
      Hashtable theResult = new Hashtable();
      if (sourceTable != null)
      {
         Object theCurrentObject = null;
         while (sourceTable.hasMoreElements() == true)
         {
            theCurrentObject = sourceTable.nextElement();
            // Elements whose toString values are equal collapse to one entry, and the last such
            // element is kept.
            theResult.put(theCurrentObject.toString(), theCurrentObject);
         }
      }
      return theResult;
   }

   protected String[] getResourceKeys()
   {
      // Returns the shared key array, not a copy, so changes made by a caller would affect every
      // instance.
      return theResourceKeys;
   }

   protected String getResourceFilename()
   {
      // Returns the resource bundle base name paired with the keys from getResourceKeys.
      return theResourceFile;
   }

}
