package com.meldevo.m11.components.shutdowner.formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to format the String that is used when an shutdown is in progress. It will
 * format by replacing the server name, the number of minutes that remain until the shutdown, and
 * the number of seconds that remain until the shutdown.
 */

public class ShutdownInProgressFormatter implements IFormatter, Serializable {
  /**
   * The countdown is measured from construction time, so the instance must be built when the
   * shutdown delay starts.
   */
  private static final transient Logger logger =
      LogManager.getLogger(ShutdownInProgressFormatter.class);
  /**
   * shutdownDelay is in seconds; elapsed milliseconds are divided by this to compare with it.
   */
  private static final long kMillSecondsToSeconds = 1000;
  private static final String kNameKey = "Shutdown_In_Progress";
  private String theServerName;
  private String theResourceFileLocation;
  private long theShutdownDelay;
  private Date theTimeOfCreation;

  public ShutdownInProgressFormatter(
      String resourceFileLocation, String serverName, long shutdownDelay) {
    theResourceFileLocation = resourceFileLocation;
    theServerName = serverName;
    theShutdownDelay = shutdownDelay;
    // Captured once; each later format call recomputes the remaining time from this.
    theTimeOfCreation = Calendar.getInstance().getTime();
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
    // The clock is read separately by each helper, so a second boundary crossed between the two
    // calls can make minutes and seconds disagree by one.
    long secondsUntilShutdown = getSecondsUntilShutdown();
    long minutesUntilShutdown = getMinutesUntilShutdown();
    // Pattern placeholders are {0} server name, {1} minutes, {2} seconds.
    Object[] messageArgs = {theServerName, minutesUntilShutdown, secondsUntilShutdown};
    MessageFormat form = new MessageFormat("");
    form.setLocale(l);

    ResourceBundleWrapper theResourceBundle =
        Utils.getUTF8ResourceBundle(theResourceFileLocation, l);

    if (theResourceBundle != null) {
      String formatString = Utils.getResourceString(theResourceBundle, kNameKey);
      form.applyPattern(formatString);
    }
    return form.format(messageArgs);
  }

  /**
   * This method returns a long of the time of number of seconds that remain until the shutdown
   *
   * @return long The number of seconds until the shutdown
   */
  private long getSecondsUntilShutdown() {
    long seconds = 0;
    Date nowTime = Calendar.getInstance().getTime();
    long secondsRunning = ((nowTime.getTime() - theTimeOfCreation.getTime()) / kMillSecondsToSeconds);
    long secondsUntilShutdown = (theShutdownDelay - secondsRunning);
    // Remainder of the seconds after whole minutes, e.g. 125 s left gives 5. Once the delay has
    // passed, the value goes negative (-65 gives -5).
    seconds = secondsUntilShutdown - ((secondsUntilShutdown / 60) * 60);
    return seconds;
  }

  /**
   * This method returns a long of the time of number of minutes that remain until the shutdown
   *
   * @return long The number of minutes until the shutdown
   */
  private long getMinutesUntilShutdown() {
    long minutes = 0;
    Date nowTime = Calendar.getInstance().getTime();
    long secondsRunning = ((nowTime.getTime() - theTimeOfCreation.getTime()) / kMillSecondsToSeconds);
    long secondsUntilShutdown = (theShutdownDelay - secondsRunning);
    // Integer division truncates toward zero: 125 gives 2, -65 gives -1.
    minutes = (secondsUntilShutdown / 60);

    return minutes;
  }
}
