/*
 * Holds the virtualization shutdown and startup settings as one serializable bean, with a public
 * constant for each default and for many upper or lower bounds. Each field declared with an
 * initializer starts at the matching default, so a newly constructed object already carries the
 * default configuration. Lombok generates the accessors for annotated fields, and the rest are
 * written by hand. Some hand-written accessor names differ from their field names. None of the
 * setters validate or clamp values, so a caller that needs the MIN/MAX limits must apply them
 * before storing. The only derived value is the legacy-plugin check, which reads pluginType.
 */
package com.meldevo.m11.components.webserver.model;

import com.meldevo.pcns.configservice.ConfigurationKeys;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

/**
 * Implements Serializable, so every non-transient field, including the migration host list, is
 * written when an instance is serialized; a field added here whose runtime value is not
 * serializable makes serialization fail with NotSerializableException.
 */
public class VMSettings implements Serializable {
	/**
	 * Fixed version stamp for Java serialization. Changing it makes previously serialized
	 * instances fail to deserialize with InvalidClassException. Adding fields without changing it
	 * keeps old data readable, but the new fields come back at Java's zero, false or null, not at
	 * the constants below, because field initializers do not run during deserialization.
	 */
	private static final long serialVersionUID = -3959338028501213563L;

	public static final boolean DEFAULT_DISABLE_HA=true;
	public static final int HVSTOPCLUSTER_DEFAULT_DURATION=120;
	public static final int VM_MIGRATION_DEFAULT_DURATION=120;
	/**
	 * Durations are counts of seconds, as the TimeUnit-based limits below show: 24*60*60*2
	 * evaluates to 172800, the same value as TimeUnit.HOURS.toSeconds(48), so both styles of
	 * two-day maximum agree and fit easily in an int.
	 */
	public static final int VM_MIGRATION_MAX_DURATION=24*60*60*2; // 2 days
	public static final int VM_SHUTDOWN_DEFAULT_DURATION=120;
	public static final int VM_SHUTDOWN_MAX_DURATION=24*60*60*2; // 2 days
	public static final int VM_STARTUP_DEFAULT_DURATION=120;
	public static final int VM_STARTUP_MAX_DURATION=24*60*60*2; // 2 days
	public static final int VCSA_SHUTDOWN_DEFAULT_DURATION=240;
	public static final int HOST_MAINTENANCE_DEFAULT_DURATION=180;
	public static final int HOST_SHUTDOWN_DEFAULT_DURATION=300;
	public static final int VSAN_SYNC_DEFAULT_DURATION=120;
	public static final int DEFAULT_VSAN_SYNC_RETRY_LIMIT=10;
	public static final int DEFAULT_VM_STARTUP_RESCAN_HBA_DURATION=15;
	public static final int HOST_MAINTENANCE_MAX_DURATION=24*60*60*2; // 2 days
	public static final int VM_STARTUP_DELAY=0;
	public static final int HOST_MAINTENANCE_DEFAULT_DELAY=240;
	public static final int DEFAULT_ENABLE_VCLS_DURATION=180;        // 3 minutes
	public static final int DEFAULT_DISABLE_HA_DELAY=20;
	public static final int DEFAULT_DISABLE_VCLS_DURATION=180;       // 3 minutes
	public static final int DEFAULT_ENABLE_HA_DELAY=20;
	/**
	 * toSeconds returns a long, so the cast narrows to int. 48 hours is 172800 seconds, far below
	 * Integer.MAX_VALUE, so nothing is truncated; a limit above roughly 596523 hours would
	 * overflow the cast.
	 */
	public static final int MAX_ENABLE_VCLS_DURATION = (int)TimeUnit.HOURS.toSeconds(48);
	public static final int MAX_DISABLE_HA_DELAY = (int)TimeUnit.HOURS.toSeconds(48);
	public static final int MAX_DISABLE_VCLS_DURATION = (int)TimeUnit.HOURS.toSeconds(48);
	public static final int MAX_ENABLE_HA_DELAY = (int)TimeUnit.HOURS.toSeconds(48);
	/**
	 * A two-hour limit, 7200 seconds, much tighter than the two-day maxima declared for most other
	 * durations.
	 */
	public static final int MAX_VSAN_CLUSTER_DURATION = (int)TimeUnit.HOURS.toSeconds(2);
	public static final int DEFAULT_FTT_LEVEL=1;
	public static final int MAX_FTT_LEVEL=3;
	public static final int DEFAULT_WITNESS_VM_STARTUP_DURATION=60;
	public static final int DEFAULT_API_WAIT_TASK_TIMEOUT=30;
	/**
	 * Zero lower bound; apart from the UVM, replication-command and CVM connect groups, the
	 * durations in this class declare no minimum of their own.
	 */
	public static final int MIN_DURATION = 0;
	public static final int OVC_SHUTDOWN_DEFAULT_DURATION=300;
	public static final int OVC_SHUTDOWN_MAX_DURATION=24*60*60*2; // 2 days
	public static final int OVC_STARTUP_DEFAULT_DURATION=480;
	public static final int OVC_STARTUP_MAX_DURATION=24*60*60*2; // 2 days
	public static final int CVM_SHUTDOWN_DEFAULT_DURATION=120;
	public static final int CVM_SHUTDOWN_MAX_DURATION=24*60*60*2; // 2 days
	public static final int CVM_STARTUP_DEFAULT_DURATION=300;
	public static final int CVM_STARTUP_MAX_DURATION=24*60*60*2; // 2 days
	public static final int AFS_SHUTDOWN_DEFAULT_DURATION=180;
	public static final int AFS_SHUTDOWN_MAX_DURATION=24*60*60*2; // 2 days
	public static final int AFS_STARTUP_DEFAULT_DURATION=300;
	public static final int AFS_STARTUP_MAX_DURATION=24*60*60*2; // 2 days
	public static final int ONGOING_REPLICATION_ABORT_DELAY_DEFAULT_DURATION=120;
	public static final int ONGOING_REPLICATION_ABORT_DELAY_MAX_DURATION=24*60*60*2; // 2 days
	public static final int CLUSTER_SHUTDOWN_DEFAULT_DURATION=180;
	public static final int CLUSTER_SHUTDOWN_MAX_DURATION=24*60*60*2; // 2 days
	public static final int CLUSTER_STARTUP_DEFAULT_DURATION=120;
	public static final int CLUSTER_STARTUP_MAX_DURATION=24*60*60*2; // 2 days
	/**
	 * Each of these groups declares a default, a minimum and a maximum, with the default inside
	 * the range; for power-off, 15 lies between 5 and 600.
	 */
	public static final int UVM_POWEROFF_DEFAULT_DURATION=15;
	public static final int UVM_POWEROFF_MIN_DURATION=5;
	public static final int UVM_POWEROFF_MAX_DURATION=600;
	public static final int UVM_FORCEOFF_DEFAULT_DURATION=15;
	public static final int UVM_FORCEOFF_MIN_DURATION=5;
	public static final int UVM_FORCEOFF_MAX_DURATION=600;
	public static final int ONGOING_REPLICATION_ABORT_COMMAND_DEFAULT_DURATION=10;
	public static final int ONGOING_REPLICATION_ABORT_COMMAND_MIN_DURATION=5;
	public static final int ONGOING_REPLICATION_ABORT_COMMAND_MAX_DURATION=600;
	public static final int CVM_CONNECT_DEFAULT_TIMEOUT=10;
	public static final int CVM_CONNECT_MIN_TIMEOUT=5;
	public static final int CVM_CONNECT_MAX_TIMEOUT=600;
	public static final int OVC_CONNECT_DEFAULT_TIMEOUT=10;
	public static final boolean METRO_AVAIL_RE_ENABLE_DEFAULT=true;
	public static final int VSAN_CLUSTER_PREPARE_DEFAULT_DURATION=120;
	public static final int VSAN_CLUSTER_RECOVERY_DEFAULT_DURATION=120;
	/**
	 * Declared as a boxed Integer, unlike its neighbours; assigning it to the int field
	 * vxRailShutdownDelay auto-unboxes it when an instance is constructed.
	 */
	public static final Integer VXRAIL_DEFAULT_CLUSTER_SHUTDOWN_DELAY=120;
	public static final int MAX_AUTOSTART_DELAY=24*60*60*2; // 2 days
	public static final int VXRAIL_MAX_SCHEDULED_START_DELAY=24*60*60*2; // 2 days
	/**
	 * SECONDS.convert(5, MINUTES) yields 300, five minutes expressed in seconds to match the unit
	 * of the other delays.
	 */
	public static final int VXRAIL_DEFAULT_SCHEDULED_START_DELAY=(int)TimeUnit.SECONDS.convert(5, TimeUnit.MINUTES); // 5 min
	public static final int DEFAULT_AUTOSTART_DELAY=0;
	public static final int VXRAIL_DEFAULT_CLUSTER_SHUTDOWN_DURATION=300;
	public static final int VXRAIL_DEFAULT_NETWORK_TIMEOUT=15;
	public static final int VXRAIL_MAX_NETWORK_TIMEOUT=24*60*60*2; // 2 days
	public static final int VXRAIL_DEFAULT_RETRY_INTERVAL=10;
	public static final int VXRAIL_MAX_RETRY_INTERVAL=24*60*60*2; // 2 days
	public static final int VXRAIL_DEFAULT_RETRY_LIMIT=3;
	public static final int VXRAIL_MAX_RETRY_LIMIT=24*60*60*2;

	/**
	 * These initial values apply only when the constructor runs; fields restored by
	 * deserialization take the stored values instead.
	 */
	private boolean hvStopClusterEnabled = false;
	private int hvStopClusterDuration = HVSTOPCLUSTER_DEFAULT_DURATION;
	/**
	 * The start duration reuses the stop-cluster default constant, so both begin at 120 seconds,
	 * and changing HVSTOPCLUSTER_DEFAULT_DURATION changes both.
	 */
	private int hvStartClusterDuration = HVSTOPCLUSTER_DEFAULT_DURATION;
	private boolean guestVMMigrationEnabled = false;
	private boolean guestVMMigrationTargetEnabled = false;
	/**
	 * Starts as an empty, mutable ArrayList, so a new instance has no target hosts but can accept
	 * additions through the list returned by the getter.
	 */
	private List<String> migrationTargetHosts = new ArrayList<>();
	private int guestVMMigrationDuration = VM_MIGRATION_DEFAULT_DURATION;
	/**
	 * Lombok builds accessor names from the exact field spelling, so this field gives
	 * isGuestVMVAppShutdownEnabled while the next one gives getGuestVMVappShutdownDuration with a
	 * lower-case p; renaming a field renames its accessors.
	 */
	@Getter @Setter
	private boolean guestVMVAppShutdownEnabled = true;
	@Getter @Setter
	private int guestVMVappShutdownDuration = VM_SHUTDOWN_DEFAULT_DURATION;
	@Getter @Setter
	private boolean guestVMVappStartupEnabled = false;
	@Getter @Setter
	private boolean vsanCluster = false;
	private boolean forcevAppShutdownEnabled = true;
	private int vCSAShutdownDuration = VCSA_SHUTDOWN_DEFAULT_DURATION;
	private boolean applySettingsToAllGroups = true;
	private boolean startupWaitForAllHostsOnline = true;
	private boolean vSpherepluginEnabled = false;
	private boolean hostMaintenanceEnabled = false;
	private int hostMaintenanceDuration = HOST_MAINTENANCE_DEFAULT_DURATION;
	private boolean hostShutdownEnabled = false;
	private int hostShutdownDuration = HOST_SHUTDOWN_DEFAULT_DURATION;
	/**
	 * All three startup delays default to VM_STARTUP_DELAY, which is zero, until a caller sets
	 * them.
	 */
	@Getter @Setter
	private int betweenVmStartupDelay = VM_STARTUP_DELAY;
	@Getter @Setter
	private int beforeVmStartupDelay = VM_STARTUP_DELAY;
	@Getter @Setter
	private int vmStartupDelayDuration = VM_STARTUP_DELAY;

	private boolean hostMaintModeDelayed = false;
	private boolean skipHostMaintModeEnabled = false;
	private int hostMaintenanceModeTimeout = HOST_MAINTENANCE_DEFAULT_DELAY;
	/**
	 * Compared with ConfigurationKeys.LEGACY_PLUGIN in isvSpherePluginEnabled. Storing null here
	 * makes that method throw NullPointerException, because equals is called on this field.
	 */
	private String pluginType = "";
	@Getter @Setter
	private boolean vCLSvMsPresent = false;
	@Getter @Setter
	private int disableVClsDelay = DEFAULT_DISABLE_VCLS_DURATION;
	@Getter @Setter
	private int enableVClsDelay = DEFAULT_ENABLE_VCLS_DURATION;

	@Getter @Setter
	private boolean disableHAMode = DEFAULT_DISABLE_HA;
	@Getter @Setter
	private int disableHADelay = DEFAULT_DISABLE_HA_DELAY;
	@Getter @Setter
	private int enableHADelay = DEFAULT_ENABLE_HA_DELAY;
	
	@Getter @Setter
	private boolean fttEnabled = false;
	/**
	 * Starts at DEFAULT_FTT_LEVEL, 1. MAX_FTT_LEVEL, 3, is declared above, but the generated
	 * setter accepts any int.
	 */
	@Getter @Setter
	private int fttLevel = DEFAULT_FTT_LEVEL;
	@Getter @Setter
	private boolean shutdownAllClusterVMsEnabled = true;
	@Getter @Setter
	private int vsanSyncTimeout = VSAN_SYNC_DEFAULT_DURATION;
	@Getter @Setter
	private int vsanPrepareDuration = VSAN_CLUSTER_PREPARE_DEFAULT_DURATION;
	@Getter @Setter
	private int vsanRecoveryDuration = VSAN_CLUSTER_RECOVERY_DEFAULT_DURATION;
	@Getter @Setter
	private int guestVMVappStartupDuration = VM_STARTUP_DEFAULT_DURATION;
	private int cvmShutdownDuration = CVM_SHUTDOWN_DEFAULT_DURATION;
	private boolean cvmStartupEnable = true;
	private int cvmStartupDuration = CVM_STARTUP_DEFAULT_DURATION;
	private boolean afsShutdownEnable = true;
	private int afsShutdownDuration = AFS_SHUTDOWN_DEFAULT_DURATION;
	private boolean afsStartupEnable = false;
	private int afsStartupDuration = AFS_STARTUP_DEFAULT_DURATION;
	private boolean ongoingReplicationAbortDelayEnable = true;
	private int ongoingReplicationAbortDelayDuration = ONGOING_REPLICATION_ABORT_DELAY_DEFAULT_DURATION;
	private int ongoingReplicationAbortCommandDuration = ONGOING_REPLICATION_ABORT_COMMAND_DEFAULT_DURATION;
	private boolean metroAvailDisabled = true;
	private boolean metroAvailReEnabled = METRO_AVAIL_RE_ENABLE_DEFAULT;
	private int clusterShutdownDuration = CLUSTER_SHUTDOWN_DEFAULT_DURATION;
	private int clusterStartupDuration = CLUSTER_STARTUP_DEFAULT_DURATION;
	private int uvmPoweroffDuration = UVM_POWEROFF_DEFAULT_DURATION;
	private int uvmForceoffDuration = UVM_FORCEOFF_DEFAULT_DURATION;
	private int cvmConnectTimeout = CVM_CONNECT_DEFAULT_TIMEOUT;
	/**
	 * Only getters are generated for these three fields, so nothing in this class changes them
	 * after construction. They keep their defaults of 300, true and 480 unless deserialization
	 * restores other values.
	 */
	@Getter
	private int ovcShutdownDuration = OVC_SHUTDOWN_DEFAULT_DURATION;
	@Getter
	private boolean ovcStartupEnable = true;
	@Getter
	private int ovcStartupDuration = OVC_STARTUP_DEFAULT_DURATION;
	private int ovcConnectTimeout = OVC_CONNECT_DEFAULT_TIMEOUT;
	@Getter @Setter
	private boolean pcnsOnVSAN = false;
	@Getter @Setter
	private int vxRailShutdownDuration = VXRAIL_DEFAULT_CLUSTER_SHUTDOWN_DURATION;
	@Getter @Setter
	private int vxRailShutdownDelay = VXRAIL_DEFAULT_CLUSTER_SHUTDOWN_DELAY;
	@Getter @Setter
	private int autostartDelay = DEFAULT_AUTOSTART_DELAY;
	@Getter @Setter
	private int vxRailRetryLimit = VXRAIL_DEFAULT_RETRY_LIMIT;
	@Getter @Setter
	private int vxRailNetworkTimeout = VXRAIL_DEFAULT_NETWORK_TIMEOUT;
	@Getter @Setter
	private int vxRailRetryInterval = 15;

	/**
	 * From here down the accessors are hand-written plain field reads and writes with no checks;
	 * for example, setUvmPoweroffDuration(1) stores 1 even though UVM_POWEROFF_MIN_DURATION is 5.
	 */
	public int getCvmConnectTimeout() {
		return cvmConnectTimeout;
	}

	public void setCvmConnectTimeout(int cvmConnectTimeout) {
		this.cvmConnectTimeout = cvmConnectTimeout;
	}

	public int getUvmPoweroffDuration() {
		return uvmPoweroffDuration;
	}
	public void setUvmPoweroffDuration(int uvmPoweroffDuration) {
		this.uvmPoweroffDuration = uvmPoweroffDuration;
	}
	public int getUvmForceoffDuration() {
		return uvmForceoffDuration;
	}
	public void setUvmForceoffDuration(int uvmForceoffDuration) {
		this.uvmForceoffDuration = uvmForceoffDuration;
	}
	public boolean isOngoingReplicationAbortDelayEnable() {
		return ongoingReplicationAbortDelayEnable;
	}
	public void setOngoingReplicationAbortDelayEnable(boolean ongoingReplicationAbortDelayEnable) {
		this.ongoingReplicationAbortDelayEnable = ongoingReplicationAbortDelayEnable;
	}
	public int getOngoingReplicationAbortDelayDuration() {
		return ongoingReplicationAbortDelayDuration;
	}
	public void setOngoingReplicationAbortDelayDuration(int ongoingReplicationAbortDelayDuration) {
		this.ongoingReplicationAbortDelayDuration = ongoingReplicationAbortDelayDuration;
	}
	public int getOngoingReplicationAbortCommandDuration() {
		return ongoingReplicationAbortCommandDuration;
	}
	public void setOngoingReplicationAbortCommandDuration(int ongoingReplicationAbortCommandDuration) {
		this.ongoingReplicationAbortCommandDuration = ongoingReplicationAbortCommandDuration;
	}
	public boolean isMetroAvailDisabled() {
		return metroAvailDisabled;
	}
	public void setMetroAvailDisabled(boolean metroAvailDisabled) {
		this.metroAvailDisabled = metroAvailDisabled;
	}
	public int getCvmShutdownDuration() {
		return cvmShutdownDuration;
	}
	public void setCvmShutdownDuration(int cvmShutdownDuration) {
		this.cvmShutdownDuration = cvmShutdownDuration;
	}
	public boolean isCvmStartupEnable() {
		return cvmStartupEnable;
	}
	public void setCvmStartupEnable(boolean cvmStartupEnable) {
		this.cvmStartupEnable = cvmStartupEnable;
	}
	public int getCvmStartupDuration() {
		return cvmStartupDuration;
	}
	public void setCvmStartupDuration(int cvmStartupDuration) {
		this.cvmStartupDuration = cvmStartupDuration;
	}
	public boolean isAfsShutdownEnable() {
		return afsShutdownEnable;
	}
	public void setAfsShutdownEnable(boolean afsShutdownEnable) {
		this.afsShutdownEnable = afsShutdownEnable;
	}
	public int getAfsShutdownDuration() {
		return afsShutdownDuration;
	}
	public void setAfsShutdownDuration(int afsShutdownDuration) {
		this.afsShutdownDuration = afsShutdownDuration;
	}
	public boolean isAfsStartupEnable() {
		return afsStartupEnable;
	}
	public void setAfsStartupEnable(boolean afsStartupEnable) {
		this.afsStartupEnable = afsStartupEnable;
	}
	public int getAfsStartupDuration() {
		return afsStartupDuration;
	}
	public void setAfsStartupDuration(int afsStartupDuration) {
		this.afsStartupDuration = afsStartupDuration;
	}
	public int getClusterShutdownDuration() {
		return clusterShutdownDuration;
	}
	public void setClusterShutdownDuration(int clusterShutdownDuration) {
		this.clusterShutdownDuration = clusterShutdownDuration;
	}
	public int getClusterStartupDuration() {
		return clusterStartupDuration;
	}
	public void setClusterStartupDuration(int clusterStartupDuration) {
		this.clusterStartupDuration = clusterStartupDuration;
	}
	/**
	 * The method names use an upper-case HV while the fields use hv. As a result, java.beans
	 * introspection reports properties such as HVStopClusterEnabled, following the method names
	 * rather than the fields.
	 */
	public boolean isHVStopClusterEnabled() {
		return hvStopClusterEnabled;
	}
	public void setHVStopClusterEnabled(boolean hvStopClusterEnabled) {
		this.hvStopClusterEnabled = hvStopClusterEnabled;
	}
	public int getHVStopClusterDuration() {
		return hvStopClusterDuration;
	}
	public void setHVStopClusterDuration(int hvStopClusterDuration) {
		this.hvStopClusterDuration = hvStopClusterDuration;
	}
	public int getHVStartClusterDuration() {
		return hvStartClusterDuration;
	}
	public void setHVStartClusterDuration(int hvStartClusterDuration) {
		this.hvStartClusterDuration = hvStartClusterDuration;
	}
	public boolean isGuestVMMigrationEnabled() {
		return guestVMMigrationEnabled;
	}
	public void setGuestVMMigrationEnabled(boolean guestVMMigrationEnabled) {
		this.guestVMMigrationEnabled = guestVMMigrationEnabled;
	}
	public boolean isGuestVMMigrationTargetEnabled() {
		return guestVMMigrationTargetEnabled;
	}
	public void setGuestVMMigrationTargetEnabled(boolean guestVMMigrationTargetEnabled) {
		this.guestVMMigrationTargetEnabled = guestVMMigrationTargetEnabled;
	}
	/**
	 * Returns the live list, not a copy, so callers that add or remove hosts modify this settings
	 * object directly.
	 */
	public List<String> getMigrationTargetHosts() {
		return migrationTargetHosts;
	}
	/**
	 * Stores the reference as given, without copying or a null check; a later
	 * getMigrationTargetHosts call returns exactly this list, or null if null was passed.
	 */
	public void setMigrationTargetHosts(List<String> migrationTargetHosts) {
		this.migrationTargetHosts = migrationTargetHosts;
	}
	public int getGuestVMMigrationDuration() {
		return guestVMMigrationDuration;
	}
	public void setGuestVMMigrationDuration(int guestVMMigrationDuration) {
		this.guestVMMigrationDuration = guestVMMigrationDuration;
	}
	
	public boolean isForcevAppShutdownEnabled() {
		return forcevAppShutdownEnabled;
	}
	public void setForcevAppShutdownEnabled(boolean forcevAppShutdownEnabled) {
		this.forcevAppShutdownEnabled = forcevAppShutdownEnabled;
	}
	public int getvCSAShutdownDuration() {
		return vCSAShutdownDuration;
	}
	public void setvCSAShutdownDuration(int vCSAShutdownDuration) {
		this.vCSAShutdownDuration = vCSAShutdownDuration;
	}
	public boolean isApplySettingsToAllGroups() {
		return applySettingsToAllGroups;
	}
	public void setApplySettingsToAllGroups(boolean applySettingsToAllGroups) {
		this.applySettingsToAllGroups = applySettingsToAllGroups;
	}	
	
	public boolean isStartupWaitForAllHostsOnline() {
		return startupWaitForAllHostsOnline;
	}
	public void setStartupWaitForAllHostsOnline(boolean startupWaitForAllHostsOnline) {
		this.startupWaitForAllHostsOnline = startupWaitForAllHostsOnline;
	}
	public String getPluginType() {
		return pluginType;
	}
	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}

	/**
	 * Reports the stored vSpherepluginEnabled flag. It is independent of isvSpherePluginEnabled
	 * below, which looks only at pluginType, so the two can disagree.
	 */
	public boolean isPluginEnabled() {
		return vSpherepluginEnabled;
	}
	public void setPluginEnabled(boolean vSpherepluginEnabled) {
		this.vSpherepluginEnabled = vSpherepluginEnabled;
	}

	/**
	 * True only when pluginType equals ConfigurationKeys.LEGACY_PLUGIN; a null pluginType raises
	 * NullPointerException here instead of returning false.
	 */
	public boolean isvSpherePluginEnabled() {
		return pluginType.equals(ConfigurationKeys.LEGACY_PLUGIN);
	}

	/**
	 * This boolean getter uses the get prefix rather than is; java.beans introspection accepts
	 * either for a boolean return, so the property is still hostMaintenanceEnabled.
	 */
	public boolean getHostMaintenanceEnabled() {
		return hostMaintenanceEnabled;
	}
	public void setHostMaintenanceEnabled(boolean hostMaintenanceEnabled) {
		this.hostMaintenanceEnabled = hostMaintenanceEnabled;
	}
	public int getHostMaintenanceDuration() {
		return hostMaintenanceDuration;
	}
	public void setHostMaintenanceDuration(int hostMaintenanceDuration) {
		this.hostMaintenanceDuration = hostMaintenanceDuration;
	}

	public boolean getHostShutdownEnabled() {
		return hostShutdownEnabled;
	}
	public int getHostShutdownDuration() {
		return hostShutdownDuration;
	}
	public void setHostShutdownDuration(int hostShutdownDuration) {
		this.hostShutdownDuration = hostShutdownDuration;
	}
	public void setHostShutdownEnabled(boolean hostShutdownEnabled) {
		this.hostShutdownEnabled = hostShutdownEnabled;
	}

	/**
	 * The accessor names say HostMaintenanceMode while the field is hostMaintModeDelayed; the
	 * property name seen by bean tools comes from the method names.
	 */
	public boolean isHostMaintenanceModeDelayed() {
		return hostMaintModeDelayed;
	}
	public void setHostMaintenanceModeDelayed(boolean hostMaintModeDelayed) {
		this.hostMaintModeDelayed = hostMaintModeDelayed;
	}
	/**
	 * The method names drop the Host part of skipHostMaintModeEnabled, so the bean property is
	 * skipMaintenanceModeEnabled rather than the field name.
	 */
	public boolean isSkipMaintenanceModeEnabled() {
		return skipHostMaintModeEnabled;
	}
	public void setSkipMaintenanceModeEnabled(boolean skipHostMaintModeEnabled) {
		this.skipHostMaintModeEnabled = skipHostMaintModeEnabled;
	}
	/**
	 * Defaults to HOST_MAINTENANCE_DEFAULT_DELAY, 240. This is a different constant from the
	 * 180-second HOST_MAINTENANCE_DEFAULT_DURATION that hostMaintenanceDuration starts from.
	 */
	public int getHostMaintenanceModeTimeout() {
		return hostMaintenanceModeTimeout;
	}

	public void setHostMaintenanceModeTimeout(int hostMaintenanceModeTimeout) {
		this.hostMaintenanceModeTimeout = hostMaintenanceModeTimeout;
	}
	/**
	 * Defaults to METRO_AVAIL_RE_ENABLE_DEFAULT, true, and is stored separately from
	 * metroAvailDisabled, which also starts true; nothing in this class ties the two flags
	 * together.
	 */
	public boolean isMetroAvailReEnabled() {
		return metroAvailReEnabled;
	}
	public void setMetroAvailReEnabled(boolean metroAvailReEnabled) {
		this.metroAvailReEnabled = metroAvailReEnabled;
	}
}
