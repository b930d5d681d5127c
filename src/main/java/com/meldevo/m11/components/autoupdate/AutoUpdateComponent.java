/*
 * Periodically asks a remote update service whether a newer software release exists, and exposes
 * the settings and result through object-id based get and set calls. init() loads settings from
 * the configuration manager. start() builds the HTTPS checker, listens for configuration changes
 * and schedules doCheckForUpdate() at a fixed rate. Each check reads device identification values
 * from the attached data source and sends them to the checker with a feature tag string built by
 * getTags(). A newly found update raises an event, an application error entry and a trap. While
 * isJapanese() is true, all of this is skipped and the setters accept values without acting on
 * them.
 */
package com.meldevo.m11.components.autoupdate;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.DataSourceGetType;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.services.softwareupdate.SoftwareUpdateGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.TrafficLightColours;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.URLValidator;
import com.meldevo.pcns.snmp.PcnsTrapGenerator;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.Setter;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoUpdateComponent implements IM11Component, IComponent, IDataSource, IDataConsumer, IEventProducer {

	/**
	 * Resource bundle key for the placeholder text shown before any check has produced a response.
	 */
	private static final String UPDATES_WAIT_TEXT = "Updates.WaitText";

	/**
	 * String form of DEFAULT_UPDATE_INTERVAL, used as the validator default because the interval
	 * is read as text that may carry a unit suffix.
	 */
	public static final String DEFAULT_UPDATE_INTERVAL_STR = "7";

	public static final int DEFAULT_UPDATE_INTERVAL = 7;

	public static final int MIN_INTERVAL = 1;

	public static final int MAX_INTERVAL_DAYS = 365;

	public static final int MAX_INTERVAL_SECONDS = Integer.MAX_VALUE;

	private static final Logger logger = LogManager.getLogger(AutoUpdateComponent.class);

	private static final String kComponentName = "SoftwareUpdate";

	private static final String kComponentVersion = "1.0.0";

	public static final String DEFAULT_UPDATE_URL = "https://updates.vendor.example/pcns/autoupdate.cfm";

	/**
	 * Lifecycle state; get() and set() accept requests only while it is kRunningState, which only
	 * start() sets.
	 */
	private M11ComponentSynchronizer theState = null;

	private ConfigurationManager config;

	protected IPermanentStorage theM11Storage;

	public static final ComponentID kComponentId = new ComponentID(kComponentName);

	public static final String kProxyUsername = "UpdateFrequency";

	public static final String kProxyPassword = "UpdateNumber";

	/**
	 * Auto-check switch; doCheckForUpdate() does nothing unless it is true, so the on-demand check
	 * in get() forces it on for the duration of that call.
	 */
	private Boolean updatesEnabled;

	private String updateServerURL;

	private Boolean devBuild;

	private String skuName;

	/**
	 * Check period in milliseconds, converted from the configured days or seconds in
	 * loadConfiguration().
	 */
	private long updateInterval;

	/**
	 * URL of the last update reported; it is compared against each new result so the same update
	 * is announced only once.
	 */
	private String updateURL;

	private String updateDes;

	private String updateVersion;

	private Date lastChecked;

	/**
	 * Result code of the last check: 0 after init(), 5 when no firmware revision could be read,
	 * otherwise whatever the checker reports.
	 */
	private Integer status;

	/**
	 * Created in start(); doCheckForUpdate() relies on it, so checks can only run after start().
	 */
	private SoftwareUpdateChecker checker;

	/**
	 * Consumers notified by postEvent(), in registration order.
	 */
	private Vector<IEventConsumer> theEventConsumers;

	public static final String DEFAULT_SKU_SEARCH_KEYWORD = "all";

	/**
	 * Source of firmware, model and serial number values; it must be set through setDataSource()
	 * before a check runs.
	 */
	protected IDataSource theDataSource;

	/**
	 * Handle of the scheduled periodic check, kept so that stop() can cancel it.
	 */
	private ScheduledFuture<?> future;

	/**
	 * May be injected before init(); if it is still null there, the ServiceManager singleton is
	 * used instead.
	 */
	@Setter
	private ServiceManager services;
	private EventListener<ConfigurationEvent> configListener;

	/**
	 * Each tag is followed by this separator, and the string starts with it too, so every entry
	 * sits between two separators.
	 */
	private static String SEPARATOR = ",";

	private static String VALUE_SEPARATOR = "-";

	/**
	 * Starts in the stopped state with no event consumers; nothing else is usable until init() and
	 * start() run.
	 */
	public AutoUpdateComponent() {
		theState = new M11ComponentSynchronizer(M11ComponentSynchronizer.kStoppedState);
		theEventConsumers = new Vector<IEventConsumer>();
	}

	/**
	 * Requires non-null storage and clears any previous update result, so a re-initialised
	 * component reports no update until the next check. The state stays stopped.
	 */
	@Override
	public void init(IPermanentStorage storage) throws ComponentFailureException {
		if (storage == null) {
			throw new ComponentFailureException("Permanent storage can't be null.");
		} else {
			theM11Storage = storage;
			updateURL = null;
			updateDes = null;
			updateVersion = null;
			status = 0;

			// When isJapanese() is true, config is never obtained and no settings are loaded;
			// start() checks the same flag and skips all work.
			if (!isJapanese()) {
				if (services == null) {
					services = ServiceManager.getInstance();
				}

				config = services.getConfigurationManager();
				loadConfiguration();
			}
		}
	}

	public void start() throws ComponentFailureException {
		if (!isJapanese()) {
			/*
			 * Register to Configuration Manager For Auto Update Config Item
			 * changes
			 */
			configListener = new EventListener<ConfigurationEvent>() {
				// Reloads every setting whenever a property whose name starts with the component
				// name changes.
				@Override
				public void onEvent(ConfigurationEvent event) {
					logger.trace("onEvent.  Type: {}, {} : {}", event.getEventType(), event.getPropertyName(),
							event.getPropertyValue());

					try {
						// Before-update notifications are ignored so the reload reads the new
						// value rather than the old one. Exceptions are caught and logged so they
						// do not propagate back into whoever set the property.
						if (!isJapanese() && !event.isBeforeUpdate()
								&& StringUtils.startsWith(event.getPropertyName(), kComponentName)) {
							loadConfiguration();
						}
					} catch (Exception e) {
						logger.error("onEvent", e);
					}
				}
			};
			config.addEventListener(ConfigurationEvent.SET_PROPERTY, configListener);

			// Uses the server URL, dev flag and SKU keyword that init() already loaded, so init()
			// must run first. Only the server URL is reapplied on each check; later changes to
			// devBuild or skuName do not reach this checker.
			checker = new SoftwareUpdateCheckerHTTPS(updateServerURL, services.getTrustStoreManager());
			checker.setProduct_name("PCNS");
			checker.setProduct_version(services.getProductVersion().getVersion());

			if (devBuild) {
				checker.setDev_build("1");
			}

			if (skuName != null) {
				checker.setSkuName(skuName);
			}

			// The scheduled task and the on-demand check in get() share doCheckForUpdate().
			Runnable task = new Runnable() {
				@Override
				public void run() {
					doCheckForUpdate();
				}
			};

			// Seeds the overview panel before scheduling. The first check then runs after 10
			// minutes (600,000 ms) and afterwards every updateInterval ms. The period is fixed
			// when the task is scheduled, so a later reload of updateInterval does not change it.
			initOverviewPanelSoftwareUpdateStatus();

			// first check after 10 minutes, then every update interval
			future = ServiceManager.getInstance().getThreadService().scheduleAtFixedRate(task, //
					TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES), updateInterval, TimeUnit.MILLISECONDS);

			// 2: started
			theState.setState(M11ComponentSynchronizer.kRunningState);
		}
	}

	/**
	 * Writes the RED status and the waiting text only when no response text exists yet, so a
	 * result from an earlier check is not overwritten.
	 */
	private void initOverviewPanelSoftwareUpdateStatus() {
		AuthHelper authHelper = ServiceManager.getInstance().getAuthHelper();

		String softwareUpdateResponseText = authHelper.getSoftwareUpdateResponseText();
		ResourceBundleWrapper bdl = Utils.getWebServerResourceBundle(Locale.getDefault());

		if (StringUtils.isBlank(softwareUpdateResponseText)) {
			authHelper.setSoftwareUpdateStatus(TrafficLightColours.RED);
			authHelper.setSoftwareUpdateResponseText(bdl.getResourceBundle().getString(UPDATES_WAIT_TEXT));
		}
	}

	/**
	 * Builds a comma-separated list of enabled features that is sent with each update check. For
	 * example, mode "M" with only SNMPv1 enabled gives ",M,SNMPv1,". Tags are appended in a fixed
	 * order, and each is added at most once.
	 */
	public String getTags() {
		String tag = SEPARATOR;
		String nmcMode = config.getString("NetworkManagementCard", "mode", "");
		if (!nmcMode.isEmpty()) {
			tag = tag + nmcMode + SEPARATOR;
		}

		// add virtual installation info
		if (config.containsKey("Networking", "VirtualInstall")) {

			String installationInfo = config.getString("Networking", "VirtualInstall");
			if (!StringUtils.isBlank(installationInfo)) {
				tag = tag + installationInfo + SEPARATOR;
			}
		}

		// add HCI info
		if (config.containsKey("HostDetails", "hyperconverged_support")) {
			// An empty value and "none" both mean no hyperconverged tag is added.
			String hciInfo = config.getString("HostDetails", "hyperconverged_support", "");
			if (!hciInfo.isEmpty() && !"none".equals(hciInfo)) {
				tag = tag + "HCI_" + hciInfo + SEPARATOR;
			}
		} else if (tag.contains(",Nutanix,")) {
			// Without the hyperconverged key, an HCI_ tag is still derived when the
			// virtual-install entry added above matches this name. Because that entry is wrapped
			// in separators, contains() matches only a whole entry, not part of a longer one.
			tag = tag + "HCI_" + "Nutanix" + SEPARATOR;
		}

		// add vSAN information
		if (services.getVsanUtils() != null) {
			if (services.getVsanUtils().isVsanCluster()) {
				tag = tag + "vSAN" + SEPARATOR;
			}
		}

		// add VM behaviour information
		if (config.containsKey("HostDetails", "ConfigurationMode")) {

			String vmBehaviour = config.getString("HostDetails", "ConfigurationMode", "");

			if (!vmBehaviour.isEmpty()) {

				tag = tag + vmBehaviour + SEPARATOR;
			}
		}

		// add vCSAonVM information
		if (services.getVirtualConfigurationManager() != null) {

			boolean isVM = services.getVirtualConfigurationManager().isVCSA();

			if (isVM) {

				tag = tag + "vCSAonVM" + SEPARATOR;
			}
		}

		// add DelayMaint information
		if (services.getVirtualConfigurationManager() != null) {

			boolean isDelayMaint = services.getVirtualConfigurationManager().isDelayMaintenanceModeEnabled();

			if (isDelayMaint) {

				tag = tag + "DelayMaint" + SEPARATOR;
			}
		}

		// add SkipMaint information
		if (services.getVirtualConfigurationManager() != null) {

			boolean isSkipMaint = services.getVirtualConfigurationManager().isSkipMaintenanceModeEnabled();

			if (isSkipMaint) {

				tag = tag + "SkipMaint" + SEPARATOR;
			}
		}

		// add vmMigration,vmShutdown,vmStartup,sshActionStart,sshActionBeforeHost,sshActionAfterHost,
		// cvmStartup,AFSStop,AFSStart,AbortPD,FTT,FTTlevel-2 information
		// default all false
		boolean vm_migration = false;
		boolean vm_shutdown = false;
		boolean vm_startup = false;
		boolean ssh_startup = false;
		boolean ssh_before_host = false;
		boolean ssh_after_host = false;
		boolean ssh_before_vm = false;
		boolean afs_stop = false;
		boolean afs_start = false;
		boolean abort_pd = false;
		boolean cvm_startup = false;
		boolean vsan_ftt = false;
		Integer vsan_ftt_level = null;

		// Scans every configuration property by key suffix, so a feature counts as enabled if any
		// section enables it. The booleans only ever turn true, so one enabled section is enough.
		Map<String, Object> settings = config.getProperties();
		for (Map.Entry<String, Object> setting : settings.entrySet()) {

			// vmMigration
			if (setting.getKey().endsWith(".enable_guest_vm_migration")) {
				if (BooleanUtils.toBoolean(setting.getValue().toString())) {

					vm_migration = true;
				}
			}
			// vmShutdown
			if (setting.getKey().endsWith(".enable_guest_vm_vapp_shutdown")) {
				if (BooleanUtils.toBoolean(setting.getValue().toString())) {

					vm_shutdown = true;
				}
			}
			// vmStartup
			if (setting.getKey().endsWith(".enable_guest_vm_vapp_startup")) {
				if (BooleanUtils.toBoolean(setting.getValue().toString())) {

					vm_startup = true;
				}
			} else if (setting.getKey().endsWith(".uvm_startup_enable")) {
				// A key cannot end with both suffixes, so this else-if behaves as a plain OR for
				// vmStartup.
				if (BooleanUtils.toBoolean(setting.getValue().toString())) {

					vm_startup = true;
				}
			}

			// cvmStartup
			if (setting.getKey().endsWith(".cvm_startup_enable")) {
				if (BooleanUtils.toBoolean(setting.getValue().toString())) {

					cvm_startup = true;
				}
			}

			// sshActionStart
			if (setting.getKey().endsWith(".ssh_action_sequence")) {
				// Each comparison is against the raw stored value, so only an exact match with a
				// trigger's ini setting sets its flag.
				if (SSHActionTrigger.ON_STARTUP.getIniSetting().equals(setting.getValue())) {
					ssh_startup = true;
				}
			}

			// sshActionBeforeHost
			if (setting.getKey().endsWith(".ssh_action_sequence")) {
				if (SSHActionTrigger.BEFORE_HOST_SHUTDOWN.getIniSetting().equals(setting.getValue())) {
					ssh_before_host = true;
				}
			}

			// sshActionBeforeVM
			if (setting.getKey().endsWith(".ssh_action_sequence")) {
				if (SSHActionTrigger.BEFORE_VM_SHUTDOWN.getIniSetting().equals(setting.getValue())) {
					ssh_before_vm = true;
				}
			}

			// sshActionAfterHost
			if (setting.getKey().endsWith(".ssh_action_sequence")) {
				if (SSHActionTrigger.AFTER_HOST_SHUTDOWN.getIniSetting().equals(setting.getValue())) {
					ssh_after_host = true;
				}
			}

			// AFSStop
			if (setting.getKey().endsWith(".afs_shutdown_enable")) {
				if (BooleanUtils.toBoolean(setting.getValue().toString())) {

					afs_stop = true;
				}
			}

			// AFSStart
			if (setting.getKey().endsWith(".afs_startup_enable")) {
				if (BooleanUtils.toBoolean(setting.getValue().toString())) {

					afs_start = true;
				}
			}

			// AbortPD
			if (setting.getKey().endsWith(".ongoing_replication_abort_delay_enable")) {
				if (BooleanUtils.toBoolean(setting.getValue().toString())) {

					abort_pd = true;
				}
			}

			// FTT
			if (setting.getKey().endsWith(".enable_vsan_ftt")) {
				if (BooleanUtils.toBoolean(setting.getValue().toString())) {

					vsan_ftt = true;
				}
			}

			// FTTLevel
			if (setting.getKey().endsWith(".vsan_ftt_level")) {
				// The value must parse as an integer; a non-numeric value throws
				// NumberFormatException out of getTags().
				int ftt_level = Integer.parseInt(setting.getValue().toString());
				// Keeps the smallest level across all sections, e.g. levels 2 and 1 give
				// "FTTlevel-1,".
				if ((vsan_ftt_level == null) || (vsan_ftt_level.intValue() > ftt_level)) {
					vsan_ftt_level = ftt_level;
				}
			}
		}

		if (vm_migration) {
			tag = tag + "vmMigration" + SEPARATOR;
		}

		if (vm_shutdown) {
			tag = tag + "vmShutdown" + SEPARATOR;
		}

		if (vm_startup) {
			tag = tag + "vmStartup" + SEPARATOR;
		}

		if (ssh_startup) {
			tag = tag + "sshActionStart" + SEPARATOR;
		}

		if (ssh_before_host) {
			tag = tag + "sshActionBeforeHost" + SEPARATOR;
		}

		if (ssh_after_host) {
			tag = tag + "sshActionAfterHost" + SEPARATOR;
		}

		if (cvm_startup) {
			tag = tag + "cvmStartup" + SEPARATOR;
		}

		if (afs_stop) {
			tag = tag + "AFSStop" + SEPARATOR;
		}

		if (afs_start) {
			tag = tag + "AFSStart" + SEPARATOR;
		}

		if (abort_pd) {
			tag = tag + "AbortPD" + SEPARATOR;
		}

		if (vsan_ftt) {
			tag = tag + "FTT" + SEPARATOR;
		}

		if (vsan_ftt_level != null) {

			tag = tag + "FTTlevel" + VALUE_SEPARATOR + vsan_ftt_level + SEPARATOR;
		}

		// add vmPriority
		if (services.getVMPrioritizationUtils() != null) {

			if (services.getVMPrioritizationUtils().isVMPrioritizationEnabled()) {
				tag = tag + "vmPriority" + SEPARATOR;
			}
		}

		// add SNMPv1 / SNMPv3 / SNMPTrap information
		if (config.containsKey("SNMP", "SNMPv1_Enabled")) {
			boolean snmpv1 = config.getBoolean("SNMP", "SNMPv1_Enabled", false);
			if (snmpv1) {
				tag = tag + "SNMPv1" + SEPARATOR;
			}
		}

		if (config.containsKey("SNMP", "SNMPv3_Enabled")) {
			boolean snmpv3 = config.getBoolean("SNMP", "SNMPv3_Enabled", false);
			if (snmpv3) {
				tag = tag + "SNMPv3" + SEPARATOR;
			}
		}

		if (config.containsKey("SNMP", "TrapReceiver_1_Enabled")) {
			// Only the presence of the first trap receiver's key is checked, not its value.
			tag = tag + "SNMPTrap" + SEPARATOR;
		}
		// A lone separator means no tag was added, and that case is reported as an empty string.
		if (tag.equals(SEPARATOR)) {
			tag = "";
		}
		logger.info("feature tags:" + tag);

		return tag;
	}

	/**
	 * cancel(false) lets a check that is already running finish instead of interrupting it.
	 * Removing the listener stops further configuration reloads.
	 */
	@Override
	public void stop() {
		if (future != null) {
			future.cancel(false);
		}

		if (configListener != null) {
			config.removeEventListener(ConfigurationEvent.SET_PROPERTY, configListener);
		}
	}

	/**
	 * Data source, data consumer and event producer all resolve to this object; any other id
	 * throws.
	 */
	@Override
	public java.lang.Object getInterface(ObjectId iid) throws InvalidObjectIdException {
		java.lang.Object aComponent = null;
		if (iid == null) {
			throw new InvalidObjectIdException("ObjectId can't be null.");
		} else if (iid.equals(DataSource.kOid)) {
			aComponent = this;
		} else if (iid.equals(DataConsumer.kOid)) {
			aComponent = this;
		} else if (iid.equals(EventProducer.kOid)) {
			aComponent = this;
		} else {
			logger.trace("getInterface: bad interfac ID (anInterfaceID)");
			throw new InvalidObjectIdException("Interface Not Supported");
		}

		return aComponent;

	}

	public String getComponentName() {
		return kComponentName;
	}

	public ComponentID getComponentID() {
		return kComponentId;
	}

	public String getComponentVersion() {
		return kComponentVersion;
	}

	/**
	 * Read-only view of settings and results. It throws rather than returning an error while the
	 * component is not running.
	 */
	@Override
	public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
		if (oid == null) {
			throw new InvalidObjectIdException("ObjectId can't be null.");
		}
		GetResult data = new GetResult();

		// 2: started
		if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
			if (oid.equals(SoftwareUpdateGroup.AutoUpdateEnabled.getObjectId())) {
				data.setValue(updatesEnabled);

			} else if (oid.equals(SoftwareUpdateGroup.Proxy.getObjectId())) {
				// Proxy values come from static methods on the checker class, not from the checker
				// field, and a missing value reads as an empty string.
				String temp = SoftwareUpdateCheckerHTTPS.getHTTPSProxy();
				if (temp == null) {
					temp = "";
				}
				data.setValue(temp);

			} else if (oid.equals(SoftwareUpdateGroup.ProxyPort.getObjectId())) {
				Integer itemp = SoftwareUpdateCheckerHTTPS.getHTTPSProxyPort();
				String temp = "";

				if (itemp != null) {
					temp = itemp.toString();
				}

				data.setValue(temp);
			} else if (oid.equals(SoftwareUpdateGroup.IsUpdateAvailable.getObjectId())) {
				// Returns the same URL as UpdateURL; it stays null until a check has found an
				// update.
				data.setValue(updateURL);
			} else if (oid.equals(SoftwareUpdateGroup.UpdateVersion.getObjectId())) {
				data.setValue(updateVersion);
			} else if (oid.equals(SoftwareUpdateGroup.LastChecked.getObjectId())) {
				data.setValue(lastChecked);
			} else if (oid.equals(SoftwareUpdateGroup.UpdateURL.getObjectId())) {
				data.setValue(updateURL);
			} else if (oid.equals(SoftwareUpdateGroup.UpdateDescription.getObjectId())) {
				data.setValue(updateDes);
			} else if (oid.equals(SoftwareUpdateGroup.UpdateStatus.getObjectId())) {
				data.setValue(status);
			} else if (oid.equals(SoftwareUpdateGroup.CheckForUpdate.getObjectId())) {
				if (isJapanese()) {
					data.setError();
				} else {
					// Forces the enabled flag for this one check so a manual check works even when
					// automatic checks are off, then restores the flag. The returned value is the
					// code from doCheckForUpdate().
					Boolean backupUpdateEn = updatesEnabled;
					updatesEnabled = true;
					data.setValue(doCheckForUpdate());
					updatesEnabled = backupUpdateEn;
				}
			} else if (oid.equals(SoftwareUpdateGroup.UpdateInterval.getObjectId())) {
				data.setValue(updateInterval);
			} else {
				throw new InvalidObjectIdException("Unsupported operation.");
			}
		} else {

			throw new InvalidObjectIdException("Unsupported operation.");
		}

		return data;
	}

	/**
	 * Unlike get(oid), a stopped component yields an error result here instead of an exception.
	 */
	@Override
	public GetResult get(ObjectId anOid, int getType) throws InvalidObjectIdException, CommunicationException {

		GetResult aData = new GetResult();

		if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
			switch (getType) {
			case DataSourceGetType.kValue: {
				// current value
				aData = get(anOid);
			}
				break;
			// Reports every object as available without looking at the id.
			case DataSourceGetType.kAvailability: {
				// get availability for the object
				aData.setValue(Availability.AVAILABLE);
			}
				break;
			case DataSourceGetType.kAllowedValues: {
				aData = new GetResult();
				aData.setError();
			}
				break;
			case DataSourceGetType.kGetFormatter: {
				aData = new GetResult();
				aData.setError();
			}

				break;
			default: {
				logger.trace("Get:  bad ID or type");
				throw new InvalidObjectIdException();
			}
			}
		} else {
			logger.trace("Get:  event logger not initialized");
			aData.setError();
		}

		return aData;
	}

	/**
	 * Option-based reads are not supported and always throw.
	 */
	@Override
	public GetResult get(ObjectId anOid, Object anOpt)
			throws InvalidObjectIdException, CommunicationException, InvalidValueException {

		throw new InvalidObjectIdException("This component does not support this method.");
	}

	/**
	 * Only the enable flag and the proxy settings are writable. While isJapanese() is true, each
	 * of them reports success without changing anything.
	 */
	@Override
	public SetResult set(ObjectId oid, java.lang.Object value)
			throws InvalidValueException, InvalidObjectIdException, CommunicationException {
		if (oid == null) {
			throw new InvalidObjectIdException("ObjectId can't be null.");
		}
		SetResult data = new SetResult();
		if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
			if (oid.equals(SoftwareUpdateGroup.AutoUpdateEnabled.getObjectId())) {
				if (isJapanese()) {
					data.setSuccessful(true);
				} else {
					if (value instanceof Boolean) {
						Boolean temp = (Boolean) value;
						// Switching from disabled to enabled runs a check at once, before the new
						// value is stored and persisted.
						if (temp && !updatesEnabled) {
							updatesEnabled = true;
							doCheckForUpdate();
						}
						updatesEnabled = temp;
						// Persisting under the component's section also notifies the configuration
						// listener registered in start().
						config.setProperty(kComponentName, "enableUpdateCheck", updatesEnabled);
						data.setSuccessful(true);
					} else {
						data.setSuccessful(false);
					}
				}
			} else if (oid.equals(SoftwareUpdateGroup.Proxy.getObjectId())) {
				if (isJapanese()) {
					data.setSuccessful(true);
				} else {
					logger.debug("Setting Proxy");
					if (value == null) {
						// Null clears the proxy; non-String values are rejected with an
						// unsuccessful result.
						SoftwareUpdateCheckerHTTPS.setHTTPProxy(null);
						data.setSuccessful(true);
					} else if (value instanceof String) {
						SoftwareUpdateCheckerHTTPS.setHTTPProxy((String) value);
						data.setSuccessful(true);
					} else {
						data.setSuccessful(false);
					}
				}
			} else if (oid.equals(SoftwareUpdateGroup.ProxyPort.getObjectId())) {
				if (isJapanese()) {
					data.setSuccessful(true);
				} else {
					logger.debug("Setting Proxy Port");
					if (value == null) {
						SoftwareUpdateCheckerHTTPS.setHTTPProxyPort(null);
						data.setSuccessful(true);
					} else if (value instanceof String) {
						SoftwareUpdateCheckerHTTPS.setHTTPProxyPort((String) value);
						data.setSuccessful(true);
					} else {
						data.setSuccessful(false);
					}
				}
			} else {
				throw new InvalidObjectIdException("Unsupported operation.");
			}
		} else {
			throw new InvalidObjectIdException("Unsupported operation.");
		}

		return data;
	}

	/**
	 * Exposes only the software update group id, not its individual members.
	 */
	@Override
	public Enumeration<ObjectId> getSupportedOids() {
		Vector<ObjectId> oids = new Vector<ObjectId>();

		// Return all the oids contained in this object.
		oids.addElement(SoftwareUpdateGroup.getGroup());

		return oids.elements();
	}

	@Override
	public void setDataSource(IDataSource aDataSource) {
		theDataSource = aDataSource;
	}

	/**
	 * Reads all settings from the configuration manager. When a validator or parse step throws,
	 * the error is logged and the previous value of that field is kept; the interval is the
	 * exception, since it is already reset to 0 before parsing.
	 */
	private void loadConfiguration() {
		updatesEnabled = config.getBoolean(kComponentName, "enableUpdateCheck", Boolean.FALSE);

		URLValidator validator = new URLValidator(DEFAULT_UPDATE_URL);
		try {
			updateServerURL = config.getString(kComponentName, "updateServerURL", validator);

		} catch (IllegalArgumentException e) {

			logger.error(e);
		} catch (ConversionException e) {
			logger.error(e);

		}

		// A value ending in "s" is in seconds, otherwise in days: "30s" becomes 30,000 ms and "7"
		// becomes 604,800,000 ms.
		UpdateIntervalValidator intervalValidator = new UpdateIntervalValidator(DEFAULT_UPDATE_INTERVAL_STR);
		try {
			String interval = config.getString(kComponentName, "updateCheckInterval", intervalValidator);
			updateInterval = 0;

			// a trailing "s" means seconds, otherwise days
			if (interval.endsWith("s")) {
				// replace() strips every "s", not just the trailing one, before the number is
				// parsed.
				updateInterval = Integer.parseInt(interval.replace("s", ""));
				updateInterval = TimeUnit.MILLISECONDS.convert(updateInterval, TimeUnit.SECONDS);
			} else {

				updateInterval = Integer.parseInt(interval);
				updateInterval = TimeUnit.MILLISECONDS.convert(updateInterval, TimeUnit.DAYS);
			}

		} catch (IllegalArgumentException e) {
			logger.error(e);
		} catch (ConversionException e) {
			logger.error(e);
		}

		devBuild = config.getBoolean(kComponentName, "devBuild", Boolean.FALSE);

		skuName = config.getString(kComponentName, "skuSearchKeyword", DEFAULT_SKU_SEARCH_KEYWORD);

	}

	/**
	 * Resolves the component-level ids to this object and rejects any other id.
	 */
	public java.lang.Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException {
		java.lang.Object aComponent = null;
		if (oid == null) {
			throw new InvalidObjectIdException("ObjectId can't be null.");
		} else if (oid.equals(M11Component.kOid)) {
			aComponent = this;
		} else if (oid.equals(Component.kOid)) {
			aComponent = this;
		} else {
			logger.warn("Invalid Instance " + oid.toString());
			throw new InvalidObjectIdException();
		}
		return aComponent;
	}

	/**
	 * Duplicates are not filtered, so a consumer registered twice receives each event twice.
	 */
	@Override
	public void registerEventConsumer(IEventConsumer consumer) throws RegistrationException {
		theEventConsumers.addElement(consumer);
	}

	@Override
	public void unRegisterEventConsumer(IEventConsumer consumer) throws RegistrationException {
		// Removes only the first matching registration and throws if there is none.
		if (!theEventConsumers.removeElement(consumer)) {
			throw new RegistrationException(RegistrationException.kObjectIdNotRegistered);
		}
	}

	/**
	 * Events without an object id are dropped with a warning. Otherwise every consumer's update()
	 * is called synchronously on the caller's thread.
	 */
	public void postEvent(Event event) {
		if (event.getObjectId() == null) {
			logger.warn("Attempted to send a null event");
		} else {
			Enumeration<IEventConsumer> eventin = theEventConsumers.elements();
			logger.info("Sending " + event);
			while (eventin.hasMoreElements()) {
				IEventConsumer consumer = eventin.nextElement();
				consumer.update(event);
			}
		}

	}

	/**
	 * Returns 1 when checks are disabled, when no firmware revision is available, or when no new
	 * update was found; it returns 2, 3 or 4 when a new update is announced. Model and serial
	 * number are optional, but the firmware revision is required.
	 */
	protected int doCheckForUpdate() {
		logger.trace("doCheckForUpdate: started");
		int retval = 1;

		if (updatesEnabled && !isJapanese()) {
			// Reapplied on every run, so a server URL changed through a configuration reload takes
			// effect on the next check.
			checker.setServerURL(updateServerURL);
			boolean success = true;
			try {
				GetResult fw = theDataSource.get(Identification.FirmwareRevision.getObjectId());
				if (fw.getValue() instanceof String) {
					String cfw = (String) fw.getValue();
					checker.setUps_fw(cfw);
				} else if (fw.getValue() instanceof Vector<?>) {
					// For a vector of firmware revisions, only the first element is sent, and an
					// empty vector aborts the check.
					@SuppressWarnings("unchecked")
					Vector<String> fws = (Vector<String>) fw.getValue();
					if (fws.isEmpty()) {
						success = false;
					} else {
						checker.setUps_fw(fws.firstElement());
					}
				} else {
					// Any other value type sends the value's class name as the firmware string.
					checker.setUps_fw(fw.getValue().getClass().getName());
				}
			} catch (InvalidObjectIdException e) {
				logger.debug("Unable to load FW value");
				success = false;
			} catch (CommunicationException e) {
				logger.debug("Unable to load FW value");
				success = false;
			}

			// Leaves lastChecked unchanged and records status 5, so a failed firmware read can be
			// told apart from a checker result.
			if (success == false) {
				status = 5;
				return 1;
			} else {
				checker.setUniqueid(services.getProductVersion().getServerID());

				// A missing model or serial number is only logged and the check continues without
				// it.
				try {
					GetResult model = theDataSource.get(Identification.ModelName.getObjectId());
					if (model.getValue() instanceof String) {
						String cmodel = (String) model.getValue();
						checker.setUps_model(cmodel);
					} else {
						checker.setUps_model(model.getValue().getClass().getName());
					}
				} catch (InvalidObjectIdException e) {
					logger.debug("Unable to load Model value");
				} catch (CommunicationException e) {
					logger.debug("Unable to load Model value");
				}

				try {
					GetResult sno = theDataSource.get(Identification.SerialNumber.getObjectId());

					if (sno.getValue() instanceof String) {
						String csno = (String) sno.getValue();
						checker.setUps_serial_no(csno);
					} else {
						checker.setUps_serial_no(sno.getValue().getClass().getName());
					}

				} catch (InvalidObjectIdException e) {
					logger.debug("Unable to load serial no");
				} catch (CommunicationException e) {
					logger.debug("Unable to load serial No");
				}

				checker.setTags(getTags());

				// Set before the remote call, so it records the attempt even if the checker finds
				// nothing.
				lastChecked = new Date();
				if (checker.checkForUpdate()) {
					String url = checker.getUpdateURL();
					String desc = checker.getUpdateDesc();

					// Announces only when the URL or description differs from the stored one. A
					// repeated result with the same URL and description returns 1 and raises no
					// second event or trap.
					if ((url != null && !url.equals(updateURL)) || (desc != null && !desc.equals(updateDes))) {
						updateURL = url;
						updateDes = desc;
						updateVersion = checker.getUpdateVersion();
						Event softwareUpdateEvent = new UpdateAvailableEvent(updateVersion, updateURL, updateDes);

						// Falls back to toString() text when the formatter fails, so the error
						// entry and the trap always get some text.
						String eventText = softwareUpdateEvent.toString();
						try {
							eventText = softwareUpdateEvent.getFormatter().format(softwareUpdateEvent);
						} catch (FormatterException e) {
							logger.error("Unable to get text for update event.  Using toString", e);
						} catch (UnsupportedLocaleException e) {
							logger.error("Unable to get local for update event.  Using toString", e);
						}

						services.getApplicationErrorHandler().put(eventText);

						// The formatted text goes both to the application error handler and to a
						// trap, so the update is visible in both places.
						PcnsTrapGenerator trapGenerator = PcnsTrapGenerator.getInstance(theM11Storage, services);

						trapGenerator.startTrap(PcnsTrapGenerator.pcnsUpdateAvailableTrap, eventText, false, 0, 10, 3);

						// 4: URL and description, 2: URL only, 3: description only
						if (updateURL != null && updateDes != null) {
							// At least one of the URL and description is non-null to reach here,
							// so the three branches cover every case. For example, a URL with a
							// null description gives 2.
							retval = 4;
						} else if (updateDes == null) {
							retval = 2;
						} else {
							retval = 3;
						}
					} else {
						logger.debug("No new update Required");
					}
				}

				// Taken from the checker after every completed check, whether or not an update was
				// found.
				status = checker.getStatus();
			}
		}

		logger.trace("doCheckForUpdate: completed");

		return retval;
	}

	/**
	 * Checked on every call through the ServiceManager singleton rather than cached, so callers
	 * see the current answer each time.
	 */
	public static boolean isJapanese() {
		return ServiceManager.getInstance().getWebServerUtils().isJapanese();
	}
}
