/*
 * Renders the navigation buttons of the outlet group wizard step for AJAX refreshes. toHTML
 * enables or disables the fix (previous) and next buttons from the connect status code, and a
 * session flag can disable both. The buttons are written through context.writeHTML, so the
 * returned builder holds only the debug comments.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.form.ApplyButton;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;
import java.util.Map;

public class AJAXSetOutletGroupButton implements HTML
{
	private static final String kFixTextId = "CfgWizard.P10SOGSetPage.FixButton";
	private String theFixText;
	private static final String kNextTextId = "CfgWizard.Next";
	private String theNextText;
	private static final String kNextAnywayTextId = "CfgWizard.P10SOGSetPage.NextAnywayButton";  
	private String theNextAnywayText;
	
	
	// Language support
	private static final String kCancelTextId = "CfgWizard.Cancel";
	private String theCancelText;
	ResourceBundleWrapper bundle = null;
	
	@Override
	public StringBuilder toHTML(PageContext context) 
	{		
		setupLanguage(context.getLocale());
		StringBuilder html = new StringBuilder();
		HTMLDebug.htmlComment(html, "Begin " + this.getClass());
		// create the buttons
		ApplyButton cancelBtn = new ApplyButton("cancel");
		ApplyButton prevBtn = new ApplyButton("previous");
		ApplyButton nextBtn = new ApplyButton("next");
		
		// Style the buttons
		cancelBtn.addClass("wizardButton");
		prevBtn.addClass("wizardButton");
		nextBtn.addClass("wizardButton");
		
		//Modify the button text
		cancelBtn.setValue(theCancelText);
		prevBtn.setValue(theFixText);
		nextBtn.setValue(theNextText);
		// we need to disable/enable the next button
		// based on the log status.
		Object status = context.get(Communication.CommunicationConnectLogStatus.getObjectId());
		// The status is either an Integer code or a Map carrying the code under "combo"; when
		// absent, the code resolves to 0.
		Integer combo = null; 
		if(status instanceof Integer )
		{
		   combo = (Integer)status;
		}
		else if(status != null )
		{
		   combo = (Integer)((Map)status).get("combo");
		}
		
		if(combo == null )
		{
		   combo = 0;
		}
		// 0 disables both; 1 enables next only; any other code enables both, relabels next as Next
		// anyway and stores fixPage 14 in the session.
		if(combo == 0 ){
			prevBtn.setDisable(true);
			nextBtn.setDisable(true);
		} else if( combo == 1 ){
			prevBtn.setDisable(true);
			nextBtn.setDisable(false);
		} else {
			// allow the next button and fix button 
			prevBtn.setDisable(false);
			nextBtn.setDisable(false);
			nextBtn.setValue(theNextAnywayText);
			// ready to fix.
			Integer fixPage = 14;
			context.getSession().setAttribute("fixPage", fixPage);
		}
		Boolean disableButtons = false;
		// The attribute may be absent or of another type; a failed cast is caught and leaves the
		// flag false, and the finally block lets a true flag override the status-based choice.
		try{
			disableButtons = (Boolean)context.getSession().getAttribute("disable_ogr_buttons"); 
		} catch (Exception ec){
			if(disableButtons == null ){
				disableButtons = false;
			}
		} finally {
			if( disableButtons != null && disableButtons ){
				prevBtn.setDisable(true);
				nextBtn.setDisable(true);
			}
		}
		// Cancel is disabled whatever the status.
		cancelBtn.setDisable(true);
		context.writeHTML(nextBtn);  
		context.writeHTML(prevBtn);
		context.writeHTML(cancelBtn);
		HTMLDebug.htmlComment(html, "End " + this.getClass());

		html.trimToSize();
		return html;
	}
	
	
	// Language support
	public void setupLanguage(Locale locale) 
	{
		bundle = Utils.getWebServerResourceBundle(locale);
		theFixText = Utils.getResourceString(bundle, kFixTextId);
		theNextText = Utils.getResourceString(bundle, kNextTextId);
		theNextAnywayText = Utils.getResourceString(bundle, kNextAnywayTextId);

		theCancelText = Utils.getResourceString(bundle, kCancelTextId);
	}
}
