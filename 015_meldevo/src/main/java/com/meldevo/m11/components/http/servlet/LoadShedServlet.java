/*
 * Serves the load-shedding page for switched outlet groups and applies its form. Each request
 * first needs working communication, or it is forwarded to /error with commslost set. A request
 * whose servlet path ends in /setloadshed walks every outlet group and builds one bit field per
 * group from that group's form fields. It writes that field and any changed thresholds to the
 * group, remembers the selected tab in the session, then redirects back to /loadshed after a
 * two-second pause. Any other path forwards to loadshed.jsp with the locale data, the console flag
 * and a tab index defaulting to 0.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadShedServlet extends M11Servlet
{
/**
 * Base names of per-group form fields; each arrives with the group's list index appended, so
 * timeOnBattery0 belongs to the first group returned by getAllOutletGroups.
 */
private static final String RUNTIME_REMAINING_CHECK = "runtimeRemainingCheck";
private static final String RUNTIME_REMAINING = "runtimeRemaining";
private static final String TIME_ON_BATTERY_CHECK = "timeOnBatteryCheck";
private static final String TIME_ON_BATTERY = "timeOnBattery";
private static final String LOAD_THRESHOLD_CHECK = "loadTresholdCheck";
private static final String LOAD_THRESHOLD = "loadTreshold";
private static final String USE_STAYOFF_CHECK = "useStayOff";
private static final String MANUAL_TURNON_CHECK = "loadShedManualTurnOn";
private static final String SELECTED_TAB = "selectedTabLS";

protected static final String[] theResourceKeys =
   { "TitleOfPage", "header", "header.ShowTooltips", "SeondsLabelShort", "LoadShedConditionsTitle", "LoadShedActionsTitle", 
     "TimeOnBattery", "RuntimeRemaining", "LoadTreshold", "Overload", "UseStayOffDelay", 
     "LoadShedManualTurnOn", "PercentageShortHint", "ApplyButton", "RequiredError", "MinSecondsError", "MaxSecondsError", 
     "MinPercentageError", "MaxPercentageError", "NotANumberError", "ErrorBoxMsg", "LoadShedNotSupportedTitle", "WarningMsg1",
     "NavigateAwayMsg", "SubmitDialogTitle", "SubmitDialogContent" };

private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.LoadShed";

/**
 * A standard servlet method that is called when a request is made by the client.
 *
 * @param  aRequest        a standard HttpServletRequest object
 * @param  aResponse       a standard HttpServletResponse object
 * @param  authentication  a hashtable of authentication information
 * @param  aLocaleData     the localized strings for the page
 * @see    javax.servlet.http.HttpServletRequest
 * @see    javax.servlet.http.HttpServletResponse
 */
protected void
doGet(
   HttpServletRequest		aRequest,
   HttpServletResponse		aResponse,
   Hashtable			authentication,
   LocaleData aLocaleData)
   throws ServletException, IOException
{

   if ( !isCommunicationEstablished() )
   {
      aRequest.setAttribute("commslost", Boolean.valueOf(true));
      aRequest.getRequestDispatcher("/error").forward(aRequest, aResponse);
      return;
   }
   else
      aRequest.getSession().setAttribute("nohelp", Boolean.valueOf(true));

   
   //Default helppage
   IOutletSystem iOutletSystem = (IOutletSystem)getServletContext().getAttribute("outletSystem");
   iOutletSystem.setLocale(aLocaleData.getResourcesLocale());
   aRequest.setAttribute("helppage", "/contexthelp?page=OutletGroups.htm#loadshedding");
        
   if(aRequest.getServletPath().endsWith("/setloadshed"))
   {
      if( iOutletSystem != null)
      {
         // A non-null showtooltips parameter turns tooltips on; its absence, as for an unchecked
         // box, turns them off.
         iOutletSystem.setShowOutletCfgTooltips(aRequest.getParameter("showtooltips") != null);
         ArrayList<ISwitchedOutletGroup> outletGroups = iOutletSystem.getAllOutletGroups();
            
         // The index must follow the list order so the suffixed field names match the group being
         // updated.
         int idx = 0;   //record outlet group number
         for(ISwitchedOutletGroup outletGroup: outletGroups)
         {
            int theLoadShedConfigSetting_BF = calcLoadShedConfSetting_BF(aRequest, outletGroup, idx);

            // The whole bit field is replaced; bits for features the group lacks or boxes left
            // unchecked end up 0.
            outletGroup.setLoadShedConfigSetting_BF(theLoadShedConfigSetting_BF);
            idx++;
         }      
      }
         
      // Absent when the form did not send a tab, in which case the session keeps its earlier
      // value.
      String selectedTab = aRequest.getParameter(SELECTED_TAB);
      if(selectedTab != null)
      {
         aRequest.getSession().setAttribute(SELECTED_TAB, Integer.valueOf(selectedTab));
      }
   
      //redirect back to the load shed page
      String redirectPath = getRedirectContextPath() + "/loadshed";
      // Whatever getUrlCredentials returns is appended to the redirect path when it is non-null.
      String credentialsHash = getUrlCredentials(authentication);
      if(credentialsHash != null)
         redirectPath += credentialsHash;

      try
      {
         // The redirect waits two seconds; an interrupt only cuts the wait short and is logged
         // when IO debugging is on.
         Thread.sleep(2000);
      }
      catch(InterruptedException ie)
      {
         if(M11Debug.IO)
            M11Debug.log(M11Debug.kSeverityIO, ie);
      }

      aResponse.sendRedirect(aResponse.encodeRedirectURL(redirectPath));
    }
    else
    {
   aRequest.setAttribute("localeData", aLocaleData);
   aRequest.setAttribute("silentAuth", isConsoleRequest(aRequest));
      
      // The first visit in a session opens tab 0.
      if(aRequest.getSession().getAttribute(SELECTED_TAB) == null)
      {
         aRequest.getSession().setAttribute(SELECTED_TAB, Integer.valueOf(0));
      }
   
   aRequest.getRequestDispatcher("/jsp/loadshed.jsp").forward(aRequest, aResponse);
    }
}

/**
 * Builds the bit field for one group. It sets 1 when off-delay is supported and stay-off is
 * checked, and 2 when manual restart is supported and turn-on is unchecked. It sets 8 for time on
 * battery, 0x10 for runtime remaining and 0x20 for load threshold, each when supported and
 * checked. For example, stay-off checked, turn-on unchecked and time-on-battery checked give 1|2|8
 * = 11. As a side effect it writes changed time, runtime and percent values straight to the group.
 */
private int calcLoadShedConfSetting_BF(HttpServletRequest aRequest, ISwitchedOutletGroup iOutletGroup, int outletGroupNumber)
{
   int theLoadShedConfigSetting_BF = 0;

   int loadShedThreshold_Pct = 0;   
   if ( iOutletGroup.isUseOffDelay_supported()
      && isCheckBoxPresentInRequest(aRequest.getParameter(USE_STAYOFF_CHECK + outletGroupNumber) ) )
         theLoadShedConfigSetting_BF |= 1;

   // manual restart bit is set when the turn-on check box is not selected
   if( iOutletGroup.isManRestartRequired_supported()
      && !isCheckBoxPresentInRequest(aRequest.getParameter(MANUAL_TURNON_CHECK + outletGroupNumber) ) )
         theLoadShedConfigSetting_BF |= 2;

   if( iOutletGroup.isTimeOnBattery_supported() )
   {
         if(isCheckBoxPresentInRequest((aRequest.getParameter(TIME_ON_BATTERY_CHECK + outletGroupNumber) )))   //check box selected?
            theLoadShedConfigSetting_BF |= 8;
   
         // The time value is written whenever it differs, even with its box unchecked; a missing
         // or non-numeric field reads as 0.
         int theInt = integerFromRequest(aRequest.getParameter(TIME_ON_BATTERY + outletGroupNumber));
         if(theInt != iOutletGroup.getLoadShedTimeOnBatterySetting())
            iOutletGroup.setLoadShedTimeOnBatterySetting(theInt);
   }   
      
   //update changed settings
   if( iOutletGroup.isRunTimeRemaining_supported() )
   {
      if(isCheckBoxPresentInRequest((aRequest.getParameter(RUNTIME_REMAINING_CHECK + outletGroupNumber) )))   //check box selected?
         theLoadShedConfigSetting_BF |= 0x10;
   
         int theInt = integerFromRequest(aRequest.getParameter(RUNTIME_REMAINING + outletGroupNumber));
         if(theInt != iOutletGroup.getLoadShedRunTimeRemainingSetting())
            iOutletGroup.setLoadShedRunTimeRemainingSetting(theInt);
   }               

   // Unlike the two settings above, the threshold value is only read when its box is checked.
   if( iOutletGroup.isLoadThreshold_supported()
       && isCheckBoxPresentInRequest((aRequest.getParameter(LOAD_THRESHOLD_CHECK + outletGroupNumber) )))   //check box selected?
   {
      theLoadShedConfigSetting_BF |= 0x20;

      //only change value if load shed works in percent
      if ( iOutletGroup.isLoadShedThreshold_Pct_supported() )
      {
         int theInt = integerFromRequest(aRequest.getParameter(LOAD_THRESHOLD + outletGroupNumber));
         if(theInt != iOutletGroup.getLoadShedThreshold_Pct())
            iOutletGroup.setLoadShedThreshold_Pct(theInt);
      }
   }
      
   if( iOutletGroup.isLoadRestartThreshold_supported() )
   {

   }
   
   return theLoadShedConfigSetting_BF;
}


protected void
doPost(
   HttpServletRequest		aRequest,
   HttpServletResponse		aResponse,
   Hashtable			authentication,
   LocaleData aLocaleData)
   throws ServletException, IOException
{
   doGet(aRequest, aResponse, authentication, aLocaleData);
} // doPost

protected String getResourceFilename()
{
   return theResourceFile;
}

protected String[] getResourceKeys()
{
   return theResourceKeys;
}


/**
 * Browsers omit unchecked checkboxes from a submitted form, so any non-empty value counts as
 * checked and null or empty as unchecked.
 */
private boolean isCheckBoxPresentInRequest(String theRequestVal)
{
   if( theRequestVal != null )
      if ( theRequestVal.length() > 0 )
         return true;
   
   return false;
}

/**
 * Returns 0 for null, empty or non-numeric input, since the Integer constructor throws
 * NumberFormatException for each; negative numbers pass through.
 */
private int integerFromRequest(String theRequestVal)
{
   int theValue = 0;
   try
   {
      theValue = new Integer(theRequestVal);
   }
   catch (NumberFormatException e) {}      
   
   return theValue;
}

} // LoadShedServlet
