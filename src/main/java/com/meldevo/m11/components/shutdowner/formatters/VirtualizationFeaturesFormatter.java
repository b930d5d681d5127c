package com.meldevo.m11.components.shutdowner.formatters;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Locale;

/**
 * Formats the virtualization shutdown, startup and migration messages: the message id given at
 * construction picks the pattern "VirtualizationFeatures_" + id of the shutdown formatters bundle,
 * and the arguments (a name, or a list of names printed comma-separated) fill its placeholders.
 */
public class VirtualizationFeaturesFormatter implements IFormatter, Serializable {

  private static final String kResourceBundle = "com.meldevo.m11.components.shutdowner.i18n.ShutdownFormatters";
  private static final String kKeyPrefix = "VirtualizationFeatures_";

  private int theMessageId;
  private Object[] theArgs;

  public VirtualizationFeaturesFormatter(int messageId) {
    this(messageId, new Object[0]);
  }

  public VirtualizationFeaturesFormatter(int messageId, Object arg) {
    this(messageId, new Object[] { arg });
  }

  public VirtualizationFeaturesFormatter(int messageId, Object arg1, Object arg2) {
    this(messageId, new Object[] { arg1, arg2 });
  }

  private VirtualizationFeaturesFormatter(int messageId, Object[] args) {
    theMessageId = messageId;
    theArgs = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      theArgs[i] = (args[i] instanceof Collection) ? String.join(", ", (Collection<String>) args[i]) : args[i];
    }
  }

  @Override
  public String format(Object m) throws UnsupportedLocaleException {
    return format(m, Locale.getDefault());
  }

  @Override
  public String format(Object m, Locale l) throws UnsupportedLocaleException {
    ResourceBundleWrapper bundle = Utils.getUTF8ResourceBundle(kResourceBundle, l);
    return new MessageFormat(Utils.getResourceString(bundle, kKeyPrefix + theMessageId), l).format(theArgs);
  }
}
