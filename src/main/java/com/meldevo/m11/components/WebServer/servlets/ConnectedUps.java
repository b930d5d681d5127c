/*
 * Renders a table of the connected UPS units: one row per known IP address, showing the host name
 * and a link to that address on its data request port, opened in a new window. The address list
 * and port list are read from the context as two Vectors and paired by index. Labels and the
 * header row colour come from a resource bundle that setupLanguage loads for the request locale
 * into instance fields. When no address list is available an error page is written instead, and a
 * POST is rejected by throwing an error.
 */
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
import com.meldevo.m11.ds.powersource.communication.tcpip.DataRequestPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.IpAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * This page displays the connected UPSs with links to their web pages.
 */
public class ConnectedUps extends M11Servlet {
    /**
     * Bundle base name; the Id constants below are keys within it, read by setupLanguage in this
     * order.
     */
    private static final String kResourceFile		= "com.meldevo.m11.components.WebServer.I18n.WebServer";	
	private static final String kHeaderId			= "ConnectedUps.Header";
	private static final String kSubHeaderId		= "ConnectedUps.SubHeader";
	private static final String kNoUpsId			= "ConnectedUps.NoUps";
	private static final String kNameHeadingId		= "ConnectedUps.NameHeading";
	private static final String kIPHeadingId		= "ConnectedUps.IPHeading";
	private static final String kErrorId			= "ConnectedUps.Error";
	private static final String kNameHeaderId		= "ConnectedUps.NameHeader";
	private static final String kIpHeaderId			= "ConnectedUps.IpHeader";
	private static final String kTableHeaderId		= "ConnectedUps.TableHeader";

	/**
	 * Filled by setupLanguage; as instance fields, values from the last load stay in place until
	 * the next one.
	 */
	private String theHeaderText;
	private String theSubHeaderText;
	private String theNoUpsText;
	private String theNameHeadingText;
	private String theIPHeadingText;
	private String theErrorText;
	private String theNameHeaderText;
	private String theIpHeaderText;
	/**
	 * Holds a colour value read from the bundle, used as the header row background rather than as
	 * display text.
	 */
	private String theTableHeaderColor;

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

        Vector v = (Vector) p.get(IpAddress.kOid);
        // ports is read in step with v, so it must hold at least as many entries as v; the entry
        // at index i is the port for the address at index i.
        Vector ports = (Vector) p.get(DataRequestPort.kOid);

        // setupLanguage runs only on this branch, so the error page below uses theErrorText left
        // by an earlier load.
        if(v != null) {
            setupLanguage(p.getLocale());
            ApcPage page = new ApcPage(ServiceManager.getInstance());
            ApcSectionHeader pageHeader = new ApcSectionHeader(theHeaderText, theSubHeaderText);
            pageHeader.setHelpId(ApcHelp.UPS_CONFIGURATION);
            page.add(pageHeader);

			Table t = new Table();
            page.add(t);

            // A blank spacer row goes above the header row.
            t.addRow(new TableRow(new TableData(new NonBlankSpace())));

            TableRow hdrRow = new TableRow();
            TableData nameData = new TableData();
            TableData ipData = new TableData();

            t.setWidth("100%");
            t.setCellPadding("0");
            t.setCellSpacing("0");

            nameData.setAlignment("left");
            nameData.setVerticalAlignment("top");

            ipData.setAlignment("left");
            ipData.setVerticalAlignment("top");

            nameData.add(new ApcSectionLabel(theNameHeaderText));
            ipData.add(new ApcSectionLabel(theIpHeaderText));

            hdrRow.setBackgroundColor(theTableHeaderColor);
            hdrRow.add(nameData);
            hdrRow.add(ipData);

			t.add(hdrRow);

            for(int i = 0; i < v.size(); i++) {

                TableRow row = new TableRow();
                TableData nd = new TableData();
                TableData ipd = new TableData();

                nd.setAlignment("left");
                nd.setVerticalAlignment("top");

                ipd.setAlignment("left");
                ipd.setVerticalAlignment("top");

                InetAddress ia = (InetAddress) v.elementAt(i);
                Integer n = (Integer) ports.elementAt(i);

                // getHostName may perform a reverse name lookup and returns the address text when
                // no name is found.
                ApcStandardFont hostFont = new ApcStandardFont(ia.getHostName());

                ApcFont IPFontPair = new ApcFont();
                IPFontPair.add(new Text(ia.getHostAddress()));

                Anchor a = new Anchor();
                a.setTarget("_blank");
                a.setHypertextReference("http://"+ia.getHostAddress()+":"+n.toString());
                a.add(IPFontPair);

                nd.add(hostFont);
                ipd.add(a);

                row.add(nd);
                row.add(ipd);

                t.add(row);
            }

            p.writeHTML(page);
        } else {
            p.writeHTML(OmahaStdPages.getProblemReport(p, theErrorText, ServiceManager.getInstance()));
        }
    }

    /**
     * Handles POST requests
     */
    protected void doPost(PageContext p) throws ServletException, IOException {

        // This should NEVER be called...
        throw new InternalError("POST is not supported");
    }

    public void setupLanguage(Locale loc) {

        // key tracks the lookup in progress so the log names the bundle or key that failed;
        // strings read before the failure keep their new values and those after keep their earlier
        // ones.
        String key = kResourceFile; 
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(kResourceFile, loc);

            key	= kHeaderId;
            theHeaderText		    = bundle.getString(key);
            key	= kSubHeaderId;
            theSubHeaderText	    = bundle.getString(key);
            key	= kNoUpsId;
            theNoUpsText	        = bundle.getString(key);
            key	= kNameHeadingId;
            theNameHeadingText		= bundle.getString(key);
            key	= kIPHeadingId;
            theIPHeadingText	    = bundle.getString(key);
            key = kErrorId;
            theErrorText			= bundle.getString(key);
            key = kNameHeaderId;
            theNameHeaderText	    = bundle.getString(key);
            key = kIpHeaderId;
            theIpHeaderText	    	= bundle.getString(key);
            key = kTableHeaderId;
            theTableHeaderColor		= bundle.getString(key);
 
        } catch (MissingResourceException e) {
            M11Debug.log("Http cannot load a needed resource called: " + key);
            DEBUG.Log(this.getClass().getName(), "Malformed resource file", new StackTraceDebugModel(e));
        }
   }
}
