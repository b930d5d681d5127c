/*
 * Builds the left-hand menu frame of the browser interface as HTML. toHTML loads localized labels
 * for the request locale through changeLanguage and stores the server name and menu state in the
 * page context. It then has setupMenu assemble a graphic plus System, UPS, optional link, Help and
 * optional Debug entries, each built by a private create method from the loaded labels and from
 * values read out of the context. Most sub-entries target the frame named "content", while entries
 * that open a specific UPS or external help call javascript Goto in a new window. Labels must be
 * loaded before any create method runs, since those methods read the label fields directly.
 */
package com.meldevo.m11.components.WebServer.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.WebServer.html.apc.ApcMenu;
import com.meldevo.m11.components.WebServer.html.apc.ApcMenuItem;
import com.meldevo.m11.components.webserver.html.apc.ApcMenuState;
import com.meldevo.m11.components.webserver.html.apc.ApcServerName;
import com.meldevo.m11.components.webserver.html.apc.ApcSubMenuItem;
import com.meldevo.m11.components.WebServer.html.document.Body;
import com.meldevo.m11.components.WebServer.html.document.Head;
import com.meldevo.m11.components.WebServer.html.document.Html;
import com.meldevo.m11.components.WebServer.html.document.Link;
import com.meldevo.m11.components.WebServer.html.document.Script;
import com.meldevo.m11.components.WebServer.html.util.Image;
import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.powersource.communication.tcpip.DataRequestPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.IpAddress;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.AAOL.AAOLPCNetworkShutdownURL;

import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class provides the base New Omaha Browser Page (the Menu Page).
 * The menu page displays the product and IP addresses as well as containing
 * links to services provided by the servlet.
 * <p>
 * This class composites the abstract HTML object.
 */
public class OmahaMenuPage implements HTML
{
	/**
	 * Base name of the resource bundle in which changeLanguage looks up every label key below.
	 */
	private static final String kResourceFile = "com.meldevo.m11.components.WebServer.I18n.WebServer";
	/**
	 * Each of these keys is a resource-bundle key, loaded by changeLanguage into the label field
	 * of matching name.
	 */
	private static final String kSystemId = "Menu.System";
	private static final String kSystemConfigureId = "Menu.System.Configure";
	private static final String kSystemEventsId = "Menu.System.EventActions";
	private static final String kSystemConfigShutdownId = "Menu.System.ConfigShutdown";
	private static final String kSystemConfigTurnOffUpsId = "Menu.System.ConfigTurnOffUps";
	private static final String kSystemConnectedServersId = "Menu.System.ConnectedServers";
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
	private static final String kLinkId = "Menu.Link";
	private static final String kLinkToGroupsId = "Menu.Link.LinkToGroups";
	/**
	 * Not a bundle key: it names the page-context value holding the install group, used in the
	 * System heading.
	 */
	private static final String kInstallGroup = "InstallGroup";
	private static final String kOnlineHelpId = "Menu.Help.OnlineHelp";
	private static final String kTroubleshootId = "Menu.Help.Troubleshoot";
	/**
	 * The value under this key is a URL prefix to which createHelpMenuItem appends "EN" or "JP".
	 */
	private static final String kTroubleshootUrlId = "Menu.Help.Troubleshoot.url";
	
	/**
	 * Character code 1; createUPSMenuItem replaces every occurrence of it in the formatted model
	 * text with a space.
	 */
	private static final char CTRL_A = (char)(1);
	
	/**
	 * Created once per instance; each toHTML call adds a head and a body to it before rendering.
	 */
	private Html thePage;
	
	/**
	 * Localized labels filled by changeLanguage; they stay null until it runs, and a key missing
	 * from the bundle leaves that field and all later ones unchanged.
	 */
	private String theUPSText;
	/**
	 * Pattern passed to MessageFormat with the model name, or the unknown-model label, as argument
	 * {0}.
	 */
	private String theUPSModelText;
	private String theUPSUnknownModelText;
	private String theUPSPoweredText;
	/**
	 * Pattern formatted with the server name, or "Group #n : name", as argument {0}.
	 */
	private String theSystemText;
	private String theSystemConfigureText;
	private String theSystemEventsText;
	private String theSystemConfigShutdownText;
	private String theSystemConfigTurnOffUpsText;
	private String theSystemConnectedServersText;
	private String theSystemLogText;
	private String theAdvancedConfigText;
	private String theHelpText;
	private String theAboutOmahaText;
	private String theHelpContentsText;
	private String theDebugText;
	private String theDebugGetSetText;
	private String theDebugLogText;
	private String theLinkText;
	private String theLinkToGroupsText;
	private String theOnlineHelpText;
	private String theTroubleshootText;
	/**
	 * Combined with a two-letter language suffix to form the troubleshooting link.
	 */
	private String theTroubleshootUrlText;

	public OmahaMenuPage()
	{
		thePage = new Html();
	}

	/**
	 *  Builds a fully qualified menu
	 */
	public void setupMenu( ApcMenu menu, PageContext capability )
	{
		// Requires changeLanguage to have run, because every create method reads the label fields.
		// All items are built up front, even those that may not be added, and they are added in
		// display order: System, UPS, link, Help, and Debug last.
		ApcMenuItem upsItem = createUPSMenuItem( capability );
		ApcMenuItem systemItem = createServerMenuItem( capability );
		ApcMenuItem helpItem = createHelpMenuItem(capability);
		ApcMenuItem debugItem = createDebugMenuItem();
		ApcMenuItem linkItem = null;

		// Graphic
		menu.addMenuGraphic(new Image( "images/pcnetwork.gif", "43", "150" ));

		// Menu items
		menu.addMenuItem( systemItem );
		menu.addMenuItem( upsItem );
		
		// The link entry appears only when two or more groups are installed; with zero or one,
		// linkItem stays null and is never added.
		int numRunningGroup = M11Servlet.getTheInstalledGroupCount();
   		
   		if (numRunningGroup > 1)
   		{
			linkItem = createLinkMenuItem(capability);
			menu.addMenuItem( linkItem );
   		}

		menu.addMenuItem( helpItem );

		// Determine wether to display debug menu
		try {
			// The Debug entry is shown only while a file named debug.mnu exists in the process
			// working directory; a SecurityException during the check simply leaves it out.
			if (new File("debug.mnu").exists()) {
				menu.addMenuItem( debugItem );
			}
		} catch (SecurityException e) {
			// No need to display debug menu
		}
	}

	/**
	 * Order matters: labels are loaded for the request locale first so that setupMenu sees current
	 * text, and the server name is stored in the context before the page is rendered.
	 */
	public StringBuilder toHTML( PageContext capability )
	{
		//  Handle locales
		changeLanguage( capability.getLocale() );
		capability.setValue( "ServerName", ApcServerName.getInstance().getName() );
	
		// Menu State saves menu position in current session/page
		ApcMenuState menuState = new ApcMenuState();
		// Reads the current menu position from the request so it can be put back into the context
		// as "State" before rendering.
		menuState.parseQuery( capability );

		Head head = new Head();
		Body body = new Body();
		Link theStyleLink = new Link();
		Script theJavaScript = new Script();
	
		body.setBackgroundColor( "white" );
	
		theStyleLink.setRelationship( "stylesheet" );
		theStyleLink.setHypertextReference( "styles/apc.css" );
		theStyleLink.setMIMEType( "text/css" );
		
		theJavaScript.setLanguage( "JavaScript" );
		theJavaScript.setSource( "scripts/all.js" );
	
		head.add( theJavaScript );
		head.add( theStyleLink );
		
		thePage.add( head );
	
		// Menu, always current
		ApcMenu theMenu = new ApcMenu();

		// Build the menu
		setupMenu( theMenu, capability );
		
		// Set the menu state with capability
		capability.setValue( "State", menuState );
		
		body.add( theMenu );
		thePage.add( body );

		StringBuilder theStringBuffer = new StringBuilder();
		HTMLDebug.htmlComment( theStringBuffer, "Begin OmahaMenuPage" );
		// The rendered page sits between two debug HTML comments that mark where this page's
		// output begins and ends.
		theStringBuffer.append( thePage.toHTML( capability ) );
		HTMLDebug.htmlComment( theStringBuffer, "End OmahaMenuPage" );

		return theStringBuffer;
	}
	
	
	/**
	 * Builds a single-entry menu whose only sub-item loads the group-linking page into the content
	 * frame; the capability argument is not read.
	 */
	private ApcMenuItem createLinkMenuItem( PageContext capability )
	{
		ApcMenuItem linkItem = new ApcMenuItem();
		ApcSubMenuItem linkToGroups = new ApcSubMenuItem(null);
		
		linkItem.setText( theLinkText );
		
		linkToGroups.setText( theLinkToGroupsText );
		linkToGroups.setTarget( "content" );
		linkToGroups.setAction( OmahaServletPaths.kLinkToGroups );

		linkItem.addSubMenuItem( linkToGroups );
		return linkItem;
	}
	
	/**
	 * Builds the UPS heading with two sub-items: a model entry whose action depends on how many
	 * UPS addresses the context holds, and a connected-servers entry.
	 */
	private ApcMenuItem createUPSMenuItem( PageContext capability )
	{
		ApcMenuItem upsItem = new ApcMenuItem();
		ApcSubMenuItem upsModelItem = new ApcSubMenuItem(null);
		ApcSubMenuItem connectedUPSItem = new ApcSubMenuItem(null);
	
		upsItem.setText( theUPSText );
	
		Object [] args = new Object[1];
		// A null model name falls back to the localized unknown-model label, so the pattern always
		// gets an argument.
		args[0] = capability.get( ModelName.kOid );
		if ( args[0] == null )
		{
			args[0] = theUPSUnknownModelText;
		}
		String modelText =
			MessageFormat.format( theUPSModelText, args ).replace( CTRL_A, ' ' );
	
		// With more than one UPS address, or an empty address list, the model entry opens the
		// connected-UPS page in the content frame. Otherwise it opens that single UPS directly in
		// a new window.
		if( isMultipleUPS( capability ) ||
		    ( capability.get( IpAddress.kOid ) instanceof Vector &&
		      ( (Vector) capability.get( IpAddress.kOid ) ).isEmpty() ) )
		{
			
			upsModelItem.setText( modelText );
			upsModelItem.setTarget( "content" );
			upsModelItem.setAction( OmahaServletPaths.kConnectedUps );
		}
		else
		{
			InetAddress upsIpAddress;
			Integer port;
			Object ipAddressObj = capability.get( IpAddress.kOid );
			Object portObj = capability.get( DataRequestPort.kOid );
			// With a single UPS, the address value is either a one-element Vector, paired with the
			// first element of the port Vector, or a bare InetAddress paired with a bare Integer
			// port. The action becomes Goto('host:port'); for example, port 80 yields an action
			// ending in ":80')". Both values must be present here, or the casts and calls below
			// throw.
			if ( ipAddressObj instanceof Vector )
			{
				upsIpAddress = (InetAddress) ((Vector)ipAddressObj).elementAt(0);
				port = (Integer) ((Vector)portObj).elementAt(0);
			}
			else
			{
				upsIpAddress = (InetAddress) ipAddressObj;
				port = (Integer) portObj;
			}
			
			upsModelItem.setText( modelText );
			// Opens in a new browser window rather than in the content frame.
			upsModelItem.setTarget( "_blank" );
			upsModelItem.setJavaScript( true );
			upsModelItem.setAction( "javascript:Goto('" + upsIpAddress.getHostAddress() + ":" + port.toString() + "')" );
		}
		
		// The second sub-item always points at the connected-servers page, whichever branch was
		// taken above.
		connectedUPSItem.setText( theUPSPoweredText );
		connectedUPSItem.setTarget( "content" );
		connectedUPSItem.setAction( OmahaServletPaths.kConnectedServers );
	
		upsItem.addSubMenuItem( upsModelItem );
		upsItem.addSubMenuItem( connectedUPSItem );
	
		return upsItem;
	}

	/**
	 * Builds the System heading. Sub-items are added in the order log, events, shutdown and
	 * configure, then advanced config only for several UPSs whose model name starts with
	 * "Multiple".
	 */
	private ApcMenuItem createServerMenuItem( PageContext capability )
	{
		ApcMenuItem theSystemItem = new ApcMenuItem();
		ApcSubMenuItem theSystemConfigureItem = new ApcSubMenuItem(null);
		ApcSubMenuItem theSystemEventsItem = new ApcSubMenuItem(null);
		ApcSubMenuItem theSystemConfigShutdownItem = new ApcSubMenuItem(null);
		ApcSubMenuItem theSystemConfigTurnOffUpsItem = new ApcSubMenuItem(null);
		ApcSubMenuItem theSystemLogItem = new ApcSubMenuItem(null);
	
		Object [] args = new Object[1];
		
   		// The group prefix is used only when the context carries an install group and more than
   		// one group is installed. For example, group "2" on server "srv1" gives "Group #2 : srv1"
   		// as {0}; otherwise {0} is just the server name.
   		if (capability.hasValue( OmahaMenuPage.kInstallGroup ) &&
   			 (M11Servlet.getTheInstalledGroupCount() > 1))
   		{
   			String args2 = 
   				"Group #"+
   				(String)capability.getValue( OmahaMenuPage.kInstallGroup )+
   				" : "+ApcServerName.getInstance().getName();
   			
   			args[0] = args2;
   		}
   		else
   		{
			args[0] = ApcServerName.getInstance().getName();
   		}
		
		
		theSystemItem.setText( MessageFormat.format( theSystemText, args ) );
		
		// Configure sub-menu item
		theSystemConfigureItem.setText( theSystemConfigureText );
		theSystemConfigureItem.setTarget( "content" );
		theSystemConfigureItem.setAction( OmahaServletPaths.kConfigurePath );
	
		// Event Actions sub-menu item
		theSystemEventsItem.setText( theSystemEventsText );
		theSystemEventsItem.setTarget( "content" );
		theSystemEventsItem.setAction( OmahaServletPaths.kSelectEvents );
	
		// Config shutdown sub-menu item
		theSystemConfigShutdownItem.setTarget( "content" );
		
		// One sub-item serves both roles: a secondary group gets the shutdown configuration page,
		// and any other group gets the UPS turn-off configuration page, each with its own label.
		if (M11Servlet.isSecondaryGroup())
		{
		theSystemConfigShutdownItem.setText( theSystemConfigShutdownText );
		theSystemConfigShutdownItem.setAction( OmahaServletPaths.kConfigureShutdown );
		}
		else
		{
		theSystemConfigShutdownItem.setText( theSystemConfigTurnOffUpsText );
		theSystemConfigShutdownItem.setAction( OmahaServletPaths.kConfigureTurnOffUps );
		}
			
		// Event log sub-menu item
		theSystemLogItem.setText( theSystemLogText );
		theSystemLogItem.setTarget( "content" );
		theSystemLogItem.setAction( OmahaServletPaths.kEventLogPath );
	
		//Add the Sub menu items
		theSystemItem.addSubMenuItem( theSystemLogItem );
		theSystemItem.addSubMenuItem( theSystemEventsItem );
		theSystemItem.addSubMenuItem( theSystemConfigShutdownItem );
		theSystemItem.addSubMenuItem( theSystemConfigureItem );		
	
		if ( isMultipleSmartOrSymmetra( capability ) )
		{
			ApcSubMenuItem theSystemAdvancedConfig = new ApcSubMenuItem(null);
			theSystemAdvancedConfig.setText( theAdvancedConfigText );
			theSystemAdvancedConfig.setTarget( "content" );
			theSystemAdvancedConfig.setAction( OmahaServletPaths.kAdvancedConfig );
			theSystemItem.addSubMenuItem( theSystemAdvancedConfig );
		}
	
		return theSystemItem;
	}
	/**
	 * Builds the Help heading with contents, about, online help and troubleshooting sub-items,
	 * added in that order.
	 */
	private ApcMenuItem createHelpMenuItem( PageContext capability )
	{
		ApcMenuItem theHelpItem = new ApcMenuItem();
		ApcSubMenuItem theAboutOmahaItem = new ApcSubMenuItem(null);
		ApcSubMenuItem theHelpContentsItem = new ApcSubMenuItem(null);
		ApcSubMenuItem theOnlineHelpItem = new ApcSubMenuItem(null);
		ApcSubMenuItem theTroubleshootItem = new ApcSubMenuItem(null);
	
		theHelpItem.setText( theHelpText );
		
		// About Omaha sub-menu item
		theAboutOmahaItem.setText( theAboutOmahaText );
		theAboutOmahaItem.setJavaScript( true );
		// No target is set, so this entry relies on the Goto call alone.
		theAboutOmahaItem.setAction( "javascript:Goto('About')" );
	
		//Contents sub-menu item
		theHelpContentsItem.setText( theHelpContentsText );
		theHelpContentsItem.setTarget( "content" );
		theHelpContentsItem.setJavaScript( true );
		theHelpContentsItem.setAction( "javascript:ShowHelp('Index')" );
	
		// Online Help sub-menu item
		theOnlineHelpItem.setText( theOnlineHelpText );
		// Drops the first seven characters of the configured URL and passes the rest to Goto; a
		// null value, or one shorter than seven characters, throws here.
		String tempURL = (String)capability.get( AAOLPCNetworkShutdownURL.kOid );
		tempURL = tempURL.substring( 7 );
		theOnlineHelpItem.setAction( "javascript:Goto('" + tempURL + "')" );
		theOnlineHelpItem.setTarget( "_blank" );
		theOnlineHelpItem.setJavaScript( true );

		theTroubleshootItem.setText( theTroubleshootText );
		// The troubleshooting link ends in "JP" when any of four checks reports Japanese: the
		// default locale equals JAPAN or JAPANESE, or user.language or the LANG variable starts
		// with "ja". Otherwise it ends in "EN". For example, LANG "ja_JP.UTF-8" gives the prefix
		// followed by "JP".
		String localeLang = "EN";
		String langProp = "";
		try
		{
			// An unset LANG, or an Error while reading it, becomes an empty string, so the indexOf
			// check below fails.
			langProp = System.getenv("LANG");
			if (langProp == null)
			{
				langProp = "";
			}
		}
		catch (Error e)
		{
			langProp = "";
		}
		
		boolean isLocaleJP = false;
		if ( (Locale.getDefault().equals(Locale.JAPAN)) || 
				 (Locale.getDefault().equals(Locale.JAPANESE)) ||
				 (System.getProperty("user.language").indexOf("ja") == 0) ||
				 (langProp.indexOf("ja") == 0) )
		{
			isLocaleJP = true;
		}
		
		if (isLocaleJP)
		{
			localeLang = "JP";
		}
		
		theTroubleshootItem.setAction( "javascript:Goto('" + theTroubleshootUrlText + localeLang + "')");
		theTroubleshootItem.setTarget( "_blank" );
		theTroubleshootItem.setJavaScript( true );
	
		//Add the Sub menu items
		theHelpItem.addSubMenuItem( theHelpContentsItem );
		theHelpItem.addSubMenuItem( theAboutOmahaItem );
		theHelpItem.addSubMenuItem( theOnlineHelpItem );
		theHelpItem.addSubMenuItem( theTroubleshootItem );
		return theHelpItem;
	}
	
	/**
	 * Built on every menu request but added only when setupMenu finds the debug marker file; both
	 * sub-items open in the content frame.
	 */
	private ApcMenuItem createDebugMenuItem()
	{
		ApcMenuItem theDebugItem = new ApcMenuItem();
		ApcSubMenuItem theGetSetItem = new ApcSubMenuItem(null);
		ApcSubMenuItem theDebugLogItem = new ApcSubMenuItem(null);
	
		theDebugItem.setText( theDebugText );
		
		//GetSet sub-menu item
		theGetSetItem.setText( theDebugGetSetText );
		theGetSetItem.setTarget( "content" );
	
		// Debug log sub-menu item
		theDebugLogItem.setText( theDebugLogText );
		theDebugLogItem.setTarget( "content" );
		
		theGetSetItem.setAction( OmahaServletPaths.kDebugGetSetPath );
		theDebugLogItem.setAction( OmahaServletPaths.kDebugLogPath );
	
		//Add the Sub menu items
		theDebugItem.addSubMenuItem( theGetSetItem );
	
		theDebugItem.addSubMenuItem( theDebugLogItem );
	
		return theDebugItem;
	}

	/**
	 * Loads every label for the given locale, using the normal ResourceBundle fallback to the base
	 * bundle. Keys are read in sequence, so a MissingResourceException on one key leaves that
	 * label and all later ones at their previous values (null on the first call). The exception is
	 * only logged, never rethrown.
	 */
	public void changeLanguage( Locale theLocale)
	{
		String temp = new String( kResourceFile );
	
		try
		{
			ResourceBundle theBundle = ResourceBundle.getBundle( temp, theLocale);
			theUPSText = theBundle.getString( kUPSId );
			theUPSModelText = theBundle.getString( kUPSModelId );
			theUPSUnknownModelText = theBundle.getString( kUPSUnknownModelId );
			theUPSPoweredText = theBundle.getString( kUPSPoweredId );
			theSystemText = theBundle.getString( kSystemId );
			theSystemConfigureText = theBundle.getString( kSystemConfigureId );
			theSystemEventsText = theBundle.getString( kSystemEventsId );
			theSystemConfigShutdownText = theBundle.getString( kSystemConfigShutdownId );
			theSystemConfigTurnOffUpsText = theBundle.getString( kSystemConfigTurnOffUpsId );
			theSystemLogText = theBundle.getString( kSystemLogId );
			theAdvancedConfigText = theBundle.getString( kAdvancedConfigId);
			theSystemConnectedServersText = theBundle.getString( kSystemConnectedServersId );
			theHelpText = theBundle.getString( kHelpId );
			theHelpContentsText = theBundle.getString( kAboutHelpContentsId );
			theAboutOmahaText = theBundle.getString( kAboutOmahaId );
			theDebugText = theBundle.getString( kDebugId );
			theDebugGetSetText = theBundle.getString( kDebugGetSetId );
			theDebugLogText = theBundle.getString( kDebugLogId );
			theLinkText = theBundle.getString( kLinkId );
			theLinkToGroupsText = theBundle.getString( kLinkToGroupsId );
			theOnlineHelpText = theBundle.getString( kOnlineHelpId );
			theTroubleshootText = theBundle.getString( kTroubleshootId );
			theTroubleshootUrlText = theBundle.getString( kTroubleshootUrlId );
		}
		catch ( MissingResourceException e )
		{
			DEBUG.Trace( "Http cannot load a needed resource called: "+ temp );
			DEBUG.Log( this.getClass().getName(), "Malformed resource file", new StackTraceDebugModel( e ));
		}
		return;
	}
	
	/**
	 * Determines whether there are multiple UPSs whose model name starts
	 * with "Multiple"; only then the advanced configuration link is shown.
	 */
	private boolean isMultipleSmartOrSymmetra( PageContext capability )
	{
		// Returns true only when isMultipleUPS holds and the model name is non-null and begins
		// with "Multiple"; with a single UPS it returns false without reading the model name.
		boolean flag = false;
		String cType = "Multiple";
		String thisModelName = null;
	
		if ( isMultipleUPS( capability ) )
		{
			thisModelName = (String) capability.get( ModelName.kOid );
			if ( thisModelName == null )
				flag = false;
			else
			{
				if ( thisModelName.startsWith( cType ) == true )
					flag = true;
			}

		}

		return( flag );
	}

	/**
	 * True only when the address value is a Vector with two or more entries; a single InetAddress,
	 * a one-element or empty Vector, or null all give false.
	 */
	private boolean isMultipleUPS( PageContext capability )
	{
		boolean flag = false;
		Object upsIpAddress;
		upsIpAddress = capability.get( IpAddress.kOid );
		
		if ( ( upsIpAddress instanceof Vector) &&
		     ( ( (Vector) upsIpAddress ).size() > 1 ) )
			flag = true;

		return( flag );
	}
	/**
	 * True when comp/PacketRepeater.jar exists relative to the working directory, otherwise false.
	 */
	private boolean isHttpPortsEnable()
	{
		boolean flag = false;
	
		if ( new File( "comp" + File.separator + "PacketRepeater.jar" ).exists() )
		{
			flag = true;
		}

		return( flag );
	}

}
