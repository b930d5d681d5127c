package com.meldevo.pcns.sshservice;

import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.PatternSyntaxException;

import javax.naming.AuthenticationException;

import lombok.NonNull;

import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.MultiResult;
import net.sf.expectit.Result;
import net.sf.expectit.matcher.Matcher;
import net.sf.expectit.matcher.Matchers;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Supplier for executing an SSHAction.
 * 
 * Once an action has been run to a timeout or completed, before it's done it
 * must drop the CountDownLatched that it holds.
 */
public class SSHActionSupplier implements Supplier<LatchRelease> {

	/** Logger */
	private static final Logger logger = LogManager.getLogger(SSHActionSupplier.class);
	
	/** Regular expression for a regular user prompt on a Linux system */
	public static final String LINUX_USER_PROMPT = "\\$\\s";
	
	/** Regular expression for a super user prompt on a Linux system */
	public static final String LINUX_ROOT_PROMPT = "#\\s";

	/** Regular expression for the prompt on the APC RPDU */
	public static final String WINDOWS_RPDU_PROMPT = "\\w>";
	
	/** The action to execute. */
	private SSHSettings action;
	
	/** The latch to drop when execution is completed or skipped */
	private CountDownLatch latch;

	/** Initialized SSH Session */
	private SshSession sshSession;
	
	/**
	 * @param action the supplied SSHAction
	 * @param latch shared with other SSHAction suppliers
	 * @param sshSession the session used to run the action
	 */
	public SSHActionSupplier(@NonNull SSHSettings action, @NonNull CountDownLatch latch, @NonNull SshSession sshSession) {
		logger.debug("SSHActionRunner() - start");
		this.action = action;
		this.latch = latch;
		this.sshSession = sshSession;
	}

	/**
	 * Returns the encapsulated SSHAction.
	 * @return SSHSettings
	 */
	public SSHSettings getAction() {
		return action;
	}

	/**
	 * Returns the encapsulated CountDownLatch.
	 * @return CountDownLatch
	 */
	public CountDownLatch getLatch() {
		return latch;
	}
	
	/**
	 * Releases the CountDownLatch.
	 * @param releaseType
	 */
	public void releaseLatch(LatchRelease releaseType) {
		switch (releaseType){
		case SKIPPED:
			logger.debug("releaseLatch() - releasing latch on '{}', task has already run.", action.getName());
			break;
		case COMPLETE:
			logger.debug("releaseLatch() - releasing latch on '{}', task has completed.", action.getName());
			break;
		case TIMEOUT:
			logger.debug("releaseLatch() - releasing latch on '{}', task has taken more time than configured.", action.getName());
			break;
		default:
			logger.debug("releaseLatch() - releasing latch on '{}', due to {}", action.getName(), releaseType);
			break;
		}
		// Must be called once per supplier; extra calls would release runSSHActions early for
		// other actions sharing the latch.
		latch.countDown();
		logger.debug("releaseLatch() - latches pending: {}", latch.getCount());
	}
	
	/**
	 * For each command in the file, send the command along the
	 * interactive shell, then wait for the next prompt while
	 * looking for a new prompt.  All remote command output is
	 * sent to the log.
	 * @return LatchRelease
	 */
	private LatchRelease lineByLine() {
		logger.debug("lineByLine() - start");
		LatchRelease result = LatchRelease.COMPLETE;
		Expect expect = null;
		try {
		
			sshSession.setConnectionConfig(action.getSSHConnectionConfig());
			sshSession.startConnection();
			
			Path commandFile = Paths.get(action.getCommandFilePath());
		    List<String> commands = Files.readAllLines(commandFile);

		    SshSession.ShellStreams streams = sshSession.startShell();
			
			// Each command waits for its prompt at most as long as the manager's future timeout; only
			// the first prompt is bounded to 30 seconds.
			expect = new ExpectBuilder().withTimeout(SSHActionManager.RUNTIME_GRACE + action.getRuntime(), TimeUnit.SECONDS).withInputs(streams.shellInput)
					.withOutput(streams.shellOutput).build();

			Matcher<MultiResult> promptMatcher = getPromptMatcher();
			
			Result first = expect.withTimeout(30, TimeUnit.SECONDS).expect(promptMatcher);
			logger.debug("lineByLine() - SSH Action Output:");
			logger.debug(first.getInput());
			
			if (first.isSuccessful()) {
				for (String command : commands) {
					// Blank lines are skipped so they do not produce an extra prompt to wait for.
					if (StringUtils.isNotEmpty(command)){
						expect.sendLine(command);
						Result r = expect.expect(promptMatcher);
						logger.debug(r.getInput());
					}
				}
			} else {
				logger.error("lineByLine() - failed to detect remote command prompt.  Aborting SSH Action: {}", action.getName());
				result = LatchRelease.ERROR;
			}

		} catch (AuthenticationException | IllegalStateException | IllegalArgumentException | IOException e) {
			logger.error("lineByLine() - SSH Action: {} failed with error: {}", action.getName(), e);
			result = LatchRelease.ERROR;
		} finally {
			// Closed on every path, including when an exception is thrown.
			try {
				if (expect != null) {
					expect.close();
				}
			} catch (Exception e) {
				logger.error("lineByLine() - SSH Action: {} failed to close shell: {}", action.getName(), e);
			}
			try {
				sshSession.closeConnection();
			} catch (Exception e) {
				logger.error("lineByLine() - SSH Action: {} failed to close connection: {}", action.getName(), e);
			}
		}
		logger.debug("lineByLine() - end");
		return result;
	}
	
	/**
	 * Builds a regex prompt matcher using the custom prompt if specified along with a list
	 * of standard prompts. If no custom prompt is configured or it is invalid, a default
	 * matcher with commonly used Linux and Windows RPDU standard prompts is used.   
	 * @return matcher for remote command prompts
	 */
	@SuppressWarnings("unchecked")
	protected Matcher<MultiResult> getPromptMatcher() {
		logger.debug("getPromptMatcher() - start");
		
		String customPrompt = action.getCustomPrompt();
		Matcher<MultiResult> promptMatcher = null;
		
		if (StringUtils.isNotBlank(customPrompt)) {
			try {
				// An invalid custom regex is caught here and falls back to the defaults rather
				// than failing the action.
				Matcher<Result> singlePromptMatcher = Matchers.regexp(customPrompt);
				
				logger.debug("getPromptMatcher() - adding custom prompt from config to prompt matchers: {}", customPrompt);
				
				// The custom prompt is added to, not substituted for, the standard prompts, so any
				// of them ends a command.
				promptMatcher = Matchers.anyOf(
					singlePromptMatcher,
					Matchers.regexp(LINUX_ROOT_PROMPT),
					Matchers.regexp(LINUX_USER_PROMPT),
					Matchers.regexp(WINDOWS_RPDU_PROMPT)
				);
				
			} catch (PatternSyntaxException e) {
				logger.error("getPromptMatcher() - found custom prompt regular expression in config" 
					+ " but failed to compile, error: {}", e);
			}
		}
		
		if (promptMatcher == null) {
			logger.debug("getPromptMatcher() - using default prompt matchers only");
			promptMatcher = Matchers.anyOf(
				Matchers.regexp(LINUX_ROOT_PROMPT),
				Matchers.regexp(LINUX_USER_PROMPT),
				Matchers.regexp(WINDOWS_RPDU_PROMPT)
			);		
		}
		
		logger.debug("getPromptMatcher() - end");
		return promptMatcher;
	}

	/**
	 * Executes the SSH Action.
	 * 		Wait for the Timer configured Action Delay
 	 * 		Start the Action Duration Timer
 	 * 		Call a method that runs through each line in the action
	 * 		If the Action Duration Timer has not yet elapsed {
 	 * 			Wait for it to elapse
 	 * 		}
	 */

	@Override
	public LatchRelease get() {
		LatchRelease result = LatchRelease.COMPLETE;
		try {
			
			// A disabled action returns COMPLETE without doing anything.
			if (action.isEnabled()) {
				
				logger.info("run() - executing SSH Action: {}", action.getName());
				
				logger.debug("run() - waiting for the SSH Action Delay: {}", action.getDelay());
				CountdownTimer delayTimer = new CountdownTimer(action.getDelay(), TimeUnit.SECONDS);
				delayTimer.sleep();

				logger.debug("run() - starting SSH Action duration timer: {}", action.getDuration());
				CountdownTimer durationTimer = new CountdownTimer(action.getDuration(), TimeUnit.SECONDS);
				
				result = lineByLine();

				boolean durationExceeded = false;

				// A run that finishes early waits out the rest of the duration, so each action
				// takes at least delay plus duration.
				if (durationTimer.hasElapsed()) {
					logger.debug("run() - Duration has elapsed.  Setting result to TIMEOUT");
					durationExceeded = true;
				} else {
					logger.debug("run() - waiting any remainder on the duration.");
					durationTimer.sleep();
					logger.debug("run() - duration clock elapsed.");
				}
				
				// ERROR wins over TIMEOUT when both happen.
				if (durationExceeded && (result != LatchRelease.ERROR)){
					result = LatchRelease.TIMEOUT;
				}
			} 
		} catch (Exception e) {
			logger.error("run() - error running ssh Action: {}", e);
			result = LatchRelease.ERROR;
		}
		logger.debug("run() - end, result: {}", result);
		return result;
	}
}
