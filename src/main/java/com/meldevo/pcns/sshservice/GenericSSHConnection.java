package com.meldevo.pcns.sshservice;

import com.meldevo.pcns.util.RetryCommand;
import com.meldevo.pcns.util.RetryException;

import java.io.IOException;
import java.net.ConnectException;
import java.rmi.RemoteException;

import javax.naming.AuthenticationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for transports that run commands over one SshSession; the session reference becomes null
 * after disconnect, so every method checks it before use.
 */
public abstract class GenericSSHConnection implements GenericConnection {
	
	
	/**
	 * Logger.
	 */
	private static final Logger logger = LogManager.getLogger(GenericSSHConnection.class);

	
	/**
	 * Default exit code for successful execution
	 */
	protected static final int SUCCESS_STATUS = 0;
	
	/** Default exit code for empty results */
	protected static final int EMPTY_RESULT = 1;
	
	/**
	 * SSH Session
	 */
	protected SshSession sshSession;
	
	
	/**
	 * Create new GenericSSHConnection with SSH session
	 * @param sshSession SSH session
	 */
	public GenericSSHConnection(SshSession sshSession) {
		this.sshSession = sshSession;
	}
	
	
	
	/**
	 * Attempt to run a command a number of times
	 * @param attempts max number of tries to rerun a command
	 * @param command to run 
	 * @param timeout max time in seconds that should elapse before command is terminated
	 * @return SshSession.CmdResult
	 * @throws RemoteException if failed to execute command
	 */
	protected SshSession.CmdResult executeCommandWithRetry(int attempts, String command, int timeout) throws RemoteException {
		
		return executeCommandWithRetry(attempts, command, timeout, true);
		
	}
	
	

	/**
	 * Attempt to run a command a number of times
	 * @param attempts max number of tries to rerun a command
	 * @param command to run 
	 * @param timeout max time in seconds that should elapse before command is terminated
	 * @param checkStatus check the exit status, if false ignore exiting status
	 * @return SshSession.CmdResult
	 * @throws RemoteException if failed to execute command
	 */
	protected SshSession.CmdResult executeCommandWithRetry(int attempts, String command, int timeout, boolean checkStatus) throws RemoteException {
		logger.debug("executeCommandWithRetry() - start, command: {}, timeout: {}", command, timeout);

		
		// The retry count comes straight from the caller; with one attempt a single failure goes
		// directly to the catch below.
		RetryCommand<SshSession.CmdResult> retryCommand = new RetryCommand<>(attempts);
		try {
			SshSession.CmdResult result = retryCommand.execute(() -> executeCmd(command, timeout, checkStatus));
				
			// A non-empty error stream is only logged here, never treated as failure; callers
			// decide with isResultOk.
			if ((result != null) && !StringUtils.isEmpty(result.error)){
				// Error output may be expected by the caller, which cannot be distinguished here
				logger.debug("executeCommandWithRetry() - command returned with error output, could be expected, Output: {}", result.error);
			}
			
			return result;

		} catch (RetryException e) {
			// Only the cause is kept, so callers see the underlying connection or state failure
			// rather than the retry wrapper.
			throw new RemoteException("Failed to execute command", e.getCause());
		} 
		
	}
	

	/**
	 * Executes a single command and wraps any checked exceptions in
	 * RetryException. This method is primary used by the RetryCommand
	 * functional interface 
	 * @param command to send over SSH channel
	 * @param timeout time in seconds to wait for command to finish
	 * @return CMDResult containing output as well as exit code from command
	 * @throws RetryException on failure to execute command
	 */
	protected SshSession.CmdResult executeCmd(String command, int timeout) {
		
		return executeCmd(command, timeout, true);
	
	}
	

	/**
	 * Executes a single command and wraps any checked exceptions in
	 * RetryException. This method is primary used by the RetryCommand
	 * functional interface 
	 * @param command to send over SSH channel
	 * @param timeout time in seconds to wait for command to finish
	 * @param checkStatus check the exit status, if false ignore exiting status
	 * @return CMDResult containing output as well as exit code from command
	 * @throws RetryException on failure to execute command
	 */
	protected SshSession.CmdResult executeCmd(String command, int timeout, boolean checkStatus) {
		
		logger.trace("executeCmd() - start");
		SshSession.CmdResult cmd = null;
		
		// An unconnected state is thrown as RetryException rather than returned, so the retry loop
		// gets a chance to reconnect before the next attempt.
		if (!isConnected()) {
			// This will cause RetryCommand to not only retry but to execute any
			// onRetry methods when it catches this exception that should function
			// to restore connection
			IllegalStateException ise = new IllegalStateException(
					"No active SSH connection available.");
			throw new RetryException("Command execution failed", ise);
		}
		
		try {
			cmd = sshSession.executeCommand(command, timeout, checkStatus);
		} catch (ConnectException | IllegalArgumentException | IllegalStateException e) {
			// Also need to catch exceptions so it can be rethrown as RetryException
			// in order to force a retry.
			logger.debug("executeCmd() - command execution failed with error {}", e);
			// Wrapping these in the unchecked RetryException is what lets the lambda passed to
			// RetryCommand throw them without a checked signature.
			throw new RetryException("Command execution failed", e);
		} 
		
		return cmd;
	}

	/**
	 * Tests whether and active ssh connection may be used for communication
	 */
	@Override
	public boolean isConnected() {
		if (sshSession == null){
			return false;
		}
		return sshSession.hasActiveConnection();
	}

	/**
	 * 
	 * Starts an SSH session on the channel
	 * 
	 * @throws RemoteException 
	 */
	@Override
	public void connect() throws RemoteException {
		logger.debug("connect() - start");
		
		if (sshSession == null) {
			
			logger.error("connect() - SSH session is null");
			// Unlike disconnect, a missing session here is an error: there is nothing to reconnect
			// once the reference has been cleared.
			throw new IllegalStateException("No SSH session available");
		
		}
		
		try {
			sshSession.startConnection();
		
		} catch (IllegalStateException | IOException | AuthenticationException e) {
			
			logger.debug("connect() - starting SSH connection failed with error {}", e);
			throw new RemoteException("Failed to start connection", e);
		}
				
		logger.debug("connect() - end");
	}

	/**
	 * Terminates channel and session
	 * @throws RemoteException 
	 */
	@Override
	public void disconnect() throws RemoteException {
		logger.debug("disconnect() - start");
		
		if (sshSession == null) {
			logger.debug("disconnect() - session null, already disconnected");
			return;
		}
		
		// A session with no active connection is simply dropped; the shell is closed before the
		// connection because it runs on top of it.
		if (sshSession.hasActiveConnection()) {
			
				try {
					if(sshSession.hasActiveSession()) {
						sshSession.closeShellSession();
					}
					sshSession.closeConnection();
					
					logger.debug("disconnect() - session disconnected");
				} 
				catch(IllegalStateException | IOException e) {
					// Setting session to null here to ensure continued calls
					// to disconnect don't lead to recursive call. What should happen is
					// rmi doesn't find a remote reference at some point
					logger.debug("disconnect() - disconnect failed with error {}", e);
					// The reference is cleared before rethrowing so a repeated disconnect returns
					// early instead of failing on the same session again.
					sshSession = null;
					throw new RemoteException("Failed to disconnect", e);
				}
				
		}
		
		// After this the object cannot connect again; connect throws IllegalStateException on a
		// null session.
		sshSession = null;

		logger.debug("disconnect() - end");

	}
	
	/**
	 * Check command result returned from server for expected output and exit code
	 * @param expectedExitCode expected maximum exit code returned from command
	 * @param expectedOutput text that the output must contain (case-insensitive)
	 * @param cmdResult result from server
	 */
	protected boolean isResultOk(int expectedExitCode, String expectedOutput, SshSession.CmdResult cmdResult) {	
		logger.debug("isResultOk() - start");
		
		if (cmdResult == null){
			logger.error("isResultOk() - command result is null");
			return false;
		}
		
		// Check if return result from command is at or below expected and that there is no error text
		if ((cmdResult.exitStatus > expectedExitCode) || !StringUtils.isBlank(cmdResult.error)) {
			logger.error("isResultOk() - unexpected result received: (exit status {}) {}", cmdResult.exitStatus, cmdResult.error);		
			return false;
		}	
		//Check if we didn't get a reply
		if(StringUtils.isBlank(cmdResult.output)) {
			logger.error("isResultOk() - unexpected empty output received: (exit status {})", cmdResult.exitStatus);
			return false;
		}
		//Check that the reply contains the expected output
		if (!cmdResult.output.toLowerCase().contains(expectedOutput.toLowerCase())){
			logger.error("isResultOk() - unexpected command output received: {}", cmdResult.output);
			return false;
		}
		logger.debug("isResultOk() - end, result as expected: {} (exit status {})",
				cmdResult.output, cmdResult.exitStatus);

		return true;
	}
	

	/**
	 * Check command result returned from server for exit code
	 * @param expectedExitCode expected maximum exit code returned from command
	 * @param cmdResult result from server
	 */
	protected boolean isResultOk(int expectedExitCode, SshSession.CmdResult cmdResult) {	
		logger.debug("isResultOk() - start");
		
		if (cmdResult == null){
			logger.error("isResultOk() - command result is null");
			return false;
		}
		
		// Check if return result from command is at or below expected and that there is no error text
		if ((cmdResult.exitStatus > expectedExitCode) || !StringUtils.isBlank(cmdResult.error)) {
			logger.error("isResultOk() - unexpected result received: (exit status {}) {}", cmdResult.exitStatus, cmdResult.error);		
			return false;
		}	
		
		logger.debug("isResultOk() - result as expected: {} (exit status {})",
			cmdResult.output, cmdResult.exitStatus);

		return true;
	}
	

}
