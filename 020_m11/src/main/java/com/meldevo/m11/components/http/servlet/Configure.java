/*
 * Serves the configuration page. GET reads five power-source settings into named page values, sets
 * an error value for each one that cannot be formatted, and then writes the page. POST first
 * stores the posted authentication key, user name and pass phrase, recording any value that is
 * rejected as an error. It then calls setAuthentication and runs the GET path, so the page shows
 * the resulting state. setupLanguage caches the localized default pass phrase in a field, and
 * defaultPhrase falls back to that field when its own lookup fails.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.html.PageContext;
import com.meldevo.m11.components.http.omaha.OmahaConfigurePage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthKey;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthUserName;
import com.meldevo.m11.ds.powersource.communication.tcpip.EventReceiverPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.IpAddress;
import com.meldevo.m11.ds.powersource.communication.tcpip.PasswordPhrase;
import com.meldevo.m11.ds.powersource.communication.tcpip.PollInterval;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * m11 web interface for the configuration page
 */
public class Configure extends M11Servlet
{

	/**
	 * Base name of the resource bundle holding the localized default pass phrase.
	 */
	private String theResourceFile = "com.meldevo.m11.components.http.I18N.OmahaUI";

	/**
	 * Key of the default pass phrase in that bundle.
	 */
	private String theDefaultPhraseId = "Configure.MD5DefaultPhrase";

	/**
	 * Empty until setupLanguage loads the phrase, and keeps its previous value when a later load
	 * fails.
	 */
	private String theDefaultPhrase = "";


	protected void init(PageContext context) throws ServletException
	{
	}


	protected void doGet(PageContext context) throws ServletException, IOException
	{
		setupLanguage(context.getLocale());
		OmahaConfigurePage configurePage = new OmahaConfigurePage();
		// Page values must be on the context before writeHTML renders the page.
		update(context); // get config data
		context.writeHTML(configurePage);
	}


	protected void doPost(PageContext context) throws ServletException, IOException
	{
		String formName = context.getPostQueryValue("ApcHiddenFormNameField");
		setupLanguage(context.getLocale());
		// Storing before doGet lets the redisplayed page show the stored values together with any
		// error values set during the post.
		setPowerSourceData(context);  // get and set data
		doGet(context);  // display new data
	}


	/**
	 * get data from ds to be displayed on the page
	 */
	private void update(PageContext context)
	{
		String data;
		data = context.format(IpAddress.kOid);
		if (data != null)
			context.setValue("IPAddress", data);
		else
			context.setValue("IPAddressError", "");
		data = context.format(PollInterval.kOid);
		if (data != null)
			context.setValue("HeartbeatPollingInvterval", data);
		else
			context.setValue("HeartbeatPollingIntervalError", "");
		data = context.format(EventReceiverPort.kOid);
		if (data != null)
			context.setValue("ReceiverPort", data);
		else
			context.setValue("ReceiverPortError", "");
		data = context.format(AuthKey.kOid);
		if (data != null)
			context.setValue("AuthenticationKey", data);
		else
			context.setValue("AuthenticationKeyError", "");
		data = context.format(AuthUserName.kOid);
		if (data != null)
			context.setValue("AuthenicationKeyUserName", data);
		else
			context.setValue("AuthenticationKeyUserNameError", "");
	}


	/**
	 * set data from form to ds
	 */
	private void setPowerSourceData(PageContext context)
	{
		String formValue;
		// authentication key
		formValue = context.getPostQueryValue("AuthenticationKey");
		if (formValue != null)
		{
			if (!context.set(AuthKey.kOid, formValue))
				context.setValue("AuthenticationKeyError", formValue);
		}
		// authentication keyname
		formValue = context.getPostQueryValue("AuthenicationKeyUserName");
		if (formValue != null)
		{
			if (!context.set(AuthUserName.kOid, formValue))
				context.setValue("AuthenticationKeyUserNameError", formValue);
		}
		// authentication passphrase, left unchanged while the form shows the default phrase
		formValue = context.getPostQueryValue("MD5PassPhrase");
		if (formValue != null)
		{
			// A form that posts back the locale's default phrase unchanged leaves the stored pass
			// phrase as it is, so the placeholder text is never saved as a real pass phrase.
			if (!formValue.equals(defaultPhrase(context.getLocale())))
				if (!context.set(PasswordPhrase.kOid, formValue))
					context.setValue("MD5PassPhraseError", formValue);
		}
		setAuthentication(context);
	}


	private String defaultPhrase(Locale locale)
	{
		try
		{
			return ResourceBundle.getBundle(theResourceFile, locale).getString(theDefaultPhraseId);
		}
		catch (MissingResourceException tr)
		{
			// A missing bundle or key yields the phrase cached by the last setupLanguage call,
			// which may still be empty.
			return theDefaultPhrase;
		}
	}


	/**
	 *  Loads the localized default pass phrase shown on the page.
	 */
	void setupLanguage(Locale locale)
	{
		String resName = theResourceFile;
		ResourceBundle res;

		try
		{
			res = ResourceBundle.getBundle(resName, locale);
			// resName is switched to the key before getString, so the trace names the bundle when
			// getBundle fails and the key when getString fails.
			resName = theDefaultPhraseId;
			theDefaultPhrase = res.getString(resName);
		}
		catch (MissingResourceException tr)
		{
			DEBUG.Trace("Http cannot load a needed resource called: " + resName);
			DEBUG.Log("HTML", "Malformed resource file", new StackTraceDebugModel(tr));
		}
	}
}
