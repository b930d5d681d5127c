package com.meldevo.m11.components.shutdowner.formatters;

import com.meldevo.m11.arch.FormatterException;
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
 * This class is used to format the a string to alert that a ssh action is in progress.
 */
public class RunSSHActionFormatter implements IFormatter, Serializable {
  /**
   * Unlike the sibling formatters, this logger is not marked transient; being static, it is not
   * serialized either way.
   */
  private static final Logger logger = LogManager.getLogger(RunSSHActionFormatter.class);

  /** Used to show that the action is just starting */
  public static final String STARTING_KEY = "RunSSHAction_Starting";

  /** Used to show that the action has already been run */
  public static final String ALREADY_RUN_KEY = "RunSSHAction_AlreadyRun";

  /** Used to show that the action is done */
  public static final String ACTION_DONE = "RunSSHAction_Done";

  /** Used to show that a duration timeout occurred */
  public static final String DURATION_TIMEOUT = "RunSSHAction_DurationTimeout";

  /**
   * All three fields come from the caller unchanged, and the message arguments are not copied.
   */
  private String resourceBundle;
  private String key;
  private Object[] messageArgs;

  /**
   * Constructor
   *
   * @param resourceBundle The resource bundle where the message can be found
   * @param key A reference in the resource bundle to the message to show
   * @param messageArgs An array of message arguments to add to the message
   */
  public RunSSHActionFormatter(String resourceBundle, String key, Object[] messageArgs) {
    this.resourceBundle = resourceBundle;
    this.key = key;
    this.messageArgs = messageArgs;
  }

  @Override
  public String format(Object m) throws FormatterException, UnsupportedLocaleException {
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
  public String format(Object m, Locale l) throws FormatterException, UnsupportedLocaleException {
    // Empty default pattern, so a missing bundle gives an empty string.
    MessageFormat form = new MessageFormat("");
    form.setLocale(l);

    ResourceBundleWrapper theResourceBundle =
        Utils.getUTF8ResourceBundle(this.resourceBundle, l);

    if (theResourceBundle != null) {
      String formatString = Utils.getResourceString(theResourceBundle, key);
      form.applyPattern(formatString);
    }
    // messageArgs is passed as given; if it is null, placeholders in the pattern are left
    // unreplaced.
    return form.format(messageArgs);
  }
}
