package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ScheduledShutdownRunnable;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.util.Utils;
import com.meldevo.pcns.configservice.ConfigurationListener;
import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends Thread but is never started itself: startMonitoring wraps it in a separate named Thread.
 * Two locks guard state here. When both are held, theScheduleShutdownLock is taken first and
 * thePermanentStorageLock second, as in run via cleanSchedule.
 */
public class ScheduledShutdownMonitorThread extends Thread implements IScheduledShutdownMonitor, ConfigurationListener {
  private static final Logger logger = LogManager.getLogger(ScheduledShutdownMonitorThread.class);

  /** The number of minutes between the current time and the proper shutdown time. */
  private static final int kAdminShutdownDelta = 10;

  /** A wait time of 30 seconds. */
  private static final int k30Sec = 30 * 1000;

  private static final String kScheduledShutdownThread = "ScheduledShutdownThread";
  private ExecutorService theScheduledShutdownExecutor;

  // References to UPS data models.
  private IShutdownHandler theShutdownHandler;

  /** Set to stop the monitor thread loop. */
  private boolean theQuitFlag = false;

  /** Thread where shutdown requests are made. */
  private Thread theScheduleThread = null;

  /** Synchronization lock for controlling shutdown initiation. */
  private Object theSyncLock = new Object();

  private java.util.concurrent.locks.Lock thePermanentStorageLock = new java.util.concurrent.locks.ReentrantLock();
  private java.util.concurrent.locks.Lock theScheduleShutdownLock = new java.util.concurrent.locks.ReentrantLock();

  static final ComponentID kComponentID = new ComponentID("ShutdownBehavior");

  private ScheduleShutdown theScheduleShutdown = new ScheduleShutdown();

  private boolean theUserChangedSchedule = false;

  /**
   * Registers for configuration events before reading the stored schedule. If reading fails, the
   * schedule is left null, and getScheduleShutdown later replaces it with an empty one.
   */
  public ScheduledShutdownMonitorThread() {
    logger.info("creating ScheduledShutdownMonitorThread");
    try {
      thePermanentStorageLock.lock();

      // First register for config updates
      ConfigurationService.getInstance().getConfigurationManager().addConfigurationListener(this);

      IPCBESettings lTheIPCBESettings = DataModelRegistry.getDataModel(IPCBESettings.class);
      // The stored schedule is upgraded before it is read, so the in-memory copy starts from the
      // upgraded form.
      lTheIPCBESettings.upgradeScheduleShutdown();
      theScheduleShutdown = lTheIPCBESettings.getScheduleShutdown();
      logger.debug("theScheduleShutdown from IPCBESettings: " + theScheduleShutdown);
    } catch (Exception lExc) {
      theScheduleShutdown = null;
      logger.warn("Could not read the shutdown schedule from the permanent storage: " + lExc);
    } finally {
      thePermanentStorageLock.unlock();
    }
  }

  /**
   * @return the current shutdown schedule, created empty if none is set
   */
  public ScheduleShutdown getScheduleShutdown() {
    logger.traceEntry();
    // Never returns null. A missing schedule is replaced with an empty one, and that empty
    // instance is kept for later calls.
    synchronized (theSyncLock) {
      if (theScheduleShutdown == null) {
        theScheduleShutdown = new ScheduleShutdown();
      }

      return theScheduleShutdown;
    }
  }

  /**
   * Set the new scheduled shutdown in permanent memory and notify the shutdown schedule MonitorThread of this change.
   *
   * @param newSchedule
   * @return boolean
   */
  public boolean setScheduleShutdown(ScheduleShutdown newSchedule) {
    logger.traceEntry();
    boolean success = false;
    logger.info(String.format("setScheduleShutdown(%s) - called", newSchedule));

    try {
      // Write the entire updated set of entries to persistent storage.
      thePermanentStorageLock.lock();
      IPCBESettings lTheIPCBESettings = DataModelRegistry.getDataModel(IPCBESettings.class);
      success = lTheIPCBESettings.setScheduleShutdown(newSchedule);
    } catch (Exception e) {
      logger.warn(e);
    } finally {
      thePermanentStorageLock.unlock();
    }

    // The in-memory schedule is replaced only after the store accepted the new one. A failed write
    // leaves the running schedule untouched.
    if (success) {
      try {
        theScheduleShutdownLock.lock();

        this.theScheduleShutdown = newSchedule;

        // Read by the monitor loop after its wait, only to log the new schedule once.
        theUserChangedSchedule = true;
        // Notify the shutdown schedule MonitorThread of this change. Should reset any waiting thread.
        logger.debug("Notifying ScheduleShutdownMonitorThread that schedule has changed.");
        synchronized (theSyncLock) {
          // Wakes the monitor loop from its 20-second wait, so a changed schedule is evaluated at
          // once rather than on the next timeout.
          theSyncLock.notify();
        }
      } catch (Exception e) {
        logger.debug(e.getMessage());
      } finally {
        theScheduleShutdownLock.unlock();
      }
    }

    return success;
  }

  /**
   * Start the scheduled shutdown thread.
   */
  @Override
  public void startMonitoring() {
    logger.info("called startMonitoring");
    // The shutdown handler is looked up only once. If the lookup fails, monitoring still starts,
    // with a null handler passed to each runnable.
    if (theShutdownHandler == null) {
      try {
        initDataModels();
      } catch (DataModelException e) {
        logger.error("CRITICAL: Can't retrieve data models: " + e);
      }
    }

    // Initialize the thread pool for all of the scheduled shutdowns.
    theScheduledShutdownExecutor = Executors.newCachedThreadPool();
    theScheduleThread = new Thread(this, kScheduledShutdownThread);
    theScheduleThread.start();
  }

  /**
   * Stop the scheduled shutdown thread and its workers.
   */
  @Override
  public void stopMonitoring() {
    if (!theQuitFlag) {
      theQuitFlag = true;
      logger.warn("Stopping the shutdown schedule thread...");
      // Interrupts shutdown runnables that are still pending or running. The interrupt below ends
      // the monitor's wait, and join blocks until its loop exits. A second call does nothing
      // because theQuitFlag is already set.
      theScheduledShutdownExecutor.shutdownNow();
      if (theScheduleThread != null) {
        theScheduleThread.interrupt();
        try {
          theScheduleThread.join();
        } catch (InterruptedException lDump) {
          logger.warn(lDump);
        }
        theScheduleThread = null;
      } // end if
    }
  }

  public void update(ConfigurationEvent lConfigEvent) {
    logger.traceEntry("Parameters: {}", lConfigEvent.getType());

    // 20 is the reload event type
    if (lConfigEvent.getType() == 20) {
      logger.info("Processing ini reload event");

      IPCBESettings theIPCBESettings = DataModelRegistry.getDataModel(IPCBESettings.class);
      ConfigurationManager theConfigurationManager = ConfigurationService.getInstance().getConfigurationManager();

      assert theIPCBESettings != null;
      if (theIPCBESettings != null) {
        logger.debug("About to validate ini file");
        // Try to verify the configuration file.
        theScheduleShutdownLock.lock();
        try {
          theConfigurationManager.clearProperty("Errors", "ScheduledShutdown");

          // Now set the in memory copies of the schedules to the ones that were just loaded from the ini file.
          theScheduleShutdown = theIPCBESettings.getScheduleShutdown();
        } catch (Exception e) {
          logger.error("Error occured whilst validating ini file, not updated in memory schedule to match: " + e);
        } finally {
          theScheduleShutdownLock.unlock();
        }
      } else {
        logger.error("Unable to get event generator data model () OR pcbe settings data model ()");
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    logger.info("The scheduled shutdown thread started, the current schedule: " + theScheduleShutdown);
    while (!theQuitFlag) {
      Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      try {
        theScheduleShutdownLock.lock();
        logger.debug("About to reload config file to see if file changed");
        // Reloading on every pass picks up edits made to the configuration file between passes. A
        // reload event then replaces the schedule through update.
        ConfigurationService.getInstance().getConfigurationManager().reload();

        if (theScheduleShutdown != null && theScheduleShutdown.getEnable()) {
          // First process the list of current entries. This should delete all the previously scheduled scheduled
// shutdown entries which are now expired.
          cleanSchedule(theScheduleShutdown, currentTime);

          // Now process the list of entries which will start soon.
          ScheduleShutdown lScheduleEntriesToBeRun = null;

          // Calculate the next kAdminShutdownDelta minutes time.
          Calendar theCurrentTime10MinutesFuture = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
          theCurrentTime10MinutesFuture.add(Calendar.MINUTE, kAdminShutdownDelta);
          Date theCurrentDate = theCurrentTime10MinutesFuture.getTime();

          // Get the list of entities which should start up soon.
          ArrayList<ScheduleShutdown.ScheduleEntry> temp = getEntriesToBeRun(theScheduleShutdown, theCurrentDate);
          // Disabled entries are also filtered out here, just before dispatch.
          for (ScheduleShutdown.ScheduleEntry entry : temp) {
            if (!entry.getEnable()) {
              logger.debug(String.format("Entry is not enabled -> skipping entry: %s", entry));
              continue;
            }

            // Fire it off to a thread.
            theScheduledShutdownExecutor.execute(new ScheduledShutdownRunnable(entry, theShutdownHandler));
          } // end for loop process next entry

          // Run a pass of the cleanschedule method on the 10 minute future schedule. Do this in order to ensure that the
// scheduled shutdown items which get fired off above are deemed expired and not run the next time the monitor thread
// wakes up.
          cleanSchedule(theScheduleShutdown, theCurrentTime10MinutesFuture);
        }
      } catch (Exception e) {
        logger.debug(e.getMessage());
      } finally {
        theScheduleShutdownLock.unlock();
      }
      // Wait up to 20 seconds, or until the schedule is changed.
      try {
        synchronized (theSyncLock) {
          // The pass repeats at most every 20 seconds. notify from setScheduleShutdown or an
          // interrupt from stopMonitoring ends the wait early.
          theSyncLock.wait(20000);
        }
      } catch (InterruptedException e) {
        logger.info("20 secs wait interrupted, userchanged = " + theUserChangedSchedule);
      }
      if (theUserChangedSchedule) {
        logger.info("new schedule: " + theScheduleShutdown);
        theUserChangedSchedule = false;
      }
    } // end outer while loop

    logger.warn("The scheduled shutdown thread finished.");
  }

  /**
   * Load data model API used for shutdown processing.
   *
   * @throws DataModelException
   */
  private void initDataModels() throws DataModelException {
    //get the IShutdownHandler interface to invoke shutdowns
    theShutdownHandler = DataModelRegistry.getDataModel(IShutdownHandler.class);

    if (theShutdownHandler == null) {
      throw new DataModelException("Cannot retrieve Shutdown Handler data model");
    }
  }

  /**
   * This method makes sure that the input schedule is clean: expired one-time entries are removed, expired daily and
   * weekly entries are moved forward, and the schedule is saved if anything changed.
   *
   * @param theSchedule
   *          - the schedule to clean
   * @param theCurrentTime
   *          - the time respective to which we want to check
   *
   */
  public void cleanSchedule(ScheduleShutdown theSchedule, Calendar theCurrentTime) {
    logger.debug("Cleaning the shutdown schedule based on the following time: " + theCurrentTime.getTime());
    boolean wasModified = false;

    ScheduleShutdown.ScheduleEntry next;
    for (Iterator<ScheduleShutdown.ScheduleEntry> iter = theSchedule.iterator(); iter.hasNext();) {
      next = iter.next();
      logger.debug("cleanSchedule() - checking entry: " + next);
      // Disabled entries are never removed or rolled forward, whatever their start date.
      if (next.getEnable()) {
        // Periodicity 2: one-time
        if (next.getPeriodicity() == 2) {
          Calendar scheduledTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
          scheduledTime.setTime(next.getStartDate());

          // An entry starting exactly at theCurrentTime counts as expired.
          if (!scheduledTime.after(theCurrentTime)) {
            iter.remove();
            wasModified = true;
            logger.warn("Removing expired one-time shutdown.");
          }
        // Periodicity 1: weekly
        } else if (next.getPeriodicity() == 1) {
          // Roll the start date forward past the current time
          Calendar scheduledTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
          Calendar updatedTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
          scheduledTime.setTime(next.getStartDate());
          updatedTime.setTime(next.getStartDate());

          if (!updatedTime.after(theCurrentTime)) {
            // Steps a whole week at a time until the start is strictly after theCurrentTime. This
            // keeps the original weekday and time of day, apart from the adjustment below.
            while (!updatedTime.after(theCurrentTime)) {
              updatedTime.add(Calendar.WEEK_OF_YEAR, 1);
            }
            // The bias comes from the old and new start dates. When it is non-zero, the rolled
            // start is shifted by that many milliseconds.
            int dstFudgeFactor = Utils.getDaylightSavingsBias(scheduledTime.getTime(), updatedTime.getTime());
            if (dstFudgeFactor != 0) {
              logger.warn("Adjusting scheduled shutdown by " + dstFudgeFactor + " milliseconds for DSL transition.");
              updatedTime.add(Calendar.MILLISECOND, dstFudgeFactor);
            }
            next.setStartDate(updatedTime.getTime());
            wasModified = true;
            logger.warn("Weekly scheduled shutdown rescheduled for: " + updatedTime.getTime().toString());
          }
        // Periodicity 0: daily
        } else if (next.getPeriodicity() == 0) {
          // Roll the start date forward past the current time
          Calendar scheduledTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
          Calendar updatedTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
          scheduledTime.setTime(next.getStartDate());
          updatedTime.setTime(next.getStartDate());

          if (!updatedTime.after(theCurrentTime)) {
            // The start is moved in whole days until it is strictly after theCurrentTime. For
            // example, a daily 09:00 entry checked on a later day at 10:00 moves to 09:00 the next
            // day. Checked at exactly 09:00, it also moves to the next day.
            while (!updatedTime.after(theCurrentTime)) {
              updatedTime.add(Calendar.DAY_OF_YEAR, 1);
            }
            int dstFudgeFactor = Utils.getDaylightSavingsBias(scheduledTime.getTime(), updatedTime.getTime());
            if (dstFudgeFactor != 0) {
              logger.warn("Adjusting scheduled shutdown by " + dstFudgeFactor + " milliseconds for DSL transition.");
              updatedTime.add(Calendar.MILLISECOND, dstFudgeFactor);
            }
            next.setStartDate(updatedTime.getTime());
            wasModified = true;
            logger.warn("Daily scheduled shutdown rescheduled for: " + updatedTime.getTime().toString());
          }
        } // end if elseif block

      } // end if next.getEnable()
    } // end for loop

    // An empty schedule is disabled.
    if (theSchedule.numEntries() == 0) {
      theSchedule.setEnable(false);
      wasModified = true;
    }
    // If the schedule has been modified, save it to persistent storage.
    if (wasModified) {
      try {
        // Write the entire updated set of entries to persistent storage.
        thePermanentStorageLock.lock();
        IPCBESettings lTheIPCBESettings = DataModelRegistry.getDataModel(IPCBESettings.class);
        // A failed write is only logged. The in-memory schedule keeps the changes, and the next
        // modifying pass tries the write again.
        lTheIPCBESettings.setScheduleShutdown(theSchedule);
      } catch (Exception e) {
        logger.warn(e);
      } finally {
        thePermanentStorageLock.unlock();
      }

      logger.warn("Cleaning the schedule at resulted in the following schedule: " + theSchedule);
    }
  }

  /**
   * This method returns the scheduled shutdown entries which start at or before the specified time.
   *
   * @param theSchedule
   *          - the schedule to check in
   * @param theCurrentTime
   *          - the time for which we want to sort with regard to
   * @return - the list of entries that are applicable for the specified time.
   */
  public ArrayList<ScheduleShutdown.ScheduleEntry> getScheduleEntriesAt(ScheduleShutdown theSchedule, Date theCurrentTime) {
    logger.debug(String.format("getScheduleEntriesAt() - called Schedule: {%s},  Test Date: %s", theSchedule, theCurrentTime));
    ArrayList<ScheduleShutdown.ScheduleEntry> theEntries = new ArrayList<ScheduleShutdown.ScheduleEntry>();

    ScheduleShutdown.ScheduleEntry curr;
    for (Iterator<ScheduleShutdown.ScheduleEntry> iter = theSchedule.iterator(); iter.hasNext();) {
      curr = iter.next();
      logger.debug(String.format("getScheduleEntriesAt() - Checking next entry: %s", curr));
      Date curTime = curr.getStartDate();
      // The limit is inclusive, and the enable flag is not checked here.
      if (curTime.equals(theCurrentTime) || curTime.before(theCurrentTime)) {
        theEntries.add(curr);
      }
    }

    return theEntries;
  }

  /**
   * This method returns the given entry followed by all other entries of the schedule which overlap it in time and
   * share at least one outlet group with it.
   *
   * @param theSchedule
   *          - the schedule to check in
   * @param test
   *          - the entry to check against
   * @return - the list of overlapping entries, empty if null is passed in.
   */
  public ArrayList<ScheduleShutdown.ScheduleEntry> GetOverlappingScheduleEntries(ScheduleShutdown theSchedule,
      ScheduleShutdown.ScheduleEntry test) {
    logger.traceEntry();
    ArrayList<ScheduleShutdown.ScheduleEntry> theEntries = new ArrayList<ScheduleShutdown.ScheduleEntry>();
    // An empty list means no overlaps, not even the entry itself.
    if ((test == null) || (theSchedule == null)) {
      logger.debug("GetOverlappingScheduleEntries() - null entry passed in.");
      return theEntries;
    }

    // The tested entry is always first. getHighestPriorityEntry keeps the first entry of each
    // periodicity, so the tested entry wins ties against others of its own periodicity.
    theEntries.add(test);
    ScheduleShutdown.ScheduleEntry curr;
    for (Iterator<ScheduleShutdown.ScheduleEntry> iter = theSchedule.iterator(); iter.hasNext();) {
      curr = iter.next();
      // Skip the entry itself
      if (curr.toString().equals(test.toString())) {
        continue;
      }
      if (overlapCheck(test, curr) && haveCommonOutletGroups(test.getTargetedOutletGroups(), curr.getTargetedOutletGroups())) {
        theEntries.add(curr);
        logger.debug("GetOverlappingScheduleEntries() - adding: " + curr);
      }
    }

    return theEntries;
  }

  /**
   * This method checks for common outlet groups.
   *
   * @param olds
   *          - the first vector to check in
   * @param news - the second vector to check in
   * @return - true if there is a common ogroup, false otherwise.
   */
  public boolean haveCommonOutletGroups(ArrayList<Integer> olds, ArrayList<Integer> news) {
    logger.traceEntry();
    // Either list being null means no common group. An empty list also gives false.
    if ((olds == null) || (news == null)) {
      logger.debug("haveCommonOutletGroups() - null passed in.");
      return false;
    }
    boolean aRetVal = false;
    for (Integer o : olds) {
      if (news.contains(o)) {
        aRetVal = true;
        break;
      }
    }
    return aRetVal;
  }

  /**
   * This method returns the scheduled shutdown entries which should be run now.
   *
   * @param theSchedule
   *          - the <i>fixed</i> schedule to check in
   * @param theCurrentTime
   *          - the time for which we want to sort with regard to
   * @return - the vector of entries that are applicable for the specified time.
   */
  public ArrayList<ScheduleShutdown.ScheduleEntry> getEntriesToBeRun(ScheduleShutdown theSchedule, Date theCurrentTime) {
    logger.traceEntry();
    ArrayList<ScheduleShutdown.ScheduleEntry> theRetVal = new ArrayList<ScheduleShutdown.ScheduleEntry>();
    // Do some checks for null schedules
    if ((theSchedule == null) || (theCurrentTime == null)) {
      logger.debug("getEntriesToBeRun() - null passed in.");
      return theRetVal;
    }

    // First, build up an initial set of entries to consider
    ArrayList<ScheduleShutdown.ScheduleEntry> theList = getScheduleEntriesAt(theSchedule, theCurrentTime);
    // Now process each schedule entry
    for (ScheduleShutdown.ScheduleEntry curr : theList) {
      if (!curr.getEnable()) {
        continue;
      }
      // Go on to process the entry
      ArrayList<ScheduleShutdown.ScheduleEntry> theEntries = GetOverlappingScheduleEntries(theSchedule, curr);
      for (Iterator<ScheduleShutdown.ScheduleEntry> iter = theEntries.iterator(); iter.hasNext();) {
        if (!iter.next().getEnable()) {
          iter.remove();
        }
      }
      ScheduleShutdown.ScheduleEntry highestPriorityEntry = getHighestPriorityEntry(theEntries);
      assert highestPriorityEntry != null;
      // Inclusive, in the same way as getScheduleEntriesAt.
      if (highestPriorityEntry.getStartDate().before(theCurrentTime) || highestPriorityEntry.getStartDate().equals(theCurrentTime)) {
        addIfNotAlreadyExists(theRetVal, highestPriorityEntry);
      }
    } // end for loop process next entry of input Schedule
    logger.debug("getEntriesToBeRun() - returning: " + theRetVal);
    // Return the entries
    return theRetVal;
  }

  // A simple helper function which simply check to see if the vector contains the element before adding
  private void addIfNotAlreadyExists(ArrayList<ScheduleShutdown.ScheduleEntry> theList, ScheduleShutdown.ScheduleEntry theEntry) {
    // Relies on the entry's equals. Without this check, an entry winning several overlap groups
    // would be dispatched several times.
    if (!theList.contains(theEntry)) {
      theList.add(theEntry);
    }
  }

  /**
   * This method checks to see if two entries overlap. This is done by checking to see if the time spans of the two
   * entries overlap.
   *
   * @param old
   *          - the first entry to check in
   * @param news
   *          - the second entry to check in
   * @return true - if the intervals overlap, false otherwise.
   */
  private boolean overlapCheck(ScheduleShutdown.ScheduleEntry old, ScheduleShutdown.ScheduleEntry news) {

    if (logger.isDebugEnabled()) {
      logger.debug(String.format("overlapCheck(%s,%s) - called\n", old, news));
    }

    // Get the start date of the old entry
    Calendar oldStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    oldStart.setTime(old.getStartDate());
    // Get the end date of the old entry
    Calendar oldEnd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    oldEnd.setTime(old.getStartDate());
    // Each interval is from its start up to, but not including, start plus its length. For
    // example, old 10:00 for 30 minutes and new 10:20 overlap. A new entry starting at 10:30 does
    // not, and neither does one of length 0 starting at 10:00.
    oldEnd.add(Calendar.MINUTE, (int)old.getLengthMinutes());
    // Get the start date of the new entry
    Calendar newStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    newStart.setTime(news.getStartDate());
    // Get the end date of the new entry
    Calendar newEnd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    newEnd.setTime(news.getStartDate());
    newEnd.add(Calendar.MINUTE, (int)news.getLengthMinutes());

    // Now check the following to see if the two entries overlap
    boolean theRetVal = false;
    // The first test covers a new entry starting at or before the old one and ending after its
    // start. The second covers a new entry starting inside the old one.
    if (((newStart.before(oldStart) || newStart.equals(oldStart)) && newEnd.after(oldStart))
        || (newStart.after(oldStart) && (newStart.before(oldEnd)))) {
      theRetVal = true;
    }

    return theRetVal;
  }

  /**
   * This method returns the highest priority entry in a given list of schedule entries.
   *
   * @param theEntries
   *          - a list of entries to prioritize
   * @return ScheduleEntry - the HIGHEST priority ScheduleEntry
   */
  public ScheduleShutdown.ScheduleEntry getHighestPriorityEntry(ArrayList<ScheduleShutdown.ScheduleEntry> theEntries) {
    logger.traceEntry();
    ScheduleShutdown.ScheduleEntry theRetVal = null;
    // Check to see if this list is null
    if (theEntries == null) {
      return theRetVal;
    }

    // Loop through and categorize the entries into categories
    ScheduleShutdown.ScheduleEntry One = null;
    ScheduleShutdown.ScheduleEntry Week = null;
    ScheduleShutdown.ScheduleEntry Day = null;
    // Only the first entry of each periodicity is kept, so list order decides among equals.
    // Entries whose periodicity is not 0, 1 or 2 are ignored.
    for (ScheduleShutdown.ScheduleEntry curr : theEntries) {
      if ((One == null) && (curr.getPeriodicity() == 2)) {
        One = curr;
      } else if ((Week == null) && (curr.getPeriodicity() == 1)) {
        Week = curr;
      } else if ((Day == null) && (curr.getPeriodicity() == 0)) {
        Day = curr;
      }
    } // end for loop
    // Now actually carve out the highest priority

    if (One != null) {
      theRetVal = One;
    } else if (Week != null) {
      theRetVal = Week;
    } else if (Day != null) {
      theRetVal = Day;
    }

    logger.debug("getHighestPriorityEntry() - returning: " + theRetVal);
    return theRetVal;
  }

}
