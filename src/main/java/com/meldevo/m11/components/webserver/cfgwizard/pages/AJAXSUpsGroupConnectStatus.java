/*
 * Renders the connection status area of the configuration wizard as an HTML fragment. toHTML reads
 * the overall connect status code ("combo") and the connect log from the PageContext, and picks a
 * banner message and CSS class from them. It attaches the last log entry of each NMC to the UPS
 * group containing that NMC, then renders each group through upsGroupToHTML. The per-host status
 * map that toHTML sets is read afterwards by upsGroupToHTML, so the two run in that order within
 * one render. setWizardPage and setSettingSOG must be called before toHTML, because setupLanguage
 * and the banner choice read them.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.stdpowersource.CommunicationsStatusLogEntry;
import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AJAXSUpsGroupConnectStatus implements HTML
{
   /**
    * Page number compared with wizardPage; when equal, the P10 success text is used and groups and
    * NMCs without outlet groups are left out.
    */
   public static final int TEN = 10;
	// Defining the Logger
	private static final Logger logger = LogManager.getLogger(AJAXSUpsGroupConnectStatus.class);
	private static final String PAGE_8_PREFIX = "CfgWizard.P08ConnectPage.";
	private static final String PAGE_10_PREFIX = "CfgWizard.P10SOGSetPage.";
	private static final String kSuccessWithSOGTextId = PAGE_8_PREFIX + "SuccessWithSOG";
	private static final String SUCCESS = "Success";
	private static final String JP = "_JP";
	private static final String kSuccessTextId = PAGE_8_PREFIX + SUCCESS;
	private static final String kFailureTextId = PAGE_8_PREFIX + "Failure";
	private static final String kApplyingId = PAGE_8_PREFIX + "Applying";	
	private static final String kCONFIG_MIXEDTextId = PAGE_8_PREFIX + "ConfigMixed";
	private static final String kCONFIG_NOT_MULTIPLETextId = PAGE_8_PREFIX + "ConfigNotMultiple";
	
	private static final String kCONFIG_NOT_PARALLELTextId = PAGE_8_PREFIX + "ConfigNotParallel";
	private static final String kCONFIG_UNIT_COUNT_WRONGTextId = PAGE_8_PREFIX + "ConfigUnitCountWrong";
	private static final String kCONFIG_NOT_SAME_CLUSTERTextId = PAGE_8_PREFIX + "ConfigNotSameCluster";
	private static final String kCONFIG_NOT_SINGLETextId = PAGE_8_PREFIX + "ConfigNotSingle";
	private static final String kLogLinkTextId = PAGE_8_PREFIX + "LogLink";

	private String theSuccessWithSOGText;

	private String theSuccessText;
	private String theFailureText;
	/**
	 * When false and the context reports SOGs, a successful connect shows the SuccessWithSOG text
	 * instead of the plain success text.
	 */
	private boolean settingSOG = false ;
	private String theCONFIG_MIXEDText;
	private String theCONFIG_NOT_MULTIPLEText;
	private String theCONFIG_NOT_PARALLELText;
	private String theCONFIG_UNIT_COUNT_WRONGText;
	private String theCONFIG_NOT_SAME_CLUSTERText;
	private String theCONFIG_NOT_SINGLEText;
	private String theLogLinkText;
	private String theApplyingText;
   /**
    * Per-host status codes keyed by IP address string; reset at the start of each toHTML and read
    * by upsGroupToHTML to pick each NMC's CSS class.
    */
   private Map<String, Integer> status_map;
   /**
    * Session key under which getNMCGroups caches the group map, so entries added to the groups in
    * one render are still there in later renders.
    */
   public static String NMC_REGISTER_GROUPS =  "nmc_register_groups"  ;
	   
	// Language support
	ResourceBundleWrapper bundle = null;
	private int wizardPage = 0;
	
	public AJAXSUpsGroupConnectStatus() 
	{
	}
	
	
	public void setWizardPage(int page)
	{
	   this.wizardPage = page;
	}
	
	public void setSettingSOG(boolean settingSOG){
		this.settingSOG = settingSOG;
	}
	/*
	 * Returns true if the configuration status stored in the context for the given index
	 * is 102 (mixed configuration), false otherwise.
	 */
	public Boolean isGroupConfigMixed(PageContext context, int index) 
	{
	   // toHTML passes as index a counter that rises once per non-null group in map order.
	   Object value =  context.get(Communication.UPSConfigurationStatus.getObjectId(), index);
	   return ( value == null )? false : ( (int)(value) == 102 )? true : false;
	}
	
   /**
    * Returns the UPS groups kept in the session under NMC_REGISTER_GROUPS,
    * building them from the "advSettings" session list on first use.
    */
   @SuppressWarnings("unchecked") 
   public Map<String, UPSSetup> getNMCGroups(PageContext context)
   {
      Map<String, UPSSetup>  nmcGroups = (Map<String, UPSSetup>) context.getSession().getAttribute(NMC_REGISTER_GROUPS);
      if(nmcGroups == null)
      {
         // LinkedHashMap keeps the groups in advSettings order, which fixes the index later passed
         // to isGroupConfigMixed; a later setup with a duplicate name replaces the earlier value.
         nmcGroups = new LinkedHashMap<String, UPSSetup>();
         
         List<UPSSetup> list = (List<UPSSetup>)context.getSession().getAttribute("advSettings");
         for(UPSSetup setup : list)
         {
            nmcGroups.put(setup.getName(), setup);
         }
         // Cached in the session so later calls reuse the same UPSSetup objects and the log
         // entries added to them.
         context.getSession().setAttribute(NMC_REGISTER_GROUPS, nmcGroups);
      }
      return nmcGroups;
   }
   
	
	/**
	 * Gets the HTML for this component.
	 */
	@Override
	public StringBuilder toHTML(PageContext context) 
	{
		setupLanguage(context.getLocale());
		StringBuilder html = new StringBuilder();
		HTMLDebug.htmlComment(html, "Begin " + this.getClass().getName());

		try 
		{
		   Boolean exitNew = true;
		   // An absent flag counts as true, and a true flag is removed so it applies once; a false
		   // flag stays, so status and log are not read and the page remains in the wait state.
		   Object obj = context.getSession().getAttribute("applySettingsDone");
		   if(obj == null )
		   {
		      obj = true;
		   }
		   
		   if(obj instanceof Boolean)
		   {
		      exitNew =  (Boolean)obj;
		      if(exitNew)
		      {
	            context.getSession().removeAttribute("applySettingsDone");
		      }
		   }
		   Object objectStatus = null;
		   Integer combo = null;
		   status_map = null;

		   if(exitNew)
		   {
   			// The status is either a plain Integer code or a Map holding the code under "combo"
   			// plus per-host codes; in the Map case the map itself becomes status_map.
   			objectStatus =  context.get(Communication.CommunicationConnectLogStatus.getObjectId());
   			if (objectStatus == null)
   			{
   				objectStatus = 0;
   			}
   
   			if(objectStatus instanceof Integer )
   			{
   			   combo = (int)objectStatus ; 
   			}
   			else if(objectStatus instanceof Map )
			{
   			   status_map = (Map)objectStatus;
   			   combo =  status_map.get("combo");
			}
		   }
		   // A missing code, a missing "combo" key or a skipped read all end as 0, which renders
		   // the wait state.
		   if(combo == null  )
		   {
		      combo = 0;
		   }
		   

		   Division msg = new Division();
		   boolean isconfigCompleted = false;
		   if (combo != 0)
		   {
		   // Codes 1 and 8 count as success; any other non-zero code shows the failure text, e.g.
		   // combo 5 gives the failure banner.
		   switch (combo)
			{
				case 1:
				case 8:
					msg.setCssClass("StatusLogSuccess");
					HTML successText = null;
					if ( !settingSOG && CfgWizardPage.hasSOGs(context) ){
						successText = new Text(theSuccessWithSOGText);
					} else {
						successText = new Text(theSuccessText);
					}
					
					// On success the UPS configuration status can override the banner: 102 shows
					// the failure text and marks the groups for the per-group mixed check below,
					// 103, 104 and 106 to 108 show their own error texts, and any other value
					// keeps the success text.
					Object configurationStatus  = context.get(Communication.UPSConfigurationStatus.getObjectId());
					
					if(configurationStatus instanceof Integer)
					{
					   int error = (int)configurationStatus;
					   switch (error)
	               {
                        case 102:
                           {
                              msg.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
                              successText = new Text(theFailureText);
						      isconfigCompleted = true;
                              break;
                           }
	                  
                        case 103:
                           {
                              msg.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
                              successText = new Text(theCONFIG_NOT_MULTIPLEText);
                              break;
                           }
	                  
                        case 104:
                           {
                              msg.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
                              successText = new Text(theCONFIG_NOT_PARALLELText);
                              break;
                           }
	                  
                        case 106:
                           {
                              msg.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
                              successText = new Text(theCONFIG_UNIT_COUNT_WRONGText);
                              break;
                           }
	                  
                        case 107:
                           {
                              msg.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
                              successText = new Text(theCONFIG_NOT_SAME_CLUSTERText);
                              break;
                           }
	                  
                        case 108:
                           {
                              msg.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
                              successText = new Text(theCONFIG_NOT_SINGLEText);
                              break;
                           }
	               } 
					}
					msg.add(successText);
					break;

				default:
					msg.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
					msg.add(new Text(theFailureText));
					break;
			}
   			// comm_finished records in the session that the connect run has ended; it is set to
   			// false while waiting.
   			context.getSession().setAttribute("comm_finished", true);
   		} 
   		else 
   		{
   			context.getSession().setAttribute("comm_finished", false);
   			msg.setCssClass("StatusLogWait");
   		} 
  			
		Vector<Vector<CommunicationsStatusLogEntry>> logVector = null;
			
         Object log = null;
         // Loaded even while waiting, so the groups are still rendered with the entries they
         // already hold.
         Map<String, UPSSetup> nmcGroups = getNMCGroups(context);
	         
         if(exitNew)
		   {
					log = context.get(Communication.CommunicationConnectLog.getObjectId());
					logVector = null;
					// The log is either one Vector of entries or a Vector of such Vectors, one per
					// NMC; the type of the first element decides which.
					if (log instanceof Vector)
					{
						final Vector<?> tmplog = (Vector<?>) log;
						Object obj2    = null;
						if(!tmplog.isEmpty()) 
						{
							obj2 = tmplog.get(0);
							if (obj2 instanceof CommunicationsStatusLogEntry) 
							{	// a single log holding the entries directly
								// A single log is wrapped as a one-element list so the loop below
								// handles both shapes; the per-host map is then rebuilt with only
								// the last entry's IP mapped to the overall combo, replacing any
								// map read from the status.
								logVector = new Vector<Vector<CommunicationsStatusLogEntry>>();
								logVector.add((Vector)tmplog);
								
								// set status per ip address
								status_map = new HashMap<String, Integer>(); 
								InetAddress ip =  ((Vector<CommunicationsStatusLogEntry>)tmplog).lastElement().getIp();
								if(ip != null )
								{
	                              String ips = ip.getHostAddress();
	                              status_map.put(ips, combo);
								}
							} 
							else if (obj2 instanceof Vector )
							{
								logVector  = (Vector<Vector<CommunicationsStatusLogEntry>>) log;
							}
						} 
					} 
		   }
					
		   if (logVector != null && logVector.size() > 0 )
		   {
		      // Only the last entry of each log is attached, to the first group whose NMCs include
		      // that entry's IP; on page TEN the NMC is also recorded as having outlet groups.
		      for(Vector<CommunicationsStatusLogEntry> vector : logVector)
		      {
               if(!vector.isEmpty())
               {
                  CommunicationsStatusLogEntry cmsLog = vector.lastElement();
                  if( cmsLog.getIp() != null )
                  {
                     String host = cmsLog.getIp().getHostAddress();
		            for(UPSSetup setup : nmcGroups.values())
	               {
		               if( setup != null && setup.containsNMC(host))
		               {
		                  setup.addEntry(cmsLog);
                        if(wizardPage == TEN){
                           setup.addNMCWithOG(host);
                        }
		                  break;
		               }
	               }
                  }
		         }
		      }
		      
            
		   }
			
		if(nmcGroups != null)
		{	
		   // The banner comes first, followed by one block per group in map order.
		   html.append(msg.toHTML(context) ); 
			int state =0;
			for(UPSSetup setup : nmcGroups.values())
	      {
			   
				if(setup != null )
				{
					if (isconfigCompleted)
					{
						// state counts only non-null groups, so the nth non-null group reads
						// configuration status index n.
						setup.setConfigMixed(isGroupConfigMixed(context,state++).booleanValue());
					}

					HTMLTagWithClassStyle htmlUpsGroup = upsGroupToHTML(context, setup);
					if(htmlUpsGroup != null )
					{
					      html.append(htmlUpsGroup.toHTML(context));
					}
				}
			}
		}
		} catch (Exception e) {
			// Any exception ends rendering; the HTML built so far is still returned, closed by the
			// End debug comment.
			logger.error(e);
		}
		
		HTMLDebug.htmlComment(html, "End " + this.getClass().getName());
		html.trimToSize();
		return html;
	}
	
	/**
	 * Builds the HTML block for one UPS group with the status of each of its NMCs.
	 * Returns null on the outlet group page when the group has no NMC with outlet groups.
	 */
	private HTMLTagWithClassStyle upsGroupToHTML( PageContext context, UPSSetup setup )
	{
      // toHTML skips the group when this returns null.
      if( wizardPage == TEN && ! setup.hasSetupNMCSWithOG()){
         return null;
      }
	   
		HTMLTagWithClassStyle out = new HTMLTagWithClassStyle();
		out.setTag("div");
		out.add(new Text(setup.getNameEsc()));
		out.setCssClass("UPSGroup ui-state-default ui-corner-all");
		
		List<CommunicationsStatusLogEntry> list = setup.getNMCsWithStatus();
	
		Division div = new Division();
		div.add(out);
		div.setId("UpsGroupsContainer");
		if(setup.isConfigMixed())
		{
		   Division tmpDiv =  new Division();
		   tmpDiv.setCssClass("configMixedError ui-state-error ui-corner-all");
		   HTML Html = new Text(theCONFIG_MIXEDText);
		   tmpDiv.add(Html);
		   div.add(tmpDiv);
		}
		
		// A group with no entries yet shows a single Applying line in the unknown style.
		if(list.isEmpty()){
	        HTMLTagWithClassStyle subDiv = new HTMLTagWithClassStyle();
	        subDiv.setTag("div");
	        subDiv.setCssClass("UpsEntry_unknown UpsGroupEntry");
	        Division name = new Division();
	        name.setCssClass("UpsEntryIp");
	        name.add(new Text(theApplyingText));
	        subDiv.add(name);
	        div.add(subDiv);
	      }
		
		for(CommunicationsStatusLogEntry e : list )
		{
			
			HTMLTagWithClassStyle subDiv = new HTMLTagWithClassStyle();
			subDiv.setTag("div");
		
			final String host =  e.getIp().getHostAddress() ; 
			Integer status = null; 
			if(status_map != null )
			{
			   
			   // Lookup is by IP string; an NMC missing from status_map, or no map at all, shows
			   // as unknown. Example: code 1 gives UpsEntry_ok, while 8, a success for the banner,
			   // gives UpsEntry_error.
			   status = status_map.get(host);
			}
			if(status == null )
			{
			   status = 0;
			}
			switch (status)
	      {
               case 0:
                  {
                     subDiv.setCssClass("UpsEntry_unknown UpsGroupEntry");
                     break;
                  }
               case 1:
                  {
                     subDiv.setCssClass("UpsEntry_ok UpsGroupEntry");
                     break;
                  }
               default:
                  {
                     subDiv.setCssClass("UpsEntry_error UpsGroupEntry");
                     break;
                  }
	      }
			
			
         // The CSS class is computed first, but on page TEN an NMC without outlet groups is
         // dropped before anything is added for it.
         if( wizardPage == TEN && ! setup.hasOutletGroups(host)){
            continue;
         }
			Division name = new Division();
			name.setCssClass("UpsEntryIp");
			name.add(new Text(host));
			subDiv.add(name);
			
			HTMLTagWithClassStyle msg = new HTMLTagWithClassStyle();
			msg.setTag("div");
			msg.setCssClass("UpsEntryMsg");
			
			msg.add(new Text(getLogMsg(e)));
			
			subDiv.add(msg);
			
			div.add(subDiv);
		}
		
		
		return div;
	}
	
	// translated log message for an entry
	private String getLogMsg(CommunicationsStatusLogEntry e)
	{
		if (e == null) return "";
		e.getEntry();
		// The entry text is a resource key. MessageFormat fills numbered placeholders from params,
		// while {*} is quoted so MessageFormat leaves it as literal text and it is then replaced
		// by all params joined, e.g. "Failed: {*}" with params [a, b] becomes "Failed: a, b.".
		// Without params no formatting or replacement happens.
		String msg = Utils.getResourceString(bundle, e.getEntry());
		List<Object> params = e.getParams();
		if (params != null)
			msg = MessageFormat.format(msg.replace("{*}", "'{*}'"), params.toArray());
		if (msg.contains("{*}") && params != null)
		{
			String macroReplacement = arrayToString(params.toArray());
			msg = msg.replaceAll("\\{\\*\\}", macroReplacement);
		}
		return msg;
	}
	
	/*
	 *  Joins the non-null elements with ", " and ends the last one with ".".
	 */
	public static String arrayToString(Object [] array)
	{
		// Nulls are skipped but still count for position, so a null last element leaves a trailing
		// ", ": {a, null} gives "a, ", and an empty array gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0 ; i < array.length ; i++)
		{
			if (array[i] != null)
			{
				if (i==array.length-1)
					sb.append(array[i].toString()+".");
				else
					sb.append(array[i].toString()+", ");
			}
		}
		
		return sb.toString();
	}

	// Language support
	public void setupLanguage(Locale locale) 
	{
		// The bundle is kept in a field because getLogMsg resolves log entry keys against it; on
		// page TEN the success text comes from the P10 keys.
		bundle = Utils.getWebServerResourceBundle(locale);
		if(wizardPage == TEN){
			theSuccessText = Utils.getResourceString(bundle, PAGE_10_PREFIX + SUCCESS);
		} else {
		   theSuccessText = Utils.getResourceString(bundle, kSuccessTextId);
		}
		theSuccessWithSOGText = Utils.getResourceString(bundle, kSuccessWithSOGTextId);
		theFailureText = Utils.getResourceString(bundle, kFailureTextId);
		theCONFIG_MIXEDText = Utils.getResourceString(bundle, kCONFIG_MIXEDTextId);
		theCONFIG_NOT_MULTIPLEText = Utils.getResourceString(bundle, kCONFIG_NOT_MULTIPLETextId);
		theCONFIG_NOT_PARALLELText = Utils.getResourceString(bundle, kCONFIG_NOT_PARALLELTextId);
		theCONFIG_UNIT_COUNT_WRONGText = Utils.getResourceString(bundle, kCONFIG_UNIT_COUNT_WRONGTextId);
		theCONFIG_NOT_SAME_CLUSTERText = Utils.getResourceString(bundle, kCONFIG_NOT_SAME_CLUSTERTextId);
		theCONFIG_NOT_SINGLEText = Utils.getResourceString(bundle, kCONFIG_NOT_SINGLETextId);
		theLogLinkText = Utils.getResourceString(bundle, kLogLinkTextId);
		theApplyingText = Utils.getResourceString(bundle, kApplyingId);
	}
}
