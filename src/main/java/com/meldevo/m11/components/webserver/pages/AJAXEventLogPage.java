package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.util.DataTablesHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor;
import com.meldevo.pcns.util.DateTimeFormatUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows table of the event logs.
 */
public class AJAXEventLogPage implements HTML {

    private static final String kNoLoggedEventsId = "EventLog.NoLoggedEvents";
    private static final String kDateHeaderId = "EventLog.DateHeader";
    private static final String kTimeHeaderId = "EventLog.TimeHeader";
    private static final String kEventHeaderId = "EventLog.EventHeader";
    /**
     * Holds the text for when the log is empty.
     */
    private String theNoLoggedEventsText;
    /**
     * Holds the text for the date header for the event log table.
     */
    private String theDateHeaderText;
    /**
     * Holds the text for the time header for the event log table.
     */
    private String theTimeHeaderText;
    /**
     * Holds the text for the event header for the event log table.
     */
    private String theEventHeaderText;
    /**
     * Holds the amount of records to display from the current point in the displayed data
     */
    private Integer iDisplayLength;
    /**
     * Holds the display start point in the current data set
     */
    private Integer iDisplayStart;
    /**
     * Holds the amount of times that this page was drawn
     */
    private Integer sEcho;
    /**
     * Logger object to be used for logging for the entire class.
     */
    private static final Logger logger = LogManager.getLogger(AJAXEventLogPage.class);
    private DateTimeFormatUtils dateUtils;

    /**
     * The explicit check supplements the annotation so a null argument fails with
     * IllegalArgumentException.
     */
    public AJAXEventLogPage(@NonNull DateTimeFormatUtils dateUtils) {
        if (dateUtils == null) {
            throw new IllegalArgumentException("dateFormatter is marked non-null but is null");
        }
        this.dateUtils = dateUtils;
    }

    @Override
    public StringBuilder toHTML(PageContext pageContext) {
        logger.debug("toHtml()");

        setupLanguage(pageContext.getLocale());

        // Read values from session
        iDisplayStart = DataTablesHelper.readDisplayStartValueFromSession(pageContext);
        // A length of -1 means all rows are requested, as DataTables sends when no paging applies.
        iDisplayLength = DataTablesHelper.readLengthValueFromSession(pageContext);
        sEcho = DataTablesHelper.readDrawValueFromSession(pageContext);

        JsonObject dataTableObj = new JsonObject();
        JsonArray resultsArray = new JsonArray();

        int numItems = 0;

        // Get the log accessor from the PageContext
        ILogAccessor logAccessor = (ILogAccessor) pageContext.get(EventLoggingGroup.LoggedEvents.getObjectId());
        if (logAccessor != null) {
            List<Object> logEntries = logAccessor.getAll();
            numItems = logEntries.size();

            //if not applying filter
            if (iDisplayLength == -1) {
                iDisplayLength = numItems;
            }

            logger.debug("Log contains " + numItems + " rows");

            // Only fill table if log is not empty.
            if (numItems > 0) {
                //load the events from the end, in reverse order, skipping iDisplayStart entries
                int currentIndex = numItems - 1 - iDisplayStart;
                int count = 0;
                Event event;

                // Stops when the oldest entry is passed or the page is full, so a start past the
                // end yields no rows.
                while (currentIndex >= 0 && count < iDisplayLength) {
                    JsonArray data = new JsonArray();
                    try {
                        String time = "";
                        String date = "";
                        String eventText = "";
                        String ip = "Unknown";

                        Object eventObj = logEntries.get(currentIndex);

                        // save log entries as strings
                        if (eventObj instanceof String) {
                            String logEntriesString = (String) eventObj;

                            if (logEntriesString.contains("\t")) {
                                // A limit of 4 keeps any tabs in the trailing field; an entry with
                                // only one tab makes index 2 fail, and the row is skipped by the
                                // catch below.
                                String[] splitString = logEntriesString.split("\t", 4);
                                date = splitString[0];
                                time = splitString[1];
                                eventText = splitString[2];
                                if (splitString.length == 4) {
                                    ip = splitString[3];
                                }
                            } else {
                                eventText = logEntriesString;
                            }

                        } else {

                            event = (Event) logEntries.get(currentIndex);

                            //just show null events as empty row.
                            if (event != null) {
                                Date eventDate = event.getTimestamp();
                                time = dateUtils.formatTableTime(eventDate);
                                date = dateUtils.formatTableDate(eventDate);

                                IFormatter formatter = event.getFormatter();
                                if (formatter != null) {
                                    eventText = formatter.format(event, pageContext.getLocale());
                                }

                                // ip is assigned but never added to the row, so the output has
                                // three columns.
                                ip = event.getObjectId().toString();
                            }
                        }

                        data.add(date);
                        data.add(time);
                        data.add(eventText);
                        // Each row is date, time, event text, matching the table column order.
                        resultsArray.add(data);

                    } catch (Exception e) {
                        //proceed to the next item
                        logger.warn("Cannot formate event properly ", e);
                    }
                    // The index moves on even after a failure, so one bad entry never stalls the
                    // loop.
                    currentIndex--;
                    count++;
                }
            } else {
                resultsArray = new JsonArray();
                numItems = 0;
            }
        }

        StringBuilder html = new StringBuilder();

        pageContext.getResponse().setContentType("application/json");

        //numItems here need to be In whole fetch, not only selected
        dataTableObj.put("draw", sEcho);
        // Both totals are the full log size, not the page size, so the client can compute paging.
        dataTableObj.put("recordsTotal", numItems);
        dataTableObj.put("recordsFiltered", numItems);
        dataTableObj.put("data", resultsArray);

        // The output is JSON despite the HTML interface, matching the content type set above.
        html.append(dataTableObj.toJson());

        return html;
    }

    public void setupLanguage(Locale locale) {
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);

        // These header and empty-log strings are loaded but not used by toHTML.
        theNoLoggedEventsText = Utils.getResourceString(bundle, kNoLoggedEventsId);
        theDateHeaderText = Utils.getResourceString(bundle, kDateHeaderId);
        theTimeHeaderText = Utils.getResourceString(bundle, kTimeHeaderId);
        theEventHeaderText = Utils.getResourceString(bundle, kEventHeaderId);
    }
}

/* EOF */
