/*
 * Builds the HTML navigation menu frame for the device's web interface. Each GET or POST reads the
 * communication type and status and checks whether an environment card is present. It then builds
 * a new menu tree whose entries depend on those values, and writes it inside a fixed table layout.
 * Each submenu entry carries a JavaScript action that loads a page into the "content" frame, with
 * the session key and ID added as a query parameter. The status, type and card flags are kept in
 * instance fields between requests, so a change is only seen by comparing against the previous
 * request.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.servlet.apcmenu.ApcMainMenu;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcMainMenuItem;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcMenuSeparator;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcSubMenuItem;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApcMenuServlet extends M11Servlet
{
  /**
   * Cleared in doGet whenever the communication status, communication type or card presence
   * changes, or while no real model name has been obtained.
   */
  private Hashtable theLocalizedMenus = new Hashtable();

  private static final String kUPSName                      = "UPS.Name";
  private static final String kUPSSimpleName                = "UPS.SimpleName";
  private static final String kUPSStatus                    = "UPS.Status";
  private static final String kUPSConfigure                 = "UPS.Configure";
  private static final String kUPSDiagnostics               = "UPS.Diagnostics";
  private static final String kUPSAbout                     = "UPS.About";

  private static final String kMUPSMenuName                 = "MUPS.MenuName";
  private static final String kMUPSStatus                   = "MUPS.Status";
  private static final String kMUPSProbeSettings            = "MUPS.ProbeSettings";
  private static final String kMUPSContactSettings          = "MUPS.ContactSettings";

  private static final String kEventsMenuName               = "Events.MenuName";
  private static final String kEventsLogs                   = "Events.Logs";
  private static final String kEventsActions                = "Events.Actions";
  private static final String kEventsRecipients             = "Events.Recipients";
  private static final String kEventsConfigure              = "Events.Configure";

  private static final String kDataLogMenuName              = "DataLog.MenuName";
  private static final String kDataLogViewLog               = "DataLog.ViewLog";
  private static final String kDataLogConfigure             = "DataLog.ConfigureLog";

  private static final String kSystemMenuName               = "ProtectedSystem.MenuName";
  private static final String kPSShutdownSettings           = "ProtectedSystem.ShutdownSettings";
  private static final String kPSSystemSettings             = "ProtectedSystem.SystemSettings";
  private static final String kPSShutdownNow                = "ProtectedSystem.ShutdownNow";
  private static final String kPSAbout                      = "ProtectedSystem.About";

  private static final String kHelpMenuName                 = "Help.MenuName";
  private static final String kHelpContents                 = "Help.Contents";
  private static final String kHelpAssistantOnline          = "Help.AssistantOnline";
  private static final String kHelpAbout                    = "Help.About";

  private static final String kCharSet                      = "CharacterSet";
  
  // Resource file name information
  private final String theResourceFile  = "com.meldevo.m11.components.http.servlet.I18N.ApcMenuServlet";
  /**
   * Every key looked up through LocaleData.getProperty in this class, returned by getResourceKeys;
   * a key used in the menu but missing here would have no matching entry among the keys this
   * servlet reports.
   */
  private static final String[] theResourceKeys = { kUPSName, kUPSStatus, kUPSConfigure, kUPSDiagnostics,
                                                          kUPSSimpleName, kUPSAbout, kMUPSMenuName, kMUPSStatus,
                                                          kMUPSProbeSettings, kMUPSContactSettings, kEventsMenuName,
                                                          kEventsLogs, kEventsActions, kEventsRecipients,
                                                          kEventsConfigure, kDataLogMenuName, kDataLogViewLog,
                                                          kDataLogConfigure, kSystemMenuName, kPSShutdownSettings,
                                                          kPSSystemSettings, kPSShutdownNow, kPSAbout,
                                                          kHelpMenuName, kHelpContents, kHelpAssistantOnline,
                                                          kHelpAbout, kCharSet };
  /**
   * Passed as the first argument to every ApcSubMenuItem, so all submenu entries refer back to
   * this servlet's path.
   */
  private static final String kServletPath               = "/MenuServlet";
  
  // true once the UPS model name has been retrieved; until then
  // a generic name from the resources is used.
  private boolean theUpsModelNameRetrievedFlag = false;

  // if we've determined that an environment card exists
  // then publish its menu.
  private boolean theEnvironmentCardAvailabilityFlag = false;
  
  /**
   * Starts at 2 rather than 1, so the first request that reads a status of 1 counts as a change.
   * Until then makeUpsMenu builds the reduced, status-only UPS menu.
   */
  private int theCommunicationStatus = 2;
  /**
   * Defaults to 0, the same value getCommunicationType returns when no type is available. 0 is
   * neither 1 nor 3, so it selects the reduced menus.
   */
  private int theCommunicationType = 0;

  public ApcMenuServlet()
  {
    super();
    setServletSecurityType( 1 );
  }

  protected void doGet( HttpServletRequest Request, HttpServletResponse Response,
                        Hashtable FormSubmission, LocaleData theLocaleData )
  throws ServletException, IOException
  {
    // clear the menu cache if the communication state or the environment
    // card availability has changed, or the model name wasn't retrieved yet.
    theCommunicationType = getCommunicationType();
    // Both checks are stored in locals before the if so that each one runs and records its new
    // value. Put directly into the condition with ||, a change reported by changeInCommState would
    // skip changeInEnvCardAvailability and leave the card flag stale. The communication type has
    // to be refreshed before this point because the menu-building methods branch on
    // theCommunicationType.
    boolean changeInCommState = changeInCommState();
    boolean changeInEnvCardAvailability = changeInEnvCardAvailability();
    if ( changeInCommState || changeInEnvCardAvailability || !theUpsModelNameRetrievedFlag)
    {
      // flush the menu cache.
      theLocalizedMenus.clear();
    }
    
    // A missing CharacterSet resource falls back to windows-1252, both for the writer encoding and
    // for the meta tag below. The bytes sent therefore always match the charset the page declares.
    String charSet = theLocaleData.getProperty( kCharSet );
    PrintWriter out = new PrintWriter( new OutputStreamWriter( Response.getOutputStream(),
                                                               null != charSet ? charSet : "windows-1252" ) );
    // The lang attribute comes from the locale's toString form, so a locale with a country gives a
    // value such as en_US.
    out.print( "<html lang=\"" );
    out.print( theLocaleData.getLocale().toString() );
    out.println( "\">" );
    out.println( "<head>" );
    if( null != charSet )
    {
      out.println( new StringBuffer().append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" )
                     .append( charSet )
                     .append( "\">" ).toString() );
    } else
    {
      // no character set in the resources, so fall back to windows-1252
      out.println( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">" );
    } // end if null != charSet

    out.println( "  <link rel=\"stylesheet\" type=\"text/css\" href=\"/styles/apc.css\">" );
    out.println( "</head>" );
    out.println( "<body bgcolor=\"#FFFFFF\" link=\"#FFFFFF\" vlink=\"#FFFFFF\" alink=\"#FFFFFF\">" );
    // The value is looked up using the current session ID and printed as-is, before the layout
    // table starts.
    out.println( (String) get( SecurePageHeader.kOid, getSessionID() ) ); // Stick in our OID-based session ID invisibly into our HTML.
    out.println( "<table bgColor=\"#003366\" border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\" height=\"100%\">" );
    out.println( "  <tr>" );
    out.println( "    <td valign=\"top\">" );
    out.println( "    <table bgcolor=\"#003366\" border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\">" );
    out.println( "      <tr>" );
    out.println( "        <td width=\"16\" height=\"15\" valign=\"top\"><img src=\"/images/cornuplft.gif\" width=\"15\" height=\"13\"></td>" );
    out.println( "        <td width=\"100%\" height=\"15\" ><img src=\"/images/invis.gif\"></td>" );
    out.println( "        <td width=\"16\" height=\"15\" valign=\"top\"><img src=\"/images/cornuprt.gif\" width=\"15\" height=\"13\"></td>" );
    out.println( "      </tr>" );
    out.println( "    </table>" );
    out.println( "    </td>" );
    out.println( "  </tr>" );
    out.println( "  <tr valign=\"top\">" );
    out.println( "    <td width=\"100%\" valign=\"top\">" );
    out.println( "    <table bgcolor=\"#003366\" border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\">" );
    out.println( "      <tr>" );
    out.println( "        <td valign=\"top\" align=\"center\">" );
    out.println( "        <table border=\"0\" cellspacing=\"0\" cellpadding=\"3\">" );
    out.println( "          <tr>" );
    out.println( "            <td width=\"100%\"><img src=\"/images/pcmgr.gif\"></td>" );
    out.println( "          </tr>" );
    out.println( "          <tr>" );
    out.println( "            <td height=\"10\"></td>" );
    out.println( "          </tr>" );
    out.println( "          <tr>" );
    out.print  ( "            <td width=\"100%\" align=\"center\" class=\"APCHostName\">" );
    // The server name comes from the request and is escaped before it is written into the cell. A
    // name containing < or " therefore cannot close the tag or inject markup.
    out.print( escapeHtml( Request.getServerName() ) );
    out.println( "</td>" );
    out.println( "          </tr>" );
    out.println( "          <tr>" );
    out.println( "            <td height=\"10\"></td>" );
    out.println( "          </tr>" );
    out.println( "        </table>" );
    out.println( "        </td>" );
    out.println( "      </tr>" );
    out.println( "      <tr>" );
    out.println( "        <td width=\"100%\" valign=\"top\">" );
    out.println( "        <table border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\">" );
    // A fresh tree is built for every request, so the menu always reflects the state fields
    // updated at the start of doGet. Its rows are written inside the table opened just above, with
    // the form submission passed through to the rendering.
    getMenu( theLocaleData ).toHtml( out, FormSubmission );
    out.println( "        </table>" );
    out.println( "        </td>" );
    out.println( "      </tr>" );
    out.println( "    </table>" );
    out.println( "    </td>" );
    out.println( "  </tr>" );
    out.println( "  <tr>" );
    out.println( "    <td bgColor=\"#003366\"><img src=\"/images/invis.gif\"></td>" );
    out.println( "  </tr>" );
    out.println( "  <tr>" );
    out.println( "    <td valign=\"bottom\">" );
    out.println( "    <table bgcolor=\"#003366\" border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\">" );
    out.println( "      <tr>" );
    out.println( "        <td VALIGN=BOTTOM HEIGHT=\"13\" WIDTH=\"16\"><img src=\"/images/cornlwrlft.gif\" width=\"15\" height=\"13\"></td>" );
    out.println( "        <td width=\"100%\"><img src=\"/images/invis.gif\"></td>" );
    out.println( "        <td valign=bottom height=\"13\" align=\"right\"><img src=\"/images/cornlwrrt.gif\" width=\"15\" height=\"13\"></td>" );
    out.println( "      </tr>" );
    out.println( "    </table>" );
    out.println( "    </td>" );
    out.println( "  </tr>" );
    out.println( "</table>" );
    out.println( "</body>" );
    out.println( "</html>" );
    // Closing the PrintWriter flushes its buffer to the response stream; without it, buffered
    // output could be lost.
    out.close();
  }  //  doGet()

  protected void doPost( HttpServletRequest Request, HttpServletResponse Response,
                         Hashtable theFormSubmission, LocaleData theLocaleData )
  throws ServletException, IOException
  {
    // POST is handled exactly like GET; the form submission is only passed on to menu rendering.
    doGet( Request, Response, theFormSubmission, theLocaleData );
  } // doPost()

  protected String[] getResourceKeys()
  {
    return ApcMenuServlet.theResourceKeys;
  } // getResourceKeys()

  /**
   * Returns "" for null. Each character is handled once, so an existing entity cannot be escaped
   * twice. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
   */
  private static String escapeHtml( String text )
  {
    // A null server name yields an empty cell rather than a NullPointerException.
    if( null == text )
    {
      return "";
    }
    // Sized to the input length as a starting capacity; each escape adds between 3 and 5
    // characters, and the buffer grows as needed.
    StringBuffer escaped = new StringBuffer( text.length() );
    for( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      switch( c )
      {
        case '<':  escaped.append( "&lt;" );   break;
        case '>':  escaped.append( "&gt;" );   break;
        case '&':  escaped.append( "&amp;" );  break;
        case '"':  escaped.append( "&quot;" ); break;
        // The single quote uses the numeric reference &#39; instead of a named entity.
        case '\'': escaped.append( "&#39;" );  break;
        // Any other character, including non-ASCII, is copied unchanged; the output writer's
        // charset handles its encoding.
        default:   escaped.append( c );
      }
    }
    return escaped.toString();
  } // escapeHtml()

  protected String getResourceFilename()
  {
    return theResourceFile;
  } // getResourceFilename()
  
  /**
   * builds a fresh menu tree for the given locale.
   *
   * @return the menu tree.
   */
  private ApcMainMenu getMenu( LocaleData localeData)
  {

    // Each call returns a newly built tree from makeNewMenu.
    ApcMainMenu menu = null;
    
    menu = makeNewMenu( localeData );

    return menu;
  }  //  getMenu()
  
  
  private ApcMainMenu makeNewMenu( LocaleData localeData )
  {
    // The session parameter has the form key=id. For example, a key of sid and a session ID of 7
    // give sid=7, so an action reads parent.content.location="/status?sid=7";.
    String oidKey = (String) get( AuthenticationFieldName.kOid );
    String session = new StringBuffer().append( oidKey ).append( "=" ).append( getSessionID() ).toString();
    // The main menu's own action loads the /original page with the same session parameter.
    ApcMainMenu menu = new ApcMainMenu( new StringBuffer().append( "parent.content.location=\"/original?" ).append( session ).append( "\";" ).toString() );

    // put on an empty menu separator so all of the rest of 
    // these menu head items are indented.
    ApcMenuSeparator sep1 = new ApcMenuSeparator();
    // The leading separator comes before the UPS head item so all later head items are indented.
    menu.addMenuItem(sep1);

    // add the UPS menu and, if present, the environment card menu.
    makeUpsMenu(menu, localeData, session);
    // Must run after makeUpsMenu so that the environment card entry, when present, appears
    // directly below the UPS entry.
    makeEnvironmentCardMenu(menu, localeData, session);
    
    // now create the seperator.
    ApcMenuSeparator sep = new ApcMenuSeparator();
    menu.addMenuItem(sep);
    
    // Create the Events menu head and its sub-menus
    
    ApcMainMenuItem subMenuOne = new ApcMainMenuItem( localeData.getProperty( kEventsMenuName ), null );
    
    // Each submenu entry is built the same way: servlet path, localized label, and a script that
    // sets the content frame location to a page with the session parameter.
    ApcSubMenuItem eventsLogs = new ApcSubMenuItem( kServletPath, localeData.getProperty( kEventsLogs ),
    new StringBuffer().append("parent.content.location=\"/eventlogview?" ).append( session ).append( "\";" ).toString() );
    subMenuOne.addMenuItem( eventsLogs );

    ApcSubMenuItem eventsActions = new ApcSubMenuItem( kServletPath, localeData.getProperty( kEventsActions ),
    new StringBuffer().append("parent.content.location=\"/eventsactions?" ).append( session ).append( "\";" ).toString() );
    subMenuOne.addMenuItem( eventsActions );
    
    ApcSubMenuItem eventsRecipients = new ApcSubMenuItem( kServletPath, localeData.getProperty( kEventsRecipients ),
    new StringBuffer().append("parent.content.location=\"/eventsrecipients?" ).append( session ).append( "\";" ).toString() );
    subMenuOne.addMenuItem( eventsRecipients );

    ApcSubMenuItem eventsConfigure = new ApcSubMenuItem( kServletPath, localeData.getProperty( kEventsConfigure ),
    new StringBuffer().append("parent.content.location=\"/eventlogconfigure?" ).append( session ).append( "\";" ).toString() );
    subMenuOne.addMenuItem( eventsConfigure );
    
    // The Events head is added unconditionally, whatever the communication state.
    menu.addMenuItem( subMenuOne );
    
    // the data log menu is only offered for communication types 1 and 3.
    if( 1 == theCommunicationType ||
        3 == theCommunicationType)
    {
      
      // The head item and both its entries exist only for communication types 1 and 3. With the
      // default type 0, the Data Log head is omitted.
      ApcMainMenuItem subMenuTwo = new ApcMainMenuItem( localeData.getProperty( kDataLogMenuName ), null );
      ApcSubMenuItem dataLogViewLog = new ApcSubMenuItem( kServletPath, localeData.getProperty( kDataLogViewLog ),
      new StringBuffer().append("parent.content.location=\"/datalogview?" ).append( session ).append( "\";" ).toString() );
      subMenuTwo.addMenuItem( dataLogViewLog );
      
      ApcSubMenuItem dataLogConfigure = new ApcSubMenuItem( kServletPath, localeData.getProperty( kDataLogConfigure ),
      new StringBuffer().append("parent.content.location=\"/datalogconfigure?" ).append( session ).append( "\";" ).toString() );
      subMenuTwo.addMenuItem( dataLogConfigure );
      
      menu.addMenuItem( subMenuTwo );
    } // end if 1 == theCommunicationType || 3 == theCommunicationType
    // This separator is added whether or not the Data Log block ran, so the system menu is always
    // preceded by one separator.
    ApcMenuSeparator sep2 = new ApcMenuSeparator();
    menu.addMenuItem(sep2);
    
    ApcMainMenuItem subMenuThree = new ApcMainMenuItem( localeData.getProperty( kSystemMenuName ), null );
    
    // The Shutdown Settings label stays the same, but the target page differs. Types 1 and 3 get
    // /psshutdownsettings; any other type, such as the default 0, gets /simpleshutdownsettings.
    if( 1 != theCommunicationType &&
        3 != theCommunicationType)
    {
      ApcSubMenuItem psShutdownSettings = new ApcSubMenuItem( kServletPath, localeData.getProperty( kPSShutdownSettings ),
      new StringBuffer().append("parent.content.location=\"/simpleshutdownsettings?" ).append( session ).append( "\";" ).toString() );
      subMenuThree.addMenuItem( psShutdownSettings );
    } else
    {
      ApcSubMenuItem psShutdownSettings = new ApcSubMenuItem( kServletPath, localeData.getProperty( kPSShutdownSettings ),
      new StringBuffer().append("parent.content.location=\"/psshutdownsettings?" ).append( session ).append( "\";" ).toString() );
      subMenuThree.addMenuItem( psShutdownSettings );
    } // end if 1 != theCommunicationType && 3 != theCommunicationType
    
    // System Settings, Shutdown Now and About are added for every communication type.
    ApcSubMenuItem psSystemSettings = new ApcSubMenuItem( kServletPath, localeData.getProperty( kPSSystemSettings ),
    new StringBuffer().append("parent.content.location=\"/pssystemsettings?" ).append( session ).append( "\";" ).toString() );
    subMenuThree.addMenuItem( psSystemSettings );
    
    ApcSubMenuItem psShutdownNow = new ApcSubMenuItem( kServletPath, localeData.getProperty( kPSShutdownNow ),
    new StringBuffer().append("parent.content.location=\"/psshutdownnow?" ).append( session ).append( "\";" ).toString() );
    subMenuThree.addMenuItem( psShutdownNow );
    
    ApcSubMenuItem psAbout = new ApcSubMenuItem( kServletPath, localeData.getProperty( kPSAbout ),
    new StringBuffer().append("parent.content.location=\"/psabout?" ).append( session ).append( "\";" ).toString() );
    subMenuThree.addMenuItem( psAbout );
    
    menu.addMenuItem( subMenuThree );
    
    // Create the "Help" menu head
    ApcMenuSeparator sep3 = new ApcMenuSeparator();
    menu.addMenuItem(sep3);
    
    ApcMainMenuItem subMenuFour = new ApcMainMenuItem( localeData.getProperty( kHelpMenuName ), null );
    
    // Unlike the other entries, this action carries a fixed page parameter and no session
    // parameter.
    ApcSubMenuItem helpContents = new ApcSubMenuItem( kServletPath, localeData.getProperty( kHelpContents ),
    "parent.content.location=\"/contexthelp?page=helpContents.htm\";" );
    subMenuFour.addMenuItem( helpContents );
    
    ApcSubMenuItem helpAbout = new ApcSubMenuItem( kServletPath, localeData.getProperty( kHelpAbout ),
    new StringBuffer().append("parent.content.location=\"/helpabout?" ).append( session ).append( "\";" ).toString() );
    subMenuFour.addMenuItem( helpAbout );

    // Help is always the last head item, after its own separator.
    menu.addMenuItem( subMenuFour );
    
    return menu;
  } // makeNewMenu()
 
  private String getUpsModelName( LocaleData localeData )
  {
    // Result and flag depend on the communication type: types 1 and 3 read the model name, and
    // other types use the localized simple name.
    String upsModelName = null;
    String key = null;
    
    // Get UPS Model Name
    if( 1 == theCommunicationType ||
        3 == theCommunicationType)
    {
      key = ModelName.kOid;
      // Types 1 and 3 read the model name from the value stored under ModelName.kOid, which can be
      // null if no name is available yet.
      upsModelName = (String) get( key );
    } else
    {
      key = kUPSSimpleName;
      // Other communication types use a localized simple name from the resources instead of asking
      // the device.
      upsModelName = localeData.getProperty( key );
    }
    
    // On null, the generic localized UPS name is returned and the flag is cleared, so the next
    // doGet clears the stored menus again. A non-null name sets the flag and stops that repeated
    // clearing.
    if ( null == upsModelName )
    {
      upsModelName = localeData.getProperty( kUPSName );
      theUpsModelNameRetrievedFlag = false;
    } else
    {
      theUpsModelNameRetrievedFlag = true;
    }
    return upsModelName;
  }
  
  private void makeUpsMenu( ApcMainMenu menu, LocaleData localeData, String session )
  {
    // Assigned in both branches of the status check, so it is never null when added to the menu.
    ApcMainMenuItem upsMenuHeadItem;

    String upsModelName = null;
    
       // Create the ups menu items.
    if( 1 == theCommunicationStatus )
    {
      upsModelName = getUpsModelName(localeData);
      
      // Create a menu item contains the UPS Name
      upsMenuHeadItem = new ApcMainMenuItem( upsModelName, null );
      
      if( 1 == theCommunicationType ||
          3 == theCommunicationType)
      {
        // With status 1 and type 1 or 3, the UPS head gets four entries: Status, Configure,
        // Diagnostics and About.
        ApcSubMenuItem upsStatus = new ApcSubMenuItem( kServletPath, localeData.getProperty( kUPSStatus ),
        new StringBuffer().append("parent.content.location=\"/status?" ).append( session ).append( "\";" ).toString() );
        upsMenuHeadItem.addMenuItem( upsStatus );
        
        ApcSubMenuItem upsConfigure = new ApcSubMenuItem( kServletPath, localeData.getProperty( kUPSConfigure ),
        new StringBuffer().append("parent.content.location=\"/configure?" ).append( session ).append( "\";" ).toString() );
        upsMenuHeadItem.addMenuItem( upsConfigure );
        
        ApcSubMenuItem upsDiagnostics = new ApcSubMenuItem( kServletPath, localeData.getProperty( kUPSDiagnostics ),
        new StringBuffer().append("parent.content.location=\"/diagnostics?" ).append( session ).append( "\";" ).toString() );
        upsMenuHeadItem.addMenuItem( upsDiagnostics );
        
        ApcSubMenuItem upsAbout = new ApcSubMenuItem( kServletPath, localeData.getProperty( kUPSAbout ),
        new StringBuffer().append("parent.content.location=\"/aboutups?" ).append( session ).append( "\";" ).toString() );
        upsMenuHeadItem.addMenuItem( upsAbout );
      } else // any other communication type only gets the status page
      {
        // Here the Status entry points to /original instead of /status, the same page as the main
        // menu action.
        ApcSubMenuItem upsStatus = new ApcSubMenuItem( kServletPath, localeData.getProperty( kUPSStatus ),
        new StringBuffer().append("parent.content.location=\"/original?" ).append( session ).append( "\";" ).toString() );
        upsMenuHeadItem.addMenuItem( upsStatus );
      } // end if 1 == theCommunicationType || 3 == theCommunicationType
    } else // there is NOT normal communcations
    {
      // Without normal communication the generic resource name is used and the device is not asked
      // for a model name.
      upsModelName = localeData.getProperty(kUPSName);
      
      // Create a menu item contains the UPS Name
      upsMenuHeadItem = new ApcMainMenuItem( upsModelName, null );
      
      ApcSubMenuItem upsStatus = new ApcSubMenuItem( kServletPath, localeData.getProperty( kUPSStatus ),
      new StringBuffer().append("parent.content.location=\"/original?" ).append( session ).append( "\";" ).toString() );
      upsMenuHeadItem.addMenuItem( upsStatus );
    } // end if 1 == theCommunicationStatus
    // The UPS head is always added, in every status and type combination, with at least a Status
    // entry.
    menu.addMenuItem(upsMenuHeadItem);
 

  } // makeUpsMenu
  
  
  private void makeEnvironmentCardMenu( ApcMainMenu menu, LocaleData localeData, String session )
  {
    // The flag is refreshed by changeInEnvCardAvailability in doGet before the menu is built. When
    // it is false, nothing is added, not even a separator.
    if( theEnvironmentCardAvailabilityFlag )
    {
      ApcMainMenuItem theEnvMenuHeadItem = new ApcMainMenuItem( localeData.getProperty( kMUPSMenuName ), null );
      
      ApcSubMenuItem mupsStatus = new ApcSubMenuItem( kServletPath, localeData.getProperty( kMUPSStatus ),
      new StringBuffer().append("parent.content.location=\"/environmentstatus?" ).append( session ).append( "\";" ).toString() );
      theEnvMenuHeadItem.addMenuItem( mupsStatus );
      
      ApcSubMenuItem mupsProbeSettings = new ApcSubMenuItem( kServletPath, localeData.getProperty( kMUPSProbeSettings ),
      new StringBuffer().append("parent.content.location=\"/environmentprobe?" ).append( session ).append( "\";" ).toString() );
      theEnvMenuHeadItem.addMenuItem( mupsProbeSettings );
      
      ApcSubMenuItem mupsContactSettings = new ApcSubMenuItem( kServletPath, localeData.getProperty( kMUPSContactSettings ),
      new StringBuffer().append("parent.content.location=\"/environmentcontact?" ).append( session ).append( "\";" ).toString() );
      theEnvMenuHeadItem.addMenuItem( mupsContactSettings );
      
      menu.addMenuItem(theEnvMenuHeadItem);
    }
  }
  
  /**
   * will do a compare with current environment card availability
   * state.  If it finds a difference it will store the value
   * and return true.  Otherwise it will return false.
   *
   * @return true if it has found a change, false otherwise.
   */
  private boolean changeInEnvCardAvailability()
  {
    boolean changed = false;
    
    // The card counts as present whenever a value exists under EnvironmentFirmwareRevision.kOid;
    // the value itself is not examined.
    boolean foundEnvCard = null != get( EnvironmentFirmwareRevision.kOid );
    
    // The stored flag starts false, so the first request that finds a card reports a change. A
    // card that later disappears reports a change again.
    if ( theEnvironmentCardAvailabilityFlag != foundEnvCard )
    {
      changed = true;
      // remember the new environment card availability.
      theEnvironmentCardAvailabilityFlag = foundEnvCard;
    } // end if theEnvironmentCardAvailabilityFlag != foundEnvCard

    return changed;
  } // end changeInEnvCardAvailability()
  
  /**
   * will do a compare with current communications state.  If it finds
   * a difference it will store the value and return true.  Otherwise
   * it will return false.
   *
   * @return true if it has found a change, false otherwise.
   */
  private boolean changeInCommState()
  {
    boolean changed = false;
    
    // The cast assumes the stored value is an Integer; any other non-null type would throw
    // ClassCastException here.
    Integer communicationStatusIntegerObject = (Integer) (get(CommunicationStatus.kOid));

    // A missing status is not treated as a change: the previous status is kept and false is
    // returned. For example, with 1 stored and null read, the full UPS menu keeps being built.
    if( null != communicationStatusIntegerObject )
    {
      int communicationStatus = communicationStatusIntegerObject.intValue();
      // For example, with the initial 2 stored and 1 read, this returns true and stores 1. The
      // next request reading 1 again returns false.
      if ( theCommunicationStatus != communicationStatus )
      {
        changed = true;
        // remember the new communication status.
        theCommunicationStatus = communicationStatus;
      } // end if theCommunicationStatus != communicationStatus
    } // end if null != communicationStatusIntegerObject
    
    return changed;
  } // end changeInCommState()
  
  private int getCommunicationType()
  {
    // set a default value in case we can't find a communications type.
    int communcationTypeRetval = 0;
    // The same Integer cast applies as for the communication status.
    Integer communcationTypeObject = (Integer) (get( CommunicationType.kOid));
    
    // A missing value leaves the default 0, which menu building treats like any type other than 1
    // or 3.
    if( null != communcationTypeObject )
    {
      communcationTypeRetval = communcationTypeObject.intValue();
    }  // end if null != communcationTypeObject
    return communcationTypeRetval;
  }  // end getCommunicationType()
} // class ApcMenuServlet
