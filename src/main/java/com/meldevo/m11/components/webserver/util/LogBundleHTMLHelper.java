/*
 * Builds the log bundle page's section header and an empty error container. The constructor loads
 * the page title and description for the given locale into a map keyed by their bundle keys, and
 * createLogBundlePageHTML reads them back from that map. ServiceManager must be non-null but is
 * not otherwise used.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

/**
 * Log Bundle panel helper class.
 *
 */
public class LogBundleHTMLHelper
{
	
	private static final String LOG_BUNDLE_PAGE_TITLE = "LogBundle.Main.Title";
	private static final String LOG_BUNDLE_PAGE_DESCRIPTION = "LogBundle.Main.Description";
	private static final String WAIT_DIALOG_TITLE = "PCNS.WaitTitle";
	private static final String WAIT_DIALOG_TEXT = "PCNS.WaitText";
	
	private String waitDialogTitle;
	private String waitDialogText;
	
	/**
	 * Maps resource keys to resolved text; only the title and description keys are filled, so any
	 * other key returns null.
	 */
	private Map<String, String> resMap;
	
  /** Constructor.
   *
   * @param locale      Locale.
   * @param services    ServiceManager instance.
   */
  public LogBundleHTMLHelper(final Locale locale, @NonNull final ServiceManager services)
  {
	// The map must exist before getResourceStrings runs, because that method writes into it.
	resMap = new HashMap<String, String>();
	getResourceStrings(locale);
  }

  /** Get the string resources */
  private void getResourceStrings(final Locale locale)
  {
    final ResourceBundleWrapper wsrb = Utils.getWebServerResourceBundle(locale);
    
    resMap.put(LOG_BUNDLE_PAGE_TITLE, Utils.getResourceString(wsrb, LOG_BUNDLE_PAGE_TITLE));
    resMap.put(LOG_BUNDLE_PAGE_DESCRIPTION,  Utils.getResourceString(wsrb, LOG_BUNDLE_PAGE_DESCRIPTION));
  }
  
  /** Create the error panel */
  public HTML createErrorPanel()
  {
     final Division errorpanel = new Division();
     errorpanel.setId("errorcontainer");
     // The container is returned empty; nothing here fills it with error text.
     errorpanel.setCssClass("ui-state-error ui-corner-all");
     return errorpanel;
  }

  /**
   * Create the Log Bundle page HTML.
   *
   * @return Log Bundle Page
   */
  public HTML createLogBundlePageHTML()
  {
	
	final Division logbundledivision = new Division();
	logbundledivision.setId("logBundle");	  

	// Both lookups rely on the constructor having loaded these two keys, and the help button is
	// linked to the log bundle help entry.
	final ApcSectionHeader headerdiv = new ApcSectionHeader(resMap.get(LOG_BUNDLE_PAGE_TITLE), resMap.get(LOG_BUNDLE_PAGE_DESCRIPTION));
    headerdiv.setHelpId(ApcHelp.LOG_BUNDLE);

    logbundledivision.add(headerdiv);
    
    return logbundledivision;
  }
  
}
