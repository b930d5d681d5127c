/*
 * Answers an AJAX poll with at most one status icon for the page's tray, chosen in priority order:
 * a license nearing expiry, then an expired license, then software update state. doPost first
 * refreshes the shared static texts through setupLanguage for the request's locale. It then asks
 * the licensing manager about the license and reads the update values held in the page context.
 * Finally it writes the chosen icon's HTML, and when no case applies the response gets no icon at
 * all.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcStatusIcon;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.softwareupdate.SoftwareUpdateGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.licensing.LicenseDetails;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.ServletException;

public class AJAXStatusIconTray extends AJAXServlet
{
	private static final long serialVersionUID = -4816359688511797038L;
		
	private static final String kPrefixId = "StatusIcons.";
	private static final String kUpdatesNoneId = kPrefixId + "UpdatesNone";
	private static final String kUpdatesAvailableId = kPrefixId + "UpdatesAvailable";
	
	private static final String LICENSE_EXPIRED = "Licensing.ExpiredMessage";
	private static final String LICENSE_PRE_EXPIRY = "Licensing.DaysRemainingTillExpiration";
	
	/**
	 * Localized texts shared by every instance; setupLanguage overwrites all four from the
	 * resource bundle, so they hold whichever locale was loaded last.
	 */
	private static String theUpdatesNoneText;
	private static String theUpdatesAvailableText;
	private static String theLicenseExpiredText;
	private static String theLicensePreExpiryText;
	
	public AJAXStatusIconTray(final ServiceManager services)
	{
		super(services);
		// The licensing manager is initialised once, before any request asks it about expiry or
		// whether a license is required.
		this.licensingManager = services.getLicensingManager();
		licensingManager.init();
	}
	
	@Override
	protected void doPost(final PageContext context) throws ServletException, IOException
	{
		// Must run before any icon text is set, because every branch below reads the static text
		// fields.
		setupLanguage(context.getLocale());
		Integer updateStatus = (Integer) context.get(SoftwareUpdateGroup.UpdateStatus.getObjectId());
		boolean licenseRequired = licensingManager.isLicenseRequired();
		// The license icon is built up front but written only by the first two branches; it always
		// links to /licensing in the same window.
		ApcStatusIcon licenseStatusIcon = new ApcStatusIcon("License");
		licenseStatusIcon.setStatus(4);
		licenseStatusIcon.setTarget("_self");
		licenseStatusIcon.setHypertextReference("/licensing");
		
		// Pre-expiry is checked first, so if the expired check would also be true only the
		// days-remaining message is shown.
		if (licensingManager.isInPreExpiryPeriod()) {
			long daysRemaining = 0;
		    Optional<LicenseDetails> optional = licensingManager.getLicense();
			if (optional.isPresent()) {
				// With no license details present the count stays 0; the count fills the {0}
				// placeholder of the localized pattern, so a pattern reading "Expires in {0} days"
				// with 12 would give "Expires in 12 days".
				daysRemaining = optional.get().getNumberOfDaysTillLicenseExpires();			
			}
			licenseStatusIcon.setText(MessageFormat.format(theLicensePreExpiryText, daysRemaining));
			context.writeHTML(licenseStatusIcon);
		} else if (licensingManager.isLicenseExpired()){
			licenseStatusIcon.setText(theLicenseExpiredText);
			context.writeHTML(licenseStatusIcon);
		} else if (updateStatus == 1 && !licenseRequired){
			ApcStatusIcon icon = new ApcStatusIcon("Updates");
			String updateUrl = (String) context.get(SoftwareUpdateGroup.UpdateURL.getObjectId());
			
			// Either a description or a URL is enough to announce an update, and the icon then
			// opens updateUrl in a new window; with neither, the icon links to the local /updates
			// page.
			if (((String)context.get(SoftwareUpdateGroup.UpdateDescription.getObjectId()) != null) || updateUrl != null) 
			{
				icon.setStatus(2);
				icon.setText(theUpdatesAvailableText);
				icon.setTarget("_blank");
				icon.setHypertextReference(updateUrl);
			}
			else
			{
				icon.setStatus(0);
				icon.setText(theUpdatesNoneText);
				icon.setTarget("_self");
				icon.setHypertextReference("/updates");
			}
	
			context.writeHTML(icon);
		}
	}
	
	/**
	 * Public and static, so it can be called from elsewhere; it reads each of the four texts from
	 * the web server bundle for the given locale.
	 */
	public static void setupLanguage(final Locale aLocale)
	{
		ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(aLocale);	
		theUpdatesNoneText = Utils.getResourceString(rb, kUpdatesNoneId);
		theUpdatesAvailableText = Utils.getResourceString(rb, kUpdatesAvailableId);
		theLicenseExpiredText = Utils.getResourceString(rb, LICENSE_EXPIRED);
		theLicensePreExpiryText = Utils.getResourceString(rb, LICENSE_PRE_EXPIRY);
	}
}
