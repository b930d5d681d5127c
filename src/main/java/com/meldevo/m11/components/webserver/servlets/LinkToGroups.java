/*
 * Builds an HTML page listing links to the web UI of the other installed groups. doGet first loads
 * localized strings into instance fields through setupLanguage. It then builds a header and a
 * table with a column-heading row, and calls getLocalInstanceWebUIAccessTable. That method reads
 * each other group's serialized configuration from a sibling directory and works out the protocol
 * and port that group lists. Each resulting entry becomes a row with a group label, a host-name
 * link and an IP-address link, all on this host with that group's port; if no group qualifies, an
 * error page is written instead.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcFont;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.pages.OmahaStdPages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * 'Remote Link' UI.
 * This shows you the IP address and port number to link to other instances on some other groups.
 */

public class LinkToGroups extends M11Servlet
{
	private static final long serialVersionUID = -1538746082946480150L;
	private static final Logger logger = Logger.getLogger(LinkToGroups.class);
	// language info
	private static final String kResourceFile     = "com.meldevo.m11.components.WebServer.I18n.WebServer";
	private static final String kHeaderId         = "LinkToGroups.Header";
	private static final String kSubHeaderId      = "LinkToGroups.SubHeader";
	private static final String kErrorId          = "LinkToGroups.Error";
	private static final String kGroupHeaderId    = "LinkToGroups.GroupHeader";
	private static final String kNameHeaderId     = "LinkToGroups.NameHeader";
	private static final String kIpHeaderId       = "LinkToGroups.IpHeader";
	private static final String kTableHeaderId    = "LinkToGroups.TableHeader";
	private static final String kGroupTextId      = "LinkToGroups.GroupText";

	/**
	 * Filled by setupLanguage at the start of each GET; when a key is missing, this field and
	 * those loaded after it keep their earlier values, which are null before any successful load.
	 */
	private String theHeaderText;
	private String theSubHeaderText;
	private String theErrorText;
	private String theGroupHeaderText;
	private String theNameHeaderText;
	private String theIpHeaderText;
	/**
	 * Despite coming from the resource bundle like the texts, this value is used as the background
	 * colour of the column-heading row.
	 */
	private String theTableHeaderColor;
	private String theGroupText;

	// keys of the stored group configuration

	private static final String kWebProtocolKey              = "WebServer.WebProtocol";
	private static final String kHTTPPortNumberKey           = "WebServer.HTTPPortNumber";
	private static final String kHTTPSPortNumberKey          = "WebServer.HTTPSPortNumber";
	private static final String kProtocolChangePendingKey    = "WebServer.ProtocolChangePending";

	/**
	 * Keys of the per-group Hashtable built by getLocalInstanceWebUIAccessTable and read back in
	 * doGet.
	 */
	private static final String kGroupATKey                  = "Group";
	private static final String kSSLEnabledATKey             = "SSLEnabled";
	private static final String kPortATKey                   = "Port";

	// Collect the web access settings (group, protocol, port) of the other groups
	private Vector<Hashtable<String, Object>> getLocalInstanceWebUIAccessTable() {
        Vector<Hashtable<String, Object>> theWebUIAccessTable;
        // Stays null, not empty, when no group qualifies, so callers must check for both cases.
        theWebUIAccessTable = null;
	    int theInstalledGroupCount = getInstalledGroupCount();
	    // Groups are numbered from 1 up to the installed count inclusive, and the current group is
	    // skipped.
	    for (int i = 1; i <= theInstalledGroupCount; i++) {
	        // we can't ask ourselves of the WebUIAccessTable
	        if (getCurrentGroup() != i) {
	            Hashtable config_data = null;
	            // The path is relative to the working directory; for group 2 on a Unix-style
	            // system this gives "../group2/m11.cfg".
	            String fName = ".." + File.separator + "group" + i + File.separator + "m11.cfg";
                // Read the stored configuration of that group
                try {
                    ObjectInputStream i1 = new ObjectInputStream(new FileInputStream(fName));
                    config_data = (Hashtable)i1.readObject();
                    i1.close();
                } catch (Exception e) {
                    logger.error("Unable to read from:" + fName, e);
                }
                if (config_data != null) {
                    int webPort = 0;
                    int groupId = -1;

                    // Both flags are unboxed outside the try block, so the configuration must hold
                    // Boolean values under both keys.
                    boolean useHttps = (Boolean)config_data.get(kWebProtocolKey);
                    boolean protocolChangePending = (Boolean)config_data.get(kProtocolChangePendingKey);
                    // With a pending change, the listed protocol is the opposite of the stored
                    // one; for example, stored HTTPS plus a pending change selects HTTP and the
                    // HTTP port key.
                    if (protocolChangePending == true) {
                        useHttps = !useHttps;
                    }
                    if (useHttps == true) {
                        webPort = (Integer)config_data.get(kHTTPSPortNumberKey);
                    } else {
                        webPort = (Integer)config_data.get(kHTTPPortNumberKey);
                    }
                    // A port of zero or below leaves the group out of the table.
                    if (webPort > 0) {
                        Hashtable<String, Object> ht = new Hashtable<String, Object>();
                        ht.put(kGroupATKey, i);
                        ht.put(kSSLEnabledATKey, useHttps);
                        ht.put(kPortATKey, webPort);

                        if (theWebUIAccessTable == null) {
                          theWebUIAccessTable = new Vector<Hashtable<String, Object>>();
                        }

                        theWebUIAccessTable.add(ht);
                    }
                }
	        }
	    }

		return(theWebUIAccessTable);
	}

	protected void init(PageContext context) throws javax.servlet.ServletException
	{
	}

	protected void doGet(PageContext context) throws javax.servlet.ServletException, java.io.IOException
	{
	     // Must run first, because the header, column labels and error text below all come from
	     // the fields it fills.
	     setupLanguage(context.getLocale());

	    ApcPage thePage = new ApcPage(services);

	    ApcSectionHeader theHeader = new ApcSectionHeader(theHeaderText, theSubHeaderText);
	    theHeader.setHelpId(ApcHelp.NO_HELP);
	    thePage.add(theHeader);

		Table table;

		thePage.add(table = new Table());
        // A spacer row holding a single non-blank cell comes before the column headings.
        table.addRow(new TableRow(new TableData(new NonBlankSpace())));
		TableRow theRow = new TableRow();
		TableData dataGroup = new TableData();
		TableData dataName = new TableData();
		TableData dataIp = new TableData();
		table.setWidth("100%");
		table.setCellPadding("0");
		table.setCellSpacing("0");
		dataGroup.setAlignment("left");
        dataGroup.setVerticalAlignment("top");
		dataName.setAlignment("left");
		dataName.setVerticalAlignment("top");
		dataIp.setAlignment("left");
        dataIp.setVerticalAlignment("top");
        dataGroup.add(new ApcSectionLabel(theGroupHeaderText));
        dataName.add(new ApcSectionLabel(theNameHeaderText));
		dataIp.add(new ApcSectionLabel(theIpHeaderText));
        theRow.setBackgroundColor(theTableHeaderColor);
		theRow.add(dataGroup);
		theRow.add(dataName);
		theRow.add(dataIp);
		table.add(theRow);

		Vector<Hashtable<String, Object>> theWebUIAccessTable;
		theWebUIAccessTable = getLocalInstanceWebUIAccessTable();
        // The page built so far is discarded and a problem report using the localized error text
        // is written instead.
        if ((theWebUIAccessTable == null) || (theWebUIAccessTable.isEmpty())) {
			context.writeHTML(OmahaStdPages.getProblemReport(context, theErrorText, services));
			return;
		}

		// Consumes the vector from the front, so rows appear in ascending group order, the order
		// in which the groups were collected.
		while (theWebUIAccessTable.size() > 0) {
			Hashtable<String, Object> theHashtable = theWebUIAccessTable.remove(0);
			Integer group = (Integer)theHashtable.get(kGroupATKey);
			Boolean sslEnabled = (Boolean)theHashtable.get(kSSLEnabledATKey);
			Integer port = (Integer)theHashtable.get(kPortATKey);
	        // Rows are added only when all three values are present, so an incomplete entry is
	        // skipped rather than shown.
	        if( group != null && sslEnabled != null && port !=null) {
			    TableRow row = new TableRow();
			    TableData dGroup = new TableData();
			    TableData dName = new TableData();
			    TableData dIp = new TableData();

			    dGroup.setAlignment("left");
                dGroup.setVerticalAlignment("top");
                dName.setAlignment("left");
                dName.setVerticalAlignment("top");
                dIp.setAlignment("left");
                dIp.setVerticalAlignment("top");

			    dGroup.add(new ApcStandardFont(theGroupText + group.toString()));
			    ApcFont theText = null;
			    Anchor anchor = null;
			    String localHostName = null;
			    String localName = null;
			    String localIpAddress = null;
			    // The host name is looked up once per row; if the lookup fails, "localhost" is
			    // used instead.
			    try {
			        InetAddress localInstance = InetAddress.getLocalHost();
			        localName = localInstance.getHostName();
			    } catch (Exception e) {
			        localName = "localhost";
			    }
			    String protocol = "http://";
                if (sslEnabled == true) {
                    protocol = "https://";
                }
                theText = new ApcFont();
                theText.add(new Text(localName));
                anchor = new Anchor();
                anchor.add(theText);
                anchor.setTarget("_blank");
                anchor.setHypertextReference(protocol + localName + ":" + port.toString());
                dName.add(anchor);
                // The IP cell shows address:port as its text and links to the same address with
                // the protocol prefixed.
                localIpAddress = getLocalHostIpAddress();
            	ApcFont theIpText = new ApcFont();
			    theIpText.add(new Text(localIpAddress + ":" + port.toString()));
			    anchor = new Anchor();
			    anchor.add(theIpText);
			    anchor.setTarget("_blank");
			    anchor.setHypertextReference(protocol + localIpAddress + ":" + port.toString());
			    dIp.add(anchor);
			    row.add(dGroup);
			    row.add(dName);
			    row.add(dIp);
			    table.add(row);
	        }
        }

        context.writeHTML(thePage);

	}

	protected void doPost(PageContext context) throws javax.servlet.ServletException, java.io.IOException
	{
		// Throws an Error rather than a ServletException, so POST requests are not handled as
		// ordinary servlet failures.
		throw new InternalError("POST is not supported");
	}

	public void setupLanguage(Locale locale)
	{
		// errKey holds the name being loaded at each step, starting with the bundle name, so the
		// log message identifies which lookup failed.
		String errKey = kResourceFile;
		try {
            ResourceBundle bundle = ResourceBundle.getBundle(errKey, locale);

			errKey = kHeaderId;
			theHeaderText = bundle.getString(errKey);

			errKey = kSubHeaderId;
			theSubHeaderText = bundle.getString(errKey);

			errKey = kErrorId;
			theErrorText = bundle.getString(errKey);

			errKey = kGroupHeaderId;
			theGroupHeaderText = bundle.getString(errKey);

			errKey = kNameHeaderId;
			theNameHeaderText = bundle.getString(errKey);

			errKey = kIpHeaderId;
			theIpHeaderText = bundle.getString(errKey);

        	errKey = kTableHeaderId;
        	theTableHeaderColor = bundle.getString(errKey);

			errKey = kGroupTextId;
			theGroupText = bundle.getString(errKey);

		} catch (MissingResourceException e) {
            // Loading stops at the first missing key; later fields are not refreshed, and the page
            // is still built with whatever values they hold.
            logger.error("Http cannot load a needed resource called: " + errKey, e);
        }
	}
}
