/*
 * Builds an HTML page that lists the UPS devices reached over TCP/IP, one table row per address,
 * showing the host name and a link made from the protocol, the address and the port. doGet reads
 * an address vector, a port vector and a protocol string from the page context. It calls
 * setupLanguage to fill the instance text fields for the request's locale, then builds an ApcPage
 * with a section header and the table. If the address vector is absent, it writes a problem report
 * with the localized error text instead. setupLanguage has to run before the page is built,
 * because the page reads the fields it sets.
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
import com.meldevo.m11.components.webserver.html.document.Link;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.pages.OmahaStdPages;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class ConnectedUps extends M11Servlet
{

  private static final long serialVersionUID = 8522477093419794408L;

  private static final Logger logger = Logger.getLogger( ConnectedUps.class );
  /**
   * Base name of the resource bundle; ResourceBundle picks the locale-specific variant from this
   * name.
   */
  private static final String kResourceFile = "com.meldevo.m11.components.WebServer.I18n.WebServer";

  /**
   * Bundle keys, read by setupLanguage in the order they are declared here.
   */
  private static final String kHeaderId = "ConnectedUps.Header";
  private static final String kSubHeaderId = "ConnectedUps.SubHeader";
  private static final String kNoUpsId = "ConnectedUps.NoUps";
  private static final String kNameHeadingId = "ConnectedUps.NameHeading";

  private static final String kIPHeadingId = "ConnectedUps.IPHeading";
  private static final String kErrorId = "ConnectedUps.Error";
  private static final String kNameHeaderId = "ConnectedUps.NameHeader";
  private static final String kIpHeaderId = "ConnectedUps.IpHeader";
  private static final String kTableHeaderId = "ConnectedUps.TableHeader";

  /**
   * These fields are refilled by setupLanguage on every request and live on the servlet instance
   * rather than per request.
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
   * Despite the text-like source, this bundle value is used as the background color of the heading
   * row.
   */
  private String theTableHeaderColor;

  
  @Override
  protected void init( PageContext context ) throws ServletException
  {
  }

  @Override
  protected void doGet( PageContext context ) throws ServletException, IOException
  {
    InetAddress address;
    Vector all_theAddresses;
    Vector all_thePorts;
    String protocolType;
    // The two vectors are read with the same index i, so the port at position i belongs to the
    // address at position i.
    all_theAddresses = (Vector) context.get( TCPIPCommunication.IpAddress.getObjectId() );
    all_thePorts = (Vector) context.get( TCPIPCommunication.DataRequestPort.getObjectId() );
    protocolType = (String) context.get( TCPIPCommunication.Protocol.getObjectId() ); 
    // Only the address vector decides between the table page and the error page.
    if(all_theAddresses!=null)
    {
      setupLanguage( context.getLocale() );
      ApcPage page = new ApcPage(services);

      Link link = new Link();
      link.setRelationship( "stylesheet" );
      link.setHypertextReference( "styles/apc.css" );
      link.setMIMEType( "text/css" );
      page.addToHeader( link );

      // Header...
      ApcSectionHeader section_header = new ApcSectionHeader( this.theHeaderText, this.theSubHeaderText );
      section_header.setHelpId( ApcHelp.UPS_CONFIGURATION );
      page.add( section_header );

      // Table of Connected UPS
      Table ups_tables = new Table();
      page.add( ups_tables );
      // A single-cell spacer row sits above the heading row.
      ups_tables.addRow( new TableRow( new TableData( new NonBlankSpace() ) ) );

      TableRow row = new TableRow();
      TableData nameHead = new TableData();
      TableData ipHead = new TableData();
      ups_tables.setWidth( "100%" );
      ups_tables.setCellPadding( "0" );
      ups_tables.setCellSpacing( "0" );

      nameHead.setAlignment( "left" );
      nameHead.setVerticalAlignment( "top" );
      ipHead.setAlignment( "left" );
      ipHead.setVerticalAlignment( "top" );
      nameHead.add( new ApcSectionLabel( theNameHeaderText ) );
      ipHead.add( new ApcSectionLabel( theIpHeaderText ) );
      row.setBackgroundColor( theTableHeaderColor );
      row.add( nameHead );
      row.add( ipHead );
      ups_tables.add( row );

      
      // An empty address vector still produces a page, holding only the spacer and heading rows.
      for(int i = 0 ; i < all_theAddresses.size() ;i++)
      {
        row = new TableRow();
        TableData nameData = new TableData();
        TableData ipData = new TableData();

        nameData.setAlignment( "left" );
        nameData.setVerticalAlignment( "top" );

        ipData.setAlignment( "left" );
        ipData.setVerticalAlignment( "top" );

        address = (InetAddress) all_theAddresses.elementAt( i );
        Integer port = (Integer) all_thePorts.elementAt( i );
        // getHostName may perform a reverse lookup, and it returns the textual address when the
        // name cannot be resolved.
        ApcStandardFont verdanaFont = new ApcStandardFont( address.getHostName() );
        ApcFont courierFont = new ApcFont();
        courierFont.add( new Text( address.getHostAddress() ) );

        Anchor anchor = new Anchor();
        anchor.setTarget( "_blank" );
        anchor.setHypertextReference( protocolType + "://" + address.getHostAddress() +":"+port.toString() );
        anchor.add( courierFont );
        nameData.add( verdanaFont );
        ipData.add( anchor );

        row.add( nameData );
        row.add( ipData );
        ups_tables.add( row );      
      }

      context.writeHTML( page );
    }
    else
    {
      // The error branch also loads the language first, so that theErrorText is filled before the
      // report is built.
      setupLanguage( context.getLocale() );
      context.writeHTML( OmahaStdPages.getProblemReport( context, theErrorText, services ) );
    }
  }
  
  
  
  @Override
  protected void doPost( PageContext context ) throws ServletException, IOException
  {
    // POST is refused by throwing an Error rather than an exception, so any caller catching
    // Exception will not see it.
    throw new InternalError( "POST is not supported" );
  }

  public void setupLanguage(Locale theLocale)
  {
    // key always holds the last name tried, so the log names the one that failed. It starts as the
    // bundle name, so a missing bundle is reported the same way.
    String key = kResourceFile;
    try
    {
      ResourceBundle  rb = ResourceBundle.getBundle( key, theLocale );
      key = kHeaderId;
      theHeaderText = rb.getString( key );
      key = kSubHeaderId;
      theSubHeaderText = rb.getString( key );
      key = kNoUpsId;
      theNoUpsText = rb.getString( key );
      key = kNameHeadingId;
      theNameHeadingText = rb.getString( key );
      key = kIPHeadingId;
      theIPHeadingText = rb.getString( key );
      key = kErrorId;
      theErrorText = rb.getString( key );
      key = kNameHeaderId;
      theNameHeaderText = rb.getString( key );
      key = kIpHeaderId;
      theIpHeaderText = rb.getString( key );
      key = kTableHeaderId;
      theTableHeaderColor = rb.getString( key );
    }
    catch(MissingResourceException e)
    {
      // After a failure, the fields after the failing key keep their earlier values (null on the
      // first call), and doGet still goes on to build the page with them.
      logger.error( "Http cannot load a needed resource called: " + key, e );
    }
  }
}
