package com.meldevo.pcns.nutanixservice;

import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixDetails;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.sshservice.SshSession;
import com.meldevo.pcns.sshservice.SshSession.SshConnectionConfig;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Nutanix Service class, provides Nutanix Connection Objects and utils to allow for nutanix operations through a ssh
 * connection
 * <p>
 * This class is a singleton, attainable through {@link NutanixService#getInstance()}
 * </p>
 * <p>
 * The main functionality of this class is to allow the creation of a {@link NutanixConnection} from various other classes
 * in the system
 * </p>
 * 
 */
public class NutanixService {

  /**
   * Logger for this class
   */
  private static final Logger logger = LogManager.getLogger(NutanixService.class);

  /**
   * NutanixUtils object, used to load the apcc database details
   */
  private NutanixUtils nutanixUtils = null;

  /**
   * Private Nonstatic constructor
   */
  private NutanixService() {
    // initialise the nutanixUtils instance from the ServiceManager
    this(ServiceManager.getInstance().getNutanixUtils());
  }

  /**
   * Protected constructor for NutanixService, the NutanixUtils object instantiation here is used to enable DI for
   * testing.
   * 
   * @param newUtils new newUtils object to use when loading nutanix details
   */
  protected NutanixService(NutanixUtils newUtils) {
    // Every connection made by this service passes this utils object on, so a test double given
    // here reaches NutanixSshConnection as well.
    this.nutanixUtils = newUtils;
  }

  /**
   * Static method to get the Singleton instance of this class
   * 
   * @return The singleton instance of the class
   */
  public static NutanixService getInstance() {
    // The holder class is loaded on first use, so the instance is built lazily and the JVM
    // class-init lock makes that thread-safe; the private constructor calls ServiceManager at that
    // moment.
    return InstanceHolder.INSTANCE;
  }

  /**
   * Load the NutanixDetails from the DB using the nutanixUtils instance
   * 
   * @return NutanixDetails object for the system
   */
  private NutanixDetails loadDetails() {

    // Every call reads the details again, so changed credentials take effect on the next
    // connection without a restart.
    return this.nutanixUtils.loadNutanixDetails();
  }

  /**
   * Create a ssh session with the config specified
   * 
   * @param config SshConnectionConfig to use
   * @return SshSession object configured with the given config
   * @throws IllegalArgumentException
   * @throws IOException
   */
  protected SshSession getSession(SshConnectionConfig config) throws IllegalArgumentException, IOException {
    logger.debug("getSession() - start");
    // Get connection object to the host
    SshSession sshSession = ServiceManager.getInstance().getSshService().getSshSession();

    // Set the connection config in the session and return it
    sshSession.setConnectionConfig(config);
    return sshSession;
  }

  /**
   * Get A new {@link SshConnectionConfig} object
   * 
   * @return A new {@link SshConnectionConfig} object
   */
  private SshConnectionConfig getConfigContainer() {
    return new SshConnectionConfig();
  }

  /**
   * Get a {@link NutanixSshConnection} to the cluster specified in the NutanixDetails
   * 
   * @return A NutanixSshConnection.
   * @throws IOException If there is a problem accessing the ssh service or database services
   * @throws IllegalArgumentException If there is an error in setting up the connection configuration
   * 
   */
  public NutanixConnection getClusterConnection() throws IllegalArgumentException, IOException {
    logger.debug("getClusterConnection() - start");
    // Setup the connection configuration from the NutanixDetails object
    SshConnectionConfig config = getConfigContainer();
    // The details are read once per connection, so all fields set below come from one load.
    NutanixDetails details = loadDetails();
    config.host = details.getClusterIp();
    config.username = details.getClusterUsername();
    config.password = details.getClusterPassword();
    config.sshKeyLocation = details.getSshKeyPath();
    config.keyPassphrase = details.getSshKeyPassphrase();
    // Only the cluster connections set a keep-alive period; the AHV and CVM connections below
    // leave it at the config default.
    config.keepAlivePeriod = details.getSshKeepAliveInterval();

    // Create a logging statement if in debug mode
    logger.debug("getClusterConnection() - setting up connection for host: {}", config.host);

    // Get the connection to the cluster
    SshSession session = getSession(config);
    return new NutanixSshConnection(session, this.nutanixUtils);
  }

  /**
   * Get a {@link NutanixSshConnection} to the cluster specified in the given NutanixDetails
   * 
   * @return A NutanixSshConnection.
   * @throws IOException If there is a problem accessing the ssh service or database services
   * @throws IllegalArgumentException If there is an error in setting up the connection configuration
   * 
   */
  public NutanixConnection getClusterConnection(NutanixDetails details) throws IllegalArgumentException, IOException {
    // Same as the method above, but the details come from the caller and not from the database,
    // which allows connecting to a cluster that has not been saved yet; the utils object is still
    // the stored one.
    logger.debug("getClusterConnection() - start");
    // Setup the connection configuration from the NutanixDetails object
    SshConnectionConfig config = getConfigContainer();

    config.host = details.getClusterIp();
    config.username = details.getClusterUsername();
    config.password = details.getClusterPassword();
    config.sshKeyLocation = details.getSshKeyPath();
    config.keyPassphrase = details.getSshKeyPassphrase();
    config.keepAlivePeriod = details.getSshKeepAliveInterval();

    // Create a logging statement if in debug mode
    logger.debug("getClusterConnection() - setting up connection for host: {}", config.host);

    // Get the connection to the cluster
    SshSession session = getSession(config);
    return new NutanixSshConnection(session, this.nutanixUtils);
  }

  /**
   * Get a {@link SshSession} to the provided AHV host
   * 
   * @return A SshSession.
   * @throws IllegalArgumentException If there is an error in setting up the connection configuration
   * @throws IOException If there is a problem accessing the ssh service or database services
   * 
   */
  public SshSession getAHVConnection(String host) throws IllegalArgumentException, IOException {
    logger.debug("getAHVConnection() - start");
    // Setup the connection configuration from the NutanixDetails object
    SshConnectionConfig config = getConfigContainer();
    NutanixDetails details = loadDetails();
    // The AHV host uses the host credentials, not the cluster ones, while sharing the same key
    // path and passphrase.
    config.host = host;
    config.username = details.getHostUsername();
    config.password = details.getHostPassword();
    config.sshKeyLocation = details.getSshKeyPath();
    config.keyPassphrase = details.getSshKeyPassphrase();

    // Create a debug logging statement
    logger.debug("getAHVConnection() - setting up connection for host: {}", config.host);

    // return the SshSession
    return getSession(config);
  }

  /**
   * Get a {@link SshSession} to the provided CVM host, using the cluster credentials from the {@link NutanixDetails}
   * 
   * @return A SshSession.
   * @throws IllegalArgumentException If there is an error in setting up the connection configuration
   * @throws IOException If there is a problem accessing the ssh service or database services
   * 
   */
  protected SshSession getCvmConnection(String host) throws IllegalArgumentException, IOException {
    logger.debug("getCvmConnection() - start");
    // Setup the connection configuration from the NutanixDetails object
    SshConnectionConfig config = getConfigContainer();
    NutanixDetails details = loadDetails();
    config.host = host;
    // The cluster credentials are used against the single CVM given here, so that CVM must accept
    // the same login as the cluster address.
    config.username = details.getClusterUsername();
    config.password = details.getClusterPassword();
    config.sshKeyLocation = details.getSshKeyPath();
    config.keyPassphrase = details.getSshKeyPassphrase();

    // Create a debug logging statement if in debug mode
    logger.debug("getCvmConnection() - setting up connection for host: {} with user: {}", config.host,
        config.username);

    // Get the connection to cvm
    return getSession(config);
  }

  /**
   * Get a {@link NutanixSshConnection} to the provided CVM host, using the cluster credentials from the
   * {@link NutanixDetails}
   * 
   * @return A NutanixSshConnection.
   * @throws IOException If there is a problem accessing the ssh service or database services
   * @throws IllegalArgumentException If there is an error in setting up the connection configuration
   * 
   */
  public NutanixConnection getCvmNutanixConnection(String host) throws IllegalArgumentException, IOException {
    // Builds the same config as getCvmConnection but wraps the session, so Nutanix commands run on
    // that one CVM instead of the cluster address.
    logger.debug("getCvmNutanixConnection() - start");
    // Setup the connection configuration from the NutanixDetails object
    SshConnectionConfig config = getConfigContainer();
    NutanixDetails details = loadDetails();
    config.host = host;
    config.username = details.getClusterUsername();
    config.password = details.getClusterPassword();
    config.sshKeyLocation = details.getSshKeyPath();
    config.keyPassphrase = details.getSshKeyPassphrase();

    // Create a debug logging statement if in debug mode
    logger.debug("getCvmNutanixConnection() - setting up connection for CVM: {}", config.host);

    // Get the connection to cvm
    SshSession session = getSession(config);
    return new NutanixSshConnection(session, this.nutanixUtils);
  }

  /**
   * Instance Holding class for {@link NutanixService}, to help ensure that there is only ever one of these classes when
   * used with Singleton pattern
   */
  private static class InstanceHolder {
    /**
     * The singleton instance for {@link NutanixService}
     */
    private static final NutanixService INSTANCE = new NutanixService();
  }
}
