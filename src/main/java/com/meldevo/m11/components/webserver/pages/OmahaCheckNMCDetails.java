/*
 * Renders only a status division, not a full page, reporting the NMC check stored in the session
 * attribute check_security_details. An empty list gives the success text. A non-empty list, or any
 * exception while reading it, gives the failure text in an error-styled division. In simple mode
 * each list entry is shown as a string row, while in advanced mode each entry is a UPSSetup shown
 * as its name followed by its NMC rows.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.servlets.CheckNMCDetails;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.List;
import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmahaCheckNMCDetails implements HTML {
	
	/**
	 * Resource-bundle keys that setupLanguage resolves into theFailureText and theSuccessText.
	 */
	private String theFailureTextId = "Configure.FailureText";
	private String theSuccessTextId = "Configure.SuccessText";
	
	private String theFailureText;
	private String theSuccessText;
	
    private static final Logger logger = LogManager.getLogger(CheckNMCDetails.class);
	
	private ServiceManager services;

	public OmahaCheckNMCDetails(@NonNull ServiceManager sm) {
		services = sm;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public StringBuilder toHTML(PageContext pc) {

		setupLanguage(pc.getLocale());

		// 1 means success and 0 means failure. Any non-empty list or exception sets it to 0.
		int isSuccess = 1;
		List<Object> nmcList = null;

		Boolean isAdvancedShutdownMode = services.getAdvancedSetupHelper().isAdvancedShutdownMode();
		
		// If the session has no such attribute, nmcList stays null and size() throws. The catch
		// then marks failure, and only the failure header is rendered.
		try {
			if(!isAdvancedShutdownMode) {
				// simple mode
				nmcList = (List<Object>)pc.getSession().getAttribute("check_security_details"); 
			} else {
				// advanced mode
				nmcList = (List<Object>)pc.getSession().getAttribute("check_security_details"); 
			}
			// if list has size >0, then there are NMC in error
			if(nmcList.size()>0)
				isSuccess=0;
		}catch (Exception e) {
			isSuccess = 0;
		}
		
		Division div = new Division();
		div.setId("checkDetails");
		div.setCssClass("checkDetails ui-state-default ui-corner-all");
		
		Text text = new Text(theSuccessText);

		if(isSuccess == 0) {
			text = new Text(theFailureText);
			Division headerDiv = new Division();
			headerDiv.add(text);
			div.add(headerDiv);

			if(nmcList == null) {
				// no details could be read, so only the failure text is shown
			} else if(!services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
				// In simple mode the entries are read as strings, each becoming one nmcInError row
				// directly under the status division.
				for(String nmc : (List<String>)(List<?>)nmcList) {
					Division subDiv = new Division();
					subDiv.add(new Text(nmc));
					subDiv.setCssClass("nmcInError");
					div.add(subDiv);
				}
			}
			else {
				// In advanced mode each group gets its own division, holding a groupInError name
				// row followed by one nmcInError row per NMC.
				for(UPSSetup group : (List<UPSSetup>)(List<?>)nmcList) {
					Division groupDiv = new Division();

					Division groupNameDiv = new Division();
					groupNameDiv.add(new Text(group.getNameEsc()));
					groupNameDiv.setCssClass("groupInError");
					groupDiv.add(groupNameDiv);
					
					for(String nmc : group.getNMCList()) {
						Division subDiv = new Division();
						subDiv.add(new Text(nmc));
						subDiv.setCssClass("nmcInError");
						groupDiv.add(subDiv);
					}
					div.add(groupDiv);
				}
			}
			
			// On failure, the status division's style switches from ui-state-default to
			// ui-state-error.
			div.setCssClass("checkDetails ui-state-error ui-corner-all");
		} else {
			div.add(text);
		}
				
         // Only the division's markup is returned, with no page wrapper.
         StringBuilder sb = new StringBuilder();
        sb.append(div.toHTML(pc));
        return sb;
		
	}
    
	/**
	 * Resolves the success and failure texts for the request's locale before toHTML uses them.
	 */
	private void setupLanguage(Locale locale) {
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);
        theFailureText = Utils.getResourceString(bundle, theFailureTextId);
        theSuccessText = Utils.getResourceString(bundle, theSuccessTextId);
	}
	
}
