/*
 * Serves the communication settings form: a GET copies the current IP address or address list,
 * heartbeat poll interval, event receiver port, authentication key, key user name and SSL flag
 * into the page context as named values, then renders the settings page. A POST first tries to
 * store each submitted field, recording the submitted text under a matching Error value when the
 * store is refused, and then runs the GET path so the response shows the settings as they stand
 * after the update. The localized default pass phrase is looked up so that leaving it in the form
 * does not overwrite the stored phrase.
 */
package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaConfigurePage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthKey;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthUserName;
import com.meldevo.m11.ds.powersource.communication.tcpip.EventReceiverPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.IpAddress;
import com.meldevo.m11.ds.powersource.communication.tcpip.PasswordPhrase;
import com.meldevo.m11.ds.powersource.communication.tcpip.PollInterval;
import com.meldevo.m11.ds.services.webServerGroup.SSLEnabled;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * The class Configure responds to a user's submit
 * action with a Configure form and generates the
 * response page.
 *
 * The action that takes place is to show and store the
 * communication settings.
 */

public class Configure extends M11Servlet {

	/**
	 * Resource bundle base name used by both defaultPhrase and setupLanguage.
	 */
	private String theResourceFile  = "com.meldevo.m11.components.WebServer.I18n.WebServer";
	private String theDefaultPhraseId = "Configure.MD5DefaultPhrase"; 
	/**
	 * Holds the default phrase from the last successful setupLanguage lookup; defaultPhrase falls
	 * back to it, and it keeps its initial value until a lookup succeeds.
	 */
	private String theDefaultPhrase = "";

	protected void init(PageContext context) throws ServletException {
	}

	protected void doGet(PageContext context)
		throws ServletException, IOException {

		setupLanguage(context.getLocale());
		OmahaConfigurePage page = new OmahaConfigurePage(ServiceManager.getInstance());
		// update fills the context values before writeHTML renders the page.
		update(context);
		context.writeHTML(page);
	}

	protected void doPost(PageContext context)
		throws ServletException, IOException {
		String formName;

		formName = context.getPostQueryValue("ApcHiddenFormNameField");
		setupLanguage(context.getLocale());
		// Stores the submitted settings before doGet runs, so the page reports the updated values;
		// doGet calls setupLanguage again.
		setPostData(context);
		doGet(context);
	}

	private void update(PageContext context) {

		// 
		// Set the IP address
		// 

		String tmpStr = context.format(IpAddress.kOid);

		if (tmpStr != null) {
			// a single address
			context.setValue("IPAddress", tmpStr);
		} else {
			Vector vect = (Vector) context.get(IpAddress.kOid);
			String list = new String();
			InetAddress addr;

			// several addresses, listed one per line
			for (int i = 0; i < vect.size(); i++) {
				addr = (InetAddress) vect.elementAt(i);
				list = list + addr.getHostAddress() + "<BR>";
			}
			context.setValue("IPAddressList", list);
		}

		//
		// set the Heartbeat Polling Interval
		//
		tmpStr = context.format(PollInterval.kOid);
		// Each setting below follows the same pattern: the formatted value goes under its field
		// name, or an empty Error value is set when format returns null.
		if (tmpStr != null)
			context.setValue("HeartbeatPollingInvterval", tmpStr);
		else
			context.setValue("HeartbeatPollingIntervalError", "");
			
		//
		// set the event receiver port
		//
		tmpStr = context.format(EventReceiverPort.kOid);
		if (tmpStr != null)
			context.setValue("ReceiverPort", tmpStr);
		else
			context.setValue("ReceiverPortError", "");

		tmpStr = context.format(AuthKey.kOid);
		if (tmpStr != null)
			context.setValue("AuthenticationKey", tmpStr);
		else
			context.setValue("AuthenticationKeyError", "");

		tmpStr = context.format(AuthUserName.kOid);
		if (tmpStr != null)
			context.setValue("AuthenicationKeyUserName", tmpStr);
		else
			context.setValue("AuthenticationKeyUserNameError", "");

		// The SSL state is passed to the page as the string "true" or "false".
		context.setValue("SSLEnabledFlag", new Boolean(getSslEnabled()).toString());
	}

	private void setPostData(PageContext context) {
		String tmp;
		boolean assignFlag;
		int delay = 1;

		//
		// set the authentication key
		//
		tmp = context.getPostQueryValue("AuthenticationKey");

		if (tmp != null) {
			if (!context.set(AuthKey.kOid, tmp)) {
				context.setValue("AuthenticationKeyError", tmp);
			}
		}
		
		//
		// set the authentication key user name
		//
		tmp = context.getPostQueryValue("AuthenicationKeyUserName");

		if (tmp != null) {
			if (!context.set(AuthUserName.kOid, tmp)) {
				context.setValue("AuthenticationKeyUserNameError", tmp);
			}
		}

		// set the pass phrase unless the default phrase was left in place
		tmp = context.getPostQueryValue("MD5PassPhrase");
		// A submitted phrase equal to the localized default is skipped, so leaving the default
		// text in the field keeps the stored phrase; a refused store records the submitted text
		// under MD5PassPhraseError.
		if (tmp != null
			&& !tmp.equals(defaultPhrase(context.getLocale()))
			&& (!context.set(PasswordPhrase.kOid, tmp))) {
			context.setValue("MD5PassPhraseError", tmp);
		}

		//
		// SSL flag
		//

		tmp = context.getPostQueryValue("SSLEnabledFlag");
		// Only a present field changes the setting: "true" in any letter case enables SSL, any
		// other value disables it, and an absent field leaves it unchanged.
		if (tmp != null) {
			assignFlag = true;
			if (tmp.compareToIgnoreCase("true") == 0) {
				assignFlag = true;
			} else {
				assignFlag = false;
			}

			context.set(SSLEnabled.kOid, new Boolean(assignFlag));
		}

		// Runs after all submitted fields have been stored.
		M11Servlet.setAuthentication(context);
	}




	private String defaultPhrase(Locale locale) {
		try {
			// Looks the bundle up on every call; if the bundle or key is missing it returns the
			// phrase cached by the last successful setupLanguage.
			return ResourceBundle.getBundle(theResourceFile, locale).getString(theDefaultPhraseId);
		} catch (MissingResourceException e) {
			return theDefaultPhrase;
		}
	}

	void setupLanguage(Locale locale) {
		ResourceBundle res;
		// resStr names the bundle until it loads and then the key, so the log line reports
		// whichever lookup failed.
		String resStr = theResourceFile;
		try {

			res = ResourceBundle.getBundle(theResourceFile, locale);

			resStr = theDefaultPhraseId;
			theDefaultPhrase = res.getString(resStr);

		} catch (MissingResourceException e) {
			M11Debug.log("Http cannot load a needed resource called: " + resStr);
			DEBUG.Log( "HTML","Malformed resource file", new StackTraceDebugModel(e));
		}
	}

}
