package com.meldevo.m11.components.USBPowerSource.DataModels;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.IShutdownScheduledFutureHolder;
import com.meldevo.m11.application.IPUtils;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownState;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownSystem;
import com.meldevo.util.OutletCommandData;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The USB link's shutdown handler data model, written from its callers: the picard component's
 * ShutdownHandler hands it the admin shutdown (ShutdownNow) set on the data bus, by the schedule
 * of ShutdownBehavior among others, and asks whether one is under way. Like the MicroLink link's
 * NewShutdownHandler it counts the shutdown's delay down, during which the shutdown can be
 * cancelled or replaced, then starts the agent's shutdown sequence: here the Shutdowner's on the
 * data bus (ShutdownSystem), which runs the shutdownerlets and the OS shutdown.
 */
public class USBShutdownHandler implements IShutdownHandler
{
	/**
	 * Delays arrive in seconds and the Timer takes milliseconds, so a delay of 30 is scheduled as
	 * 30000 ms.
	 */
	private static final long kSecondsToMS = 1000;

	// the data bus, on which the Shutdowner takes the sequence
	private IDataSource theDataSource;

	// the latest admin shutdown, until the application goes away
	private ShutdownNow theShutdownNow;

	// counts the admin shutdown delay down
	private Timer theTimer = new Timer("USB admin shutdown", true);
	/**
	 * The pending countdown; run compares itself with this field, so a task that was cancelled or
	 * replaced does nothing.
	 */
	private TimerTask theAdminShutdownTask;

	/**
	 * Only AdminShutdownTask sets this and nothing in this class clears it, so once the sequence
	 * starts, later shutdowns throw and cancels do nothing.
	 */
	private boolean theShutdownInProgressFlag = false;

	public USBShutdownHandler(IDataSource aDataSource)
	{
		theDataSource = aDataSource;
	}

	public synchronized boolean getShutdownNowInProgress()
	{
		return theShutdownInProgressFlag;
	}

	public synchronized ShutdownNow getShutdownNow()
	{
		return theShutdownNow;
	}

	/**
	 * A null shutdown is ignored, and a call made after the sequence has started throws.
	 */
	public synchronized void handleShutdownNowSet(ShutdownNow aShutdownNow) throws DataModelException
	{
		if (aShutdownNow == null)
		{
			return;
		}
		if (theShutdownInProgressFlag)
		{
			throw new DataModelException("handleShutdownNowSet() - the shutdown sequence is already running");
		}

		// a pending admin shutdown is replaced by the new one
		handleCancelShutdownNowSet();
		// This is assigned after the cancel because the cancel clears theShutdownNow.
		theShutdownNow = aShutdownNow;
		if (M11Debug.Development)
		{
			M11Debug.log("AdminShutdown is pending for " + aShutdownNow.getShutdownDelay() + " seconds. (USBShutdownHandler)");
		}
		theAdminShutdownTask = new AdminShutdownTask();
		// A negative delay is clamped to 0, so the sequence starts at once.
		theTimer.schedule(theAdminShutdownTask, Math.max(0, aShutdownNow.getShutdownDelay()) * kSecondsToMS);
	}

	/**
	 * Takes a scheduled shutdown unless an admin shutdown is pending or under way.
	 */
	public synchronized boolean handleScheduledShutdownSet(ShutdownNow aShutdownNow) throws DataModelException
	{
		// theShutdownNow stays set once the sequence runs, so a scheduled shutdown is refused both
		// while one is pending and after it has started.
		if (theShutdownNow != null)
		{
			return false;
		}
		// A null shutdown is ignored by handleShutdownNowSet but still reported here as taken.
		handleShutdownNowSet(aShutdownNow);
		return true;
	}

	public synchronized void handleCancelShutdownNowSet()
	{
		// once the sequence runs it is too late to cancel
		if (!theShutdownInProgressFlag && theAdminShutdownTask != null)
		{
			// cancel() does not stop a run that has already begun; clearing the field below makes
			// such a run return at its identity check.
			theAdminShutdownTask.cancel();
			theAdminShutdownTask = null;
			theShutdownNow = null;
		}
	}

	public String getHostName()
	{
		return IPUtils.getHostFQDN();
	}

	/**
	 * The shutdown state as the MicroLink link's handler gives it (ShutdownState's ordinal): the
	 * sequence under way, an admin shutdown pending, or waiting.
	 */
	public synchronized int getShutdownStatus()
	{
		// This is tested first because theShutdownNow remains set while the sequence runs.
		if (theShutdownInProgressFlag)
		{
			return ShutdownState.APP_SD_IN_PROGRESS.ordinal();
		}
		return (theShutdownNow != null) ? ShutdownState.ADMIN_SD_PEND.ordinal() : ShutdownState.WAITING.ordinal();
	}

	/**
	 * The USB link switches no outlet groups.
	 */
	public void handleCommandedShutdownSet(OutletCommandData aCommandData) throws DataModelException
	{
		throw new DataModelException("handleCommandedShutdownSet() - the USB link has no outlet groups");
	}

	/**
	 * No outlet group shutdowns: the USB link has no outlet groups.
	 */
	public CopyOnWriteArrayList<IShutdownScheduledFutureHolder> getOutletGroupsShutdownFutureHolders()
	{
		// The list is new on each call, so changes a caller makes to it are not kept.
		return new CopyOnWriteArrayList<IShutdownScheduledFutureHolder>();
	}

	public void handleCancelNonPCBEShutdown(long anIdentifier)
	{
		if (M11Debug.Development)
		{
			M11Debug.log("No Shutdown is in progress for uid: " + anIdentifier + " (USBShutdownHandler)");
		}
	}

	/**
	 * The end of the admin shutdown delay: the sequence starts on the data bus.
	 */
	private class AdminShutdownTask extends TimerTask
	{
		public void run()
		{
			// The check and the flag share this lock with cancel and set, so a cancel made before
			// the flag is set always wins.
			synchronized (USBShutdownHandler.this)
			{
				if (theAdminShutdownTask != this)
				{
					return;
				}
				theShutdownInProgressFlag = true;
			}
			// The data bus call is made outside the lock, so the getters are not blocked while it
			// runs; a failure is only logged and the flag stays true.
			try
			{
				// no further delay: the shutdownerlets' own waits follow
				if (!theDataSource.set(ShutdownSystem.kOid, Integer.valueOf(0)).wasSuccessful() && M11Debug.Critical)
				{
					M11Debug.log("The Shutdowner did not take the shutdown. (USBShutdownHandler)");
				}
			}
			catch (Exception e)
			{
				if (M11Debug.Critical)
				{
					M11Debug.log("Unable to start the shutdown sequence: " + e);
				}
			}
		}
	}
}
