/*
 * Formats the localized shutdown-starting notice. It looks up a fixed key in the named UTF-8
 * resource bundle and puts the server name given at construction in {0}; the formatted object is
 * ignored. The one-argument format uses the JVM default locale, and on any exception it logs the
 * error and returns null.
 */
package com.meldevo.m11.components.shutdowner.formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to format the String that is used when an shutdown is started. It will format
 * by replacing the server name.
 */
public class ShutdownStartingFormatter implements IFormatter, Serializable {
  private static final transient Logger logger = LogManager.getLogger(ShutdownStartingFormatter.class);
  private static final String kNameKey = "Shutdown_Starting";
  private String theResourceBundle;
  private String theServerName;

  public ShutdownStartingFormatter(String resourceBundle, String serverName) {
    theResourceBundle = resourceBundle;
    theServerName = serverName;
  }

  @Override
  public String format(Object m) {
    Locale locale = Locale.getDefault();
    try {
      return format(m, locale);
    } catch (UnsupportedLocaleException ule) {
      logger.error("Default locale not supported", ule);
    } catch (Exception ex) {
      logger.error("Unknown error", ex);
    }
    return null;
  }

  @Override
  public String format(Object m, Locale l) throws UnsupportedLocaleException {
    // The server name is fixed at construction, so every call renders the same name whatever m is.
    Object messageArgs[] = {theServerName};
    MessageFormat form = new MessageFormat("");
    // The locale is set before applyPattern so that number or date subformats in the pattern
    // follow l.
    form.setLocale(l);

    ResourceBundleWrapper theResourceBundle =
        Utils.getUTF8ResourceBundle(this.theResourceBundle, l);

    if (theResourceBundle != null) {
      String formatString = Utils.getResourceString(theResourceBundle, kNameKey);
      form.applyPattern(formatString);
    }
    // If no bundle was found the pattern is still empty, and this returns an empty string rather
    // than null.
    return form.format(messageArgs);
  }
}
