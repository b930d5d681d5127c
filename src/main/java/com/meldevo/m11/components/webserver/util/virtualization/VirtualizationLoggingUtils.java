package com.meldevo.m11.components.webserver.util.virtualization;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AdvancedGroupFormatter;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanHost;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.ds.powersource.OIdEventMapping;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.util.ShutdownLogger;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns virtualization shutdown, startup and migration outcomes into formatted messages for the
 * error handler. Each method picks a numeric message id for VirtualizationFeaturesFormatter. Most
 * methods catch a formatting failure themselves and only write it to the class logger, so a caller
 * never sees it.
 */
public class VirtualizationLoggingUtils {

  private static final Logger logger = LogManager.getLogger(VirtualizationLoggingUtils.class);

  private AdvancedSetupHelper advancedHelper;
  private ApplicationErrorHandler errorHandler;
  /**
   * This field has no constructor argument and is read only by logTargetHostShutdownFailEvent, so
   * the setter must be called before that method runs.
   */
  @Setter
  private ShutdownLogger shutdownLogger;

  /**
   * Lombok inserts null checks for both arguments, so passing null fails here rather than on the
   * first log call.
   */
  public VirtualizationLoggingUtils(@NonNull AdvancedSetupHelper advancedHelper, @NonNull ApplicationErrorHandler applicationErrorHandler) {
    this.advancedHelper = advancedHelper;
    this.errorHandler = applicationErrorHandler;
  }

  /**
   * Logs critical event.
   *
   * @param unreachableVAppNames names of vApps which are unreachable
   * @param event                the event
   */
  public void logCriticalEvent(Set<String> unreachableVAppNames, Event event) {
    // Builds a vApp name list with the nulls removed, so that the size checks below count only
    // real names.
    Vector<String> unreachableVAppNameSerialized = new Vector<>();
    // A null event name selects the message ids that carry no event name; a non-null one selects
    // the ids that put the name first in the message.
    String eventName = OIdEventMapping.getEventName(event);
    IFormatter loggingFormatter = null;

    // A null set is treated the same as an empty one and leads to the "no unreachable vApps"
    // message id.
    if (unreachableVAppNames != null) {
      for (String name : unreachableVAppNames) {
        if (name != null) {
          unreachableVAppNameSerialized.add(name);
        }
      }
    }

    // The message id depends on whether an event name exists and on the vApp count being 0, 1 or
    // more than 1. For example, an event name with three vApps gives id 35, and no event name with
    // one vApp gives id 1.
    if (eventName == null) {
      if (unreachableVAppNameSerialized.size() == 0) {
        loggingFormatter = new VirtualizationFeaturesFormatter(48);
      } else if (unreachableVAppNameSerialized.size() == 1) {
        loggingFormatter = new VirtualizationFeaturesFormatter(1,
          unreachableVAppNameSerialized);
      } else {
        loggingFormatter = new VirtualizationFeaturesFormatter(2,
          unreachableVAppNameSerialized);
      }
    } else {
      if (unreachableVAppNameSerialized.size() == 0) {
        loggingFormatter = new VirtualizationFeaturesFormatter(49,
          eventName);
      } else if (unreachableVAppNameSerialized.size() == 1) {
        loggingFormatter = new VirtualizationFeaturesFormatter(34,
          eventName, unreachableVAppNameSerialized);

      } else {
        loggingFormatter = new VirtualizationFeaturesFormatter(35,
          eventName, unreachableVAppNameSerialized);
      }
    }
    // Advanced group events are wrapped so the group context is added around the base message;
    // every other event type uses the base formatter unchanged.
    if (event instanceof AdvancedGroupEvent) {
      loggingFormatter = new AdvancedGroupFormatter(loggingFormatter);
    }
    // Any format failure is logged without the exception and no message goes to the error handler,
    // so the event is dropped.
    try {
      String logMessage = loggingFormatter.format(event);
      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logCriticalEvent: unable to log message");
    }
  }

  /**
   * Function to log PCNS disabled message
   *
   * @param groupId Id for group status is called
   *
   */
  public void logShutdownPCNSDisabled(int groupId) {
    // No message is produced when the configured group name is null or empty.
    String advancedGroupName = advancedHelper.getUPSSetupGroupNameFromConfig(groupId);
    if (!StringUtils.isEmpty(advancedGroupName)) {
      try {
        // format(null) is used because this message takes its values from the constructor argument
        // and not from an event.
        String logMessage = new VirtualizationFeaturesFormatter(109,
          advancedGroupName).format(null);
        errorHandler.put(logMessage);
      } catch (FormatterException | UnsupportedLocaleException e) {
        logger.error(e);
      }
    }
  }

  /**
   * Logs the error event generated during the failure to put a host into
   * maintenance mode as part of the shutdown process.
   *
   * @param hostName
   *          - the host that we attempted to put into maintenance mode
   */
  public void logMaintenanceModeFailedEvent(String hostName) {
    String methodName = "logMaintenanceModeFailedEvent() - ";

    try {
      logger.error(methodName + "enter Maintenance Mode failed for host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(6,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the error event when attempting to put a host into maintenance mode
   * that is part of a vSAN cluster as part of the shutdown process.
   *
   * @param hostName
   *          - the host that we attempted to put into maintenance mode
   */
  public void logMaintenanceModeErrorEvent(String hostName) {
    // Delegates with a null description, which only changes the local log line; both overloads
    // write the same id 61 message.
    logMaintenanceModeErrorEvent(hostName, null);
  }

  /**
   * Logs the error event when attempting to put a host into maintenance mode
   * that is part of a vSAN cluster as part of the shutdown process.
   *
   * @param hostName
   *          - the host that we attempted to put into maintenance mode
   * @param errorDescription
   *          - description of the error
   */
  public void logMaintenanceModeErrorEvent(String hostName, String errorDescription) {
    String methodName = "logMaintenanceModeErrorEvent() - ";

    try {
      // The description goes only to the local log. The formatted message carries only the host
      // name.
      if (errorDescription != null) {
        logger.error(methodName + "enter Maintenance Mode error for host: {}, error description: {}", hostName, errorDescription);
      } else {
        logger.error(methodName + "enter Maintenance Mode error for host: {}", hostName);
      }

      String logMessage =
        new VirtualizationFeaturesFormatter(61,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the invalid event when attempting to put a host into maintenance mode.
   *
   * @param hostName
   *          - the host that we attempted to put into maintenance mode
   */
  public void logMaintenanceModeInvalidEvent(String hostName) {
    String methodName = "logMaintenanceModeInvalidEvent() - ";

    try {
      logger.info(methodName + "enter Maintenance Mode invalid for host: {} as there are still powered on VMs", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(70,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of putting a host into maintenance mode as part of the shutdown process.
   *
   * @param hostName
   *          - the host that will be put into maintenance mode
   */
  public void logMaintenanceModeEnterEvent(String hostName) {
    String methodName = "logMaintenanceModeEnterEvent() - ";

    try {
      logger.info(methodName + "enter Maintenance Mode for host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(5,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of putting a vsan host into maintenance mode as part of the shutdown process.
   *
   * @param hostName
   *          - the vsan host that will be put into maintenance mode
   */
  public void logVsanMaintenanceModeEnterEvent(String hostName, String maintenanceModeType) {
    String methodName = "logVsanMaintenanceModeEnterEvent() - ";

    try {
      logger.info(methodName + "enter Maintenance Mode for Vsan host: {}, type: {}", hostName, maintenanceModeType);

      // The order of the values matters: the host name must come first and the maintenance mode
      // type second, to match the parameter positions of message 68.
      Vector<String> values = new Vector<String>();
      values.add(hostName);
      values.add(maintenanceModeType);

      String logMessage =
        new VirtualizationFeaturesFormatter(68,
          values).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of putting a host into maintenance mode successful as part of the shutdown process.
   *
   * @param hostName
   *          - the host that will be put into maintenance mode
   */
  public void logMaintenanceModeEnteredEvent(String hostName) {
    String methodName = "logMaintenanceModeEnteredEvent() - ";

    try {
      logger.info(methodName + "enter Maintenance Mode succeeded for host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(60,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of exiting a host from maintenance mode as part of the shutdown process.
   *
   * @param hostName
   *          - the name of the Host we are exiting Maintenance Mode on
   */
  public void logMaintenanceModeExitedEvent(String hostName) {
    final String METHOD_NAME = "logMaintenanceModeExitedEvent() - ";

    try {
      logger.info(METHOD_NAME + "exit Maintenance Mode for host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(12,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the event of cancelling the maintenance mode of a host as part of the shutdown process.
   *
   * @param hostName
   *          - the name of the Host that we are cancelling the Maintenance Mode task on
   */
  public void logMaintenanceModeCancelledEvent(String hostName) {
    final String METHOD_NAME = "logMaintenanceModeCancelledEvent() - ";

    try {
      logger.info(METHOD_NAME + "cancelled Maintenance Mode for host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(58,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the event of shutting down a host as part of the process to shutdown the cluster.
   *
   * @param hostName
   *          - the name of the host that will be shutdown
   */
  public void logHostShutdownEvent(String hostName) {
    String methodName = "logHostShutdownEvent() - ";

    try {
      logger.info(methodName + "shutting down host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(8, hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of shutting down a target host as part of the process to shutdown the cluster.
   *
   * @param hostName
   *          - the name of the target host that will be shutdown
   */
  public void logTargetHostShutdownEvent(String hostName) {
    String methodName = "logTargetHostShutdownEvent() - ";

    try {
      logger.info(methodName + "shutting down target host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(20, hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of target host shutown failing as part of the process to shutdown the cluster.
   *
   * @param hostName
   *          - the name of the target host that failed to shutdown
   */
  public void logTargetHostShutdownFailEvent(String hostName) {
    String methodName = "logTargetHostShutdownFailEvent() - ";

    try {
      logger.info(methodName + "target host shutdown failed for host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(96, hostName).format(null);

      errorHandler.put(logMessage);

      // Sending shutdown reasons happens only after the failure message is queued. It throws a
      // NullPointerException if setShutdownLogger was never called.
      shutdownLogger.sendShutdownReasonsToEventLog();
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the successful connection to the vCenter server as part of the shutdown process.
   */
  public void logVCenterOnlineEvent() {
    String methodName = "logVCenterOnlineEvent() - ";

    try {
      logger.info(methodName + "connection to VCenter Server successfully established");

      String logMessage =
        new VirtualizationFeaturesFormatter(31).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the failed attempt to connect to the vCenter server as part of the shutdown process.
   */
  public void logVCenterOfflineEvent() {
    String methodName = "logVCenterOfflineEvent() - ";

    try {
      logger.info(methodName + "connection to vCenter Server is not available");

      String logMessage =
        new VirtualizationFeaturesFormatter(16).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs an authorization failure with the vCenter server as part of the
   * shutdown process.
   */
  public void logVCenterAuthFailureEvent() {
    final String METHOD_NAME = "logVCenterAuthFailureEvent() - ";

    try {
      logger.info(METHOD_NAME + "vCenter Server authorization failure");

      String logMessage =
        new VirtualizationFeaturesFormatter(17).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the ESXi Host online event.
   */
  public void logEXSihostOnlineEvent() {
    final String METHOD_NAME = "logEXSihostOnlineEvent() - ";

    try {
      logger.info(METHOD_NAME + "ESXi host online");

      String logMessage =
        new VirtualizationFeaturesFormatter(47).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the ungraceful shutdown of the VCSA VM as part of the shutdown process
   *
   * @param vmName
   *          - The name of the VM that is being shut down ungracefully
   */
  public void logVCSAVMUngracefulShutdownEvent(String vmName) {
    final String METHOD_NAME = "logVCSAVMUngracefulShutdownEvent() - ";

    try {
      logger.info(METHOD_NAME + "ungraceful shutdown of VCSA VM: {}", vmName);

      String logMessage =
        new VirtualizationFeaturesFormatter(44, vmName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the VCSA not found as part of the shutdown process.
   */
  public void logVCSANotFoundEvent() {
    String methodName = "logVCSANotFoundEvent() - ";

    try {
      logger.info(methodName + "VCSA not found");

      String logMessage =
        new VirtualizationFeaturesFormatter(99).format(null);
      // After formatting, any literal "{0}" left in the text is removed. replaceAll takes a
      // regular expression, so the braces are escaped. A null result means nothing is sent to the
      // error handler.
      if (logMessage != null) {
        String key = "\\{0\\}";
        logMessage = logMessage.replaceAll(key, "");
        errorHandler.put(logMessage);
      }
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs that the VCSA VM is powered off as part of the
   * shutdown process
   *
   * @param vmName
   *          - The name of the VCSA VM
   */
  public void logVCSAVMPoweredOffEvent(String vmName) {
    final String METHOD_NAME = "logVCSAVMPoweredOffEvent() - ";

    try {
      logger.info(METHOD_NAME + "VCSA VM: {} powered off", vmName);

      String logMessage =
        new VirtualizationFeaturesFormatter(100, vmName).format(null);
      // This uses the same "{0}" removal as logVCSANotFoundEvent, but here it runs even though a
      // VM name was passed to the formatter.
      if (logMessage != null) {
        String key = "\\{0\\}";
        logMessage = logMessage.replaceAll(key, "");
        errorHandler.put(logMessage);
      }
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the successful graceful shutdown of the VCSA VM as part of the
   * shutdown process
   *
   * @param vmName
   *          - The name of the VM that is being gracefully shutdown
   */
  public void logVCSAVMShutdownEvent(String vmName) {
    final String METHOD_NAME = "logVCSAVMShutdownEvent() - ";

    try {
      logger.info(METHOD_NAME + "VCSA VM: {} shutdown", vmName);

      String logMessage =
        new VirtualizationFeaturesFormatter(45, vmName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the shutdown of the host running the vCenter Server as part of the
   * shutdown process
   *
   * @param hostName - The host name
   */
  public void logVCenterServerHostShutdownEvent(String hostName) {
    final String METHOD_NAME = "logVCenterServerHostShutdownEvent() - ";

    try {
      logger.info(METHOD_NAME + "vCenter Server host:{} shutdown", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(24, hostName)
            .format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the event of shutting down a VM as part of the process to shutdown the cluster.
   *
   * @param hostName
   *          - the name of the host whose VMs will be shutdown
   */
  public void logVMShutdownEvent(String hostName) {
    String methodName = "logVMShutdownEvent() - ";
    // This placeholder text is what the error handler receives if formatting throws, because the
    // put call sits outside the try block and always runs.
    String logMessage = "VMVMShutdown_Log_Event";

    try {
      logger.info(methodName + "VM Shutdown on host: {}", hostName);
      logMessage =
        new VirtualizationFeaturesFormatter(
            7,
            hostName).format(null
          );
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
    errorHandler.put(logMessage);
  }

  /**
   * Logs the event of shutting down a VM as part of the process to shutdown the cluster.
   *
   */
  public void logNutanixAHVVMShutdownEvent() {
    final String METHOD_NAME = "logNutanixAHVVMShutdownEvent() - ";
    // A failed format still sends this placeholder text, because the put call is outside the try
    // block.
    String logMessage = "Nutanix_VM_Shutdown_Log_Event";

    try {
      logger.info(METHOD_NAME + "VM Shutdown on the Cluster");
      logMessage = new VirtualizationFeaturesFormatter(173).format(null);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
    errorHandler.put(logMessage);
  }

  /**
   * Logs the event of putting a VM back on the cluster
   *
   * @param vmName
   *          - the name of the vm that is being put back in starting state
   */
  public void logNutanixAHVVMStartupLogEvent(String vmName) {
    final String METHOD_NAME = "logNutanixAHVVMStartupLogEvent() - ";
    // A failed format still sends this placeholder text, because the put call is outside the try
    // block.
    String logMessage = "Nutanix_VM_Startup_Log_Event";

    try {
      logger.info(METHOD_NAME + "VM Startup on the Cluster: {}", vmName);
      logMessage = new VirtualizationFeaturesFormatter(178, vmName).format(null);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
    errorHandler.put(logMessage);
  }

  /**
   * Logs the Protection domain replication none ongoing event
   */
  public void logNutanixPDReplNoneOngoingEvent() {
    final String METHOD_NAME = "logNutanixPDReplNoneOngoingEvent() - ";
    // A failed format still sends this placeholder text, because the put call is outside the try
    // block.
    String logMessage = "Nutanix_PDRepl_None_Ongoing_Log_Event";

    try {
      logger.info(METHOD_NAME + "No ongoing PD replication detected");
      logMessage = new VirtualizationFeaturesFormatter(157).format(null);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
    errorHandler.put(logMessage);
  }

  /**
   * Logs the Protection domain replication in progress event
   */
  public void logNutanixPDInProgressEvent() {
    final String METHOD_NAME = "logNutanixPDInProgressEvent() - ";
    // A failed format still sends this placeholder text, because the put call is outside the try
    // block.
    String logMessage = "Nutanix_PDRepl_In_Progress_Log_Event";

    try {
      logger.info(METHOD_NAME + "PD replication in progress");
      logMessage = new VirtualizationFeaturesFormatter(158).format(null);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
    errorHandler.put(logMessage);
  }

  /**
   * Logs the event of putting a VM back on the cluster
   *
   * @param vmName
   *          - the name of the vm that is being put back in starting state
   */
  public void logNutanixCVMStartupLogEvent(String vmName) {
    final String METHOD_NAME = "logNutanixCVMStartupLogEvent() - ";
    // A failed format still sends this placeholder text, because the put call is outside the try
    // block.
    String logMessage = "Nutanix_CVM_Startup_Log_Event";

    try {
      logger.info(METHOD_NAME + "CVM Startup: {}", vmName);
      logMessage = new VirtualizationFeaturesFormatter(179, vmName).format(null);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
    errorHandler.put(logMessage);
  }

  /**
   * Logs target vApps not powered on as part of the shutdown process.
   *
   * @param vAppNames
   *          - the list of VM names that are not powered on
   */
  public void logVAppNotPoweredOnEvent(Vector<String> vAppNames) {
    final String METHOD_NAME = "logVAppNotPoweredOnEvent() - ";

    try {
      logger.info(METHOD_NAME + "vApp: {} not powered on", vAppNames);
      String logMessage =
        new VirtualizationFeaturesFormatter(38, vAppNames).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs skipped vApp VM shutdown on a healthy host as part of the shutdown
   * process.
   *
   * @param vAppNames
   *          - the list of vApp names that have VM shutdown on a healthy host
   *          skipped
   */
  public void logSkipVAppShutdownVMOnHealthyHostEvent(Vector<String> vAppNames) {
    final String METHOD_NAME = "logSkipVAppShutdownVMOnHealthyHostEvent() - ";

    try {
      logger.info(METHOD_NAME + "skip vApp: {} shutdown VM on healthy host", vAppNames);
      String logMessage =
        new VirtualizationFeaturesFormatter(37, vAppNames).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs that vApp shutdown is starting on the given host, using message id 10.
   */
  public void logVAppShutdownStartingEvent(String hostName) {
    String methodName = "logVAppShutdownStartingEvent() - ";

    try {
      logger.info(methodName + "vApp shutdown starting on host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(10,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs that the given host has no vApp to shut down, using message id 57.
   */
  public void logVAppShutdownNoneEvent(String hostName) {
    String methodName = "logVAppShutdownNoneEvent() - ";

    try {
      logger.info(methodName + "no vApp to shutdown on host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(57,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the vApp with vCSA as part of the shutdown process.
   * @param vAppName
   *          - the vApp name that have vCSA
   */
  public void logVAppWithVCSAEvent(String vAppName) {
    final String METHOD_NAME = "logVAppWithVCSAEvent() - ";

    try {
      logger.info(METHOD_NAME + "vApp: {} with vCSA", vAppName);
      String logMessage =
        new VirtualizationFeaturesFormatter(43, vAppName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the vApp with PCNS vMA as part of the shutdown process.
   * @param vAppName
   *          - the vApp name that have PCNS vMA
   */
  public void logVAppWithPCNSVMAEvent(String vAppName) {
    final String METHOD_NAME = "logVAppWithPCNSVMAEvent() - ";

    try {
      logger.info(METHOD_NAME + "vApp: {} with PCNS vMA", vAppName);
      String logMessage =
        new VirtualizationFeaturesFormatter(25, vAppName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the event of shutting down vApp as part of the process to shutdown the cluster.
   *
   * @param vAppName
   *          - the name of the vApp that we are looking at
   *
   * @param datacenterName
   *          - the name of the datacenter containing the vApp
   */
  public void logVAppShutdownEnabledEvent(String vAppName, String datacenterName) {
    String methodName = "logVAppShutdownEnabledEvent() - ";

    try {
      // The vApp name must be added before the datacenter name, to match the parameter order of
      // message 9.
      Vector<String> values = new Vector<String>();
      values.add(vAppName);
      values.add(datacenterName);

      logger.info(methodName + "vApp: {}, Datacenter: {} shutdown enabled", vAppName, datacenterName);

      String logMessage =
        new VirtualizationFeaturesFormatter(9,
          values).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of failing to perform a vApp shutdown as part of the process to shutdown the cluster.
   */
  public void logVAppShutdownFailedVCenterServerOfflineEvent() {
    String methodName = "logVAppShutdownFailedVCenterServerOfflineEvent() - ";

    try {
      logger.info(methodName + "vApp shutdown failed, vCenter offline");

      String logMessage =
        new VirtualizationFeaturesFormatter(27).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of failing to perform a vApp shutdown as part of the process to shutdown the cluster.
   */
  public void logVAppShutdownFailedTimeoutEvent() {
    String methodName = "logVAppShutdownFailedTimeoutEvent() - ";

    try {
      logger.info(methodName + "vApp shutdown failed, timeout");

      String logMessage =
        new VirtualizationFeaturesFormatter(102).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of failing to perform a VM shutdown on the input host as part of the process to shutdown the cluster.
   *
   * @param hostName
   *          - the name of the host whose VMs could not be shutdown
   */
  public void logHostVMShutdownFailedInsufficientTimeEvent(String hostName) {
    String methodName = "logHostVMShutdownFailedInsufficientTimeEvent() - ";

    try {
      logger.info(methodName + "VM shutdown failed, insufficient time to shut down VMs on host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(63,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of failing to perform a VM shutdown on the input cluster as part of the process to shutdown the cluster.
   *
   * @param clusterName
   *          - the name of the cluster whose VMs could not be shutdown
   */
  public void logClusterVMShutdownFailedInsufficientTimeEvent(String clusterName) {
    String methodName = "logClusterVMShutdownFailedInsufficientTimeEvent() - ";

    try {
      logger.info(methodName + "VM shutdown failed, insufficient time to shut down VMs on cluster: {}", clusterName);

      String logMessage =
        new VirtualizationFeaturesFormatter(72,
          clusterName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of failing to shutdown simplivity OVC due to insufficient time.
   */
  public void logSimplivityOvcShutdownInsufficientTimeEvent() {
    String methodName = "logSimplivityOvcShutdownInsufficientTimeEvent() - ";

    try {
      logger.info(methodName + "Insufficient time allocated for OVC shutdown");

      String logMessage =
        new VirtualizationFeaturesFormatter(181).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of virtualization startup process for the port.
   *
   * @param uuid
   *          - the uuid of the port for which virtualization startup is being run
   */
  public void logVirtualizationStartupInProgressEvent(String uuid) {
    String methodName = "logVirtualizationStartupInProgressEvent() - ";
    // A failed format still sends this placeholder text, because the put call is outside the try
    // block.
    String logMessage = "VirtualizationStartupInProgress";

    try {
      logger.info(methodName + "virtualization startup in progress");

      logMessage =
        new VirtualizationFeaturesFormatter(30,
          uuid).format(null);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }

    errorHandler.put(logMessage);
  }

  /**
   * Logs the event virtualization shutdown on non-critical host in progress.
   */
  public void logVirtShutdownOfNonCriticalHostInProgressEvent(Event event) {
    String methodName = "logVirtShutdownOnNonCriticalHostInProgressEvent() - ";

    try {
      logger.info(methodName + "Virtualization shutdown of non-critical host in progress");

      // The base message 67 takes no values. The AdvancedGroupFormatter wrapper takes the group
      // details from the passed event.
      IFormatter formatter = new VirtualizationFeaturesFormatter(67);
      formatter = new AdvancedGroupFormatter(formatter);
      String logMessage = formatter.format(event);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVirtShutdownOfNonCriticalHostInProgressEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event virtualization shutdown on non-critical hosts
   *
   * @param nonCriticalHosts - the groups of non critical hosts to be shut down
   */
  public void logVirtShutdownOfNonCriticalHostsEvent(Map<Integer, LinkedHashSet<VsanHost>> nonCriticalHosts, Event event) {
    String methodName = "logVirtShutdownOfNonCriticalHostsEvent() - ";

    // When the map is null or empty, nothing is logged at all, not even the local log line.
    if (nonCriticalHosts != null && !nonCriticalHosts.isEmpty()) {
      Vector<String> hostnames = new Vector<String>();

      // Host names from all groups are flattened in map iteration order, and within each group in
      // LinkedHashSet insertion order. A host that appears in two groups is listed twice.
      for (Map.Entry<Integer, LinkedHashSet<VsanHost>> entry : nonCriticalHosts.entrySet()) {
        entry.getValue().forEach(host -> hostnames.add(host.getName()));
      }

      logger.info(methodName + "virtualization shutdown of non-critical host(s): {}", hostnames);

      IFormatter formatter;
      // Id 65 is the singular message for exactly one host, and id 66 covers two or more hosts.
      if (hostnames.size() == 1) {
        formatter = new VirtualizationFeaturesFormatter(65, hostnames);
      } else {
        formatter = new VirtualizationFeaturesFormatter(66, hostnames);
      }

      try {
        formatter = new AdvancedGroupFormatter(formatter);
        String logMessage = formatter.format(event);

        errorHandler.put(logMessage);
      } catch (FormatterException | UnsupportedLocaleException e) {
        logger.error(methodName + "error logging event");
      }
    }
  }

  /**
   * Logs the event of VM shutdown within a vApp.
   *
   * @param hostName
   *          - the name of the host whose VMs will be shutdown in the vApp
   */
  public void logVAppVMShutdownLogEvent(String hostName) {
    String methodName = "logVAppVMShutdownLogEvent() - ";
    // A failed format still sends this placeholder text, because the put call is outside the try
    // block.
    String logMessage = "MISSING VApp_VMShutdown_Log_Event";

    try {
      logger.info(methodName + "vApp VM shutdown");
      logMessage =
        new VirtualizationFeaturesFormatter(62,
            hostName).format(null
          );
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
    errorHandler.put(logMessage);
  }

  /**
   * Logs the event of starting up the vCSA VM.
   *
   * @param vmName
   *          - the name of the VM that will be started
   */
  public void logVCSAVMStartupLogEvent(String vmName) {
    String methodName = "logVCSAVMStartupLogEvent() - ";

    try {
      logger.info(methodName + "vCSA VM startup");

      String logMessage =
        new VirtualizationFeaturesFormatter(46,
          vmName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of starting up a vSAN witness VM.
   *
   * @param vmUuid
   *          - the uuid of the VM that will be started
   */
  public void logVsanWitnessVMStartupLogEvent(String vmUuid) {
    String methodName = "logWitnessVMStartupLogEvent() - ";

    try {
      logger.info(methodName + "Witness VM startup");

      String logMessage =
        new VirtualizationFeaturesFormatter(69,
          vmUuid).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of starting up the guest VMs on a host.
   *
   * @param hostName
   *          - the name of the host whose VMs will be started
   */
  public void logGuestVMStartupLogEvent(String hostName) {
    String methodName = "logGuestVMStartupLogEvent() - ";

    try {
      logger.info(methodName + "guest VM startup on host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(11,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of reattempting the VM startup on a host.
   *
   * @param hostName
   *          - the name of the host whose VMs will be started
   */
  public void logReattemptVMStartupLogEvent(String hostName) {
    String methodName = "logReattemptVMStartupLogEvent() - ";

    try {
      logger.info(methodName + "reattempt VM startup on host: {}", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(22,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of enabling DRS and starting migration of a VM to a new host.
   *
   * @param clusterName
   *          - the name of the cluster whose VMs will be migrated
   */
  public void logDRSEnabledVMMigrationLogEvent(String clusterName) {
    String methodName = "logDRSEnabledVMMigrationLogEvent() - ";

    try {
      logger.info(methodName + "DRS enabled, VM Migration on cluster: {}", clusterName);

      String logMessage =
        new VirtualizationFeaturesFormatter(3,
          clusterName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of migration complete and DRS disabled.
   *
   * @param clusterName
   *          - the name of the cluster whose VMs will be migrated
   */
  public void logDRSDisabledVMMigrationLogEvent(String clusterName) {
    String methodName = "logDRSDisabledVMMigrationLogEvent() - ";

    try {
      logger.info(methodName + "DRS disabled, VM Migration on cluster: {}", clusterName);

      String logMessage =
        new VirtualizationFeaturesFormatter(4,
          clusterName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of the host being taken out of cluster .
   *
   * @param hostName
   *          - the name of the host taken out of the cluster
   */
  public void logHostOutOfClusterLogEvent(String hostName) {
    String methodName = "logHostOutOfClusterLogEvent() - ";

    try {
      logger.info(methodName + "host: {} out of cluster", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(21,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of failing to get the vCenter reference.
   */
  public void logMigrationFailedVCenterOfflineLogEvent() {
    String methodName = "logMigrationFailedVCenterOfflineLogEvent() - ";

    try {
      logger.info(methodName + "VM Migration failed, vCenter server offline");

      String logMessage =
        new VirtualizationFeaturesFormatter(26).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(methodName + "error logging event", e);
    }
  }

  /**
   * Logs the event of reporting startup-timeout for vApp startup.
   *
   * @param vAppName
   *          - the name of the vApp that failed to startup in the time that we allocated
   */
  public void logVAppStartupTimeoutLogEvent(String vAppName) {
    final String METHOD_NAME = "logVAppStartupTimeoutLogEvent() - ";

    try {
      logger.info(METHOD_NAME + "vApp: {} startup timeout", vAppName);

      String logMessage =
        new VirtualizationFeaturesFormatter(111,
          vAppName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the event of vApp startup.
   *
   * @param vAppNames
   *          - vector of the vApps which were started.
   */
  public void logVAppStartupEvent(Vector<String> vAppNames) {
    final String METHOD_NAME = "logVAppStartupEvent() - ";

    try {
      logger.info(METHOD_NAME + "vApp: {} startup", vAppNames);

      String logMessage =
        new VirtualizationFeaturesFormatter(13,
          vAppNames).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the event of reattempt vApp startup.
   *
   * @param vAppNames
   *          - vector of the vApps whose startup is reattempted
   */
  public void logReattemptVAppStartupEvent(Vector<String> vAppNames) {
    final String METHOD_NAME = "logReattemptVAppStartupEvent() - ";

    try {
      logger.info(METHOD_NAME + "reattempt vApp: {} startup", vAppNames);

      String logMessage =
        new VirtualizationFeaturesFormatter(23,
          vAppNames).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs an announcement for sync traffic delay on a vsan host.
   *
   * @param hostName
   *          - the host for which the event is occurring
   */
  public void logVsanHostSyncDelayEvent(String hostName) {
    final String METHOD_NAME = "logVsanHostSyncDelayEvent() - ";

    try {
      logger.info(METHOD_NAME + "vSAN host: {} sync delay", hostName);

      String logMessage =
        new VirtualizationFeaturesFormatter(64,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs an announcement for sync traffic retry limit reached on a vsan host.
   *
   * @param hostName
   *          - the host for which the event is occurring
   */
  public void logVsanHostSyncRetryLimitReachedEvent(String hostName) {
    final String METHOD_NAME = "logVsanHostSyncRetryLimitReachedEvent() - ";

    try {
      logger.error(METHOD_NAME + "sync traffic is still active on vSAN host: {} proceeding with Host shutdown", hostName);

      // This reuses message id 64, the same one as the sync delay event. Only the local log line,
      // which is written at error level, tells the two cases apart.
      String logMessage =
        new VirtualizationFeaturesFormatter(64,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs a Nutanix AFS message that the file server is stopped
   */
  public void logNutanixAfsStopEvent() {
    final String METHOD_NAME = "logNutanixAfsStopEvent() - ";

    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(151).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }

  }

  /**
   * Logs a Nutanix AFS message that the file server is started
   */
  public void logNutanixAfsStartEvent() {
    final String METHOD_NAME = "logNutanixAfsStartEvent() - ";

    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(153).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs a Nutanix AFS message that the file server failed to start
   */
  public void logNutanixAfsStartFailedEvent() {
    final String METHOD_NAME = "logNutanixAfsStartFailedEvent() - ";

    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(154).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
  }

  /**
   * Logs the event when migration from host is treated as a failure due to no suitable hosts in destination cluster.
   *
   *@param hostName
   *         - the host that vm is migrating from
   */
  public void logMigrationFailedNoSuitableHostEvent(String hostName) {
    logger.debug("logMigrationFailedNoSuitableHostEvent() - migration from host: {} failed as no suitable host found",
        hostName);

    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(53,
          hostName
        ).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logMigrationFailedNoSuitableHostEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event when a VM migration has timeout.
   *
   * @param hostName
   *          - the host that is being migrated
   */
  public void logVMMigrationFailedWithTimeout(String hostName) {
    logger.debug("logVMMigrationTimeout() - VM migration from host: {} timed out", hostName);

    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(54,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVMMigrationTimeout() - error logging event", e);
    }
  }

  /**
   * Logs the event of failing to migrate all VMs the given host.
   *
   * @param hostName
   *          - the host for which the event is occurring
   */
  public void logVMMigrationFailedMigrateAll(String hostName) {
    logger.debug("logVMMigrationFailedMigrateAll() - VM migration failed to migrate all from host: {}", hostName);

    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(55,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVMMigrationFailedMigrateAll() - error logging event", e);
    }
  }

  /**
   * Logs the event of failing to migrate any VMs the given host.
   *
   * @param hostName
   *          - the host for which the event is occurring
   */
  public void logVMMigrationFailedMigrateAny(String hostName) {
    logger.debug("logVMMigrationFailedMigrateAny() - VM migration failed to migrate any from host: {}", hostName);

    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(56,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVMMigrationFailedMigrateAny() - error logging event", e);
    }
  }

  /**
   * Logs the event of successful VM migration for the given host.
   *
   * @param hostName
   *          - the host for which the event is occurring
   */
  public void logVMMigrationSucceeded(String hostName) {
    logger.debug("logVMMigrationSucceeded() - VM migration succeeded for host: {}", hostName);

    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(52,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVMMigrationSucceeded() - error logging event", e);
    }
  }

  /**
   * Logs the event indicating no VMs to migrate off of the given host.
   *
   * @param hostName
   *          - the host for which the event is occurring
   */
  public void logVMMigrationNoVmToMigrate(String hostName) {
    logger.debug("logVMMigrationNoVmToMigrate() - no VMs to migrate from host: {}", hostName);

    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(59,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVMMigrationNoVmToMigrate() - error logging event", e);
    }
  }

  /**
   * Logs the event of shutting down the simplivity OVC as part of the VM process
   * @param vmName
   *          - the name of the OVC guest VM
   */
  public void logSimplivityOVCShutdownEvent(String vmName) {
   try {
      String logMessage =
        new VirtualizationFeaturesFormatter(180,
          vmName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logSimplivityOVCShutdownEvent() - error logging event", e);
    }
  }

  /***
   * Logs the event of a shutdown failures of the simplivity OVC VMs as part of the VM process
   * @param vmName
   *           - the name of the OVC guest VM
   */
  public void logSimplivityOVCShutdownFailedEvent(String vmName) {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(182,
          vmName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logSimplivityOVCShutdownFailedEvent() - error logging event", e);
    }
  }

  public void logSimplivityOVCAuthFailedEvent(String hostName) {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(185, hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logSimplivityOVCAuthFailedEvent() - error logging event", e);
    }
  }

  public void logSimplivityOVCConnFailedEvent(String hostName) {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(186, hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logSimplivityOVCConnFailedEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of startup the simplivity OVC as part of the VM process
   * @param vmName
   *          - the name of the OVC guest VM
   */
  public void logSimplivityOVCStartupEvent(String vmName) {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(183,
          vmName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logSimplivityOVCStartupEvent() - error logging event", e);
    }
  }

  /***
   * Logs the event of a startup failures of the simplivity OVC VMs as part of the VM process
   * @param vmName
   *           - the name of the OVC guest VM
   */
  public void logSimplivityOVCStartupFailed(String vmName) {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(184,
          vmName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logSimplivityOVCStartupFailed() - error logging event", e);
    }
  }

  /**
   * Logs the event of shutting down a cluster as part of Nutanix commandline mode
   */
  public void logClusterShutdownEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(200).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logClusterShutdownEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a failures of the cluster shutdown as part of Nutanix commandline mode
   */
  public void logClusterFailedShutdownEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(201).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logClusterFailedShutdownEvent() - error logging event", e);
    }
  }

  /**
  * Logs the event of a cluster shutdown timeout as part of Nutanix commandline mode
  */
  public void logClusterShutdownTimeoutEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(199).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logClusterShutdownTimeoutEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a successful cluster shutdown as part of Nutanix commandline mode
   */
  public void logClusterShutdownSuccessEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(208).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logClusterShutdownSuccessEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event shutdown of the dell cluster while using nmc
   */
  public void logNMCClusterShutdownNotCompleteEvent(String clusterState, String attemptNumber) {
    try {
      // The cluster state must be added before the attempt number, to match the parameter order of
      // message 212. The three methods below follow the same two-value order.
      Vector<String> options = new Vector<String>();
      options.add(clusterState);
      options.add(attemptNumber);

      String logMessage =
        new VirtualizationFeaturesFormatter(212, options)
          .format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logNMCClusterShutdownNotCompleteEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a shutdown of the dell cluster while using nmc
   */
  public void logNMCClusterShutdownCommandSentEvent(String clusterState, String attemptNumber) {
    try {
      Vector<String> options = new Vector<String>();
      options.add(clusterState);
      options.add(attemptNumber);

      String logMessage =
        new VirtualizationFeaturesFormatter(216, options)
          .format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logNMCClusterShutdownCommandSent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a shutdown of the dell cluster while using nmc
   */
  public void logNMCClusterShutdownSuccessEvent(String clusterStatus, String attemptNumber) {
    try {
      Vector<String> options = new Vector<String>();
      options.add(clusterStatus);
      options.add(attemptNumber);

      String logMessage =
        new VirtualizationFeaturesFormatter(213, options)
          .format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logNMCClusterShutdownSuccessEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event that rest service is not available for a desired task while using nmc
   */
  public void logNmcRestServiceUnavailable(String taskName, String attemptNumber) {
    try {
      Vector<String> options = new Vector<String>();
      options.add(taskName);
      options.add(attemptNumber);

      String logMessage =
        new VirtualizationFeaturesFormatter(214, options)
          .format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logNmcVxRailRestServiceUnavailable() - error logging event", e);
    }
  }

  /**
   * Logs the event of a rest service error for a desired task while using nmc
   */
  public void logNMCRestServiceError(String taskName, String attemptNumber) {
    try {
      Vector<String> options = new Vector<String>();
      options.add(taskName);
      options.add(attemptNumber);

      String logMessage =
        new VirtualizationFeaturesFormatter(215, options)
          .format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logNMCvxRailRestServiceError() - error logging event", e);
    }
  }

  /**
   * Logs the event of shutting down a CVM or COP within a cluster. This can
   * occur while virtualization is shutting down or could occur through Nutanix commandline mode
   *
   * @param hostName
   *          - the name of the host whose CVM will be shutdown
   */
  public void logCVMShutdownEvent(String hostName) {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(204,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logCVMShutdownEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a failure to shutdown a CVM or COP within a cluster.
   * This can occur while virtualization is shutting down or could occur through Nutanix commandline mode
   *
   * @param hostName
   *          - the name of the host whose CVM will be shutdown
   */
  public void logCVMShutdownFailEvent(String hostName) {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(211,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logCVMShutdownFailEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of starting up a cluster as part of Nutanix commandline mode
   */
  public void logClusterStartupEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(202).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logClusterStartupEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a failing to startup a cluster while using commandline mode
   */
  public void logClusterFailedStartupEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(203).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logClusterFailedStartupEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a cluster startup timeout as part of Nutanix commandline mode
   */
  public void logClusterStartupTimeoutEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(198).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logClusterStartupTimeoutEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a failure to stop a cluster within time limit. This can occur
   * while virtualization is shutting down or could occur through Nutanix commandline mode.
   */
  public void logClusterStopNotCompleteEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(209).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logClusterStopNotCompleteEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a failure to start a cluster within the time limit while using nmc
   */
  public void logClusterStartNotCompleteEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(210).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logClusterStartNotCompleteEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a failure to start a cluster since it is already up while using nmc
   */
  public void logClusterAlreadyUpEvent() {
    final String METHOD_NAME = "logClusterAlreadyUpEvent() - ";
    logger.debug(METHOD_NAME + "start");
    // A failed format still sends this placeholder text, because the put call is outside the try
    // block.
    String logMessage = "ClusterAlreadyUp";

    try {
      logMessage =
        new VirtualizationFeaturesFormatter(207).format(null);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error(METHOD_NAME + "error logging event", e);
    }
    errorHandler.put(logMessage);
  }

 /**
  * Logs the event of starting up a CVM or COP as part of Nutanix commandline mode
  *
  * @param hostName
  *          - the name of the host whose CVM will be started
  */
  public void logCVMStartupEvent(String hostName) {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(205,
          hostName).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logCVMStartupEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event that we are waiting for a CVM or COP to start up as part of Nutanix commandline mode
   */
  public void logCVMStartupWaitEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(206).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logCVMStartupWaitEvent() - error logging event", e);
    }
  }

  /**
   * Log the user login failure event.
   * @param user the user name
   * @param remoteAddress the remote address
   */
  public void logLoginFailure(@NonNull String user, @NonNull String remoteAddress) {
    try {
      Object[] params = { user, remoteAddress };
      // The message text is first filled by MessageFormat with the user and the remote address, in
      // that order, and then HTML-escaped, so markup in the user name is shown as text. The result
      // goes only to the local logger and never to the error handler.
      String message = StringEscapeUtils.escapeHtml4(MessageFormat.format(new VirtualizationFeaturesFormatter(311).format(null), params));
      // This uses a custom log level named ACCESS with an intLevel of 310. In Log4j 2 that places
      // it between WARN (300) and INFO (400), so it is kept whenever INFO is enabled.
      // Level.forName returns the existing level if one with this name is already defined.
      logger.log(Level.forName("ACCESS", 310), message);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logLoginFailure() - error logging event", e);
    }
  }

  /**
   * Logs the event of the preparation of nodes for vsan.
   * This can occur while virtualization is shutting down or could occur through Dell VxPMM commandline mode
   */
  public void logVsanClusterPrepareEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(220).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVsanClusterPrepareEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a failure to prepare nodes for vsan.
   * This can occur while virtualization is shutting down or could occur through Dell VxPMM commandline mode
   */
  public void logVsanClusterPrepareFailEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(221).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVsanClusterPrepareFailEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of the recovery of vSAN
   * services for the cluster.
   *
   * This can occur while virtualization is starting up or could occur through Dell VxPMM commandline mode
   */
  public void logVsanClusterRecoverEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(222).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVsanClusterRecoverEvent() - error logging event", e);
    }
  }

  /**
   * Logs the event of a failure to recover nodes for vsan.
   * This can occur while virtualization is starting up or could occur through Dell VxPMM commandline mode
   */
  public void logVsanClusterRecoverFailEvent() {
    try {
      String logMessage =
        new VirtualizationFeaturesFormatter(223).format(null);

      errorHandler.put(logMessage);
    } catch (FormatterException | UnsupportedLocaleException e) {
      logger.error("logVsanClusterRecoverFailEvent() - error logging event", e);
    }
  }

}
