/*
 * Logs each reloading event at info level, labelled as the main INI or the backup INI by the flag
 * given at construction.
 */
package com.meldevo.pcns.configservice.logging;

import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.reloading.ReloadingEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReloadingEventListener implements EventListener<ReloadingEvent> {
  private static final Logger logger = LogManager.getLogger(ReloadingEventListener.class);

  /**
   * True means the main INI, and false means the backup INI.
   */
  private boolean source;

  public ReloadingEventListener(boolean source) {
    this.source = source;
  }

  @Override
  public void onEvent(ReloadingEvent event) {
    if (source) {
      logger.info("INI Reload event: {}", event.toString());
    } else {
      logger.info("Backup INI Reload event: {}", event.toString());
    }
  }
}
