package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcMenu;
import com.meldevo.m11.components.webserver.html.apc.ApcMenuItem;
import com.meldevo.m11.components.webserver.html.apc.ApcMenuState;
import com.meldevo.m11.components.webserver.html.apc.ApcServerName;
import com.meldevo.m11.components.webserver.html.apc.ApcSubMenuItem;
import com.meldevo.m11.components.webserver.html.document.Body;
import com.meldevo.m11.components.webserver.html.document.Head;
import com.meldevo.m11.components.webserver.html.document.Html;
import com.meldevo.m11.components.webserver.html.document.Script;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.components.webserver.servlets.M11Servlet;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

public class OmahaMenuPage implements HTML {

   private static final Logger logger = Logger.getLogger(OmahaMenuPage.class);
   private static final String kResourceFile = "com.meldevo.m11.components.WebServer.I18n.WebServer";
   private static final String kVersionFile = "com.meldevo.m11.components.WebServer.I18n.Version";
   private static final String kVersionId = "Pcns.Version";
   private static final String kSystemId = "Menu.System";
   private static final String kSystemConfigureId = "Menu.System.Configure";
   private static final String kSystemUpdatesId = "Menu.System.Updates";
   private static final String kSystemEventsId = "Menu.System.EventActions";
   private static final String kSystemConfigShutdownId = "Menu.System.ConfigShutdown";
   private static final String kSystemCfgWizardId = "Menu.System.CfgWizard";
   private static final String kSystemConfigTurnOffUpsId = "Menu.System.ConfigTurnOffUps";
   private static final String kSystemConnectedServersId = "Menu.System.ConnectedServers";
   private static final String kSystemLogId = "Menu.System.EventLog";
   private static final String kCfgWizardId = "Menu.System.CfgWizard";
   private static final String kAdvancedConfigId = "Menu.System.AdvancedConfig";
   private static final String kUPSId = "Menu.UPS";
   private static final String kUPSModelId = "Menu.UPS.Model";
   private static final String kUPSUnknownModelId = "Menu.UPS.UnknownModel";
   private static final String kUPSPoweredId = "Menu.UPS.Powered";
   private static final String kHelpId = "Menu.Help";
   private static final String kAboutOmahaId = "Menu.Help.Omaha";
   private static final String kAboutHelpContentsId = "Menu.Help.HelpContents";
   private static final String kLogoutId = "Menu.Logout";
   private static final String kDebugId = "Menu.Debug";
   private static final String kDebugGetSetId = "Menu.Debug.GetSet.Text";
   private static final String kDebugLogId = "Menu.Debug.Log";
   private static final String kLinkId = "Menu.Link";
   private static final String kLinkToGroupsId = "Menu.Link.LinkToGroups";
   private static final String kInstallGroup = "InstallGroup";
   private static final String kOnlineHelpId = "Menu.Help.OnlineHelp";
   private static final String kTroubleshootId = "Menu.Help.Troubleshoot";
   private static final String kTroubleshootUrlId = "Menu.Help.Troubleshoot.url";
   private static final String kOnlineSupportUrlId = "Menu.Help.OnlineSupport.url";

   private static final char CTRL_A = '\u0001';

   private Html thePage = new Html();

   private String thePcnsVersion = "EN";

   private String theUPSText;
   private String theUPSModelText;
   private String theUPSUnknownModelText;
   private String theUPSPoweredText;
   private String theSystemText;
   private String theSystemConfigureText;
   private String theSystemUpdatesText;
   private String theSystemEventsText;
   private String theSystemConfigShutdownText;
   private String theSystemConfigTurnOffUpsText;
   private String theSystemConnectedServersText;
   private String theSystemLogText;
   private String theSystemCfgWizardText;
   // Advanced Configuration
   private String theAdvancedConfigText;
   private String theHelpText;
   private String theAboutOmahaText;
   private String theHelpContentsText;
   private String theLogoutText;
   private String theDebugText;
   private String theDebugGetSetText;
   private String theDebugLogText;
   private String theLinkText;
   private String theLinkToGroupsText;
   private String theOnlineHelpText;
   private String theTroubleshootText;
   private String theTroubleshootUrlText;
   private String theOnlineSupportUrlText;

   public void setupMenu (ApcMenu theMenu, PageContext thePageContext) {
      ApcMenuItem upsItem = createUPSMenuItem(thePageContext);
      ApcMenuItem serverItem = createServerMenuItem(thePageContext);
      ApcMenuItem helpItem = createHelpMenuItem(thePageContext);
      ApcMenuItem debugItem = createDebugMenuItem();

      theMenu.addMenuGraphic(new Image("images/menulogo.gif"));
      theMenu.addMenuItem(serverItem);
      theMenu.addMenuItem(upsItem);
      if (M11Servlet.getInstalledGroupCount() > 1) {
         theMenu.addMenuItem(createLinkMenuItem(thePageContext));
      }
      theMenu.addMenuItem(helpItem);

      ApcMenuItem theLogoutItem = new ApcMenuItem(kLogoutId);
      theLogoutItem.setText(theLogoutText);
      theLogoutItem.setAction(OmahaServletPaths.kLogoutPath);
      theMenu.addMenuItem(theLogoutItem);

      try {
         File file = new File("debug.mnu");
         if (file.exists()) {
            theMenu.addMenuItem(debugItem);
         }
      }
      catch (SecurityException exception) {
      }
   }

   @Override
   public StringBuilder toHTML(PageContext thePageContext) {
      changeLanguage(thePageContext.getLocale());
      thePageContext.setValue("ServerName", ApcServerName.getInstance().getName());
      // Get the menu state based on the current page context.
      ApcMenuState theState = new ApcMenuState();
      theState.parseQuery(thePageContext);

      Head theHead = new Head();
      Body theBody = new Body();

      Script globalJS = new Script();

      theHead.addStyleSheet("styles/menu.css");
      Script prototypeJS = new Script();
      prototypeJS.setLanguage("JavaScript");
      prototypeJS.setSource("scripts/prototype.js");
      theHead.add(prototypeJS);

      globalJS.setLanguage("JavaScript");
      globalJS.setSource("scripts/all.js");
      theHead.add(globalJS);

      if (!isJapanese()) {
         // start the AJAX status icon tray
         theBody.addOnLoad("initAJAXStatisIconTray()");
      }
      thePage.add(theHead);

      ApcMenu theMenu = new ApcMenu();
      setupMenu(theMenu, thePageContext);
      thePageContext.setValue("State", theState);
      theBody.add(theMenu);
      thePage.add(theBody);
      StringBuilder theMenuString = new StringBuilder();
      HTMLDebug.htmlComment(theMenuString, "Begin OmahaMenuPage");
      theMenuString.append(thePage.toHTML(thePageContext));
      HTMLDebug.htmlComment(theMenuString, "End OmahaMenuPage");
      theMenuString.trimToSize();
      return theMenuString;
   }

   private ApcMenuItem createLinkMenuItem (PageContext thePageContext) {
      ApcMenuItem theLinkItem = new ApcMenuItem(kLinkId);
      ApcSubMenuItem theLinkToGroupsItem = new ApcSubMenuItem(kLinkToGroupsId);
      theLinkItem.setText(theLinkText);
      theLinkToGroupsItem.setText(theLinkToGroupsText);
      theLinkToGroupsItem.setAction(OmahaServletPaths.kLinkToGroups);
      theLinkItem.addSubMenuItem(theLinkToGroupsItem);
      return theLinkItem;

   }
   private ApcMenuItem createUPSMenuItem (PageContext thePageContext) {
      ApcMenuItem theUPSItem = new ApcMenuItem(kUPSId);
      ApcSubMenuItem theUPSModelItem = new ApcSubMenuItem(kUPSModelId);
      ApcSubMenuItem theUPSPoweredItem = new ApcSubMenuItem(kUPSPoweredId);
      theUPSItem.setText(theUPSText);
      String theUPSMsg = "";
      Object[] theUPSMessageArgs = new Object[1];
      theUPSMessageArgs[0] = thePageContext.get(Identification.ModelName.getObjectId());
      if (theUPSMessageArgs[0] == null) {
         theUPSMessageArgs[0] = theUPSUnknownModelText;
      }
      theUPSMsg = MessageFormat.format(theUPSModelText, theUPSMessageArgs);
      for (int j = 0; j < theUPSMsg.length(); j++) {
         if (CTRL_A == theUPSMsg.charAt(j)) {
            theUPSMsg = theUPSMsg.replace(CTRL_A, ' ');
         }
      }
      // An empty address list also opens the connected-UPS list.
      Object theIpVal = thePageContext.get(TCPIPCommunication.IpAddress.getObjectId());
      if (isMultipleUPS(thePageContext) || (theIpVal instanceof Vector && ((Vector<?>)theIpVal).isEmpty())) {
         theUPSModelItem.setText(theUPSMsg);
         theUPSModelItem.setAction(OmahaServletPaths.kConnectedUps);
      }
      else {
         Object protocolVal = thePageContext.get(TCPIPCommunication.Protocol.getObjectId());
         Object ipVal = thePageContext.get(TCPIPCommunication.IpAddress.getObjectId());
         Object dataRequestPortVal = thePageContext.get(TCPIPCommunication.DataRequestPort.getObjectId());
         String protocol = "http";
         InetAddress ip = null;
         Integer dataRequestPort = null;

         if (protocolVal instanceof String) {
            protocol = (String)protocolVal;
         }
         if (ipVal instanceof Vector) {
            ip = ((Vector<InetAddress>)ipVal).elementAt(0);
            dataRequestPort = ((Vector<Integer>)dataRequestPortVal).elementAt(0);
         }
         else {
            ip = (InetAddress)ipVal;
            dataRequestPort = (Integer)dataRequestPortVal;
         }

         theUPSModelItem.setText(theUPSMsg);
         theUPSModelItem.setJavaScript(true);
         if ((null != ip) && (null != dataRequestPort)) {
            theUPSModelItem.setAction("javascript:Goto('" + protocol + "://" + ip.getHostAddress() + ":" + dataRequestPort.toString() + "')");
         }
      }
      theUPSPoweredItem.setText(theUPSPoweredText);
      theUPSPoweredItem.setAction(OmahaServletPaths.kConnectedServers);

      theUPSItem.addSubMenuItem(theUPSModelItem);
      theUPSItem.addSubMenuItem(theUPSPoweredItem);
      return theUPSItem;
   }

   private ApcMenuItem createServerMenuItem (PageContext thePageContext) {
      ApcMenuItem theSystemItem = new ApcMenuItem(kSystemId);
      ApcSubMenuItem theSystemConfigureItem = new ApcSubMenuItem(kSystemConfigureId);
      ApcSubMenuItem theSystemUpdatesItem = new ApcSubMenuItem(kSystemUpdatesId);
      ApcSubMenuItem theSystemEventsItem = new ApcSubMenuItem(kSystemEventsId);
      ApcSubMenuItem theSystemConfigTurnOffUpsItem = new ApcSubMenuItem(kSystemConfigTurnOffUpsId);
      ApcSubMenuItem theSystemLogItem = new ApcSubMenuItem(kSystemLogId);
      ApcSubMenuItem theSystemCfgWizardItem = new ApcSubMenuItem(kSystemCfgWizardId);

      Object[] theServerMessageArgs = new Object[1];

      if (thePageContext.hasValue(kInstallGroup) && (M11Servlet.getInstalledGroupCount() > 1)) {
         theServerMessageArgs[0] = "Group #" + (String)thePageContext.getValue(kInstallGroup) + " : " + ApcServerName.getInstance().getName();
      }
      else {
         theServerMessageArgs[0] = ApcServerName.getInstance().getName();
      }
      theSystemItem.setText(MessageFormat.format(theSystemText, theServerMessageArgs));

      theSystemConfigureItem.setText(theSystemConfigureText);
      theSystemConfigureItem.setAction(OmahaServletPaths.kConfigurePath);

      theSystemUpdatesItem.setText(theSystemUpdatesText);
      theSystemUpdatesItem.setAction(OmahaServletPaths.kUpdatesPath);
      theSystemEventsItem.setText(theSystemEventsText);
      theSystemEventsItem.setAction(OmahaServletPaths.kSelectEvents);
      if(M11Servlet.isSecondaryGroup()) {
         theSystemConfigTurnOffUpsItem.setText(theSystemConfigShutdownText);
         theSystemConfigTurnOffUpsItem.setAction(OmahaServletPaths.kConfigureShutdown);
      }else{
         theSystemConfigTurnOffUpsItem.setText(theSystemConfigTurnOffUpsText);
         theSystemConfigTurnOffUpsItem.setAction(OmahaServletPaths.kConfigureTurnOffUps);
      }
      theSystemLogItem.setText(theSystemLogText);
      theSystemLogItem.setAction(OmahaServletPaths.kEventLogPath);
      theSystemCfgWizardItem.setText(theSystemCfgWizardText);
      theSystemCfgWizardItem.setJavaScript(true);
      theSystemCfgWizardItem.setTarget("_parent");
      theSystemCfgWizardItem.setAction(OmahaServletPaths.kCfgWizard);
      theSystemItem.addSubMenuItem(theSystemLogItem);
      theSystemItem.addSubMenuItem(theSystemEventsItem);
      theSystemItem.addSubMenuItem(theSystemConfigTurnOffUpsItem);
      theSystemItem.addSubMenuItem(theSystemConfigureItem);
      if (!isJapanese()) {
         theSystemItem.addSubMenuItem(theSystemUpdatesItem);
      }
      theSystemItem.addSubMenuItem(theSystemCfgWizardItem);
      if (isMultipleSmartOrSymmetra(thePageContext)) {
         ApcSubMenuItem theAdvancedConfigItem = new ApcSubMenuItem(kAdvancedConfigId);
         theAdvancedConfigItem.setText(theAdvancedConfigText);
         theAdvancedConfigItem.setAction(OmahaServletPaths.kAdvancedConfig);
         theSystemItem.addSubMenuItem(theAdvancedConfigItem);
      }
      return theSystemItem;
   }

   private ApcMenuItem createHelpMenuItem (PageContext thePageContext) {
      ApcMenuItem theHelpItem = new ApcMenuItem(kHelpId);

      ApcSubMenuItem theAboutOmahaItem = new ApcSubMenuItem(kAboutOmahaId);
      ApcSubMenuItem theHelpContentsItem = new ApcSubMenuItem(kAboutHelpContentsId);
      ApcSubMenuItem theOnlineHelpItem = new ApcSubMenuItem(kOnlineHelpId);
      ApcSubMenuItem theTroubleshootItem = new ApcSubMenuItem(kTroubleshootId);
      theHelpItem.setText(theHelpText);
      theAboutOmahaItem.setText(theAboutOmahaText);
      theAboutOmahaItem.setJavaScript(true);
      theAboutOmahaItem.setAction("javascript:Goto('About')");
      theHelpContentsItem.setText(theHelpContentsText);
      theHelpContentsItem.setJavaScript(true);
      theHelpContentsItem.setAction("javascript:ShowHelp('help.html','Index')");
      theOnlineHelpItem.setText(theOnlineHelpText);
      theOnlineHelpItem.setAction("javascript:Goto('" + theOnlineSupportUrlText + "')");
      theOnlineHelpItem.setJavaScript(true);
      theTroubleshootItem.setText(theTroubleshootText);
      String queryString = "EN";
      if (this.isJapanese()) {
         queryString = "JP";
      }
      theTroubleshootItem.setAction("javascript:Goto('" + theTroubleshootUrlText + queryString + "')");
      theTroubleshootItem.setJavaScript(true);
      theHelpItem.addSubMenuItem(theHelpContentsItem);
      theHelpItem.addSubMenuItem(theAboutOmahaItem);
      theHelpItem.addSubMenuItem(theOnlineHelpItem);
      theHelpItem.addSubMenuItem(theTroubleshootItem);
      return theHelpItem;
   }

   private ApcMenuItem createDebugMenuItem () {
      ApcMenuItem theDebugItem = new ApcMenuItem(kDebugId);
      ApcSubMenuItem theDebugGetSetItem = new ApcSubMenuItem(kDebugGetSetId);
      ApcSubMenuItem theDebugLogItem = new ApcSubMenuItem(kDebugLogId);
      theDebugItem.setText(theDebugText);
      theDebugGetSetItem.setText(theDebugGetSetText);
      theDebugLogItem.setText(theDebugLogText);
      theDebugGetSetItem.setAction(OmahaServletPaths.kDebugGetSetPath);
      theDebugLogItem.setAction(OmahaServletPaths.kDebugLogPath);
      theDebugItem.addSubMenuItem(theDebugGetSetItem);
      theDebugItem.addSubMenuItem(theDebugLogItem);
      return theDebugItem;
   }

   public void changeLanguage (Locale thePageLocale) {
      String fileName = kResourceFile;

      try {
         ResourceBundle theResource = ResourceBundle.getBundle(fileName, thePageLocale);

         theUPSText = theResource.getString(kUPSId);
         theUPSModelText = theResource.getString(kUPSModelId);
         theUPSUnknownModelText = theResource.getString(kUPSUnknownModelId);
         theUPSPoweredText = theResource.getString(kUPSPoweredId);
         theSystemText = theResource.getString(kSystemId);
         theSystemConfigureText = theResource.getString(kSystemConfigureId);
         theSystemUpdatesText = theResource.getString(kSystemUpdatesId);
         theSystemEventsText = theResource.getString(kSystemEventsId);
         theSystemConfigShutdownText = theResource.getString(kSystemConfigShutdownId);
         theSystemConfigTurnOffUpsText = theResource.getString(kSystemConfigTurnOffUpsId);
         theSystemLogText = theResource.getString(kSystemLogId);
         theSystemCfgWizardText = theResource.getString(kCfgWizardId);
         theAdvancedConfigText = theResource.getString(kAdvancedConfigId);
         theSystemConnectedServersText = theResource.getString(kSystemConnectedServersId);
         theHelpText = theResource.getString(kHelpId);
         theHelpContentsText = theResource.getString(kAboutHelpContentsId);
         theAboutOmahaText = theResource.getString(kAboutOmahaId);
         theLogoutText = theResource.getString(kLogoutId);
         theDebugText = theResource.getString(kDebugId);
         theDebugGetSetText = theResource.getString(kDebugGetSetId);
         theDebugLogText = theResource.getString(kDebugLogId);
         theLinkText = theResource.getString(kLinkId);
         theLinkToGroupsText = theResource.getString(kLinkToGroupsId);
         theOnlineHelpText = theResource.getString(kOnlineHelpId);
         theTroubleshootText = theResource.getString(kTroubleshootId);
         theTroubleshootUrlText = theResource.getString(kTroubleshootUrlId);
         theOnlineSupportUrlText = theResource.getString(kOnlineSupportUrlId);
      }
      catch (MissingResourceException e) {
         logger.error("Http cannot load a needed resource called: " + fileName, e);
      }
      try {
         fileName = kVersionFile;
         ResourceBundle theResource = ResourceBundle.getBundle(fileName, thePageLocale);
         thePcnsVersion = theResource.getString(kVersionId);
      }
      catch (MissingResourceException e) {
         logger.error("Http cannot load a needed resource called: " + fileName, e);
      }
   }

   private boolean isMultipleSmartOrSymmetra (PageContext thePageContext) {
      boolean isSymOrSmt = false;
      String SYMMETRA_PREFIX = "Redundant";
      if (isMultipleUPS(thePageContext)) {
         String theModelName = (String)thePageContext.get(Identification.ModelName.getObjectId());
         if (theModelName == null) {
            isSymOrSmt = false;
         }
         else {
            if (theModelName.startsWith(SYMMETRA_PREFIX)) {
               isSymOrSmt = true;
            }
         }
      }
      return isSymOrSmt;
   }

   private boolean isMultipleUPS (PageContext thePageContext) {
      // More than one UPS address means a multi-UPS configuration.
      boolean isMulti = false;
      Object ipVal = thePageContext.get(TCPIPCommunication.IpAddress.getObjectId());
      if (ipVal instanceof Vector) {
         if (((Vector<InetAddress>)ipVal).size() > 1) {
            isMulti = true;
         }
      }
      return isMulti;
   }
   private boolean isJapanese () {
      if (thePcnsVersion.equals("JP")) {
         return Boolean.TRUE;
      }
      else {
         return Boolean.FALSE;
      }

   }
}
