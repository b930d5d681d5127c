/*
 * Decides whether the battery's remaining runtime can cover the whole configured shutdown
 * sequence, and raises the power source's shutdown delay to fit that sequence. runtime_exceeded
 * drives the work: it reads the remaining runtime from the data source and subtracts a fixed
 * margin. It then sums second-based durations from the OS shutdown settings, the SSH actions, the
 * cluster platform and the VM settings, and compares the sum with that runtime and then with the
 * low-battery runtime. It then calls increaseShutdownDelay, which rounds the sum up to minutes,
 * keeps it in the totalShutdownDuration field and writes it back if it is larger than the current
 * delay. setDataSource must be called before runtime_exceeded or get_shutdown_delay, because the
 * data source is only assigned there.
 */
package com.meldevo.m11.components.runtimeverifier;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareESXiHostType;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.SSHActionConfigurator;
import com.meldevo.pcns.util.TimeUtils;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Verifies if the battery runtime remaining is enough for the shutdown sequence. */
public class Verifier implements IDataConsumer {

	private static final Logger logger = LogManager.getLogger(Verifier.class);

	/**
	 * Safety margin in minutes for the gap between the powerFail and softwareShutdown traps.
	 * runtime_exceeded converts it to 120 seconds and subtracts it from both the remaining runtime
	 * and the low-battery runtime.
	 */
	private static final int TRAP_PROPAGATION_DELAY = 2;
	/**
	 * Factor that turns the LowBatteryRuntime value from minutes into seconds, so it can be
	 * compared with the second-based shutdown total.
	 */
	private static final int kMinutesToSecondsConversion = 60;
	/**
	 * Rounded total from the latest increaseShutdownDelay call. It stays null until a call gets
	 * past the read of PowerSourceShutdownDelay, because the assignment follows that read. The
	 * local variable of the same name in runtime_exceeded holds the unrounded seconds instead.
	 */
	@Getter
	private Integer totalShutdownDuration = null;

	/**
	 * Assigned only through setDataSource; every data source read and write in this class goes
	 * through it.
	 */
	private IDataSource theDataSource;
	private SSHActionConfigurator sshActionHelper;
	private ServiceManager services;
	
	public Verifier(@NonNull SSHActionConfigurator sshActionHelper, @NonNull ServiceManager sm) {
		services = sm;
		this.sshActionHelper = sshActionHelper;
	}

	@Override
	public void setDataSource(IDataSource theDataSource) {
		this.theDataSource = theDataSource;
	}

	/**
	 * Seconds the OS shutdown needs. The command file delay and duration count only when the
	 * command file is enabled, while the OS shutdown delay and command duration always count, and
	 * missing keys count as 0. Example: file enabled with duration 30 and delay 10, shutdownDelay
	 * 60 and shutdownCommandDuration 120 gives 220.
	 */
	public int getTotalOSShutdownTime() {
		int result = 0;
		logger.debug("getTotalOSShutdownTime() - start");

		// Add the command file delay and duration
		if (services.getConfigurationManager().isEnabled("Shutdown", "shutdownCommandFileEnabled")) {
			int shutdownCommandFileDuration = services.getConfigurationManager().getInt("Shutdown",
					"shutdownCommandFileDuration", 0);
			logger.debug("getTotalOSShutdownTime() - shutdownCommandFileDuration: {}", shutdownCommandFileDuration);
			result += shutdownCommandFileDuration;

			int shutdownCommandFileDelay = services.getConfigurationManager().getInt("Shutdown",
					"shutdownCommandFileDelay", 0);
			logger.debug("getTotalOSShutdownTime() - shutdownCommandFileDelay: {}", shutdownCommandFileDelay);
			result += shutdownCommandFileDelay;
		}

		// Add the OS shutdown delay and duration
		int shutdownDelay = services.getConfigurationManager().getInt("Shutdown", "shutdownDelay", 0);
		logger.debug("getTotalOSShutdownTime() - shutdownDelay: {}", shutdownDelay);
		result += shutdownDelay;

		int shutdownCommandDuration = services.getConfigurationManager().getInt("Shutdown", "shutdownCommandDuration",
				0);
		logger.debug("getTotalOSShutdownTime() - shutdownCommandDuration: {}", shutdownCommandDuration);
		result += shutdownCommandDuration;

		logger.debug("getTotalOSShutdownTime() - end, result: {}", result);
		return result;
	}

	/**
	 * Adds up the runtime of every enabled SSH action whose trigger is not ON_STARTUP. Disabled
	 * actions and startup actions add nothing, so an empty list gives 0.
	 */
	private int getSSHActionShutdownTime() {
		logger.debug("getSSHActionShutdownTime() - start");
		List<SSHSettings> SSHActionConfiguration = sshActionHelper.readAll(false);
		int result = 0;

		for (SSHSettings settings : SSHActionConfiguration) {
			// Do not count actions triggered on startup
			if (settings.getTrigger() != SSHActionTrigger.ON_STARTUP && settings.isEnabled()) {
				// Each counted action also adds a fixed 10 seconds, so two actions with runtimes
				// 30 and 45 give 95.
				result += settings.getRuntime() + 10;
			}
		}

		logger.debug("getSSHActionShutdownTime() - end, result: {}", result);
		return result;
	}

	/**
	 * Picks one platform's cluster duration. The Nutanix (AHV or ESXi), HyperFlex, SimpliVity and
	 * VxRail branches return at once, so the vSAN prepare time below is added only for Hyper-V or
	 * when no listed platform matches.
	 */
	private int getClusterShutdownTime() {
		int result = 0;
		logger.debug("getClusterShutdownTime() - start");

		if (services.getVirtualConfigurationManager().isNutanixAHV()
				|| services.getVirtualConfigurationManager().isNutanixESXi()) {
			return getNutanixClusterShutdownTime();
		} else if (services.getVirtualConfigurationManager().isHyperflex()) {
			return getHyperflexClusterShutdownTime();
		} else if (services.getVirtualConfigurationManager().isSimplivity()) {
			return getSimplivityClusterShutdownTime();
		} else if (services.getVirtualConfigurationManager().isVxRail()) {
			return getVxRailClusterShutdownTime();
		} else if (services.getVirtualConfigurationManager().isHyperV()) {
			logger.debug("getClusterShutdownTime() - Hyper-V");
			VMSettings hypervSettings = services.getWebServerUtils().readHypervVMSettingsFromConfig();
			result += RuntimeVerifierUtils.getHyperVStopClusterDurations(hypervSettings);
		}

		// Only the presence of the vsan_prepare key is checked, not its value.
		if (services.getConfigurationManager().containsKey("HostConfigSettings","vsan_prepare")) {
			logger.debug("getClusterShutdownTime() - Hyper-V");
			result += getVsanClusterPrepareDuration();
		}

		logger.debug("getClusterShutdownTime() - end, result: {}", result);
		return result;
	}

	/**
	 * Always adds the CVM shutdown, CVM startup and cluster shutdown durations. The AFS shutdown
	 * and replication-abort delay are added only when their flags are enabled.
	 */
	private int getNutanixClusterShutdownTime() {
		logger.debug("getNutanixClusterShutdownTime() - start");
		VMSettings vmSettings = services.getWebServerUtils().readVMSettingsFromConfig(null);
		int result = 0;

		// CVM shutdown duration
		int cvmShutdownDuration = vmSettings.getCvmShutdownDuration();
		logger.debug("getNutanixClusterShutdownTime() - cvmShutdownDuration: {}", cvmShutdownDuration);
		result += cvmShutdownDuration;

		// CVM startup duration
		int cvmStartupDuration = vmSettings.getCvmStartupDuration();
		logger.debug("getNutanixClusterShutdownTime() - cvmStartupDuration: {}", cvmStartupDuration);
		result += cvmStartupDuration;

		// Cluster duration
		int clusterShutdownDuration = vmSettings.getClusterShutdownDuration();
		logger.debug("getNutanixClusterShutdownTime() - clusterShutdownDuration: {}", clusterShutdownDuration);
		result += clusterShutdownDuration;

		// afs shutdown
		if (vmSettings.isAfsShutdownEnable()) {
			int afsShutdownDuration = vmSettings.getAfsShutdownDuration();
			logger.debug("getNutanixClusterShutdownTime() - afsShutdownDuration: {}", afsShutdownDuration);
			result += afsShutdownDuration;
		}

		// ongoingReplicationAbort
		if (vmSettings.isOngoingReplicationAbortDelayEnable()) {
			int ongoingReplicationAbortDelayDuration = vmSettings.getOngoingReplicationAbortDelayDuration();
			logger.debug("getNutanixClusterShutdownTime() - ongoingReplicationAbortDelayDuration: {}",
					ongoingReplicationAbortDelayDuration);
			result += ongoingReplicationAbortDelayDuration;
		}

		logger.debug("getNutanixClusterShutdownTime() - end, result: {}", result);
		return result;
	}

	/**
	 * SimpliVity cluster time is the OVC shutdown duration plus the OVC startup duration.
	 */
	private int getSimplivityClusterShutdownTime() {
		logger.debug("getSimplivityClusterShutdownTime() - start");
		VMSettings vmSettings = services.getWebServerUtils().readVMSettingsFromConfig(null);
		int result = 0;

		// OVC shutdown duration
		int OvcShutdownDuration = vmSettings.getOvcShutdownDuration();
		logger.debug("getSimplivityClusterShutdownTime() - OvcShutdownDuration: {}", OvcShutdownDuration);
		result += OvcShutdownDuration;

		// OVC startup duration
		int OvcStartupDuration = vmSettings.getOvcStartupDuration();
		logger.debug("getSimplivityClusterShutdownTime() - OvcStartupDuration: {}", OvcStartupDuration);
		result += OvcStartupDuration;

		logger.debug("getSimplivityClusterShutdownTime() - end, result: {}", result);
		return result;
	}

	/**
	 * Same three CVM and cluster durations as the Nutanix case, but without the optional AFS and
	 * replication terms.
	 */
	private int getHyperflexClusterShutdownTime() {
		logger.debug("getHyperflexClusterShutdownTime() - start");
		VMSettings vmSettings = services.getWebServerUtils().readVMSettingsFromConfig(null);
		int result = 0;

		// CVM shutdown duration
		int cvmShutdownDuration = vmSettings.getCvmShutdownDuration();
		logger.debug("getHyperflexClusterShutdownTime() - cvmShutdownDuration: {}", cvmShutdownDuration);
		result += cvmShutdownDuration;

		// CVM startup duration
		int cvmStartupDuration = vmSettings.getCvmStartupDuration();
		logger.debug("getHyperflexClusterShutdownTime() - cvmStartupDuration: {}", cvmStartupDuration);
		result += cvmStartupDuration;

		// Cluster duration
		int clusterShutdownDuration = vmSettings.getClusterShutdownDuration();
		logger.debug("getHyperflexClusterShutdownTime() - clusterShutdownDuration: {}", clusterShutdownDuration);
		result += clusterShutdownDuration;

		logger.debug("getHyperflexClusterShutdownTime() - end, result: {}", result);
		return result;
	}

	/**
	 * VxRail cluster time is the configured shutdown duration plus the configured shutdown delay.
	 */
	private int getVxRailClusterShutdownTime() {
		logger.debug("getVxRailClusterShutdownTime() - start");
		VMSettings vmSettings = services.getWebServerUtils().readVMSettingsFromConfig(null);
		int result = 0;

		//Vxrail cluster shutdown duration
		int vxRailShutdownDuration = vmSettings.getVxRailShutdownDuration();
		logger.debug("getVxRailClusterShutdownTime() - vxRailShutdownDuration: {}", vxRailShutdownDuration);
		result += vxRailShutdownDuration;

		//Vxrail cluster delay
		int vxRailShutdownDelay = vmSettings.getVxRailShutdownDelay();
		logger.debug("getVxRailClusterShutdownTime() - vxRailShutdownDelay: {}", vxRailShutdownDelay);
		result += vxRailShutdownDelay;

		logger.debug("getVxRailClusterShutdownTime() - end, result: {}", result);
		return result;
	}

	/**
	 * Reads only the vSAN prepare duration from the VM settings. It is reached only when the
	 * vsan_prepare key exists.
	 */
	private int getVsanClusterPrepareDuration() {
		logger.debug("getVsanClusterPrepareDuration() - start");
		VMSettings vmSettings = services.getWebServerUtils().readVMSettingsFromConfig(null);
		int result = 0;

		//Vsan cluster prepare duration
		int vsanPrepareDuration = vmSettings.getVsanPrepareDuration();
		logger.debug("getVsanClusterPrepareDuration() - vsanPrepareDuration: {}", vsanPrepareDuration);
		result += vsanPrepareDuration;

		logger.debug("getVsanClusterPrepareDuration() - end, result: {}", result);
		return result;
	}

	/**
	 * VM-level time counts only for a managed host or Nutanix AHV, or for Hyper-V; any other setup
	 * returns 0. Hyper-V reads its own settings, and the others read the general VM settings.
	 */
	private int getTotalVMSettingsShutdownTime() {
		int result = 0;
		logger.debug("getTotalVMSettingsShutdownTime() - start");

		boolean isManagedHostOrNutanix = services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV();
		boolean isHyperv = services.getVirtualConfigurationManager().isHyperV();
		boolean isVxRail = services.getVirtualConfigurationManager().isVxRail();

		if (isManagedHostOrNutanix || isHyperv) {

			VMSettings vmSettings;
			if (isHyperv) {
				vmSettings = services.getWebServerUtils().readHypervVMSettingsFromConfig();

			} else {
				vmSettings = services.getWebServerUtils().readVMSettingsFromConfig(null);
			}

			// guest migration
			if (vmSettings.isGuestVMMigrationEnabled()) {
				logger.debug("getTotalVMSettingsShutdownTime() - guestVMMigrationDuration: {}",
						vmSettings.getGuestVMMigrationDuration());
				result += vmSettings.getGuestVMMigrationDuration();
			}

			// Adds the guest shutdown duration whatever the enable flag says. When the flag is
			// also set, the next block adds the same duration once more.
			if (services.getVirtualConfigurationManager().isNutanixAHV()) {
				// Nutanix AHV always counts the guest VM shutdown duration
				logger.debug("getTotalVMSettingsShutdownTime() - guestVMShutdownDuration: {}",
						vmSettings.getGuestVMVappShutdownDuration());
				result += vmSettings.getGuestVMVappShutdownDuration();
			}
			// guest shutdown
			if (vmSettings.isGuestVMVAppShutdownEnabled()) {
				logger.debug("getTotalVMSettingsShutdownTime() - guestVMShutdownDuration: {}",
						vmSettings.getGuestVMVappShutdownDuration());
				result += vmSettings.getGuestVMVappShutdownDuration();
			}

			// guest startup
			if (vmSettings.isGuestVMVappStartupEnabled()) {
				logger.debug("getTotalVMSettingsShutdownTime() - guestVMStartupDuration: {} BeforeVmStartupDelay: {}  betweenVmStartupDelay: {}",
						vmSettings.getGuestVMVappStartupDuration(),vmSettings.getBeforeVmStartupDelay(),vmSettings.getBetweenVmStartupDelay());
				result += vmSettings.getGuestVMVappStartupDuration() + vmSettings.getBeforeVmStartupDelay()
						+ vmSettings.getBetweenVmStartupDelay();
			}

			// VCSA
			if (!isHyperv && services.getConfigurationManager().containsKey("HostDetails", "is_VCSA")
					&& services.getConfigurationManager().getBoolean("HostDetails", "is_VCSA")) {
				// Skip a VCSA running on a VxRail vSAN host
				if (!isVxRail || !services.getVxRailUtils().isVcsaOnVxRailVsanHost()) {
					// VCSA shutdown time is added only if all of these hold: the setup is not
					// Hyper-V, is_VCSA exists and is true, the VCSA does not sit on a VxRail vSAN
					// host, and the VCSA VM is not in a prioritization group.
					if (!services.getHostSystemUtils().isVCSAVMInPrioritizationGroup()) {
					logger.debug("getTotalVMSettingsShutdownTime() - VCSAShutdownDuration: {}",
							vmSettings.getvCSAShutdownDuration());
					result += vmSettings.getvCSAShutdownDuration();
					}
				}
			}

			// host maintenance
			if (vmSettings.getHostMaintenanceEnabled()) {
				logger.debug("getTotalVMSettingsShutdownTime() - HostMaintenanceDuration: {}",
						vmSettings.getHostMaintenanceDuration());
				result += vmSettings.getHostMaintenanceDuration();
			}

			// Host shutdown
			if (vmSettings.getHostShutdownEnabled()) {
				logger.debug("getTotalVMSettingsShutdownTime() - HostShutdownDuration: {}",
						vmSettings.getHostShutdownDuration());
				result += vmSettings.getHostShutdownDuration();
			}

			// Managed ESXi adds the host-level waits below, computed over the host list that still
			// carries its vSAN tags.
			if (services.getVirtualConfigurationManager().isManagedESXi()) {
				List<String> hostIps = services.getVirtualConfigurationManager()
						.parseHostListParameterWithVsanTags("HostConfigSettings");

				// The vSAN sync timeout is not counted for VxRail
				if (!isVxRail) {
					// The vSAN sync timeout is derived from the VM settings and the host list.
					int vSanSyncTimeout = new RuntimeVerifierUtils(services).getVsanSyncTimeout(vmSettings, hostIps);
					logger.debug("getTotalVMSettingsShutdownTime() - vSanSyncTimeout: {}", vSanSyncTimeout);
					result += vSanSyncTimeout;
				}
				// For VxRail with the VCSA not on a vSAN host, the tags are stripped and hosts
				// whose type check returns VSAN are dropped. The filtered list replaces hostIps
				// for the maintenance-mode timeout.
				if (services.getVirtualConfigurationManager().isVxRail() && !services.getVxRailUtils().isVcsaOnVxRailVsanHost()) {
					//remove Vsan tag hosts from host list as no prepare task is done on these hosts
					List<String> vsanHostsToRemove = services.getVsanUtils()
							.removeVsanTagsFromHostlist(hostIps);

					VsanUtils vsanUtils = services.getVsanUtils();
					HostSystemUtils hostSystemUtils = services.getHostSystemUtils();

					hostIps = vsanHostsToRemove.stream()
							.filter(hostIp -> !VMWareESXiHostType.VSAN
									.equals(vsanUtils.checkHostType(hostSystemUtils.getHostSystem(hostIp))))
							.collect(Collectors.toList());
				}

				// The maintenance-mode timeout uses hostIps as it stands at this point, filtered
				// or not.
				int delayMaintenanceModeTimeout = RuntimeVerifierUtils.getDelayMaintenanceModeTimeout(vmSettings,
						hostIps);
				logger.debug("getTotalVMSettingsShutdownTime() - DelayMaintenanceModeTimeout: {}",
						delayMaintenanceModeTimeout);
				result += delayMaintenanceModeTimeout;
				// The vCLS disable delay counts only when vCLS was detected on the cluster, and
				// the HA disable delay only when HA is disabled on shutdown.
				if(services.getVirtualConfigurationManager().hasVCLSBeenDetectedOnCluster()) {
					result += services.getVirtualConfigurationManager().getDisableVClsDelay();
				}
				if(services.getVirtualConfigurationManager().getDisableHAOnShutdown()) {
					result += services.getVirtualConfigurationManager().getDisableHADelay();
				}
			}
		}
		logger.debug("getTotalVMSettingsShutdownTime() - end, result: {}", result);
		return result;
	}

	/**
	 * Retrieves the shutdown delay configured for the power failed trigger.
	 * 
	 * @return The shutdown delay in seconds.
	 * @throws InvalidObjectIdException
	 * @throws CommunicationException
	 */
	public int get_shutdown_delay() throws InvalidObjectIdException, CommunicationException {
		logger.debug("get_shutdown_delay() - start");

		int result = 0;

		// ShutdownTriggers is a vector of VariableBinding entries. The first entry whose object id
		// matches PowerFailed supplies the delay; if none matches, the result stays 0.
		Vector<Object> shutdownTriggers = (Vector<Object>) theDataSource.get(ShutdownGroup.ShutdownTriggers.getObjectId())
				.getValue();

		for (Enumeration<Object> e = shutdownTriggers.elements(); e.hasMoreElements();) {
			VariableBinding aVB = (VariableBinding) e.nextElement();
			if (aVB.getObjectId().equals(UtilityLineStatus.PowerFailed.getObjectId())) {
				result = (int) aVB.getValue();
				break;
			}
		}

		logger.debug("get_shutdown_delay() - end, result: {}", result);
		return result;
	}

	/**
	 * Verifies if the current battery runtime is not enough to complete the
	 * shutdown sequence. The shutdown duration is verified twice: once with the
	 * current battery runtime and, if that is enough, once with the low battery
	 * duration. The power source's shutdown delay is increased if needed.
	 * 
	 * @return true if the runtime is not enough for the shutdown sequence.
	 * @throws InvalidObjectIdException
	 * @throws CommunicationException
	 */
	public boolean runtime_exceeded() throws InvalidObjectIdException, CommunicationException {

		boolean runtime_is_not_enough = false;
		// Remaining runtime is read in minutes and turned into seconds. For example, 15 minutes
		// becomes 900, which drops to 780 after the 120-second margin.
		logger.debug("runtime_exceeded() - start");

		// Get the remaining battery time
		long remainingBatteryTime = ((int) theDataSource.get(Battery.RuntimeRemaining.getObjectId()).getValue());
		// Convert minutes to seconds
		remainingBatteryTime = TimeUnit.SECONDS.convert(remainingBatteryTime, TimeUnit.MINUTES);
		logger.debug("runtime_exceeded() - Battery.RuntimeRemaining: {} seconds", remainingBatteryTime);
		// Prepare a 2-minute safety net for the delay between powerFail and
		// softwareShutdown traps to propagate
		remainingBatteryTime -= TimeUnit.SECONDS.convert(TRAP_PROPAGATION_DELAY, TimeUnit.MINUTES);

		// The total is computed once and reused for both checks and for increaseShutdownDelay.
		int totalShutdownDuration = getTotalOSShutdownTime() + getSSHActionShutdownTime() + getClusterShutdownTime()
				+ getTotalVMSettingsShutdownTime();
		logger.debug("runtime_exceeded() - total shutdown time: {}", totalShutdownDuration);
		int shutdownDelay = get_shutdown_delay();
		logger.debug("runtime_exceeded() - delay_before_shutdown_begins: {}", shutdownDelay);

		logger.debug("runtime_exceeded() - runtime available: {}, runtime required: {}", remainingBatteryTime,
				totalShutdownDuration + shutdownDelay);
		// Example: total 500 plus power-failed delay 300 needs 800, which exceeds 780, so the
		// runtime is not enough.
		if (remainingBatteryTime < totalShutdownDuration + shutdownDelay) {
			runtime_is_not_enough = true;
		}

		// The low-battery check runs only when the first check passes. It compares the total
		// without the power-failed delay. Example: LowBatteryRuntime 10 gives 600, minus 120 is
		// 480, which is below 500, so the runtime is not enough.
		if (!runtime_is_not_enough) {
			// The runtime is fine, now check against the low-battery runtime/duration
			int lowBatteryRuntimeDuration = kMinutesToSecondsConversion * (int) theDataSource
					.get(Configuration.LowBatteryRuntime.getObjectId()).getValue();
			logger.debug("runtime_exceeded() - low battery duration: {}", lowBatteryRuntimeDuration);
			// Prepare a 2-minute safety net for the delay between powerFail and
			// softwareShutdown traps to propagate
			lowBatteryRuntimeDuration -= TimeUnit.SECONDS.convert(TRAP_PROPAGATION_DELAY, TimeUnit.MINUTES);
			logger.debug("runtime_exceeded() - low battery duration: {}, total shutdown time: {}",
					lowBatteryRuntimeDuration, totalShutdownDuration);
			if (lowBatteryRuntimeDuration < totalShutdownDuration) {
				runtime_is_not_enough = true;
			}
		}

		logger.debug("runtime_exceeded() - runtime_is_not_enough: {}", runtime_is_not_enough);

		// Runs whatever the outcome, so every completed call refreshes the stored total and may
		// raise the delay. An exception from an earlier data source read propagates and skips this
		// step.
		increaseShutdownDelay(totalShutdownDuration);
		return runtime_is_not_enough;
	}

	/**
	 * It will update the total shutdown duration calculated and round up to the
	 * nearest minute.
	 * 
	 * @param totalShutdownDuration The calculated total shutdown duration.
	 */
	private void increaseShutdownDelay(int totalShutdownDuration) {
		// All data source access here is inside the try, so a failure is logged and never reaches
		// runtime_exceeded's result.
		logger.debug("increaseShutdownDelay() - start, totalShutdownTime: {}", totalShutdownDuration);
		int currentPowerSourceShutdownDelay = 0;
		int roundupedPowerSourceShutdownDelay = 0;

		try {
			// The current delay is read first. If this read throws, the field keeps its previous
			// value and nothing is written.
			currentPowerSourceShutdownDelay = (int) theDataSource
					.get(OperatingStatus.PowerSourceShutdownDelay.getObjectId()).getValue();

			// Round up the duration to the closest minute
			roundupedPowerSourceShutdownDelay = (int) new TimeUtils().roundUp(totalShutdownDuration, TimeUnit.SECONDS,
					TimeUnit.MINUTES);
			// The value is rounded up from seconds to minutes and compared directly with
			// PowerSourceShutdownDelay, so both are expected in the same unit.
			logger.debug("increaseShutdownDelay() - rounded delay to: {}", roundupedPowerSourceShutdownDelay);
			this.totalShutdownDuration = roundupedPowerSourceShutdownDelay;

			// Check if the current power source's shutdown delay needs to be
			// increased
			if (currentPowerSourceShutdownDelay < roundupedPowerSourceShutdownDelay) {
				logger.info("increaseShutdownDelay() - increase delay from: {} to: {}",
						currentPowerSourceShutdownDelay, roundupedPowerSourceShutdownDelay);
				// If the write fails, the field still holds the rounded value, but the power
				// source keeps its old delay.
				if (!theDataSource.set(OperatingStatus.PowerSourceShutdownDelay.getObjectId(),
						roundupedPowerSourceShutdownDelay).wasSuccessful()) {
					logger.error("increaseShutdownDelay() - cannot increase the power source's shutdown delay");
				}
			}
		} catch (InvalidValueException e) {
			// Each exception type is caught and logged separately, with the general Exception
			// catch last so that it cannot hide the specific ones.
			logger.error("increaseShutdownDelay() - InvalidValueException, cannot compute value", e);
		} catch (InvalidObjectIdException e) {
			logger.error("increaseShutdownDelay() - InvalidObjectIdException, cannot compute value", e);
		} catch (CommunicationException e) {
			// Communication failures are logged only at debug level, unlike the other failures,
			// which are logged as errors.
			logger.debug("increaseShutdownDelay() - CommunicationException, cannot compute value", e);
		} catch (Exception e) {
			logger.error("increaseShutdownDelay() - Exception, cannot compute value", e);
		}
	}
}
