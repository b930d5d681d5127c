/*
 * Renders the communication status log as an HTML table for a wizard page. toHTML first loads the
 * locale's bundle and column titles through setupLanguage, then reads the log entries from the
 * page context. It accepts either a flat Vector of entries or a Vector of Vectors, which it
 * flattens. It sorts the entries by their natural order and writes one row per entry with time, IP
 * address and message columns, alternating odd and even row classes. Any other value found in the
 * context yields a table with only the header row.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.stdpowersource.CommunicationsStatusLogEntry;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableHeader;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.pcns.util.DateTimeFormatUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionLog implements HTML {
    private static final Logger logger = LogManager.getLogger(ConnectionLog.class);

    /**
     * Suffixes appended to the prefix from getI11nPrefix to form the column title keys; for
     * example, kTime gives CfgWizard.ConnectionLog.Time.
     */
    private static final String kTime = ".Time";
    private static final String kDescription = ".Description";
    private static final String kIPAddress = ".IPAddress";

    private String theTimeText;
    private String theDescriptionText;
    private String theIPAddressText;

    /**
     * Locale bundle set by setupLanguage; it is also passed to each entry's getLogMsg so that the
     * messages come out localized.
     */
    private ResourceBundleWrapper bundle = null;

    private DateTimeFormatUtils dateUtils;

    public ConnectionLog(@NonNull DateTimeFormatUtils dateUtils) {
        this.dateUtils = dateUtils;
    }

    private String getI11nPrefix() {
        return "CfgWizard.ConnectionLog";
    }

    @Override
    public StringBuilder toHTML(PageContext context) {
        this.setupLanguage(context.getLocale());

        Division theContainer = new Division();

        // The status may arrive either as an Integer or as a Map holding it under the key combo;
        // any other type, or a missing key, falls back to 0.
        Object comboStatus = context.get(Communication.CommunicationConnectLogStatus.getObjectId());
        Integer combo = null;
        if (comboStatus instanceof Integer) {
            combo = (Integer)comboStatus;
        } else if (comboStatus instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) comboStatus;
            combo = (Integer) map.get("combo");
        }
        if (combo == null) {
            combo = Integer.valueOf(0);
        }

        Object o = context.get(Communication.CommunicationConnectLog.getObjectId());
        Vector<CommunicationsStatusLogEntry> theEntries = null;
        // Only the first element decides the shape. An empty Vector, or one whose first element is
        // of another type, leaves theEntries null, and it becomes an empty list below.
        if ( ( o instanceof Vector ) && !(((Vector)o).isEmpty()) ) {
            if ( ((Vector)o).firstElement() instanceof Vector ) {
                // A vector of vectors: flatten it into a single vector of entries.
                Vector<Vector<CommunicationsStatusLogEntry>> rawEntries = (Vector<Vector<CommunicationsStatusLogEntry>>) o;
                theEntries = new Vector<CommunicationsStatusLogEntry>();
                for(Vector<CommunicationsStatusLogEntry> entries : rawEntries)
                    theEntries.addAll(entries);
            } else if ( ((Vector)o).firstElement() instanceof CommunicationsStatusLogEntry ) {
                // Already a single vector of entries
                theEntries = (Vector<CommunicationsStatusLogEntry>) o;
            }
        }

        // An empty list still produces the header row. For a flat Vector, theEntries is the
        // context's own object, so the sort below reorders that object in place.
        if (theEntries == null) {
            theEntries = new Vector<CommunicationsStatusLogEntry>();
        }

        //Sort entries by their natural order
        Collections.sort(theEntries);

        Table theLogTable = new Table();
        TableRow headerRow = new TableRow();
        TableHeader thTime = new TableHeader(new ApcSectionLabel(theTimeText));
        TableHeader thIP = new TableHeader(new ApcSectionLabel(theIPAddressText));
        TableHeader thDesc = new TableHeader(new ApcSectionLabel(theDescriptionText));
        // The time and IP columns share one CSS class and the description column has its own; the
        // data cells below follow the same split.
        thTime.setCssClass("LogTable_Table");
        thIP.setCssClass("LogTable_Table");
        thDesc.setCssClass("LogTable_Desc");
        headerRow.add(thTime);
        headerRow.add(thIP);
        headerRow.add(thDesc);
        headerRow.setCssClass("LogTable_Table");
        theLogTable.add(headerRow);
        theLogTable.setCssClass("Log_Table");

        // Row classes alternate: index goes 0, then 1, and is reset to 0 after reading 1, so rows
        // get odd, even, odd, even.
        String[] rowClass = new String[] { "odd", "even" };
        int index = 0;
        for (CommunicationsStatusLogEntry o2 : theEntries) {
            TableRow row = new TableRow();
            TableData dat1 = new TableData();
            TableData dat2 = new TableData();
            TableData dat3 = new TableData();
            dat1.setCssClass("LogTable_Table");
            dat2.setCssClass("LogTable_Table");
            dat3.setCssClass("LogTable_Desc");
            String rc = rowClass[index++];
            if (index>1) {
                index=0;
            }
            row.setCssClass("StatusLogRow " + rc);

            dat1.add(new Span(dateUtils.formatTableTime(o2.getTimestamp())));

            Span ip = new Span();
            ip.setCssClass("StatusLogIp");
            // Entries without an address get an empty cell instead of failing on getHostAddress.
            if(null!=o2.getIp()) {
                ip.setText(o2.getIp().getHostAddress());
            }
            else {
                ip.setText("");
            }

            dat2.add(ip);

            Span desc = new Span(o2.getLogMsg(bundle));
            desc.setCssClass("StatusLogMsg");
            dat3.add(desc);
            row.add(dat1);
            row.add(dat2);
            row.add(dat3);
            theLogTable.add(row);
        }

        theContainer.add(theLogTable);

        return theContainer.toHTML(context);
    }

    /**
     * toHTML calls this on every render, so the bundle and column titles always match the locale
     * of the context being rendered.
     */
    public void setupLanguage(Locale locale) {
        this.bundle = Utils.getWebServerResourceBundle(locale);
        theTimeText = Utils.getResourceString(bundle, getI11nPrefix() + kTime);
        theDescriptionText = Utils.getResourceString(bundle, getI11nPrefix() + kDescription);
        theIPAddressText = Utils.getResourceString(bundle, getI11nPrefix() + kIPAddress);
    }
}
