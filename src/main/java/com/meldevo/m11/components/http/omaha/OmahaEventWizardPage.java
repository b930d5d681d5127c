/*
 * Renders the event configuration page: one row per configurable event, with a column for each
 * action (log, notify, run command file, shutdown). Each action cell shows whether that action is
 * configured for the event and links to a detail page. toHTML calls setupLanguage to load
 * localized labels into instance fields, then reads the event list and four action collections
 * from the page context. It sorts the events and asks getConfiguredSymbol for every action cell.
 * The log and shutdown entries are vectors of bindings, which toHashtable rekeys so that all four
 * collections are looked up by the event's object id string.
 */
package com.meldevo.m11.components.http.omaha;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.http.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableHeader;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.actions.flexActions.ExecuteCommandFile;
import com.meldevo.m11.ds.actions.flexActions.Log;
import com.meldevo.m11.ds.actions.flexActions.SendNotification;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;
import com.meldevo.m11.ds.services.messageBroadcastGroup.ListOfNotificationRecipients;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;
import com.meldevo.m11.components.webserver.pages.FlexEventDescriptorComparator;
import java.util.Collections;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class OmahaEventWizardPage implements HTML {

  private static final String kHeaderId = "Event.Header";
  private static final String kSubHeaderId = "Event.SubHeader";
  private static final String kEventHeaderId = "Event.EventHeader";

  private static final String kLogHeaderId = "Event.LogHeader";
  private static final String kNotifyHeaderId = "Event.NotifyHeader";
  private static final String kShutdownHeaderId = "Event.ShutdownHeader";
  private static final String kCommandFileHeaderId = "Event.CommandFileHeader";
  private static final String kTableShadeColorId = "Event.TableShadeColor";
  private static final String kNoCanDoId = "Event.NoCanDo";
  private static final String kEventErrorId = "Event.EventError";
  private static final String kInstructionsId = "Event.Instructions";

  /**
   * Only setupLanguage sets these fields. A key missing on the first render leaves that field and
   * the ones loaded after it null; on later renders they keep their previous values.
   */
  private String theHeaderText;
  private String theSubHeaderText;
  private String theEventHeaderText;

  private String theLogHeaderText;
  private String theNotifyHeaderText;
  private String theShutdownHeaderText;
  private String theCommandFileHeaderText;
  private String theTableShadeColor;

  private String theNoCanDoText;
  private String theEventErrorText;
  private String theInstructionsText;

  private String theResourceFile =
    "com.meldevo.m11.components.http.I18N.OmahaUI";

  /**
   * Reads eleven keys in a fixed order. The first missing key stops loading and is named in the
   * trace. currentResourceId starts as the bundle name, so a failure inside getBundle is reported
   * under that name.
   */
  public void setupLanguage(Locale aLocale) {

    String currentResourceId = theResourceFile;

    try {
      ResourceBundle bundle =
        ResourceBundle.getBundle(theResourceFile, aLocale);

      currentResourceId = kHeaderId;
      theHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kEventHeaderId;
      theEventHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kSubHeaderId;
      theSubHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kLogHeaderId;
      theLogHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kNotifyHeaderId;
      theNotifyHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kShutdownHeaderId;
      theShutdownHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kCommandFileHeaderId;
      theCommandFileHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kTableShadeColorId;
      theTableShadeColor = bundle.getString(currentResourceId);

      currentResourceId = kNoCanDoId;
      theNoCanDoText = bundle.getString(currentResourceId);

      currentResourceId = kEventErrorId;
      theEventErrorText = bundle.getString(currentResourceId);

      currentResourceId = kInstructionsId;
      theInstructionsText = bundle.getString(currentResourceId);
    }
    catch (MissingResourceException e) {
      DEBUG.Trace("Http cannot load a needed resource called: " +
        currentResourceId);
      DEBUG.Log(this.getClass().getName(),
        "Malformed resource file",
        new StackTraceDebugModel(e));
    }
  }

  /**
   * Everything runs inside one try. Any exception is logged, and the page is then rendered with
   * whatever had already been added to eventWizardPage, so a failure before the table is attached
   * yields only the section header. The one early return replaces the whole page with a problem
   * report when the context holds no event list.
   */
  public StringBuilder toHTML(PageContext aContext) {

    ApcPage eventWizardPage = new ApcPage();

    try {
      setupLanguage(aContext.getLocale());

      ApcSectionHeader header =
        new ApcSectionHeader(theHeaderText, theSubHeaderText);
      header.setHelpId("ConfigureEvents");

      eventWizardPage.add(header);

      eventWizardPage.add(new Text("<P>"));

      Table table = new Table();
      table.setWidth("100%");
      table.setBorder("1");
      table.setCellPadding("4");
      table.setCellSpacing("1");

      // The header order is event, log, notify, command file, shutdown. Every row below adds its
      // cells in this same order, so the two orders must be changed together.
      TableRow headit = new TableRow();
      TableHeader hEvent = new TableHeader(new ApcSectionLabel(theEventHeaderText));
      TableHeader hLog = new TableHeader(new ApcSectionLabel(theLogHeaderText));
      TableHeader hNotify = new TableHeader(new ApcSectionLabel(theNotifyHeaderText));
      TableHeader hShutdown = new TableHeader(new ApcSectionLabel(theShutdownHeaderText));
      TableHeader hRunCommandFile = new TableHeader(new ApcSectionLabel(theCommandFileHeaderText));

      headit.setBackgroundColor(theTableShadeColor);
      headit.add(hEvent);
      headit.add(hLog);
      headit.add(hNotify);
      headit.add(hRunCommandFile);
      headit.add(hShutdown);

      table.add(headit);

      // fetch each action's collection once so that the per-event
      // lookups below are simple hash lookups
      Hashtable commandFileObjects =
        (Hashtable) aContext.get(ListOfCommandObjects.kOid);

      // log and shutdown return vectors; convert them to Hashtables
      // keyed by object id
      Hashtable logObjects =
        toHashtable((Vector) aContext.get(ListOfEventsToLog.kOid));
      // toHashtable always returns a table, even when the context has no entry. So these two
      // collections are never null, and only the command file and notify collections can fail the
      // null check below.
      Hashtable shutdownObjects =
        toHashtable((Vector) aContext.get(ShutdownTriggers.kOid));

      // This collection is used as it is, so its keys must be the object id strings of the events
      // for getConfiguredSymbol to find a match.
      Hashtable notifyObjects =
        (Hashtable) aContext.get(ListOfNotificationRecipients.kOid);

      // get the list of all configurable events
      Hashtable allEvents = (Hashtable) aContext.get(FlexEventList.kOid);
      // Numbers the events whose name formatter throws during this render, starting at 1 and
      // following the sorted order.
      int bogusEventNum = 1;

      if (allEvents == null) {
        return OmahaStdPages.GetProblemReport(theEventErrorText).toHTML(aContext);
      }

      else {

        // Hashtable enumeration has no defined order, so the descriptors are copied into a vector.
        // That vector is then sorted by FlexEventDescriptorComparator to fix the order of the
        // rows.
        Enumeration originalEventList = allEvents.elements();

        // create a new collection which can be sorted
        java.util.Vector clonedEventList =
          new java.util.Vector();

        // copy out the elements
        while (originalEventList.hasMoreElements()) {
          clonedEventList.add(originalEventList.nextElement());
        }

        // sort the collection with the descriptor comparator
        Collections.sort(clonedEventList,
          new FlexEventDescriptorComparator());

        // If any of the four collections is missing, no event rows are built. The instructions and
        // the header-only table are still added to the page.
        if ((notifyObjects != null) && (commandFileObjects != null) &&
          (logObjects != null) && (shutdownObjects != null)) {

          // for all possible events
          int index = 0;
          Enumeration events = clonedEventList.elements();
          while (events.hasMoreElements()) {

            IFlexEventDescriptor anEventDescriptor =
              (IFlexEventDescriptor) events.nextElement();
            TableRow row = new TableRow();
            anEventDescriptor.getHTMLId();

            String eventString = null;
            // A throwing formatter does not drop the event. The first such event is shown as
            // "Invalid-name #1", the next as "Invalid-name #2", and so on.
            try {
              eventString =
                anEventDescriptor.getNameFormatter().format(
                  anEventDescriptor,
                  aContext.getLocale());
            }
            catch (Exception e) {
              eventString = "Invalid-name #" + bogusEventNum++;
            }

            // A formatter that returns null skips the event entirely, giving neither a row nor a
            // placeholder.
            if (eventString != null) {
              ApcStandardFont data = new ApcStandardFont();
              TableData eventCell = new TableData();
              TableData logCell = new TableData();
              TableData notifyCell = new TableData();
              TableData commandFileCell = new TableData();
              TableData shutdownCell = new TableData();

              data.add(new Text(eventString));

              setupConfiguredCell(logCell);
              setupConfiguredCell(notifyCell);
              setupConfiguredCell(commandFileCell);
              setupConfiguredCell(shutdownCell);

              // every action column always gets some HTML: either a
              // hyperlink, or just a simple NoCanDo image
              eventCell.add(data);
              // Each call passes the column's action name, which goes into the link, and the
              // action's oid, which decides whether the action is allowed for this event.
              logCell.add(getConfiguredSymbol(anEventDescriptor,
                logObjects,
                "Log", Log.kOid));
              notifyCell.add(getConfiguredSymbol(anEventDescriptor,
                notifyObjects,
                "NotifyUsers",
                SendNotification.kOid));
              shutdownCell.add(getConfiguredSymbol(anEventDescriptor,
                shutdownObjects,
                "Shutdown",
                Shutdown.kOid));
              commandFileCell.add(getConfiguredSymbol(anEventDescriptor,
                commandFileObjects,
                "RunCommandFile",
                ExecuteCommandFile.kOid));

              row.add(eventCell);
              row.add(logCell);
              row.add(notifyCell);
              row.add(commandFileCell);
              row.add(shutdownCell);

              table.add(row);
            }
            index++;
          }
        }

        eventWizardPage.add(new ApcSectionLabel(theInstructionsText));
        eventWizardPage.add(table);
      }
    }
    catch (Exception e) {
      DEBUG.Log("OmahaEventWizardPage", "We have barfed on something",
        new StackTraceDebugModel(e));
      DEBUG.Trace(e.toString());
    }

    return eventWizardPage.toHTML(aContext);
  }

  /**
   * Maps each binding's object id string to its value, and a null vector yields an empty table.
   * When two bindings share an id, the later value replaces the earlier one. Every element must be
   * a VariableBinding. A binding with a null value makes Hashtable.put throw NullPointerException,
   * which reaches the outer catch in toHTML.
   */
  protected Hashtable toHashtable(Vector aCollection) {

    Hashtable hash = new Hashtable();
    if (aCollection != null) {

      VariableBinding nm2;
      int collectionSize = aCollection.size();
      for (int i = 0; i < collectionSize; i++) {
        nm2 = (VariableBinding) aCollection.elementAt(i);
        hash.put(nm2.getObjectId().toString(), nm2.getValue());
      }
      return hash;
    }

    return hash;
  }

  /**
   * Has three outcomes. If the event does not allow the action, the result is a bare nocando image
   * with no link. Otherwise it is a link around a checkmark when aCollection has an entry under
   * the event's object id string, or around an empty mark when it does not. For example, an event
   * whose id prints as 42, with Log allowed and present in logObjects, yields a checkmark linked
   * to /DisplayEventDetails?OID=42&Action=Log.
   */
  protected HTML getConfiguredSymbol(IFlexEventDescriptor anEvent,
      Hashtable aCollection,
      String aType,
      ObjectId anOid) {
    HTML obj = null;
    // The anchor and image are created before the branch. When the action is not allowed the
    // anchor is dropped and only the image is returned.
    Anchor link = new Anchor();
    Image image = new Image();
    image.setBorder("0");
    link.setStyle("visited: white;");
    link.add(image);
    if (anEvent.isFlexEventActionAllowed(anOid)) {
      ObjectId eventOid = anEvent.getObjectId();
      if (aCollection.get(eventOid.toString()) != null) {
        image.setSource("images/checkmark.gif");
      } else {
        image.setSource("images/emptymark.gif");
      }

      // regardless of the checkmark or blank mark, always supply the link
      link.setHypertextReference("/DisplayEventDetails?OID=" +
        eventOid.toString() + "&Action=" + aType);

      obj = link;
    } else {
      image.setSource("images/nocando.gif");
      obj = image;
    }
    return obj;
  }

  /**
   * Only the four action cells get this centering; the event name cell keeps the default
   * alignment.
   */
  protected void setupConfiguredCell(TableData aCell) {
    aCell.setAlignment("center");
    aCell.setVerticalAlignment("middle");
  }

  /**
   * Reads the command-file entry as a vector of CommandFile objects and keys each one by the
   * string of the event it runs on. A lookup by an event's object id string then finds its command
   * file. A null entry gives an empty table, and a later command file for the same event replaces
   * an earlier one.
   */
  private Hashtable getRunCommandFileObjects(PageContext aContext) {

    Hashtable table = new Hashtable();

    DEBUG.Trace("Getting the Vector");
    Vector commandFileObjects =
      (Vector) aContext.get(ListOfCommandObjects.kOid);

    if (commandFileObjects != null) {
      // key each command file by the event it executes on
      for (int i = 0; i < commandFileObjects.size(); i++) {
        DEBUG.Trace("Getting the CommandFile");
        CommandFile obj = (CommandFile) commandFileObjects.elementAt(i);
        table.put(obj.getEventToExecuteOn().toString(), obj);
      }
      return table;
    }

    return table;
  }
}
