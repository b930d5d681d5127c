/*
 * On each configuration builder event, logs whether the reloading controller reports that a reload
 * is needed. The log line names the main INI or the backup INI according to the flag passed at
 * construction.
 */
package com.meldevo.pcns.configservice.logging;

import lombok.NonNull;

import org.apache.commons.configuration2.builder.ConfigurationBuilderEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.reloading.ReloadingController;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationBuilderEventListener implements EventListener<ConfigurationBuilderEvent> {
  private static final Logger logger = LogManager.getLogger(ConfigurationBuilderEventListener.class);

  private boolean source;
  private ReloadingController controller;

  public ConfigurationBuilderEventListener(@NonNull ReloadingController controller, boolean source) {
    this.source = source;
    this.controller = controller;
  }

  @Override
  public void onEvent(ConfigurationBuilderEvent event) {
    // The check runs on every event, not only when a reload is expected, and the string is passed
    // as the check's data argument.
    boolean doReload = controller.checkForReloading("AccessReloadCheck");
    if (source) {
      logger.debug("INI reload needed: {}, {}", doReload, event);
    } else {
      logger.debug("Backup INI reload needed: {}, {}", doReload, event);
    }
  }
}
