package com.meldevo.m11.components.shutdowner.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the numbered messages of the virtualization features (vApp, VM and host shutdown,
 * startup, migration, maintenance mode). The message id selects the pattern
 * "VirtualizationFeatures_&lt;id&gt;" of the VirtualizationFeatures bundle; the arguments fill its
 * placeholders in order, a list of names as one comma separated argument.
 */
public class VirtualizationFeaturesFormatter implements IFormatter, Serializable {
  private static final String kResourceBundle = "com.meldevo.m11.components.shutdowner.i18n.VirtualizationFeatures";
  private static final String kKeyPrefix = "VirtualizationFeatures_";

  private final int theMessageId;
  private final Object[] theArgs;

  /**
   * Collections are joined once, here, into one string such as "a, b", so the pattern sees a
   * single argument; other arguments are kept as they are. The args array must not be null.
   */
  public VirtualizationFeaturesFormatter(int messageId, Object... args) {
    theMessageId = messageId;
    theArgs = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      // String.valueOf prints a null element as "null"; Stream.toList needs Java 16 or later.
      theArgs[i] = (args[i] instanceof Collection) ? String.join(", ", ((Collection<?>) args[i]).stream().map(String::valueOf).toList()) : args[i];
    }
  }

  @Override
  public String format(Object m) throws FormatterException, UnsupportedLocaleException {
    // Formats in the JVM's default locale.
    return format(m, Locale.getDefault());
  }

  @Override
  public String format(Object m, Locale l) throws FormatterException, UnsupportedLocaleException {
    String pattern;
    try {
      // The bundle is looked up on each call, so each locale gets its own pattern. A missing
      // bundle or key becomes a FormatterException naming the key, for example
      // VirtualizationFeatures_12.
      pattern = ResourceBundle.getBundle(kResourceBundle, l).getString(kKeyPrefix + theMessageId);
    } catch (MissingResourceException e) {
      throw new FormatterException("no message " + kKeyPrefix + theMessageId + " in " + kResourceBundle);
    }
    // MessageFormat formats number and date arguments for the given locale; in its patterns a
    // single quote starts quoted text.
    MessageFormat form = new MessageFormat(pattern, l);
    return form.format(theArgs);
  }
}
