/*
 * Runs vSAN commands on one host over the SSH session held by the parent class. The member-list
 * option is set with one command whose trimmed output must equal a confirmation text, and failures
 * come back as false. The reboot_helper steps instead drive an interactive shell with expectit,
 * sending the command and waiting for a success phrase; there failures surface as RemoteException.
 */
package com.meldevo.pcns.vsan;

import com.meldevo.pcns.sshservice.GenericSSHConnection;
import com.meldevo.pcns.sshservice.SshSession;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.matcher.Matchers;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Note about logging in this class (INFO vs DEBUG): debug-level logging should provide a minimal event trace that can
 * be used for debugging/troubleshooting (e.g., invoke method, params, return value). Info-level logging should provide enough
 * information to show outcome of command execution. Passwords must not be logged.</p>
 */
public class VsanHostSshConnection extends GenericSSHConnection implements VsanHostConnection {

    private static final Logger logger = LogManager.getLogger(VsanHostSshConnection.class);

    /**
     * Retry count passed to executeCommandWithRetry for the member-list command; the reboot_helper
     * path does not use it.
     */
    private static final int MAX_RETRIES = 1;

    /**
     * Filled with the same digit that is sent, so a request for true expects exactly "Value of
     * IgnoreClusterMemberListUpdates is 1".
     */
    private static final String IGNORE_CLUSTER_MEMBER_LIST_UPDATES_RESPONSE = "Value of IgnoreClusterMemberListUpdates is %s";
    /**
     * Success phrases looked for anywhere in the shell output of the matching reboot_helper
     * command.
     */
    private static final String REBOOT_HELPER_PREPARE_RESPONSE = "Cluster preparation is done.";
    private static final String REBOOT_HELPER_RECOVER_RESPONSE = "Cluster reboot/power-on is completed successfully!";

    public VsanHostSshConnection(SshSession sshSession) {
        super(sshSession);
    }

    @Override
    public boolean setIgnoreClusterMemberListUpdates(boolean setting) {
        logger.debug("setIgnoreClusterMemberListUpdates() - start");
        boolean isSuccess = false;
        // For setting=true the command becomes "esxcfg-advcfg -s 1
        // /VSAN/IgnoreClusterMemberListUpdates" and the expected reply ends in 1.
        String value = setting ? "1" : "0";
        String expectedOutput = String.format(IGNORE_CLUSTER_MEMBER_LIST_UPDATES_RESPONSE, value);
        String command = String.format(VSanCommand.SET_IGNORE_MEMBER_LIST_UPDATES.getCommand(), value);
        int wait = VSanCommand.SET_IGNORE_MEMBER_LIST_UPDATES.getWait();
        logger.debug("setIgnoreClusterMemberListUpdates() - command to send: {}", command);
        try {
            boolean isConnected = isConnected();
            // On a disconnected host nothing is sent or logged and false is returned, unlike
            // setRebootHelper, which throws.
            if (isConnected) {
                SshSession.CmdResult result = executeCommandWithRetry(MAX_RETRIES, command, wait);
                if (!isResultOk(0, result)) {
                    logger.error("setIgnoreClusterMemberListUpdates() - Setting IgnoreClusterMemberListUpdates failed with error: "
                            + "{} and exit code: {}", result.error, result.exitStatus);
                } else if (isResultOk(0, result) && result.output != null) {
                    // Case and surrounding whitespace are ignored, so a trailing newline still
                    // matches; any other text, including a report of the opposite value, counts as
                    // failure.
                    if (StringUtils.equalsIgnoreCase(expectedOutput, result.output.trim())) {
                        logger.debug("setIgnoreClusterMemberListUpdates() - successfully set IgnoreClusterMemberListUpdates to "
                                + "value: {}", result.output.trim());
                        isSuccess = true;
                    } else {
                        logger.error("setIgnoreClusterMemberListUpdates() - Failed to set IgnoreClusterMemberListUpdates to {}, "
                                + "current value is: {}", value, result.output.trim());
                    }
                } else {
                    logger.error("setIgnoreClusterMemberListUpdates() - Setting IgnoreClusterMemberListUpdates failed, "
                            + "output is null, error output: {}, exit status: {}", result.error, result.exitStatus);
                }
            }
        } catch (IOException e) {
            // I/O errors are only logged, so callers get the same false as for a wrong reply.
            logger.error("setIgnoreClusterMemberListUpdates() - could not connect to vSAN host, error: {}", e);
        }
        return isSuccess;
    }

    @Override
    public boolean setRebootHelperRecover() throws RemoteException {
        logger.debug("setRebootHelperRecover() - start");
        // Recover and prepare share one shell routine and differ only in the command and the
        // success phrase.
        return setRebootHelper(VSanCommand.SET_REBOOT_HELPER_RECOVER, REBOOT_HELPER_RECOVER_RESPONSE);
    }

    @Override
    public boolean setRebootHelperPrepare() throws RemoteException {
        logger.debug("setRebootHelperPrepare() - start");
        return setRebootHelper(VSanCommand.SET_REBOOT_HELPER_PREPARE, REBOOT_HELPER_PREPARE_RESPONSE);

    }

    /**
     * Executes the reboot_helper command in a shell session and waits for the success message in the output.
     *
     * @param command to be executed
     * @param successMatcher text whose presence in the output marks the command as successful
     * @return true if command executed successfully
     * @throws RemoteException if the host is not connected or the ssh session errors
     */
    private boolean setRebootHelper(VSanCommand command, String successMatcher) throws RemoteException {
        logger.debug("setRebootHelper() - start, command: {}", command.getCommand());
        boolean isSuccess = false;
        if (!isConnected()) {
            logger.error("setRebootHelper() - host is not connected, cannot execute command");
            throw new RemoteException("No host connection available for reboot_helper command execution");
        }
        String command1 = command.getCommand();
        // The wait is applied in seconds regardless of the command's own TimeUnit; both
        // reboot_helper constants are 60 seconds.
        int wait = command.getWait();
        logger.debug("setRebootHelper() - command to send: {}", command1);
        logger.info("setRebootHelper() - starting shell streams");
        try {
            SshSession.ShellStreams shellStreams = sshSession.startShell();
            // Expect reads the remote shell's output from shellInput and writes typed lines to
            // shellOutput.
            Expect expect = new ExpectBuilder()
                .withInputs(new InputStream[]{shellStreams.shellInput})
                .withOutput(shellStreams.shellOutput)
                .build();
            expect.sendLine(command1);
            // Blocks until the output contains successMatcher or wait seconds pass; on timeout
            // expectit throws into the catch, so isSuccess is set only after the phrase is seen.
            expect.withTimeout(wait, TimeUnit.SECONDS).expect(Matchers.contains(successMatcher));
            expect.close();
            // Because each failure throws, this method either returns true or throws
            // RemoteException.
            isSuccess = true;
            sshSession.closeShellSession();
        } catch (Exception e) {
            logger.error("setRebootHelper() - shell session to execute command failed, error: {}", e);
            throw new RemoteException("Failed to execute command", e);
        }
        logger.debug("setRebootHelper() - end, command successfully executed: {}", isSuccess);
        return isSuccess;
    }
}
