/*
 * Runs one configured SSH action, presumably on its own thread, since it is a Runnable. If the
 * action is enabled, run first waits out its delay, then opens an SSH session, starts a shell and
 * sends each command line from the action's file, waiting for a shell prompt after each one. It
 * then waits until the action's duration has passed. run never counts the latch down itself; each
 * releaseLatch call lowers it by one.
 */
package com.meldevo.pcns.sshservice;

import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;

import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.MultiResult;
import net.sf.expectit.Result;
import net.sf.expectit.matcher.Matcher;
import net.sf.expectit.matcher.Matchers;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSHActionRunner implements Runnable
{
	private static final Logger logger = LogManager.getLogger( SSHActionRunner.class );
	/**
	 * These are regular expressions, not literal prompts. lineByLine accepts a match of any one of
	 * the three as a ready prompt.
	 */
	public static final String LINUX_USER_PROMPT = "\\$\\s";
	public static final String LINUX_ROOT_PROMPT = "#\\s";
	public static final String WINDOWS_RPDU_PROMPT = "\\w>";


	private SSHSettings action;
	private CountDownLatch latch;

	/**
	 * A null action or latch is rejected with IllegalArgumentException, so the other methods can
	 * use both fields without null checks.
	 */
	public SSHActionRunner( SSHSettings action, CountDownLatch latch )
	{
		logger.debug( "SSHActionRunner() - start" );
		// make sure to handle nulls
        if ( ( null != action ) && ( null != latch ))
        {
            this.action = action;
            this.latch = latch;
        }
	    else
        {
            logger.debug( "SSHActionRunner() - action/latch is null");
			throw new IllegalArgumentException();
        }
	}

	public SSHSettings getAction()
	{
		return action;
	}

	public CountDownLatch getLatch()
	{
		return latch;
	}

	/**
	 * The reason only chooses the log message. Every call, whatever the reason, counts the latch
	 * down once.
	 */
	public void releaseLatch(LatchRelease reason)
	{
		switch ( reason )
		{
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
				break;
		}
		latch.countDown();
		logger.debug("releaseLatch() - latches pending: {}", latch.getCount());
	}

	private void lineByLine()
	{
		logger.debug( "lineByLine() - start" );
		SshSession	session = null;
		Expect expect = null;
		try
		{
			session = ServiceManager.getInstance().getSshService().getSshSession();
			session.setConnectionConfig( action.getSSHConnectionConfig() );
			session.startConnection();
			// The file is read after connecting, so a missing file still opens a connection. The
			// finally block below then closes it.
			List<String> lines = Files.readAllLines(Paths.get(action.getCommandFilePath()));
			SshSession.ShellStreams streams = session.startShell();

			// Each command waits for its prompt at most as long as the manager waits for the action.
			expect =
					new ExpectBuilder().withTimeout( SSHActionManager.RUNTIME_GRACE + action.getRuntime(), TimeUnit.SECONDS )
							.withInputs( streams.shellInput )
							.withOutput( streams.shellOutput )
							.build();
			Matcher<MultiResult> promptFinder = Matchers.anyOf( Matchers.regexp(LINUX_ROOT_PROMPT), Matchers.regexp(LINUX_USER_PROMPT), Matchers.regexp(WINDOWS_RPDU_PROMPT) );
			Result response;

			// wait for the first prompt before sending any commands.
			// remote device may be sitting on a login banner.
			response = expect.withTimeout( 30, TimeUnit.SECONDS ).expect( promptFinder );
			logger.debug("lineByLine() - SSH Action Output:");
			logger.debug(response.getInput());
			// If no prompt appears before the timeout, the result is unsuccessful and none of the
			// commands are sent.
			if ( response.isSuccessful() )
			{
				for ( String line : lines )
				{
					// Only zero-length lines are skipped. A line of spaces is still sent.
					if ( StringUtils.isNotEmpty( line ) )
					{
						expect.sendLine( line );
						// wait for user, root or RPDU prompt.
						response = expect.expect( promptFinder );
						logger.debug(response.getInput());
					}
				}
			}
			else
			{
				logger.error("lineByLine() - failed to detect remote command prompt.  Aborting SSH Action: {}", action.getName());
			}
		}
		catch ( AuthenticationException | IllegalStateException | IllegalArgumentException | IOException e )
		{
			logger.error( "lineByLine() - SSH Action: {} failed with error: {}", action.getName(), e );
		}
		finally
		{
			// The connection is closed on every path, including after an exception.
			try
			{
				// The shell is closed before the session, and each close has its own try, so a
				// failure in the first does not skip the second.
				if ( null != expect )
				{
					expect.close();
				}
			}
			catch ( IOException e )
			{
				logger.error( "lineByLine() - SSH Action: {} failed to close shell: {}", action.getName(), e );
			}
			try
			{
				if ( null != session )
				{
					session.closeConnection();
				}
			}
			catch ( Exception e )
			{
				logger.error( "lineByLine() - SSH Action: {} failed to close connection: {}", action.getName(), e );
			}
		}
		logger.debug( "lineByLine() - end" );
	}

	@Override
	public void run()
	{
		try
		{
			// A disabled action does nothing, not even the delay.
			if ( action.isEnabled() )
			{
				logger.info( "run() - executing SSH Action: {}", action.getName() );

				logger.debug( "run() - waiting for the SSH Action Delay: {}", action.getDelay() );
				CountdownTimer clock = new CountdownTimer( action.getDelay(), TimeUnit.SECONDS );
				clock.await();

				logger.debug("run() - starting SSH Action duration timer: {}", action.getDuration());
				// The duration clock starts before the commands run, so the commands' own time
				// counts toward it. With a 60 s duration and a 20 s script, the final await waits
				// about 40 s more; if the script overruns, await returns at once.
				clock = new CountdownTimer( action.getDuration(), TimeUnit.SECONDS );

				lineByLine();

                clock.await();
			}
		}
		catch ( Throwable t )
		{
			logger.error( "run() - error running ssh Action: {}", t );
		}
	}

}
