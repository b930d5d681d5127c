/*
 * Logs every configuration error event as a warning, with a prefix that tells the main INI from
 * the backup INI.
 */
package com.meldevo.pcns.configservice.logging;

import org.apache.commons.configuration2.event.ConfigurationErrorEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationErrorEventListener implements EventListener<ConfigurationErrorEvent> {
  private static final Logger logger = LogManager.getLogger(ConfigurationErrorEventListener.class);

  /**
   * True selects the main INI wording, false the backup wording.
   */
  private boolean source;

  public ConfigurationErrorEventListener(boolean source) {
    this.source = source;
  }

  @Override
  public void onEvent(ConfigurationErrorEvent event) {
    if (source) {
      logger.warn("INI Internal Error: {}", event.toString());
    } else {
      logger.warn("Backup INI Internal Error: {}", event.toString());
    }
  }
}
