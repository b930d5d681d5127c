/*
 * Serves a navigation frame page. On each GET or POST it reads the power source's communication
 * type and status, and checks whether an environment card firmware revision is available. It then
 * writes an HTML page showing the short host name and a menu tree. makeNewMenu rebuilds the menu
 * on every request, delegating the UPS, outlet and environment sections to helper methods and
 * adding the protected-system, events, data log, help and logout sections itself. The menu
 * builders read hardware readings that doGet stores in instance fields, so those must be refreshed
 * before building; doGet is synchronized, so one request at a time updates those fields and
 * theServletPath, which requests to the same instance share. Each menu entry carries JavaScript
 * that loads a target URL into the parent's content frame.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcMainMenu;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcMainMenuItem;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcMenuSeparator;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcSubMenuItem;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Subclass of M11Servlet that should be the action allowing the generation of menu
 */
public class ApcMenuServlet extends M11Servlet
{
   /**
    * doGet empties this table whenever the communication status or environment card presence
    * changes, and on every request while no UPS model name has been obtained.
    */
   private Hashtable theLocalizedMenus = new Hashtable();

   //
   // Keys for the ResourceBundle for this class.
   //
   private static final String kUPSName                   = "UPS.Name";
   private static final String kUPSSimpleName             = "UPS.SimpleName";
   private static final String kUPSStatus                 = "UPS.Status";
   private static final String kUPSConfigure              = "UPS.Configure";
   private static final String kUPSDiagnostics            = "UPS.Diagnostics";
   private static final String kUPSAbout                  = "UPS.About";
   private static final String kUPSEnergyMgt              = "UPS.EnergyMgt";
   private static final String kOutletMenuName            = "Outlet.MenuName";
   private static final String kOutletStatus              = "Outlet.Status"; 
   private static final String kOutletSetup               = "Outlet.Setup";
   private static final String kOutletControl             = "Outlet.Control";
   private static final String kOutletConfigure           = "Outlet.Configure";
   private static final String kOutletLoadShed            = "Outlet.LoadShed";
   private static final String kMUPSMenuName              = "MUPS.MenuName";
   private static final String kMUPSStatus                = "MUPS.Status";
   private static final String kMUPSProbeSettings         = "MUPS.ProbeSettings";
   private static final String kMUPSContactSettings       = "MUPS.ContactSettings";  
   private static final String kEventsMenuName            = "Events.MenuName";
   private static final String kEventsLogs                = "Events.Logs";
   private static final String kEventsActions             = "Events.Actions";
   private static final String kEventsRecipients          = "Events.Recipients";
   private static final String kEventsConfigure           = "Events.Configure";
   private static final String kDataLogMenuName           = "DataLog.MenuName";
   private static final String kDataLogViewLog            = "DataLog.ViewLog";
   private static final String kDataLogConfigure          = "DataLog.ConfigureLog";
   private static final String kSystemMenuName            = "ProtectedSystem.MenuName";
   private static final String kPSShutdownSettings        = "ProtectedSystem.ShutdownSettings";
   private static final String kPSSystemSettings          = "ProtectedSystem.SystemSettings";
   private static final String kPSShutdownNow             = "ProtectedSystem.ShutdownNow";
   private static final String kPSAbout                   = "ProtectedSystem.About";
   private static final String kHelpMenuName              = "Help.MenuName";
   private static final String kHelpContents              = "Help.Contents";
   private static final String kHelpAssistantOnline       = "Help.AssistantOnline";
   private static final String kHelpAbout                 = "Help.About";
   private static final String kHelpEZine                 = "Help.EZine";
   private static final String kLogout                    = "Logout";
   private static final String kCharSet                   = "CharacterSet";

   /**
    * getResourceFilename returns this base name, and getResourceKeys supplies the keys that go
    * with it.
    */
   private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.ApcMenuServlet";

   /**
    * Lists each of the 37 key constants declared above exactly once; the order here does not
    * follow the order of the menu.
    */
   private static final String[] theResourceKeys = 
                                 {kUPSName, 
                                  kUPSStatus, 
                                  kUPSConfigure, 
                                  kUPSDiagnostics,
                                  kUPSSimpleName,
                                  kUPSAbout, 
                                  kUPSEnergyMgt,
                                  kOutletMenuName,
                                  kOutletStatus,                                  
                                  kOutletControl,
                                  kOutletSetup,
                                  kOutletConfigure,                                  
                                  kOutletLoadShed,
                                  kMUPSMenuName,
                                  kMUPSStatus,
                                  kMUPSProbeSettings,
                                  kMUPSContactSettings,                                  
                                  kEventsMenuName,
                                  kEventsLogs,
                                  kEventsActions,
                                  kEventsRecipients,
                                  kEventsConfigure,
                                  kDataLogMenuName,
                                  kDataLogViewLog,
                                  kDataLogConfigure,
                                  kSystemMenuName,
                                  kPSShutdownSettings,
                                  kPSSystemSettings,
                                  kPSShutdownNow,
                                  kPSAbout,
                                  kHelpMenuName,
                                  kHelpContents,
                                  kHelpAssistantOnline,
                                  kHelpAbout,
                                  kHelpEZine,
                                  kLogout,
                                  kCharSet}; 

   //
   // Local variables.
   //
   private String  theServletPath                       = "/MenuServlet";
   /**
    * Set by getUpsModelName: true once a model name or simple name was obtained, false when it had
    * to fall back to the generic UPS.Name label. While it is false, doGet clears theLocalizedMenus
    * on each request. getUpsModelName runs only while the status is 1, so with no link the flag
    * keeps its last value.
    */
   private boolean theUpsModelNameRetrievedFlag         = false;

   //
   // The purpose of the following two variables is to trigger the refresh of the menu 
   // when something has changed in the hardware.
   //
   private boolean theEnvironmentCardAvailabilityFlag   = false;
   /**
    * Last communication status read by changeInCommState; 1 is treated as connected and any other
    * value as lost. Because it starts at 2, the first reading of 1 counts as a change. It stays
    * unchanged when no status value is available.
    */
   private int     theCommunicationStatus               = 2;
   // Communication types 1 and 3 are serial and smem.
   private int     theCommunicationType                 = 0;

   /**
    * Constructor
    */
   public ApcMenuServlet()
   {
      setServletSecurityType( 1 );
   }

   /**
    * Order matters here: the type, the encoded path and both hardware flags are refreshed before
    * the page and menu are written, because makeNewMenu and its helpers read those fields rather
    * than taking them as arguments.
    */
   protected synchronized void doGet( HttpServletRequest   request, 
                         HttpServletResponse  response, 
                         Hashtable            initParameterTable, 
                         LocaleData           localeData ) throws ServletException, IOException
   {
      boolean changeInCommStateFlag;
      boolean changeInEnvCardAvailabilityFlag;

      // Read on every request with no change test; it is 0 when no type value is available, and 0
      // selects the generic menus below.
      theCommunicationType = getCommunicationType();

      // encodeURL may add a session identifier when cookies are not in use, so the path is
      // re-encoded for each response and stored for every menu item built in this request.
      theServletPath = response.encodeURL( "/MenuServlet" );

      // Both checks are assigned to locals before the test so that each one runs and updates its
      // field; placed directly inside the || condition, a communication change would skip
      // refreshing theEnvironmentCardAvailabilityFlag.
      changeInCommStateFlag = changeInCommState();

      changeInEnvCardAvailabilityFlag = changeInEnvCardAvailability();

      if (     changeInCommStateFlag 
            || changeInEnvCardAvailabilityFlag
            //
            // If we could not get the ups model name, 
            // we will try to get it every time we are called.
            //
            || ! theUpsModelNameRetrievedFlag
           )
      {
         // Example: on the first request that reads a status of 1, changeInCommState sees 2 != 1
         // and returns true, so the table is cleared.
         theLocalizedMenus.clear();
      }
      
      //
      // Get an object for outputing to the client.
      //
      PrintWriter out = response.getWriter();

      WebSpec.Doctype( out );
      out.print( "<html lang=\"" );
      // Locale.toString yields forms such as en_US, with an underscore, and that string becomes
      // the lang value of the html element.
      out.print( localeData.getResourcesLocale().toString() );
      out.println( "\" style=\"height: 100%;\">" );
      out.println( "<head>" );
      // The charset named in the meta tag comes from getCharacterEncoding for this request.
      out.println( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + getCharacterEncoding( request ) + "\">" );
      out.println( "  <link rel=\"stylesheet\" type=\"text/css\" href=\"/styles/apc.css\">" );
      out.println( "</head>" );
      out.println( "<body bgcolor=\"#FFFFFF\" link=\"#FFFFFF\" vlink=\"#FFFFFF\" alink=\"#FFFFFF\" style=\"height: 100%;\">" );

      // The outer table stretches to 98% of the height; its rows hold the top corners, the host
      // name and menu block, a filler row and the bottom corners.
      out.println( "<table bgColor=\"#003366\" border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\" style=\"height: 98%;\">" );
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
      out.print( "            <td width=\"100%\" align=\"center\" class=\"APCHostName\">" );
      // Example: a name abc.def.ghi is shown as abc, while a name starting with a digit, as a
      // dotted IPv4 address does, is shown whole. An empty name skips the test and prints nothing.
      String serverName = request.getServerName();
      // Show only the first label of a host name, but a numeric address as a whole.
      if (    (0 < serverName.length()) 
           && (! Character.isDigit( serverName.charAt( 0 )))
         )
      {
         // The dot must lie past position 0, so a name that begins with a dot, or has no dot, is
         // kept whole.
         int indexOfDot = serverName.indexOf( '.' );
         if (0 < indexOfDot)
         {
            serverName = serverName.substring( 0, indexOfDot );
         }
      }
      // The server name comes from the request, so it is escaped before it goes into the HTML.
      out.print( escapeHtml( serverName ) );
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

      // Builds a new menu from the fields refreshed above; nothing is reused from earlier
      // requests.
      ApcMainMenu menu = getMenu( response, localeData );

      // toHtml writes the menu rows into the table opened just above and receives the servlet's
      // init parameter table.
      menu.toHtml( out, initParameterTable );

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

      // Closes the response writer after the closing html tag, which ends the body.
      out.close();
   }

   protected void doPost( HttpServletRequest   request, 
                          HttpServletResponse  response, 
                          Hashtable            initParameterTable, 
                          LocaleData           localeData ) throws ServletException, IOException
   {
      // A POST is answered exactly as a GET; the synchronized doGet takes the same lock.
      doGet( request, 
             response, 
             initParameterTable, 
             localeData );
   }

   protected String[] getResourceKeys()
   {                 
      return theResourceKeys;
   }

   /**
    * Method used to get the name of the file where resources are defined.
    *
    * @return The name of the file where resources are defined.
    */
   protected String getResourceFilename() 
   { 
      return theResourceFile; 
   }

   /**
    * This replaces the five HTML-special characters with entities; every other character is copied
    * unchanged. For example, a<b"c becomes a&lt;b&quot;c. The text must not be null.
    */
   private static String escapeHtml( String text )
   {
      // The buffer starts at the input length; each entity adds 3 to 5 extra characters, so the
      // buffer grows as needed.
      StringBuffer localBuffer = new StringBuffer( text.length() );

      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt( i );
         switch (c)
         {
            case '&':  localBuffer.append( "&amp;" );  break;
            case '<':  localBuffer.append( "&lt;" );   break;
            case '>':  localBuffer.append( "&gt;" );   break;
            case '"':  localBuffer.append( "&quot;" ); break;
            case '\'': localBuffer.append( "&#39;" );  break;
            default:   localBuffer.append( c );        break;
         }
      }

      return (localBuffer.toString());
   }

   /**
    * Example: the url /status gives parent.content.location="/status"; encodeURL may append a
    * session identifier inside the quotes. The URL is placed between the quotes as it is, and the
    * callers here pass fixed literal paths.
    */
   private String createJavaScriptAction( HttpServletResponse  response,
                                          String               url )
   {
      StringBuffer localBuffer;

      localBuffer = new StringBuffer();

      localBuffer.append( "parent.content.location=\"" );
      localBuffer.append( response.encodeURL( url ) );
      localBuffer.append( "\";" );

      return (localBuffer.toString());

   }

   /**
    * Get the current menu for the locale data passed.
    * A new menu is built on every call.
    */
   private ApcMainMenu getMenu( HttpServletResponse  response, LocaleData lD )
   {
      return (makeNewMenu( response, lD ));
   }

   /**
    * Builds the sections from top to bottom with separators between them: the home action, then
    * UPS, outlets, environment card, protected system, events with data log, help and logout. The
    * conditional sections depend on theCommunicationStatus, theCommunicationType and
    * theEnvironmentCardAvailabilityFlag, which doGet refreshes first.
    */
   private ApcMainMenu makeNewMenu(HttpServletResponse  response, LocaleData lD)
   {
      // initialize menu
      ApcMainMenu menu = new ApcMainMenu( createJavaScriptAction( response, "/original" ) );
      
      // The home action changes to /outletsetup only while connected (status 1) over type 1 or 3
      // and the outlet system reports its outlets as not configured; otherwise it loads /original.
      if (    (1 == theCommunicationStatus)
           && ( (1 == theCommunicationType)
                || (3 == theCommunicationType)
              )
         )
      {
         // The outlet system is a servlet context attribute and may be absent, in which case the
         // default home action stays.
         IOutletSystem anOutletSystem = (IOutletSystem)getServletContext().getAttribute( "outletSystem" );
         if (    (null != anOutletSystem)
              && (! anOutletSystem.getOutletsHaveBeenConfigured())
            )
         {
            // We will make the Outlet Groups setup page as if it was the home page to get the outlet groups names and be done with it.
            menu = new ApcMainMenu( createJavaScriptAction( response, "/outletsetup" ) );
         }
      }

      // A separator comes first, then the UPS item; makeOutletMenu adds its own leading separator
      // only when it adds an item.
      menu.addMenuItem( new ApcMenuSeparator() );

      ApcMainMenuItem aMenuItem = null;

      //
      // UPS Menu
      //
      makeUpsMenu( response, menu, lD );

      //
      // Outlet group menu, configuration menu.
      //
      makeOutletMenu( response, menu, lD );

      //
      // Menu for environment card
      //
      makeEnvironmentCardMenu( response, menu, lD );

      menu.addMenuItem( new ApcMenuSeparator() );

      //
      // Protected Device
      //
      aMenuItem = new ApcMainMenuItem( theServletPath, lD.getProperty( kSystemMenuName ), null );

      // Types 1 and 3 link shutdown settings to /psshutdownsettings; other types, including 0 when
      // the type is unknown, link to /simpleshutdownsettings under the same label.
      if (    (1 == theCommunicationType) 
           || (3 == theCommunicationType)
         )
      {
         aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                    lD.getProperty( kPSShutdownSettings ),
                                                    createJavaScriptAction( response, "/psshutdownsettings" ) ) );  
      }
      else
      {
         aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                    lD.getProperty( kPSShutdownSettings ),
                                                    createJavaScriptAction( response, "/simpleshutdownsettings") ) );  
      }

      // The system settings and shutdown now entries are added for any communication type.
      aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                 lD.getProperty( kPSSystemSettings ),
                                                 createJavaScriptAction( response, "/pssystemsettings" ) ) );  

      aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                 lD.getProperty( kPSShutdownNow ),
                                                 createJavaScriptAction( response, "/psshutdownnow" ) ) );  

      menu.addMenuItem( aMenuItem );

      menu.addMenuItem( new ApcMenuSeparator() );

      //
      // Events related stuff
      //
      aMenuItem = new ApcMainMenuItem( theServletPath, 
                                       lD.getProperty( kEventsMenuName ),
                                       null ); /* no href */

      // The four event entries are unconditional; the item itself has no action and only groups
      // them.
      aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                 lD.getProperty( kEventsLogs ),
                                                 createJavaScriptAction( response, "/eventlogview" ) ) );  

      aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                 lD.getProperty( kEventsActions ),
                                                 createJavaScriptAction( response, "/eventsactions" ) ) );  

      aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                 lD.getProperty( kEventsRecipients ),
                                                 createJavaScriptAction( response, "/eventsrecipients" ) ) ); 

      aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                 lD.getProperty( kEventsConfigure ),
                                                 createJavaScriptAction( response, "/eventlogconfigure" ) ) ); 

      // The events item is followed directly by the data log item, with no separator between them.
      menu.addMenuItem( aMenuItem );

      //
      // Data Log related stuff
      //

      if (   (1 == theCommunicationType) 
           || (3 == theCommunicationType))
      {
         // Data log entries exist only for types 1 and 3; for other types the menu goes from
         // events straight to the separator before help.
         aMenuItem = new ApcMainMenuItem( theServletPath, 
                                          lD.getProperty( kDataLogMenuName ),
                                          null ); /* no href */

         aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                    lD.getProperty( kDataLogViewLog ),
                                                    createJavaScriptAction( response, "/datalogview" ) ) );  

         aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                    lD.getProperty( kDataLogConfigure ),
                                                    createJavaScriptAction( response, "/datalogconfigure" ) ) ); 

         menu.addMenuItem( aMenuItem );
      }

      menu.addMenuItem( new ApcMenuSeparator() );

      //
      // Help menu items
      //
      aMenuItem = new ApcMainMenuItem( theServletPath, 
                                       lD.getProperty( kHelpMenuName ),
                                       null );

      // The help actions are fixed strings that do not pass through createJavaScriptAction, so
      // response.encodeURL is not applied to these two URLs.
      aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                 lD.getProperty( kHelpContents ),
                                                 "parent.content.location=\"/contexthelp?page=helpContents.htm\";"));
      
      aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                 lD.getProperty( kHelpAbout ),
                                                 "parent.content.location=\"/helpabout\";" ) );

      menu.addMenuItem( aMenuItem );

      menu.addMenuItem( new ApcMenuSeparator() );

      //
      // Logout menu
      //
      aMenuItem = new ApcMainMenuItem( theServletPath, 
                                       lD.getProperty( kLogout ),
                                       null ); /* no href */

      // The Logout label is used twice, for the grouping item and for its single entry, which
      // loads /logout.
      aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                 lD.getProperty( kLogout ),
                                                 createJavaScriptAction( response, "/logout" ) ) );

      menu.addMenuItem( aMenuItem );

      return (menu);
   }



   /**
    * Chooses the label of the UPS menu item and records the outcome in
    * theUpsModelNameRetrievedFlag. Types 1 and 3 ask for the model name value, and other types use
    * the localized simple name. A null from either path falls back to UPS.Name and clears the
    * flag, so doGet clears theLocalizedMenus again on the next request.
    */
   private String getUpsModelName(LocaleData aLd)
   {
      String toReturn = null;
      //
      // If the UPS communicates over serial or smem
      //
      if (    (1 == theCommunicationType) 
           || (3 == theCommunicationType)
         )
      {
         //
         //  get ups model name
         //     
         toReturn = (String)get(ModelName.kOid);
       }
       else
       {
          // When this label resolves, the flag is set to true even though no model name was read
          // from the UPS.
          toReturn = aLd.getProperty( kUPSSimpleName );
       }
       

       //
       // Do not actualize the string if we have not reached the ups yet
       //
       if (null == toReturn)
       {
          toReturn =   aLd.getProperty( kUPSName );
          theUpsModelNameRetrievedFlag = false; 
       }
       else
       {
          theUpsModelNameRetrievedFlag = true;
       }
          
       return toReturn;
   }
   
   /**
    * Adds a separator and an Outlet item only when connected (status 1) over type 1 or 3 and the
    * outlet system exists with at least one group; in every other case it adds nothing.
    */
   private void makeOutletMenu(HttpServletResponse  response, ApcMainMenu aMenu, LocaleData aLd)
   {
      IOutletSystem anOutletSystem = null;
      boolean       outletMenuIsNeeded;
      
      outletMenuIsNeeded = false;

      if (    (1 == theCommunicationStatus)
           && ( (1 == theCommunicationType)
                 || (3 == theCommunicationType)
              )
         )
      {
         anOutletSystem = (IOutletSystem)getServletContext().getAttribute( "outletSystem" );
         
         // The && stops at a null outlet system, so getAllOutletGroups is never called on null,
         // and anOutletSystem is used below only when this is true.
         outletMenuIsNeeded = (   (null != anOutletSystem)
                               && (anOutletSystem.getAllOutletGroups().size() > 0) // There is at least one group; without groups the menu would be empty
                              );
      }

      if (outletMenuIsNeeded)
      {
         ApcMainMenuItem aMenuItem;

         aMenu.addMenuItem( new ApcMenuSeparator() );

         aMenuItem = new ApcMainMenuItem( theServletPath, 
                                          aLd.getProperty( kOutletMenuName ),
                                          null ); /* no href */

         // Setup comes first and appears only when group renaming is supported; configure and
         // control follow for any qualifying outlet system, and load shedding is added last when
         // supported.
         if (anOutletSystem.isRenamingOutletGroupsSupported())
         {
            aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                       aLd.getProperty( kOutletSetup ),
                                                       createJavaScriptAction( response, "/outletsetup" ) ) );
         }

         aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                    aLd.getProperty( kOutletConfigure ),
                                                    createJavaScriptAction( response, "/outletcfg" ) ) );  

         aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                    aLd.getProperty( kOutletControl ),
                                                    createJavaScriptAction( response, "/outletctrl" ) ) );  


         if ( anOutletSystem.isLoadSheddingSupported() )
         {
            aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                       aLd.getProperty( kOutletLoadShed ),
                                                       createJavaScriptAction( response, "/loadshed" ) ) );  
         }

         aMenu.addMenuItem( aMenuItem );
      }

      return;
   }
   
   /**
    * Adds one UPS item. Status 1 with type 1 or 3 gives entries for status, outlet status (when
    * groups exist), energy management, configure and diagnostics. Status 1 with another type gives
    * one status entry pointing to /original. Any other status gives the generic UPS.Name item with
    * that same /original entry.
    */
   private void makeUpsMenu(HttpServletResponse  response, ApcMainMenu aMenu, LocaleData aLd)
   {
      ApcMainMenuItem localMenuItem;

      if (1 == theCommunicationStatus)
      {
         // The model name is looked up only when connected, so theUpsModelNameRetrievedFlag
         // changes only on this path.
         String  aModelName = getUpsModelName( aLd );

         localMenuItem = new ApcMainMenuItem( theServletPath, 
                                              aModelName,
                                              null ); /* no href */
          
         //
         // Get a detailed view if we are using serial or smem 
         //     
         if (    (1 == theCommunicationType) 
              || (3 == theCommunicationType)
            )
         {
            boolean outletMenuIsNeeded = false;
            // Unlike makeOutletMenu, this check does not repeat the status test, because it
            // already sits inside the status 1 branch.
            IOutletSystem anOutletSystem = (IOutletSystem)getServletContext().getAttribute( "outletSystem" );
            if (    (anOutletSystem != null)
                 && (anOutletSystem.getAllOutletGroups().size() > 0) // There is at least one group; without groups the entry would be empty
               )   
            {
               outletMenuIsNeeded = true;
            }
            
            localMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                           aLd.getProperty( kUPSStatus ),
                                                           createJavaScriptAction( response, "/status" ) ) );
            // When present, outlet status sits second, between UPS status and energy management.
            if (outletMenuIsNeeded)
            {
               localMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                              aLd.getProperty( kOutletStatus ),
                                                              createJavaScriptAction( response, "/outletstatus" ) ) );
            }

            localMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                           aLd.getProperty( kUPSEnergyMgt ),
                                                           createJavaScriptAction( response, "/energymgt" ) ) );

            localMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                           aLd.getProperty( kUPSConfigure ),
                                                           createJavaScriptAction( response, "/configure" ) ) );

            localMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                           aLd.getProperty( kUPSDiagnostics ),
                                                           createJavaScriptAction( response, "/diagnostics" ) ) );
         }
         else // We use a generic view
         {
            localMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                           aLd.getProperty( kUPSStatus ),
                                                           createJavaScriptAction( response, "/original" ) ) );
         }
      }
      else // communication is lost
      {
         // Lost communication uses the generic label rather than a model name read earlier.
         localMenuItem = new ApcMainMenuItem( theServletPath, 
                                              aLd.getProperty( kUPSName ),
                                              null ); /* no href */

         localMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath, 
                                                        aLd.getProperty( kUPSStatus ),
                                                        createJavaScriptAction( response, "/original" ) ) );
      }

      aMenu.addMenuItem( localMenuItem );
   }
   
   /**
    * The environment entries follow theEnvironmentCardAvailabilityFlag, so
    * changeInEnvCardAvailability must have run earlier in the same request.
    */
   private void makeEnvironmentCardMenu(HttpServletResponse  response, ApcMainMenu aMenu, LocaleData aLd)
   {
      // 
      // If Environment Card is present, then we display more choices related to this card 
      // in the main menu.
      //
      if (theEnvironmentCardAvailabilityFlag)
      {
         // Three fixed entries sit under one item, which has no action of its own.
         ApcMainMenuItem aMenuItem = new ApcMainMenuItem( theServletPath, 
                                                          aLd.getProperty( kMUPSMenuName ),
                                                          null );
         
         // Status
         aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath,
                                                    aLd.getProperty( kMUPSStatus ),
                                                    createJavaScriptAction( response, "/environmentstatus" ) ) );

         // Probes Settings
         aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath,
                                                    aLd.getProperty( kMUPSProbeSettings ),
                                                    createJavaScriptAction( response, "/environmentprobe" ) ) );

         // Contact Settings
         aMenuItem.addMenuItem( new ApcSubMenuItem( theServletPath,
                                                    aLd.getProperty( kMUPSContactSettings ),
                                                    createJavaScriptAction( response, "/environmentcontact" ) ) );

         aMenu.addMenuItem( aMenuItem );
      }
   }

   /**
    * The card counts as present when the firmware revision value is non-null. The method returns
    * true only when presence flips and stores the new state; example: stored false, then a
    * non-null revision gives true once, then false for as long as it stays present.
    */
   private boolean changeInEnvCardAvailability()
   {
      boolean returnValue        = false;
      
      //
      // The card is considered present when its firmware revision is available
      //
      boolean foundEnvCardAttribute = ( null != get( EnvironmentFirmwareRevision.kOid ));
      if ( theEnvironmentCardAvailabilityFlag != foundEnvCardAttribute)
      {
         returnValue = true;
         theEnvironmentCardAvailabilityFlag = foundEnvCardAttribute;
      }

      return (returnValue);
   }

   /**
    * Returns true when a status value is read and differs from the stored one, and stores it; a
    * null value leaves the stored status unchanged and reports no change, so the menus keep their
    * last connected or lost form.
    */
   private boolean changeInCommState()
   {
      boolean returnValue        = false;

      Integer aCommunicationStatus = (Integer)get( CommunicationStatus.kOid );
      if ( null != aCommunicationStatus)
      {
         int intCommState = aCommunicationStatus.intValue();
         if ( theCommunicationStatus != intCommState)
         {
            returnValue = true;
            theCommunicationStatus = intCommState;
         }
      }

      return (returnValue);
   }

   /**
    * Returns the communication type as an int, or 0 when no value is available; values 1 and 3
    * select the detailed menus.
    */
   private int getCommunicationType()
   {
      int      returnValue       = 0;
      Integer  aCommunicationType = (Integer)get( CommunicationType.kOid );

      if ( null != aCommunicationType )
      {
         returnValue = aCommunicationType.intValue();
      }

      return (returnValue);
   }

}
