/*
 * Runs the shared steps of a host shutdown for one trigger event and answers
 * shutdown-configuration questions for it. initialize stores the event and shared state, then in a
 * fixed order reads the group setup, logs a shutdown-starting event, builds the set of virtual
 * hosts to shut down, reconciles that set with the critical shutdown timers in ShutdownState under
 * its lock, and raises a critical log entry and an SNMP trap. After that, callers use the host
 * hooks, which are empty here, or the concrete steps: turnOffUpsOrOutlet emits UPS or outlet
 * turn-off events, and pcnsOSShutdown and doOSShutdown shut down the local OS at most once at a
 * time through a flag in ShutdownState. An AdvancedGroupEvent selects per-group settings read
 * through the advanced setup helper; any other event uses the "Shutdown" configuration section.
 */
package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.psaggregator.AdvancedGroupFormatter;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.shutdowner.DelayedOSShutdowner;
import com.meldevo.m11.components.shutdowner.EventKey;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.ShutdownTimer;
import com.meldevo.m11.components.shutdowner.formatters.ShutdownStartingFormatter;
import com.meldevo.m11.components.shutdowner.formatters.TurnOffUpsStartingFormatter;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.OIdEventMapping;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.snmp.PcnsTrapGenerator;
import com.meldevo.pcns.sshservice.SSHActionManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Holds the context of one trigger event (consumer, data source, state, storage, host sets). Most
 * methods read these fields, so initialize or setBaseProperties must run before them.
 */
@Log4j2
public class StandardHost {
	/**
	 * Set once in the constructor from the service manager; logToEventLog uses this handler
	 * together with bundle.
	 */
	private ApplicationErrorHandler errorHandler;
	private ResourceBundleWrapper bundle;

	/**
	 * Null means the host set has not been chosen yet. setVirtualHostsToShutdownList fills it only
	 * while it is null, and updateCriticalShutdownTimerHosts removes entries from it. Entries keep
	 * their vSAN tags, which are stripped only for matching and for output.
	 */
	@Getter
	protected LinkedHashSet<String> virtualHostsToShutdown = null;
	protected IEventConsumer theEventConsumer = null;
	protected IDataSource theDataSource = null;
	/**
	 * When this is an AdvancedGroupEvent, its group selects the per-group configuration. Otherwise
	 * the basic "Shutdown" settings apply.
	 */
	protected Event theTriggerEvent = null;
	// State variable information which is used across the server
	protected ShutdownState theState;
	protected IPermanentStorage thePermanentStorage;

	protected static final String kResourceBundle = "com.meldevo.m11.components.shutdowner.i18n.ShutdownFormatters";

	protected static final String kWindowsOSName = "Windows";
	protected String os_name;
	/**
	 * Filled from the virtual configuration manager in setVirtualHostsToShutdownList. If not
	 * empty, it is added as the critical host set of the current event's timer.
	 * getProtectedHostList returns this same set object.
	 */
	protected LinkedHashSet<String> protectedHosts = null;

	/**
	 * Stays -1 unless the trigger event is an AdvancedGroupEvent, in which case it holds that
	 * event's group. It is passed to readUPSSetupFromConfig and getBooleanAdvanced.
	 */
	protected int ups_setup_idx = -1;

	/**
	 * Only checkAdvancedPhysicalUpsGroup sets this, and only to true. Nothing in this class resets
	 * it.
	 */
	protected boolean isVirtualHostsShutdownEnabled = false;
	// Is true for a physical UPS Group event when there are no hosts to shutdown and
	// no VirtualHost shutdown is enabled.
	private boolean isAdvancedPhysicalUpsGroupNoHostShutdown = false;
	// Perform shutdown for Unmanaged Virtual Hosts
	@Setter
	@Getter
	protected boolean performHyperVUnmanagedVirtShutdown = true;
	@Setter
	@Getter
	protected boolean performingStartup = false;
	@Setter
	protected SSHActionManager sshActionManager;
	protected Utils webUtils;
	protected ServiceManager services;
	protected VirtualisationStatusStore virtualisationStatusStore;

	/**
	 * Every collaborator is fetched once from the service manager. The resource bundle uses the
	 * JVM default locale at construction time.
	 */
	public StandardHost(@NonNull final ServiceManager serviceManager) {
		log.debug("constructor()");
		services = serviceManager;
		webUtils = services.getWebServerUtils();
		virtualisationStatusStore = services.getVirtualisationStatusStore();
		errorHandler = services.getApplicationErrorHandler();
		bundle = Utils.getWebServerResourceBundle(Locale.getDefault());
	}

	/**
	 * Stores a copy, so later removals by updateCriticalShutdownTimerHosts do not change the
	 * caller's set. A null argument leaves the field null, which lets
	 * setVirtualHostsToShutdownList fill it from the protected hosts later.
	 */
	public void setHostSet(LinkedHashSet<String> hosts_) {
		log.debug("setHostSet() - Input: {}", hosts_);
		virtualHostsToShutdown = null;
		if (hosts_ != null) {
			virtualHostsToShutdown = new LinkedHashSet<>(hosts_);
		}
		log.debug("setHostSet() - virtualHostsToShutdown set to {}", virtualHostsToShutdown);
	}

	/**
	 * Returns a read-only view, not a snapshot, so later removals from the field's set show
	 * through it. Returns an empty set while the field is null.
	 */
	public final Set<String> getHostSet() {
		var ret_set = Collections.<String>emptySet();
		if (virtualHostsToShutdown != null) {
			ret_set = Collections.unmodifiableSet(virtualHostsToShutdown);
		}
		log.debug("getHostSet() - Result: {}", ret_set);
		return ret_set;
	}

	public Set<String> getProtectedHostList() {
		return protectedHosts;
	}

	/**
	 * Acts only for advanced group events whose setup can be read. Example: a group with no hosts
	 * and virtual host shutdown disabled sets isAdvancedPhysicalUpsGroupNoHostShutdown, which
	 * later makes logApplicationErrorEvent skip its critical log entry.
	 */
	protected void checkAdvancedPhysicalUpsGroup() {
		if (theTriggerEvent instanceof AdvancedGroupEvent == false)
			return;
		UPSSetup upsSetup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(ups_setup_idx);
		if (upsSetup == null)
			return;
		if (upsSetup.isVirtualHostsShutdownEnabled()) {
			log.debug("checkAdvancedPhysicalUpsGroup() - isVirtualHostsShutdownEnabled=true");
			isVirtualHostsShutdownEnabled = true;
		}
		if (upsSetup.getHosts().isEmpty() && !upsSetup.isVirtualHostsShutdownEnabled()) {
			isAdvancedPhysicalUpsGroupNoHostShutdown = true;
			log.debug("checkAdvancedPhysicalUpsGroup() - isAdvancedPhysicalUpsGroupNoHostShutdown=true");
		}
	}

	/**
	 * Skipped entirely when isESXi or isHyperV reports true. For a group event, the formatter gets
	 * the HTML-escaped group name, while the new event carries the raw name. For any other event,
	 * os_name is set here as a side effect and then used in the message.
	 */
	protected void logShutdownStartingEvent() {
		if (services.getVirtualConfigurationManager().isESXi() == true
				|| services.getVirtualConfigurationManager().isHyperV() == true) {
			return;
		}
		Event event = null;
		log.trace("logShutdownStartingEvent() - shutdown starting");
		if (theTriggerEvent instanceof AdvancedGroupEvent) {
			AdvancedGroupEvent advTheTriggerEvent = (AdvancedGroupEvent) theTriggerEvent;
			IFormatter formatter = new ShutdownStartingFormatter(kResourceBundle,
					StringEscapeUtils.escapeHtml4(advTheTriggerEvent.getGroupName()));
			event = new AdvancedGroupEvent(ShutdownEvents.ShutdownStarting.getObjectId(), formatter,
					advTheTriggerEvent.getGroup(), advTheTriggerEvent.getGroupName(), false,
					ShutdownEvents.ShutdownStarting.getEventId());
		} else {
			// On Windows use a fixed OS name
			if (SystemUtils.IS_OS_WINDOWS == true)
				os_name = "Windows";
			else
				os_name = System.getProperty("os.name");
			IFormatter formatter = new ShutdownStartingFormatter(kResourceBundle, os_name);
			event = new DetailedEvent(ShutdownEvents.ShutdownStarting.getObjectId(), formatter, false,
					ShutdownEvents.ShutdownStarting.getEventId());
		}
		theEventConsumer.update(event);
	}

	/**
	 * Keeps a host set already given through setHostSet. If the manager returns null, the field
	 * stays null, and later steps see no hosts.
	 */
	protected void setVirtualHostsToShutdownList() {
		if (virtualHostsToShutdown != null)
			return;

		// get the protected virtual hosts, with vSAN tags
		protectedHosts = services.getVirtualConfigurationManager().getProtectedVirtualHostsWithVsanTags(theTriggerEvent);
		log.debug("setVirtualHostsToShutdownList() - list is null, setting it with protectedHosts: {}", protectedHosts);
		if (protectedHosts == null)
			return;
		setHostSet(protectedHosts);
	}

	/**
	 * Runs under the critical-timers lock that turnOffUpsOrOutlet also takes. Example: the set
	 * holds a host whose untagged name is "h1", and one timer did an actual host shutdown, maps
	 * "h1" to false and has a shutdown in progress. The host is then removed, because that
	 * shutdown already covers it. If that timer maps "h1" to true (non-critical), the host is kept
	 * and no later timers are checked for it.
	 */
	protected void updateCriticalShutdownTimerHosts() {
		log.debug("updateCriticalShutdownTimerHosts() - start Host protected:{} To shutdown:{}", protectedHosts,
				virtualHostsToShutdown);
		// Loop through all the shutdown timers which are active and remove hosts from
		// the shutdown list
		log.debug("updateCriticalShutdownTimerHosts() - seek Lock");
		synchronized (theState.getCriticalShutdownTimersLock()) {
			log.debug("updateCriticalShutdownTimerHosts() - got Lock");
			// matching is done on the db hostname, with the vSAN tags removed
			if (virtualHostsToShutdown != null && virtualHostsToShutdown.isEmpty() == false) {
				// An explicit iterator is needed so entries can be removed while looping over the
				// set.
				for (Iterator<String> iterator = virtualHostsToShutdown.iterator(); iterator.hasNext();) {
					String dbHostname = VsanUtils.removeVsanTagsFromHostname(iterator.next());
					log.debug("updateCriticalShutdownTimerHosts() - host:{}", dbHostname);
					for (ShutdownTimer timer : theState.getCriticalShutdownTimersList()) {
						log.debug("updateCriticalShutdownTimerHosts() - timer event:{} hosts: {}",
								timer.getTriggerEvent(), timer.getHostsToShutdown().keySet());
						// Timers that did no actual host shutdown never affect this set.
						if (timer.didActualHostShutdown()) {
							// non-critical hosts stay in the shutdown list, critical hosts with a
							// shutdown in progress are removed from it
							if (timer.getHostsToShutdown().containsKey(dbHostname)
									&& timer.getHostsToShutdown().get(dbHostname).booleanValue() == true) {
								log.debug(
										"updateCriticalShutdownTimerHosts() - "
												+ "non-critical host: {}, not removing from virtualHostsToShutdown",
										dbHostname);
								// Leaves the timer loop for this host, so a later timer can no
								// longer remove it.
								break;
							}
							if (timer.getHostsToShutdown().containsKey(dbHostname)
									&& timer.isShutdownInProgress() == true) {
								log.debug(
										"updateCriticalShutdownTimerHosts() - no Shutdown/Startup as host: {} "
												+ "already critical, removing from virtualHostsToShutdown",
										dbHostname);
								iterator.remove();
								break;
							}
						}
					}
				}
			}
			// add the protected hosts as critical hosts of the timer for the current event
			if (theTriggerEvent != null && protectedHosts != null && protectedHosts.isEmpty() == false) {
				EventKey myKey = new EventKey(theTriggerEvent);
				// If no timer exists for this event's key, the protected hosts are not recorded
				// anywhere.
				ShutdownTimer timer = theState.getCriticalShutdownTimer(myKey);
				if (timer != null) {
					timer.addCriticalHosts(protectedHosts);
					log.debug(
							"updateCriticalShutdownTimerHosts() - adding protected hosts: {} to shutdown list for event timer: {}",
							protectedHosts, myKey);
				}
			}
		}
		log.debug("updateCriticalShutdownTimerHosts() - free Lock");
		log.debug("updateCriticalShutdownTimerHosts() - end Host to shutdown:{}", virtualHostsToShutdown);
	}

	/**
	 * Logs only on a host reported as ESXi or Hyper-V, and not for a physical group with no host
	 * shutdown. initialize runs this after pruning, so only the hosts that remain are logged.
	 */
	protected void logApplicationErrorEvent() {
		if ((services.getVirtualConfigurationManager().isESXi() == false
				&& services.getVirtualConfigurationManager().isHyperV() == false)
				|| isAdvancedPhysicalUpsGroupNoHostShutdown == true) {
			return;
		}
		// log the critical event for the hosts to shut down
		LinkedHashSet<String> noVsanTagHosts = services.getVsanUtils().removeVsanTagsFromSet(virtualHostsToShutdown);
		services.getVirtualLoggingUtils().logCriticalEvent(noVsanTagHosts, theTriggerEvent);
	}

	/**
	 * The pattern depends on how many hosts remain and whether the event belongs to a group.
	 * Example: two hosts under group "G1" select "SNMPTRAP.CriticalEventHostsAdv"; no hosts in
	 * basic mode select "SNMPTRAP.CriticalEvent". The arguments are {0} the event name, {1} the
	 * group name (null in basic mode) and {2} the untagged host list.
	 */
	protected void addSnmpCriticalEventTrap() {
		if (PcnsTrapGenerator.isSNMPEnabled(services) == false)
			return;

		String pcnsEventName = OIdEventMapping.getEventName(theTriggerEvent);
		String str_UPSGroup = null;
		if (theTriggerEvent instanceof AdvancedGroupEvent) {
			AdvancedGroupEvent adv_ev = (AdvancedGroupEvent) theTriggerEvent;
			str_UPSGroup = adv_ev.getGroupName();
		}
		// The pattern is applied only when the bundle was found. The locale is set first so that
		// the formats created by applyPattern use it.
		MessageFormat msg_format = new MessageFormat("");
		msg_format.setLocale(Locale.getDefault());
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(Locale.getDefault());
		if (bundle != null) {
			String messageFormatPattern;
			if (virtualHostsToShutdown != null && virtualHostsToShutdown.isEmpty() == false) {
				if (virtualHostsToShutdown.size() == 1)
					if (str_UPSGroup == null)
						messageFormatPattern = Utils.getResourceString(bundle, "SNMPTRAP.CriticalEventHost");
					else
						messageFormatPattern = Utils.getResourceString(bundle, "SNMPTRAP.CriticalEventHostAdv");
				else if (str_UPSGroup == null)
					messageFormatPattern = Utils.getResourceString(bundle, "SNMPTRAP.CriticalEventHosts");
				else
					messageFormatPattern = Utils.getResourceString(bundle, "SNMPTRAP.CriticalEventHostsAdv");
			} else {
				if (str_UPSGroup == null)
					messageFormatPattern = Utils.getResourceString(bundle, "SNMPTRAP.CriticalEvent");
				else
					messageFormatPattern = Utils.getResourceString(bundle, "SNMPTRAP.CriticalEventAdv");
			}
			msg_format.applyPattern(messageFormatPattern);
		}
		LinkedHashSet<String> noVsanTagHosts = services.getVsanUtils().removeVsanTagsFromSet(virtualHostsToShutdown);
		Vector<String> vec = new Vector<>(noVsanTagHosts);
		String message = msg_format.format(new Object[] { pcnsEventName, str_UPSGroup, Utils.vectorToString(vec) });
		// send trap critical event active
		PcnsTrapGenerator trapgen = PcnsTrapGenerator.getInstance(thePermanentStorage, services);
		trapgen.startTrap(PcnsTrapGenerator.pcnsCriticalEventActive, message);
	}

	/**
	 * Sets the same fields as initialize but runs none of its steps: no events, no timer update,
	 * no logging and no trap.
	 */
	protected void setBaseProperties(IEventConsumer theEventConsumer_, IDataSource theDataSource_, Event theTriggerEvent_,
			ShutdownState theState_, IPermanentStorage thePermanentStorage_) {
		theEventConsumer = theEventConsumer_;
		theDataSource = theDataSource_;
		thePermanentStorage = thePermanentStorage_;
		theTriggerEvent = theTriggerEvent_;
		theState = theState_;
		if (theTriggerEvent != null)
			if (theTriggerEvent instanceof AdvancedGroupEvent)
				ups_setup_idx = ((AdvancedGroupEvent) theTriggerEvent).getGroup();
	}

	/**
	 * The order matters. ups_setup_idx must be set before checkAdvancedPhysicalUpsGroup reads the
	 * group setup, and that check must run before logApplicationErrorEvent reads its flag. The
	 * host set must exist before updateCriticalShutdownTimerHosts prunes it, and pruning runs
	 * before the log entry and the trap so that both report only the remaining hosts. theState
	 * must be set here, because the timer update always takes its lock, even when the event is
	 * null.
	 */
	public void initialize(IEventConsumer theEventConsumer_, IDataSource theDataSource_, Event theTriggerEvent_,
			ShutdownState theState_, IPermanentStorage thePermanentStorage_) {
		log.debug("initialize() - start");
		theEventConsumer = theEventConsumer_;
		theDataSource = theDataSource_;
		thePermanentStorage = thePermanentStorage_;
		theTriggerEvent = theTriggerEvent_;
		theState = theState_;
		if (theTriggerEvent != null) {
			if (theTriggerEvent instanceof AdvancedGroupEvent)
				ups_setup_idx = ((AdvancedGroupEvent) theTriggerEvent).getGroup();
			
			checkAdvancedPhysicalUpsGroup();
			logShutdownStartingEvent();
			setVirtualHostsToShutdownList();
		}
		updateCriticalShutdownTimerHosts();
		if (theTriggerEvent != null) {
			logApplicationErrorEvent();
			addSnmpCriticalEventTrap();
		}
	}

	// Empty here; sub-classes may override
	public void vMTasks() {
	}

	public void VCSAVMShutdown() {
	}

	public void enterMaintenanceMode() {
	}

	public void handleVCLS() {
	}

	public void hostShutdown() {
	}

	public void pcnsHostShutdown() {
	}

	/**
	 * Reads turnOffUps and turnOffSOG from "advanced_ups_setup_<group>" or from "Shutdown". If a
	 * key is missing or cannot be converted, the error is logged and any flag not yet read stays
	 * false. Nothing is sent when both flags are false, or when the trigger is itself a
	 * PowerSourceTurnOffInitiated or UPSOutletTurnOffInitiated event, so a turn-off event never
	 * triggers another.
	 */
	public void turnOffUpsOrOutlet(Event theTriggerEvent) {
		String configSection;

		log.trace("turnOffUpsOrOutlet() - start, event: {}", theTriggerEvent.getObjectId());

		if (theTriggerEvent instanceof AdvancedGroupEvent) {
			AdvancedGroupEvent advancedEvent = (AdvancedGroupEvent) theTriggerEvent;

			// Advanced shutdown
			configSection = "advanced_ups_setup_" + advancedEvent.getGroup();
		} else {
			// Basic shutdown
			configSection = "Shutdown";
		}

		boolean isTurnOffUpsEnabled = false;
		boolean isTurnOffOutletEnabled = false;

		try {
			isTurnOffUpsEnabled = services.getConfigurationManager().getBoolean(configSection, "turnOffUps");
			isTurnOffOutletEnabled = services.getConfigurationManager().getBoolean(configSection, "turnOffSOG");
		} catch (NoSuchElementException e) {
			log.error("turnOffUpsOrOutlet() - NoSuchElementException: {}", e.getMessage());
		} catch (ConversionException e) {
			log.error("turnOffUpsOrOutlet() - ConversionException: {}", e.getMessage());
		}

		// Only send the event if
		//   either turnOffUps are enabled or turnOffSOG are enabled &&
		//   the received event is neither
		//   	PowerSourceTurnOffInitiated or UPSOutletTurnOffInitiated
		boolean shouldSendEvent =
				(isTurnOffUpsEnabled || isTurnOffOutletEnabled)
						&& !(theTriggerEvent.getObjectId().equals(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId())
						|| theTriggerEvent.getObjectId().equals(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId()));

		if (!shouldSendEvent) {
			return;
		}

		log.info("turnOffUpsOrOutlet() - send Turn Off UPS event");

		// The outlet flag decides the message text. When turnOffSOG is true, the outlet wording is
		// used, even if turnOffUps is also true.
		IFormatter formatter = new TurnOffUpsStartingFormatter(kResourceBundle, Boolean.valueOf(isTurnOffOutletEnabled));

		Event event;
		if (theTriggerEvent instanceof AdvancedGroupEvent advancedEvent) {
			log.info("turnOffUpsOrOutlet() - turn off SOG/UPS on Group: {}", Integer.valueOf(advancedEvent.getGroup()));

			Event advancedTriggerEvent = null;
			ObjectId triggeredObjectId;

			// A power-failed or low-battery group trigger sends ShutdownOnBattery unless a timer
			// of the same group holds a cleared power-failed or low-battery event. Example: the
			// trigger is PowerFailed for group 2, and a timer for group 2 holds a cleared
			// LowBattery event, so TurnOffUpsStarting is sent instead. Every other group trigger
			// sends TurnOffUpsStarting.
			if(theTriggerEvent.getObjectId().equals(UtilityLineStatus.PowerFailed.getObjectId())
					|| theTriggerEvent.getObjectId().equals(Battery.LowBattery.getObjectId())) {
				boolean isCriticalEventCleared = false;

				// check whether a matching critical event of this group has already cleared
				log.debug("turnOffUpsOrOutlet() - seek Lock");
				// This is the same lock that updateCriticalShutdownTimerHosts holds while it reads
				// and changes the timers.
				synchronized (theState.getCriticalShutdownTimersLock()) {
					log.debug("turnOffUpsOrOutlet() - got Lock");
					// Every timer is scanned; one match is enough to set the flag.
					for (ShutdownTimer timer : theState.getCriticalShutdownTimersList()) {
						if (timer.getTriggerEvent() != null && timer.getTriggerEvent() instanceof AdvancedGroupEvent) {
							AdvancedGroupEvent critEvent = (AdvancedGroupEvent) timer.getTriggerEvent();
							if ((advancedEvent.getGroup() == critEvent.getGroup()) && timer.isEventCleared()
									&& (critEvent.getObjectId().equals(UtilityLineStatus.PowerFailed.getObjectId())
									|| critEvent.getObjectId().equals(Battery.LowBattery.getObjectId()))) {
								isCriticalEventCleared = true;
								log.debug("turnOffUpsOrOutlet() - critical event has been resolved");
							}
						}
					}
				}
				log.debug("turnOffUpsOrOutlet() - free Lock");

				if (isCriticalEventCleared == false) {
					triggeredObjectId = ShutdownEvents.ShutdownOnBattery.getObjectId();
					log.debug("turnOffUpsOrOutlet() - turn off SOG/UPS onBattery");
				} else {
					triggeredObjectId = ShutdownEvents.TurnOffUpsStarting.getObjectId();
					log.debug("turnOffUpsOrOutlet() - turn off SOG/UPS");
				}
			} else {
				triggeredObjectId = ShutdownEvents.TurnOffUpsStarting.getObjectId();
				log.debug("turnOffUpsOrOutlet() - turn off SOG/UPS");
			}

			event = new AdvancedGroupEvent(triggeredObjectId, formatter, advancedEvent.getGroup(), advancedEvent.getGroupName());
		} else {
			log.info("turnOffUpsOrOutlet() - send simple Turn off UPS event");
			// Basic mode has no group context and always sends TurnOffUpsStarting.
			event = new Event(ShutdownEvents.TurnOffUpsStarting.getObjectId(), formatter);
		}

		theEventConsumer.update(event);
	}

	/**
	 * In basic mode the OS shutdown is always enabled. In advanced mode the group's
	 * shutdownPowerchuteServer value decides it.
	 */
	public void pcnsOSShutdown() {
		boolean shutdownPcnsServerEnable = true;

		log.debug("pcnsOSShutdown() - start");
		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {

			// get shutdown enabled value based on UPS group
			shutdownPcnsServerEnable = services.getVirtualConfigurationManager().getBooleanAdvanced(
					ups_setup_idx,
					"shutdownPowerchuteServer");
			boolean managedVirtual = false;
			boolean virtualPlatform = false;
			boolean esXi = services.getVirtualConfigurationManager().isESXi();
			boolean hyperV = services.getVirtualConfigurationManager().isHyperV();
			boolean nutanixAHV = services.getVirtualConfigurationManager().isNutanixAHV();

			// On a virtual platform, ShutdownVirtualHosts for the group decides whether the
			// disabled shutdown is logged.
			if (esXi || hyperV || nutanixAHV) {
				managedVirtual = services.getVirtualConfigurationManager()
						.getBooleanAdvanced(ups_setup_idx, "ShutdownVirtualHosts");
				virtualPlatform = true;
			}

			// The disabled shutdown is logged on a non-virtual host, or on a virtual host whose
			// group shuts down virtual hosts. Example: on a Nutanix AHV host with
			// ShutdownVirtualHosts false, nothing is logged.
			if (shutdownPcnsServerEnable == false && ((virtualPlatform == true && managedVirtual == true) ||
					virtualPlatform == false)) {
				services.getVirtualLoggingUtils().logShutdownPCNSDisabled(ups_setup_idx);
			}
			// Send shutdown starting event and a shutdown canceled event if not on
			// ESXi/HyperV
			if (shutdownPcnsServerEnable == false
					&& theTriggerEvent instanceof AdvancedGroupEvent
					&& (esXi == false && hyperV == false)) {
				AdvancedGroupEvent advancedEvent = (AdvancedGroupEvent) theTriggerEvent;
				AdvancedGroupEvent evt = new AdvancedGroupEvent(ShutdownEvents.ShutdownStarting.getObjectId(),
						false, advancedEvent.getGroup(), advancedEvent.getGroupName());
				theEventConsumer.update(evt);
				evt = new AdvancedGroupEvent(ShutdownEvents.ShutdownCanceled.getObjectId(), true,
						advancedEvent.getGroup(), advancedEvent.getGroupName());
				theEventConsumer.update(evt);
			}
		}
		// Returns before doOSShutdown whenever the shutdown is disabled, so no shutdown event is
		// written and no shutdown thread starts.
		if (shutdownPcnsServerEnable == false) {
			log.debug("pcnsOSShutdown() - PCNS OS shutdown disabled, not shutting down PCNS host");
			return;
		}

		doOSShutdown();
		log.debug("pcnsOSShutdown() - end");
	}

	/**
	 * A call that finds the flag already set only logs and returns, so concurrent callers do not
	 * start a second shutdown. The flag is set back to false only after doDelayedOSShutdown has
	 * returned.
	 */
	protected void doOSShutdown() {

		log.debug("doOSShutdown() - shutting down PCNS host");
		// only perform shutdown once, make this check thread safe
		if (theState.checkAndSetOSShutdownInProgress(true) == false) {

			log.debug("doOSShutdown() - Not already In Progress");

			try {
				Event event = null;
				IFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(15));

				// For a group event, the formatter is wrapped in AdvancedGroupFormatter and given
				// a PhysicalMachineShutdown group event. For any other event, the plain formatter
				// is called with a null event.
				if (theTriggerEvent instanceof AdvancedGroupEvent) {
					AdvancedGroupFormatter advFormatter = new AdvancedGroupFormatter(formatter);

					event = new AdvancedGroupEvent(ShutdownEvents.PhysicalMachineShutdown.getObjectId(),
							((AdvancedGroupEvent) theTriggerEvent).getGroup(),
							((AdvancedGroupEvent) theTriggerEvent).getGroupName());
					formatter = advFormatter;
				}
				String evText = formatter.format(event);
				// The text goes to both the OS event logger and the application error handler, and
				// only when the formatter produced some.
				if (evText != null) {
					services.getOperatingSystemEventLogger().warn(evText,
							ShutdownEvents.PhysicalMachineShutdown.getEventId());
					services.getConfigurationManager().getApplicationErrorHandler().put(evText);
				}
			} catch (Exception e) {
				log.error(e);
			}

			doDelayedOSShutdown();
			theState.checkAndSetOSShutdownInProgress(false);
			log.debug("doOSShutdown() - end");
		} else {

			log.debug("doOSShutdown() - Already In Progress");
		}

	}

	/**
	 * Blocks the caller until the shutdown thread ends. If the wait is interrupted, the exception
	 * is logged at debug level and the method returns at once.
	 */
	protected void doDelayedOSShutdown() {
		DelayedOSShutdowner delayShutdowner = new DelayedOSShutdowner(thePermanentStorage, services);

		delayShutdowner.start();
		try {
			delayShutdowner.join();
		} catch (InterruptedException e) {
			log.debug(e);
		}
	}

	/**
	 * Returns null when the command file is disabled or its settings cannot be read. In basic mode
	 * it also returns null when the path is empty. If the basic duration cannot be read, it
	 * defaults to 0. The second and third constructor arguments are always null and 0.
	 */
	public CommandFile getCommandFile(Event evt) {
		CommandFile cmdFile = null;
		
		log.debug("getCommandFile() - start");
		if (evt instanceof AdvancedGroupEvent) {
			AdvancedGroupEvent advEvt = (AdvancedGroupEvent) evt;
			
			UPSSetup ups_setup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(advEvt.getGroup());
			if (ups_setup != null && ups_setup.getCmdFileEnabled() == true) {
				String cmdFilePath = ups_setup.getCmdFilePath();
				int cmdFileDuration = ups_setup.getCmdFileDuration();
				
				cmdFile = new CommandFile(cmdFilePath, null, 0, cmdFileDuration);
			}
		} else {
			ConfigurationManager configManager = services.getConfigurationManager();
			// Stays false if the enabled key is missing or cannot be converted, so no command file
			// is returned.
			Boolean isCmdFileEnabled = false;
			try {
				isCmdFileEnabled = configManager.getBoolean("Shutdown", "shutdownCommandFileEnabled");
			} catch (ConversionException | NoSuchElementException e) {
				log.error(e);
			}
			if (isCmdFileEnabled) {
				String commandFile = null;
				int cmdFileDuration = 0;
				try {
					commandFile = configManager.getString("Shutdown", "shutdownCommandFile");
				} catch (ConversionException | NoSuchElementException e1) {
					log.error(e1);
				}
				try {
					cmdFileDuration = configManager.getInt("Shutdown", "shutdownCommandFileDuration");
				} catch (ConversionException | NoSuchElementException e2) {
					log.error(e2);
				}
				if (commandFile != null && commandFile.length() > 0)
					cmdFile = new CommandFile(commandFile, null, 0, cmdFileDuration);
			}
		}
		log.debug("getCommandFile() - end");
		return cmdFile;
	}

	/**
	 * Returns false on platforms that do not support this feature. In advanced mode, a managed or
	 * Nutanix AHV host whose group has no hosts and virtual host shutdown disabled also returns
	 * false. In basic mode, the after-shutdown flag is read only when the command file is enabled,
	 * and any read error leaves the result false.
	 */
	public boolean isExecuteCommandFileAfterHostShutdown(Event evt) {
		boolean execCmdFileAfterHostShutdown = false;

		log.debug("isExecuteCommandFileAfterHostShutdown() - start");
		if (services.getVirtualConfigurationManager().isExecuteCommandFileAfterHostShutdownSupported()) {
			if (evt instanceof AdvancedGroupEvent) {
				AdvancedGroupEvent advEvt = (AdvancedGroupEvent) evt;
				UPSSetup ups_setup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(advEvt.getGroup());
				// a managed host with no selected hosts and virtual shutdown disabled
				// does not support executing the cmdfile after host shutdown
				boolean supportedConfig = true;
				if (ups_setup != null && services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV() == true &&
						ups_setup.getHosts().isEmpty() == true && ups_setup.isVirtualHostsShutdownEnabled() == false) {
					supportedConfig = false;
				}

				if (ups_setup != null && ups_setup.getCmdFileEnabled() == true && supportedConfig == true) {
					execCmdFileAfterHostShutdown = ups_setup.isExecuteCommandFileAfterHostShutdown();
				}
			} else {
				ConfigurationManager configManager = services.getConfigurationManager();
				try {
					Boolean cmdFileEnabled = configManager.getBoolean("Shutdown", "shutdownCommandFileEnabled");
					if (cmdFileEnabled)
						execCmdFileAfterHostShutdown = configManager.getBoolean("Shutdown",
								"executeCommandFileAfterHostShutdown");
				} catch (ConversionException | NoSuchElementException e1) {
					log.debug(e1);
				}
			}
		}
		log.debug("isExecuteCommandFileAfterHostShutdown() - end, result: {}", Boolean.valueOf(execCmdFileAfterHostShutdown));
		return execCmdFileAfterHostShutdown;
	}

	/**
	 * Returns the group's command-file delay, or the "Shutdown" section value in basic mode. The
	 * result is 0 when the setup is missing or the key cannot be read.
	 */
	public int getDelayBeforeExecuteCommandFile(Event evt) {
		int delay = 0;

		if (evt instanceof AdvancedGroupEvent) {
			AdvancedGroupEvent advEvt = (AdvancedGroupEvent) evt;
			UPSSetup ups_setup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(advEvt.getGroup());
			if (ups_setup != null) {
				delay = ups_setup.getCmdFileDelay();
			}
		} else {
			try {
				delay = services.getConfigurationManager().getInt("Shutdown",
						"shutdownCommandFileDelay");
			} catch (NoSuchElementException | ConversionException ex) {
				log.debug(ex);
			}
		}
		log.debug("getDelayBeforeExecuteCommandFile() - end, result: {}", Integer.valueOf(delay));
		return delay;
	}

	public void performStartup(PreConditionsSynchronizer synchronizer_) {
	}

	/**
	 * Starts with a new PreConditionsSynchronizer. In this class both overloads do nothing.
	 */
	public void performStartup() {
		performStartup(new PreConditionsSynchronizer());
	}

	public void shutdownCriticalHosts() {
		log.debug("shutdownCriticalHosts() - not applicable");
	}
	
	public void performClusterStopOps() {
	}
	
	/**
	 * Returns whether entering and exiting MM and in general the startup process not allowed due
	 * the underlying virtual hosts being unfit 
	 * 
	 * @return Whether entering and exiting MM and in general the startup process not allowed due
	 * the underlying virtual hosts being unfit
	 */
	protected boolean isInvalidStateForStartup() {
		// Expects virtualHostsToShutdown to be set, and uses the names as stored, tags included.
		// Returns true at the first host that is locked for shutdown or has an active critical
		// event; an empty set returns false.
		return virtualHostsToShutdown.stream()
				.anyMatch(hostName -> {
					if (virtualisationStatusStore.isHostLockedForShutdown(hostName)) {
						log.debug(
								"isInvalidStateForStartup() - host: {} locked for shutdown, not performing SSH startup actions",
								hostName);
						return true;
					}
					if (theState.checkIfCriticalEventActive(hostName)) {
						log.debug(
								"isInvalidStateForStartup() - critical event on host: {}, not performing SSH startup actions",
								hostName);
						return true;
					}
					return false;
				});
	}

	/**
	 * Looks up the message in the web server bundle read at construction and writes it to the
	 * application error handler unchanged.
	 */
	public void logToEventLog(String pattern_key) {
		String msg = Utils.getResourceString(bundle, pattern_key);
		errorHandler.put(msg);
	}

	public void logToEventLog(String pattern_key, Object value) {
		// Fills the {0} slot of the looked-up pattern with value before writing it to the
		// application error handler.
		MessageFormat msg_format = new MessageFormat(Utils.getResourceString(bundle, pattern_key));
		String formatted = msg_format.format(new Object[] { value });
		errorHandler.put(formatted);
	}
}
