package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcFont;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.WebServer.html.table.Table;
import com.meldevo.m11.components.WebServer.html.table.TableData;
import com.meldevo.m11.components.WebServer.html.table.TableRow;
import com.meldevo.m11.components.WebServer.html.util.Anchor;
import com.meldevo.m11.components.webserver.pages.OmahaStdPages;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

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

/**
 * This page displays the links to other groups on the same host (if any).
 */
public class LinkToGroups extends M11Servlet {
    private static final String kResourceFile		= "com.meldevo.m11.components.WebServer.I18n.WebServer";	
	private static final String kHeaderId			= "LinkToGroups.Header";
	private static final String kSubHeaderId		= "LinkToGroups.SubHeader";
	private static final String kErrorId			= "LinkToGroups.Error";
	private static final String kGroupHeaderId		= "LinkToGroups.GroupHeader";
	private static final String kNameHeaderId		= "LinkToGroups.NameHeader";
	private static final String kIpHeaderId			= "LinkToGroups.IpHeader";
	private static final String kTableHeaderId		= "LinkToGroups.TableHeader";
	private static final String kGroupTextId		= "LinkToGroups.GroupText";

	private String theHeaderText;
	private String theSubHeaderText;
	private String theErrorText;
	private String theGroupHeaderText;
	private String theNameHeaderText;
	private String theIpHeaderText;
	private String theTableHeaderColor;
	private String theGroupText;

	private static final String kWebProtocolKey				= "WebServer.WebProtocol";
	private static final String kWebProtocolChangePendingKey= "WebServer.ProtocolChangePending";
	private static final String kHTTPPortNumberKey			= "WebServer.HTTPPortNumber";
	private static final String kHTTPSPortNumberKey			= "WebServer.HTTPSPortNumber";
	private static final String kProtocolChangePendingKey	= "WebServer.ProtocolChangePending";
	// Accessible Table key names
	private static final String kGroupATKey					= "Group";
	private static final String kSSLEnabledATKey			= "SSLEnabled";
	private static final String kPortATKey					= "Port";

	/**
	 * Return the local instance web UI access table entries for this local host (if any)
	 * @return collection (Vector) of one or more web access info objects, or null if
	 * there are none.
	 * Each web access info object contains the following items:
	 *		Integer group, the group to which these access info pertains
	 *		Boolean sslEnable, true if SSL is enabled on this particular group; false
	 *			if only non-secure (no SSL) access is enable for the group
	 *		Integer port, the port used for accessing the web UI on this particular
	 *			group.
	 */
	private Vector getLocalInstanceWebUIAccessTable() {
		Vector webAccessTable = null;

		int groupCount = getTheInstalledGroupCount();
		for(int i = 1; i <= groupCount; i++) {
			if(getCurrentGroup() != i) {
				 // we have a group other than this group - try to read the configuration 
				 // file for that group - primarily, we are looking for any port 
				// configuration information specified
				Hashtable peek = null;
				String cfgName = ".." + File.separator + "group" + 
						i + File.separator + "m11.cfg";
				try {
					ObjectInputStream ois = 
							new ObjectInputStream(new FileInputStream(cfgName));
					peek = (Hashtable) ois.readObject();
					ois.close();
				} catch(Exception e) {
				}
				if(peek != null) {
					// successfully read the groups m11.cfg file
					// see if we can get the configured web protocol information from it
					boolean sslEnabled = false;
					int theHTTPPortNumber = -1;
					try {
						sslEnabled = 
							((Boolean) peek.get(kWebProtocolKey)).booleanValue();
						if(((Boolean) peek.get(kProtocolChangePendingKey)).booleanValue()) {
							// change pending, use the opposite of whatever is specified
							sslEnabled = !sslEnabled;
						}
					} catch(Exception eProtocol) {
					}

					try {
						if(sslEnabled) {
							theHTTPPortNumber = 
								((Integer) peek.get(kHTTPSPortNumberKey)).intValue();
						} else {
							theHTTPPortNumber = 
								((Integer) peek.get(kHTTPPortNumberKey)).intValue();
						}
					} catch(Exception ePort){
					}

					if(theHTTPPortNumber > 0) {
						// found a valid port, save it in the return table
						Hashtable waitEntry = new Hashtable();
						waitEntry.put(kGroupATKey, new Integer(i));
						waitEntry.put(kSSLEnabledATKey, new Boolean(sslEnabled));
						waitEntry.put(kPortATKey, new Integer(theHTTPPortNumber));
						if(webAccessTable == null) {
							webAccessTable = new Vector();
						}
						webAccessTable.add(waitEntry);
					}
				}
			}
		}

		return webAccessTable;
	}

    /**
     * @see M11Servlet#init()
     */
    protected void init(PageContext p) throws ServletException {
    }

    /**
     * Handles GET requests
     */
    protected void doGet(PageContext p) throws ServletException,
    IOException {

		// set up the language
        setupLanguage(p.getLocale());

		// create the page and set its initial attributes
        ApcPage page = new ApcPage(ServiceManager.getInstance());
        ApcSectionHeader pageHeader = new ApcSectionHeader(theHeaderText, theSubHeaderText);
        pageHeader.setHelpId(ApcHelp.NO_HELP);
        page.add(pageHeader);

		Table t = new Table();
        page.add(t);

        t.addRow(new TableRow(new TableData(new NonBlankSpace())));

        TableRow hdrRow = new TableRow();
        TableData groupData = new TableData();
        TableData nameData = new TableData();
        TableData ipData = new TableData();

        t.setWidth("100%");
        t.setCellPadding("0");
        t.setCellSpacing("0");

        groupData.setAlignment("left");
        groupData.setVerticalAlignment("top");

        nameData.setAlignment("left");
        nameData.setVerticalAlignment("top");

        ipData.setAlignment("left");
        ipData.setVerticalAlignment("top");

        groupData.add(new ApcSectionLabel(theGroupHeaderText));
        nameData.add(new ApcSectionLabel(theNameHeaderText));
        ipData.add(new ApcSectionLabel(theIpHeaderText));

        hdrRow.setBackgroundColor(theTableHeaderColor);
        hdrRow.add(groupData);
        hdrRow.add(nameData);
        hdrRow.add(ipData);

		t.add(hdrRow);

		// read the groups instances web UI access table (if any)
		Vector webAccessTable = getLocalInstanceWebUIAccessTable();
		if((webAccessTable == null) || (webAccessTable.isEmpty())) {
			// oops, no data
            p.writeHTML(OmahaStdPages.getProblemReport(p, theErrorText, ServiceManager.getInstance()));
			return;
		}

		// for all the items on the access table, create an entry in the web page
        while(webAccessTable.size() > 0) {
			Hashtable waitEntry = (Hashtable) webAccessTable.remove(0);
			Integer group = (Integer) waitEntry.get(kGroupATKey);
			Boolean sslEnabled = (Boolean) waitEntry.get(kSSLEnabledATKey);
			Integer port = (Integer) waitEntry.get(kPortATKey);
			if((group == null) || (sslEnabled == null) || (port == null)) {
				// invalid entry - skip it!
                continue;
			}

            TableRow row = new TableRow();
            groupData = new TableData();
            nameData = new TableData();
            ipData = new TableData();

            groupData.setAlignment("left");
            groupData.setVerticalAlignment("top");

            nameData.setAlignment("left");
            nameData.setVerticalAlignment("top");

            ipData.setAlignment("left");
            ipData.setVerticalAlignment("top");

			// have a valid entry, go make it pretty
            groupData.add(new ApcStandardFont(theGroupText + group.toString()));

			String localHostName = null;
			try {
				localHostName = InetAddress.getLocalHost().getHostName();
			} catch(Exception e) {localHostName = "localhost";};

			String linkPrefix = "http://";
			if(sslEnabled.booleanValue()) {
				linkPrefix = "https://";
			}

            ApcFont nameFont = new ApcFont();
            nameFont.add(new Text(localHostName));

            Anchor a = new Anchor();
            a.add(nameFont);
            a.setTarget("_blank");
            a.setHypertextReference(linkPrefix + localHostName + ":" + port.toString());
            nameData.add(a);

			// get this host's default IP address so we can make a host name independant
			// link on this page
			String localIP = getLocalHostIpAddress();
            ApcFont ipFont = new ApcFont();
            ipFont.add(new Text(localIP + ":" + port.toString()));

            a = new Anchor();
            a.add(ipFont);
            a.setTarget("_blank");
            a.setHypertextReference(linkPrefix + localIP + ":" + port.toString());
            ipData.add(a);

            row.add(groupData);
            row.add(nameData);
            row.add(ipData);

            t.add(row);
       }

       p.writeHTML(page);
    }

    /**
     * Handles POST requests
     */
    protected void doPost(PageContext p) throws ServletException, IOException {

        // This should NEVER be called...
        throw new InternalError("POST is not supported");
    }

    public void setupLanguage(Locale loc) {

        String key = kResourceFile; 
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(kResourceFile, loc);

            key	= kHeaderId;
            theHeaderText		    = bundle.getString(key);
            key	= kSubHeaderId;
            theSubHeaderText	    = bundle.getString(key);
            key = kErrorId;
            theErrorText			= bundle.getString(key);
            key = kGroupHeaderId;
            theGroupHeaderText	    = bundle.getString(key);
            key = kNameHeaderId;
            theNameHeaderText	    = bundle.getString(key);
            key = kIpHeaderId;
            theIpHeaderText    		= bundle.getString(key);
            key = kTableHeaderId;
            theTableHeaderColor		= bundle.getString(key);
            key = kGroupTextId;
            theGroupText			= bundle.getString(key);
        } catch (MissingResourceException e) {
            M11Debug.log("Http cannot load a needed resource called: " + key);
            DEBUG.Log(this.getClass().getName(), "Malformed resource file", new StackTraceDebugModel(e));
        }
   }
}
