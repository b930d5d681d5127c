/*
 * Formats the localized notice that the turn-off-on-battery action is starting, from a fixed key
 * in the named UTF-8 resource bundle; the formatted object is ignored. The one-argument format
 * uses the JVM default locale, and on any exception it logs the error and returns null.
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

public class TurnOffOnBatteryFormatter implements IFormatter, Serializable {
  private static final transient Logger logger =
      LogManager.getLogger(TurnOffOnBatteryFormatter.class);

  private static final String kNameKey = "TurnOffOnBattery_Starting";
  private String theResourceBundle;

  public TurnOffOnBatteryFormatter(String resourceBundle) {
    theResourceBundle = resourceBundle;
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
    // One empty argument, so a {0} in the pattern renders as nothing.
    Object messageArgs[] = {""};
    MessageFormat form = new MessageFormat("");
    // The locale is set before applyPattern so that subformats created from the pattern use l.
    form.setLocale(l);

    ResourceBundleWrapper theResourceBundle =
        Utils.getUTF8ResourceBundle(this.theResourceBundle, l);

    if (theResourceBundle != null) {
      String formatString = Utils.getResourceString(theResourceBundle, kNameKey);
      form.applyPattern(formatString);
    }
    // Without a bundle, the empty initial pattern yields an empty string.
    return form.format(messageArgs);
  }
}
