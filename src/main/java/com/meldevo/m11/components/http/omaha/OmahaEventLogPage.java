/*
 * Renders the event log as a page section: a localized title and subtitle above a three-column
 * table of date, time and event text. toHTML first calls setupLanguage, which copies every label,
 * both date patterns and the header colour from the OmahaUI resource bundle into instance fields.
 * The rest of the render reads those fields, so they carry state from one call to the next. The
 * events come from the page context under LoggedEvents.kOid, and the finished page is wrapped in
 * HTML debug comments.
 */
package com.meldevo.m11.components.http.omaha;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.http.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.http.html.apc.ApcServerName;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.services.eventLoggingGroup.ILogAccessor;
import com.meldevo.m11.ds.services.eventLoggingGroup.LoggedEvents;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class OmahaEventLogPage implements HTML {

  private static final String kHeaderId = "EventLog.Header";
  private static final String kSubHeaderId = "EventLog.SubHeader";
  private static final String kNoLoggedEventsId = "EventLog.NoLoggedEvents";
  private static final String kDateHeaderId = "EventLog.DateHeader";
  private static final String kTimeHeaderId = "EventLog.TimeHeader";
  private static final String kEventHeaderId = "EventLog.EventHeader";
  private static final String kTimeFormatId = "EventLog.TimeFormat";
  private static final String kDateFormatId = "EventLog.DateFormat";
  private static final String kHeaderColorId = "EventLog.HeaderColor";

  /**
   * Only setupLanguage sets these fields. If a key is missing on the first render, that field and
   * the ones loaded after it stay null; on later renders they keep the values from the previous
   * load.
   */
  private String theHeaderText;
  private String theSubHeaderText;
  private String theNoLoggedEventsText;
  private String theDateHeaderText;
  private String theTimeHeaderText;
  private String theEventHeaderText;
  private String theTimeFormatText;
  private String theDateFormatText;
  private String theHeaderColor;

  /**
   * Base name of the bundle; ResourceBundle.getBundle picks the variant that best matches the
   * locale passed to setupLanguage.
   */
  private String theResourceFile =
    "com.meldevo.m11.components.http.I18N.OmahaUI";

  /**
   * The page is a field that toHTML replaces with a new page object on every call. Each render
   * therefore outputs only the section header and log table added by that render.
   */
  private ApcPage thePage = new ApcPage();

  /**
   * Builds a new table on every call: a spacer row, the shaded header row, and then one of three
   * endings. There is one row per event when the log has entries, a single nested message table
   * when the log is empty, or nothing more when the context holds no log accessor.
   */
  public StringBuilder toHTML(PageContext aContext) {
    setupLanguage(aContext.getLocale());
    aContext.setValue("ServerName", ApcServerName.GetName());

    Table logTable = new Table();
    logTable.setBorder("0");
    logTable.setCellSpacing("0");
    logTable.setWidth("100%");

    // The spacer has three cells so that its column count matches the header and event rows.
    logTable.add(createEmptyRow());

    TableRow header = new TableRow();
    TableData dateData =
      new TableData(new ApcSectionLabel(theDateHeaderText));
    TableData timeData =
      new TableData(new ApcSectionLabel(theTimeHeaderText));
    TableData eventData =
      new TableData(new ApcSectionLabel(theEventHeaderText));

    dateData.setAlignment("left");
    timeData.setAlignment("left");
    eventData.setAlignment("left");

    header.add(dateData);
    header.add(timeData);
    header.add(eventData);

    header.setBackgroundColor(theHeaderColor);
    logTable.add(header);

    // A null accessor leaves the table with only the spacer and header rows, without the empty-log
    // message.
    ILogAccessor log = (ILogAccessor) aContext.get(LoggedEvents.kOid);
    if (log != null) {

      Vector events = log.getAll();
      if (events.size() > 0) {

        Date timestamp = null;
        SimpleDateFormat timeFmt = null;
        SimpleDateFormat dateFmt = null;

        String time = null;
        String date = null;
        String event = null;

        // walk the log from the last entry to the first
        for (int i = events.size() - 1; i >= 0; i--) {
          // Each event is built inside its own try, so a failure drops only that event's row. The
          // row is added to the table as the very last step, so a partly built row never appears.
          try {
            Event anEvent = (Event) events.elementAt(i);

            TableRow row = new TableRow();
            TableData dateCell = new TableData();
            TableData timeCell = new TableData();
            TableData eventCell = new TableData();

            dateCell.setAlignment("left");
            dateCell.setVerticalAlignment("top");
            timeCell.setAlignment("left");
            timeCell.setVerticalAlignment("top");
            eventCell.setAlignment("left");
            eventCell.setVerticalAlignment("top");

            timestamp = anEvent.getTimestamp();

            // The patterns come from the bundle and the formats are rebuilt for every event. A
            // null or invalid pattern throws here, inside the per-event try, so every event is
            // then skipped and only logged.
            timeFmt = new SimpleDateFormat(theTimeFormatText);
            dateFmt = new SimpleDateFormat(theDateFormatText);

            // Both strings come from the same timestamp. With a time pattern of HH:mm and a date
            // pattern of yyyy-MM-dd, an event at 14:05 on the first of March is shown as
            // "2024-03-01" and "14:05" in separate cells.
            time = timeFmt.format(timestamp);
            date = dateFmt.format(timestamp);

            // The event's own formatter renders its text in the request locale, the same locale
            // that setupLanguage used for the labels.
            event = anEvent.getFormatter().format(anEvent,
              aContext.getLocale());

            ApcStandardFont fontDate = new ApcStandardFont();
            ApcStandardFont fontTime = new ApcStandardFont();
            ApcStandardFont fontEvent = new ApcStandardFont();

            fontDate.add(new Text(date));
            dateCell.add(fontDate);

            fontTime.add(new Text(time));
            timeCell.add(fontTime);

            fontEvent.add(new Text(event));
            eventCell.add(fontEvent);

            row.add(dateCell);
            row.add(timeCell);
            row.add(eventCell);

            logTable.add(row);

          }
          catch (Exception e) {
            // Logs the failure and moves on to the next index toward the start of the vector.
            DEBUG.Trace("cannot format the event properly");
            DEBUG.Log(this.getClass().getName(),
              "Resource formatting error",
              new StackTraceDebugModel(e));
          }
        }
      } else {
        // The message is placed in a nested full-width table that becomes a single row of
        // logTable.
        ApcStandardFont noLogText =
          new ApcStandardFont(theNoLoggedEventsText);
        Table msgTable = new Table();
        msgTable.setWidth("100%");
        msgTable.setCellPadding("0");
        msgTable.setCellSpacing("0");

        msgTable.addRow(new TableData(noLogText));
        logTable.addRow(msgTable);

      }
    }

    // The section header is built after the table but is added to the page first, so it renders
    // above the table.
    ApcSectionHeader pageHeader =
      new ApcSectionHeader(theHeaderText, theSubHeaderText);
    pageHeader.setHelpId("LogEvent");

    thePage = new ApcPage();
    thePage.add(pageHeader);
    thePage.add(logTable);

    StringBuilder html = new StringBuilder();
    HTMLDebug.htmlComment(html, "Begin OmahaEventLogPage");
    html.append(thePage.toHTML(aContext));
    HTMLDebug.htmlComment(html, "End OmahaEventLogPage");
    return html;
  }

  /**
   * Three non-blank cells keep the empty row from collapsing and match the three columns.
   */
  private HTML createEmptyRow() {
    TableRow row = new TableRow();
    row.add(new TableData(new NonBlankSpace()));
    row.add(new TableData(new NonBlankSpace()));
    row.add(new TableData(new NonBlankSpace()));
    return row;
  }

  /**
   * currentResourceId starts as the bundle name, so a failure inside getBundle is reported under
   * that name. After that it is updated before each lookup, so the trace names the exact missing
   * key. The keys are read in a fixed order and the first missing one stops the rest. For example,
   * if EventLog.TimeFormat is missing, theDateFormatText and theHeaderColor are not updated.
   */
  public void setupLanguage(Locale aLocale) {
    String currentResourceId = theResourceFile;

    try {
      ResourceBundle bundle =
        ResourceBundle.getBundle(theResourceFile, aLocale);
      currentResourceId = kHeaderId;
      theHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kSubHeaderId;
      theSubHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kNoLoggedEventsId;
      theNoLoggedEventsText = bundle.getString(currentResourceId);

      currentResourceId = kDateHeaderId;
      theDateHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kTimeHeaderId;
      theTimeHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kEventHeaderId;
      theEventHeaderText = bundle.getString(currentResourceId);

      currentResourceId = kTimeFormatId;
      theTimeFormatText = bundle.getString(currentResourceId);

      currentResourceId = kDateFormatId;
      theDateFormatText = bundle.getString(currentResourceId);

      currentResourceId = kHeaderColorId;
      theHeaderColor = bundle.getString(currentResourceId);
    }
    catch (MissingResourceException e) {
      DEBUG.Trace("Http cannot load a needed resource called: " +
        currentResourceId);
      DEBUG.Log(this.getClass().getName(),
        "Malformed resource file",
        new StackTraceDebugModel(e));
    }
  }
} // end class OmahaEventLogPage
