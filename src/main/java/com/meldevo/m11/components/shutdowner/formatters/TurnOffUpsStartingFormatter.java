/*
 * Formats the localized notice that the UPS turn-off is starting, from the named UTF-8 resource
 * bundle; any {0} is filled with an empty string and the formatted object is ignored. The
 * locale-aware format catches missing-resource and bad-pattern errors itself and logs them. The
 * one-argument format supplies the JVM default locale, logs other exceptions and returns null.
 */
package com.meldevo.m11.components.shutdowner.formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TurnOffUpsStartingFormatter implements IFormatter, Serializable {
  private static final transient Logger logger =
      LogManager.getLogger(TurnOffUpsStartingFormatter.class);

  private boolean outlet = false;
  private static final String kNameKey = "TurnOffUps_Starting";
  private static final String kOutletKey = "TurnOffUps_Starting";
  private String theResourceBundle;

  public TurnOffUpsStartingFormatter(String resourceBundle) {
    theResourceBundle = resourceBundle;
  }

  public TurnOffUpsStartingFormatter(String resourceBundle, Boolean b) {
    theResourceBundle = resourceBundle;
    outlet = b;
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
    // This is what is returned after a caught exception. It is null if the failure came before the
    // lookup returned, or the raw, unformatted pattern if applyPattern rejected it.
    String formatString = null;

    try {
      Object messageArgs[] = {""};
      MessageFormat form = new MessageFormat("");
      form.setLocale(l);

      ResourceBundleWrapper theResourceBundle =
          Utils.getUTF8ResourceBundle(this.theResourceBundle, l);

      if (theResourceBundle != null) {
        formatString = Utils.getResourceString(theResourceBundle, kNameKey);
        if (outlet) formatString = Utils.getResourceString(theResourceBundle, kNameKey);
        form.applyPattern(formatString);
      }
      // When no bundle is found, this is reached with an empty pattern and gives an empty string.
      formatString = form.format(messageArgs);
    } catch (MissingResourceException mre) {
      logger.error(mre);
    } catch (IllegalArgumentException iae) {
      logger.error(iae);
    }
    return formatString;
  }
}
