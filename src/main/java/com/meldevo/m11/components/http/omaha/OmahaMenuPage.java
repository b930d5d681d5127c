/*
 * Builds the HTML for the left-hand menu frame: toHTML loads the localized labels through
 * changeLanguage, stores the server name and the parsed menu state in the PageContext, adds a
 * script and a stylesheet link to the head, and fills an ApcMenu through setupMenu. setupMenu gets
 * the System, UPS, Help and Debug nodes from the create helpers, which read the label fields that
 * changeLanguage sets, so changeLanguage must run first. The UPS and System nodes change with the
 * IpAddress and ModelName entries found in the context. thePage is a field, so each toHTML call
 * adds another head and body to the same Html instance.
 */
package com.meldevo.m11.components.http.omaha;

import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.apc.ApcMenu;
import com.meldevo.m11.components.http.html.apc.ApcMenuItem;
import com.meldevo.m11.components.http.html.apc.ApcMenuState;
import com.meldevo.m11.components.http.html.apc.ApcServerName;
import com.meldevo.m11.components.http.html.apc.ApcSubMenuItem;
import com.meldevo.m11.components.webserver.html.document.Body;
import com.meldevo.m11.components.webserver.html.document.Head;
import com.meldevo.m11.components.webserver.html.document.Html;
import com.meldevo.m11.components.http.html.document.Link;
import com.meldevo.m11.components.webserver.html.document.Script;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.powersource.communication.tcpip.DataRequestPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.IpAddress;
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The OmahaMenuPage class generates the left-hand menu page that contains the
 * menu tree.
 */
public class OmahaMenuPage implements HTML{

  /**
   * A reference to the page.
   */
  private Html thePage = new Html(  );

  /**
   * The locale sensitive labels.
   */
  private static final String kResourceFile = "com.meldevo.m11.components.http.I18N.OmahaUI";

  /**
   * Keys looked up in the OmahaUI bundle by changeLanguage; each one fills the text field of
   * matching name below.
   */
  private static final String kSystemId = "Menu.System";
  private static final String kSystemConfigureId = "Menu.System.Configure";
  private static final String kSystemEventsId = "Menu.System.EventActions";
  private static final String kSystemConfigShutdownId = "Menu.System.ConfigShutdown";
  private static final String theSystemConnectedServersId = "Menu.System.ConnectedServers";
  private static final String kSystemLogId = "Menu.System.EventLog";
  private static final String kAdvancedConfigId = "Menu.System.AdvancedConfig";

  private static final String kUPSId = "Menu.UPS";
  private static final String kUPSModelId = "Menu.UPS.Model";
  private static final String kUPSUnknownModelId = "Menu.UPS.UnknownModel";
  private static final String kUPSPoweredId = "Menu.UPS.Powered";

  private static final String kHelpId = "Menu.Help";
  private static final String kAboutOmahaId = "Menu.Help.Omaha";
  private static final String kAboutHelpContentsId = "Menu.Help.HelpContents";

  private static final String kDebugId = "Menu.Debug";
  private static final String kDebugGetSetId = "Menu.Debug.GetSet.Text";
  private static final String kDebugLogId = "Menu.Debug.Log";

  /**
   * Localized labels, null until changeLanguage runs; if a key is missing, that field and every
   * field loaded after it keep their earlier value.
   */
  private String theUPSText;
  private String theUPSModelText;
  private String theUPSUnknownModelText;
  private String theUPSPoweredText;

  private String theSystemText;

  private String theSystemConfigureText;
  private String theSystemEventsText;
  private String theSystemConfigShutdownText;
  private String theSystemConnectedServersText;
  private String theSystemLogText;
  private String theAdvancedConfigText;

  private String theHelpText;
  private String theAboutOmahaText;
  private String theHelpContentsText;

  private String theDebugText;
  private String theDebugGetSetText;
  private String theDebugLogText;


  /**
   * The Debug node is always built, but it is added after System, UPS and Help only when debug.mnu
   * exists.
   */
  public void setupMenu(ApcMenu menu, PageContext context) {

    ApcMenuItem theUPSMenu = createUPSMenuItem(context);
    ApcMenuItem theSystemMenu = createServerMenuItem(context);
    ApcMenuItem theHelpMenu = createHelpMenuItem();
    ApcMenuItem theDebugMenu = createDebugMenuItem();

    menu.addMenuGraphic(new Image("images/pcnetwork.gif", "43", "150"));
    menu.addMenuItem(theSystemMenu);
    menu.addMenuItem(theUPSMenu);
    menu.addMenuItem(theHelpMenu);

    // Add the Debug Menu Item only if the file debug.mnu is
    // available in the working directory.
    try {
        File theMenuFile = new File("debug.mnu");
        // A relative File resolves against the JVM working directory; a SecurityException from
        // this check is swallowed, so the Debug node is left out.
        if (theMenuFile.exists())
        {
            menu.addMenuItem(theDebugMenu);
        }
    }
    catch (SecurityException e)
    {
    }
  }

  // *****************************************************************************
  /**
   * Create the required components for the page then
   * add them to it. Convert the components to html for output.
   *
   * @param aContext the context for the current session.
   * 
   * @return a buffer containing the html components.
   */
  // *****************************************************************************
  public StringBuilder toHTML(PageContext aContext) {
    // Must come before setupMenu, because the create helpers read the label fields set here.
    changeLanguage(aContext.getLocale());

    // Stored under "ServerName" so that components rendered later from this context can read it.
    aContext.setValue( "ServerName", ApcServerName.GetName());

    // The state is parsed from the request now, but it is only put into the context under "State"
    // after setupMenu, before thePage renders.
    ApcMenuState theState = new ApcMenuState();
    theState.parseQuery( aContext );

    Head theHead = new Head();
    Body theBody = new Body();
    Link theLink = new Link();
    Script theScript = new Script();

    theBody.setBackgroundColor( "white" );

    theLink.setRelationship("stylesheet");
    theLink.setHypertextReference( "styles/apc.css" );
    theLink.setMIMEType( "text/css" );
    theScript.setLanguage( "JavaScript" );
    theScript.setSource( "scripts/all.js" );

    theHead.add( theScript );
    theHead.add( theLink );
    // thePage keeps what earlier calls added, so each call appends rather than replaces.
    thePage.add( theHead );

    ApcMenu theMenu = new ApcMenu();
    setupMenu(theMenu, aContext);

    aContext.setValue( "State", theState );

    theBody.add(theMenu);

    thePage.add(theBody);

    //Return the html.
    StringBuilder theBuffer = new StringBuilder();

    // HTML comments around the markup mark where this page's output begins and ends.
    HTMLDebug.htmlComment( theBuffer, "Begin OmahaMenuPage" );

    // Rendering happens here, so every context value set above is visible to the menu components.
    theBuffer.append(thePage.toHTML(aContext));
    HTMLDebug.htmlComment( theBuffer, "End OmahaMenuPage" );
    return theBuffer;
  }

  /**
   * Create the Menu Item for the UPS given the page context.
   */
  private ApcMenuItem createUPSMenuItem(PageContext aContext) {
    // Builds the UPS node with two entries: the model entry, whose link depends on how many UPS
    // addresses the context holds, and the powered-servers entry.
    ApcMenuItem theUPSMenu = new ApcMenuItem();
    ApcSubMenuItem theUPSModelMenu = new ApcSubMenuItem();
    ApcSubMenuItem theUPSPoweredMenu = new ApcSubMenuItem();

    theUPSMenu.setText(theUPSText);

    // Retrieve the UPS model and create its associated menu item id
    Object [] params = new Object [1];
    // The model name is argument {0} of the theUPSModelText pattern; with no ModelName in the
    // context, the unknown-model label is used in its place.
    params[0] = aContext.get(ModelName.kOid);
    if (params[0] == null){
      params[0] = theUPSUnknownModelText;
    }
    String theModelText = MessageFormat.format( theUPSModelText, params);

    // With more than one UPS address, or an empty address list, the model entry opens the
    // connected-UPS list in the content frame. With one address it links straight to that UPS.
    if (isMultipleUPS(aContext) ||
        (aContext.get(IpAddress.kOid) instanceof Vector &&
         ((Vector)aContext.get(IpAddress.kOid)).isEmpty()))
    { // Multiple or no UPS so launch in the content frame
      // Reached when the IpAddress entry is a Vector of two or more addresses, or an empty Vector,
      // e.g. three addresses give the /ConnectedUps list in the content frame.
      theUPSModelMenu.setText(theModelText);
      theUPSModelMenu.setTarget("content");
      theUPSModelMenu.setAction("/ConnectedUps");
    }
    else
    { // Single UPS so launch in a separate browser window
      // Here the address is a single value or a one-element Vector; the port entry is expected to
      // have the same shape, since it is cast the same way.
      Object ipObj = aContext.get( IpAddress.kOid);
      Object portObj = aContext.get( DataRequestPort.kOid );
      InetAddress ia;
      Integer pp;
      if (ipObj instanceof Vector)
      {
        // The first address is paired with the first port, so the two Vectors are read as parallel
        // lists.
        ia = (InetAddress) ((Vector)ipObj).elementAt(0);
        pp = (Integer) ((Vector)portObj).elementAt(0);
      }
      else
      {
        ia = (InetAddress) ipObj;
        pp = (Integer) portObj;
      }
      theUPSModelMenu.setText(theModelText);
      theUPSModelMenu.setTarget("_blank");
      theUPSModelMenu.setJavaScript(true);
      // Produces javascript:Goto('<host>:<port>'), with the address in dotted text form and the
      // port as its decimal string.
      theUPSModelMenu.setAction("javascript:Goto('" +
                                ia.getHostAddress () +
                                ":" +
                                pp.toString () +
                                "')");
    }


    // Create the UPS powered menu item
    theUPSPoweredMenu.setText(theUPSPoweredText);
    // The powered entry opens /ConnectedServers in the content frame whatever the UPS count.
    theUPSPoweredMenu.setTarget("content");
    theUPSPoweredMenu.setAction("/ConnectedServers");

    // Add the two submenu items to the upsMenu item as subitems
    theUPSMenu.addSubMenuItem(theUPSModelMenu);
    // The model entry is added before the powered entry, which fixes their order under the UPS
    // node.
    theUPSMenu.addSubMenuItem(theUPSPoweredMenu);
      
    return theUPSMenu;
  }


  // *****************************************************************************
  /**
   * Create the Menu Items for the Server.
   */
  // *****************************************************************************
  private ApcMenuItem createServerMenuItem(PageContext aContext) {
    // Builds the System node; its title is theSystemText with the server name as argument {0}.
    ApcMenuItem theSystemMenu = new ApcMenuItem();
    ApcSubMenuItem theSystemConfigure = new ApcSubMenuItem();
    ApcSubMenuItem theSystemEvents = new ApcSubMenuItem();
    ApcSubMenuItem theSystemConfigShutdown = new ApcSubMenuItem();
    ApcSubMenuItem theSystemConnectedServers = new ApcSubMenuItem();
    ApcSubMenuItem theSystemLog = new ApcSubMenuItem();

    Object [] params = new Object [1];
    params[0] = ApcServerName.GetName();

    theSystemMenu.setText(MessageFormat.format( theSystemText, params));

    theSystemConfigure.setText(theSystemConfigureText);
    theSystemConfigure.setTarget("content");
    theSystemConfigure.setAction("/configure");

    theSystemEvents.setText(theSystemEventsText);
    theSystemEvents.setTarget("content");
    theSystemEvents.setAction("/selectevents");

    theSystemConfigShutdown.setText(theSystemConfigShutdownText);
    theSystemConfigShutdown.setTarget("content");
    theSystemConfigShutdown.setAction("/ConfigureShutdown");

    theSystemLog.setText(theSystemLogText);
    theSystemLog.setTarget("content");
    theSystemLog.setAction("/eventlog");

    // Entries are added in a different order from their setup: log, events, shutdown, configure,
    // then Advanced Config if present.
    theSystemMenu.addSubMenuItem(theSystemLog);
    theSystemMenu.addSubMenuItem(theSystemEvents);
    theSystemMenu.addSubMenuItem(theSystemConfigShutdown);
    theSystemMenu.addSubMenuItem(theSystemConfigure);
    
    // The Advanced Config menu item is added to the server node only if
    // we have multiple smart-ups or symmetra.
    if (isMultipleSmartOrSymmetra(aContext))
    {
        // Added only when isMultipleSmartOrSymmetra holds, so a single UPS never shows this entry.
        ApcSubMenuItem theAdvancedConfig = new ApcSubMenuItem();
        theAdvancedConfig.setText(theAdvancedConfigText);
        theAdvancedConfig.setTarget("content");
        theAdvancedConfig.setAction("/AdvancedConfig");
        theSystemMenu.addSubMenuItem(theAdvancedConfig);
    }

    return theSystemMenu;
  }

  /**
  * Create the Menu Items for the Help menu.
  */
  private ApcMenuItem createHelpMenuItem() {
    ApcMenuItem theHelpMenu = new ApcMenuItem();
    ApcSubMenuItem theAboutMenu = new ApcSubMenuItem();
    ApcSubMenuItem theAboutHelpContentsMenu = new ApcSubMenuItem();

    theHelpMenu.setText(theHelpText);
    theAboutMenu.setText(theAboutOmahaText);
    theAboutMenu.setJavaScript(true);
    // The About entry has no target; it runs Goto('About') in the page script.
    theAboutMenu.setAction("javascript:Goto('About')");
 
    theAboutHelpContentsMenu.setText(theHelpContentsText);
    theAboutHelpContentsMenu.setTarget("content");
    theAboutHelpContentsMenu.setJavaScript(true);
    // Help contents runs ShowHelp('Index') and targets the content frame.
    theAboutHelpContentsMenu.setAction("javascript:ShowHelp('Index')");

    // Contents is listed before About.
    theHelpMenu.addSubMenuItem(theAboutHelpContentsMenu);
    theHelpMenu.addSubMenuItem(theAboutMenu);

    return theHelpMenu;
  }

  /**
   * Create the Menu Items for the Debug menu.
   */
  private ApcMenuItem createDebugMenuItem() {
    ApcMenuItem theDebugMenu = new ApcMenuItem();
    ApcSubMenuItem theDebugGetSetMenu = new ApcSubMenuItem();
    ApcSubMenuItem theDebugLogMenu = new ApcSubMenuItem();

    theDebugMenu.setText(theDebugText);
    theDebugGetSetMenu.setText(theDebugGetSetText);
    theDebugGetSetMenu.setTarget("content");
    theDebugLogMenu.setText(theDebugLogText);
    theDebugLogMenu.setTarget("content");
 
    // Both paths match rows in the OmahaServlets table, /debug_getset and /debug_log.
    theDebugGetSetMenu.setAction("/debug_getset");
    theDebugLogMenu.setAction("/debug_log");

    theDebugMenu.addSubMenuItem(theDebugGetSetMenu);
    theDebugMenu.addSubMenuItem(theDebugLogMenu);

    return theDebugMenu;
  }

  
  /**
   * Change the stored locale sensitive labels to those matching the locale.
   */
  public void changeLanguage(Locale aLocale) {
    // theKey starts as the bundle name, so a missing bundle is reported by that name; after that
    // it holds the key being read, so the trace names the first missing key.
    String theKey = kResourceFile;

    try{
      // ResourceBundle.getBundle throws MissingResourceException when no bundle exists for the
      // base name, which lands in the same catch.
      ResourceBundle theBundle = ResourceBundle.getBundle(theKey, aLocale);

      theKey = kUPSId;
      theUPSText = theBundle.getString(theKey);
      theKey = kUPSModelId;
      theUPSModelText = theBundle.getString(theKey);
      theKey = kUPSUnknownModelId;
      theUPSUnknownModelText = theBundle.getString(theKey);
      theKey = kUPSPoweredId;
      theUPSPoweredText = theBundle.getString(theKey);

      theKey = kSystemId;
      theSystemText = theBundle.getString(theKey);

      theKey = kSystemConfigureId;
      theSystemConfigureText = theBundle.getString(theKey);
      theKey = kSystemEventsId;
      theSystemEventsText = theBundle.getString(theKey);
      theKey = kSystemConfigShutdownId;
      theSystemConfigShutdownText = theBundle.getString(theKey);
      theKey = kSystemLogId;
      theSystemLogText = theBundle.getString(theKey);
      theKey = kAdvancedConfigId;
      theAdvancedConfigText = theBundle.getString(theKey);

      theKey = theSystemConnectedServersId;
      theSystemConnectedServersText = theBundle.getString(theKey);

      theKey = kHelpId;
      theHelpText = theBundle.getString(theKey);
      theKey = kAboutHelpContentsId;
      theHelpContentsText = theBundle.getString(theKey);
      theKey = kAboutOmahaId;
      theAboutOmahaText = theBundle.getString(theKey);

      theKey = kDebugId;
      theDebugText = theBundle.getString(theKey);
      theKey = kDebugGetSetId;
      theDebugGetSetText = theBundle.getString(theKey);
      theKey = kDebugLogId;
      theDebugLogText = theBundle.getString(theKey);
    }
    catch ( MissingResourceException e ){
      // The loop stops at the first missing key, so later labels are not loaded on this call.
      DEBUG.Trace("Http cannot load a needed resource called: " + theKey);
      DEBUG.Log(this.getClass().getName(), "Malformed resource file", new StackTraceDebugModel(e));
    }
  }

  // Returns true if we have multiple smart or symmetra.
  private boolean isMultipleSmartOrSymmetra(PageContext aContext)
  {
      // Both conditions are needed: more than one UPS address, and a model name exactly equal to
      // one of the strings below, case included.
      boolean result = false;

      String models[] = {"Multiple Smart-UPS",
                         "Multiple Symmetra"};

      // Check if we have multiple ups or not
      if ( isMultipleUPS(aContext))
      {
          // A null model name matches none of the models, so it never enables Advanced Config.
          String modelName = (String)aContext.get(ModelName.kOid);
          for ( int i = 0;
                i < models.length;
                i++ )
          {
              // Calling equals on the literal keeps this comparison null-safe.
              if ( models[i].equals(modelName))
              {
                  result = true;
                  break;
              }
          }
      }

      return result;
  }

  // Returns true is we have multiple UPS.
  private boolean isMultipleUPS(PageContext aContext)
  {
      boolean result = false;

      // Only a Vector with two or more entries counts; a single InetAddress, null, or a Vector of
      // zero or one entries gives false.
      Object obj = aContext.get(IpAddress.kOid);
      if (obj instanceof Vector && ((Vector)obj).size() > 1)
      {
        result = true;
      }

      return result;
  }
}
