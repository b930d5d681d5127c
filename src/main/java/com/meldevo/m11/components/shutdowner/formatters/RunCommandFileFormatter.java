/*
 * Produces a localized notice about a command file run. The bundle key is chosen from the
 * formatted event and the status code given at construction, and the pattern is then formatted
 * with one empty argument. The one-argument format uses the JVM default locale, and on any
 * exception it logs the error and returns null.
 */
package com.meldevo.m11.components.shutdowner.formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunCommandFileFormatter implements IFormatter, Serializable {
  private static final transient Logger logger = LogManager.getLogger(RunCommandFileFormatter.class);

  /**
   * Status code that picks the message: 1 selects the already-running key, 2 the already-run key
   * and 4 the done key. Zero and any other value keep the starting text.
   */
  private int alreadyRunning = 0;

  private static final String kShutdownNameKey = "RunShutdownCommandFile_Starting";
  private static final String kNameKey = "RunCommandFile_Starting";
  private static final String kRunningKey = "RunCommandFile_AlreadyRunning";
  private static final String kRunKey = "RunCommandFile_AlreadyRun";
  private static final String kRunDoneKey = "RunCommandFile_Done";
  private String theResourceBundle;

  public RunCommandFileFormatter(String resourceBundle) {
    theResourceBundle = resourceBundle;
  }

  public RunCommandFileFormatter(String resourceBundle, int n) {
    theResourceBundle = resourceBundle;
    alreadyRunning = n;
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

    // A single empty argument, so any {0} in the pattern renders as nothing.
    Object messageArgs[] = { "" };
    MessageFormat form = new MessageFormat("");
    // The locale is set before applyPattern so that subformats created from the pattern use l.
    form.setLocale(l);

    ResourceBundleWrapper theResourceBundle =
        Utils.getUTF8ResourceBundle(this.theResourceBundle, l);

    if (theResourceBundle != null) {
      String formatString = Utils.getResourceString(theResourceBundle, kNameKey);

      // An Event whose object id matches the shutdown command file start event switches to the
      // shutdown form of the starting text.
      if (m instanceof Event)
        if (((Event) m).getObjectId().equals(ShutdownEvents.ShutdownCmdFileStarting.getObjectId()))
          formatString = Utils.getResourceString(theResourceBundle, kShutdownNameKey);

      // This runs after the event check, so a status of 1, 2 or 4 overrides it. For example, a
      // shutdown start event with status 4 yields the done text.
      switch (alreadyRunning) {
        case 1:
          formatString = Utils.getResourceString(theResourceBundle, kRunningKey);
          break;
        case 2:
          formatString = Utils.getResourceString(theResourceBundle, kRunKey);
          break;
        case 4:
          formatString = Utils.getResourceString(theResourceBundle, kRunDoneKey);
          break;
      }
      form.applyPattern(formatString);
    }
    // With no bundle the pattern stays empty, and this returns an empty string.
    return form.format(messageArgs);
  }
}
