/*
 * Runs as a thread that waits a delay after a trigger event and then acts on it. Once the delay
 * ends, it takes the shared critical-timers lock, leaves the pending timer map and decides whether
 * it is the first critical timer for its scope: a group and outlet, a group, or all timers. It
 * then registers itself as critical. After the lock is released, and only if not cancelled, it
 * either turns off on battery, runs the shutdown as the first timer, or adds protected virtual
 * hosts to its own host map. cancel_shutdown, setEventCleared and the host methods are called from
 * other threads while it waits or runs.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AdvancedGroupFormatter;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupOutletEvent;
import com.meldevo.m11.components.shutdowner.formatters.CriticalGroupFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.pcns.ServiceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownTimer extends Thread {
  private static final Logger logger = LogManager.getLogger(ShutdownTimer.class);

  private static final int kSecondsToMilliSecondsConversion = 1000;

  /**
   * Compared with the trigger's object id to choose the immediate on-battery power-off path over
   * the sequenced shutdown.
   */
  private static final ObjectId kSinglePowerFailedOid = MultipleEvent.SinglePowerFailed.getObjectId();

  /**
   * Set from another thread by setEventCleared; run reads it only after shutdownNow returns, to
   * undo critical state for an event that has since cleared.
   */
  private boolean isEventCleared = false;
  private Event theTriggerEvent = null;
  private ShutdownSequencer theShutdowner = null;
  private boolean theShutdownIsEnabled = true;
  /**
   * Delay in seconds; run converts it to milliseconds, so 30 sleeps 30000 ms.
   */
  private int theDelayTime = 0;
  private String ranFile;
  /**
   * Host name to flag: addCriticalHosts stores false, addNonCriticalHosts stores true.
   */
  private Map<String, Boolean> hostsToShutdown = new HashMap<String, Boolean>();
  private ServiceManager services;
  /**
   * Stays false until run reaches the decision under the lock; true means no other critical timer
   * existed for this timer's scope.
   */
  private boolean firstCriticalTimer = false;

  // Constructor
  public ShutdownTimer(final Event theTriggerEvent, final ShutdownSequencer theShutdowner, final int theDelayTime,
      @NonNull final ServiceManager sm) {
    this.theTriggerEvent = theTriggerEvent;
    this.theShutdowner = theShutdowner;
    this.theDelayTime = theDelayTime;
    this.services = sm;
  }

  public boolean didActualHostShutdown() {
    return firstCriticalTimer;
  }

  @Override
  public void run() {
    try {
      final int sleeptimer = this.theDelayTime * kSecondsToMilliSecondsConversion;

      logger.debug("Shutdown Timer Running for :" + sleeptimer);
      // An interrupt here lands in the InterruptedException catch, so nothing is registered or
      // shut down.
      sleep((sleeptimer));
      logger.debug("Shutdown Timer finished ");

      // now running
      logger.debug("run() - seek Lock");
      // Holding the lock makes the "is any timer critical yet" check and this timer's registration
      // one step for timers sharing this lock, so two timers in one scope cannot both see none and
      // both run shutdownNow.
      synchronized (this.theShutdowner.getShutdownState().getCriticalShutdownTimersLock()) {
        logger.debug("run() - got Lock");
        logger.debug("Shutdown Timer Running continue");
        // Leaves the pending map now that the delay has expired; the key is built from the trigger
        // event.
        theShutdowner.getShutdownTimerMap().remove(new EventKey(this.theTriggerEvent));

        //
        // If we didn't have any critical VMs running (timers executing )
        // go now.

        logger.debug("ShutdownTimer goes critical for: " + this.theTriggerEvent.getObjectId());
        // The scope depends on the event type: outlet events count timers for the same group and
        // outlet, group events check the group, and any other event checks for any critical timer
        // at all.
        if (this.theTriggerEvent instanceof AdvancedGroupOutletEvent) {
          AdvancedGroupOutletEvent theTriggerEvent = (AdvancedGroupOutletEvent) this.theTriggerEvent;

          // A count of 0 means no critical timer yet for this group and outlet, so this timer
          // becomes the one that runs the shutdown.
          if (this.theShutdowner.getShutdownState().getCriticalTimerCount(theTriggerEvent.getGroup(),
          	  theTriggerEvent.getOutletNumber()) == 0) {

            firstCriticalTimer = true;

          } else {

            firstCriticalTimer = false;
            logger.debug("Shutdown Timer already critical for group: " + theTriggerEvent.getGroup() + ", outlet: "
                + theTriggerEvent.getOutletNumber());
            // Trace output only, listing the critical timers already present for the same group
            // and outlet; it has no effect on the decision.
            if (logger.isTraceEnabled()) {
              for (final EventKey eventKey : theShutdowner.getShutdownState().getCriticalShutdownTimersMap()
                  .keySet()) {
                Event criticalTimerEvent = eventKey.getKey();
                if (criticalTimerEvent instanceof AdvancedGroupOutletEvent) {
                  AdvancedGroupOutletEvent advGroupEvent = (AdvancedGroupOutletEvent) criticalTimerEvent;
                  if (advGroupEvent.getGroup() == theTriggerEvent.getGroup()
                      && advGroupEvent.getOutletNumber() == theTriggerEvent.getOutletNumber()) {
                    logger.trace("Timer: " + criticalTimerEvent.toString());
                  }
                }
              }
            }
          }

        } else if (this.theTriggerEvent instanceof AdvancedGroupEvent) {
          AdvancedGroupEvent theTriggerEvent = (AdvancedGroupEvent) this.theTriggerEvent;

          if (!this.theShutdowner.getShutdownState().hasCriticalTimer(theTriggerEvent.getGroup())) {

            firstCriticalTimer = true;

          } else {

            firstCriticalTimer = false;
            logger.debug("Shutdown Timer already critical for group: " + theTriggerEvent.getGroup());
            if (logger.isTraceEnabled()) {
              for (final EventKey eventKey : theShutdowner.getShutdownState().getCriticalShutdownTimersMap()
                  .keySet()) {
                Event criticalTimerEvent = eventKey.getKey();
                if (criticalTimerEvent instanceof AdvancedGroupEvent) {
                  AdvancedGroupEvent advGroupEvent = (AdvancedGroupEvent) criticalTimerEvent;
                  if (advGroupEvent.getGroup() == theTriggerEvent.getGroup()) {
                    logger.trace("Timer:" + criticalTimerEvent.toString());
                  }
                }
              }
            }
          }

        } else {
          if (!this.theShutdowner.getShutdownState().isCriticalShutdownTimerAvailable()) {

            firstCriticalTimer = true;

          } else {
            firstCriticalTimer = false;
            logger.info("Shutdown Timer already critical");
            if (logger.isTraceEnabled()) {
              for (EventKey eventKey : theShutdowner.getShutdownState().getCriticalShutdownTimersMap().keySet()) {
                Event criticalTimerEvent = eventKey.getKey();
                logger.trace("Timer: " + criticalTimerEvent.toString());
              }
            }
          }
        }

        // Registers itself whether or not it is first, so timers in the same scope that expire
        // later find it and defer.
        theShutdowner.getShutdownState().addCriticalShutdownTimer(new EventKey(this.theTriggerEvent), this);
      }
      logger.debug("run() - free Lock");

      // we are no longer pending
      // can we actually turn off ? or has it been cancelled. if not do it.
      if (this.isShutdownEnabled()) {
        logger.debug("Shutdown Enabled");

        // A single power failure skips the sequence: the unit powers off on battery and this timer
        // removes its own critical entry.
        if (this.theTriggerEvent.getObjectId().equals(kSinglePowerFailedOid)) {

          // TODO: notify that this has happened
          // add to history
          this.theShutdowner.turnOffOnBatteryNow();

          // clean up critical timer state
          this.theShutdowner.getShutdownState().removeCriticalShutdownTimer(new EventKey(this.theTriggerEvent));

        } else {
          logger.trace("Shutdown Enabled");
          IFormatter format = null;
          // Group events wrap the critical-group formatter in AdvancedGroupFormatter; the result
          // goes to the application error handler before any shutdown step.
          if (this.theTriggerEvent instanceof AdvancedGroupEvent) {
            format = new AdvancedGroupFormatter(new CriticalGroupFormatter("CriticalGroupWithEvent.Log"));
          } else {
            format = new CriticalGroupFormatter("CriticalGroupWithEvent.Log");
          }
          this.services.getApplicationErrorHandler().put(format.format(this.theTriggerEvent));

          // Only the first critical timer in the scope calls shutdownNow; later ones only add
          // hosts for the running shutdown.
          if (firstCriticalTimer) {
            logger.debug("Run Shutdown");
            this.theShutdowner.shutdownNow(this.theTriggerEvent);
            // If the event cleared while shutdownNow ran, this timer's critical entry is removed
            // and the hosts in its map are cleared from critical status.
            if (isEventCleared) {
              logger.debug("Event cleared while timer was in progress:" + this.theTriggerEvent);

              if (!theShutdowner.getShutdownState().removeCriticalShutdownTimer(new EventKey(this.theTriggerEvent))) {
                logger.debug("not removed from criticalTimers map");
              }

              services.getVirtualConfigurationManager().clearCriticalHosts(this.theShutdowner.getShutdownState(),
                  getHostsToShutdown().keySet());
            }
          } else {
            logger.debug("Shutdown Already Running on this group");
            // A null host set is skipped; otherwise the protected hosts are recorded as critical,
            // with flag false, in this timer's map.
            Set<String> vhosts = services.getVirtualConfigurationManager().getProtectedVirtualHosts(theTriggerEvent);
            if (vhosts != null) {
              this.addCriticalHosts(vhosts);
            }
          }

        }

      } else {
        logger.info("ShutdownTimer isShutdownEnabled is disabled");
      } // end else of canceld
    } catch (final InterruptedException e) {
      logger.warn("Timer was interupted (cancelled timer)");
    } catch (Exception e) {
      logger.warn("Unhandled Exception running shutdown. ", e);
    }
  } // end run

  /**
   * Only clears the flag and this timer's hosts in the shared state; it does not interrupt the
   * thread, which stops at the enabled check after the sleep.
   */
  public synchronized void cancel_shutdown() {
    logger.debug("Cancel it");
    this.theShutdownIsEnabled = false;
    this.theShutdowner.getShutdownState().clearHostsToShutdown(this);
  }

  /**
   * True from start() until run returns, including the sleep and the lock wait.
   */
  public boolean isShutdownInProgress() {
    return this.isAlive();
  }

  public synchronized boolean isEventCleared() {
    return isEventCleared;
  }

  public synchronized void setEventCleared() {
    this.isEventCleared = true;
  }

  public Event getTriggerEvent() {
    return theTriggerEvent;
  }

  public synchronized boolean isShutdownEnabled() {
    return this.theShutdownIsEnabled;
  }

  public void setRanFile(String RanFile) {
    this.ranFile = RanFile;
  }

  public String getRanFile() {
    return ranFile;
  }

  /**
   * Returns a read-only view; later add or remove calls show through it.
   */
  public Map<String, Boolean> getHostsToShutdown() {
    Map<String, Boolean> retHosts = Collections.emptyMap();
    if (this.hostsToShutdown != null) {
      retHosts = Collections.unmodifiableMap(hostsToShutdown);
    }
    return retHosts;
  }

  /**
   * A name already present has its flag overwritten with false.
   */
  public void addCriticalHosts(Set<String> vhosts) {
    logger.debug("addCriticalHosts {}", vhosts);
    for (String h : vhosts) {
      hostsToShutdown.put(h, false);
    }
  }

  public void addNonCriticalHosts(Set<String> vhosts) {
    logger.debug("addNonCriticalHosts {}", vhosts);
    for (String h : vhosts) {
      hostsToShutdown.put(h, true);
    }
  }

  /**
   * Names not in the map are ignored.
   */
  public void removeHosts(Set<String> vhosts) {
    logger.debug("removeHosts {}", vhosts);
    for (String h : vhosts) {
      hostsToShutdown.remove(h);
    }
  }

} // end class
