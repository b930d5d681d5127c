/*
 * Renders the HTML navigation frame for the device web interface: a framed page whose middle
 * section is a menu of links. Each link script sets the sibling content frame's location to a
 * page, with the session's channel ID appended as a query string. On each request, doGet first
 * refreshes cached communication type, communication status and environment-card presence from
 * get(...). makeNewMenu and its helpers then read those fields to choose which menus and targets
 * appear. The cached values live in instance fields, so every request on this servlet instance
 * shares them.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.servlet.apcmenu.ApcMainMenu;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcMainMenuItem;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcMenuSeparator;
import com.meldevo.m11.components.http.servlet.apcmenu.ApcSubMenuItem;
import com.meldevo.m11.components.http.servlet.apcmenu.BaseApcMenuItem;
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

/**
 * The ApcMenuServlet provides the UPS Main Menu for main frame of the HTTP M11.
 *
 */
public class ApcMenuServlet extends M11Servlet
{
	//
	// The localized menus.
	//
	private Hashtable theLocalizedMenus = new Hashtable();

   //
   // Keys for the resource strings.
   //
   private static final String kUPSName = "UPS.Name";
   /**
    * Label used in place of the real model name when the communication type is neither 1 nor 3.
    */
   private static final String kUPSSimpleName = "UPS.SimpleName";   
   private static final String kUPSStatus = "UPS.Status";
   private static final String kUPSConfigure = "UPS.Configure";
   private static final String kUPSDiagnostics = "UPS.Diagnostics";
   private static final String kUPSAbout = "UPS.About";
   
   private static final String kMUPSMenuName = "MUPS.MenuName";
   private static final String kMUPSStatus = "MUPS.Status";
   private static final String kMUPSProbeSettings = "MUPS.ProbeSettings";
   private static final String kMUPSContactSettings = "MUPS.ContactSettings";
   
   private static final String kEventsMenuName = "Events.MenuName";
   private static final String kEventsLogs = "Events.Logs";
   private static final String kEventsActions = "Events.Actions";
   private static final String kEventsRecipients = "Events.Recipients";
   private static final String kEventsConfigure = "Events.Configure";
   
   private static final String kDataLogMenuName = "DataLog.MenuName";
   private static final String kDataLogViewLog = "DataLog.ViewLog";
   private static final String kDataLogConfigure = "DataLog.ConfigureLog";
   
   private static final String kSystemMenuName = "ProtectedSystem.MenuName";
   private static final String kPSShutdownSettings = "ProtectedSystem.ShutdownSettings";
   private static final String kPSSystemSettings = "ProtectedSystem.SystemSettings";
   private static final String kPSShutdownNow = "ProtectedSystem.ShutdownNow";
   private static final String kPSAbout = "ProtectedSystem.About";
   
   private static final String kHelpMenuName = "Help.MenuName";
   private static final String kHelpContents = "Help.Contents";
   private static final String kHelpAssistantOnline = "Help.AssistantOnline";
   private static final String kHelpAbout = "Help.About";
   
   /**
    * Names the output encoding as well as a resource string; doGet falls back to windows-1252 when
    * the locale has no value for it.
    */
   private static final String kCharSet = "CharacterSet";

   //
   // Filename of the resource strings used to localize this servlet.
   //
   private final String theResourceFile =
      "com.meldevo.m11.components.http.servlet.I18N.ApcMenuServlet";

   //
   // Resource keys.
   //
   private static final String[] theResourceKeys =
   {
      kUPSName,
      kUPSStatus,
      kUPSConfigure,
      kUPSDiagnostics,
      kUPSSimpleName,
      kUPSAbout,
      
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
      
      kCharSet
   };
   
   /**
    * Passed to every ApcSubMenuItem so each submenu entry is tied to this servlet's path.
    */
   private static final String kServletPath = "/MenuServlet";
   /**
    * Stays false until getUpsModelName finds a name. While it is false, each doGet clears
    * theLocalizedMenus again.
    */
   private boolean theUpsModelNameRetrievedFlag = false;
	/**
	 * Mirrors whether EnvironmentFirmwareRevision was non-null at the last check. Only
	 * changeInEnvCardAvailability updates it.
	 */
	private boolean theEnvironmentCardAvailabilityFlag = false;
	/**
	 * Starts at 2, and only the value 1 gives the full UPS menu. A first reading of 1 therefore
	 * counts as a change and clears the menus.
	 */
	private int theCommunicationStatus = 2;
   /**
    * Starts at 0, the same value getCommunicationType returns when no type is stored. Types 1 and
    * 3 unlock the data log, the full UPS submenu and the detailed shutdown settings page.
    */
   private int theCommunicationType = 0;

   public ApcMenuServlet()
   {
      super();
      // Sets the security type before any request is served; the base class decides what the value
      // 1 means.
      super.setServletSecurityType(1);
   }

   protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable envVars, LocaleData localeData) throws ServletException, IOException
   {
      // Refreshes the communication type before the menu is built, because makeNewMenu,
      // makeUpsMenu and getUpsModelName all read the field. A change of type alone does not
      // trigger the clear below.
      int communicationType = getCommunicationType();
      if (communicationType != theCommunicationType)
      {
         // Change to our data members
         theCommunicationType = communicationType;
      }
		// Both checks run before the if, so each one updates its field on every request; putting
		// the calls inside the || would skip the second one whenever the first returned true.
		boolean commStatusChange = changeInCommState();
		boolean envCardAvailabilityChange = changeInEnvCardAvailability();
		if (commStatusChange || envCardAvailabilityChange || !theUpsModelNameRetrievedFlag)
		{
			theLocalizedMenus.clear(); // Force a recreation of menus
		}
		// Encodes the response bytes with the locale's CharacterSet, or windows-1252 if it has
		// none. The meta tag below reports the same choice, so the declared charset matches the
		// bytes actually written.
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(response.getOutputStream(),
			null != localeData.getProperty(kCharSet) ? localeData.getProperty(kCharSet) : "windows-1252"));
		pw.print("<html lang=\"");
		// The lang attribute is the Locale's toString form, for example en_US with an underscore.
		pw.print(localeData.getLocale().toString());
		pw.println("\">");
		pw.println("<head>");

      String charset = localeData.getProperty(kCharSet);
      if (charset != null)
      {
         pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset + "\">");
      }
      else
      {
         pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
      }

		pw.println("  <link rel=\"stylesheet\" type=\"text/css\" href=\"/styles/apc.css\">");
		pw.println("</head>");
		
		pw.println("<body bgcolor=\"#FFFFFF\" link=\"#FFFFFF\" vlink=\"#FFFFFF\" alink=\"#FFFFFF\">");
		// Emits the header fragment stored for this session's ID, ahead of the menu table.
		pw.println((String) get(SecurePageHeader.kOid, getSessionID()));

		pw.println("<table bgColor=\"#003366\" border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\" height=\"100%\">");
		pw.println("  <tr>");
		pw.println("    <td valign=\"top\">");
		pw.println("    <table bgcolor=\"#003366\" border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\">");
		pw.println("      <tr>");
		pw.println("        <td width=\"16\" height=\"15\" valign=\"top\"><img src=\"/images/cornuplft.gif\" width=\"15\" height=\"13\"></td>");
		pw.println("        <td width=\"100%\" height=\"15\" ><img src=\"/images/invis.gif\"></td>");
		pw.println("        <td width=\"16\" height=\"15\" valign=\"top\"><img src=\"/images/cornuprt.gif\" width=\"15\" height=\"13\"></td>");
		pw.println("      </tr>");
		pw.println("    </table>");
		pw.println("    </td>");
		pw.println("  </tr>");
		pw.println("  <tr valign=\"top\">");
		pw.println("    <td width=\"100%\" valign=\"top\">");
		pw.println("    <table bgcolor=\"#003366\" border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\">");
		pw.println("      <tr>");
		pw.println("        <td valign=\"top\" align=\"center\">");
		pw.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
		pw.println("          <tr>");
		pw.println("            <td width=\"100%\"><img src=\"/images/pcmgr.gif\"></td>");
		pw.println("          </tr>");
		pw.println("          <tr>");
		pw.println("            <td height=\"10\"></td>");
		pw.println("          </tr>");
		pw.println("          <tr>");
		pw.print("            <td width=\"100%\" align=\"center\" class=\"APCHostName\">");
		// Shows the host name from the request, that is, the name the client used to reach the
		// server.
		pw.print(request.getServerName());
		pw.println("</td>");
		pw.println("          </tr>");
		pw.println("          <tr>");
		pw.println("            <td height=\"10\"></td>");
		pw.println("          </tr>");
		pw.println("        </table>");		
		pw.println("        </td>");
		pw.println("      </tr>");		
		pw.println("      <tr>");
		pw.println("        <td width=\"100%\" valign=\"top\">");
		pw.println("        <table border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\">");
		
      // Must run after the state refresh above, because the helpers choose menus from the
      // just-updated fields. toHtml writes rows into the inner table opened just before.
      ApcMainMenu menu = getMenu(localeData);
      menu.toHtml(pw, envVars);
  
		pw.println("        </table>");
		pw.println("        </td>");		
		pw.println("      </tr>");		
      pw.println("    </table>");
		pw.println("    </td>");
		pw.println("  </tr>");
		pw.println("  <tr>");
		pw.println("    <td bgColor=\"#003366\"><img src=\"/images/invis.gif\"></td>");
		pw.println("  </tr>");
		pw.println("  <tr>");
		pw.println("    <td valign=\"bottom\">");
		pw.println("    <table bgcolor=\"#003366\" border=\"0\" cellPadding=\"0\" cellSpacing=\"0\" width=\"100%\">");
		pw.println("      <tr>");
		pw.println("        <td VALIGN=BOTTOM HEIGHT=\"13\" WIDTH=\"16\"><img src=\"/images/cornlwrlft.gif\" width=\"15\" height=\"13\"></td>");
		pw.println("        <td width=\"100%\"><img src=\"/images/invis.gif\"></td>");
		pw.println("        <td valign=bottom height=\"13\" align=\"right\"><img src=\"/images/cornlwrrt.gif\" width=\"15\" height=\"13\"></td>");
		pw.println("      </tr>");
		pw.println("    </table>");
		pw.println("    </td>");
		pw.println("  </tr>");
		pw.println("</table>");
		pw.println("</body>");
		pw.println("</html>");
		// Closing the writer flushes the buffered HTML and closes the response stream, so nothing
		// can be written after this.
		pw.close();
   }

   protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable pathParams, LocaleData locale)
         throws ServletException, IOException
	{
      // POST is served exactly like GET; the request body is not read.
      doGet(request, response, pathParams, locale);
	}

   /**
    * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceKeys()
    */
   protected String[] getResourceKeys()
   {
      // Every key passed to localeData.getProperty in this class appears in this array, together
      // with the charset key.
      return theResourceKeys;
   }

   /**
    * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceFilename()
    */
   protected String getResourceFilename()
   {
      return theResourceFile;
   }
	
	/**
	 * Builds a fresh menu on every call rather than reading theLocalizedMenus, so the session ID
	 * in the links is always the current one.
	 */
	private ApcMainMenu getMenu(LocaleData localeData)
	{
		// Need to ensure menu has updated channelIDs
		return makeNewMenu(localeData);
	}
	
	private ApcMainMenu makeNewMenu(LocaleData localeData)
	{
		// The query string pairs the authentication field name with the session ID. For example, a
		// name K and a session S give K=S, so a link becomes
		// parent.content.location="/eventlogview?K=S";.
		String oidKey = (String)get(AuthenticationFieldName.kOid);
		String channelIdQueryString = oidKey + "=" + getSessionID();
		 
		// Top-most menu...
		ApcMainMenu theMenu = new ApcMainMenu("parent.content.location=\"/original?" +
															channelIdQueryString + "\";");
                                                  
      // Then insert a spacer...
      theMenu.addMenuItem(new ApcMenuSeparator());

      // Then make UPS menus...
      BaseApcMenuItem tempItem = null;
      // Menu order: top link, separator, UPS, environment card if present, separator, Events, Data
      // Log for types 1 and 3, separator, Protected System, separator, Help.
      makeUpsMenu(theMenu,localeData,channelIdQueryString);

      // Then make environment menus...
      makeEnvironmentCardMenu(theMenu,localeData,channelIdQueryString);
		
      // Then insert a spacer...
      theMenu.addMenuItem(new ApcMenuSeparator());

      // Then make Events items...
      BaseApcMenuItem eventsItem =
            new ApcMainMenuItem(localeData.getProperty(kEventsMenuName), null);
      
      // All four Events entries are added whatever the communication type or status.
      eventsItem.addMenuItem(
         new ApcSubMenuItem(kServletPath, localeData.getProperty(kEventsLogs),
                        "parent.content.location=\"/eventlogview?" + channelIdQueryString + "\";"));         
      
      eventsItem.addMenuItem(
         new ApcSubMenuItem(kServletPath, localeData.getProperty(kEventsActions),
                        "parent.content.location=\"/eventsactions?" + channelIdQueryString + "\";"));
      
      eventsItem.addMenuItem(
         new ApcSubMenuItem(kServletPath, localeData.getProperty(kEventsRecipients),
                        "parent.content.location=\"/eventsrecipients?" + channelIdQueryString + "\";"));
 
      eventsItem.addMenuItem(
         new ApcSubMenuItem(kServletPath, localeData.getProperty(kEventsConfigure),
                        "parent.content.location=\"/eventlogconfigure?" + channelIdQueryString + "\";"));
					
		theMenu.addMenuItem(eventsItem);

      // The Data Log menu is left out entirely for any type other than 1 or 3; no empty menu is
      // added in its place.
      if (1 == theCommunicationType ||
          3 == theCommunicationType) 
      {      
         BaseApcMenuItem dataLogItem =
               new ApcMainMenuItem(localeData.getProperty(kDataLogMenuName), null);

         dataLogItem.addMenuItem(
            new ApcSubMenuItem(kServletPath, localeData.getProperty(kDataLogViewLog),
                           "parent.content.location=\"/datalogview?" + channelIdQueryString + "\";"));
            
         dataLogItem.addMenuItem(
            new ApcSubMenuItem(kServletPath, localeData.getProperty(kDataLogConfigure),
                           "parent.content.location=\"/datalogconfigure?" + channelIdQueryString + "\";"));
       
         theMenu.addMenuItem(dataLogItem);               
      }
		
      // Then insert a spacer...
      theMenu.addMenuItem(new ApcMenuSeparator());
      
      // Protected System..
      BaseApcMenuItem protectedSystemItem =
            new ApcMainMenuItem(localeData.getProperty(kSystemMenuName), null);

      // Both branches use the same label but point at different pages: psshutdownsettings for
      // types 1 and 3, simpleshutdownsettings for any other type.
      if (1 == theCommunicationType ||
          3 == theCommunicationType) 
      {
	      String theUrl = "parent.content.location=\"/psshutdownsettings?" + channelIdQueryString + "\";";
	    	protectedSystemItem.addMenuItem(
	         new ApcSubMenuItem(kServletPath, localeData.getProperty(kPSShutdownSettings),
	                        theUrl)); 
      }
      else
      {
         protectedSystemItem.addMenuItem(
	         new ApcSubMenuItem(kServletPath, localeData.getProperty(kPSShutdownSettings),
	                        "parent.content.location=\"/simpleshutdownsettings?" + channelIdQueryString + "\";"));
      }


      // The remaining Protected System entries do not depend on the communication state.
      protectedSystemItem.addMenuItem(
         new ApcSubMenuItem(kServletPath, localeData.getProperty(kPSSystemSettings),
                        "parent.content.location=\"/pssystemsettings?" + channelIdQueryString + "\";"));
	 
      protectedSystemItem.addMenuItem(
         new ApcSubMenuItem(kServletPath, localeData.getProperty(kPSShutdownNow),
                        "parent.content.location=\"/psshutdownnow?" + channelIdQueryString + "\";"));

      protectedSystemItem.addMenuItem(
         new ApcSubMenuItem(kServletPath, localeData.getProperty(kPSAbout),
                        "parent.content.location=\"/psabout?" + channelIdQueryString + "\";"));

      theMenu.addMenuItem(protectedSystemItem);
      
      // Then insert a spacer.. 
      theMenu.addMenuItem(new ApcMenuSeparator()); 
                        
      // Help
      BaseApcMenuItem helpItem =
            new ApcMainMenuItem(localeData.getProperty(kHelpMenuName) , null);

      // Help Contents is the only entry without the channel-ID query; it opens a fixed help page.
      helpItem.addMenuItem(
         new ApcSubMenuItem(kServletPath, localeData.getProperty(kHelpContents),
                        "parent.content.location=\"/contexthelp?page=helpContents.htm\";"));          

      helpItem.addMenuItem(
         new ApcSubMenuItem(kServletPath, localeData.getProperty(kHelpAbout),
                        "parent.content.location=\"/helpabout?" + channelIdQueryString + "\";"));                          

      theMenu.addMenuItem(helpItem); 

		return theMenu;
	}

   /**
    * Called only from makeUpsMenu when the status is 1. Types 1 and 3 read the model name from the
    * device data; any other type uses the localized simple name.
    */
   private String getUpsModelName(LocaleData localeData)
   {
      String modelName = null;
      if (1 == theCommunicationType ||
          3 == theCommunicationType) 
      {         
         modelName = (String)get(ModelName.kOid);
      }
      else
      {
         modelName = localeData.getProperty(kUPSSimpleName);
      }
      
      // A missing name falls back to the generic UPS label and leaves the flag false. For example,
      // type 1 with no stored ModelName shows the UPS.Name text, and the next doGet clears the
      // menus again.
      if (null == modelName)
      {
         modelName = localeData.getProperty(kUPSName);
         theUpsModelNameRetrievedFlag = false;
      }
      else
      {
         theUpsModelNameRetrievedFlag = true;
      }
      return modelName;
   }

   private void makeUpsMenu(ApcMainMenu theMenu, LocaleData localeData,
                              String channelIdQueryString)
   {
      BaseApcMenuItem upsItem = null;
      
      // With a status of 1, the submenu depends on the type. Types 1 and 3 get Status, Configure,
      // Diagnostics and About. Any other type gets only a Status entry pointing at /original.
      if (1 == theCommunicationStatus)
      {
         String upsDisplayName = getUpsModelName(localeData);
         upsItem = new ApcMainMenuItem(upsDisplayName, null);
           
         // UPS Status key..
         if (1 == theCommunicationType ||
             3 == theCommunicationType)
         {         
            upsItem.addMenuItem(
               new ApcSubMenuItem(kServletPath, localeData.getProperty(kUPSStatus),
                           "parent.content.location=\"/status?" + channelIdQueryString + "\";"));         
         }
         else
         {
            upsItem.addMenuItem(
               new ApcSubMenuItem(kServletPath, localeData.getProperty(kUPSStatus),
                           "parent.content.location=\"/original?" + channelIdQueryString + "\";"));         
         }
     
         if (1 == theCommunicationType ||
             3 == theCommunicationType)
         {     
            upsItem.addMenuItem(
               new ApcSubMenuItem(kServletPath, localeData.getProperty(kUPSConfigure),
                           "parent.content.location=\"/configure?" + channelIdQueryString + "\";"));
                     
            upsItem.addMenuItem(
               new ApcSubMenuItem(kServletPath, localeData.getProperty(kUPSDiagnostics),
                           "parent.content.location=\"/diagnostics?" + channelIdQueryString + "\";"));

            // About key..
            upsItem.addMenuItem(
               new ApcSubMenuItem(kServletPath, localeData.getProperty(kUPSAbout),
                           "parent.content.location=\"/aboutups?" + channelIdQueryString + "\";"));
         }
      }
      else
      {
         // Any status other than 1, including the initial 2, gives a UPS menu with the generic
         // label and a single Status entry. The model name is not looked up.
         upsItem = new ApcMainMenuItem(localeData.getProperty(kUPSName), null);
         upsItem.addMenuItem(
            new ApcSubMenuItem(kServletPath, localeData.getProperty(kUPSStatus),
                        "parent.content.location=\"/original?" + channelIdQueryString + "\";"));         
      }
          
      // A UPS menu is added in every case, so the UPS section is never missing.
      theMenu.addMenuItem(upsItem); 
   }
   
   private void makeEnvironmentCardMenu(ApcMainMenu theMenu, LocaleData localeData,
                              String channelIdQueryString)
   {
      BaseApcMenuItem environmentCardItem = null;

      // Nothing is added when no card was seen. The separator that makeNewMenu adds next then
      // directly follows the UPS menu.
      if (theEnvironmentCardAvailabilityFlag)
      {
	      environmentCardItem = new ApcMainMenuItem(localeData.getProperty(kMUPSMenuName),null);
	
	      environmentCardItem.addMenuItem(
	         new ApcSubMenuItem(kServletPath, localeData.getProperty(kMUPSStatus),
	                        "parent.content.location=\"/environmentstatus?" + channelIdQueryString + "\";"));
	
	      environmentCardItem.addMenuItem(
	         new ApcSubMenuItem(kServletPath, localeData.getProperty(kMUPSProbeSettings),
	                        "parent.content.location=\"/environmentprobe?" + channelIdQueryString + "\";"));
	
	      environmentCardItem.addMenuItem(
	         new ApcSubMenuItem(kServletPath, localeData.getProperty(kMUPSContactSettings),
	                        "parent.content.location=\"/environmentcontact?" + channelIdQueryString + "\";"));
	
	      
	      theMenu.addMenuItem(environmentCardItem);
      }
   }

	/**
	 * Returning true forces a clear of theLocalizedMenus.
	 * @return true if there is a change in Environment Card presence.
	 */
	private boolean changeInEnvCardAvailability ()
	{
		boolean theReturnFlag = false;
		// The card counts as present whenever its firmware revision value is non-null; the value
		// itself is not examined.
		boolean theEnvCardFlag = (null != get(EnvironmentFirmwareRevision.kOid));
		if (theEnvironmentCardAvailabilityFlag != theEnvCardFlag)
		{
			theReturnFlag = true;
			// Records the new presence so the same change is reported only once.
			theEnvironmentCardAvailabilityFlag = theEnvCardFlag; // Change to our data member
		}
		return theReturnFlag;
	}
	
	private boolean changeInCommState()
	{
		boolean theReturnFlag = false;
		// A null status is not treated as a change, and the last known status is kept. For
		// example, cached 1 with null stored still builds the full UPS menu.
		Integer theCommStatusInteger = (Integer)get(CommunicationStatus.kOid);
		if (null != theCommStatusInteger)
		{
			int theCommStatusValue = theCommStatusInteger.intValue();
			if (theCommunicationStatus != theCommStatusValue)
			{
				theReturnFlag = true;
				// Updates the cached status that makeUpsMenu reads later in the same request.
				theCommunicationStatus = theCommStatusValue; // Change to our data member
			}
		}
		return theReturnFlag;
	}

   private int getCommunicationType()
   {
      int theReturnType = 0;
      // Unlike changeInCommState, a null value here gives 0, which selects the reduced menus
      // rather than keeping the previous type.
      Integer theCommTypeInteger = (Integer) get(CommunicationType.kOid);

      if (null != theCommTypeInteger)
      {
         theReturnType = theCommTypeInteger.intValue();
      }
      return theReturnType;
   }
}
