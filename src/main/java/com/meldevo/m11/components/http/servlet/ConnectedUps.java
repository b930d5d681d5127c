/*
 * Renders a localized HTML page listing the UPS devices connected to this card. doGet reads two
 * parallel vectors from the page context, one of host addresses and one of port numbers. It calls
 * setupLanguage to load the locale's strings into instance fields. It then builds a table: a
 * spacer row, a heading row, and one row per UPS whose second cell links to that UPS's web
 * address. If the address vector is absent, a standard problem report carrying the localized error
 * text is written instead, and POST requests are refused.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcFont;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.http.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.http.omaha.OmahaStdPages;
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
 *  Using I18N, displays a list of the UPS's
 *  connected to this NMC.
 */

public class ConnectedUps extends M11Servlet  {

    //
    //  Resource file name encoded in the code
    //
    final static private String  kResourceFile = "com.meldevo.m11.components.http.I18N.OmahaUI" ;

    //
    //  Resource file key strings
    //
    final static private String  kHeaderId = "ConnectedUps.Header" ;
    /**
     * Each key here is looked up in that bundle by setupLanguage; kTableHeaderId yields a color
     * value rather than display text.
     */
    final static private String  kSubHeaderId = "ConnectedUps.SubHeader" ;
    final static private String  kNoUpsId = "ConnectedUps.NoUps" ;
    final static private String  kNameHeadingId = "ConnectedUps.NameHeading" ;
    final static private String  kIPHeadingId = "ConnectedUps.IPHeading" ;
    final static private String  kErrorId = "ConnectedUps.Error" ;
    final static private String  kNameHeaderId = "ConnectedUps.NameHeader" ;
    final static private String  kIpHeaderId = "ConnectedUps.IpHeader" ;
    final static private String  kTableHeaderId = "ConnectedUps.TableHeader" ;

    /**
     * Instance state overwritten on every setupLanguage call, so a page uses whatever the most
     * recent call loaded; fields stay null until first loaded.
     */
    private String  theHeaderText ;
    private String  theSubHeaderText ;
    private String  theNoUpsText ;
    private String  theNameHeadingText ;
    private String  theIPHeadingText ;
    private String  theErrorText ;
    private String  theNameHeaderText ;
    private String  theIpHeaderText ;
    /**
     * A resource string applied as the background color of the column-heading row.
     */
    private String  theTableHeaderColor ;


   /**
    *  This method is called to initialize the servlet.
    */

   protected void init(
       PageContext    aPageContext
   ) throws ServletException {
   }


   /**
    *  This method is called to handle an HTTP GET request.
    */

   protected void doGet(
       PageContext    aPageContext
   ) throws ServletException, IOException {

    // The vectors are parallel: element i of the address vector pairs with element i of the port
    // vector. Only the address vector is null-checked, so whenever addresses exist the port vector
    // must also exist and be at least as long.
    Vector  hostAddressVector  = (Vector)aPageContext.get(IpAddress.kOid) ;
    Vector  hostPortNumberVector  = (Vector)aPageContext.get(DataRequestPort.kOid) ;

    if ( hostAddressVector != null ) {
        // Loads strings before any are used, so the header and labels follow the request's locale.
        setupLanguage(aPageContext.getLocale());

        ApcPage            thePage = new ApcPage();
        ApcSectionHeader   theHeader = new ApcSectionHeader(theHeaderText, theSubHeaderText);
        Table              theTable = new Table();
        theHeader.setHelpId("UpsModelName");
        thePage.add(theHeader);
        thePage.add(theTable);
        // A single-cell row holding a non-blank space, acting as a spacer above the column
        // headings.
        theTable.addRow(new TableRow(new TableData(new NonBlankSpace())));

        // These variables first build the heading row and are then reassigned for each UPS row in
        // the loop.
        TableRow    theRow = new TableRow();
        TableData   theCell1 = new TableData();
        TableData   theCell2 = new TableData();

        theTable.setWidth("100%");
        theTable.setCellPadding("0");
        theTable.setCellSpacing("0");

        theCell1.setAlignment("left");
        theCell1.setVerticalAlignment("top");
        theCell2.setAlignment("left");
        theCell2.setVerticalAlignment("top");

        theCell1.add(new ApcSectionLabel(theNameHeaderText));
        theCell2.add(new ApcSectionLabel(theIpHeaderText));

        theRow.setBackgroundColor(theTableHeaderColor);
        theRow.add(theCell1);
        theRow.add(theCell2);
        theTable.add(theRow);

        // With an empty address vector only the spacer and heading rows are emitted; no separate
        // "no UPS" message is shown.
        for (int ups=0; ups<hostAddressVector.size(); ups++) {
            theRow = new TableRow();
            theCell1 = new TableData();
            theCell2 = new TableData();

            theCell1.setAlignment("left");
            theCell1.setVerticalAlignment("top");
            theCell2.setAlignment("left");
            theCell2.setVerticalAlignment("top");

            // The casts require address elements to be InetAddress and port elements to be
            // Integer; anything else throws ClassCastException.
            InetAddress hostAddress = (InetAddress)hostAddressVector.elementAt(ups);
                Integer hostPort = (Integer)hostPortNumberVector.elementAt(ups);

            // getHostName may perform a reverse name lookup and returns the textual address when
            // no name is found.
            ApcStandardFont theApcStandardFont = new ApcStandardFont(hostAddress.getHostName());
            ApcFont theApcFont = new ApcFont();
            theApcFont.add(new Text(hostAddress.getHostAddress()));
            Anchor theLink = new Anchor();
            theLink.setTarget("_blank");
            theLink.setHypertextReference("http://"+hostAddress.getHostAddress()+":"+hostPort.toString());
            theLink.add(theApcFont);
                    theCell1.add(theApcStandardFont);
            theCell2.add(theLink);

            theRow.add(theCell1);
            theRow.add(theCell2);
            theTable.add(theRow);
        }

        aPageContext.writeHTML(thePage);
    } else {
        // Needed so theErrorText holds the current locale's wording rather than a previous
        // request's value or null.
        setupLanguage(aPageContext.getLocale());
        aPageContext.writeHTML(OmahaStdPages.GetProblemReport(theErrorText));
    }
   }


   /**
    *  This method is called to handle an HTTP POST request.
    */

   protected void doPost(
       PageContext    aPageContext
   ) throws ServletException, IOException {

       // InternalError is an unchecked Error, so it escapes without matching the declared
       // exceptions.
       throw new InternalError("POST is not supported");
   }


   /**
    * This method is called to get the locale specific string resources.
    */

    public void setupLanguage(Locale aCurrentLocale) {

    // Tracks the name currently being fetched so the catch block can report which lookup failed;
    // it starts as the bundle name because getBundle itself can throw.
    String  theResourceId = kResourceFile;

    try {
        ResourceBundle  theResourceBundle = ResourceBundle.getBundle(theResourceId,
                                                                             aCurrentLocale);

        // Keys are fetched in sequence; a missing key aborts the remaining lookups, leaving later
        // fields at their prior values.
        theResourceId = kHeaderId;
        theHeaderText = theResourceBundle.getString(theResourceId);

        theResourceId = kSubHeaderId;
        theSubHeaderText = theResourceBundle.getString(theResourceId);

        theResourceId = kNoUpsId;
        theNoUpsText = theResourceBundle.getString(theResourceId);

        theResourceId = kNameHeadingId;
        theNameHeadingText = theResourceBundle.getString(theResourceId);

        theResourceId = kIPHeadingId;
        theIPHeadingText = theResourceBundle.getString(theResourceId);

        theResourceId = kErrorId;
        theErrorText = theResourceBundle.getString(theResourceId);

        theResourceId = kNameHeaderId;
        theNameHeaderText = theResourceBundle.getString(theResourceId);

        theResourceId = kIpHeaderId;
        theIpHeaderText = theResourceBundle.getString(theResourceId);

            theResourceId = kTableHeaderId;
            theTableHeaderColor = theResourceBundle.getString(theResourceId);

    } catch (MissingResourceException theError) {
            // The failure is logged twice, by name here and with a stack trace below, then
            // swallowed, so doGet carries on with whatever strings were set.
            M11Debug.log("Http cannot load a needed resource called: "
                                + theResourceId);

            DEBUG.Log(this.getClass().getName(), "Malformed resource file", new StackTraceDebugModel(theError));
    }
 }
}
