/*
 * Packages the delivery of one configuration event to one listener as a Runnable, whose run method
 * forwards the event through the listener's update method and logs trace messages on entry and
 * exit.
 */
package com.meldevo.pcns.configservice;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationChangeRunnable implements Runnable {
   private static final Logger logger = LogManager.getLogger(ConfigurationChangeRunnable.class);

   private ConfigurationListener listener;
   private ConfigurationEvent event;

   public ConfigurationChangeRunnable(ConfigurationListener listener, ConfigurationEvent event) {
      this.listener = listener;
      this.event = event;
   }

   @Override
   public void run() {
      logger.trace("started");

      // If either the listener or the event is null, run skips update and only logs the two trace
      // messages instead of throwing.
      if (listener != null && event != null) {
         listener.update(event);
      }
      logger.trace("completed");
   }
}
