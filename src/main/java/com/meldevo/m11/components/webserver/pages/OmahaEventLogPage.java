/*
 * Renders the event log page: a header with a help link, a delete-log button and an export form, a
 * hidden delete confirmation dialog, and a date, time and event table marked for Datatables.js. It
 * also adds a hidden block of localized strings. The ApcPage is made once in the constructor and
 * kept in a field. toHTML first calls setupLanguage to fill the text fields, then adds every part
 * to that page and renders it between two debug HTML comments. Because the page is kept, each
 * toHTML call adds its scripts and elements to the same page object.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Button;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableHeader;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmahaEventLogPage implements HTML
{
	private static final Logger logger = LogManager.getLogger(OmahaEventLogPage.class);
  private static final String kHeaderId = "EventLog.Header";
  private static final String kSubHeaderId = "EventLog.SubHeader";
  private static final String kDeleteLogId = "EventLog.DeleteLog";
  private static final String kDeleteLogConfMsgId = "EventLog.DeleteLogConfirmMsg";
  private static final String kDeleteLogConfId = "EventLog.DeleteLogConfirm";
  private static final String kDeleteLogCancelId = "EventLog.DeleteLogCancel";
  private static final String kExportLog = "EventLog.ExportLog";
  private static final String kDeleteLogTitle = "EventLog.DeleteLogConfirmTitle";
  private static final String kEventCount = "EventLog.EventCount";
  private static final String kDisplay = "EventLog.Display";
  private static final String kEventsTitle = "EventLog.EventsTitle";
  private static final String kPaginationFirst = "EventLog.PaginationFirst";
  private static final String kPaginationNext = "EventLog.PaginationNext";
  private static final String kPaginationLast = "EventLog.PaginationLast";
  private static final String kPaginationPrevious = "EventLog.PaginationPrevious";

  private static final String kNoLoggedEventsId = "EventLog.NoLoggedEvents";
  private static final String kDateHeaderId = "EventLog.DateHeader";
  private static final String kTimeHeaderId = "EventLog.TimeHeader";
  private static final String kEventHeaderId = "EventLog.EventHeader";

  private String theHeaderText;
  private String theSubHeaderText;
  private String theDeleteLogText;
  private String theDeleteLogConfMsgText;
  private String theDeleteLogConfText;
  private String theDeleteLogCancelText;
  private String theExportLogText;
  private String theDeleteLogTitle;
  private String theNoLoggedEventsText;
  private String theDateHeaderText;
  private String theTimeHeaderText;
  private String theEventHeaderText;
  private String theTimeFormatText;
  private String theDateFormatText;
  private String theEventCountText;
  private String theDisplayText;
  private String theEventsTitleText;
  private String thePaginationFirstText;
  private String thePaginationNextText;
  private String thePaginationLastText;
  private String thePaginationPreviousText;

  /**
   * Built once per instance and reused by every toHTML call, unlike the string fields, which are
   * reloaded on each call.
   */
  private ApcPage thePage;

  public OmahaEventLogPage(@NonNull ServiceManager sm)
  {
    thePage = new ApcPage(sm);
  }

  @Override
  public StringBuilder toHTML(PageContext context)
  {
    // Must come first, since every label, button value and hidden string below reads a field this
    // call sets.
    setupLanguage(context.getLocale());

    thePage.addScript("scripts/datatables.min.js");
    thePage.addStyleSheet("styles/datatables.min.css");
    thePage.addScript("scripts/AJAXLog.js");
    thePage.addStyleSheet("styles/eventlog.css");

    // Outer container for the header and the log table. The delete dialog and the hidden strings
    // are added to the page beside it, not inside it.
    Division eventContainer = new Division();
    eventContainer.setId("eventContainer");
    thePage.add(eventContainer);

    // Main form posting to /eventlog. Nothing is added to it here apart from the token that the
    // context attaches.
    ApcForm form = new ApcForm("eventlogform", "/eventlog");

    thePage.add(form);

    context.addFormToken(form);

    // add the header
    Division headerDiv = new Division();
    headerDiv.setId("headerDiv");

    Division pageHeader = new Division();
    pageHeader.setId("EventPageHeader");
    //Header
    ApcSectionHeader apcSectionHeader = new ApcSectionHeader(theHeaderText, theSubHeaderText);
    apcSectionHeader.setHelpId(ApcHelp.VIEWING_THE_EVENT_LOG1);
    pageHeader.add(apcSectionHeader);

    // The delete button sits in the header division, not in any form; a click runs ConfirmDelete()
    // in the browser.
    Button deleteLogButton = new Button();
    deleteLogButton.setValue(theDeleteLogText);
    deleteLogButton.setId("DeleteLogButton");
    deleteLogButton.setClassName("newbutton headerButtons");
    deleteLogButton.setOnClick("ConfirmDelete()");
    headerDiv.add(deleteLogButton);

    //Export Log
    ApcForm exportForm = new ApcForm("exportlogform", "/ExportLog");
    context.addFormToken(exportForm);
    Button exportLogButton = new Button();
    exportLogButton.setValue(theExportLogText);
    exportLogButton.setId("ExportLogButton");
    exportLogButton.setClassName("newbutton headerButtons");
    exportForm.add(exportLogButton);
    exportLogButton.setType("submit");
    headerDiv.add(exportForm);

    pageHeader.add(headerDiv);
    eventContainer.add(pageHeader);

    // add the delete log confirmation dialog
    Division deleteLogDlg = new Division();
    deleteLogDlg.setId("deleteLogDialog");
    deleteLogDlg.setTitle(theDeleteLogTitle);
    deleteLogDlg.add(new Text(theDeleteLogConfMsgText));
    Division deleteYes = new Division();
    deleteYes.setId("deleteYes");
    deleteYes.add(new Text(theDeleteLogConfText));
    deleteYes.setStyle("display: none");
    deleteLogDlg.add(deleteYes);
    Division deleteNo = new Division();
    deleteNo.setId("deleteNo");
    deleteNo.add(new Text(theDeleteLogCancelText));
    deleteNo.setStyle("display: none");
    deleteLogDlg.add(deleteNo);
    thePage.add(deleteLogDlg);

    Division logTableDiv = new Division();
    logTableDiv.setId("LogTable");

    // Datatables table holding only its heading row, with no data rows added here.
    Table logTable = new Table(true); // Use Datatables.js
    logTable.setId("EventLog");
    logTable.setCssClass("EventLog_Table");
    logTable.setCssClass("cell-border");

    // The three headings are added in date, time, event order, which fixes the column order of the
    // rendered table.
    TableRow headerRow = new TableRow();
    headerRow.setCssClass("Event_Header");
    TableHeader dateTH = new TableHeader(new ApcSectionLabel(theDateHeaderText));
    dateTH.setCssClass("Table_Table");
    TableHeader timeTH = new TableHeader(new ApcSectionLabel(theTimeHeaderText));
    timeTH.setCssClass("Table_Table");
    TableHeader eventTH = new TableHeader(new ApcSectionLabel(theEventHeaderText));
    eventTH.setCssClass("Table_Table");
    headerRow.add(dateTH);
    headerRow.add(timeTH);
    headerRow.add(eventTH);
    logTable.addHeaderRow(headerRow);

    logTableDiv.add(logTable);

    eventContainer.add(logTableDiv);

    // Hidden store of the count, display, title and paging strings, with one division per string
    // under a res-prefixed id. The container itself has no id and gets the hidden class after its
    // children are added.
    Division resElement = new Division();

    Division subElement = new Division();
    subElement.setId("resNoEventsLogged");
    subElement.add(new Text(theNoLoggedEventsText));
    resElement.add(subElement);

    subElement = new Division();
    subElement.setId("resEventCount");
    subElement.add(new Text(theEventCountText));
    resElement.add(subElement);

    subElement = new Division();
    subElement.setId("resDisplay");
    subElement.add(new Text(theDisplayText));
    resElement.add(subElement);

    subElement = new Division();
    subElement.setId("resEventsTitle");
    subElement.add(new Text(theEventsTitleText));
    resElement.add(subElement);

    subElement = new Division();
    subElement.setId("resPaginationFirst");
    subElement.add(new Text(thePaginationFirstText));
    resElement.add(subElement);

    subElement = new Division();
    subElement.setId("resPaginationNext");
    subElement.add(new Text(thePaginationNextText));
    resElement.add(subElement);

    subElement = new Division();
    subElement.setId("resPaginationLast");
    subElement.add(new Text(thePaginationLastText));
    resElement.add(subElement);

    subElement = new Division();
    subElement.setId("resPaginationPrevious");
    subElement.add(new Text(thePaginationPreviousText));
    resElement.add(subElement);

    resElement.setCssClass("hidden");
    thePage.add(resElement);

    // Builds the result in a new builder so the page output can be wrapped between a begin and an
    // end HTML debug comment.
    StringBuilder sb = new StringBuilder();

    HTMLDebug.htmlComment(sb, "Begin OmahaEventLogPage");

    sb.append(thePage.toHTML(context));

    HTMLDebug.htmlComment(sb, "End OmahaEventLogPage");

    // Drops the builder's spare capacity before it is returned.
    sb.trimToSize();

    return sb;
  }

  /**
   * Public, so it can be called on its own, but toHTML already calls it on every render with the
   * request's locale.
   */
  public void setupLanguage(Locale locale)
  {
    // One bundle for the locale serves every key, so all text on the page comes from the same
    // language.
    ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
    theHeaderText = Utils.getResourceString(rb, kHeaderId);
    theSubHeaderText = Utils.getResourceString(rb, kSubHeaderId);
    theDeleteLogText = Utils.getResourceString(rb, kDeleteLogId);
    theDeleteLogConfMsgText = Utils.getResourceString(rb, kDeleteLogConfMsgId);
    theDeleteLogConfText = Utils.getResourceString(rb, kDeleteLogConfId);
    theDeleteLogCancelText = Utils.getResourceString(rb, kDeleteLogCancelId);
    theExportLogText = Utils.getResourceString(rb, kExportLog);
    theDeleteLogTitle = Utils.getResourceString(rb, kDeleteLogTitle);
    theNoLoggedEventsText = Utils.getResourceString(rb,kNoLoggedEventsId);
    theDateHeaderText = Utils.getResourceString(rb, kDateHeaderId);
    theTimeHeaderText = Utils.getResourceString(rb, kTimeHeaderId);
    theEventHeaderText = Utils.getResourceString(rb, kEventHeaderId);

    // Only the event count passes through Utils.formatDatatablesCount; the display, title and
    // paging strings are used as fetched, unlike the connected-servers page, which formats all of
    // its Datatables strings.
    theEventCountText = Utils.formatDatatablesCount(Utils.getResourceString(rb, kEventCount));
    theDisplayText = Utils.getResourceString(rb, kDisplay);
    theEventsTitleText = Utils.getResourceString(rb, kEventsTitle);
    thePaginationFirstText = Utils.getResourceString(rb, kPaginationFirst);
    thePaginationNextText = Utils.getResourceString(rb, kPaginationNext);
    thePaginationLastText = Utils.getResourceString(rb, kPaginationLast);
    thePaginationPreviousText = Utils.getResourceString(rb, kPaginationPrevious);
  }
}
