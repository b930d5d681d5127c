package com.meldevo.pcns.simplivity;

import static net.sf.expectit.matcher.Matchers.anyOf;
import static net.sf.expectit.matcher.Matchers.regexp;

import com.meldevo.pcns.sshservice.GenericSSHConnection;
import com.meldevo.pcns.sshservice.SshSession;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.MultiResult;
import net.sf.expectit.Result;
import net.sf.expectit.matcher.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drives the svtcli shutdown commands through an interactive shell, matching prompts with expectit
 * rather than running single commands.
 */
public class SimplivitySshConnection extends GenericSSHConnection implements SimplivityConnection {

    /**
     * Default number of seconds to wait between safe-shutdown attempts; copied into retryDelay,
     * which callers may change.
     */
    private static final int RETRY_DELAY = 5;
    private static final Logger logger = LogManager.getLogger(SimplivitySshConnection.class);

    private static final String ACK = "ACK\\s";
    private static final String ERROR_183 = "183";
    private static final String ERROR_CONNECTION_REFUSED = "Connection refused";
    private static final String PASSWORD_PROMPT = "Enter password for svtcli:";

    @Getter private Matcher<Result> promptFinder = regexp("\\$\\s");
    @Getter private Matcher<Result> ackFinder = regexp(ACK);
    @Getter private Matcher<Result> error183Finder = regexp(ERROR_183);
    @Getter private Matcher<Result> connectionRefusedFinder = regexp(ERROR_CONNECTION_REFUSED);
    /**
     * Order matters: the MultiResult lists results in this order, so index 0 is error 183 and
     * index 1 is connection refused, as shutdownVirtualController reads them.
     */
    @Getter private Matcher<MultiResult> safeShutdownResponses = anyOf(error183Finder, connectionRefusedFinder,
            promptFinder);
    @Getter private Matcher<Result> passwordPromptFinder = regexp(PASSWORD_PROMPT);

    /**
     * Set only by shutdownVirtualController; the send helpers throw IllegalStateException while it
     * is still null.
     */
    private Expect expect;
    @Getter @Setter public int retryDelay = RETRY_DELAY;

    /**
     * Constructor for SimplivitySshConnection.
     * 
     * @param session SshSession
     */
    public SimplivitySshConnection(SshSession session) {
        super(session);
    }


    /**
     * isVirtualController - This method returns true if the svt version command succeeds on the remote host,
     * otherwise returns false.
     */
    @Override
    public boolean isVirtualController() {
        boolean virtual = false;
        logger.debug("isVirtualController() - start");
        // Exit code 0 from the version command is the only test; any failure, including a missing
        // svt tool, yields false.
        if (isResultOk(0, executeCmd(SimplivityCommand.SVT_VERSION_SHOW.getCommand(),
                SimplivityCommand.SVT_VERSION_SHOW.getWait()))) {
            virtual = true;
        }
        logger.debug("isVirtualController() - result: {}", virtual);
        return virtual;
    }


    /**
     * getVersion - This method gets the version
     */
    @Override
    public String getVersion() {
        String version = null;
        logger.debug("getVersion() - start");
        SshSession.CmdResult result = executeCmd(SimplivityCommand.SVT_VERSION_SHOW.getCommand(),
                SimplivityCommand.SVT_VERSION_SHOW.getWait());
        if (isResultOk(0, result)) {
            String output = result.output;
            logger.debug("getVersion() - output: {}", output);
            // Takes everything after "svtfs Version:" up to the line end, case-insensitively; with
            // no match the method returns null.
            java.util.regex.Matcher matcher = Pattern.compile("svtfs Version:\\s*(.+)", Pattern.CASE_INSENSITIVE)
                    .matcher(output);
            if (matcher.find()) {
                version = matcher.group(1);
            }
        }
        logger.debug("getVersion() - result: {}", version);
        return version;
    }


    /**
     * Safely shuts down the Virtual Controller by issuing the 'svt-shutdown-safe' command. Command responses are
     * validated and the safe shutdown is either retried after a delay, or replaced by a forced shutdown. Once the
     * command is accepted, the method waits for the remote end to disconnect and issues a forced shutdown if that does
     * not happen in time. Returns true on success, false on failure or when the timer has elapsed. An SSH connection
     * that is still active is closed at the end.
     */
    @Override
    public boolean shutdownVirtualController (boolean force, int disconnectTimeout, @NonNull CountdownTimer timer,
            String password) {
        logger.info("shutdownVirtualController() - start, force shutdown: {}", force);
        boolean success = false;
        try {
            SshSession.ShellStreams streams = sshSession.startShell();
            expect = new ExpectBuilder().withInputs(streams.shellInput).withOutput(streams.shellOutput).build();
            Result result = null;
            List<Result> sshResponses = null;
            boolean retry = true;
            int attempts = 0;
            while (retry) {
                logger.info("shutdownVirtualController() - Attempt: {}", attempts);
                attempts++;
                // The caller's timer bounds the whole retry loop, since the loop has no attempt
                // limit of its own.
                if (timer.hasElapsed()) {
                    logger.warn("shutdownVirtualController() - Shutdown failure due to timeout");
                    return false;
                }
                logger.info("shutdownVirtualController() - Waiting for remote prompt...");
                // Waits for the shell prompt before each attempt, so a command is never typed
                // while the previous one is still printing.
                result = expect.withTimeout(30, TimeUnit.SECONDS).expect(promptFinder);
                logger.info("shutdownVirtualController() - Prompt: {}", result.getInput());
                logger.info("shutdownVirtualController() - Sending svt-shutdown-safe command...");
                boolean noResponse = false;
                sshResponses = sendSafeShutdownCommand(password);
                noResponse = sshResponses.isEmpty() ? true : false;
                // Index 0 is error183Finder; if it matched, the loop retries after the delay and
                // force stays set, so a forced shutdown follows once an attempt succeeds.
                boolean error183 = (!sshResponses.isEmpty() && sshResponses.get(0).isSuccessful()) ? true : false;
                if (error183) {
                    logger.info(sshResponses.get(0).getInput());
                    logger.warn("shutdownVirtualController() - Found error 183.  Forcing a shutdown.");
                    force = true;
                }
                // Index 1 is connectionRefusedFinder; the isEmpty guard alone protects get(1),
                // because a non-empty result always holds all three matchers.
                boolean connectionRefused = (!sshResponses.isEmpty() && sshResponses.get(1).isSuccessful()) ? true
                        : false;
                if (connectionRefused) {
                    logger.info(sshResponses.get(1).getInput());
                    logger.warn("shutdownVirtualController() - Connection Refused error detected.  Will retry after a"
                            + " short delay...");
                    // A refused connection clears any force set by an earlier 183, so a later
                    // clean attempt goes back to the safe path.
                    force = false;
                }
                // An empty list means no password prompt appeared; it is treated like an error and
                // retried.
                boolean errorDetected = (noResponse || error183 || connectionRefused) ? true : false;
                logger.warn("shutdownVirtualController() - Error detected: {}", errorDetected);
                if (errorDetected) {
                    logger.info("shutdownVirtualController() - Waiting for retry delay...");
                    new CountdownTimer(retryDelay, TimeUnit.SECONDS).sleep();
                    logger.info("shutdownVirtualController() - Retry delay complete.");
                } else {
                    retry = false;
                    // Success here clears force, so a safe shutdown that drops the link is never
                    // followed by a forced one.
                    if (hasDisconnected(disconnectTimeout)) {
                        logger.info("shutdownVirtualController() - Detected shutdown in progress ...");
                        force = false;
                        success = true;
                    }
                }
            } // END OF WHILE LOOP

            logger.info("Force Shutdown: {}", force);
            if (force) {
                success = forcedShutdown(password);
            } else if (!success) {
                logger.info("shutdownVirtualController() - Waiting for remote disconnect...");
                if (hasDisconnected(disconnectTimeout)) {
                    success = true;
                } else { // If we don't get disconnected message from OVC, then issue forced shutdown
                    logger.info("shutdownVirtualController() - Remote disconnect not received in time, issuing a forced shutdown...");
                    success = forcedShutdown(password);
                }
            }
        } catch (EOFException | IllegalStateException | ConnectException e) {
            success = true;
            logger.info(e);
        } catch (IOException e) {
            logger.error(e);
            success = false;
        }

        try {
            if (success) {
                logger.debug("shutdownVirtualController() - Virtual Controller shutdown complete.");
            } else {
                logger.warn("shutdownVirtualController() - Unexpected result from virtual controller shutdown.");
            }
            if (sshSession.hasActiveConnection()) {
                logger.info("shutdownVirtualController() - disconnect from virtual controller...");
                // Checked again because the session may already have dropped during shutdown;
                // closing a dead connection is skipped.
                if (expect != null) {
                    expect.close();
                }
                sshSession.closeConnection();
            }
        } catch (IllegalStateException | IOException e) {
            logger.info("shutdownVirtualController() - {}", e);
        }
        logger.info("shutdownVirtualController() - end, success: {}", success);
        return success;
    }


    /**
     * Sends the 'svt-shutdown-safe' command to the virtual controller.
     * 
     * @param password - The password required to execute the shutdown
     * @return the results of the expected responses, or an empty list if no password prompt was received
     * @throws IOException
     */
    private List<Result> sendSafeShutdownCommand(String password) throws IOException {
        if (expect == null) {
            throw new IllegalStateException("Can't send commands to a null connection.");
        }
        List<Result> results = Collections.emptyList();
        Result passwordPromptResult = expect.sendLine(SimplivityCommand.SVT_SHUTDOWN_SAFE.getCommand())
                .expect(passwordPromptFinder);
        logger.info("sendSafeShutdownCommand() - result: {}", passwordPromptResult.getInput());
        if (passwordPromptResult.isSuccessful()) {
            // The password reply is matched against all three responses at once; whichever appears
            // first ends the wait.
            MultiResult multiResult = expect.sendLine(password).expect(safeShutdownResponses);
            results = multiResult.getResults();
        }
        return results;
    }


    /**
     * Sends the forced shutdown command to the virtual controller and answers the password prompt.
     * 
     * @return Result
     * @throws IOException
     */
    private Result sendForcedShutdownCommand(String password) throws IOException {
        if (expect == null) {
            throw new IllegalStateException("Can't send commands to a null connection");
        }
        Result result = expect.sendLine(SimplivityCommand.SVT_SHUTDOWN_FORCE.getCommand())
                .expect(passwordPromptFinder);
        logger.info("sendForcedShutdownCommand() - Sending shutdown force command: {}", result.getInput());
        if (result.isSuccessful()) {
            // The prompt after the password is awaited so the following status check is not sent
            // into pending output.
            result = expect.sendLine(password).expect(promptFinder);
            logger.info("sendForcedShutdownCommand() - result: {}", result.getInput());
        }
        return result;
    }


    /**
     * Sends the status check command to the virtual controller.
     * 
     * @return the result of waiting for the acknowledgement
     * @throws IOException
     */
    private Result sendStatusCheck() throws IOException {
        if (expect == null) {
            throw new IllegalStateException("Can't send commands to a null connection.");
        }
        Result result = expect.sendLine(SimplivityCommand.STATUS_CHECK.getCommand()).expect(ackFinder);
        logger.debug("sendStatusCheck() - result: {}", result.getInput());
        return result;

    }


    /**
     * Issues a forced shutdown if the remote prompt is available; without a prompt the OVC is assumed to be shutting
     * down already.
     */

    private boolean forcedShutdown(String password) throws IOException {
        boolean success = false;
        Result result = null;
        // An empty line is sent to provoke a fresh prompt; no prompt means the shell is no longer
        // answering, which counts as shutting down.
        result = expect.sendLine().expect(promptFinder);
        if (result.isSuccessful()) {
            logger.info("forcedShutdown() - Forcing a shutdown...");
            sendForcedShutdownCommand(password);
            // Success of a forced shutdown depends only on the ACK from the status check; the
            // result of the force command itself is not used.
            result = sendStatusCheck();
            success = result.isSuccessful();
        } else {
            logger.info("forcedShutdown() - No remote prompt, assume OVC is shutting down...");
            success = true;
        }
        return success;
    }


    /**
     * Waits up to the given number of seconds for the SSH connection to drop; returns true if it did.
     */

    private boolean hasDisconnected(int timeoutSeconds) {
        logger.info("hasDisconnected() - Waiting for remote disconnect...");
        CountdownTimer disconnectTimeout = new CountdownTimer(timeoutSeconds, TimeUnit.SECONDS);
        boolean connected = true;
        while (!disconnectTimeout.hasElapsed()) {
            connected = sshSession.hasActiveConnection();
            if (!connected) {
                logger.info("hasDisconnected() - Remote disconnect detected...");
                break;
            } else {
                new CountdownTimer(1L).sleep();
            }
        }
        logger.info("hasDisconnected() - end: {}", !connected);
        return !connected;
    }

}
