package com.meldevo.pcns.sshservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import javax.naming.AuthenticationException;

/**
 * 
 * This class represent an SSH connection to a server
 *
 */
public interface SshSession {

	/**
	 * This class represent the configuration used to create an SSH session
	 *
	 */
	public static class SshConnectionConfig {
		/**
		 * IP address of the host to connect to
		 */
		public String host;

		/**
		 * Username of the account used to connect to host
		 */
		public String username;

		/**
		 * Password of the account used to connect to host: OPTIONAL
		 */
		public String password;

		/**
		 * Location of the private key file (SSH key): OPTIONAL
		 */
		public String sshKeyLocation;

		/**
		 * Passphrase used to unlock the SSH private key file: OPTIONAL
		 */
		public String keyPassphrase;

		/**
		 * Session timeout in milliseconds. ZERO means the session won't timeout.
		 */
		public int timeout;

		/**
		 * SSH port: OPTIONAL
		 */
		public Integer port;

		/**
		 * Keep alive period: OPTIONAL
		 */
		public Integer keepAlivePeriod;

	}

	/**
	 * Sets the SSH configuration.
	 * 
	 * @param config {@link SshConnectionConfig} object
	 * @throws IllegalArgumentException invalid host parameter 
	 * @throws IOException read error ssh key file
	 */
	public void setConnectionConfig(SshConnectionConfig config) throws IllegalArgumentException, IOException;
	
	/**
	 * Sets the host parameter
	 * 
	 * @param host parameter
	 * @throws IllegalArgumentException invalid host parameter 
	 */
	public void setHost(String host) throws IllegalArgumentException;

	/**
	 * Sets the username parameter
	 * 
	 * @param Username parameter
	 * @throws IllegalArgumentException invalid username parameter 
	 */
	public void setUsername(String username) throws IllegalArgumentException;

	/**
	 * Sets the password parameter
	 * 
	 * @param Password parameter
	 * @throws IllegalArgumentException invalid password parameter 
	 */
	public void setPassword(String password) throws IllegalArgumentException;

	/**
	 * Sets the ssh key (without passphrase) parameter
	 * 
	 * @param SshKey parameter
	 * @throws IllegalArgumentException invalid ssh key location parameter 
	 * @throws IOException ssh key file read error 
	 */
	public void setSshKey(String keyLocation) throws IllegalArgumentException, IOException;
	
	/**
	 * Sets the ssh key parameter
	 * 
	 * @param Key location parameter
	 * @param Key passphrase parameter
	 * @throws IllegalArgumentException invalid location or passphrase parameter 
	 * @throws IOException ssh key file read error 
	 */
	public void setSshKey(String keyLocation, String passphrase) throws IllegalArgumentException, IOException;
	
	/**
	 * Sets the connection timeout in millisecond
	 * 
	 * @param connection timeout in milliseconds, 0 means no timeout
	 * @throws IllegalArgumentException if the timeout is negative
	 */
	public void setTimeout(int sessionTimeout) throws IllegalArgumentException;
	
	/**
	 * Sets the connection port
	 * 
	 * @param port parameter (must be a positive value)
	 */
	public void setPort(int port);
	
	/**
	 * Starts the client connection to host
	 * 
	 * @throws IOException connection error
	 * @throws UnknownHostException failed to resolve host name 
	 * @throws IllegalStateException session not correctly configured
	 * @throws AuthenticationException session failed to authenticate
	 */
	public void startConnection() throws IOException, ConnectException, IllegalStateException, AuthenticationException;

	/**
	 * Starts a shell session in this connection
	 * 
	 * @return ShellStreams: shell session IO streams
	 * @throws IllegalStateException invalid session state
	 * @throws ConnectException session failed to open
	 */
	public ShellStreams startShell() throws IllegalStateException, ConnectException;
	
	/**
	 * Checks if an active connection is available
	 * 
	 * @return boolean: true - valid connections exists, false otherwise
	 */
	public boolean hasActiveConnection();

	/**
	 * Checks if an active session is available
	 * 
	 * @return boolean: true - valid session exists, false otherwise
	 */
	public boolean hasActiveSession();

	/**
	 * Executes a command
	 * 
	 * @param command parameter
	 * @param wait parameter in seconds
	 * @return CmdResult object containing the output of the command execution
	 * @throws IllegalArgumentException invalid command or wait parameter 
	 * @throws IllegalStateException connection is not ready 
	 * @throws ConnectException connection not available 
	 */
	public CmdResult executeCommand(String command, int wait) throws IllegalArgumentException, IllegalStateException, ConnectException;
	
	/**
	 * Executes a command, providing an option to achieve higher throughput by not reading the output streams
	 * 
	 * @param command parameter
	 * @param wait parameter in seconds
	 * @param readStreams boolean, if true - read output streams, if false, don't read streams
	 * @return CmdResult object containing the output of the command execution
	 * @throws IllegalArgumentException invalid command or wait parameter, or stream parameters 
	 * @throws IllegalStateException connection is not ready 
	 * @throws ConnectException connection not available 
	 */
	public CmdResult executeCommand(String command, int wait, boolean readStreams) throws IllegalArgumentException, IllegalStateException, ConnectException;
	
	/**
	 * Closes the shell session, if available
	 * 
	 * @throws IllegalStateException the client in not correctly configured or connected because of no SSH server 
	 * @throws ConnectException client session error, connection failed
	*/
	public void closeShellSession() throws IllegalStateException, ConnectException;
	
	/**
	 * Closes the active connection, if available
	 * 
	 * @throws IllegalStateException the client in not correctly configured or connected because of no SSH server 
 	 * @throws IOException connection error
	 * @throws ConnectException client session error, connection failed
	*/
	public void closeConnection() throws IllegalStateException, IOException, ConnectException;
	
	/**
	 * Uploads a file using scp remote transfer.
	 * Host key validation is not performed here.
	 * 
	 * @param localPath local file to upload
	 * @param remotePath remote machine where to store the file
	 * @throws IOException file read/write exception
	 * @throws IllegalStateException client not properly configured
	 */
	public void scpUpload(String localPath, String remotePath) throws IOException, IllegalStateException;

	/**
	 * This class represent the input and output streams used for a shell communication
	 *
	 */
	public static class ShellStreams {
		/**
		 * Input stream
		 */
		public InputStream shellInput;
		
		/**
		 * Output stream
		 */
		public OutputStream shellOutput;
	}
	
	/**
	 * This class contains the result of an SSH command execution
	 *
	 */
	public static class CmdResult {
		
		/**
		 * Standard output result of the command execution 
		 */
		public String output;
		
		/**
		 * Standard error result of the command execution 
		 */
		public String error;
		
		/**
		 * Exit status of the command execution 
		 */
		public int exitStatus;
	} 

}
