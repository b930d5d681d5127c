/*
 * Renders the outcome of the UPS connect for the configuration wizard as a status box, followed by
 * one entry per UPS connection log showing its IP and last log message. In configuration mode 5
 * the whole job is passed to AJAXSUpsGroupConnectStatus. Otherwise the session flag
 * "applySettingsDone" gates whether the status is read, and the overall code picks a success,
 * configuration error or failure message. The code also sets "comm_finished", which
 * AJAXConnectedButton reads. setWizardPage and setSettingSOG must be called before toHTML, since
 * they choose the success text, and getLogMsg uses arrayToString to fill the "{*}" placeholder.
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
import com.meldevo.m11.components.webserver.util.CfgWizardHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Show the result of the UPS connect.
 * 
 */
public class AJAXSUpsConnectStatus implements HTML {
	
	/**
	 * Wizard page number for which setupLanguage takes the success text from the page-10 key set
	 * instead of the page-8 one.
	 */
	public static final int TEN = 10;

	private static final Logger logger = LogManager.getLogger(AJAXSUpsConnectStatus.class);

	private static final String PAGE_8_PREFIX = "CfgWizard.P08ConnectPage.";
	private static final String PAGE_10_PREFIX = "CfgWizard.P10SOGSetPage.";

	private static final String kSuccessWithSOGTextId = PAGE_8_PREFIX + "SuccessWithSOG";
	private static final String SUCCESS = "Success";
	private static final String FAILURE = "Failure";
	private static final String VXRAIL_SHUTDOWN_SUPPORT_MISSING = "ErrorVxRailShutdownSupportMissing";
	private static final String JP = "_JP";

	// Step 8
	private static final String kSuccessTextId = PAGE_8_PREFIX + SUCCESS;
	private static final String kFailureTextId = PAGE_8_PREFIX + FAILURE;
	private static final String kVxRailShutdownSupportMissingTextId = PAGE_8_PREFIX + VXRAIL_SHUTDOWN_SUPPORT_MISSING;
	private static final String kCONFIG_MIXEDTextId = PAGE_8_PREFIX
			+ "ConfigMixed";
	private static final String kCONFIG_NOT_MULTIPLETextId = PAGE_8_PREFIX + "ConfigNotMultiple";
	private static final String kCONFIG_NOT_PARALLELTextId = PAGE_8_PREFIX + "ConfigNotParallel";
	private static final String kCONFIG_UNIT_COUNT_WRONGTextId = PAGE_8_PREFIX
			+ "ConfigUnitCountWrong";
	private static final String kCONFIG_NOT_SAME_CLUSTERTextId = PAGE_8_PREFIX
			+ "ConfigNotSameCluster";
	private static final String kCONFIG_NOT_SINGLETextId = PAGE_8_PREFIX + "ConfigNotSingle";
	private static final String kLogLinkTextId = PAGE_8_PREFIX + "LogLink";

	private String theSuccessWithSOGText;
	private String theSuccessText;
	private String theFailureText;
	private String theVxRailShutdownSupportMissingText;
	/**
	 * When true, the success message omits the SOG warning even if SOGs exist.
	 */
	private boolean settingSOG = false;
	private String theCONFIG_MIXEDText;
	private String theCONFIG_NOT_MULTIPLEText;
	private String theCONFIG_NOT_PARALLELText;
	private String theCONFIG_UNIT_COUNT_WRONGText;
	private String theCONFIG_NOT_SAME_CLUSTERText;
	private String theCONFIG_NOT_SINGLEText;
	private String theLogLinkText;

	ResourceBundleWrapper bundle = null;
	/**
	 * Stays 0 unless set, which selects the page-8 success text.
	 */
	private int wizardPage = 0;
	
	private ServiceManager services;


	/**
	 * The service manager is used only to read the configuration mode when the wizard helper
	 * returns none.
	 */
	public AJAXSUpsConnectStatus(ServiceManager serviceManager) {
		this.services = serviceManager;
	}

	public void setWizardPage(int wizardPage) {
		this.wizardPage = wizardPage;
	}

	public void setSettingSOG(boolean settingSOG) {
		this.settingSOG = settingSOG;
	}

    /**
     * Generate the HTML.
     */
	@Override
	public StringBuilder toHTML(PageContext pageContext) {
    	StringBuilder html = new StringBuilder();
		
		// A UPS group configuration is rendered by the group status page.
		Integer ups_config = CfgWizardHelper.getUPSConfiguration(pageContext);
		if(ups_config == null)
			ups_config = this.services.getWebServerUtils().readUPSConfigurationMode();
			
		// Mode 5 is handed over with the same page and SOG settings. This object's own labels,
		// session flags and log entries are then not produced.
		if (ups_config.equals(5)) {
			AJAXSUpsGroupConnectStatus groupConnectStatus = new AJAXSUpsGroupConnectStatus();
			groupConnectStatus.setWizardPage(wizardPage);
			groupConnectStatus.setSettingSOG(settingSOG);
			html = groupConnectStatus.toHTML(pageContext);
		} else {
	    	setupLanguage(pageContext.getLocale());
	
	        HTMLDebug.htmlComment(html, "Begin " + getClass().getName());
	
	        // --------------------------------------------------------------------
	        // Only read the status once the settings have been applied
	        Boolean applySettingsDone = true;
			// A missing or non-Boolean attribute counts as done. A true flag is removed so it is
			// consumed once. A false one stays, and while it does the status is not read, the
			// result stays 0 and the wait box is shown.
			Object attr = pageContext.getSession().getAttribute("applySettingsDone");
			if (attr instanceof Boolean) {
				applySettingsDone = (Boolean) attr;
				if (applySettingsDone == true)
					pageContext.getSession().removeAttribute("applySettingsDone");
			}
			
	        Integer result = null;
	        Map<Object, Object> items = null;
	        if (applySettingsDone) {
				Object statusObj = pageContext.get(Communication.CommunicationConnectLogStatus.getObjectId());
				if (statusObj == null) {
					statusObj = 0;
				}
				
				// The status is an Integer, or a Map whose "combo" entry holds the overall code.
				// Unlike in the button builder, other Map values are not inspected here.
				if (statusObj instanceof Integer) {
					result = (Integer) statusObj;
				} else if (statusObj instanceof Map) {
					items = (Map) statusObj;
					result = (Integer) items.get("combo");
				}
	        }
			if (result == null)
				result = 0;
			Division div = new Division();
	        // Any nonzero code means the connect has ended, whether it succeeded or failed.
	        if (result.intValue() != 0) {
				switch (result) {
				case 1:
				case 8:
					div.setCssClass("StatusLogSuccess");
					// Initially assume no SOGs so use success text
					Text text = null;
					if (!settingSOG && CfgWizardPage.hasSOGs(pageContext)) {
						// If SOGs exist and we didn't just set them then print success with SOGs warning message.
						text = new Text(theSuccessWithSOGText);
					} else {
						// Otherwise a default success message with no warning.
						text = new Text(theSuccessText);
					}
					// For codes 1 and 8 the configuration status can override the success text.
					// Codes 102 to 108, except 105, switch to a failure box with their own
					// message, and any other value keeps success.
					Object result1 = pageContext.get(Communication.UPSConfigurationStatus.getObjectId());
					if (result1 instanceof Integer) {
						switch ((Integer) result1) {
						case 102: // Mixed model
							div.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
							text = new Text(theCONFIG_MIXEDText);
							break;
						case 103: // Not Multiple Configuration
							div.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
							text = new Text(theCONFIG_NOT_MULTIPLEText);
							break;
						case 104: // Not Parallel Configuration
							div.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
							text = new Text(theCONFIG_NOT_PARALLELText);
							break;
						case 106: // Unit Count Wrong Configuration
							div.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
							text = new Text(theCONFIG_UNIT_COUNT_WRONGText);
							break;
						case 107: // Not Same Cluster Configuration
							div.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
							text = new Text(theCONFIG_NOT_SAME_CLUSTERText);
							break;
						case 108: // Not Single Configuration
							div.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
							text = new Text(theCONFIG_NOT_SINGLEText);
							break;
						}
					}
					div.add(text);
					break;
				case 10: // VxRail VM shutdown support missing
					div.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
					text = new Text(theVxRailShutdownSupportMissingText);
					div.add(text);
					break;
				// Codes 2 to 7 and any unlisted code produce the same generic failure text.
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					div.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
					text = new Text(theFailureText);
					div.add(text);
					break;
				default:
					div.setCssClass("StatusLogFailure ui-state-error ui-corner-all");
					text = new Text(theFailureText);
					div.add(text);
					break;
				}
				// AJAXConnectedButton reads this flag to enable its buttons. The wait branch
				// resets it so they stay disabled while the connect runs.
				pageContext.getSession().setAttribute("comm_finished",true);
	        } else {
				pageContext.getSession().setAttribute("comm_finished",false);
				div.setCssClass("StatusLogWait");
			}
	        html.append(div.toHTML(pageContext));
	
	        // Show Extended Status
	        if (applySettingsDone) { 
		        // The connect log is either one Vector of entries for a single UPS or a Vector
		        // holding one such Vector per UPS. Anything else, or an empty Vector, shows no
		        // entries.
		        Object r2 = pageContext.get(Communication.CommunicationConnectLog.getObjectId());
		        Vector<Object> logs = null;
		        if (r2 instanceof Vector) {
		        	Vector<?> logs2 = (Vector) r2;
		        	Object entry = null;
		        	if (!logs2.isEmpty()) {
		        		entry = logs2.firstElement();
		        		if (entry instanceof CommunicationsStatusLogEntry) {
		        			// A single log: wrap it and key its status by IP
		        			logs = new Vector<Object>();
		        			logs.add((Vector) r2);
		        			// For a single log the map is rebuilt so that the last entry's IP maps
		        			// to the overall code. That UPS is then styled by the result, for
		        			// example 1 gives ok.
		        			items = new HashMap<Object, Object>();
		        			entry = ((Vector<?>) r2).lastElement();
		        			InetAddress ip = ((CommunicationsStatusLogEntry) entry).getIp();
		        			if (ip != null)
		        				items.put(ip.getHostAddress(), result);
		        		} else if (entry instanceof Vector) {
		        			logs = (Vector) r2;
		        		}
		        	}
		        }
		        if (logs != null && logs.size() > 0) {
		            for (Iterator<?> i = logs.iterator(); i.hasNext(); ) {
		            	Vector<?> log = (Vector) i.next();
		            	if (!log.isEmpty()) {
			            	// Only the last entry of each log is shown, and empty logs are
			            	// skipped.
			            	CommunicationsStatusLogEntry e = (CommunicationsStatusLogEntry) log.lastElement();
				            HTMLTagWithClassStyle parent = new HTMLTagWithClassStyle();
				            parent.setTag("div");
				            parent.setCssClass("UpsEntry");
				        	HTMLTagWithClassStyle ip = new HTMLTagWithClassStyle();
				            ip.setTag("div");
				            ip.setCssClass("UpsEntryIp");
				            if (e != null && e.getIp() != null) {
				            	ip.add(new Text(e.getIp().getHostAddress()));
				            	Integer res = null;
				            	// The style comes from items keyed by host address. When the
				            	// status was a plain Integer and several logs exist, items is null
				            	// and every entry shows as unknown.
				            	if (items != null)
				            		res = (Integer) items.get(e.getIp().getHostAddress());
				    			if (res == null)
				    				res = 0;
				            	// 0 maps to unknown, 1 to ok, and every other code, 8 included, to
				            	// error.
				            	switch (res) {
				            	case 0:
				    				parent.setCssClass("UpsEntry_unknown");
				            		break;
				            	case 1:
				    				parent.setCssClass("UpsEntry_ok");
				            		break;
				            	default:
				    				parent.setCssClass("UpsEntry_error");
				            		break;
				            	}
				            } else {
				            	// No entry or no IP known
			    				parent.setCssClass("UpsEntry_unknown"); 
			        			// The IP div is still added, empty, so every entry keeps the same
			        			// two-part layout.
			        			ip.add(new Text(""));
				            }
				            HTMLTagWithClassStyle msg = new HTMLTagWithClassStyle();
				            msg.setTag("div");
				            msg.setCssClass("UpsEntryMsg");
				            msg.add(new Text(getLogMsg(e)));
				            parent.add(ip);
				            parent.add(msg);
				            html.append(parent.toHTML(pageContext));
		            	}
		            }
		        }
	        }
	        HTMLDebug.htmlComment(html, "End " + getClass().getName());
		}
		html.trimToSize();
        return html;
    }

	/**
	 * Turns an entry into display text: its entry id is used as a resource key, and its
	 * parameters, if any, are filled in with MessageFormat.
	 */
	private String getLogMsg(CommunicationsStatusLogEntry e) {
		if (e == null) {
			return "";
		}
		e.getEntry();
		// Parameters are filled in as they are, without localizing them
		String resString = Utils.getResourceString (bundle, e.getEntry());
		List<?> params = e.getParams();
    	// Without parameters the resource text is returned as is, so quoting and placeholders in
    	// it are not processed.
    	if (params != null) {
    		Object[] args = params.toArray();
    		// The joined list becomes one extra argument and "{*}" is renamed to its index. With
    		// three parameters, "{*}" becomes "{3}" and receives the list.
    		Object[] allArgs = Arrays.copyOf(args, args.length + 1);
    		allArgs[args.length] = arrayToString(args);
    		resString = MessageFormat.format(resString.replace("{*}", "{" + args.length + "}"), allArgs);
    	}
		// "{*}" stands for all parameters joined, for example ["a","b"] gives "a, b."; it is not a
		// MessageFormat pattern, so it is mapped to an extra argument before formatting.
		if (resString.contains("{*}") && params != null) {
			// A "{*}" left after formatting can only come from a parameter's own text, and it is
			// replaced by the joined list as well.
			resString = resString.replaceAll("\\{\\*\\}", arrayToString(params.toArray()));
		}
		return resString;
	}

	/**
	 * Join the non-null elements with a comma, ending with a period after the last element.
	 * 
	 * @param os the elements
	 * @return the joined text
	 */
	public static String arrayToString(Object[] os) {
		// Null elements are skipped, and the period is added only when the last element is
		// non-null. So ["a", null, "b"] gives "a, b." but ["a", null] gives "a, ", and an empty
		// array gives an empty string.
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < os.length; i++) {
			Object s = os[i];
			if (s != null) {
				if(i == os.length-1) {
					// We are at the end of the array, don't append comma.
					sb.append(s.toString()+".");
				} else {
					sb.append(s.toString()+", ");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Must run before getLogMsg, which reads the bundle set here. toHTML calls it only on the
	 * non-group path.
	 */
	public void setupLanguage(Locale locale) {
		bundle = Utils.getWebServerResourceBundle(locale);
		if(wizardPage == TEN ) {
			// The prefix is used as a regex, and its dots also match themselves, so
			// "CfgWizard.P08ConnectPage.Success" becomes "CfgWizard.P10SOGSetPage.Success".
			theSuccessText = Utils.getResourceString(bundle, kSuccessTextId.replaceFirst(PAGE_8_PREFIX, PAGE_10_PREFIX));
		} else {
			theSuccessText = Utils.getResourceString(bundle, kSuccessTextId);
		}
		theSuccessWithSOGText = Utils.getResourceString(bundle, kSuccessWithSOGTextId);
		theFailureText = Utils.getResourceString(bundle, kFailureTextId);
		theVxRailShutdownSupportMissingText = Utils.getResourceString(bundle, kVxRailShutdownSupportMissingTextId);
		theCONFIG_MIXEDText = Utils.getResourceString(bundle, kCONFIG_MIXEDTextId);
		theCONFIG_NOT_MULTIPLEText = Utils.getResourceString(bundle, kCONFIG_NOT_MULTIPLETextId);
		theCONFIG_NOT_PARALLELText = Utils.getResourceString(bundle, kCONFIG_NOT_PARALLELTextId);
		theCONFIG_UNIT_COUNT_WRONGText = Utils.getResourceString(bundle, kCONFIG_UNIT_COUNT_WRONGTextId);
		theCONFIG_NOT_SAME_CLUSTERText = Utils.getResourceString(bundle, kCONFIG_NOT_SAME_CLUSTERTextId);
		theCONFIG_NOT_SINGLEText = Utils.getResourceString(bundle, kCONFIG_NOT_SINGLETextId);
		theLogLinkText = Utils.getResourceString(bundle, kLogLinkTextId);
	}

}
