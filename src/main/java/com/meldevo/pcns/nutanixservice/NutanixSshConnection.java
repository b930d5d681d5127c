package com.meldevo.pcns.nutanixservice;

import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.pcns.sshservice.GenericSSHConnection;
import com.meldevo.pcns.sshservice.SshSession;
import com.meldevo.pcns.sshservice.SshSession.CmdResult;

import java.io.IOException;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;

import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.matcher.Matchers;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * Implements the <strong>NutanixConnection</strong> interface
 * and handles all Nutanix operations on a SSH basis.
 * The actual SSH connectivity is provided through the 
 * superclass <strong>GenericSSHConnection</strong>.
 *
 */

public class NutanixSshConnection extends GenericSSHConnection implements NutanixConnection {
    private static final Logger logger = LogManager.getLogger(NutanixSshConnection.class);

    private List<String> cvmIps = null;
    private ArrayList<String> afsUuids = null;
    
    // command results
    private static final int MAX_RETRIES = 3;
    private static final String CLUSTER_STARTED = "start";
    private static final String AFS_START_SUCCESS = "Successfully started";
    private static final String AFS_STOP_SUCCESS = "Stopping fileserver cluster";
    private static final String AFS_ACTIVE = "Active";
    private static final String METRO_DISABLE_SUCCESS = "DISABLE_METRO_AVAIL_IN_PROGRESS";
    private static final String METRO_ENABLE_SUCCESS = "PENDING";
    
    // for command results with successful return code, output containing this means success
    private static final String OP_SUCCESS = "Success!";
    
    // separators for parsing command output
    private static final String LIST_SEPARATOR = " ";
    private static final String UUID_SEPARATOR = "\\R+";
    private static final String REPLICATION_ID_SEPARATOR = "Id:";
    private static final String REPLICATION_PD_SEPARATOR = "Protection Domain : ";
    
    private static final String NAME_UUID_SEPARATOR = "\\s+";
    
    private static final String CLUSTER_STOP_DIALOG = "proceed?";
    private static final String CLUSTER_STOP_CONFIRMATION = "I agree";
    private NutanixUtils nutanixUtils = null;

    /**
     * Constructor for objects of the NutanixSshConnection class.
     * 
     * @param session
     * @param nutanixUtils
     */
    
    protected NutanixSshConnection(SshSession session, NutanixUtils nutanixUtils) {
        super(session);
        this.nutanixUtils = nutanixUtils;
    }
    
    /**
     * Get instance of the NutanixService.
     * 
     * @return NutanixService object
     */
    
    protected NutanixService getNutanixService() {
        return NutanixService.getInstance();
    }

    /**
     * Parse output of command for UVM list and return them as key value dictionary.
     * Key is the Nutanix UUID, value the VM name.
     * 
     * @param vmListOutput the output string from a command returning a list of Nutanix VMs
     * @return dictionary of VMs found
     */
    
    private Map<String, String> parseVmListResult(String vmListOutput) {
        logger.debug("parseVmListResult() - start");
        
        // The line break pattern "\R+" treats CRLF, LF and runs of empty lines as one separator,
        // so blank lines never become entries.
        String[] vmList = vmListOutput.split(UUID_SEPARATOR);
        HashMap<String, String> ntnxUvms = new HashMap<String, String>();
        
        for (String vm : vmList) {
            logger.debug("parseVmListResult() - vm: {}", vm);
            if (!StringUtils.isBlank(vm)) {
                // return value is one string per line separated by spaces,
                // UUID always in last column, VM name may contain spaces
                String[] fields = vm.split(NAME_UUID_SEPARATOR);
                ArrayList<String> parts = new ArrayList<String>(Arrays.asList(fields));
                int index = parts.size() - 1;
                // get UUID, then remove it from parts
                String uuid = parts.get(index);
                parts.remove(index);
                // combine the remaining elements to the full VM name
                String vmName = parts.stream().collect(Collectors.joining(LIST_SEPARATOR));
                // A duplicate UUID overwrites the earlier entry, so the last line wins.
                ntnxUvms.put(uuid.trim(), vmName.trim());
            }
        }
        
        logger.debug("parseVmListResult() - end, Nutanix User VMs found: {}", ntnxUvms);
        return ntnxUvms;
    }     
    
    /**
     * Parse the result of a SSH command and return the list of retrieved items.
     * Items are separated on input with the argument separator and will be returned as elements of an ArrayList.
     * 
     * @param result the result of the SSH command
     * @param separator the separator between the items
     * @return list of retrieved items
     */
    
    private ArrayList<String>  parseResult(CmdResult result, String separator) {
        logger.debug("parseResult() - start");
        // The trimmed output is written back into the result object, so callers that read
        // result.output afterwards see the trimmed text.
        result.output = result.output.trim();
        if (StringUtils.isBlank(result.output)) {
            return new ArrayList<String>();
        }
        // The separator is a regular expression; with a single space, two adjacent spaces inside
        // the output produce an empty list entry.
        return new ArrayList<String>(Arrays.asList(result.output.split(separator)));
    }
  
    /**
     * Initiates an encrypted communication channel to cluster through SSH to a given
     * Nutanix Controller VM. If connection attempt fails, exception is thrown.
     * In any case, connection status is returned.
     * 
     * @param cvmIp the IP of the Nutanix Controller VM
     * return true in case connection was successfully established, false otherwise
     * throws RemoteException in case connection could not be established
     */
    
    private boolean connectCvm(String cvmIp) throws IllegalArgumentException, IOException, RemoteException {
        logger.debug("connectCvm() - start, CVM: {}", cvmIp);
        // The session is swapped before connecting, so on failure it is reset to null to avoid
        // leaving a half-set CVM session in place.
        this.sshSession = getNutanixService().getCvmConnection(cvmIp);
        try {
            logger.debug("connectCvm() - establishing connection to CVM on {}", cvmIp);
            connect();   
        } catch (RemoteException e) {
            logger.error("connectCvm() - failed to connect to CVM, error: {}", e);
            this.sshSession = null;
            // The original exception is wrapped so that callers such as stopCluster can inspect
            // its root cause for an AuthenticationException.
            throw new RemoteException("Failed to connect to CVM", e);
        }
        
        logger.debug("connectCvm() - end, result: {}", isConnected());
        return isConnected();
    }

    /**
     * Initiates an encrypted communication channel to cluster through SSH to a given
     * Nutanix AHV host.
     * 
     * @param ahvIp the IP of the Nutanix AHV host
     * throws IllegalStateException in case connection could not be established
     */
    
    private void connectAhv(String ahvIp) throws IllegalArgumentException, IOException {
        logger.debug("connectAhv() - start, AHV: {}", ahvIp);
        // This replaces the current session; a connection failure is reported as
        // IllegalStateException rather than RemoteException, which shutdownAHV rethrows unchanged.
        sshSession = getNutanixService().getAHVConnection(ahvIp);
        try {
            this.connect();
        } catch (RemoteException e) {
            logger.error("connectAhv() - failed to connect to AHV, error: {}", e);
            sshSession = null;
            throw new IllegalStateException("Failed to connect to AHV host", e);
        }
        logger.debug("connectAhv() - end");
    }
    
    /****************************
     * public interface methods *
     ****************************/

    /**
     * Triggers appropriate command for the Nutanix Cluster and retrieves status.
     * Exceptions are handled in retry logic of called method. 
     *
     * @return true, if cluster is up, otherwise false
     * @exception RemoteException in case of any problems with connection or executing SSH command.
     * @see NutanixConnection#isClusterUp()
     */
    
    @Override
    public boolean isClusterUp() throws RemoteException {
        logger.debug("isClusterUp() - start");
        CmdResult result = null;
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.CLUSTER_STATUS.getCommand(),
                                         NutanixCommand.CLUSTER_STATUS.getWait());
        // The cluster counts as up only when the exit code is 0 and the output contains "start".
        return isResultOk(0, CLUSTER_STARTED, result);
    }

    /**
     * Sends command to start Nutanix Cluster.
     * Note: some Nutanix commands without success may provide a return code of 0, so special case!
     *
     * @param none
     * @return none
     */
        
    @Override
    public void startCluster() throws RemoteException {
        logger.info("startCluster() - start");
        CmdResult result = null;
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.CLUSTER_START.getCommand(),
                                         NutanixCommand.CLUSTER_START.getWait());
        
        // Some commands return exit code 0 even when they fail, so the output must also contain
        // the success text.
        if (!isResultOk(0, OP_SUCCESS, result)) {
            throw new RemoteException("Failed to start cluster");
        }
        
        logger.info("startCluster() - end, Nutanix cluster started");
    }
    
    /**
     * Sends command to stop Nutanix Cluster and verifies result.
     * Command needs to be answered with a confirmation, this done here by using
     * an expect script for ssh implemented by class ExpectIt.
     *
     * @param stopCmdTimeout time in seconds to wait for the success message of the stop command
     * @return none
     */

    @Override
    public void stopCluster(int stopCmdTimeout) throws RemoteException, IllegalStateException {
        logger.info("stopCluster() - start");
        
        // When no CVM IPs have been loaded yet, the configured IPs are used, so stopping the
        // cluster does not need to query the cluster it is about to stop.
        if (this.cvmIps == null || this.cvmIps.isEmpty()) {
            this.cvmIps = getCvmIpsFromConfig();
        }
        
        // we need a CVM connection, but it does not matter to which CVM
        if (isConnected()) {
            // already connected to a CVM, disconnect first!
            try {
                disconnect();
            } catch (RemoteException e) {
                logger.info("stopCluster() - failed to disconnect from cluster before switching to a CVM");
            }
        }
        
        boolean hasAuthError = false;
        // The CVMs are tried in order and the first successful connection wins; if the list is
        // empty, no connection is made and ConnectException is thrown below.
        for (String cvmIp : this.cvmIps) {
            try {
                if (connectCvm(cvmIp)) {
                    break;
                }
            } catch (RemoteException e) {
                Throwable cause = ExceptionUtils.getRootCause(e);
                // Authentication failures are only remembered, so the loop can still try the other
                // CVMs; the flag only changes the cause attached to the final exception.
                if (cause instanceof AuthenticationException) {
                    hasAuthError = true;
                }
                continue;
            } catch (IllegalArgumentException | IOException e) {
                logger.info("stopCluster() - could not connect to Controller VM, error: {}", e);
                continue;
            }
        }

        if (!isConnected()) {
            logger.error("stopCluster() - unable to connect to any CVM in cluster, cannot perform cluster stop command");
        
            if (hasAuthError) {
                // A ConnectException (the java.rmi one) carries an AuthenticationException as its
                // cause, so callers can tell bad credentials apart from unreachable CVMs.
                throw new ConnectException("No CVM available to connect to for cluster stop", new AuthenticationException("At least one authentication error occurred"));
            }
            throw new ConnectException("No CVM available to connect to for cluster stop");
        }
        
        // perform command using expect script [provided by ExpectIt]:
        // send command, wait for prompt to confirm, send confirmation,
        // wait for result, verify success [or failure]
        // throws exception in case of problems
        logger.info("stopCluster() - starting shell streams");
        
        Expect expect;
        
        try {
            SshSession.ShellStreams streams = sshSession.startShell();
            expect = new ExpectBuilder()
                    .withInputs(streams.shellInput)
                    .withOutput(streams.shellOutput)
                    .build();
            // send stop command
            expect.sendLine(NutanixCommand.CLUSTER_STOP.getCommand());
            // wait for the confirmation dialog and confirm
            expect.expect(Matchers.contains(CLUSTER_STOP_DIALOG));
            expect.sendLine(CLUSTER_STOP_CONFIRMATION);
            // wait for result but not longer than the given timeout
            expect.withTimeout(stopCmdTimeout, TimeUnit.SECONDS).expect(Matchers.contains(OP_SUCCESS));
    
            // These close calls are skipped if any expect step throws, so the shell session then
            // stays open.
            expect.close();
            sshSession.closeShellSession();
        } catch (Exception e) {
            logger.error("stopCluster() - shell session to stop cluster failed, error: {}", e);
            throw new RemoteException("Failed to stop cluster", e);
        }
        
        logger.info("stopCluster() - end");
    }

    /**
     * Get the IPs of all CVMs associated with the cluster as list of strings.
     * In case of failure, exception is thrown. 
     *
     * @param none
     * @return list of CVM IPs.
     */
    
    @Override
    public List<String> getCvmIps() throws RemoteException {
        logger.debug("getCvmIps() - start");
        
        CmdResult result = null;
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.CVMIPS.getCommand(),
                                         NutanixCommand.CVMIPS.getWait());
        if (!isResultOk(0, result)) {
            throw new RemoteException("Failed to retrieve CVM IPs");
        }
        // The parsed list is cached in cvmIps, and later stop and shutdown calls reuse it instead
        // of reading the configuration.
        this.cvmIps = parseResult(result, LIST_SEPARATOR);
        logger.debug("getCvmIps() - end, CVM IPs retrieved: {}", this.cvmIps);

        return this.cvmIps;
    }
    
    /**
     * Get the names of all CVMs associated with the cluster as list of strings.
     * In case of failure, exception is thrown. 
     *
     * @param none
     * @return list of CVM names.
     */
    
    @Override
    public List<String> getCvmNames() throws RemoteException {
        logger.debug("getCvmNames() - start");
        
        // CVM IPs are fetched only if none are cached; the lookup throws if that fails.
        if (this.cvmIps == null || this.cvmIps.isEmpty()) {
            this.getCvmIps();
        }
        
        // combine all CVM IPs from list to single string
        String ips = this.cvmIps.stream().collect(Collectors.joining("|"));
        // inject IPs into prepared search command for getting the corresponding CVM names
        String cmd = String.format(NutanixCommand.CVM_NAMES.getCommand(), ips);
        CmdResult result = null;
        result = executeCommandWithRetry(MAX_RETRIES, cmd, NutanixCommand.CVM_NAMES.getWait());
        if (!isResultOk(0, result)) {
            throw new RemoteException("Failed to retrieve CVM names");
        }
        ArrayList<String> cvmNames = this.parseResult(result, LIST_SEPARATOR);   
        logger.debug("getCvmNames() - end, CVM names retrieved: {}", cvmNames);

        return cvmNames;
    }
    
    /**
     * Get the IPs of all AHV hosts associated with the cluster as list of strings.
     * In case of failure, exception is thrown. 
     *
     * @param none
     * @return list of AHV Host IPs.
     */
    
    @Override
    public List<String> getAhvIps() throws RemoteException {
        ArrayList<String> result = null;
        CmdResult cmdResult = null;
        logger.debug("getAhvIps() - start");
        
        cmdResult = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.AHVIPS.getCommand(),
                                            NutanixCommand.AHVIPS.getWait());
        if (!isResultOk(0, cmdResult)) {
            throw new RemoteException("Failed to retrieve AHV IPs");
        }

        result = parseResult(cmdResult, LIST_SEPARATOR);

        logger.debug("getAhvIps() - end, result: {}", result);
        return result;
    }

    /**
     * Get the names of all AFS VMs associated with the cluster as list of strings.
     * In case of failure, exception is thrown. 
     *
     * @param none
     * @return list of AFS VM names.
     */
    
    @Override
    public List<String> getAfsVmNames() throws RemoteException {
        ArrayList<String> result = null;
        CmdResult cmdResult = null;
        logger.debug("getAfsVmNames() - start");
        
        cmdResult = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.AFS_VM_NAMES.getCommand(),
                                            NutanixCommand.AFS_VM_NAMES.getWait());
        // Passing 1 here, instead of the 0 used for the start/stop commands, lets this listing
        // command succeed with an exit code that isResultOk treats as acceptable when nothing is
        // found.
        if (!isResultOk(1, cmdResult)) {      
            throw new RemoteException("Failed to retrieve AFS VM names");
        }

        result = parseResult(cmdResult, LIST_SEPARATOR); 
        
        logger.debug("getAfsVmNames() - end, result: {}", result);
        return result;
    }
    
    /**
     * Retrieve the Universal Unique Identifiers (UUID) of all Nutanix File Server (AFS) VMs.
     * In case of failure, null is returned.
     * 
     * @return list AFS VM UUIDs
     */
    
    private List<String> getAfsUuids() {
        logger.debug("getAfsUuids() - start");
        
        // The cache is filled only after a successful query; a failure leaves it null, so the next
        // call retries.
        if (this.afsUuids != null) {
            // use cached list
            return this.afsUuids;
        }
        
        List<String> result = null;
        CmdResult cmdResult = null;
        
        try {
            cmdResult = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.NVMUUIDS.getCommand(),
                                                NutanixCommand.NVMUUIDS.getWait());
        } catch (RemoteException e) {
            logger.error("getAfsUuids() - unable to retrieve AFS FS VM list, error: {}", e);
            // Returns null on failure; filterOutAfsVms then keeps every VM instead of failing.
            return result;
        }
        
        if (isResultOk(1, cmdResult)) {
            // if result is empty, we return an empty ArrayList
            this.afsUuids = parseResult(cmdResult, LIST_SEPARATOR);
        }
        
        logger.debug("getAfsUuids() - end, Nutanix AFS VMs found: {}", this.afsUuids);
        return this.afsUuids;
    }    

    /**
     * Retrieve the Universal Unique Identifiers (UUID) of all Nutanix User VMs,
     * and their names. Result is filtered to remove any Nutanix File Server (AFS) VMs.
     * In case of failure, exception is thrown. If no user VMs are found, empty map is returned.
     * 
     * @return list of Nutanix User VMs with their UUIDs, filtered.
     */ 
    
    @Override
    public Map<String, String> getAllUvms() throws RemoteException {
    	// The AFS VMs are filtered out only for the full listing; the on and off listings keep
    	// them.
    	return filterOutAfsVms(getUvms(MAX_RETRIES, NutanixCommand.UVM_ALL_UUIDS));
    }
    
    /**
     * Retrieve the Universal Unique Identifiers (UUID) of all Nutanix User VMs which are up and running,
     * and their names. 
     * In case of failure, exception is thrown. If no user VMs are found, empty map is returned.
     * 
     * @return list of active Nutanix User VMs with their UUIDs.
     */
    
    @Override
    public Map<String, String> getOnUvms() throws RemoteException {
    	return getUvms(MAX_RETRIES, NutanixCommand.UVM_ON_UUIDS);
    }
    
    /**
     * Retrieve the Universal Unique Identifiers (UUID) of all Nutanix User VMs which are currently not running,
     * and their names. 
     * In case of failure, exception is thrown. If no user VMs are found, empty map is returned.
     * 
     * @return list of inactive Nutanix User VMs with their UUIDs.
     */
    
    @Override
    public Map<String, String> getOffUvms() throws RemoteException {
    	return getUvms(MAX_RETRIES, NutanixCommand.UVM_OFF_UUIDS);
    }
    
    /**
     * Retrieve Universal Unique Identifiers (UUID) of all Nutanix User VMs matching the 
     * state given with {@link NutanixCommand NutanixCommand}, and their names. 
     * In case of failure, exception is thrown.  If no user VMs are found, empty map is returned.
     * 
     * @return list of Nutanix User VMs in the requested power state, with their UUIDs
     */
    
    private Map<String, String> getUvms(int maxRetry, NutanixCommand command) throws RemoteException {
        logger.debug("getUvms() - start");
        HashMap<String, String> uvms = new HashMap<String, String>();
        
        CmdResult result = null; 
        result = executeCommandWithRetry(maxRetry, command.getCommand(), command.getWait());

        // Unlike getAfsUuids, a failed listing here throws, so power operations are never started
        // on an unknown VM set.
        if (!isResultOk(1, result)) {
            logger.error("getUvms() - unable to retrieve User VMs, error: {}", result.error);
            throw new RemoteException("Failed to retrieve UVM details");
        }
        
        if (StringUtils.isBlank(result.output)) {
            // not necessarily an error, first set queried might be empty
            return uvms;
        }
        
        // The cast is valid because parseVmListResult always builds a HashMap.
        uvms = (HashMap<String, String>) parseVmListResult(result.output);

        logger.debug("getUvms() - end, result: {}", uvms);
        return uvms;
    }

    /**
     * Shuts down all UVMs on the Nutanix cluster which are currently powered on.
     * This is performed in an orderly fashion, stopping the guest operating systems.
     * In case of failure, exception is thrown.
     * If no active UVM is found, method returns immediately.
     * 
     */
    
    @Override
    public void shutdownUvms() throws RemoteException {
        logger.info("shutdownUvms() - start");
        
        // Only VMs that are currently powered on are targeted, so an empty result returns before
        // any command is sent.
        Map<String, String> uvms = getOnUvms();
        
        // if no active User VMs found, job is done...
        if (uvms.isEmpty()) {
            logger.info("shutdownUvms() - no UVM(s) powered on, no need to shut down");
            return;
        }
        
        changeUvmPowerState(MAX_RETRIES, NutanixCommand.UVM_SHUTDOWN, uvms);
        
        logger.info("shutdownUvms() - end");
    }
 
    /**
     * Shuts down all UVMs given with a map on the Nutanix cluster whether they are powered on or not.
     * This is performed in an orderly fashion, stopping the guest operating systems.
     * In case of failure, exception is thrown.
     *  
     * @param uvms map of Nutanix UVMs with their UUID as key, and their name as value
     * @return none
     */
    
    @Override
    public void shutdownUvms(Map<String, String> uvms) throws RemoteException {
        logger.info("shutdownUvms() - start map");
        
        if (uvms == null || uvms.isEmpty()) {
            logger.info("shutdownUvms() - no UVM(s) provided, nothing to shut down");
            return;
        }
        
        changeUvmPowerState(MAX_RETRIES, NutanixCommand.UVM_SHUTDOWN, uvms);
        
        logger.info("shutdownUvms() - end");
    }
    
    
    /**
     * Powers off all those UVMs on the Nutanix cluster which are currently powered on.
     * If no active UVM is found, method returns immediately.
     * 
     */
    
    @Override
    public void powerOffUvms() throws RemoteException {
        logger.info("powerOffUvms() - start");
        
        Map<String, String> uvms = getOnUvms();
        
        // if no active User VMs found, job is done...
        if (uvms.isEmpty()) {
            logger.info("powerOffUvms() - no UVM(s) powered on, no need to power off");
            return;
        }
        
        changeUvmPowerState(MAX_RETRIES, NutanixCommand.UVM_OFF, uvms);
        
        logger.info("powerOffUvms() - end");
    }
    
    /**
     * Powers off all UVMs given with a map on the Nutanix cluster whether they are powered on or not.
     *  
     * @param uvms map of Nutanix UVMs with their UUID as key, and their name as value
     * @return none
     */
    
    @Override
    public void powerOffUvms(Map<String, String> uvms) throws RemoteException {
        logger.info("powerOffUvms() - start map");
        
        if (uvms == null || uvms.isEmpty()) {
            logger.info("powerOffUvms() - no UVM(s) provided, nothing to power off");
            return;
        }
        
        changeUvmPowerState(MAX_RETRIES, NutanixCommand.UVM_OFF, uvms);
        
        logger.info("powerOffUvms() - end");
    }
   
    /**
     * Forces powering off all those UVMs on the Nutanix cluster which are currently powered on.
     * If no active UVM is found, method returns immediately.
     * 
     */
   
    @Override
    public void forceOffUvms() throws RemoteException {
        logger.info("forceOffUvms() - start");
        
        Map<String, String> uvms = getOnUvms();
        
        // if no active User VMs found, job is done...
        if (uvms.isEmpty()) {
            logger.info("forceOffUvms() - no UVM powered on, no need to force power off");
            return;
        }
        
        changeUvmPowerState(MAX_RETRIES, NutanixCommand.UVM_FORCE_OFF, uvms);
        
        logger.info("forceOffUvms() - end");
    }

    /**
     * Forces powering off all UVMs given with a map on the Nutanix cluster whether they are powered on or not.
     *  
     * @param uvms map of Nutanix UVMs with their UUID as key, and their name as value
     * @return none
     */

	@Override
	public void forceOffUvms(Map<String, String> uvms) throws RemoteException {
        logger.debug("forceOffUvms() - start map");
        if (uvms == null || uvms.isEmpty()) {
            logger.info("forceOffUvms() - no UVM(s) provided, nothing to force power off");
            return;
        }
        
        changeUvmPowerState(MAX_RETRIES, NutanixCommand.UVM_FORCE_OFF, uvms);
        
        logger.info("forceOffUvms() - end");
	}
	
	/**
	 * Power on all UVMs given with a map on the Nutanix cluster whether they are powered on or not.
	 *  
	 * @param uvms map of Nutanix UVMs with their UUID as key, and their name as value
	 * @return none
	 */
	
	@Override
	public void turnOnUvms(Map<String, String> uvms) throws RemoteException {
        logger.debug("turnOnUvms() - start");
        if (uvms == null || uvms.isEmpty()) {
            logger.debug("turnOnUvms() - no UVM(s) provided, nothing to power on");
            return;
        }
        
        changeUvmPowerState(MAX_RETRIES, NutanixCommand.UVM_ON, uvms);
        
        logger.info("turnOnUvms() - end");
	}
	
	/**
	 * Change power state of a list of UVMs on the Nutanix cluster.
	 * The new power state is provided through the given command.
	 *  
	 * @param maxRetry maximum number of command attempts
	 * @param command the command to be issued
	 * @param uvms map of Nutanix UVMs with their UUID as key, and their name as value
	 * @return none
	 */
	
	
	private void changeUvmPowerState(int maxRetry, NutanixCommand command, Map<String, String> uvms) throws RemoteException {
        logger.info("changeUvmPowerState() - start, map");
        
        // combine all VMs from list to single string
        String vmSet = uvms.keySet().stream().collect(Collectors.joining(","));
        changeUvmPowerState(maxRetry, command, vmSet);
        logger.info("changeUvmPowerState() - end");
	}

	/**
	 * Change power state of a list of UVMs on the Nutanix cluster.
	 * Note that calling this method also requires explicitly providing the command to be issued.
	 *  
	 * @param maxRetry maximum number of command attempts
	 * @param command the command to be issued
	 * @param vmSet list of Nutanix UVMs as comma separated string
	 * @return none
	 */
	
	private void changeUvmPowerState(int maxRetry, NutanixCommand command, String vmSet) throws RemoteException {
		logger.info("changeUvmPowerState() - start");
		
        String cmd = String.format(command.getCommand(), vmSet);
        
        CmdResult result = null;
        result = executeCommandWithRetry(maxRetry, cmd, command.getWait());

        // A failed power change is logged and thrown, so callers know it did not take effect.
        if (!isResultOk(0, result)) {
            logger.error("changeUvmPowerState() - failed to change power state of UVMs, command result: {}", result);
            throw new RemoteException("Failed to change power state of UVMs");
        }
        logger.info("changeUvmPowerState() - end");
	}
	
	/**
	 * Iterates through a list of all Nutanix UVMs and eliminates the Nutanix files server VMs.
	 * 
	 * @param uvms a list of all Nutanix UVMs with the VM UUID as key and VM name as value
	 * @return filtered Nutanix UVM list
	 */
	
	private Map<String, String> filterOutAfsVms(Map<String, String> uvms) {
		logger.debug("filterOutAfsVms() - start");
		
		List<String> afsVms = getAfsUuids();
		// When the AFS UUID lookup failed (null), no VM is filtered out; the result is a new map,
		// and the caller's map is not changed.
		uvms = uvms.entrySet().stream()
						  .filter(uvm -> afsVms == null || !afsVms.contains(uvm.getKey()))
						  .collect(Collectors.toMap(uvm -> uvm.getKey(), uvm -> uvm.getValue()));
		
		logger.debug("filterOutAfsVms() - end, filtered Nutanix User VM list: {}", uvms);
		return uvms;
	}
	
	/**
	 * Start the AFS cluster ensuring it is up and running.
	 *  
	 * @param timeout time in seconds to wait for the completion of the given command before aborting it
	 * @return none
	 */
	
    @Override
    public void startAfs (int timeout) throws RemoteException {
        logger.info("startAfs() - start");
        
        CmdResult result = null;
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.AFS_START.getCommand(),
                                         timeout);
        
        if (!isResultOk(0, AFS_START_SUCCESS, result)) {
            logger.error("startAfs() - AFS start command failed with result {}", result.output);
            throw new RemoteException("Failed to start AFS");
        }
        
        logger.info("startAfs() - end, AFS started");
    }

    /**
     * Stops the AFS cluster.
     *  
     * @return none
     */

	@Override
	public void stopAfs() throws RemoteException {
        logger.info("stopAfs() - start");
        
        CmdResult result = null;
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.AFS_STOP.getCommand(),
                                         NutanixCommand.AFS_STOP.getWait());
        
        if (!isResultOk(0, AFS_STOP_SUCCESS, result)) {
            logger.error("stopAfs() - AFS stop command failed with result {}", result.output);
            throw new RemoteException("Failed to stop AFS");
        }

        logger.info("stopAFS() - end, AFS stopped");
	}

	@Override
	public boolean isAfsActive() throws RemoteException {
        logger.info("isAfsActive() - AFS Status");
        
        CmdResult result = null;
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.AFS_STATUS.getCommand(),
                                         NutanixCommand.AFS_STATUS.getWait());
        
        if (!isResultOk(0, result)) {
            logger.error("isAfsActive() - AFS status failed with result {}", result.output);
            throw new RemoteException("Failed to provide AFS status");
        }

        // The output only needs to contain "Active" anywhere for AFS to count as active.
        if (!isResultOk(0, AFS_ACTIVE, result)) {
            // AFS is not active
            return false;
        }
        
        return true;
	}
	
    /**
     * Get the names of all protection domains in the Nutanix cluster which have metro availability configured.
     * Returns a list of Nutanix protection domain names.
     * In case of failure, exception is thrown. 
     *
     * @param none
     * @return list of metro assigned protection domains
     */
    
    @Override
    public List<String> getMetroPds() throws RemoteException {
        logger.debug("getMetroPds() - start");
        
        CmdResult result = null;
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.METRO_PDS.getCommand(),
                                         NutanixCommand.METRO_PDS.getWait());
        
        // An empty listing is valid, and then an empty list is returned.
        if (!isResultOk(1, result)) {  
            throw new RemoteException("Failed to retrieve metro availability configuration");
        }
        // if result is empty, we return an empty ArrayList
        return parseResult(result, LIST_SEPARATOR);
    }

	/**
	 * Sends command to disable metro availability configuration for all protection domains configured.
	 * Failures of the disable command for single protection domains are only logged.
	 * 
	 * @param NONE
	 * @return none
	 */
    
    @Override
    public void disablePDMetro() throws RemoteException {
        logger.debug("disablePDMetro() - start");
        
        List<String> metroPds = getMetroPds();
        
        CmdResult result = null;
        // Each protection domain is disabled separately, and a failure for one is logged without
        // stopping the rest; only a failed command execution throws.
        for (String metroPd : metroPds) {
            logger.info("disablePDMetro() - metroPd: {}", metroPd);
            result = executeCommandWithRetry(MAX_RETRIES, String.format(NutanixCommand.METRO_DISABLE.getCommand(), metroPd),
						             NutanixCommand.METRO_DISABLE.getWait());
            if (!isResultOk(0, METRO_DISABLE_SUCCESS, result)) {
                logger.error("disablePDMetro() - failed to disable metro availability for protection domain: {}, error {}", metroPd, result.error);
            }
        }

        logger.debug("disablePDMetro() - end");
    }
    
	/**
	 * Sends command to enable metro availability configuration for a given list of protection domains.
	 * Failures of the enable command for single protection domains are only logged.
	 * 
	 * @param metroPds list of protection domain names to enable metro availability for
	 * @return none
	 */    
    
    @Override
    public void enablePDMetro(List<String> metroPds) throws RemoteException {
        logger.debug("enablePDMetro() - start");
    	
    	// A null or empty list means there is nothing to enable, and no command is sent.
    	if (metroPds == null || metroPds.isEmpty()) {
    		return;
    	}
    	
        CmdResult result = null;
        for (String metroPd : metroPds) {
           logger.info("enablePDMetro() - metroPd: {}", metroPd);
           result = executeCommandWithRetry(MAX_RETRIES, String.format(NutanixCommand.METRO_ENABLE.getCommand(), metroPd),
        			                        NutanixCommand.METRO_ENABLE.getWait());
           
           if (!isResultOk(0, METRO_ENABLE_SUCCESS, result)) {
              logger.error("enablePDMetro() - failed to enable metro availability for protection domain {}, error {}", metroPd, result.error);
           } 
        }
        
       logger.debug("enablePDMetro() - end");
    }

	/**
	 * Determines if replication is in progress for any protection domain in the Nutanix cluster.
     * In case of failure, exception is thrown. 
	 * 
	 * @param NONE
	 * @return true if a replication is currently ongoing for any protection domain, otherwise false
	 */       
    @Override
    public boolean isReplicationActive() throws RemoteException {
    	// getActiveReplications returns null both when nothing is replicating and when the query
    	// fails, so a failed query reads as "no replication active".
    	if (getActiveReplications() != null) {
    		// a replication is currently ongoing
    		return true;
    	}
    	// no item in list => no ongoing replication => replication completed
        return false;
    }

    /**
     * Aborts any replication operations for all protection domains with active replications.
     * Active replications are detected through the Nutanix CLI, then the respective replication id of any replication is determined.
     * These replication ids form the basis of the abort operation.
     * Throws an exception if the abort command could not be executed for any protection domain.
     * 
     * @param duration time in seconds to wait for the abort command
     * @return NONE
     */ 
    
    @Override
	public void abortPDReplications(int duration) throws RemoteException {	
        logger.info("abortPDReplications() - start");
        
        List<String> pds = getActiveReplications();
        List<String> failedPds = new ArrayList<String>();
        
        // if no active replications are found, job is done...
        if (pds == null) {
            logger.info("abortPDReplications() - no active replications found, skipping abort");
            return; 
        }
        
        // A duration below 1 second falls back to the command default, so the abort never runs
        // with a zero or negative timeout.
        int abortTimeout = duration;
        if (abortTimeout < 1) {
        	abortTimeout = NutanixCommand.PD_REPL_ABORT.getWait();
        	logger.error("abortPDReplications() - insufficient duration for PD replication abort command configured ({}), using default ({})", duration, abortTimeout);
        }
        // The lambda below needs an effectively final copy of the timeout.
        final int cmdTimeout = abortTimeout;
        
        // Here "return" inside the lambda only skips the current protection domain. Only execution
        // failures are collected in failedPds; a non-zero exit code from the abort is just logged.
        pds.forEach(pd -> {
            logger.debug("abortPDReplications() - retrieving replication ids for protection domain: {}", pd);
        	List<String> replIds = null;
        	try {
        		replIds = getActiveReplicationsIds(pd);
        	} catch (RemoteException e) {
        		logger.error("abortPDReplications() - failed to retrieve replication ids, error: {}", e);
        		return;
        	}
            
        	// check whether we got an empty replication list
        	if (replIds == null) {
        		logger.debug("abortPDReplications() - no replication ids retrieved for protection domain {}", pd);
        		return;
        	}
        
            // combine all Ids from list to single string to provide list for following abort command
            String ids = replIds.stream().collect(Collectors.joining(","));          
            logger.debug("abortPDReplications() - aborting replications with ids: {} for protection domain: {}", ids, pd);
            // string to execute the replication abort
            CmdResult result = null;
            String cmd = String.format(NutanixCommand.PD_REPL_ABORT.getCommand(), pd, ids);
            try {
                result = executeCommandWithRetry(MAX_RETRIES, cmd, cmdTimeout);
            }  catch (RemoteException e) {
            	logger.error("abortPDReplications() - failed to abort replication with ids: {}, error: {}", ids, e);
            	failedPds.add(pd);
            	return;
            }

            // report any abnormal returns from the abort command
            if (!isResultOk(0, result)) {
                logger.error("abortPDReplications() - failed to abort active replications for protection domain: {}, error: {}", pd, result.error);
            }
        });

        // if any abort attempt failed throw exception
        if (!failedPds.isEmpty()) {
        	throw new RemoteException("Failed to abort all active protection domain replications");
        }

        logger.debug("abortPDReplications() - end");
    }

	/**
	 * Determines the protection domains in the Nutanix cluster with currently ongoing replications.
     * In case of failure to execute the command, exception is thrown. 
	 * 
	 * @return list of protection domains with ongoing replications, or null if there is no replication job
	 */
    
	private List<String> getActiveReplications() throws RemoteException {
        CmdResult result = null;
        List<String> replications = null;

        logger.debug("getActiveReplications() - start");
        
        // note that command output is empty in case no protection domains are attempted to be replicated
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.PD_REPL_DOMAINS.getCommand(), 
                                         NutanixCommand.PD_REPL_DOMAINS.getWait());
        
        // A failed query returns null instead of throwing, which callers treat the same as having
        // no active replications.
        if (!isResultOk(1, result)) {  
        	logger.error("getActiveReplications() - failed to retrieve active protection domain replications, error {}", result.error);
            return replications;
        }
          
        replications = parseReplicationResult(result.output, REPLICATION_PD_SEPARATOR);
        logger.info("getActiveReplications() - end, ongoing replications for following protection domains: {}", replications);
        return replications;
    }
     
	/**
	 * Determines ids of replications being currently ongoing for a protection domain in the Nutanix cluster.
     * In case of failure to execute the command, exception is thrown. 
	 * 
	 * @param pd protection domain name to check for replications
	 * @return list of replication ids associated with the pd, or null if there is no replication job
	 */
    
	private List<String> getActiveReplicationsIds(String pd) throws RemoteException {
        CmdResult result = null;
        List<String> replicationIds = null;

        logger.info("getActiveReplicationsIds() - start");
        
        result = executeCommandWithRetry(MAX_RETRIES, String.format(NutanixCommand.PD_REPL_IDS.getCommand(), pd), 
                                        NutanixCommand.PD_REPL_IDS.getWait());
  
        // note output is empty in case no replication jobs are executing
        if (!isResultOk(1, result)) {  
        	logger.error("getActiveReplicationsIds() - failed to retrieve active protection domain replications ids, error {}", result.error);
            return replicationIds;
        }
          
        replicationIds = parseReplicationResult(result.output, REPLICATION_ID_SEPARATOR);
        logger.info("getActiveReplicationsIds() - end, ongoing replications for following ids: {}", replicationIds);
        return replicationIds;
    }
    
    /**
     * Parses a result string received from SSH command and splits on separator as string to get the list of items.
     * In case of failure, returns null.
     * 
     * @param replicationList the list received as output of a SSH command
     * @param separator the separator used for splitting
     * @return string list of items, null if the replication list is empty or did not split
     */
	
	private List<String> parseReplicationResult(String replicationList, String separator) {
		logger.debug("parseReplicationResult() - start");
		
		if (StringUtils.isBlank(replicationList)) {
    	   logger.debug("parseReplicationResult() - replication list is empty");
           return null;
        }
        
        // Output without the expected field is treated like empty output and yields null, so
        // callers cannot tell "no replication" from "unexpected format".
        if (!replicationList.contains(separator)) {
            logger.info("parseReplicationResult() - replication list result '{}' does not contain expected field {}", replicationList, separator);
            return null;
        }
        
        // split the list and convert the non-blank items to a list of Strings
        List<String> list = Pattern.compile(separator).splitAsStream(replicationList)
			  			      .filter(s -> !StringUtils.isBlank(s.trim()))
			  			      .map(elem -> elem.trim())
			  			      .collect(Collectors.toList());
        
        if (list == null || list.isEmpty()) {
        	logger.info("parseReplicationResult() - replication list after split on '{}' is empty", separator);
        	return null;
        }
        
        logger.debug("parseReplicationResult() - end, result: {}", list);
        return list;
     }
        
	/**
	 * Shuts down all Nutanix Controller Virtual Machines (CVMs) part of the
	 * cluster the connection is associated with.
	 * Needs to connect to all CVMs individually and trigger the shutdown.
	 *  
	 * @param duration time to wait in s for result before aborting; note that CVMs usually shut down quickly so returned exit code will be a failure
	 * @return none
	 */
    
    @Override
    public void shutdownAllCvms(int duration) throws RemoteException {
        CmdResult result = null;
        logger.info("shutdownAllCvms() - start, duration: {}", duration);
 
        // A duration below 1 second falls back to the command default.
        int cmdTimeout = duration;
        if (cmdTimeout < 1) {
        	cmdTimeout = NutanixCommand.CVM_SHUTDOWN.getWait();
            logger.error("shutdownAllCvms() - insufficient CVM shutdown duration configured ({}), using default ({})", 
            			 duration, cmdTimeout);
        }

        if (this.cvmIps == null || this.cvmIps.isEmpty()) {
            this.cvmIps = getCvmIpsFromConfig();
        }
            
        // we need a CVM connection, but it does not matter to which CVM
        if (isConnected()) {
            // already connected to a CVM, disconnect first!
            // trigger graceful disconnect of service
            try {
                disconnect();
            } catch (RemoteException e) {
            	logger.info("shutdownAllCvms() - failed to disconnect from cluster before switching to a CVM, error {}", e);
            }
        }
             
        // shutting down the CVM will always result in a failure [so no exception to throw...]
        for (String cvmIp : this.cvmIps) {
            logger.info("shutdownAllCvms() - shutting down CVM: {}", cvmIp);
            try {
                if (connectCvm(cvmIp)) {
                    result = executeCommandWithRetry(MAX_RETRIES, 
                                                     NutanixCommand.CVM_SHUTDOWN.getCommand(),
                                                     cmdTimeout);
                    
                    // we can continue and try shutdown with standard command
                    if (result != null && result.exitStatus == 1) {
                    	logger.error("shutdownAllCvms() - CVM shutdown failed with error: {} and exit code: {}, trying to shut down with normal shutdown -h command", result.error, result.exitStatus);
                        executeCommandWithRetry(MAX_RETRIES, 
                                                NutanixCommand.SUDO_SHUTDOWN.getCommand(),
                                                cmdTimeout);
                   }
                }
            } catch (IllegalArgumentException | IOException e) {
                logger.warn("shutdownAllCvms() - could not connect to Controller VM, error: {}", e);
            }
        }
        
        // trigger graceful disconnect of service
        try {
           disconnect();
        } catch (RemoteException e) {
           // failure here does no longer bother...
        }
            
        logger.info("shutdownAllCvms() - end");
    }
	
	/**
	 * Looks up the IP addresses of the CVMs from the configuration of the current Nutanix service.
	 *  
	 * @return list of CVM IPs
	 * @see #shutdownAllCvms
	 */
	
	private List<String> getCvmIpsFromConfig() {
	   return nutanixUtils.getCvmIPsFromConfig();
	}

	@Override
	public String getClusterName() throws RemoteException {
		String clusterName = null;
        CmdResult result = null;
        logger.debug("getClusterName() - start");
        
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.CLUSTER_NAME.getCommand(),
        		                         NutanixCommand.CLUSTER_NAME.getWait());
        // Exit code 1 is accepted, and blank output then gives null instead of an exception.
        if(!isResultOk(1, result)){
            throw new RemoteException("Failed to retrieve cluster name");
        }
        clusterName = result.output.trim();
        if (StringUtils.isBlank(clusterName)) {
        	logger.debug("getClusterName() - blank, returning null");
        	return null; 
        }
	    logger.debug("getClusterName() - end, result: {}", clusterName);
        return clusterName;
	}

	@Override
	public boolean isIpVmIp(String ipv4) throws RemoteException, IllegalArgumentException {
        CmdResult result = null;
        logger.debug("isIpVmIp() - start, ip: {}", ipv4);
        
        if (StringUtils.isBlank(ipv4)) {
        	throw new IllegalArgumentException("Mandatory parameter for IP missing");
        }
        
        String cmd = String.format(NutanixCommand.VM_IP_CHECK.getCommand(), ipv4);
        result = executeCommandWithRetry(MAX_RETRIES, cmd, NutanixCommand.VM_IP_CHECK.getWait());
        if(!isResultOk(1, result)){
            throw new RemoteException("Failed to check IP in VM configurations");
        }

        // Any non-blank output counts as a match, so the IP is reported as a VM IP whenever the
        // lookup prints anything at all.
        return !StringUtils.isBlank(result.output.trim());
 	}

	@Override
	public String getVersion() throws RemoteException {
        CmdResult result = null;
		String version = null;
        logger.debug("getVersion() - start");
        
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.VERSION.getCommand(),
        		                         NutanixCommand.VERSION.getWait());
        if (isResultOk(0, result)) {
        	String tmp = result.output;
	        logger.debug("getVersion() - output: {}", tmp);
			// The pattern captures everything after the first "Cluster Version :" up to the end of
			// that line, since "." does not match a line break; case is ignored, and if no line
			// matches, null is returned even though the command succeeded.
			Pattern p = Pattern.compile("Cluster Version\\s*:\\s*(.+)", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(tmp);
			if (m.find()) {
				version = m.group(1);
			}
        } else {
        	throw new RemoteException("Failed to get Nutanix Version");
        }
	    
        return version;
	}

	@Override
	public void shutdownAHV(String hostIP) throws RemoteException, IllegalArgumentException {

        logger.info("shutdownAHV() - start, hostIP: {}", hostIP);
        
        if (StringUtils.isBlank(hostIP)) {
        	throw new IllegalArgumentException("Mandatory parameter for host IP missing");
        }
        
        try {
        	connectAhv(hostIP);
            // The extra false argument is passed to the superclass overload of
            // executeCommandWithRetry, so shutting down the host does not go through the same
            // handling as the other commands.
            executeCommandWithRetry(MAX_RETRIES, 
                    NutanixCommand.SUDO_SHUTDOWN.getCommand(),
                    NutanixCommand.SUDO_SHUTDOWN.getWait(),
                    false);
         } catch (IllegalStateException e) {
        	logger.error("shutdownAHV() - could not connect to AHV, error: {}", e);
        	throw e;
        } catch (IllegalArgumentException | IOException e) {
        	logger.error("shutdownAHV() - could not connect to AHV, error: {}", e);
        	throw new RemoteException("Failed to shutdown AHV host", e);
         }
        
        // The host is going down, so a failed disconnect is ignored.
        try {
    	   disconnect();
        } catch (RemoteException e) {
    	   // failure here does no longer bother...
        }
            
        logger.info("shutdownAHV() - end");
    }

	@Override
	public void startAfsCluster(int startCmdTimeout) throws RemoteException {
        logger.info("startAfsCluster() - start");
            
        int cmdTimeout = startCmdTimeout;
        if (cmdTimeout < 1) {
        	// A timeout below 1 second falls back to the wait of the cluster start command.
        	cmdTimeout = NutanixCommand.CLUSTER_START.getWait();
            logger.error("startAfsCluster() - insufficient AFS start timeout configured ({}), using default ({})", 
            			 startCmdTimeout, cmdTimeout);
        }

        CmdResult result = null;
        
        // This sends the same start command as startCluster, over the current session, with the
        // given timeout.
        result = executeCommandWithRetry(MAX_RETRIES, NutanixCommand.CLUSTER_START.getCommand(),
                                         cmdTimeout);
        
        if (!isResultOk(0, OP_SUCCESS, result)) {
            throw new RemoteException("Failed to start cluster");
        }
        
        logger.info("startAfsCluster() - end, Nutanix AFS cluster started");
	}

	@Override
	public void stopAfsCluster(int stopCmdTimeout) throws RemoteException {
        logger.info("stopAfsCluster() - start");
        
        int cmdTimeout = stopCmdTimeout;
        if (cmdTimeout < 1) {
        	cmdTimeout = NutanixCommand.CLUSTER_STOP.getWait();
            logger.error("stopAfsCluster() - insufficient AFS stop timeout configured ({}), using default ({})", 
            			 stopCmdTimeout, cmdTimeout);
        }
        
        // an existing connection to the AFS VM is required
        if (!isConnected()) {
            logger.error("stopAfsCluster() - unable to connect to AFS VM, cannot perform AFS cluster stop command");
            throw new RemoteException("Failed to connect to AFS VM to perform AFS cluster stop");
        }
            
        // perform command using expect script [provided by ExpectIt]:
        // send command, wait for prompt to confirm, send confirmation,
        // wait for result, verify success [or failure]
        // throws exception in case of problems
        logger.info("stopAfsCluster() - starting shell streams");
        
        Expect expect;
        
        try {
            SshSession.ShellStreams streams = sshSession.startShell();
            expect = new ExpectBuilder()
                    .withInputs(streams.shellInput)
                    .withOutput(streams.shellOutput)
                    .build();
            // send stop command
            expect.sendLine(NutanixCommand.CLUSTER_STOP.getCommand());
            // wait for the confirmation dialog and confirm
            expect.expect(Matchers.contains(CLUSTER_STOP_DIALOG));
            expect.sendLine(CLUSTER_STOP_CONFIRMATION);
            // wait for result but not longer than the given timeout
            expect.withTimeout(cmdTimeout, TimeUnit.SECONDS).expect(Matchers.contains(OP_SUCCESS));
    
            expect.close();
            sshSession.closeShellSession();
        } catch (Exception e) {
            logger.error("stopAfsCluster() - shell session for AFS stop cluster failed, error: {}", e);
            throw new RemoteException("Failed to stop AFS cluster", e);
        }
            
        logger.info("stopAfsCluster() - end");
	}	
}
