/*
 * Serves a read-only page that lists the devices returned for ListOfDevices as a table of host
 * names and IP addresses. Each address links to that machine's web interface on port 3052. doGet
 * loads localized texts first, then builds the page only when the device Vector is present.
 * Otherwise it writes a problem report with the localized error text. POST is rejected by throwing
 * InternalError.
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
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.powersource.dependentDevices.ListOfDevices;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

public class ConnectedServers extends M11Servlet
{
    private static final int kDefaultWebUIPort = 3052;
    private static final String kResourceFile = "com.meldevo.m11.components.WebServer.I18n.WebServer";
    private static final String kHeaderId = "ConnectedServer.Header";
    private static final String kSubHeaderId = "ConnectedServer.SubHeader";
    private static final String kNoServersId = "ConnectedServer.NoServers";
    private static final String kNameHeadingId = "ConnectedServer.NameHeading";
    private static final String kIPHeadingId = "ConnectedServer.IPHeading";
    private static final String kErrorId = "ConnectedServer.Error";
    private static final String kNameHeaderId =  "ConnectedServer.NameHeader";
    private static final String kIpHeaderId =  "ConnectedServer.IpHeader";
    /**
     * Its bundle value is used as the background color of the header row, not as display text.
     */
    private static final String kTableHeaderId =  "ConnectedServer.TableHeader";
    /**
     * Instance fields shared by all requests; each doGet reloads them for the request's locale
     * before building the page.
     */
    private String 	 theHeaderText;
    private String 	 theSubHeaderText;
    private String 	 theNoServersText;
    private String 	 theNameHeadingText;
    private String 	 theIPHeadingText;
    private String 	 theErrorText;
    private String 	 theNameHeaderText;
    private String 	 theIpHeaderText;
    private String 	 theTableHeaderColor;


    protected void init( PageContext pageContext )
        throws ServletException
    {
    }

    protected void doGet( PageContext pageContext )
        throws ServletException, IOException
    {
        setupLanguage( pageContext.getLocale() );

        // Read as a Vector of InetAddress; null sends the request to the error page instead.
        Vector theGateways = (Vector)pageContext.get( ListOfDevices.kOid );

        if( theGateways != null )
        {
            ApcPage page = new ApcPage(ServiceManager.getInstance());

              // Get the page heading
            ApcSectionHeader header = new ApcSectionHeader( theHeaderText, theSubHeaderText );
            header.setHelpId( ApcHelp.POWECHUTE_AGENTS );
            page.add( header );

            // Get the section to document the servers
            Table   theTable = new Table();

	        page.add( theTable );

            // A blank row placed above the column titles.
            TableRow    theNullRow = new TableRow((new TableData(new NonBlankSpace())));
            theTable.addRow( theNullRow );

            TableRow    theRow = new TableRow();
            TableData   theName = new TableData();
            TableData   theIP   = new TableData();

            theTable.setWidth("100%");
            theTable.setCellPadding("0");
            theTable.setCellSpacing("0");
            theName.setAlignment("left");
            theName.setVerticalAlignment("top");
            theIP.setAlignment("left");
            theIP.setVerticalAlignment("top");

            ApcSectionLabel theNameLabel = new ApcSectionLabel(theNameHeaderText);
            ApcSectionLabel theIpLabel = new ApcSectionLabel(theIpHeaderText);

            theName.add(theNameLabel);
            theIP.add(theIpLabel);

            // The header row takes its color from the bundle entry loaded into
            // theTableHeaderColor.
            theRow.setBackgroundColor(theTableHeaderColor);

            theRow.add(theName);
            theRow.add(theIP);
            theTable.add(theRow);

            // One row per device; an empty Vector yields a table with only the blank and header
            // rows.
            for( int i = 0; i < theGateways.size(); i ++ )
            {
                theRow = new TableRow();
                theName = new TableData();
                theIP   = new TableData();

                theName.setAlignment("left");
                theName.setVerticalAlignment("top");
                theIP.setAlignment("left");
                theIP.setVerticalAlignment("top");

                InetAddress theAddress = (InetAddress)theGateways.elementAt(i);

                // getHostName may perform a reverse lookup and returns the textual IP when no name
                // resolves.
                ApcStandardFont theAddressFont = new ApcStandardFont(theAddress.getHostName());
                ApcFont theIPFont = new ApcFont();
                theIPFont.add(new Text(theAddress.getHostAddress()));

                Anchor theAnchor = new Anchor();
                theAnchor.setTarget("_blank");
                theAnchor.setHypertextReference("http://" + theAddress.getHostAddress() + ":" + kDefaultWebUIPort);
                theAnchor.add(theIPFont);

                theName.add(theAddressFont);
                theIP.add(theAnchor);

                theRow.add(theName);
                theRow.add(theIP);
                theTable.add(theRow);
            }

            // Write out the page
            pageContext.writeHTML( page );
        }
        else
        {
            // Write out an error page
            pageContext.writeHTML( OmahaStdPages.getProblemReport(pageContext, theErrorText, ServiceManager.getInstance()));
        }
    }

    protected void doPost( PageContext pageContext )
        throws ServletException, IOException
    {
        // Only GET is supported; a POST ends in an InternalError rather than a page.
        throw new InternalError( "POST is not supported" );
    }

    /**
     * key tracks the current lookup so the trace names the missing entry. A
     * MissingResourceException leaves that text and the remaining ones at their previous values,
     * which are null on the first call.
     */
    public void setupLanguage( Locale locale )
    {
        String	key = kResourceFile;
        ResourceBundle	theResourceBundle;

        try
        {
            theResourceBundle = ResourceBundle.getBundle( key, locale );

            key = kHeaderId;
            theHeaderText 			  = theResourceBundle.getString( key );
            key = kSubHeaderId;
            theSubHeaderText 			= theResourceBundle.getString( key );
            key = kNoServersId;
            theNoServersText 		 = theResourceBundle.getString( key );
            key = kNameHeadingId;
            theNameHeadingText 		 = theResourceBundle.getString( key );
            key = kIPHeadingId;
            theIPHeadingText 		 = theResourceBundle.getString( key );
            key = kErrorId;
            theErrorText 		     = theResourceBundle.getString( key );
            key = kNameHeaderId;
            theNameHeaderText 		 = theResourceBundle.getString( key );
            key = kIpHeaderId;
            theIpHeaderText 		 = theResourceBundle.getString( key );
            key = kTableHeaderId;
            theTableHeaderColor 		 = theResourceBundle.getString( key );
        }
        catch( MissingResourceException	theException )
        {
            DEBUG.Trace( "Http cannot load a needed resource called: " + key );
            DEBUG.Log( getClass().getName(), "Malformed resource file", new StackTraceDebugModel( theException ) );
        }
    }

}
