/*
 * Serves the page for the power source TCP/IP settings and writes posted authentication values
 * back to it. A GET loads the locale's resource bundle, copies the current settings from the
 * context into page values and writes an OmahaConfigurePage. A POST first stores the posted key,
 * user name and passphrase, keeping rejected inputs as error values, then runs the GET path so the
 * reply shows the settings as they now stand. setupLanguage fills theDefaultPhrase, which
 * defaultPhrase falls back on when its own bundle lookup fails.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.html.PageContext;
import com.meldevo.m11.components.http.omaha.OmahaConfigurePage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthKey;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthUserName;
import com.meldevo.m11.ds.powersource.communication.tcpip.EventReceiverPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.IpAddress;
import com.meldevo.m11.ds.powersource.communication.tcpip.PasswordPhrase;
import com.meldevo.m11.ds.powersource.communication.tcpip.PollInterval;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

public class Configure extends M11Servlet
{
    /**
     * Base name of the bundle read by both setupLanguage and defaultPhrase; theDefaultPhraseId is
     * the key looked up in it.
     */
    private String theResourceFile = "com.meldevo.m11.components.http.I18N.OmahaUI";
    private String theDefaultPhraseId = "Configure.MD5DefaultPhrase";
    /**
     * Holds the default passphrase from the last successful setupLanguage call; it keeps its
     * earlier value when the bundle or the key is missing.
     */
    private String theDefaultPhrase = "";

    protected void init(PageContext context) throws ServletException
    {}

    protected void doGet(PageContext context) throws ServletException, IOException
    {
        setupLanguage(context.getLocale());
        
        OmahaConfigurePage page = new OmahaConfigurePage();
        
        // The values must be set on the context before writeHTML, since the page is written from
        // them; on a POST this runs after the writes, so it shows the updated settings next to any
        // error values.
        this.update(context);
        context.writeHTML(page);
    }

    protected void doPost(PageContext context) throws ServletException, IOException
    {
        context.getPostQueryValue("ApcHiddenFormNameField");

        setupLanguage(context.getLocale());
        setPowerSourceData(context);
        doGet(context);
    }

    //
    // Make sure the displayed value are up to date
    //
    private void update(PageContext context)
    {
        String s = context.format(IpAddress.kOid);

        if (s != null)
            context.setValue("IPAddress", s);
        else
        {
            Vector a = (Vector )context.get(IpAddress.kOid);
            String ipAddress = new String();

            for (int ix = 0; ix < a.size(); ix++)
            {
                InetAddress addr = (InetAddress )a.elementAt(ix);

                ipAddress += addr.getHostAddress() + "<BR>";
            }

            context.setValue("IPAddressList", ipAddress);
        }

        // For each of the other settings, a null from format sets the matching Error value to an
        // empty string in place of the value.
        s = context.format(PollInterval.kOid);

        if (s != null)
            context.setValue("HeartbeatPollingInvterval", s);
        else
            context.setValue("HeartbeatPollingIntervalError", "");

        s = context.format(EventReceiverPort.kOid);
        if (s != null)
            context.setValue("ReceiverPort", s);
        else
            context.setValue("ReceiverPortError", "");

        s = context.format(AuthKey.kOid);
        if (s != null)
            context.setValue("AuthenticationKey", s);
        else
            context.setValue("AuthenticationKeyError", "");

        s = context.format(AuthUserName.kOid);
        if (s != null)
            context.setValue("AuthenicationKeyUserName", s);
        else
            context.setValue("AuthenticationKeyUserNameError", "");
    }

    /**
     * Process the posted data and dump it down to the Power Source
     * @param context the page context
     */
    private void setPowerSourceData(PageContext context)
    {
        String data = null;

        // Each field is written only if it was posted; when set rejects it, the posted text is
        // kept under the Error key, where it is available to the page that doGet writes
        // afterwards.
        data = context.getPostQueryValue("AuthenticationKey");
        if (data != null && !context.set(AuthKey.kOid, data))
            context.setValue("AuthenticationKeyError", data);

        data = context.getPostQueryValue("AuthenicationKeyUserName");
        if (data != null && !context.set(AuthUserName.kOid, data))
            context.setValue("AuthenticationKeyUserNameError", data);

        data = context.getPostQueryValue("MD5PassPhrase");
        // A posted passphrase equal to the locale's default phrase is not written, so that
        // submission leaves the stored passphrase as it was.
        if (data != null && !data.equals(defaultPhrase(context.getLocale())) && !context.set(PasswordPhrase.kOid, data))
            context.setValue("MD5PassPhraseError", data);

        setAuthentication(context);
    }

    private String defaultPhrase(Locale locale)
    {
        // The bundle is looked up for the request's locale on every call; if the bundle or the key
        // is missing, the phrase cached by the last setupLanguage is used.
        try
        {
            return ResourceBundle.getBundle(theResourceFile, locale).getString(theDefaultPhraseId);
        }
        catch(MissingResourceException ex)
        {
            return theDefaultPhrase;
        }
    }

    /**
     * Load the language resource file
     * @param locale the locale
     */
    void setupLanguage(Locale locale)
    {
        String file = theResourceFile;

        try
        {
            ResourceBundle res = ResourceBundle.getBundle(file, locale);
            // file is switched to the key name once the bundle loads, so the log line names the
            // bundle when the bundle is missing and names the key when only the key is missing.
            file = theDefaultPhraseId;
            theDefaultPhrase = res.getString(file);
        }
        catch(MissingResourceException ex)
        {
            M11Debug.log("Http cannot load a needed resource called: " + file);
            DEBUG.Log("HTML", "Malformed resource file", new StackTraceDebugModel(ex));
        }
    }
}
