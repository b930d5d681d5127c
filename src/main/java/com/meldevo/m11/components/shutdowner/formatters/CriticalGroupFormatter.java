/*
 * Builds a localized message from the web server resource bundle: the pattern is looked up under
 * the key given at construction, and its {0} is filled with the event name of the formatted
 * object. The one-argument format passes the JVM default locale to the other one, and on any
 * exception it logs the error and returns null.
 */
package com.meldevo.m11.components.shutdowner.formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.OIdEventMapping;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CriticalGroupFormatter implements IFormatter, Serializable {
  private static final transient Logger logger = LogManager.getLogger(CriticalGroupFormatter.class);
  private String msg;

  public CriticalGroupFormatter(String msg) {
    this.msg = msg;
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
    // If no bundle is found for the locale, this is the text returned. It is also the value put in
    // {0} when m is not an Event.
    String eventName = "unknown";
    String formatString = eventName;

    ResourceBundleWrapper theResourceBundle = Utils.getWebServerResourceBundle(l);
    if (theResourceBundle != null) {
      formatString = Utils.getResourceString(theResourceBundle, msg);

      if (m instanceof Event)
        eventName = OIdEventMapping.getEventName((Event) m);
      // The static MessageFormat.format builds any number or date subformats with the default
      // locale, not l. Single quotes in the bundle text act as escapes.
      formatString = MessageFormat.format(formatString, eventName);
    }
    return formatString;
  }
}
