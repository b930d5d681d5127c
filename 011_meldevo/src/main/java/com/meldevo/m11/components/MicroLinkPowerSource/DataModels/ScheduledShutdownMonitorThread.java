package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ScheduledShutdownRunnable;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class ScheduledShutdownMonitorThread extends Thread implements IScheduledShutdownMonitor {
    private static final Logger theLogger = Logger.getLogger(ScheduledShutdownMonitorThread.class);

    private static final int kAdminShutdownDelta = 10; // min - the delta before scheduled
    private static final int k30Sec = 30000;
    private static final String kScheduledShutdownThread = "ScheduledShutdownThread";

    private ExecutorService theScheduledShutdownExecutor;
    private IShutdownHandler theShutdownHandler;
    private boolean theQuitFlag = false;
    private Thread theScheduleThread = null;
    private IPermanentStorage thePermanentStorage;
    private Object theSyncLock = new Object();
    private Lock thePermanentStorageLock = new ReentrantLock();
    private Lock theScheduleShutdownLock = new ReentrantLock();

    static final ComponentID kComponentID = new ComponentID("ShutdownBehavior");
    private static final String kScheduleShutdownEntry = "ScheduleShutdown";

    private ScheduleShutdown theScheduleShutdown = new ScheduleShutdown();
    private boolean theUserChangedSchedule = false;

    /**
     * A failed read leaves theScheduleShutdown null. run then skips all work, and
     * getScheduleShutdown replaces the null with an empty schedule.
     */
    public ScheduledShutdownMonitorThread(IPermanentStorage iPermanentStorage, IDataSource iDataSource) {
        theLogger.info("creating ScheduledShutdownMonitorThread");
        this.thePermanentStorage = iPermanentStorage;
        try {
            thePermanentStorageLock.lock();
            theScheduleShutdown = (ScheduleShutdown)thePermanentStorage.readData(kComponentID,kScheduleShutdownEntry);
        }catch(Exception e) {
            theScheduleShutdown = null;
            theLogger.warn("Could not read the shutdown schedule from the permanent storage.");
        }finally {
            thePermanentStorageLock.unlock();
        }
    }

    /**
     * A caller never receives null. An unreadable stored schedule is seen as a new empty
     * ScheduleShutdown.
     */
    public ScheduleShutdown getScheduleShutdown() {
        synchronized (theSyncLock) {
            if(theScheduleShutdown == null) {
                theScheduleShutdown = new ScheduleShutdown();
            }
            return theScheduleShutdown;
        }
    }

    /**
     * Saves requested shutdown schedule and if succesful puts it into effect. We notify the scheduled
     * shutdown monitor thread that the user changed the schedule.
     * @param iScheduleShutdown The schedule shutdown object to be put into effect if saved succesfully
     * @return true if schedule was saved succeessfully.
     */
    public boolean  setScheduleShutdown(ScheduleShutdown iScheduleShutdown) {
        boolean result = false;

        theLogger.info(String.format("setScheduleShutdown(%s) - called",iScheduleShutdown));

        try {
            thePermanentStorageLock.lock();
            thePermanentStorage.writeData(kComponentID, kScheduleShutdownEntry, iScheduleShutdown);
            result = true;
        }catch(Exception e) {
            theLogger.warn(e);
        }finally {
            thePermanentStorageLock.unlock();
        }

        // Put the new shutdown schedule into effect
        if(result) {
            try {
                // Taking the schedule lock waits for any pass of run that is in progress, so a
                // pass never sees half of the old schedule and half of the new one.
                theScheduleShutdownLock.lock();
                theScheduleShutdown = iScheduleShutdown;
                theUserChangedSchedule = true;
                theLogger.debug("Notifying ScheduleShutdownMonitorThread that schedule has changed.");
                synchronized (theSyncLock) {
                    // This wakes the monitor right away so it does not wait out the rest of its 30
                    // second sleep before it uses the new schedule.
                    theSyncLock.notify();
                }
            }catch(Exception e) {
                theLogger.debug(e.getMessage());
            } finally {
                theScheduleShutdownLock.unlock();
            }
        }
        return result;
    }

    /**
     * The monitor thread is started. The scheduled shutdown thread is also started.
     */
    @Override
    public void startMonitoring() {
        theLogger.info("called startMonitoring");

        // When the handler lookup fails, monitoring still starts. Entries are then dispatched with
        // a null handler.
        if(theShutdownHandler == null) {
            try {
                initDataModels();
            }catch(DataModelException de) {
                theLogger.error("CRITICAL: Can\'t retrieve data models: " + de);
            }
        }

        //start the scheduled shutdown executor thread
        theScheduledShutdownExecutor = Executors.newCachedThreadPool();

        // Run the scheduled shutdown thread
        theScheduleThread  = new Thread(this, kScheduledShutdownThread);
        theScheduleThread.start();
    }

    /**
     * The monitor thread is stopped... the executor thread is stopped.
     */
    @Override
    public void stopMonitoring() {
        // The flag makes a second call do nothing. The executor is created in startMonitoring, so
        // this call expects startMonitoring to have run first.
        if(!theQuitFlag) {
            theQuitFlag = true;
            theLogger.warn("Stopping the shutdown schedule thread...");
            // shutdownNow interrupts shutdown runnables that are already running, and it drops any
            // that have not started.
            theScheduledShutdownExecutor.shutdownNow();
            if(theScheduleThread != null) {
                theScheduleThread.interrupt();
                try{
                    theScheduleThread.join();
                }catch(InterruptedException ie) {
                    theLogger.warn(ie);
                }
                theScheduleThread = null;
            }
        }
    }

    @Override
    public void run() {
        theLogger.info("The scheduled shutdown thread started, the current schedule: "+theScheduleShutdown);
        while(!theQuitFlag) {
            // Wall-clock time for this pass, taken before the lock so the first clean uses the
            // moment the pass began.
            Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            try {
                theScheduleShutdownLock.lock();
                if(theScheduleShutdown != null && theScheduleShutdown.getEnable()) {
                    // The first clean drops expired one-time entries and moves past weekly and
                    // daily entries forward, so nothing already behind the current time is
                    // dispatched again.
                    cleanSchedule(theScheduleShutdown,currentCal);
                    ArrayList<ScheduleShutdown.ScheduleEntry> theCurrentEntries = null;
                    // The look-ahead window is kAdminShutdownDelta minutes. An entry starting at
                    // 10:08 is dispatched on the pass that runs at 09:58 or later, because 09:58
                    // plus 10 minutes reaches 10:08.
                    Calendar shutdownTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    shutdownTime.add(Calendar.MINUTE,kAdminShutdownDelta);
                    Date testDate = shutdownTime.getTime();

                    theCurrentEntries = getEntriesToBeRun(theScheduleShutdown,testDate);
                    for(ScheduleShutdown.ScheduleEntry next : theCurrentEntries){
                        if(!next.getEnable()){
                            theLogger.info(String.format("Entry is not enabled -> skipping entry: %s",next));
                            continue;
                        }
                        // Each entry runs on the cached pool, so a long shutdown sequence never
                        // holds up this loop or the 30 second cycle.
                        theScheduledShutdownExecutor.execute(new ScheduledShutdownRunnable(next, theShutdownHandler));
                    }
                    // The second clean uses the look-ahead time. Entries just dispatched become
                    // due now, so they are removed or moved to their next occurrence. Without
                    // this, every 30 second pass inside the 10 minute window would dispatch the
                    // same entry again.
                    cleanSchedule(theScheduleShutdown,shutdownTime);
                }
            }catch(Exception e) {
                theLogger.debug(e.getMessage());
            }finally {
                theScheduleShutdownLock.unlock();
            }
            try {
                synchronized (theSyncLock) {
                    // The wait ends after 30 seconds, when setScheduleShutdown calls notify, or
                    // when stopMonitoring interrupts this thread. After an interrupt, the loop
                    // condition sees theQuitFlag and the loop exits.
                    theSyncLock.wait(k30Sec);
                }
            }catch (InterruptedException ie) {
                theLogger.info("30 secs wait interrupted, userchanged = "+ theUserChangedSchedule);
            }
            if(theUserChangedSchedule) {
                theLogger.info("new schedule: "+theScheduleShutdown);
                theUserChangedSchedule = false;
            }
        }
        theLogger.warn("The scheduled shutdown thread finished.");
    }

    /**
     *  Finds references to the IShutdownHandler interface
     */
    private void initDataModels() throws DataModelException {
        theShutdownHandler = (IShutdownHandler)DataModelRegistry.getDataModel(IShutdownHandler.class);

        if(theShutdownHandler == null) {
            throw new DataModelException("Cannot retrieve Shutdown Handler data model");
        }
    }

    /**
     * Brings the schedule up to date with the given time: enabled one-time entries that are not after it are
     * removed, enabled weekly and daily entries that are not after it are moved forward past it (adjusted for
     * daylight savings transitions). If no entries remain the schedule is disabled. Any change is saved.
     * @param iScheduleShutdown The current schedule
     * @param currentTime The current date in gmt time
     */
    public void cleanSchedule(ScheduleShutdown iScheduleShutdown, Calendar currentTime) {
         theLogger.debug("Cleaning the shutdown schedule based on the following time: "+currentTime.getTime());
         boolean writeIt =false;
         Iterator<ScheduleShutdown.ScheduleEntry> iterator = iScheduleShutdown.iterator();
         while (iterator.hasNext()) {
             ScheduleShutdown.ScheduleEntry scheduleEntry = iterator.next();
             theLogger.debug("cleanSchedule() - checking entry: "+scheduleEntry);
             if(!scheduleEntry.getEnable())
                 continue;

             // Periodicity codes: 2 means one time, 1 means weekly, 0 means daily. Other values
             // are left untouched.
             if(scheduleEntry.getPeriodicity()==2){
                 // remove one time entries in the past
                 Calendar scheduleCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                 scheduleCal.setTime(scheduleEntry.getStartDate());
                 // A one-time entry whose start equals the reference time counts as expired.
                 if(!scheduleCal.after(currentTime)) {
                     iterator.remove();
                     writeIt = true;
                     theLogger.warn("Removing expired one-time shutdown.");
                 }
             }else if(scheduleEntry.getPeriodicity()==1){
                 // Update weekly entries to be in the next week and times equal
                 Calendar oldCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                 Calendar scheduleCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                 oldCal.setTime(scheduleEntry.getStartDate());
                 scheduleCal.setTime(scheduleEntry.getStartDate());
                 if(!scheduleCal.after(currentTime)) {
                    // The loop adds whole weeks until the start is strictly after the reference
                    // time. Example: a start on Monday at 02:00 with the reference time on
                    // Wednesday becomes the next Monday at 02:00. A start many weeks old moves
                    // forward in one call.
                    while(!scheduleCal.after(currentTime)) {
                        scheduleCal.add(Calendar.WEEK_OF_YEAR,1);
                    }
                     // The GMT start is corrected by the daylight-saving difference between the
                     // old and new dates. This keeps the same local clock time across a
                     // transition.
                     int daylightSavingsBias = Utils.getDaylightSavingsBias(oldCal.getTime(),scheduleCal.getTime());
                     if(daylightSavingsBias != 0) {
                         theLogger.warn("Adjusting scheduled shutdown by "+ daylightSavingsBias+ " milliseconds for DSL transition.");
                         scheduleCal.add(Calendar.MILLISECOND, daylightSavingsBias);
                     }
                     scheduleEntry.setStartDate(scheduleCal.getTime());
                     writeIt = true;
                     theLogger.warn("Weekly scheduled shutdown rescheduled for: "+scheduleCal.getTime().toString());
                 }
            }else if(scheduleEntry.getPeriodicity()==0){
                 // Update daily entries to be in the next day and times equal
                 Calendar oldCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                 Calendar scheduleCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                 oldCal.setTime(scheduleEntry.getStartDate());
                 scheduleCal.setTime(scheduleEntry.getStartDate());
                 if(!scheduleCal.after(currentTime)) {
                     // This is the same as the weekly case, but one day at a time. A start
                     // yesterday at 23:00 with the reference time today at 22:59 becomes today at
                     // 23:00.
                     while(!scheduleCal.after(currentTime)){
                         scheduleCal.add(Calendar.DAY_OF_YEAR,1);
                     }

                     int daylightSavingsBias = Utils.getDaylightSavingsBias(oldCal.getTime(),scheduleCal.getTime());
                     if(daylightSavingsBias!= 0){
                         theLogger.warn("Adjusting scheduled shutdown by "+ daylightSavingsBias + " milliseconds for DSL transition.");
                         scheduleCal.add(Calendar.MILLISECOND,daylightSavingsBias);
                     }
                     scheduleEntry.setStartDate(scheduleCal.getTime());
                     writeIt = true;
                     theLogger.warn("Daily scheduled shutdown rescheduled for: "+scheduleCal.getTime().toString());
                 }
             }
         }

        //If the last one is removed, disable the schedule
        if (iScheduleShutdown.numEntries() == 0) {
            iScheduleShutdown.setEnable(false);
            writeIt = true;
        }
        //If we have changed any entries, rewrite.
        if(writeIt) {
            try {
                thePermanentStorageLock.lock();
                thePermanentStorage.writeData(kComponentID, kScheduleShutdownEntry, iScheduleShutdown);
            }catch(Exception e) {
                theLogger.warn(e);
            }finally {
                thePermanentStorageLock.unlock();
            }
            theLogger.warn("Cleaning the schedule at resulted in the following schedule: "+ iScheduleShutdown);
         }
     }

    /**
     * Finds all entries in the list that are scheduled for the given testdate or BEFORE it.
     * @param iScheduleShutdown The list of shutdowns to run through
     * @param testDate The date to compare with
     * @return The list of entries that are 'at' the passed in date or have a date before it.
     */
     public ArrayList<ScheduleShutdown.ScheduleEntry> getScheduleEntriesAt( ScheduleShutdown iScheduleShutdown, Date testDate){
         theLogger.debug(String.format("getScheduleEntriesAt() - called Schedule: {%s},  Test Date: %s",iScheduleShutdown,testDate));
         ArrayList<ScheduleShutdown.ScheduleEntry> result = new ArrayList<ScheduleShutdown.ScheduleEntry>();

         Iterator<ScheduleShutdown.ScheduleEntry> iterator = iScheduleShutdown.iterator();
         while (iterator.hasNext()) {
             ScheduleShutdown.ScheduleEntry scheduleEntry = iterator.next();
             theLogger.debug(String.format("getScheduleEntriesAt() - Checking next entry: %s",scheduleEntry));
             Date scheduleStartDate = scheduleEntry.getStartDate();
             // entry starts at or before the time given
             if(scheduleStartDate.equals(testDate) || scheduleStartDate.before(testDate)){
                 result.add(scheduleEntry);
             }
         }
         return result;
     }

    /**
     * Returns a list of all the entries in the list whose time ranges overlap the target range and
     * which have one or more outletgroups in common with the target entry
     * @param iScheduleShutdown The list of schedule entries to check
     * @param targetEntry The targetEntry that we are seeking overlaps for.
     * @return the list of overlapping entries.
     */
    public ArrayList<ScheduleShutdown.ScheduleEntry> GetOverlappingScheduleEntries(ScheduleShutdown iScheduleShutdown,
                                                                                                  ScheduleShutdown.ScheduleEntry targetEntry) {
        ArrayList<ScheduleShutdown.ScheduleEntry> result = new ArrayList<ScheduleShutdown.ScheduleEntry>();
        // A null target or schedule gives an empty list, not a list that holds only the target.
        if((targetEntry == null) || (iScheduleShutdown == null)) {
                theLogger.debug("GetOverlappingScheduleEntries() - null entry passed in.");
                return result;
        }
        // Add the target
        result.add(targetEntry);

        Iterator<ScheduleShutdown.ScheduleEntry> iterator = iScheduleShutdown.iterator();
        while (iterator.hasNext()) {
            ScheduleShutdown.ScheduleEntry scheduleEntry = iterator.next();
            // The target is matched by its string form. Any other entry whose toString is the same
            // is also skipped as if it were the target.
            if(scheduleEntry.toString().equals(targetEntry.toString()))
                    continue;

            // if time ranges overlap add it in
            if(overlapCheck(targetEntry,scheduleEntry)){

                // if they have common outlet groups
                if(haveCommonOutletGroups(targetEntry.getTargetedOutletGroups(),scheduleEntry.getTargetedOutletGroups())){
                    theLogger.debug("GetOverlappingScheduleEntries() - adding: "+scheduleEntry);
                    result.add(scheduleEntry);
                }
            }
        }

        return result;
    }

    /**
     * Returns true if there are common groups between the two groups.  Operates as expected for any lists
     * of integer values, actually: true if there are common elements.
     * @param targetEntry The first list of integers to test
     * @param scheduleEntry the second list of integers to test.
     * @return true if there are common elements.
     */
    public boolean haveCommonOutletGroups(ArrayList<Integer> targetEntry, ArrayList<Integer> scheduleEntry) {
        boolean result = false;

        // Either list being null means no common groups. An empty list also gives false.
        if((targetEntry == null) || (scheduleEntry == null) ) {
             theLogger.debug("haveCommonOutletGroups() - null passed in.");
            return false;
        }

        for(Integer next : targetEntry){
            if(scheduleEntry.contains(next)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the list of all entries that should be run for the given list of entries and a given date.
     * This list is determined by finding all entries scheduled a given date or earlier(in the past) and then
     * determining the highest priority entry. A unique list of these entries is then returned.
     * @param iScheduleShutdown The list of shutdowns to choose from entries.
     * @param testDate The date to base the comparison on.
     * @return The list of all entries that should be run at that time
     */
    public ArrayList<ScheduleShutdown.ScheduleEntry> getEntriesToBeRun(ScheduleShutdown iScheduleShutdown, Date testDate) {
        ArrayList<ScheduleShutdown.ScheduleEntry> result = new ArrayList<ScheduleShutdown.ScheduleEntry>();
        if((iScheduleShutdown == null) || (testDate == null)) {
            theLogger.debug("getEntriesToBeRun() - null passed in.");
            return result;
        }
        ArrayList<ScheduleShutdown.ScheduleEntry> entriesAt = getScheduleEntriesAt(iScheduleShutdown, testDate);
        for(ScheduleShutdown.ScheduleEntry next : entriesAt){
            if(!next.getEnable())
                continue;
            ArrayList<ScheduleShutdown.ScheduleEntry> overlaps = GetOverlappingScheduleEntries(iScheduleShutdown,next);
            // Disabled entries do not take part in choosing the winner.
            Iterator<ScheduleShutdown.ScheduleEntry> overlapIterator = overlaps.iterator();
            while(overlapIterator.hasNext()) {
                if(!overlapIterator.next().getEnable())
                    overlapIterator.remove();
            }
            // The winner may be an overlapping entry that is not yet due itself. It is added only
            // if its own start is at or before testDate. This way a due daily entry that is
            // overridden by a later one-time entry on the same groups does not run.
            ScheduleShutdown.ScheduleEntry result2Add = getHighestPriorityEntry(overlaps);

            if(result2Add.getStartDate().before(testDate) || result2Add.getStartDate().equals(testDate)) {
                // make sure we don't add the same one twice
                addIfNotAlreadyExists(result, result2Add);
            }
        }
        theLogger.debug("getEntriesToBeRun() - returning: "+result);
        return result;
    }

    /**
     * Only adds the entry if it doesn't already exist in the result list.
     * @param result The result list
     * @param entry The entry to add
     */
    private void addIfNotAlreadyExists(ArrayList<ScheduleShutdown.ScheduleEntry> result, ScheduleShutdown.ScheduleEntry entry) {
        // Duplicates are found with contains, which uses the equals of ScheduleEntry. The same
        // winner can come from several due entries.
        if(!result.contains(entry))
            result.add(entry);
    }

    /**
     * Checks to see if the two passed in entries have any period of time that is
     * simultaneous between them. This does not consider periodicity
     * @param targetEntry The schedule to base the check on
     * @param entryToCompare the schedule to see if there is overlap.
     * @return true if there is any overlap
     */
    private boolean overlapCheck(ScheduleShutdown.ScheduleEntry targetEntry, ScheduleShutdown.ScheduleEntry entryToCompare) {
        // The ranges are half-open [start, start+length). Example: A starts at 10:00 with length
        // 30 and ends at 10:30. B starting at 10:30 does not overlap, but B starting at 10:29
        // does.
        boolean result = false;
        if(theLogger.isDebugEnabled()) theLogger.debug(String.format("overlapCheck(%s,%s) - called\n",targetEntry,entryToCompare));
        Calendar startCalA = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        startCalA.setTime(targetEntry.getStartDate());
        Calendar endCalA = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        endCalA.setTime(targetEntry.getStartDate());
        // The length is cast to int minutes before it is added. Periodicity is ignored, so only
        // the stored start dates are compared.
        endCalA.add(Calendar.MINUTE,(int) targetEntry.getLengthMinutes());

        Calendar startCalB = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        startCalB.setTime(entryToCompare.getStartDate());
        Calendar endCalB = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        endCalB.setTime(entryToCompare.getStartDate());
        endCalB.add(Calendar.MINUTE, (int) entryToCompare.getLengthMinutes());

        // B starts at or before A and ends after A starts.
        if( (startCalB.before(startCalA)||(startCalB.equals(startCalA))) && endCalB.after(startCalA)) {
            result=true;
        }else if(startCalB.after(startCalA) && startCalB.before(endCalA)) {
            result=true;
        }
        return result;
    }

    /**
     * Returns the highest priority entry based on the periodicity.  One times are higher priority than the
     * same entry if it is weekly and is higher priority than daily. If there is more than one they are
     * ranked based on when they appear in the list.
     * @param overlapList The list of overlaping entries to choose from.
     * @return The highest priority entry
     */
    public ScheduleShutdown.ScheduleEntry getHighestPriorityEntry(ArrayList<ScheduleShutdown.ScheduleEntry> overlapList) {

        ScheduleShutdown.ScheduleEntry oneTimeEntry = null;
        ScheduleShutdown.ScheduleEntry weeklyEntry = null;
        ScheduleShutdown.ScheduleEntry dailyEntry = null;

        ScheduleShutdown.ScheduleEntry result = null;

        // A null list gives null. A list with no entry of periodicity 0, 1 or 2 also gives null.
        if(overlapList == null)
                return result;

        // periodicity: 2 = one time, 1 = weekly, 0 = daily
        Iterator<ScheduleShutdown.ScheduleEntry> iterator = overlapList.iterator();
        while (iterator.hasNext()) {
            ScheduleShutdown.ScheduleEntry scheduleEntry = iterator.next();
             // Only the first entry of each periodicity is kept, so order decides among entries of
             // the same kind.
             if(oneTimeEntry==null && scheduleEntry.getPeriodicity() == 2)
                 oneTimeEntry = scheduleEntry;
            else if(weeklyEntry==null && scheduleEntry.getPeriodicity() == 1)
                 weeklyEntry = scheduleEntry;
            else if(dailyEntry==null && scheduleEntry.getPeriodicity() == 0)
                 dailyEntry = scheduleEntry;
        }
         // chose the highest priority one to run - one time, then weekly, then daily
         if(oneTimeEntry != null)
            result = oneTimeEntry;
         else if(weeklyEntry != null)
            result = weeklyEntry;
         else if(dailyEntry != null)
            result = dailyEntry;

        theLogger.debug("getHighestPriorityEntry() - returning: "+result);
        return result;
    }
}
