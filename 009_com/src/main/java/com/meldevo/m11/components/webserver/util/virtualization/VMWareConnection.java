package com.meldevo.m11.components.WebServer.util.virtualization;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.Shutdowner.Formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.StdPowerSource.PowerSourceComponent;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.Encryptor;
import com.meldevo.pcns.configservice.validation.SecretKeyEncryptor;
import com.meldevo.pcns.util.HostNameLookUpTable;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.ws.WSClient;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connects to VMWare servers
 */
public class VMWareConnection {
    private static final Logger logger = LogManager.getLogger(VMWareConnection.class);

    private ServiceInstance vCenterServiceInstance;

    /**
     * Keys are host names after the toHostname lookup, and values are live ESXi sessions.
     */
    private HashMap<String, ServiceInstance> ESXiHostMap = new HashMap<String, ServiceInstance>();

    private IPermanentStorage aPermanentStorage;
    private Encryptor encryptor = null;
    private SecretKeyEncryptor secretKeyEncryptor = new SecretKeyEncryptor();

    private static final String kTheURLFormat = "{0}://{1}:{2}/sdk";
    private String theServerURL;

    /**
     * This holds the last server IP used and serves only log messages.
     */
    private String vCenterConn = null;
    /**
     * Both states start as successful. The first failure therefore posts an event, and a first
     * successful connection posts no online event.
     */
    private boolean ESXiHostConnectionState = true;
    private boolean vCenterServerConnectionState = true;
    private boolean vCSAOff = false;

    private static VMWareConnection instance = null;

    /**
     * NOT_VCSA_CONFIG and NOT_VMA_CONFIG share the value 0, and VM_NOT_FOUND is used by both
     * status checks.
     */
    public static final Integer NOT_VCSA_CONFIG                     = Integer.valueOf(0);
    public static final Integer VM_HOST_NOT_FOUND                   = Integer.valueOf(-1);
    public static final Integer VM_POWERED_OFF                      = Integer.valueOf(-2);
    public static final Integer VM_POWERED_ON                       = Integer.valueOf(1);

    public static final Integer NOT_VMA_CONFIG                     = Integer.valueOf(0);
    public static final Integer VM_NOT_FOUND                       = Integer.valueOf(-3);

    private static final int VSPHERE_CONNECT_TIMEOUT = 10000; //msec, default
    private static final int VSPHERE_READ_TIMEOUT = 15000;    //msec, default

    private boolean checkingStatus = false;
    private Integer vCSAStatus = NOT_VCSA_CONFIG;
    private Integer loggedVCSAStatus = NOT_VCSA_CONFIG;
    /**
     * This stays null until the first status check runs.
     */
    private Integer vMAStatus = null;
    private Boolean disableCheckStatus = false;

    private VMWareConnection() {}

    /**
     * The instance is created lazily under the class lock. The private constructor keeps it the
     * only instance.
     */
    public static synchronized VMWareConnection getInstance() {
        if(instance == null) {
            instance = new VMWareConnection();
        }
        return instance;
    }

    //allows one-time setting of connection to vCenter
    public synchronized ServiceInstance getVCenterServerInstance(String serverIp, String username, String password, boolean setAuth) {
        if (setAuth) {
            // Storing the details first lets the following reconnect read the new IP and
            // credentials from storage.
            setVCenterAuthDetails(serverIp, username, password);
            setVCenterConnectionFromPermStorage();
        }
        // If setVCenterConnectionFromPermStorage already built a session, this returns that
        // session and ignores the arguments. The arguments are used only when no session exists.
        vCenterServiceInstance = getVCenterServerConnection(serverIp, username, password);

        // check status
        runStatusCheck();
        return vCenterServiceInstance;
    }

    //checks the status of the VCSA and VMA
    private synchronized void runStatusCheck() {
        logger.debug("runStatusCheck - start");
        logger.debug("runStatusCheck - checkingStatus=" + checkingStatus);
        logger.debug("runStatusCheck - disableCheckStatus=" + disableCheckStatus);

        // checkVCSAStatus sets checkingStatus to true before its lookups, and Java monitors are
        // reentrant. A call that reaches runStatusCheck again on this thread while the checks run
        // therefore skips them instead of recursing. While disableCheckStatus is true, both
        // statuses keep their last values.
        if (!checkingStatus && !disableCheckStatus) {
            //update the VCSA status.
            vCSAStatus = checkVCSAStatus();

            //update the status of the manager VM
            vMAStatus = checkVMAStatus();
            logger.debug("runStatusCheck - set checkingStatus to false");
            // This is the only place the flag returns to false, and it does so only after both
            // checks have returned.
            checkingStatus = false;
        }
        logger.debug("runStatusCheck - end");
    }

    //checks if provided session details are the same as the details used by the current vCenter session
    private boolean compareVCenterSessionDetails(VMWareDetails details) {
        // This is true only when a session exists and its URL, its username and the saved password
        // all match the given details. Building the URL through getURL also overwrites
        // theServerURL.
        if ((vCenterServiceInstance != null 
            && vCenterServiceInstance.getServerConnection().getUrl().toString().equalsIgnoreCase(getURL(details.getServerIp(), details.getProtocol(), details.getPort()))) 
            && (vCenterServiceInstance.getServerConnection().getUsername().equalsIgnoreCase(details.getUsername()))
            && (details.getPassword().equalsIgnoreCase(getVCenterPassword())))
            {
                return true;
            }
        return false;
    }

    //returns vCenter ServiceInstance; creates one if it does not already exist
    public synchronized ServiceInstance getVCenterServerInstance(VMWareDetails details, boolean reuseSession) throws RemoteException, MalformedURLException {

        if (details == null) {
            return null;
        }

        if (!reuseSession) {
            //forcibly log out of current session and start a new one
            VMWareConnection.getInstance().logoutVCenterServer();
            // A forced new session always replaces the old one. No online event is posted on this
            // branch, and connection errors propagate to the caller.
            vCenterServiceInstance = new ServiceInstance(new URL(getvCenterServerURL(details.getServerIp(), details.getProtocol(), details.getPort())), details.getUsername(),
                details.getPassword(), true);

            // set connect and read timeouts
                WSClient wsc = vCenterServiceInstance.getServerConnection().getVimService().getWsc();
                wsc.setConnectTimeout(getConnectTimeout());
                wsc.setReadTimeout(getReadTimeout());
        } else if (vCenterServiceInstance == null || !compareVCenterSessionDetails(details)) {
            //reuseSession is true, but there is no current vCenter session, or the provided
            //session details do not match the current session details either
            //must log out of any existing session and then create a new session

            //current vCenter ServiceInstance is null or the passed in credentials are different, so create a new ServiceInstance object
            VMWareConnection.getInstance().logoutVCenterServer();
            vCenterServiceInstance = new ServiceInstance(new URL(getvCenterServerURL(details.getServerIp(), details.getProtocol(), details.getPort())), details.getUsername(),
                details.getPassword(), true);

            // set connect and read timeouts
            WSClient wsc = vCenterServiceInstance.getServerConnection().getVimService().getWsc();
            wsc.setConnectTimeout(getConnectTimeout());
            wsc.setReadTimeout(getReadTimeout());

            // Only a transition from failed to connected posts the online event. A reconnect after
            // an outage is reported once, and a routine new session is not reported.
            if (!isvCenterServerConnectionSuccessful()) {
                //successful vCenter Connection
                vCSAOff = false;
                postVCenterOnlineEvent();
                setvCenterServerConnectionSuccessful(true);         
            }
        }

        // check status
        runStatusCheck();
        return vCenterServiceInstance;
    }

    private void postVCenterOnlineEvent() {
        try {
            final String message = new VirtualizationFeaturesFormatter(Integer.valueOf(31)).format(null);
            ConfigurationService.getInstance().getApplicationErrorHandler().put(message);
            setvCenterServerConnectionSuccessful(true);
            logger.info("Connection to VCenter Server successfully established");
        }
        catch (FormatterException | UnsupportedLocaleException e) {
            logger.error(e);
        }
    }

    //sets to state of the vcsa to whether powered off or on
    public synchronized void vCSAOff(boolean vCSAOff){
        this.vCSAOff = vCSAOff;
    }

    //returns true if the vcsa is off false otherwise
    public synchronized boolean isVCSAOff(){
        return vCSAOff;
    }

    //gets vCenter ServiceInstance (if previously created, recreate it if necessary, otherwise recreate it if necessary)
    public synchronized ServiceInstance getVCenterServerInstance() {
        logger.debug("getVCenterServerInstance");
        if (vCenterServiceInstance == null) {
            //instance has never been created
            if (!vCSAOff) {
                //Recreating the session here will pick up the new IP.
                setVCenterConnectionFromPermStorage();
                // This is called for its side effects: on failure it logs out and records the
                // outage or authentication failure.
                isValidServiceInstance(); 
            }
            else {
                logger.debug("vCSA has been turned off, not attempting reconnection");
            }
        }
        else if (!isValidServiceInstance()) {
            //instance was previously created, but is no longer valid
            logoutVCenterServer();
            // The fresh session picks up the saved IP and credentials.
            setVCenterConnectionFromPermStorage();
        }
        runStatusCheck();
        logger.debug("getVCenterServerInstance done");
        return vCenterServiceInstance;
    }

    public synchronized boolean validateServiceInstance() {
        logger.debug("validateServiceInstance");
        boolean valid = false;
        // While the state is already failed no check is made and false is returned, so a failed
        // connection is not probed again here.
        if (isvCenterServerConnectionSuccessful()) {
            //Only check validity if vCenterServerConnectionState is not false.
            logger.debug("validateServiceInstance vCenterServerConnectionSuccesful");
            valid = isValidServiceInstance();
            if(!valid) {
                //the current session is no longer in memory on the vcsa so clear out our current serviceInstance and log it as offline
                vCenterServiceInstance = null;
                logVCenterOffline();    
            }            
        }
        logger.debug("validateServiceInstance result: " + valid);
        return valid;
    }

    //checks if current vcenter service instance is still valid
    private boolean isValidServiceInstance() {
        logger.debug("isValidServiceInstance");
        boolean valid = false;
        try {
            if (    (vCenterServiceInstance != null) && 
                    (vCenterServiceInstance.getSessionManager() != null) &&
                    (vCenterServiceInstance.getSessionManager().getCurrentSession() != null)    ) {
                String key = vCenterServiceInstance.getSessionManager().getCurrentSession().getKey();
                String userName = vCenterServiceInstance.getSessionManager().getCurrentSession().getUserName();
                if (vCenterServiceInstance.getSessionManager().sessionIsActive(key, userName)) {
                    logger.debug("isValidServiceInstance - valid session found");
                    // A session counts as valid only while it is active on the server and the vCSA
                    // is not shutting down.
                    valid = !VMWareUtils.isVCSAShuttingDown(vCenterServiceInstance);
                } 
            }
        }
        catch (NotAuthenticated | InvalidLogin e) {
            // An authentication failure leaves the instance in place; only the state and the event
            // log change.
            logVCenterAuthFailure();
            logger.error("Unable to log into vCenter Host " + vCenterConn + " - " + e.getMessage());
            logger.debug("Unable to log into vCenter Host " + vCenterConn + " - ", e);
        }
        catch (RemoteException e) {
            // The instance was non-null when the try began, so logoutVCenterServer clears it and
            // sets the state back to successful. The offline event for a refused or timed-out
            // connection is therefore posted even if an earlier failure had already cleared the
            // state.
            logoutVCenterServer();
            if (e.getCause() instanceof ConnectException || e.getCause() instanceof SocketTimeoutException) {
                logVCenterOffline();
            }
            logger.error("Unable to connect to vCenter Host " + vCenterConn + " - " + e.getMessage());
            logger.debug("Unable to connect to vCenter Host " + vCenterConn + " - ", e);            
        } catch (Exception e) { // safety catch for any other failure
            logoutVCenterServer();
            logger.error("Unable to connect to vCenter Host " + vCenterConn + " - " + e.getMessage());
            logger.debug("Unable to connect to vCenter Host " + vCenterConn + " - ", e);
        }
        
        logger.debug("isValidServiceInstance Done; returning isvalid=" + valid);
        return valid;
    }

    //stores a changed server IP and the encrypted vCenter credentials
    public synchronized void setVCenterAuthDetails(String serverIp, String username, String password) {

        if (aPermanentStorage == null) {
            logger.error("Permanent Storage is not set");
        } 
        else {
            String vCenterPassword = getVCenterPassword();
            String vCenterUsername = getVCenterUsername();
            String serverIP = VirtualizationUtils.getServerIP();
            try {
                String newServerIP = null;
                // The server IP is saved only when it is given and differs from the current one.
                if (serverIp != null && !(serverIp.equals(serverIP))) {
                    VirtualizationUtils.setServerIP(serverIp);
                    newServerIP = serverIp;
                }
                // Empty or unchanged values are not written, and without an encryptor nothing is
                // stored at all.
                if(encryptor != null && username != null && !username.isEmpty() && !username.equals(vCenterUsername)) {
                    //if username was passed in and it is different than the old username
                    String encryptedValue = encryptor.getEncryptedValue(username);
                    aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId, "vCenterTurnOffPoint", encryptedValue);
                }
                if(encryptor != null && password != null && !password.isEmpty() && !password.equals(vCenterPassword)) {
                    //if password was passed in and it is different than the old password
                    String encryptedValue = encryptor.getEncryptedValue(password);
                    aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId, "vCenterSerialNumber", encryptedValue);
                }
            } catch (StorageEntryException e) {
                logger.error("setVCenterAuthDetails: " + e.getMessage());
            }
        }
    }

    //log connection to V-Host as offline if the connection is not already offline
    public void logVCenterOffline() {
        try {
            // The event is posted only on the transition from connected, so one outage yields one
            // event. Any exception is logged and swallowed.
            if (isvCenterServerConnectionSuccessful()) {
                //connection was previously successful
                final String message = new VirtualizationFeaturesFormatter(Integer.valueOf(16)).format(null);
                ConfigurationService.getInstance().getApplicationErrorHandler().put(message);
                setvCenterServerConnectionSuccessful(false);
            }
        }
        catch(Exception e) {
            logger.error("logVCenterOffline: ", e);
        }
    }

    //log connection to V-Host as having failed authentication if the connection previously did not have authentication failure
    public void logVCenterAuthFailure() {
        try {
            // The same one-event-per-failure rule as logVCenterOffline applies here.
            if (isvCenterServerConnectionSuccessful()) {
                //connection was previously successful
                final String message = new VirtualizationFeaturesFormatter(Integer.valueOf(17)).format(null);
                ConfigurationService.getInstance().getApplicationErrorHandler().put(message);
                setvCenterServerConnectionSuccessful(false);
            }
        }
        catch(Exception e) {
            logger.error("logVCenterAuthFailure: ", e);
        }
    }

    //set vCenter serves ServiceInstance from stored credentials
    private ServiceInstance setVCenterConnectionFromPermStorage() {
        // This connects using the saved server IP and credentials, and only when both can be read
        // and decrypted. An existing session is kept as is.
        if(aPermanentStorage != null) {
            String vCenterUsername = getVCenterUsername();
            String vCenterPassword = getVCenterPassword();
            if (vCenterUsername != null && vCenterPassword != null) {
                vCenterServiceInstance = getVCenterServerConnection(null, vCenterUsername, vCenterPassword);
            }
        }

        //check status
        runStatusCheck();
        return vCenterServiceInstance;
    }

    /**
     * With logoutSession set, the server-side session is ended as well. A session that still
     * validates afterwards is only logged.
     */
    public synchronized void logoutVCenterServer(boolean logoutSession) {
        if(vCenterServiceInstance != null) {
            try {
                if (logoutSession && vCenterServiceInstance.getSessionManager() != null) {
                    vCenterServiceInstance.getSessionManager().logout();
                    if (isValidServiceInstance()) {
                        logger.error("vCenter server session couldn't be finished");
                    }
                }
                vCenterServiceInstance.getServerConnection().logout();
            } catch (RemoteException e) {
                logger.error(e);
            }
            vCenterServiceInstance = null;
            // Setting the state back to successful after logout lets the next failure report a
            // fresh offline or auth event.
            setvCenterServerConnectionSuccessful(true);
        }
    }

    public synchronized void logoutVCenterServer() {
        if(vCenterServiceInstance != null) {
            vCenterServiceInstance.getServerConnection().logout();
            vCenterServiceInstance = null;
            setvCenterServerConnectionSuccessful(true);
        }
    }

    public synchronized void logoutESXiHost(String hostName) {
        // Map keys are normalized through toHostname, so every lookup must go through it too.
        hostName = toHostname(hostName);
        ServiceInstance instance = ESXiHostMap.get(hostName);
        if(instance != null) {
            instance.getServerConnection().logout();
            ESXiHostMap.remove(hostName);
        }
    }

    // Initializes the encryptor from the stored key
    private void initializeEncryptor() throws StorageEntryException {
        // The stored key is decrypted with secretKeyEncryptor before the Encryptor is built.
        // Without storage the encryptor stays null and every credential getter returns null.
        if(aPermanentStorage != null) {
            Object randomNumber = aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId, "JasyptRandomNumber");
            String decryptedValue = secretKeyEncryptor.getDecryptedValue((String) randomNumber);
            encryptor = new Encryptor(decryptedValue);
        }

    }

    //gets currently saved vCSA admin username
    public synchronized String getVCenterUsername(){
        String username = null;
        // This returns null when storage or the encryptor is missing, the entry is absent or not a
        // String, or the read fails.
        if(aPermanentStorage != null && encryptor != null) {
            try {
                Object storedValue = aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId, "vCenterTurnOffPoint");
                if (storedValue instanceof String) {
                    username = encryptor.getDecryptedValue((String) storedValue);
                }
            }catch (StorageEntryException e) {
                logger.debug("getVCenterUsername: ", e);
            }
        }
        else {
            logger.error("Permanent storage is not set");
        }
        return username;        
    }

    //gets currently saved vCSA admin password
    public synchronized String getVCenterPassword(){
        String password = null;
        if (aPermanentStorage != null && encryptor != null) {
            try {
                Object storedValue = aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId, "vCenterSerialNumber");
                if (storedValue instanceof String) {
                    password = encryptor.getDecryptedValue((String) storedValue);
                }
            }catch (StorageEntryException e) {
                logger.debug("getVCenterPassword: ", e);
            }
        }
        else {
            logger.error("Permanent storage is not set");
        }

        return password;
    }

    //get V-Host URL from currently saved serverIP
    private synchronized String getvCenterServerURL(String serverIp, String protocol, String port) {
        String serverProtocol = "";
        String serverIP = "";
        String url = "";

        //if an IP was passed in, use that IP otherwise use the current serverIP that was read in from the permStorage
        serverIP = (serverIp != null && !(serverIp.isEmpty())) ? serverIp : VirtualizationUtils.getServerIP();
        if (serverIP != null) {
            vCenterConn = serverIP;
            // The address is wrapped only when neither bracket is present, so "fe80::1" becomes
            // "[fe80::1]" and "[fe80::1]" is left as is. vCenterConn keeps the unbracketed form
            // for log messages.
            if ((serverIP.indexOf(":") >= 0) && (!serverIP.startsWith("[") && !serverIP.endsWith("]"))) {
                // IPv6 - add [ ] to serverIP
                serverIP="[" + serverIP + "]";
            }
            url = getURL(serverIP, protocol, port);
        }
        return url;     
    }

    //get V-Host URL from currently saved serverIP
    private synchronized String getvCenterServerURL(String serverIp) {
        String serverProtocol = "";
        String serverIP = "";
        String url = "";

        //if an IP was passed in, use that IP otherwise use the current serverIP that was read in from the permStorage
        serverIP = (serverIp != null && !(serverIp.isEmpty())) ? serverIp : VirtualizationUtils.getServerIP();
        if (serverIP != null) {
            vCenterConn = serverIP;
            if ((serverIP.indexOf(":") >= 0) && (!serverIP.startsWith("[") && !serverIP.endsWith("]"))) {
                // IPv6 - add [ ] to serverIP
                serverIP="[" + serverIP + "]";
            }
            url = getURL(serverIP);
        }
        return url;     
    }

    // get URL string for building ESXi Host and vCenter URLs using the configured protocol and port
    private String getURL(String serverIp) {
        String serverProtocol = "";
        int serverPort;

        serverProtocol = VirtualizationUtils.getServerProtocol();
        serverPort = VirtualizationUtils.getServerPort(serverProtocol);

        //add support for IPV6 IP addresses
        if (StringUtils.countMatches(serverIp, ":") > 1) {
            logger.debug("ipv6 address in url:" + serverIp);
            if (!StringUtils.startsWith(serverIp, "[")) {
                // IPv6 - add [ to serverIP
                serverIp = "[" + serverIp;
            }
            if (!StringUtils.endsWith(serverIp, "]")) {
                // IPv6 - add ] to serverIP
                serverIp = serverIp + "]";
            }
            logger.debug("ipv6 address fixed to:" + serverIp);
        }

        Vector pattern = new Vector();
        pattern.add(serverProtocol);
        pattern.add(serverIp);
        // String.valueOf stops MessageFormat from applying locale number grouping to the port. An
        // int 8443 would otherwise come out as "8,443" in an English locale and break the URL.
        pattern.add(String.valueOf(serverPort));

        if(serverIp != null) {
            theServerURL = MessageFormat.format(kTheURLFormat, pattern.toArray());
        }
        return theServerURL;        
    }

    // get URL string for building ESXi Host and vCenter URLs from the given protocol and port
    private String getURL(String serverIp, String protocol, String port) {
        String serverProtocol = "";
        String serverIP="";

        Vector pattern = new Vector();
        serverProtocol = protocol;
        pattern.add(serverProtocol);
        serverIP = serverIp;
        if (StringUtils.countMatches(serverIp, ":") > 1) {
            logger.debug("ipv6 address in url:" + serverIP);
            if (!StringUtils.startsWith(serverIP, "[")) {
                // IPv6 - add [ to serverIP
                serverIP="[" + serverIP;
            }
            if (!StringUtils.endsWith(serverIP, "]")) {
                // IPv6 - add ] to serverIP
                serverIP = serverIP + "]";
            }
            logger.debug("ipv6 address fixed to:" + serverIP);
        }
        pattern.add(serverIP);
        pattern.add(port);

        if(serverIp != null) {
            theServerURL = MessageFormat.format(kTheURLFormat, pattern.toArray());
        }
        logger.debug("returning URL" + theServerURL);
        return theServerURL;
    }

    //return vCenter server ServiceInstance
    private synchronized ServiceInstance getVCenterServerConnection(String serverIp, String username, String password) {
        logger.debug("getVCenterServerConnection");
        try {
            // A session is built only when none exists. With an existing instance the arguments
            // are ignored and that instance is returned.
            if (vCenterServiceInstance == null) {
                vCenterServiceInstance = new ServiceInstance(new URL(getvCenterServerURL(serverIp)), username, password, true);

                // set max connect and read timeouts
                WSClient wsc = vCenterServiceInstance.getServerConnection().getVimService().getWsc();
                wsc.setConnectTimeout(getConnectTimeout());
                wsc.setReadTimeout(getReadTimeout());

                if (!isvCenterServerConnectionSuccessful()) {
                    //successful vCenter Connection
                    vCSAOff = false;
                    postVCenterOnlineEvent();
                    setvCenterServerConnectionSuccessful(true);         
                }
            }

        }
        catch (NotAuthenticated | InvalidLogin e) {
            //log vcenter out to console if it was previously online
            logVCenterErrorToConsole("getVCenterServerConnection, Host " + vCenterConn + " - ", e);
            // logVCenterErrorToConsole runs first because it logs only while the connection still
            // counts as successful. logVCenterAuthFailure then clears that state, so later
            // failures in the same outage stay quiet.
            logVCenterAuthFailure();
        }
        catch (MalformedURLException e) {
            //log vcenter out to console if it was previously online
            logVCenterErrorToConsole("getVCenterServerConnection, Host " + vCenterConn + " - ", e);
        }
        catch (Exception e) {
            logVCenterErrorToConsole("getVCenterServerConnection, Host " + vCenterConn + " - ", e);
            logVCenterOffline();
        }
        // A malformed URL leaves the connection state unchanged. Authentication errors mark an
        // auth failure and any other error marks vCenter offline.
        logger.debug("getVCenterServerConnection done");
        return vCenterServiceInstance;
    }

    //logs the error only while the vCenter connection is considered successful
    private void logVCenterErrorToConsole(String logMessage, Exception e) {
        if(isvCenterServerConnectionSuccessful()) {
            logger.error(logMessage + ". " + e.getMessage());
        }
    }

    // set Permanent Storage
    public void setPermanentStorage(IPermanentStorage aPermanentStorage) {
        this.aPermanentStorage = aPermanentStorage;
        // The encryptor is initialized only once. A later call with different storage keeps the
        // first encryptor.
        if (encryptor == null) {
            try
            {
                initializeEncryptor();
            } catch (StorageEntryException e) {
                logger.error("setPermanentStorage ", e);
            }
        }
    }

    //set connection to ESXi host from saved creds
    private ServiceInstance setESXiHostConnectionFromPermStorage(String hostName) {
        ServiceInstance instance = null;

        if(aPermanentStorage != null) {
            String esXiHostUsername = null;
            String esXiHostPassword = null;
            // An unmanaged host uses its own saved credentials; otherwise the vCenter credentials
            // are used for the ESXi login.
            if (VirtualizationUtils.isUnmanagedHost()) {
                esXiHostUsername = getESXiHostUsername();
                esXiHostPassword = getESXiHostPassword();
            }
            else {
                //using vcsa credentials to log into ESXi hosts
                esXiHostUsername = getVCenterUsername();
                esXiHostPassword = getVCenterPassword();
            }
            if ( (esXiHostUsername != null) && (esXiHostPassword != null) ) {
                instance = getESXiHostConnection(hostName, esXiHostUsername, esXiHostPassword, false);
            }
        }
        return instance;
    }

    //get ServiceInstance object for ESXi host if it exists, create if necessary using saved credentials
    public synchronized ServiceInstance getESXiHostInstance() {
        String hostName = toHostname(VirtualizationUtils.getServerIP());

        if (ESXiHostMap.get(hostName) == null) {
            //ESXiHostMap previous contained the current host or the current host is not available now
            if (isESXiHostConnectionSuccessful()) {
                //this check is done so we don't spam the event log with initial connection attempt on the current serverIP failed error
                //only attempt to log in if there is not already an error about failed connections to the ESXi host
                setESXiHostConnectionFromPermStorage(hostName);
            }
        }
        else {
            //first validate the ESXi connection before returning the serviceinstance.
            validateESXiConnection(hostName);
        }
        return ESXiHostMap.get(hostName);
    }

    //checks if the ESXi serviceInstance for the specified host is still valid, re-creates it if necessary
    private synchronized void validateESXiConnection(String hostName) {
        try {
            logger.debug("Checking ESXi service instance is valid for Host " + hostName);

            hostName = toHostname(hostName);

            ServiceInstance instance = ESXiHostMap.get(hostName);
            if (instance != null) {
                // currentTime is a cheap round trip that proves the session still works. An
                // expired session surfaces as NotAuthenticated.
                instance.currentTime();
                logger.debug("ESXi service instance is valid");
            }
            else {
                logger.error("Host " + hostName + " not found in map");
                logoutESXiAndCreateNewInstance(hostName);
            }
        } catch (NotAuthenticated e) {
            // An expired session is recreated, while InvalidLogin is not retried so bad
            // credentials are not sent again. Both must be caught before RemoteException.
            logger.error("validateESXiConnection Host " + hostName + " - " + e.getLocalizedMessage() + ", attempting reconnection");
            logger.debug("ESXi Service instance session had timeout for Host " + hostName);
            logoutESXiAndCreateNewInstance(hostName);
        } catch (InvalidLogin e) { 
            // no reconnection attempt on invalid login
            logger.error("validateESXiConnection Host " + hostName + " - ", e);
        } catch (RemoteException e) {
            logger.error("validateESXiConnection Host " + hostName + " - RemoteExcepion occurred, attempting reconnection");
            logger.debug(e);
            logoutESXiAndCreateNewInstance(hostName);
        } catch (Exception e) {
            logger.error("validateESXiConnection Host " + hostName + " - ", e);
            logoutESXiAndCreateNewInstance(hostName);
        }
    }

    private synchronized void logoutESXiAndCreateNewInstance(String hostName) {
        //clear the users of the esxi host from stale clients
        try {
            hostName = toHostname(hostName);
            ServiceInstance instance = ESXiHostMap.get(hostName);
            if(instance != null) {
                // The entry is removed from the map before logout, so a failing logout cannot
                // leave the stale instance cached.
                ESXiHostMap.remove(hostName);
                instance.getServerConnection().logout();
            }                               
        }
        catch(Exception e) {
            logger.error("logoutESXiAndCreateNewInstance Host " + hostName + " - ", e);
        }

        //reset session
        logger.debug("Setting new ESXi service instance from permanent storage for Host " + hostName);
        // The session is recreated from saved credentials. If that fails, the map has no entry for
        // this host.
        setESXiHostConnectionFromPermStorage(hostName);
    }

    // set up connection to ESXi host and returns ServiceInstance
    public synchronized ServiceInstance getESXiHostInstanceConnection(VMWareDetails details) throws RemoteException, MalformedURLException {
        if (details == null) {
            return null;
        }

        String url = null;
        String serverIp = details.getServerIp();
        if (serverIp != null) {
            url = getURL(serverIp, details.getProtocol(), details.getPort());
        }
        // The map key is the looked-up hostname, while the URL uses the given address. A null
        // server IP leaves url null, and the URL constructor then throws MalformedURLException.
        String hostName = toHostname(serverIp);
        if (ESXiHostMap.get(hostName) == null) {
            //the current host is not in the user list yet, so create new session
            ServiceInstance instance = new ServiceInstance(new URL(url), details.getUsername(), details.getPassword(), true);

            // The instance is cached before its timeouts are set. The same object is updated, so
            // the cached entry gets them too.
            ESXiHostMap.put(hostName, instance);

            // set max connect and read timeouts
            WSClient wsc = instance.getServerConnection().getVimService().getWsc();
            wsc.setConnectTimeout(getConnectTimeout());
            wsc.setReadTimeout(getReadTimeout());

            if (!isESXiHostConnectionSuccessful()) {
                //successful ESXi host connection
                //event log the connection success when host is unmanaged
                postESXIHostEvent();
                setESXiHostConnectionSuccessful(true);
            }
        }
        else {
            //first validate the ESXi connection before returning the serviceinstance.
            validateESXiConnection(hostName);
        }
        return ESXiHostMap.get(hostName);
    }

    // returns ESXi connection for the given host and credentials
    public ServiceInstance getESXiHostInstance(String hostName, String username, String password) {
        return getESXiHostConnection(hostName, username, password, false);
    }

    public ServiceInstance getESXiHostInstance(String hostName, String username, String password, boolean logDirectly) {
        return getESXiHostConnection(hostName, username, password, logDirectly);
    }

    private void postESXIHostEvent() {
        // The ESXi connected event is posted only for an unmanaged host.
        if (VirtualizationUtils.isUnmanagedHost()) {
            try {
                final String message = new VirtualizationFeaturesFormatter(Integer.valueOf(47)).format(null);
                ConfigurationService.getInstance().getApplicationErrorHandler().put(message);
            }
            catch (FormatterException | UnsupportedLocaleException e) {
                logger.error(e);
            }       
        }
    }

    // get ESXi connection for particular host and returns ServiceInstance
    // sets up connection if not already there
    private synchronized ServiceInstance getESXiHostConnection(String hostName, String username, String password, boolean logDirectly) {
        logger.debug("getESXiHostConnection start");
        try {
            // An empty host name falls back to the saved server IP only for an unmanaged host;
            // otherwise null is returned.
            if (hostName == null || hostName.isEmpty()) {
                if (VirtualizationUtils.isUnmanagedHost()) {
                    hostName = VirtualizationUtils.getServerIP();
                    logger.debug("getESXiHostConnection - reading server IP from ini; found " + hostName);
                }
                else {
                    logger.error("getESXiHostConnection - unable to connect to host null");
                    return null;
                }
            }

            hostName = toHostname(hostName);

            if (ESXiHostMap.get(hostName) == null) {
                //the current host is not in the user list yet, so create new session

                if (username != null) {
                    String localOsPrefix = "localos\\";
                    String localOsSuffix = "@localos";

                    // The name is lowercased and every "localos\" and "@localos" is removed. For
                    // example, "LOCALOS\Root" becomes "root" and "root@localos" becomes "root".
                    username = username.toLowerCase();
                    if (username.contains(localOsPrefix)) {
                        username = username.replace(localOsPrefix, "");
                        logger.debug("Connecting to ESXi host with username " + username);
                    }
                    if (username.contains(localOsSuffix)) {
                        username = username.replace(localOsSuffix, "");
                        logger.debug("Connecting to ESXi host with username " + username);
                    }
                }
                ServiceInstance instance = new ServiceInstance(new URL(getURL(hostName)), username, password, true);

                // The instance is stored only after the constructor succeeds. A failed login
                // leaves no entry, and the method then returns null.
                ESXiHostMap.put(hostName, instance);

                // set max connect and read timeouts
                WSClient wsc = instance.getServerConnection().getVimService().getWsc();
                wsc.setConnectTimeout(getConnectTimeout());
                wsc.setReadTimeout(getReadTimeout());

                if (!isESXiHostConnectionSuccessful()) {
                    //successful ESXi host connection
                    //event log the connection success when host is unmanaged
                    postESXIHostEvent();
                    setESXiHostConnectionSuccessful(true);
                    logger.info("Connection to ESXi Host " + hostName + " successfully established");
                }
            }
            else {
                //first validate the ESXi connection before returning the serviceinstance.
                validateESXiConnection(hostName);
            }
        }
        catch (NoPermission | InvalidLogin e) {
            // With logDirectly set, the error is always logged, rather than only while the
            // connection counts as successful.
            if(logDirectly) {               
                logger.error("Unable to log directly into host (NoPermission or InvalidLogin): " + hostName);
                logger.debug(e);
            }
            else {
                logESXiErrorToConsole("getESXiHostConnection, Host " + hostName + " - (NoPermission or InvalidLogin) ", e);
            }
            // NoPermission and InvalidLogin count as authentication failures, and RemoteException
            // counts as offline. Malformed URLs and other errors leave the ESXi state unchanged.
            logESXiHostAuthFailure();
        }
        catch (RemoteException e){
            if(logDirectly) {   
                logger.error("Unable to log directly into host (RemoteException): " + hostName);
                logger.debug(e);
            }
            else {
                logESXiErrorToConsole("getESXiHostConnection, Host " + hostName + " - (RemoteException) ", e);
            }
            logESXiOffline();
        }
        catch (MalformedURLException e) {
            if(logDirectly) {                       
                logger.error("Unable to connect to host:" + hostName + " because:"+e.getMessage());
                logger.debug(e);
            }
            else {
                logESXiErrorToConsole("getESXiHostConnection, Host " + hostName + " - (MalformedURLException) ", e);
            }
        }
        catch (Exception e) {
            if(logDirectly) {                       
                logger.error("Unable to connect to host:" + hostName + " because:"+e.getMessage());
                logger.debug(e);
            }
            else {
                logESXiErrorToConsole("getESXiHostConnection, Host " + hostName + " - (other Exception) ", e);
            }
        }

        logger.debug("getESXiHostConnection end");
        return ESXiHostMap.get(hostName);
    }

    private void logESXiErrorToConsole(String logMessage, Exception e) {
        if(isESXiHostConnectionSuccessful()) {
            // Errors are logged only while the ESXi connection counts as successful, so a failing
            // host is reported once until the state is reset. A missing message is replaced by a
            // placeholder.
            String exceptionMessage = (e.getMessage() != null) ? e.getMessage() : "[no details available]";
            logger.error(logMessage + exceptionMessage);
            logger.debug(e);
        }
    }

    //gets the currently saved esxi host username
    public synchronized String getESXiHostUsername(){
        String username = null;
        if(aPermanentStorage != null && encryptor != null) {
            try {
                Object storedValue = aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId, "ESXiHostTurnOffPoint");
                if (storedValue instanceof String) {
                    username = encryptor.getDecryptedValue((String) storedValue);
                }
            }catch (StorageEntryException e) {
                logger.debug("getESXiHostUsername: ", e);
            }
        }
        else {
            logger.error("Permanent Storage is not set");
        }
        return username;
    }

    //gets the currently saved esxi host password
    public synchronized String getESXiHostPassword(){
        String password = null;
        if (aPermanentStorage != null && encryptor != null) {
            try {
                Object storedValue = aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId, "ESXiHostSerialNumber");
                if (storedValue instanceof String) {
                    password = encryptor.getDecryptedValue((String) storedValue);
                }
            }catch (StorageEntryException e) {
                logger.debug("getESXiHostPassword: ", e);
            }
        }
        else {
            logger.error("Permanent Storage is not set");
        }
        return password;
    }

    //log connection to the ESXi host as offline if the connection is not already offline
    public void logESXiOffline() {
        try {
            if ( isESXiHostConnectionSuccessful() ) {
                //connection was previously successful 
                if (VirtualizationUtils.isUnmanagedHost()) {
                    //log offline event in event log when the host is unmanaged
                    final String message = new VirtualizationFeaturesFormatter(Integer.valueOf(18)).format(null);
                    ConfigurationService.getInstance().getApplicationErrorHandler().put(message);
                }
                setESXiHostConnectionSuccessful(false);
            }
        }
        catch(Exception e) {
            logger.error("logESXiOffline: ", e);
        }

    }

    //log connection to the ESXi host as having failed authentication if it did not already have failed authentication
    public void logESXiHostAuthFailure() {
        try {
            if ( isESXiHostConnectionSuccessful() ) {
                //connection was previously successful 
                if (VirtualizationUtils.isUnmanagedHost()) {
                    //log auth failure in event log when the host is unmanaged
                    final String message = new VirtualizationFeaturesFormatter(Integer.valueOf(19)).format(null);
                    ConfigurationService.getInstance().getApplicationErrorHandler().put(message);
                }
                setESXiHostConnectionSuccessful(false);
            }
        }
        catch(Exception e) {
            logger.error("logESXiHostAuthFailure: ", e);
        }

    }

    // stores the encrypted ESXi host credentials if they changed
    public synchronized void setESXiHostAuthDetails(String username, String password) {
        if (aPermanentStorage == null) {
            logger.error("Permanent Storage is not set");
        } 
        else {
            String esXiHostPassword = getESXiHostPassword();
            String esXiHostUsername = getESXiHostUsername();

            try {
                // Unlike setVCenterAuthDetails, this stores an empty username or password. Only
                // null or unchanged values are skipped.
                if(encryptor != null && username != null && !username.equals(esXiHostUsername)) {
                    //if username was passed in and it is different than the old username
                    String encryptedValue = encryptor.getEncryptedValue(username);
                    aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId, "ESXiHostTurnOffPoint", encryptedValue);
                }
                if(encryptor != null && password != null && !password.equals(esXiHostPassword)) {
                    //if password was passed in and it is different than the old password
                    String encryptedValue = encryptor.getEncryptedValue(password);
                    aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId, "ESXiHostSerialNumber", encryptedValue);
                }
            } catch (StorageEntryException e) {
                logger.error("setESXiHostAuthDetails: " + e.getMessage());
            }
        }
    }

    private synchronized void setESXiHostConnectionSuccessful(boolean connected) {
        ESXiHostConnectionState = connected;
    }

    private synchronized boolean isESXiHostConnectionSuccessful() {
        return ESXiHostConnectionState;
    }

    public synchronized void setvCenterServerConnectionSuccessful(boolean vCenterServerConnectionState) {
        this.vCenterServerConnectionState = vCenterServerConnectionState;
    }

    public synchronized boolean isvCenterServerConnectionSuccessful() {
        return vCenterServerConnectionState;
    }

    private String toHostname(String hostName) {
        String result = hostName;
        String lookedUp = HostNameLookUpTable.getInstance().lookUp(hostName);
        // The given name is kept when the table has no entry for it.
        if (lookedUp != null) {
            result = lookedUp;
        }
        return result;
    }

    /**
     * This returns NOT_VCSA_CONFIG (0) when no vCSA is configured. Otherwise it returns
     * VM_POWERED_ON (1), VM_POWERED_OFF (-2), VM_NOT_FOUND (-3) or VM_HOST_NOT_FOUND (-1).
     */
    private Integer checkVCSAStatus() {
        logger.debug("checkVCSAStatus - start");
        checkingStatus = true;
        Integer result = NOT_VCSA_CONFIG;
        if (VMWareUtils.isVCSA()) {
            HostSystem host = null;
            // While the vCenter connection is marked failed the host is not looked up, so the
            // result is VM_HOST_NOT_FOUND.
            if (isvCenterServerConnectionSuccessful()) {
                host = VMWareUtils.getHostSystemWithVCSAInstalled();
            }
            if (host != null) {
                VirtualMachine vm = VMWareUtils.getVCenterServerVM(vCenterServiceInstance);
                if (vm != null) {
                    if (VMWareUtils.checkIfVMIsPoweredOn(vm)) {
                        result = VM_POWERED_ON;
                    }
                    else {
                        result = VM_POWERED_OFF;
                    }
                }
                else {
                    result = VM_NOT_FOUND;
                }
            }
            else {
                result = VM_HOST_NOT_FOUND;
            }
        }

        logger.debug("checkVCSAStatus - end; returning " + result);
        return result;
    }

    /**
     * This uses the same codes for the VMA. Unlike the vCSA check, it does not consult the
     * connection state or set checkingStatus.
     */
    private Integer checkVMAStatus() {
        logger.debug("checkVMAStatus - start");
        Integer result = NOT_VMA_CONFIG;
        if (VirtualizationUtils.isPCNSInstalledOnVMA()) {               //current PCNS is configured to run on VMA, then check if it is good to check status

            HostSystem host = VMWareUtils.getHostSystemOnWhichPCNSInstalled(vCenterServiceInstance);
            if (host != null) {
                VirtualMachine vm = VMWareUtils.getVirtualMachineOnWhichPCNSInstalled(vCenterServiceInstance);
                if (vm != null) {
                    if (VMWareUtils.checkIfVMIsPoweredOn(vm)) {
                        result = VM_POWERED_ON;
                    }
                    else {
                        result = VM_POWERED_OFF;
                    }
                }
                else {
                    result = VM_NOT_FOUND;
                }
            }
            else {
                result = VM_HOST_NOT_FOUND;
            }
        }

        logger.debug("checkVMAStatus - end; returning " + result);
        return result;
    }

    private int getConnectTimeout() {
        int timeout = VSPHERE_CONNECT_TIMEOUT;
        ConfigurationManager configurationManager = ConfigurationService.getInstance().getConfigurationManager();

        if (configurationManager.containsKey("HostConfigSettings", "VMware_connect_timeout")) {
            try {
                timeout = configurationManager.getInt("HostConfigSettings", "VMware_connect_timeout");
                // The configured value is in seconds and is converted to milliseconds, e.g. 10
                // becomes 10000. If getInt throws, timeout keeps the 10000 ms default because the
                // assignment never happens.
                timeout = (int) TimeUnit.SECONDS.toMillis(timeout);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("getConnectTimeOut - " + e);
            }
        }
        else {
            logger.debug("getConnectTimeout - adding default connection timeout value to ini");
            // A missing key is written back in seconds, so the 10000 ms default is stored as 10
            // and read back as 10000 on the next call.
            configurationManager.setProperty("HostConfigSettings", "VMware_connect_timeout", TimeUnit.MILLISECONDS.toSeconds(timeout));
        }

        logger.debug("getConnectTimeout - result (milliseconds) = " + timeout);
        return timeout;
    }

    private int getReadTimeout() {
        int timeout = VSPHERE_READ_TIMEOUT;
        ConfigurationManager configurationManager = ConfigurationService.getInstance().getConfigurationManager();

        if (configurationManager.containsKey("HostConfigSettings", "VMware_read_timeout")) {
            try {
                timeout = configurationManager.getInt("HostConfigSettings", "VMware_read_timeout");
                // Seconds become milliseconds as for the connect timeout, e.g. 15 becomes 15000.
                // On a conversion failure the 15000 ms default stays.
                timeout = (int) TimeUnit.SECONDS.toMillis(timeout);
            } catch (NoSuchElementException | ConversionException e) {
                logger.error("getReadTimeOut - " + e);
            }
        }
        else {
            logger.debug("getReadTimeout - adding default read timeout value to ini");
            // The 15000 ms default is stored as 15 seconds.
            configurationManager.setProperty("HostConfigSettings", "VMware_read_timeout", TimeUnit.MILLISECONDS.toSeconds(timeout));
        }

        logger.debug("getReadTimeout - result (milliseconds) = " + timeout);
        return timeout;
    }

    public Integer getVCSAStatus() {
        return vCSAStatus;
    }

    public Integer getVMAStatus() {
        return vMAStatus;
    }

    public void setDisableCheckStatus(boolean disable) {
        this.disableCheckStatus = disable;
    }

    public Integer getLoggedVCSAStatus() {
        return loggedVCSAStatus;
    }

    /**
     * This value is only stored and returned here.
     */
    public void setLoggedVCSAStatus(Integer loggedVCSAStatus) {
        this.loggedVCSAStatus = loggedVCSAStatus;
    }
}
