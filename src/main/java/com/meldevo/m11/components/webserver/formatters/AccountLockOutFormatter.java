/*
 * Builds the localized account lock-out message for the host name captured at construction. The
 * one-argument format uses the JVM default locale and delegates to the two-argument form. That
 * form looks up the text under kNameKey in the web server resource bundle and fills its first
 * placeholder with the host name. The object passed in is ignored.
 */
package com.meldevo.m11.components.webserver.formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountLockOutFormatter implements IFormatter, Serializable {
    private static final transient String kNameKey = "Events.AccountLockOutEvent";
    private String theHostName;
    private static final long serialVersionUID = 4677867940950717988L;
    private static final Logger logger = LogManager.getLogger(AccountLockOutFormatter.class);

    public AccountLockOutFormatter(String hostName) {
        theHostName = hostName;
    }

    @Override
    public String format(Object obj) {
        Locale locale = Locale.getDefault();
        try {
            return format(obj, locale);
        } catch (UnsupportedLocaleException ledEx) {
            logger.error(ledEx);
        } catch (Exception ex) {
            logger.error(ex);
        }
        // Any exception, including an unsupported locale, is logged and yields null instead of
        // propagating.
        return null;
    }

    @Override
    public String format(Object obj, Locale locale) throws UnsupportedLocaleException {
        ResourceBundleWrapper theResources;

        theResources = null;

        theResources = Utils.getWebServerResourceBundle(locale);
        return MessageFormat.format(Utils.getResourceString(theResources, kNameKey), theHostName);
    }

}
