package com.meldevo.m11.components.ShutdownBehavior;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.ShutdownBehavior.ShutdownCommandFile;
import com.meldevo.m11.ds.services.ShutdownBehavior.ShutdownCondition;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This component manages shutdown behavior for the architecture. It maps a
 * simplified shutdown condition ("immediately", "timed", "run_limit") onto
 * the set of shutdown triggers, exposes the shutdown command file and keeps a
 * persistent shutdown schedule.
 * <p>
 * When a scheduled shutdown is due, an administrative shutdown is ordered by
 * setting a <code>ShutdownNow</code> object on the data source, unless one is
 * already in progress.
 */
public class ShutdownBehavior implements IM11Component, IComponent, IDataSource, IDataConsumer, IEventConsumer, Runnable {
	private final static String kComponentName = "ShutdownBehavior";
	final static ComponentID kComponentID = new ComponentID(kComponentName);
	private final static String kComponentVersion = "1.0.0";

	private IPermanentStorage thePermanentStorage;

	// This is a simple way to synchronize everything. Since we can't
	// guarantee that all locks will be "obtained" in a consistent way, and
	// since life is not too time-critical, we just synchronize everything on a
	// single lock...
	private Object theSyncLock = new Object();

	private IDataSource theDataSource = null;

	private IEventProducer theEventProducer = null;
	private boolean theQuitFlag = false;
	private Thread theScheduleThread = null;
	private ScheduleShutdown theScheduleShutdown = new ScheduleShutdown();
	// ScheduleShutdown has no "is_dirty" flag, so we track if the object
	// changed
	// here.
	private boolean theUserChangedSchedule = false;

	private final static String kScheduleShutdownEntry = "ScheduleShutdown";

	private final static int k30Sec = 30 * 1000;
	private final static int kSecondsInMinute = 60;
	private final static int kMinutesInHour = 60;
	private final static int kHoursInDay = 24;
	private final static int kDaysInWeek = 7;
	private final static int kMinutesInDay = kHoursInDay * kMinutesInHour;
	private final static int kMinutesInWeek = kDaysInWeek * kMinutesInDay;

	// The number of minutes prior to a natural shutdown that we initiate
	// our own controlled administrative shutdown
	private final static int kAdminShutdownDelta = -10;

	/**
	 * <code>getInstanceOf</code> Retrieves an IM11Component or IComponent
	 * interface instance.
	 *
	 * @param inID
	 *            an <code>ObjectId</code> indicating either an IM11Component or
	 *            IComponent interface reference.
	 * @return an <code>Object</code> instance that implements the interface
	 *         indicated by the input parameter.
	 * @exception InvalidObjectIdException
	 *                Thrown if the OID is not supported.
	 */
	public Object getInstanceOf(ObjectId inID) throws InvalidObjectIdException {
		Object result = null;

		if (inID.equals(M11Component.kOid)) {
			result = this;
		} else if (inID.equals(Component.kOid)) {
			result = this;
		} else {
			DEBUG.Log(kComponentName, "Invalid Instance");
			throw new InvalidObjectIdException();
		}

		return result;
	}

	public void init(IPermanentStorage inStorage)
			throws ComponentFailureException {
		thePermanentStorage = inStorage;

		try {
			// A missing or unreadable stored schedule leaves the field null. get() and run() both
			// handle null.
			theScheduleShutdown = (ScheduleShutdown) thePermanentStorage
					.readData(kComponentID, kScheduleShutdownEntry);
		} catch (Exception e) {
			theScheduleShutdown = null;
		}
	}

	public void start() throws ComponentFailureException {

	}

	/**
	 * This component does not currently manage any temporary state data so it
	 * redirects data to the start() method.
	 * 
	 * @param stateDir
	 * @throws ComponentFailureException
	 */
	public void start(ITemporaryStorage stateDir)
			throws ComponentFailureException {
		start();
	}

	public void stop() {
		// The flag alone would not wake a thread blocked in wait(), so the thread is also
		// interrupted and then joined until run() returns.
		theQuitFlag = true;

		if (theScheduleThread != null) {
			theScheduleThread.interrupt();

			try {
				theScheduleThread.join();
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * This component does not currently manage any temporary state data so it
	 * redirects data to the stop() method.
	 * 
	 * @param stateDir
	 */
	public void stop(ITemporaryStorage stateDir) {
		stop();
	}

	public void suspend() {
	}

	public void resume() {
	}

	/**
	 * Returns a reference to an interface contained in the current component
	 * for which the component's environment references via the supplied object
	 * id.
	 * 
	 * @return an <code>Object</code> value
	 * @exception InvalidObjectIdException
	 *                if the object id is not to an understood interface.
	 */
	public Object getInterface(ObjectId oid) throws InvalidObjectIdException {
		Object result = null;

		if (oid.equals(M11Component.kOid)) {
			result = this;
		} else if (oid.equals(Component.kOid)) {
			result = this;
		} else if (oid.equals(DataSource.kOid)) {
			result = (IDataSource) this;
		} else if (oid.equals(DataConsumer.kOid)) {
			result = (IDataConsumer) this;
		} else if (oid.equals(EventConsumer.kOid)) {
			result = (IEventConsumer) this;
		} else {
			throw new InvalidObjectIdException("Interface Not Supported");
		}
		return result;
	}

	// /////////////////////////////////////////////////////
	// Component implementation
	// /////////////////////////////////////////////////////
	/**
	 * Returns the current component instance's name.
	 * 
	 * @return a <code>String</code> value
	 */
	public String getComponentName() {
		return kComponentName;
	}

	/**
	 * Returns the current component instance's unique id.
	 * 
	 * @return a <code>ComponentID</code> value
	 */
	public ComponentID getComponentID() {
		return kComponentID;
	}

	/**
	 * Returns the current component instance's version.
	 * 
	 * @return a <code>String</code> value
	 */
	public String getComponentVersion() {
		return kComponentVersion;
	}

	// /////////////////////////////////////////////////////////////
	// IDataSource interface
	// //////////////////////////////////////////////////////////////
	/**
	 * Returns the shutdown condition, the shutdown schedule or the shutdown
	 * command file.
	 * 
	 * @param oid
	 *            an <code>ObjectId</code> value
	 * @return a <code>GetResult</code> value
	 * @exception InvalidObjectIdException
	 *                if the <code>ObjectId</code> referenced by
	 *                <code>oid</code> is not supported, or no shutdown command
	 *                file is available.
	 */
	public GetResult get(ObjectId oid) throws InvalidObjectIdException,
			CommunicationException {
		GetResult result = new GetResult();

		if (oid.equals(ShutdownCondition.kOid)) {
			String shutdown_condition = null;
			// The trigger vector is cloned so that iteration runs over a private copy.
			Vector inner_vector = (Vector) ((Vector) theDataSource.get(
					ShutdownTriggers.kOid).getValue()).clone();

			boolean power_failed_found = false;
			boolean time_triggered_shutdown = false;
			boolean run_limit_shutdown = false;

			Iterator iter = inner_vector.iterator();
			while (iter.hasNext()) {
				VariableBinding source_binding = (VariableBinding) iter.next();

				ObjectId trigger_oid = source_binding.getObjectId();

				if (trigger_oid.equals(PowerFailed.kOid)) {
					power_failed_found = true;
				} else if (trigger_oid
						.equals(TimeOnBatteryThresholdExceeded.kOid)) {
					time_triggered_shutdown = true;
				} else if (trigger_oid
						.equals(InsufficientRuntimeAvailable.kOid)) {
					run_limit_shutdown = true; // unused, we default to run_limit
												// if not timed nor immediate
				}
			}

			// Precedence is immediately, then timed, then run_limit. Any trigger set without
			// PowerFailed or TimeOnBatteryThresholdExceeded reports run_limit, including an empty
			// one.
			if (power_failed_found) {
				shutdown_condition = new String("immediately");
			} else if (time_triggered_shutdown) {
				shutdown_condition = new String("timed");
			} else {
				shutdown_condition = new String("run_limit");
			}

			result.setValue(shutdown_condition);
		} else if (oid.equals(ScheduleShutdown.kOid)) {
			// Before any schedule has been loaded or set, a freshly constructed default schedule
			// is returned.
			if (theScheduleShutdown == null) {
				result.setValue(new ScheduleShutdown());
			} else {
				result.setValue(theScheduleShutdown);
			}
		} else if (oid.equals(ShutdownCommandFile.kOid)) {
			try {
				Vector v = (Vector) ((Hashtable) theDataSource.get(
						ListOfCommandObjects.kOid).getValue())
						.get(ShutdownStarting.kOid.toString());

				// No command list registered under ShutdownStarting is reported as an unsupported
				// id. Only the first element of the list is returned.
				if (v == null) {
					throw new InvalidObjectIdException();
				} else {
					// TODO: Don't assume that there is only one element in the
					// list
					CommandFile f = (CommandFile) v.get(0);

					if (f == null) {
						throw new InvalidObjectIdException(); // TODO: Need a
																// way to return
																// something
																// other than
																// null
					} else {
						result.setValue(f);
					}
				}
			} catch (CommunicationException ex) {
				System.out.println("Exception " + ex.getMessage() + " "
						+ ex.getClass());
				// The original exception is printed and then replaced with a new one carrying no
				// message.
				throw new CommunicationException();
			}
		} else {
			throw new InvalidObjectIdException();
		}
		return result;
	}

	/**
	 * Not supported.
	 * 
	 * @param oid
	 *            an <code>ObjectId</code> value
	 * @param value
	 *            an <code>Object</code> value
	 * @return a <code>GetResult</code> value
	 * @exception InvalidObjectIdException
	 *                always.
	 */
	public GetResult get(ObjectId oid, Object value)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		throw new InvalidObjectIdException();
	}

	/**
	 * Not supported.
	 * 
	 * @param oid
	 *            an <code>ObjectId</code> value
	 * @param index
	 *            an <code>int</code> value
	 * @return a <code>GetResult</code> value
	 * @exception InvalidObjectIdException
	 *                always.
	 */
	public GetResult get(ObjectId oid, int index)
			throws InvalidObjectIdException, CommunicationException {
		throw new InvalidObjectIdException();
	}

	/**
	 * Updates the system shutdown trigger combination or the shutdown
	 * schedule.
	 *
	 * @param oid
	 *            an <code>ObjectId</code> indicating the entity to update and
	 *            should be one of the following:
	 *            <ul>
	 *            <li><code>ShutdownCondition</code> - Updates the shutdown
	 *            trigger behavior to a simplified set of behaviors. The value
	 *            in this case should be one of the following strings:
	 *            <ul>
	 *            <li>"immediately" - adds the power failed trigger.</li>
	 *            <li>"timed" - removes the power failed trigger and adds the
	 *            time on battery and insufficient runtime triggers.</li>
	 *            <li>"run_limit" - removes the power failed and time on
	 *            battery triggers and adds the insufficient runtime
	 *            trigger.</li>
	 *            </ul>
	 *            </li>
	 *            <li><code>ScheduleShutdown</code> - stores a new shutdown
	 *            schedule and wakes the schedule thread.</li>
	 *            </ul>
	 * @param value
	 *            the value, the behavior dependent on the object id.
	 * @exception InvalidValueException
	 *                if the value has the wrong type or is not a known
	 *                condition string.
	 * @exception InvalidObjectIdException
	 *                if the passed in <code>ObjectId</code> is not valid for
	 *                this component.
	 */
	public SetResult set(ObjectId oid, Object value)
			throws InvalidValueException, InvalidObjectIdException,
			CommunicationException {
		SetResult returnVal = new SetResult();

		if (oid.equals(ShutdownCondition.kOid)) {
			// This requires exactly String; a subclass or a null value does not pass.
			if (value.getClass() != String.class) {
				throw new InvalidValueException();
			}

			String condition = (String) value;

			// Note: It would be better to do this at some centralized level,
			// maybe in PowerSourceManagement or someplace, creating a generic
			// switch interface that can be recognized by disparate components.
			if (condition.equalsIgnoreCase("immediately")) {
				// Each trigger change is a separate set on the data source. If a later step
				// throws, the earlier steps stay applied and the result reports failure.
				try {
					// Add immediate shutdown
					VariableBinding timed_shutdown = new VariableBinding(
							PowerFailed.kOid, new Integer(0));
					theDataSource.set(AddShutdownTrigger.kOid, timed_shutdown);

					returnVal.setSuccessful(true);
				} catch (Exception ex) {
					returnVal.setSuccessful(false);
				}
			} else if (condition.equalsIgnoreCase("timed")) {
				try {
					// Remove any immediate shutdown
					VariableBinding immediate_shutdown = new VariableBinding(
							PowerFailed.kOid, new Integer(0));
					theDataSource.set(RemoveShutdownTrigger.kOid,
							immediate_shutdown);

					// Add timed shutdown
					VariableBinding timed_shutdown = new VariableBinding(
							TimeOnBatteryThresholdExceeded.kOid, new Integer(0));
					theDataSource.set(AddShutdownTrigger.kOid, timed_shutdown);

					// Add run_limit shutdown
					VariableBinding run_limit_shutdown = new VariableBinding(
							InsufficientRuntimeAvailable.kOid, new Integer(0));
					theDataSource.set(AddShutdownTrigger.kOid,
							run_limit_shutdown);

					returnVal.setSuccessful(true);
				} catch (Exception ex) {
					returnVal.setSuccessful(false);
				}
			} else if (condition.equalsIgnoreCase("run_limit")) {
				try {
					// Remove any immediate shutdown
					VariableBinding immediate_shutdown = new VariableBinding(
							PowerFailed.kOid, new Integer(0));
					theDataSource.set(RemoveShutdownTrigger.kOid,
							immediate_shutdown);

					// Remove any timed shutdown
					VariableBinding timed_shutdown = new VariableBinding(
							TimeOnBatteryThresholdExceeded.kOid, new Integer(0));
					theDataSource.set(RemoveShutdownTrigger.kOid,
							timed_shutdown);

					// Add run_limit shutdown
					VariableBinding run_limit_shutdown = new VariableBinding(
							InsufficientRuntimeAvailable.kOid, new Integer(0));
					theDataSource.set(AddShutdownTrigger.kOid,
							run_limit_shutdown);

					returnVal.setSuccessful(true);
				} catch (Exception ex) {
					returnVal.setSuccessful(false);
				}
			} else {
				throw new InvalidValueException();
			}
		} else if (oid.equals(ScheduleShutdown.kOid)) {
			// This requires exactly ScheduleShutdown; subclasses are rejected.
			if (value.getClass() != ScheduleShutdown.class) {
				throw new InvalidValueException();
			}

			ScheduleShutdown scheduleShutdown = (ScheduleShutdown) value;

			DEBUG.Trace("ShutdownBehavior.set(): recieved a ScheduleShutdown object: "
					+ scheduleShutdown);
			try {
				// The write is attempted before the in-memory copy changes. A storage failure is
				// ignored, and the new schedule still takes effect for this run.
				thePermanentStorage.writeData(kComponentID,
						kScheduleShutdownEntry, scheduleShutdown);
			} catch (Exception e) {
			}

			synchronized (theSyncLock) {
				theScheduleShutdown = scheduleShutdown;
				theUserChangedSchedule = true;

				// Wakes the schedule thread whether it is blocked waiting for an enabled schedule
				// or sleeping in its 30-second wait.
				theSyncLock.notify();
			}

			returnVal.setSuccessful(true);
		} else {
			throw new InvalidObjectIdException();
		}

		return returnVal;
	}

	/**
	 * Returns an enumeration of the supported object ids.
	 *
	 * @return an <code>Enumeration</code> value
	 */
	public Enumeration getSupportedOids() {
		Vector oids = new Vector();

		oids.addElement(ShutdownCondition.kOid);
		oids.addElement(ScheduleShutdown.kOid);
		oids.addElement(ShutdownCommandFile.kOid);

		return oids.elements();
	}

	/**
	 * Sets the data source used to reach the other components' data.
	 *
	 * @param source
	 *            an <code>IDataSource</code> value
	 */
	public void setDataSource(IDataSource source) {
		theDataSource = source;
	}

	// /////////////////////////////////////////////
	// EventConsumer interface
	// /////////////////////////////////////////////
	public void registerEventProducer(IEventProducer producer)
			throws RegistrationException {
		theEventProducer = producer;
		// The producer is kept so that unRegisterEventProducer can deregister from the same one.
		theEventProducer.registerEventConsumer(this);
	}

	public void unRegisterEventProducer(IEventProducer producer)
			throws RegistrationException {
		theEventProducer.unRegisterEventConsumer(this);
		theEventProducer = null;
	}

	public Enumeration getConsumedEvents() {
		Vector events = new Vector();

		events.add(AllComponentsStarted.kOid);

		return events.elements();
	}

	public void update(Event event) {
		if (event.isActive()) {
			// Start the schedule thread.
			theScheduleThread = new Thread(this);
			theScheduleThread.start();
		}
	}

	// /////////////////////////
	// Runnable interface
	// /////////////////////////
	public void run() {
		// First, determine if there's a pre-existing shutdown scheduled. If so,
		// ensure that the next occurence of the shutdown is not in the past.
		// If it is, advance the schedule until it is not.

		while (!theQuitFlag) {
			// Getting a lock here since the thread is responsible for changing
			// the ScheduleShutdown object. Though the "other" thread should not
			// modify the data, a lock should be used just-in-case.
			boolean schedule_enabled = false;
			Date next_shutdown_date = null;
			long shutdown_length_minutes = 0;
			int periodicity = 0;

			synchronized (theSyncLock) {
				// With no schedule, or a disabled one, block until set() notifies. An interrupt
				// from stop() restarts the loop so the quit flag is checked again.
				if (theScheduleShutdown == null
						|| theScheduleShutdown.getEnable() == false) {
					schedule_enabled = false;

					try {
						theSyncLock.wait();
					} catch (InterruptedException ex) {
						continue;
					}
				}

				if (theScheduleShutdown != null) {
					schedule_enabled = theScheduleShutdown.getEnable();
					periodicity = theScheduleShutdown.getPeriodicity();
					next_shutdown_date = theScheduleShutdown.getStartDate();
					shutdown_length_minutes = theScheduleShutdown
							.getLengthMinutes();

					// Clear the change flag at the moment the schedule is read. Later checks then
					// see only changes made after this snapshot.
					theUserChangedSchedule = false;
				}
			}

			// The loop can be woken with a schedule that is still disabled, so go back and wait
			// again.
			if (!schedule_enabled) {
				continue;
			}

			DEBUG.Trace("ShutdownBehavior.run(): Shutdown is scheduled: "
					+ theScheduleShutdown);

			// Convert the schedule date to another date so we can massage it
			Calendar now_zulu = Calendar.getInstance(TimeZone
					.getTimeZone("GMT"));

			DEBUG.Trace("ShutdownBehavior.run(): now_zulu: "
					+ now_zulu.getTime());

			// Calculate the next date for the shutdown. If it's in the
			// past, we will advance it by the schedule's period
			Calendar next_shutdown_zulu = Calendar.getInstance(TimeZone
					.getTimeZone("GMT"));
			next_shutdown_zulu.setTime(next_shutdown_date);

			DEBUG.Trace("ShutdownBehavior.run(): next_shutdown_zulu (before advancing): "
					+ next_shutdown_zulu.getTime());

			boolean dirty = false;

			// Roll over the time until it's in the future. As soon as it is in
			// the future, set the schedule (if necessary).
			while (next_shutdown_zulu.before(now_zulu)) {
				// only if change indicated
				dirty = true;

				// Periodicity 2 advances weekly and 1 advances daily. Any other value is treated
				// as a one-time schedule.
				if (periodicity == 2) {
					// Weekly
					next_shutdown_zulu.add(Calendar.WEEK_OF_YEAR, 1);
				} else if (periodicity == 1) {
					// Daily
					next_shutdown_zulu.add(Calendar.DAY_OF_YEAR, 1);
				} else {
					// This is a non-repeating schedule, so it is disabled.
					next_shutdown_zulu = null;
					schedule_enabled = false;

					break;
				}
			}

			// Persist only when the date was actually moved, so an unchanged schedule is not
			// rewritten on every pass.
			if (dirty) {
				ScheduleShutdown replacementSchedule;

				// A one-time schedule already in the past is replaced by a default-constructed
				// schedule.
				if (next_shutdown_zulu == null) {
					replacementSchedule = new ScheduleShutdown();
					DEBUG.Trace("ShutdownBehavior.run(): Shutdown is in the past and does not repeat.  Disabling shutdown");
				} else {
					replacementSchedule = new ScheduleShutdown(true,
							periodicity, next_shutdown_zulu.getTime(),
							shutdown_length_minutes);
					DEBUG.Trace("ShutdownBehavior.run(): Updating shutdown schedule with new date");
				}

				// Only set if the schedule hasn't changed!
				synchronized (theSyncLock) {
					// Writing here would overwrite a schedule the user set while this pass was
					// computing. Skip the write and reread on the next loop pass.
					if (theUserChangedSchedule) {
						// User has changed the schedule while we did
						// processing. Don't set it and loop again
						continue;
					}

					try {
						thePermanentStorage.writeData(kComponentID,
								kScheduleShutdownEntry, replacementSchedule);
					} catch (Exception e) {
					}

					theScheduleShutdown = replacementSchedule;
				}
			}

			if (!schedule_enabled) {
				continue;
			}

			DEBUG.Trace("ShutdownBehavior.run(): next_shutdown_zulu (after advancing): "
					+ next_shutdown_zulu.getTime());

			// Make a value that is 10 minutes before the scheduled shutdown
			// time
			Calendar shutdown_initiate_zulu = (Calendar) next_shutdown_zulu
					.clone();
			// kAdminShutdownDelta is negative, so this moves the initiation point 10 minutes
			// before the scheduled shutdown. For example, a 02:00 shutdown is ordered at 01:50.
			shutdown_initiate_zulu.add(Calendar.MINUTE, kAdminShutdownDelta);

			// Round up the shutdown length to the next multiple of 6 minutes
			long next_shutdown_length_minutes = ((shutdown_length_minutes + 5) / 6) * 6;

			if (next_shutdown_length_minutes <= 0) {
				next_shutdown_length_minutes = 6; // Set to 0.1 hours at least
			}

			DEBUG.Trace("ShutdownBehavior.run(): next_shutdown_length_minutes: "
					+ next_shutdown_length_minutes);

			// Now, sleep until within 10 minutes of the actual shutdown time,
			// waking every 30 seconds to check whether the user has changed
			// the schedule.
			while (true) {
				// Calendar.before compares instants, so a local-zone "now" can be compared with
				// the GMT calendar directly.
				Calendar now = Calendar.getInstance();
				// Leave the loop once now reaches or passes the initiation time.
				if (!now.before(shutdown_initiate_zulu)) {
					// Time to shutdown.
					break;
				}

				synchronized (theSyncLock) {
					// A schedule change abandons this wait and lets the outer loop recompute from
					// the new schedule.
					if (theUserChangedSchedule) {
						// Reset all variables so we can get the latest and
						// greatest of the user's destiny
						break;
					}

					try {
						// Wake at least every 30 seconds to recheck the time. A notify from set()
						// ends the wait early.
						theSyncLock.wait(k30Sec);
					} catch (InterruptedException e) {
						break;
					}
				}
			}

			synchronized (theSyncLock) {
				// Recheck under the lock, because the schedule may have changed between the wait
				// loop and here. A stop request also ends the pass without ordering a shutdown.
				if (theUserChangedSchedule || theQuitFlag) {
					continue;
				}

				// Since the schedule is already set for the future, get the
				// delta between now and the shutdown
				long delta_ms = next_shutdown_zulu.getTime().getTime()
						- System.currentTimeMillis();

				// The wake-up can come after the scheduled time itself, so the delay is clamped to
				// zero rather than passed on as a negative value.
				if (delta_ms < 0) {
					delta_ms = 0;
				}

				ShutdownNow oldShutdownScheduleShutdownNow = null;

				try {
					// A read failure is treated the same as no shutdown in progress, so the
					// scheduled shutdown is still ordered.
					oldShutdownScheduleShutdownNow = (ShutdownNow) theDataSource
							.get(ShutdownNow.kOid).getValue();
				} catch (Exception ex) {
					DEBUG.Trace("ShutdownBehavior.run(): Exception occurred while trying to check for an existing Admin shutdown.");
					oldShutdownScheduleShutdownNow = null;
				}

				// If the administratively requested shutdown is not in progress
				// when we want to shutdown, then order one.
				if (oldShutdownScheduleShutdownNow == null) {
					DEBUG.Trace("ShutdownBehavior.run(): Ordering admin shutdown.  actual_shutdown_delta_ms: "
							+ delta_ms);

					// The first argument is the remaining time to the scheduled shutdown in
					// seconds. The last is the off period in seconds; for example, 12 minutes
					// gives 720 seconds.
					ShutdownNow shutdownNow = new ShutdownNow(
							(int) (delta_ms / 1000),
							InverterShutoffType.kUPSRestartsAfterDelay,
							(int) next_shutdown_length_minutes * kSecondsInMinute);
					// Put shutdown request on the bus. This will result in the
					// shutdown occurring.
					try {
						theDataSource.set(ShutdownNow.kOid, shutdownNow);
					} catch (Exception ex) {
						DEBUG.Trace("ShutdownBehavior.run(): Exception occurred while trying to order an Admin shutdown.");
					}
				} else {
					DEBUG.Trace("ShutdownBehavior.run(): Admin shutdown already in progress.  Scheduled shutdown supressed.");
				}

				// Advance schedule to the next occurrence
				if (periodicity == 2) {
					// Weekly
					next_shutdown_zulu.add(Calendar.WEEK_OF_YEAR, 1);
				} else if (periodicity == 1) {
					// Daily
					next_shutdown_zulu.add(Calendar.DAY_OF_YEAR, 1);
				} else {
					// This is a non-repeating schedule, so it is disabled.
					next_shutdown_zulu = null;
					schedule_enabled = false;
				}

				ScheduleShutdown replacementSchedule;

				if (next_shutdown_zulu == null) {
					replacementSchedule = new ScheduleShutdown();
					DEBUG.Trace("ShutdownBehavior.run(): Shutdown is in the past and does not repeat.  Disabling shutdown");
				} else {
					// Save the updated schedule (and update our "local" copy
					// in memory).
					DEBUG.Trace("ShutdownBehavior.run(): Updating shutdown schedule with new date"
							+ next_shutdown_zulu);

					// The rounded length is stored, so later occurrences start from the rounded
					// value.
					replacementSchedule = new ScheduleShutdown(true,
							periodicity, next_shutdown_zulu.getTime(),
							next_shutdown_length_minutes);
				}

				try {
					thePermanentStorage.writeData(kComponentID,
							kScheduleShutdownEntry, replacementSchedule);
				} catch (Exception e) {
				}

				// The in-memory copy is replaced even when the permanent write fails.
				theScheduleShutdown = replacementSchedule;
			}
		}
	}
}
