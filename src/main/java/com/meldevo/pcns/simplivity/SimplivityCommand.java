package com.meldevo.pcns.simplivity;

import com.meldevo.pcns.sshservice.SSHCommand;

import java.util.concurrent.TimeUnit;

/**
 * Each command carries its own timeout; the force variant uses 30 seconds against 120 for the safe
 * one, so a forced shutdown gives up sooner.
 */
public class SimplivityCommand extends SSHCommand {

	// Force shut down an OVC (low timeout on shutdown)
	public static final SimplivityCommand SVT_SHUTDOWN_FORCE = new SimplivityCommand(
			"/var/tmp/build/cli/svt-shutdown-force --emergency --force",
			30, TimeUnit.SECONDS);

	// Safely shut down an OVC (high timeout on shutdown)
	public static final SimplivityCommand SVT_SHUTDOWN_SAFE = new SimplivityCommand(
			"/var/tmp/build/cli/svt-shutdown-safe --emergency",
			120, TimeUnit.SECONDS);

	// Check the status of svt-shutdown-safe on OVC
	public static final SimplivityCommand SVT_SHUTDOWN_STATUS = new SimplivityCommand(
			"/var/tmp/build/cli/svt-shutdown-status",
			120, TimeUnit.SECONDS);

	// Collect version info for an OVC
	public static final SimplivityCommand SVT_VERSION_SHOW = new SimplivityCommand(
			". ~/.profile; /var/tmp/build/cli/svt-version-show",
			30, TimeUnit.SECONDS);

	// Collect status information on a Simplivity option executed on the OVC
	public static final SimplivityCommand STATUS_CHECK = new SimplivityCommand(
			"if [ $? == 0 ]; then echo \"ACK\"; else echo \"NAK\"; fi",
			30, TimeUnit.SECONDS);

	/**
	 * The timeout is passed to SSHCommand together with its unit, e.g. 120 with SECONDS for two
	 * minutes.
	 */
	public SimplivityCommand(String command, int timeout, TimeUnit timeoutUnit) {
		super(command, timeout, timeoutUnit);
	}
}
