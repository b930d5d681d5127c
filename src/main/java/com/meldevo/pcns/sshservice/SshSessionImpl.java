/*
 * Wraps an sshj SSHClient to configure, connect and authenticate one SSH connection, then run
 * commands, open a single interactive shell or upload files over it. Setters validate their input,
 * store credentials in fields and raise a readiness counter that startConnection checks before it
 * connects. startConnection must succeed before startShell or executeCommand, which both require a
 * connected, authenticated client and no open shell. Each executeCommand opens and closes its own
 * session, while the one shell session stays in a field until closeShellSession or closeConnection
 * closes it.
 */
package com.meldevo.pcns.sshservice;

import com.meldevo.pcns.util.CountdownTimer;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;

import net.schmizz.keepalive.KeepAliveProvider;
import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.OpenFailException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SshSessionImpl implements SshSession {
	
	/**
	 * Shared by every instance; only the connection and authentication steps log at debug or
	 * error, and the per-command details log at trace.
	 */
	private static final Logger logger = LogManager.getLogger(SshSessionImpl.class);

	/**
	 * Created lazily by setConnectionConfig, setSshKey or startConnection, whichever runs first,
	 * so a key can be loaded before connecting.
	 */
	private SSHClient client;
	
	/**
	 * Holds only the interactive shell; executeCommand sessions are local and never stored here,
	 * so hasActiveSession ignores them.
	 */
	private Session shellSession;
	
	private String host;
	private String username;
	private String password;
	private Integer port;
	private KeyProvider sshKeyProv;

	private int sessionTimeout;

	/**
	 * Each successful setHost, setUsername, setPassword or setSshKey call adds one, and canConnect
	 * needs at least 3; setConnectionConfig with host, username and password reaches exactly 3.
	 * setPort and setTimeout leave it unchanged.
	 */
	private int readyToConnectScore = 0;
	public static final int KEEP_ALIVE_INTERVAL = 15;
	/**
	 * Passed to the keep-alive after connect; stays 15 unless the config supplies keepAlivePeriod.
	 */
	private int keepAliveInterval = KEEP_ALIVE_INTERVAL;

	public SshSessionImpl() {
		// Security.addProvider leaves the provider list unchanged when BouncyCastle is already
		// installed, so building several sessions adds it only once.
		Security.addProvider(new BouncyCastleProvider());
	}

	SSHClient makeClient() {
		DefaultConfig config = new DefaultConfig();
		// Installing the keep-alive provider here is what gives startConnection a keep-alive
		// object whose interval it can set after connecting.
		config.setKeepAliveProvider(KeepAliveProvider.KEEP_ALIVE);
		return new SSHClient(config);
	}

	public void setConnectionConfig(SshConnectionConfig config) throws IllegalArgumentException, IOException {
		
		if (config == null) {
			throw new IllegalArgumentException("Config object cannot be null.");
		}
		
		setHost(config.host);
		setUsername(config.username);
		// Copied as is, so a null port makes startConnection use the client's default port.
		this.port = config.port;
		if (config.keepAlivePeriod != null) {
			this.keepAliveInterval = config.keepAlivePeriod;
		}
		
		// The client must exist before setSshKey, because loading keys goes through it.
		if (this.client == null) {
			this.client = makeClient();
		}

		// A password wins over a key: if both are given, the key is never loaded. With only a key,
		// password is cleared so startConnection takes the public-key branch.
		if (!StringUtils.isBlank(config.password)) {
			setPassword(config.password);
		} else if (!StringUtils.isBlank(config.sshKeyLocation)) {
			this.password = null;
			if (!StringUtils.isBlank(config.keyPassphrase)) {
				setSshKey(config.sshKeyLocation, config.keyPassphrase);
			} else {
				setSshKey(config.sshKeyLocation);
			}
		} else {
			throw new IllegalArgumentException("Missing authentication details, password and sshKeyLocation cannot be both blank.");
		}

		// Runs last, so a negative timeout throws after host, username and credentials have
		// already been stored and counted.
		setTimeout(config.timeout);
	}

	public void setHost(String host) throws IllegalArgumentException {
		if (StringUtils.isBlank(host)) {
			throw new IllegalArgumentException("Host parameter is missing.");
		}
		this.host = host;
		readyToConnectScore++;
	}

	public void setUsername(String username) throws IllegalArgumentException {
		if (StringUtils.isBlank(username)) {
			throw new IllegalArgumentException("Username parameter is missing.");
		}
		this.username = username;
		readyToConnectScore++;
	}

	public void setPassword(String password) throws IllegalArgumentException {
		if (StringUtils.isBlank(password)) {
			throw new IllegalArgumentException("Password parameter is missing.");
		}
		this.password = password;
		readyToConnectScore++;
	}

	@Override
	public void setSshKey(String keyLocation) throws IllegalArgumentException, IOException {
		if (StringUtils.isBlank(keyLocation)) {
			throw new IllegalArgumentException("Ssh key location parameter is missing.");
		}
		if (this.client == null) {
			this.client = makeClient();
		}
		// The key file is read now, so a missing or unreadable file throws IOException here rather
		// than at connect time.
		this.sshKeyProv = this.client.loadKeys(keyLocation);
		readyToConnectScore++;
	}

	@Override
	public void setSshKey(String keyLocation, String passphrase) throws IllegalArgumentException, IOException {
		if (StringUtils.isBlank(keyLocation)) {
			throw new IllegalArgumentException("Ssh key location parameter is missing.");
		}
		if (StringUtils.isBlank(passphrase)) {
			throw new IllegalArgumentException("Passphrase parameter is missing.");
		}
		if (this.client == null) {
			this.client = makeClient();
		}
		this.sshKeyProv = this.client.loadKeys(keyLocation, passphrase);
		readyToConnectScore++;
	}

	@Override
	public void setTimeout(int sessionTimeout) throws IllegalArgumentException {
		if (sessionTimeout < 0) {
			throw new IllegalArgumentException("Timeout parameter cannot be negative.");
		}
		this.sessionTimeout = sessionTimeout;
	}

	@Override
	public void startConnection() throws IOException, ConnectException, IllegalStateException, AuthenticationException {

		// Throws IllegalStateException when fewer than three settings have been counted, before
		// any network activity.
		if (canConnect()) {
			if (this.client == null) {
				this.client = makeClient();
			}
			// PromiscuousVerifier accepts whatever host key the server presents, so no known-hosts
			// check is made.
			this.client.addHostKeyVerifier(new PromiscuousVerifier());
			this.client.setTimeout(sessionTimeout);

			logger.debug("Connecting to host {} now", host);
			if (port == null)
				this.client.connect(host);
			else
				this.client.connect(host, port);
			
			// Must follow connect, since the connection object exists only once the transport is
			// up.
			this.client.getConnection().getKeepAlive().setKeepAliveInterval(keepAliveInterval);

			try {
				// A null password means key authentication; setConnectionConfig clears password
				// when it chooses the key.
				if (this.password != null) {
					logger.debug("Authenticating with host {} now, using password.", host);
					this.client.authPassword(username, password);
				} else {
					logger.debug("Authenticating with host {} now, using key.", host);
					this.client.authPublickey(username, sshKeyProv);
				}	
			} catch (UserAuthException e) {
				logger.error("SSH authentication failed with error {}", e.getMessage());
				// The sshj failure is turned into the JNDI AuthenticationException the interface
				// declares, and only its message is logged.
				throw new AuthenticationException("Failed to connect session due authentication failure");
			}
		} else {
			throw new IllegalStateException("Session not correctly configured.");
		}
	}

	@Override
	public ShellStreams startShell() throws IllegalStateException, ConnectException {
		
		ShellStreams streams = null;
		
		// canStartSession either returns true or throws, so streams is always filled when this
		// method returns normally.
		if (canStartSession()) {
			try {
				shellSession = this.client.startSession();
				// A pseudo-terminal is allocated before starting the shell, as interactive shells
				// usually expect.
				shellSession.allocateDefaultPTY();
				shellSession.startShell();
				streams = new ShellStreams();
				streams.shellInput = shellSession.getInputStream();
				streams.shellOutput = shellSession.getOutputStream();
			} catch (ConnectionException | TransportException e) {
				logger.error("Starting shell session failed with error {}", e.getMessage());
				throw new ConnectException("Failed to start session");
			}
		}
		
		return streams;
	}

	@Override
	public CmdResult executeCommand(String command, int wait) throws IllegalArgumentException, IllegalStateException,
			ConnectException {
		return executeCommand(command, wait, true);
	}

	@Override
	public CmdResult executeCommand(String command, int wait, boolean readStreams)
			throws IllegalArgumentException, IllegalStateException, ConnectException {
		
		logger.trace("Executing command with wait: {} and readStreams: {}", wait, readStreams);
		
		Session session = null;
		CmdResult result;
		
		if (StringUtils.isBlank(command)) {
			throw new IllegalArgumentException("Command parameter is missing.");
		}
		if (wait < 0) {
			throw new IllegalArgumentException("Wait parameter cannot be negative.");
		}

		if (canStartSession()) {
			try {
				// Both timeouts are in milliseconds while wait is in seconds: wait 5 becomes 5000
				// ms. These values overwrite the timeout set in startConnection for later calls
				// too.
				this.client.setTimeout((int) TimeUnit.SECONDS.toMillis(wait));
				this.client.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(wait));
				
				session = this.client.startSession();
				
				// The null, closed or EOF case throws a ConnectionException outside the inner try,
				// so the outer catch handles it and reports "Failed to start session".
				if (session == null || !session.isOpen() || session.isEOF()) {
					logger.error("executeCommand() - failed to open session (session is null: {})", session == null);
					throw new ConnectionException("No valid session available");
				}
				logger.trace("executeCommand() - session started and open: {}", session.isOpen());

				try {
					final Session.Command cmd = session.exec(command);
					result = new CmdResult();
					if (cmd != null) {
						// With readStreams false, output and error stay null and exitStatus keeps
						// its default 0, since nothing is read.
						if (readStreams) {
							logger.trace("Reading output streams");
							
							final InputStream inputStream = cmd.getInputStream();
							final InputStream errorStream = cmd.getErrorStream();
							if (inputStream != null) {
								logger.trace("executeCommand() - reading command InputStream");	
								// readFully blocks until the remote side ends the stream, so the
								// output is complete before the exit status is queried.
								result.output = IOUtils.readFully(cmd.getInputStream()).toString();							
							}
							if (errorStream != null) {
								logger.trace("executeCommand() - reading command ErrorStream");								
								result.error = IOUtils.readFully(cmd.getErrorStream()).toString();
							}
							try {
								logger.trace("executeCommand() - trying to retrieve exit status");
								// A failure here is only logged; the result is still returned with
								// exitStatus left at 0.
								result.exitStatus = cmd.getExitStatus();
								logger.trace("Exit status: {}", result.exitStatus);
							}
							catch (Exception e) {
								logger.error("executeCommand() - failed to retrieve exit status with error: {}", e);
							}
						}
						
						// Waits up to wait seconds for the command to end; after the streams have
						// been read this usually returns at once.
						cmd.join(wait, TimeUnit.SECONDS);
					} else {
						logger.error("executeCommand() - failed to execute command, returned Command object is null");
						throw new ConnectionException("Command execution failed");
					}

					
				} catch (ConnectionException | TransportException e) {
					logger.debug("Command execution failed with error {}", e);
					throw new ConnectException("Failed to execute command");
				} catch (IOException e) {
					logger.error("Failed to read the output for shell command, error {}", e);
					throw new ConnectException("Failed to read shell output");
				}
			} catch (ConnectionException | TransportException e) {
				logger.error("Starting session for command execution failed with error {}", e);
				if (e instanceof OpenFailException) {
					OpenFailException ofe = (OpenFailException) e;
					logger.error("Session failure reason: {}", ofe.getReason());
				}
				throw new ConnectException("Failed to start session");
			} catch (Exception e) {
				logger.error("Starting session for command execution failed with error {}", e);
				throw new ConnectException("Failed to start session");
			} finally {
				// Runs on success and failure alike, so each command's session is closed even when
				// reading or executing throws.
				try {
					if (session != null) {
						logger.trace("Closing SSH session");
						session.close();
						// A one-second CountdownTimer pause follows every close, so each
						// executeCommand call takes at least about one second once its session was
						// opened.
						CountdownTimer timer = new CountdownTimer(1L, TimeUnit.SECONDS);
						timer.sleep();
						logger.trace("Session closed: {}", !session.isOpen());
					}
				} catch (TransportException | ConnectionException e) {
					logger.error("Closing session failed with error {}", e);
				}
			}
		} else {
			throw new IllegalStateException("Can't create a session.");
		}

		return result;
	}

	@Override
	public boolean hasActiveSession() {
		// Reflects only the interactive shell, not sessions opened by executeCommand.
		boolean active = (shellSession != null && shellSession.isOpen());
		logger.trace("hasActiveSession() - {}", active);
		return active;
	}

	@Override
	public boolean hasActiveConnection() {
		// Requires both transport connection and authentication, so a connected but
		// unauthenticated client counts as inactive.
		boolean active = ((this.client != null) && (this.client.isConnected()) && (this.client.isAuthenticated()));
		logger.trace("hasActiveConnection() - {}", active);
		return active;
	}

	/**
	 * Returns true only when an open shell was closed; false means there was no open shell. Throws
	 * when the client is missing or disconnected.
	 */
	private boolean closeSession() throws IllegalStateException, ConnectException {
		boolean closed = false;

		if ((this.client == null) || !this.client.isConnected()) {
			throw new IllegalStateException("No active client connection available");
		}

		if (hasActiveSession()) {
			try {
				shellSession.close();
				closed = true;
			} catch (TransportException | ConnectionException e) {
				logger.error("Closing session failed with error {}", e.getMessage());
				throw new ConnectException("Failed to close session");
			}
		}

		return closed;
	}

	@Override
	public void closeConnection() throws IllegalStateException, IOException, ConnectException {
		// closeSession throws on a missing or disconnected client, so in that case client.close is
		// never reached.
		closeSession();
		this.client.close();
	}

	@Override
	public void closeShellSession() throws IllegalStateException, ConnectException {
		if (!closeSession()) {
			logger.debug("Unable to close shell session, no active session found.");
		}
	}

	private boolean canStartSession() {
		// Only one interactive shell may be open at a time; commands are also refused while a
		// shell is open.
		if ((this.client == null) || (!this.client.isConnected() || !this.client.isAuthenticated())) {
			throw new IllegalStateException("No active ssh connection available.");
		} else if (hasActiveSession()) {
			throw new IllegalStateException("Another session is already open.");
		}

		return true;
	}

	private boolean canConnect() {
		return (readyToConnectScore >= 3);
	}

	/**
	 * Not validated and not counted toward readiness; it overrides any port taken from
	 * setConnectionConfig.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void scpUpload(String localPath, String remotePath) throws IOException, IllegalStateException {
		// Only the setup counter is checked, not hasActiveConnection, so the transfer relies on
		// startConnection having already run.
		if (!canConnect()) {
			throw new IllegalStateException("Session not correctly configured.");
		} else {
			// Compression is requested on the client before the SCP transfer is created.
			this.client.useCompression();
			this.client.newSCPFileTransfer().upload(localPath, remotePath);
		}
	}
}
