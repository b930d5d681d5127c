/*
 * Logs configuration property changes for either the main or the backup INI. Instances come only
 * from the two factory methods, because the constructor is private. Each change is logged once,
 * after the update, with its event type, property name and value.
 */
package com.meldevo.pcns.configservice.logging;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingConfigurationListener implements EventListener<ConfigurationEvent> {
   private static final Logger logger = LogManager.getLogger(LoggingConfigurationListener.class);

   private static final String MAIN = "Main";
   private static final String BACKUP = "Backup";

   private String source;

   public static LoggingConfigurationListener createMainConfigurationListener() {
      return new LoggingConfigurationListener(MAIN);
   }

   public static LoggingConfigurationListener createBackupConfigurationListener() {
      return new LoggingConfigurationListener(BACKUP);
   }

   private LoggingConfigurationListener(String source) {
      this.source = source;
   }

   @Override
   public void onEvent(ConfigurationEvent event) {
      if (!event.isBeforeUpdate()) { /* only log the "after" update */
         // Main changes are logged at info and backup changes only at debug, so backup changes do
         // not appear at info level.
         if (MAIN.equals(source)) {
            logger.info("{} INI Configuration Change.  Type: {}, {} : {}", source, event.getEventType(),
                  event.getPropertyName(), event.getPropertyValue());
         } else {
            logger.debug("{} INI Configuration Change.  Type: {}, {} : {}", source, event.getEventType(),
                  event.getPropertyName(), event.getPropertyValue());
         }
      }
   }
}
