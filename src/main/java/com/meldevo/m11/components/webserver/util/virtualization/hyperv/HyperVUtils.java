/*
 * Runs the Hyper-V and VMM PowerShell scripts under psScripts and turns their output into result
 * codes, host lists, VM lists or a map of details. There are two ways to run a script. The
 * int-returning executeScript waits for the script to exit or for a fixed time, reads one line of
 * output and maps it through processOutput to a code; the maintenance, stop-host and server-check
 * methods branch on that code and post formatted events to applicationErrorHandler.
 * executePSScript collects all of standard output through the private array overload, and
 * parseVMMHosts or parseResultsArray turn that text into objects. The collaborators come from the
 * constructor or from the Lombok setters and must be set before any method that uses them runs.
 */
package com.meldevo.m11.components.webserver.util.virtualization.hyperv;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.webserver.model.Host;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.VM;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.util.virtualization.VMPrioritizationUtils;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <h2>Hyper-V Vendor Specific Machine Utility Class</h2>
 * <p>Class providing utility functions for vendor specific machines</p>
 */
@Setter
public class HyperVUtils {
    /**
     * Passed as a bare program name, so the operating system finds powershell.exe through its
     * normal program lookup.
     */
    private static final String POWERSHELL_CMD = "powershell.exe";
    /**
     * These relative paths resolve against the JVM's working directory; both executeScript and
     * executePSScript check that the file exists and return 0 or null when it does not.
     */
    private static final String vmGetHostsScript = ".\\psScripts\\scvmm_gethosts.ps1";
    public static final String vmmGetDetailsScript = ".\\psScripts\\scvmm_getdetails.ps1";
    private static final String vmGetMigrationTargets = ".\\psScripts\\LiveMigrateTargets.ps1";
    private static final String vmMaintenanceScript = ".\\psScripts\\scvmm_maintenance.ps1";
    public static final String vmStopHostScript = ".\\psScripts\\scvmm_stopHost.ps1";
    private static final String vmCheckServerScript = ".\\psScripts\\scvmm_checkserver.ps1";

    public static final String vmListVMScript = ".\\psScripts\\list-vm.ps1";
    /**
     * Codes a script prints as its first line of standard output; ERROR_SCRIPT_TIMEOUT is also
     * what executeScript puts in place of that line when nothing can be read.
     */
    public static final int ERROR_SCRIPT_TIMEOUT = 100;
    public static final int ERROR_SUCCESS = 101;
    public static final int ERROR_MIGRATION_FAILED = 102;

    public static final int ERROR_SHUTDOWN_FAILED = 103;
    private static final int ERROR_STARTUP_FAILED = 104;
    private static final int ERROR_NO_VM_TO_SHUTDOWN = 105;
    private static final int ERROR_NO_VM_TO_START = 106;
    private static final int ERROR_HEALTHY_HOST = 107;
    public static final int ERROR_CLUSTER_SERVICE_NOT_RUNNING = 108;
    public static final int ERROR_CLUSTER_SERVICE_ALREADY_UP = 109;

    private static final int ERROR_MAINTENANCE_FAILED = 110;
    private static final int ERROR_HOST_ALREADY_IN_MAINTENANCE_MODE = 111;
    private static final int ERROR_HOST_NOT_IN_MAINTENANCE_MODE = 112;
    private static final int ERROR_SERVER_NOT_AVAILABLE = 113;
    private static final int ERROR_HOST_NOT_IN_VALID_STATE = 114;
    public static final int ERROR_VM_MIGRATION_NOTARGETS = 115;
    public static final int ERROR_MIGRATION_SOME_FAILED= 116;
    public static final int ERROR_MIGRATION_NO_VMS = 117;

    public static final int ERROR_STOP_CLUSTER_FAILED = 118;
    public static final int ERROR_START_CLUSTER_FAILED = 119;
    public static final int ERROR_CLUSTER_SERVICE_NOT_INSTALLED = 120;
       
    /**
     * These codes are read only by isServerAvailable, which maps them onto its 1, 0 or -1 result.
     */
    public static final int ERROR_VMM_SERVICE_UNAVAILABLE = 1602;
    public static final int ERROR_SERVER_INACCESSIBLE = 1603;
    public static final int ERROR_VMM_ACCESS_ISSUE = 1604;
    public static final int ERROR_INSUFFICIENT_PRIVILEGES = 1605;
    public static final int ERROR_PERMISSION_DENIED = 20414;

    /**
     * Sentinel timeout: executeScript waits for the process to exit, with no time limit.
     */
    public static final int DEFAULT_TIMEOUT = -1;
    /**
     * Passed to the maintenance script as the mode argument, just before the timeout argument.
     */
    public static final int START_MAINTENANCE_MODE = 1;
    public static final int STOP_MAINTENANCE_MODE = 0;
    private static Logger logger = LogManager.getLogger(HyperVUtils.class);

    @NonNull private VirtualConfigurationManager virtualConfigManager;
    @NonNull private ApplicationErrorHandler applicationErrorHandler;
    @NonNull private VirtualisationStatusStore virtualisationStatusStore;
    @NonNull private VMPrioritizationUtils vmPrioritizationUtils;

    public HyperVUtils() {}

    /**
     * Leaves applicationErrorHandler and vmPrioritizationUtils unset, so the setters must supply
     * them before event posting or filterVMsByPriority is used.
     */
    public HyperVUtils(@NonNull VirtualConfigurationManager configManager, @NonNull VirtualisationStatusStore virtualisationStatusStore)
    {
        this.virtualConfigManager = configManager;
        this.virtualisationStatusStore = virtualisationStatusStore;
    }

    // Methods

    /**
     * Hyper-V Method to start maintenance mode on a Hyper-V Host.
     *
     * @param vmmServer Hyper-V VMM Server.
     * @param hostName Hyper-V Host.
     * @param timeout Timeout.
     *
     * @return Maintenance mode started.
     */
    public boolean hostStartMaintenanceMode(String vmmServer, String hostName, int timeout) {
        boolean result = false;
        logger.debug("hostStartMaintenanceMode: " + hostName);
        // The host is locked in the status store before the script runs, whatever the outcome;
        // this method does not release the lock.
        virtualisationStatusStore.lockHostForShutdown(hostName);

        // Arguments are later split on whitespace, e.g. server "vmm01", host "hv1" and timeout 300
        // give "vmm01 hv1 1 300", and executeScript then waits 301 seconds.
        int maintenance_result = executeScript(vmMaintenanceScript, vmmServer + " " + hostName + " " + START_MAINTENANCE_MODE+" " +timeout, timeout);
        // Success and "already in maintenance" both return true; every other code returns false,
        // and only the failure, timeout and invalid-state cases post event 93.
        if (maintenance_result == ERROR_SUCCESS) {
            try {
                String msg = new VirtualizationFeaturesFormatter(Integer.valueOf(89), hostName).format(null);
                applicationErrorHandler.put(msg);
            } catch (FormatterException | UnsupportedLocaleException e) {
                logger.error("Hyperv_HostStartedMaintenanceMode_Event: Unable to log event");
            }
            logger.debug("Started Maintenace Mode on host: " + hostName);
            result = true;
        } else if (maintenance_result == ERROR_HOST_ALREADY_IN_MAINTENANCE_MODE) {
            try {
                String msg = new VirtualizationFeaturesFormatter(Integer.valueOf(91), hostName).format(null);
                applicationErrorHandler.put(msg);
            } catch (FormatterException | UnsupportedLocaleException e) {
                logger.error("Hyperv_HostAlreadyInMaintenanceMode_Event: Unable to log event");
            }
            logger.debug("Host already in maintenance mode: " + hostName);
            result = true;
        } else if (maintenance_result == ERROR_MAINTENANCE_FAILED || maintenance_result == ERROR_SCRIPT_TIMEOUT) {
            try {
                String msg = new VirtualizationFeaturesFormatter(Integer.valueOf(93), hostName).format(null);
                applicationErrorHandler.put(msg);
            } catch (FormatterException | UnsupportedLocaleException e) {
                logger.error("Hyperv_FailHostStartMaintenanceMode_Event: Unable to log event");
            }
            logger.error("Start Maintenance Mode failed for host: " + hostName);
        } else if (maintenance_result == ERROR_HOST_NOT_IN_VALID_STATE) {
            try {
                String msg = new VirtualizationFeaturesFormatter(Integer.valueOf(93), hostName).format(null);
                applicationErrorHandler.put(msg);
            } catch (FormatterException | UnsupportedLocaleException e) {
                logger.error("Hyperv_FailHostStartMaintenanceMode_Event: Unable to log event");
            }
            logger.error("Start Maintenance Mode failed, host not in valid State: " + hostName);
        } else if (maintenance_result == ERROR_SERVER_NOT_AVAILABLE) {
            logger.error("Start Maintenance Mode failed, server not available for host: " + hostName);
        }else{
            logger.error("Start Maintenance Mode failed, Unexpected result: " + maintenance_result +" for host:" + hostName);
        }
        return result;
    }

    /**
     * Hyper-V Method to stop maintenance mode on a Hyper-V Host.
     *
     * @param vmmServer Hyper-V VMM Server.
     * @param hostName Hyper-V Host.
     *
     * @return true if host maintenance mode is stopped, false otherwise.
     */
    public boolean hostStopMaintenanceMode(String vmmServer, String hostName) {
        boolean result = false;
        logger.debug("hostStopMaintenanceMode: " + hostName);
        // No time limit here: the script receives "0" as its timeout and executeScript waits for
        // it to exit.
        int maintenance_result = executeScript(vmMaintenanceScript, vmmServer + " " + hostName + " " + STOP_MAINTENANCE_MODE+" 0", DEFAULT_TIMEOUT);

        // Success and "not in maintenance mode" both count as stopped; the failure branches only
        // log and return false, with no event.
        if (maintenance_result == ERROR_SUCCESS) {
            try {
                String msg = new VirtualizationFeaturesFormatter(Integer.valueOf(90), hostName).format(null);
                applicationErrorHandler.put(msg);
            } catch (UnsupportedLocaleException | FormatterException undefinedLocaleException) {
                logger.error("Hyperv_HostStoppedMaintenanceMode_Event: Unable to log event");
            }
            logger.debug("Stopped Maintenance Mode on host: " + hostName);
            result = true;
        } else if (maintenance_result == ERROR_HOST_NOT_IN_MAINTENANCE_MODE) {
            try {
                String msg = new VirtualizationFeaturesFormatter(92, hostName).format(null);
                applicationErrorHandler.put(msg);
            } catch (FormatterException | UnsupportedLocaleException undefinedLocaleException) {
                logger.error("HostNotInMaintenanceMode_Event: Unable to log event");
            }
            logger.debug("Host not in maintenance mode: " + hostName);
            result = true;
        } else if (maintenance_result == ERROR_MAINTENANCE_FAILED) {

            logger.error("Stop Maintenance Mode failed for host: " + hostName);
        } else if (maintenance_result == ERROR_HOST_NOT_IN_VALID_STATE) {

            logger.error("Stop Maintenance Mode failed, host not in valid state: " + hostName);
        } else if (maintenance_result == ERROR_SERVER_NOT_AVAILABLE) {

            logger.error("Stop Maintenance Mode failed, server not available for host: " + hostName);
        }
        return result;
    }

    /**
     * Hyper-V Method to Shutdown a Hyper-V Host.
     *
     *
     * @param vmmServer Hyper-V VMM Server.
     * @param hostName Hyper-V host.
     * @param timeout User timeout.
     */
    public void stopHost(String vmmServer, String hostName, int timeout) {
        logger.debug("stopHost- VMMServer:{}  Host:{} duration:{} ", vmmServer, hostName, timeout);
        try {
            // The outcome is reported only through events and logs; callers get no return value.
            int ret = executeScript(vmStopHostScript, vmmServer + " " + hostName, timeout);
            logger.debug("Script Result:" + ret);
            if (ret == ERROR_SUCCESS) {
                logger.debug("Host Stopped: " + hostName);
                try {
                    String msg = new VirtualizationFeaturesFormatter(95,hostName).format(null);
                    applicationErrorHandler.put(msg);
                } catch (FormatterException | UnsupportedLocaleException e) {
                    logger.error("Hyperv_HostStopSUCCESS: Unable to log event");
                }
            } else if (ret == ERROR_SCRIPT_TIMEOUT) {
                logger.debug("Host Stop Timeout: " + hostName);
                try {
                    String msg = new VirtualizationFeaturesFormatter(116,hostName).format(null);
                    applicationErrorHandler.put(msg);
                } catch (FormatterException | UnsupportedLocaleException e) {
                    logger.error("Hyperv_HostStopTIMEOUT: Unable to log event");
                }
            } else {
                logger.warn("Host didnt stop: " + hostName + " Error:" + ret);
                try {
                    String msg = new VirtualizationFeaturesFormatter(96,hostName).format(null);
                    applicationErrorHandler.put(msg);
                } catch (FormatterException | UnsupportedLocaleException e) {
                    logger.error("Hyperv_HostStopFAIL: Unable to log event");
                }
            }
        } catch (Exception e) {
            logger.warn("Error running script", e);
        }
    }

    /**
     * Method to verify if the VMM server IP is available
     *
     * @param serverName Hyper-V VMM Server.
     *
     * @return 1 if available, 0 if unavailable, -1 if the service is available but we don't have
     * permission to make the checks.
     */
    public Integer isServerAvailable(String serverName) {
        // Starts at 0 so that any code not listed in the switch, including 0 and 1 from
        // executeScript, means "not available".
        Integer isServerAvailable = 0;
        logger.debug("isServerAvailable: " + serverName);
        Integer result = executeScript(vmCheckServerScript, serverName, DEFAULT_TIMEOUT);
        // The Integer is unboxed for the switch; it cannot be null because executeScript returns a
        // primitive int.
        switch (result){
            case ERROR_SUCCESS:
                logger.debug("Server is available.");
                isServerAvailable=1;
                break;
            case ERROR_SERVER_NOT_AVAILABLE:
                logger.debug("Server is not available.");
                isServerAvailable=0;
                break;
            case ERROR_VMM_SERVICE_UNAVAILABLE:
                logger.debug("Server is accessible, VMM service is unavailable.");
                isServerAvailable=0;
                break;
            case ERROR_SERVER_INACCESSIBLE:
                logger.debug("Server is not accessible.");
                isServerAvailable=0;
                break;
            case ERROR_PERMISSION_DENIED:
                logger.debug("Server is accessible, permissions problem running VMM commands.");
                isServerAvailable=-1;
                break;
            case ERROR_VMM_ACCESS_ISSUE:
                logger.debug("You cannot access the Virtual Machine Manager localhost.");
                isServerAvailable = -1;
                break;
            case ERROR_INSUFFICIENT_PRIVILEGES:
                logger.debug("You cannot contact the VMM server. The credentials provided have insufficient privileges.");
                isServerAvailable = -1;
                break;
            default:
                logger.debug("Error ID [" + result.toString() + "], defaulting to 'Server is not available'.");
                break;
        }
        return isServerAvailable;
    }

    /**
     * Method to execute a Hyper-V Script
     *
     * @param scriptName Script to run.
     * @param args Script Arguments.
     * @param timeout Timeout.
     *
     * @return Integer.
     */
    public int executeScript(String scriptName, String args, int timeout) {
        // Result rule: 0 if the script is missing or anything throws, otherwise the value from
        // processOutput (1 for missing or non-numeric output, else the parsed code).
        int ret = 1;
        Process process = null;
        BufferedReader stderr = null;
        logger.debug("executeScript:{}  args:{}  timeout:{}", scriptName, args, timeout);

        // Returning 0, which matches no named code, sends callers into their "unexpected" or
        // failure branches.
        if (scriptName == null) {
            logger.debug("script name is null");
            String msg = "";
            return 0;
        }

        File f = new File(scriptName);
        if (!f.exists()) {
            logger.debug("Script file doesn't exist - cancelling the operation");
            return 0;
        }

        try {
            ProcessBuilder pb;
            // The execution policy given here applies only to this PowerShell process.
            List<String> command = new ArrayList<>(Arrays.asList(POWERSHELL_CMD, "-ExecutionPolicy", "RemoteSigned",
                    "-noprofile", "-noninteractive", "-File", scriptName));
            if (args != null){ // with args
                // StringUtils.split breaks on whitespace and drops empty tokens, so "a  b" adds
                // two arguments and an argument containing spaces cannot be passed intact.
                command.addAll(Arrays.asList(StringUtils.split(args)));
            }
            pb = new ProcessBuilder(command);
            process = pb.start();
            // This reader is on the process's standard output; only its first line is ever used.
            stderr = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Closing the script's standard input means a read from the console gets end-of-input
            // instead of waiting.
            process.getOutputStream().close();

            // Object.wait needs the monitor of pb; because pb is local to this call, the timed
            // wait ends when the time runs out (or on interrupt or a spurious wakeup), not when
            // the script exits.
            synchronized (pb) {
                if (timeout == DEFAULT_TIMEOUT) {
                    logger.trace("waitFor");
                    process.waitFor();
                } else {
                    // One extra second is added, so timeout 0 waits 1000 ms and 300 waits 301000
                    // ms; a negative timeout other than -1 makes wait throw, and the catch turns
                    // that into 0.
                    timeout = timeout + 1;
                    logger.debug("wait:" + timeout);
                    pb.wait(timeout * 1000);
                }
            }

            // If no line is ready, "100" is parsed instead, so a script that has printed nothing
            // yet reports ERROR_SCRIPT_TIMEOUT.
            String result = Integer.toString(ERROR_SCRIPT_TIMEOUT);
            // ready() only tells whether a read would not block, so output the script has not yet
            // written is treated as no output.
            if (stderr.ready()) {
                result = stderr.readLine();
            } else {
                logger.debug("No output available from script.  Probably a timeout");
            }
            logger.debug("result:" + result);
            ret = processOutput(result, scriptName);

        } catch (Exception e) {
            logger.error("Failed to execute script : " + scriptName, e);
            // Launch or wait failures give 0, which callers treat as an unexpected code.
            ret = 0;
        } finally {
            if (process != null) {
                // Done in every case, so a script still running after a timed wait is terminated
                // before the method returns.
                process.destroy();
            }
            if (stderr != null) {
                try {
                    stderr.close(); //Close the stream
                } catch (IOException e) {
                    logger.error("Error closing stream : ", e);
                }
            }
        }
        return ret;
    }

    /**
     * Method to process the output of the Hyper-V Script
     *
     * @param errcode Hyper-V Script output code.
     * @param name Hyper-V Script name.
     *
     * @return int Process output.
     */
    private int processOutput(String errcode, String name) {
        int errorCode;

        // Fallback value 1 for blank or non-numeric output; otherwise the parsed number is
        // returned unchanged, and the switch below only logs.
        int ret = 1;
        logger.debug("processOutput:" + errcode + " for script:" + name);
        if (errcode == null || errcode.trim().equals("")) {
            logger.debug("Cannot process the error code.  No Code Returned ");
            return ret;
        }
        try {
            // parseInt does not trim, so "101 " counts as non-numeric and yields 1, even though
            // the blank check trims.
            errorCode = Integer.parseInt(errcode);
        } catch (NumberFormatException ex) {
            logger.error("Cannot process the error code ", ex);
            return ret;
        }
        ret = errorCode;

        switch (errorCode) {
            case ERROR_SUCCESS:
                logger.debug("Script " + name + " executed properly");
                break;
            case ERROR_MIGRATION_FAILED:
                logger.debug("Vm Migration task failed");
                break;
            case ERROR_SHUTDOWN_FAILED:
                logger.debug("Vm Shutdown task failed");
                break;
            case ERROR_STARTUP_FAILED:
                logger.debug("Vm Startup task failed");
                break;
            case ERROR_NO_VM_TO_SHUTDOWN:
                logger.debug("There are no VMs to shutdown");
                break;
            case ERROR_NO_VM_TO_START:
                logger.debug("There are no VMs to start");
                break;
            case ERROR_HEALTHY_HOST:
                logger.debug("There are healthy hosts in the cluster skipping VM Shutdown");
                logger.debug("Fail over clustering will move the VMs to healthy host ");
                // This is the only code that also posts an event (82); the broad catch also covers
                // an unset applicationErrorHandler.
                try {
                    String msg = new VirtualizationFeaturesFormatter(82).format(null);
                    applicationErrorHandler.put(msg);

                } catch (Exception e) {
                    logger.error("Cannot log event ", e);
                }
                break;
            case ERROR_CLUSTER_SERVICE_NOT_RUNNING:
                logger.debug("Cluster service not running on the host");
                break;
            case ERROR_CLUSTER_SERVICE_ALREADY_UP:
                logger.debug("Host is already in up state");
                break;
            case ERROR_MAINTENANCE_FAILED:
                logger.debug("Host maintenance task failed");
                break;
            case ERROR_SERVER_NOT_AVAILABLE:
                logger.debug("Server is not available");
                break;
            case ERROR_STOP_CLUSTER_FAILED:
                logger.warn("Unable to stop cluster");
                break;
            case ERROR_START_CLUSTER_FAILED:
                logger.warn("Unable to start cluster");
                break;
            case ERROR_CLUSTER_SERVICE_NOT_INSTALLED:
                logger.debug("Cluster service not installed on the host");
                break;
            // Codes with no case, such as the 16xx VMM codes, are still returned as they are.
            default:
                break;
        }

        return ret;

    }

    /**
     * Method to execute a Hyper-V PowerShell Script.
     *
     * @param scriptPath Script path.
     * @param args Script arguments.
     *
     * @return String Script output.
     */
    public String executePSScript(String scriptPath, String args) {
        // Returns null if the script is missing, if it wrote anything to standard error, or on an
        // I/O failure; otherwise all of standard output, with "\n" after each line.
        String output = null;
        logger.debug("executePSScript:"+scriptPath);

        File f = new File(scriptPath);
        if (!f.exists()) {
            logger.debug("Script file doesn't exist: " + scriptPath);
            return output;
        }
        List<String> fullCommand = new ArrayList<>(Arrays.asList(POWERSHELL_CMD, "-ExecutionPolicy", "RemoteSigned",
                "-noprofile", "-noninteractive", "-file", scriptPath));
        // A null or empty args adds no arguments; anything else is split on whitespace, as in the
        // int-returning executeScript.
        if (args!=null && args.length()>0){
            fullCommand.addAll(Arrays.asList(StringUtils.split(args)));
        }
        output = executeScript(fullCommand.toArray(new String[0]));

        return output;
    }

    /**
     * Method to execute a Hyper-V Script.
     *
     * @param command Command to be executed.
     *
     * @return String Script output.
     */
    private String executeScript(String command) {
        // The command is split on whitespace only, so quoted arguments containing spaces are
        // broken into several tokens.
        return executeScript(StringUtils.split(command));
    }

    /**
     * Method to execute a Hyper-V Script.
     *
     * @param commandArgs Command and its arguments to be executed.
     *
     * @return String Script output.
     */
    private String executeScript(String[] commandArgs) {
        String output = null;
        // The joined form is used only for logging; the array is what gets executed.
        String command = String.join(" ", commandArgs);
        logger.debug("ExecuteScript:" + command);

        StringBuffer buffer = new StringBuffer();
        StringBuffer errorBuffer = new StringBuffer();
        String errorLine;

        try {
            // The array form runs the program directly with no shell, so the first element must be
            // the program name.
            Process p = Runtime.getRuntime().exec(commandArgs);
            p.getOutputStream().close();

            // Read the std err
            InputStream errorStream = p.getErrorStream();
            InputStreamReader errorStreamReader = new InputStreamReader(errorStream);
            BufferedReader errorBufferedReader = new BufferedReader(errorStreamReader);
            // Standard error is drained on its own thread while standard output is read here, so
            // neither pipe can fill and block the script.
            Thread errorReader = new Thread(() -> {
                try {
                    String errLine;
                    while ((errLine = errorBufferedReader.readLine()) != null) {
                        errorBuffer.append(errLine + "\n");
                    }
                } catch (IOException e) {
                    logger.debug("IOException reading stderr in executeScript: ", e);
                }
            });
            errorReader.start();

            // Read the std out
            InputStream inputStream = p.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            // Stderr is drained on its own thread while stdout is read here, so neither pipe
            // can fill and block the script.
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line + "\n");
            }
            // The join ensures errorBuffer holds all of standard error before it is checked below.
            errorReader.join();

            // If there is error
            if (errorBuffer.length() > 0) {
                logger.debug("Error while executing [" + command + "] : " + errorBuffer.toString());
                output = null;
            }
            else {
                output = buffer.toString();
            }
        } catch (IOException e) {
            logger.debug("IOException in executeScript: ", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; output stays
            // null.
            Thread.currentThread().interrupt();
            logger.debug("Interrupted in executeScript: ", e);
        }

        return output;
    }

    /**
     * Method to retrieve Hyper-V manged Hosts.
     *
     * @return List Host.
     */
    public List<Host> getHostsManaged() {

        logger.debug("getHostsManaged");
        // The configured server IP is the only argument; if it is null, executePSScript passes no
        // argument.
        String retStr = executePSScript(vmGetHostsScript, virtualConfigManager.getServerIP());
        return parseVMMHosts(retStr);
    }

    /**
     * Method to retrieve the Hyper-V SCVMM version
     *
     * @return type String Version
     */
    public String getSCVMMVersion() {

        logger.debug("getSCVMMVersion");
        String retStr = executePSScript(vmmGetDetailsScript, virtualConfigManager.getServerIP());
        String version = null;

        // parseResultsArray returns null on a missing script, standard-error output, a bare
        // numeric code or unparsable JSON, so version stays null in those cases.
        Map<String, String> details = parseResultsArray(retStr);
        if(details != null) {
            version = details.get("ProductVersion");
        }
        logger.debug("getSCVMMVersion() - returns {}", version);

        return version;
    }

    /**
     * Method to get VMs for prioritization.
     *
     * @return type PrioritizedVM list
     */
    public List<PrioritizedVM> getPrioritizationVMs() {
        logger.debug("getPrioritizationVMs() - start");

        String listOfVMs = this.executePSScript(vmListVMScript, null);
        // Null covers a missing script, any standard-error output and I/O errors, all logged here
        // as a missing PowerShell module.
        if (null == listOfVMs) {
            logger.error("Hyper-V Module for Windows PowerShell is not present. PowerChute requires this to manage Hyper-V Virtual Machines. Please install this module, and try again.");
            return null;
        }
        List<PrioritizedVM> vmInventory = new ArrayList<>();

        // Every VM in the list gets the local host IP as its data centre.
        String dataCenter = virtualConfigManager.getLocalHostIP();

        // The script's output is read as comma-separated names, e.g. "vm1, vm2\n" gives "vm1" and
        // "vm2"; empty tokens are dropped, and empty output gives an empty list rather than null.
        listOfVMs = StringUtils.strip(StringUtils.trim(listOfVMs));
        String[] vmNames = StringUtils.split(listOfVMs, ",");
        for (String vmName : vmNames) {
            // initialise a PrioritizedVM
            PrioritizedVM prioritizedVM = new PrioritizedVM();
            prioritizedVM.setVMName(StringUtils.strip(vmName));
            prioritizedVM.setDataCenter(dataCenter);

            vmInventory.add(prioritizedVM);
        }

        return vmInventory;
    }

    /**
     * Method to filter VMs by given Priority.
     *
     * @return names of the VMs in the priority group
     */
    public List<String> filterVMsByPriority(List<PrioritizedVM> vms, VMPriority priority) {
        logger.debug("filterVMs() - filtering VMs for priority: {}", priority);

        // When prioritization is disabled, the result is an empty list, never null; vms must not
        // be null once prioritization is enabled.
        if (!vmPrioritizationUtils.isVMPrioritizationEnabled()) {
            logger.debug("filterVMs() - prioritization is not enabled, returning empty list");
            return new ArrayList<>();
        }

        if(vms.isEmpty()) {
            logger.debug("filterVMs() - VM list is empty, cannot filter by priority group");
            return new ArrayList<>();
        }

        // Only the VM names are passed on; which names belong to the priority group is decided
        // entirely by VMPrioritizationUtils.
        List<String> vmsInGroup = vmPrioritizationUtils.filterVMsByPriority(
                filterOutSpecialVMsFromPrioritizedVMs(vms).stream()
                .map(VM::getVMName)
                .collect(Collectors.toList()), priority);

        logger.debug("filterVMs() - filtered VMs for priority group {}: {}", priority, vmsInGroup);

        return vmsInGroup;
    }

    /**
     * Method to filter out special VMs from PrioritizedVM list.
     * No Special VMs for Hyperv. So just return same list paased in
     * @param vms
     * @return Resultant List
     */
    public List<PrioritizedVM> filterOutSpecialVMsFromPrioritizedVMs(List<PrioritizedVM> vms) {
        // Returns the same list instance, so changes to the result also change the caller's list.
        return vms;
    }

    /**
     * Method to get Hyper-V Hosts in cluster, unmanaged by VMM.
     *
     * @return type Host list
     */
    public List<Host> getHostsInClusterUnmanaged() {

        logger.debug("getHostsInClusterUnmanaged");
        // The migration-targets script takes no arguments, so no VMM server is involved.
        String retStr = executePSScript(vmGetMigrationTargets, null);
        return parseVMMHosts(retStr);
    }

    /**
     * Method to parse hosts from the script output
     *
     * @return type Host list
     */
    public List<Host> parseVMMHosts(String string) {

        // Result rule: null for null input or a bare numeric error code; an empty list for an
        // empty JSON array or unparsable JSON; otherwise one Host per host name across all
        // clusters.
        List<Host> FullHostList = null;

        logger.debug("parsing:" + string);
        if (string != null) {
            Integer error = null;
            try {
                // Output that is only an integer after trimming is treated as an error code from
                // the script, not as data.
                error = Integer.parseInt(string.trim());
                logger.error("Error Code returned from getHosts:" + error);
            } catch (NumberFormatException ex) {
            }
            if (error != null) {
            } else {
                FullHostList = new ArrayList<>();
                try {
                    // Expected shape, e.g.
                    // [{"Name":"c1","Hosts":["h1","h2"],"BMCEnabled":[true,false]}], gives
                    // Host(h1, null, c1, true) and Host(h2, null, c1, false); a top-level value
                    // that is not an array throws ClassCastException, which is not caught here.
                    JsonArray jsonClusters = (JsonArray) Jsoner.deserialize(string);
                    if (jsonClusters != null && jsonClusters.size() > 0) {
                        for (Object jsonCluster : jsonClusters) {
                            String cluster_name = (String) ((JsonObject) jsonCluster).get("Name");
                            logger.debug("jsonCluster: {}", cluster_name);
                            if (cluster_name != null) {
                                // A blank cluster name is stored as null, so such hosts carry no
                                // cluster.
                                cluster_name = cluster_name.trim();
                                if (cluster_name.isEmpty()) {
                                    cluster_name = null;
                                }
                            }
                            List<String> hosts = new ArrayList<>();
                            if (((JsonObject) jsonCluster).get("Hosts") != null) {
                                JsonArray jsonHosts = (JsonArray) ((JsonObject) jsonCluster).get("Hosts");
                                // BMCEnabled is read as a list running parallel to Hosts, matched
                                // by index.
                                JsonArray bmcEnabledArr = (JsonArray) ((JsonObject) jsonCluster).get("BMCEnabled");
                                if (jsonHosts != null && jsonHosts.size() > 0) {
                                    for (int i = 0; i < jsonHosts.size(); i++) {
                                        String host = (String) jsonHosts.get(i);
                                        boolean bmcEnabled = isBMCEnabledForHost(bmcEnabledArr,i);
                                        FullHostList.add(new Host(host, null, cluster_name, bmcEnabled));
                                    }
                                }
                            }
                        }
                    } else {
                        logger.debug("no json clusters found");
                    }
                } catch (JsonException ex) {
                    logger.debug("Failed to parse result of getHostList [" + string + "]");
                }
            }
        }
        logger.debug("parseVMMHosts() - end [" + FullHostList + "]");
        return FullHostList;
    }

    /**
     * Method to parse Hyper-V VMM Details from the Results Array.
     *
     * @param jsonVMMDetailsArray JSON containing VMM details.
     *
     * @return Map.
     */
    public Map<String, String> parseResultsArray(String jsonVMMDetailsArray) {

        // Null unless the input parses as a JSON array; non-object elements are skipped, and when
        // several objects share a key, the last one wins.
        Map<String, String> FullVMMDetailsResults = null;

        logger.debug("parseResultsArray parsing:{}", jsonVMMDetailsArray);
        if(jsonVMMDetailsArray != null) {
            Integer error = null;
            try {
                // A bare integer means the script reported an error, and the result stays null.
                error = Integer.parseInt(jsonVMMDetailsArray.trim());
                logger.error("Error Code returned from getDetails:{}", error);

            } catch (NumberFormatException ex) {
            }
            if (error != null) {
            } else {
                try {
                    JsonArray allResults = (JsonArray) Jsoner.deserialize(jsonVMMDetailsArray);
                    // Created only after parsing succeeds, so a JSON error leaves the result null
                    // rather than empty.
                    FullVMMDetailsResults = new HashMap<>();
                    for (Object result : allResults) {
                        if (result instanceof JsonObject) {
                            for (Map.Entry<String, Object> entry : ((JsonObject) result).entrySet()) {
                                if (entry.getValue() != null) {
                                    // Each value is stored through toString, so nested arrays or
                                    // objects become their string form.
                                    FullVMMDetailsResults.put(entry.getKey(), entry.getValue().toString());
                                } else {
                                    FullVMMDetailsResults.put(entry.getKey(), null);
                                }
                            }
                        }

                    }
                } catch (JsonException exception) {
                    logger.error("Invalid Script result returned from getDetails result:{}", jsonVMMDetailsArray, exception);
                }
            }
        }
        logger.debug("parseVMMHosts() - end [{}]", FullVMMDetailsResults);
        return FullVMMDetailsResults;
    }

    /**
     * Method to check if BMC is enabled for Hyper-V host.
     *
     * @param arr JSON Array containing BMC details.
     * @param index Host Index.
     *
     * @return Boolean(true), if BMC is enabled. Or false.
     */
    private static boolean isBMCEnabledForHost(JsonArray arr, int index) {
        // A missing array, an index past its end or a null entry all give false.
        boolean bmcEnabled=false;
        if(arr!=null && arr.size() > index) {
            Object val =  arr.get(index);
            if(val!=null) {
                // Boolean.valueOf accepts only "true" in any case, so JSON true gives true while 1
                // or "yes" give false.
                bmcEnabled = Boolean.valueOf(val.toString());
            }
        }
        return bmcEnabled;
    }

    /**
     * Method to get Hyper-V Hosts, managed or unmanaged depending on the configuration.
     *
     * @return List Host.
     */
    public List<Host> getHosts() {
        logger.debug("getHosts");
        // Both paths go through parseVMMHosts, so null and empty results mean the same in either
        // mode; the managed path queries the configured VMM server, and the unmanaged path takes
        // no arguments.
        if (virtualConfigManager.isManagedHost()){
            return getHostsManaged();
        } else {
            return getHostsInClusterUnmanaged();
        }
    }
}
