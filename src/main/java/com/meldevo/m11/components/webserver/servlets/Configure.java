/*
 * Serves a configuration page. A GET issues a form token, copies the current settings into the
 * PageContext and renders OmahaConfigurePage; the settings are the polling interval, receiver
 * port, authentication user and key, any hypervisor connection details and the SSL flag. A POST
 * whose token verifies writes back the fields that changed, then redirects to /configure so the
 * browser reloads the page through GET. update and setPostData both branch on the services'
 * virtual configuration manager (isESXi with isManagedHost, isNutanixAHV, isHyperV and others).
 * Most of the per-platform helpers load the stored details, compare each posted field with the old
 * value, set only the fields that differ and save once if anything changed.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.omaha.LogUtils;
import com.meldevo.m11.components.webserver.cfgwizard.pages.LoginPage;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaConfigurePage;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixDetails;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.m11.ds.services.WebServerGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.hyperflex.HyperflexDetails;
import com.meldevo.pcns.vxrail.VxRailDetails;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet built on M11Servlet, whose services object and form-token methods are used by every
 * handler below.
 */
public class Configure extends M11Servlet 
{
	
	private static final long serialVersionUID = 2206355848780068178L;	
	
    /**
     * Used only to log a ConversionException while reading the plugin settings in update.
     */
    private final static Logger logger = LogManager.getLogger(Configure.class);
	
	/**
	 * All configuration reads and writes below go through the services object, which is built from
	 * the service manager passed in here.
	 */
	public Configure(ServiceManager aServiceManager)
	{
	    super(aServiceManager);
	}

	@Override
	protected void doGet(PageContext aPageContext) throws ServletException, IOException 
	{
		OmahaConfigurePage page = new OmahaConfigurePage(services);
		// A fresh form token is issued on every GET so that the next POST can be checked by
		// verifyFormToken in doPost.
		setFormToken(aPageContext.getRequest());
		
		// The values must be in the context before writeHTML renders the page.
		update(aPageContext);
		aPageContext.writeHTML(page);
	}
	
	@Override
	protected void doPost(PageContext aPageContext) throws ServletException, IOException 
	{
		// A POST whose token fails verification is dropped here: nothing is saved and no redirect
		// is sent.
		if (this.verifyFormToken(aPageContext))
		{
			setPostData(aPageContext);
		    // Redirecting after the save makes the browser issue a GET, so the page is rebuilt
		    // from the stored values and a reload does not post the form again.
		    aPageContext.getResponse().sendRedirect(aPageContext.getResponse().encodeRedirectURL("/configure"));
		}
	}
	
	/**
	 * Each setting follows one rule: a non-null value from format goes under its field key, and a
	 * null sets the matching ...Error key to an empty string instead. Hypervisor fields are filled
	 * only for the platform the virtual configuration manager reports.
	 */
	private void update(PageContext aPageContext)
	{
		// Set the default values.
		String aPollInterval = aPageContext.format(TCPIPCommunication.PollInterval.getObjectId());
		// For example, a PollInterval with no formatted value sets only
		// HeartbeatPollingIntervalError, and the interval key is left unset.
		if (aPollInterval != null)
		{
			aPageContext.setValue("HeartbeatPollingInvterval", aPollInterval);
		}
		else
		{
			aPageContext.setValue("HeartbeatPollingIntervalError", "");
		}
		
		String aPort = aPageContext.format(TCPIPCommunication.EventReceiverPort.getObjectId());
		if (aPort != null)
		{
			aPageContext.setValue("ReceiverPort", aPort);
		}
		else
		{
			aPageContext.setValue("ReceiverPortError", "");
		}		
		
		String aAuthenticationKey = aPageContext.format(TCPIPCommunication.AuthKey.getObjectId());
		if (aAuthenticationKey != null)
		{
			aPageContext.setValue("AuthenticationKey", aAuthenticationKey);
		}
		else
		{
			aPageContext.setValue("AuthenticationKeyError", "");
		}
		
		String aAuthenticationKeyUserName = aPageContext.format(TCPIPCommunication.AuthUserName.getObjectId());
		if (aAuthenticationKeyUserName != null)
		{
			aPageContext.setValue("AuthenticationKeyUserName", aAuthenticationKeyUserName);
		}
		else
		{
			aPageContext.setValue("AuthenticationKeyUserNameError", "");
		}
		
		// The simplivity and hyperflex detail objects are put into the page whole, and here
		// without the isManagedHost check that the ESXi branch below applies.
		if(services.getVirtualConfigurationManager().isSimplivity()) {
			 aPageContext.setValue("simplivity_details", services.getSimplivityUtils().loadSimplivityDetails());
		}

		if (services.getVirtualConfigurationManager().isHyperflex()) {
			aPageContext.setValue("hyperflex_details", services.getHyperflexUtils().loadHyperflexDetails());
		}

		boolean isManagedHost = services.getVirtualConfigurationManager().isManagedHost();
		
		
		ConfigurationManager cm = services.getConfigurationManager();
		
		// Only ESXi and Nutanix AHV get credential fields here; under isESXi, isManagedHost
		// chooses the vCenter server record over the single host's record.
		if(services.getVirtualConfigurationManager().isESXi()) {
			if(isManagedHost) {
				VMWareDetails vcenterServerdetails = services.getVirtualConfigurationManager().loadVCenterServerDetails();
				// A missing stored record is replaced by an empty VMWareDetails, so the getters
				// below can be called without a null check on the object.
				if (vcenterServerdetails == null) {
					vcenterServerdetails = new VMWareDetails();
				}
				
				//Setting the Value to Password Page  			
				String aPassword = vcenterServerdetails.getPassword();
				// Only whether a password exists is reported: the field gets an empty string, and
				// the password text is not put into the page.
				if(aPassword != null)
				{
					aPageContext.setValue("vcenter_server_password", "");
				}
				else
				{
					aPageContext.setValue("VcenterAuthenticationKeyError", "");
				}
				
				String aServerIP = vcenterServerdetails.getServerIp();
				if(aServerIP != null)
				{
					aPageContext.setValue("VcenterServerIpName", aServerIP);
				}
				else
				{
					aPageContext.setValue("VcenterServerIpError", "");
				}
				String aUsername = vcenterServerdetails.getUsername();
				if(aUsername != null)
				{
					aPageContext.setValue("VcenterAuthenticationKeyUserNameName", aUsername);
				}
				else
				{
					aPageContext.setValue("VcenterAuthenticationKeyUserNameError", "");
				}
				
				Boolean isVspherePlugin = false;
				Boolean isVSphereWebPlugin = false;
				Boolean enablePlugin = false;
				String pluginType = "";
	
				// Both plugin keys are optional. An absent key leaves enablePlugin false or
				// pluginType empty, and a ConversionException on a malformed value is logged and
				// keeps whatever was read before it.
				try   
				{
					if (cm.containsKey("HostConfigSettings", ConfigurationKeys.ENABLE_PLUGIN))
					{
						enablePlugin = cm.getBoolean("HostConfigSettings", ConfigurationKeys.ENABLE_PLUGIN);
					}
					if (cm.containsKey("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE))
					{
						pluginType = cm.getString("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE);
					}
				}
				catch (ConversionException ce)
				{
					logger.error(ce);
				}
	
				
				// Each flag needs enablePlugin true and an exact match of pluginType. For example,
				// enablePlugin true with LEGACY_PLUGIN gives VSpherePluginName true and
				// VSphereWebPluginName false, and enablePlugin false makes both false whatever the
				// type; the null test covers a null from getString.
				isVspherePlugin = ((pluginType != null && enablePlugin && pluginType.equals(ConfigurationKeys.LEGACY_PLUGIN)) ? Boolean.valueOf(true) : Boolean.valueOf(false));
				isVSphereWebPlugin = ((pluginType != null && enablePlugin && pluginType.equals(ConfigurationKeys.WEB_CLIENT_PLUGIN)) ? Boolean.valueOf(true) : Boolean.valueOf(false));
				
				
				aPageContext.setValue("VSpherePluginName", isVspherePlugin);
				aPageContext.setValue("VSphereWebPluginName", isVSphereWebPlugin);

					
			}
			else
			{
				// Unmanaged ESXi reads the host's own record and fills the same three fields under
				// ESXi key names, again with an empty value standing in for the password.
				VMWareDetails esxiServerdetails = services.getVirtualConfigurationManager().loadESXiHostServerDetails();
				if (esxiServerdetails == null) {
					esxiServerdetails = new VMWareDetails();
				}
				//Setting the Value to Password Page  			
				String aESXiPassword = esxiServerdetails.getPassword();
				if(aESXiPassword != null)
				{
					aPageContext.setValue("esxi_host_password", "");
				}
				else
				{
					aPageContext.setValue("ESXiAuthenticationKeyError", "");
				}
				String aUsername = esxiServerdetails.getUsername();
				if(aUsername != null)
				{
					aPageContext.setValue("ESXiAuthenticationKeyUserNameName", aUsername);
				}
				else
				{
					aPageContext.setValue("ESXiAuthenticationKeyUserNameError", "");
				}
				String aServerIP = esxiServerdetails.getServerIp();
				if(aServerIP != null)
				{
					aPageContext.setValue("ESXiHostServerAddressName", aServerIP);
				}
				else
				{
					aPageContext.setValue("ESXiHostServerAddressNameError", "");
				}
			}
		}
		else if(services.getVirtualConfigurationManager().isNutanixAHV())
		{
			// For Nutanix AHV, getNutanixConnectionCredentials sets only the fields that have
			// stored values and adds no error keys.
			getNutanixConnectionCredentials(aPageContext);
		}

		// check if SSL enabled or disabled
		aPageContext.setValue("SSLEnabledFlag", Boolean.valueOf(getSslEnabled()).toString());
	}
	
	/**
	 * Use this method to post these values to a configuration file.
	 */
	private void setPostData(PageContext aPageContext)
	{
	    // Write the users id and the IP address to the log
	    String fromCIDRAddress = Utils.getRemoteAddress(aPageContext);
		// originalUserName is reused further down to hold the old key and the old pass phrase.
		// currentUserName keeps the user name as it stands after this request, so the later log
		// lines name the new user if it changed.
		String originalUserName = (String) aPageContext.get(TCPIPCommunication.AuthUserName.getObjectId());
		String currentUserName = originalUserName;
	    String newAnswer = aPageContext.getPostQueryValue("AuthenticationKeyUserName");
	    // A field that was not posted (null) leaves the name alone, but an empty string is still
	    // tried, unlike the key below. When set rejects the value, the rejected text is put back
	    // as the error value.
	    if ((newAnswer != null) && !(newAnswer.equals(originalUserName)))
	    {
	    	// Check to see if it is a valid name first.
	    	if (aPageContext.set(TCPIPCommunication.AuthUserName.getObjectId(), newAnswer))
	    	{
		    	currentUserName = newAnswer;
	    	    LogUtils.logMessage("UserNameChanged", originalUserName, fromCIDRAddress, currentUserName);
	    	}
	    	else
	    	{
	    		aPageContext.setValue("AuthenticationKeyUserNameError", newAnswer);
	    	}
	    }
	    
	    originalUserName = (String) aPageContext.get(TCPIPCommunication.AuthKey.getObjectId());
	    newAnswer = aPageContext.getPostQueryValue("AuthenticationKey");
	    // StringUtils.isNotBlank skips null, empty and whitespace-only input, so an empty key
	    // field keeps the current key.
	    if (StringUtils.isNotBlank(newAnswer) && !(newAnswer.equals(originalUserName)))
	    {
	    	// Check to see if it is a valid key first.
	    	if (aPageContext.set(TCPIPCommunication.AuthKey.getObjectId(), newAnswer))
	    	{
	    	    LogUtils.logMessage("PasswordChanged", currentUserName, fromCIDRAddress);
	    	}
	    	else
	    	{
	    		aPageContext.setValue("AuthenticationKeyError", newAnswer);
	    	}
	    }
		

	    // Check the new Authentication phrase
	    newAnswer = aPageContext.getPostQueryValue("MD5PassPhrase");
	    if (newAnswer != null)
	    {
	    	// The phrase is trimmed before comparing, so "abc " matches a stored "abc" and nothing
	    	// is written. A posted value equal to LoginPage.theHiddenPhrase is never stored.
	    	newAnswer = newAnswer.trim();
	    	originalUserName = (String) aPageContext.get(TCPIPCommunication.PasswordPhrase.getObjectId());
	    	if ((!newAnswer.equals(LoginPage.theHiddenPhrase)) && !(newAnswer.equals(originalUserName)))
		    {
		    	// Check to see if it is a valid key first.
		    	if (aPageContext.set(TCPIPCommunication.PasswordPhrase.getObjectId(), newAnswer))
		    	{
		    	    LogUtils.logMessage("AuthPhraseChanged", currentUserName, fromCIDRAddress);
		    	}
		    	else
		    	{
		    		aPageContext.setValue("MD5PassPhraseError", newAnswer);
		    	}
		    }
	    }

	    // Now see what the SSL-Enabled flag is set to
	    newAnswer = aPageContext.getPostQueryValue("SSLEnabledFlag");
	    if (newAnswer != null)
	    {
	    	// Only "true", in any letter case such as "TRUE", enables SSL; any other posted text,
	    	// for example "yes", stores false, and an absent field leaves the flag unchanged.
	    	boolean isSSLEnabled = newAnswer.compareToIgnoreCase("true") == 0;
	    	aPageContext.set(WebServerGroup.SSLEnabled.getObjectId(), isSSLEnabled);
	    }
	    
		// The dispatch mirrors update. A managed ESXi host saves the vCenter record plus the
		// details for whichever of isSimplivity, isHyperflex and isVxRail hold, and an unmanaged
		// one saves the host record. Nutanix AHV and the Hyper-V server address are checked
		// independently, the latter only on a managed host.
		boolean isManagedHost = services.getVirtualConfigurationManager().isManagedHost();
		
		if (services.getVirtualConfigurationManager().isESXi()) {
			if (isManagedHost) {
				setVCenterCredentials(aPageContext);
				if(services.getVirtualConfigurationManager().isSimplivity()){
					setSimplivityDetails(aPageContext);
				}
				if(services.getVirtualConfigurationManager().isHyperflex()) {
					setHyperflexDetails(aPageContext);
				}
				if (services.getVirtualConfigurationManager().isVxRail()) {
					setVxRailDetails(aPageContext);
				}
			} else {
				setESXiCredentials(aPageContext);
			}
		}
		if (services.getVirtualConfigurationManager().isNutanixAHV()) {
			setNutanixConnectionCredentials(aPageContext);
		}
		
		if (isManagedHost && services.getVirtualConfigurationManager().isHyperV()) {
			setSCVMMIP(aPageContext);
		}
	}
	
	/**
	 * Writes the posted SCVMMIpName straight to the HostDetails Server property when it differs
	 * from getServerIP; an absent field changes nothing.
	 */
	private void setSCVMMIP(PageContext aPageContext) {
		String dir = null;
		
		String oldSCVMMIP  = services.getVirtualConfigurationManager().getServerIP();
		String newSCVMMIP = aPageContext.getPostQueryValue("SCVMMIpName");
		if (newSCVMMIP != null &&  !newSCVMMIP.equals(oldSCVMMIP))
		{
			services.getConfigurationManager().setProperty("HostDetails", "Server", newSCVMMIP);
		}
	}
	
	/**
	 * Each field is saved on its own through the utils setters rather than as one record.
	 * StringUtils.trim keeps null as null and StringUtils.equals treats two nulls as equal, so an
	 * absent user field with a stored user passes null to setSimplivityUser. The password is
	 * replaced only by non-blank input.
	 */
	private void setSimplivityDetails(PageContext aPageContext) {
	       
	    String dir = null;
		
		String oldUserID = services.getSimplivityUtils().getSimplivityUser();
		String oldPassword = services.getSimplivityUtils().getSimplivityPassword();
		
		String newUserId = aPageContext.getPostQueryValue("simplivity_ovc_user");
		newUserId = StringUtils.trim(newUserId);
		if (!StringUtils.equals(oldUserID, newUserId)) {
			services.getSimplivityUtils().setSimplivityUser(newUserId);
		}
		
		
		String newPassword = aPageContext.getPostQueryValue("simplivity_ovc_password");
		if (StringUtils.isNotBlank(newPassword) && !StringUtils.equals(oldPassword, newPassword)) {
			services.getSimplivityUtils().setSimplivityPassword(newPassword);
		}
	}

	/**
	 * The stored record is saved once, and only when change is set. Host and user accept an empty
	 * string, while the password needs non-blank input.
	 */
	private void setHyperflexDetails(PageContext aPageContext) {

		String dir = null;
		boolean change = false;

		HyperflexDetails hyperflexDetails = services.getHyperflexUtils().loadHyperflexDetails();

		String newCvmName = aPageContext.getPostQueryValue("hyperflex_cvm");
		if ((newCvmName != null) && (!newCvmName.equals(hyperflexDetails.getHost()))) {
			change = true;
			hyperflexDetails.setHost(newCvmName);
		}

		String newHxUser = aPageContext.getPostQueryValue("hyperflex_user");
		if ((newHxUser != null) && (!newHxUser.equals(hyperflexDetails.getUsername()))) {
			change = true;
			hyperflexDetails.setUsername(newHxUser);
		}

		String newHxPassword = aPageContext.getPostQueryValue("hyperflex_password");
		if ((StringUtils.isNotBlank(newHxPassword)) && (!newHxPassword.equals(hyperflexDetails.getPassword()))) {
			change = true;
			hyperflexDetails.setPassword(newHxPassword);
		}
		
		if (change) {
			services.getHyperflexUtils().saveHyperflexDetails(hyperflexDetails);
		}
	}
	
	/**
	 * Only the manager IP can be edited; a null field leaves the record unsaved.
	 */
	private void setVxRailDetails(PageContext aPageContext) {
		String dir = null;
		boolean changed = false;

		VxRailDetails vxRailDetails = services.getVxRailUtils().loadVxRailDetails();

		String newClusterIp = aPageContext.getPostQueryValue("vxrail_cluster_ip");
		if ((newClusterIp != null) && (!newClusterIp.equals(vxRailDetails.getVxRailManagerIp()))) {
			changed = true;
			vxRailDetails.setVxRailManagerIp(newClusterIp);
		}

		if (changed) {
			services.getVxRailUtils().saveVxRailDetails(vxRailDetails);
		}
	}
	
	/**
	 * Compares each posted vCenter field with the stored record and marks change on any
	 * difference. The save also logs out the current vCenter session.
	 */
	private void setVCenterCredentials(PageContext aPageContext) {
	    // Managed Host       
	
	    String dir = null;
	    boolean change = false;
	    boolean skipCertCheck = false;

	    
	    VMWareDetails vcenterDetails = services.getVirtualConfigurationManager().loadVCenterServerDetails();
	    if (vcenterDetails == null) {
	    	vcenterDetails = new VMWareDetails();
	    }
	    
	    String oldProtocol = vcenterDetails.getProtocol();
		String oldPort = vcenterDetails.getPort();
		String oldPassword = services.getAuthHelper().getVCenterPassword();
		// The old password comes from getAuthHelper, not from the loaded record, and is put into
		// the record before any comparison. A save with no new password therefore keeps the
		// existing one.
		vcenterDetails.setPassword(oldPassword);
		String oldUsername = vcenterDetails.getUsername();
		String oldServerIP = vcenterDetails.getServerIp();
		skipCertCheck = vcenterDetails.isSkipCertCheck();
		boolean vcsaonavm = vcenterDetails.isVCenterInstalledOnaVM();
		
		
		String newProtocol = aPageContext.getPostQueryValue("vcenter_server_protocol");
		if ((newProtocol != null) && (!newProtocol.equals(oldProtocol))) {
			change = true;
			vcenterDetails.setProtocol(newProtocol);
		}

		skipCertCheck = false; 
		
		String newPort = aPageContext.getPostQueryValue("vcenter_server_port");
		if ((newPort != null) && (!newPort.equals(oldPort))) {
			change = true;
			vcenterDetails.setPort(newPort);
		}

		String newServerIP = aPageContext.getPostQueryValue("vcenter_server_ip");
	    if ((newServerIP != null) && (!newServerIP.equals(oldServerIP))) {
	    	// A value containing a colon is taken as an IPv6 address and wrapped in brackets; for
	    	// example, fe80::1 is stored as [fe80::1].
	    	if (newServerIP.indexOf(":") >= 0) {
	    		String ipv6Addr = newServerIP;
	    		newServerIP = "["+ipv6Addr+"]";
	    	}
			change = true;
			vcenterDetails.setServerIp(newServerIP);
		}
		String newPassword = aPageContext.getPostQueryValue("vcenter_server_password");
		if ((StringUtils.isNotBlank(newPassword)) && (!newPassword.equals(oldPassword))) {
			change = true;
			vcenterDetails.setPassword(newPassword);
		}
		String newUsername = aPageContext.getPostQueryValue("vcenter_server_username");
		if ((newUsername != null) && (!newUsername.equals(oldUsername))) {
			change = true;
			vcenterDetails.setUsername(newUsername);
		}
		
		// Skip-cert-check is cleared on every post, but the record is saved only when some other
		// field sets change.
		vcenterDetails.setSkipCertCheck(false);
		
		// vcenter_installed_on_vm works like a checkbox: any posted value means true and absence
		// means false. change is set only when this flips the stored flag.
		String newVCSAonVM = aPageContext.getPostQueryValue("vcenter_installed_on_vm");
		if(newVCSAonVM != null && !vcsaonavm) {
			change = true;
			vcenterDetails.setVCenterInstalledOnaVM(true);
		}
		else if(newVCSAonVM == null && vcsaonavm) {
			change = true;
			vcenterDetails.setVCenterInstalledOnaVM(false);
		}
		// saveVMWareDetails gets true for the vCenter record (false for the host record), and the
		// current vCenter session is logged out only after the save.
		if (change) {
			services.getVirtualConfigurationManager().saveVMWareDetails(vcenterDetails, true);
			services.getVmWareConnection().logoutVCenterServer(true);
		}
	}
	
	/**
	 * Reuses the current vCenter connection and opens a new one with host, username and
	 * skipCertCheck only when none is returned.
	 */
	private ServiceInstance getServiceInstance(String host, String username, boolean skipCertCheck) {
		ServiceInstance si = services.getVmWareConnection().getVCenterConnection();
		if (si == null) {
			si = services.getVmWareConnection().getVCenterConnection(null, host, username, skipCertCheck, false);
		}
		return si;
	}

	/**
	 * Same compare-and-set pattern as setVCenterCredentials, saved with false. The old password
	 * from getEsxHostPassword is used only for the comparison and is not copied into the record.
	 */
	private void setESXiCredentials (PageContext aPageContext) {
		String dir = null;
		boolean change = false;
		boolean skipCertCheck = false;
	
		VMWareDetails esxiDetails = services.getVirtualConfigurationManager().loadESXiHostServerDetails();
		if (esxiDetails == null) {
			esxiDetails = new VMWareDetails();
		}
		
		String oldProtocol = esxiDetails.getProtocol();
		String oldPort = esxiDetails.getPort();
		String oldPassword = services.getAuthHelper().getEsxHostPassword();
		String oldUsername = esxiDetails.getUsername();
		String oldServerIP = esxiDetails.getServerIp();
		skipCertCheck = esxiDetails.isSkipCertCheck();
		
		
		String newProtocol = aPageContext.getPostQueryValue("esxi_host_protocol");
		if ((newProtocol != null) && (!newProtocol.equals(oldProtocol))) {
			change = true;
			esxiDetails.setProtocol(newProtocol);
		}
		esxiDetails.setSkipCertCheck(false);
		skipCertCheck = false;
		
		String newPort = aPageContext.getPostQueryValue("esxi_host_port");
		if ((newPort != null) && (!newPort.equals(oldPort))) {
			change = true;
			esxiDetails.setPort(newPort);
		}
		String newPassword = aPageContext.getPostQueryValue("esxi_host_password");
		if ((StringUtils.isNotBlank(newPassword)) && (!newPassword.equals(oldPassword))) {
			change = true;
			esxiDetails.setPassword(newPassword);
		}
		String newUsername = aPageContext.getPostQueryValue("esxi_host_username");
		if ((newUsername != null) && (!newUsername.equals(oldUsername))) {
			change = true;
			esxiDetails.setUsername(newUsername);
		}
		
		String newServerIP = aPageContext.getPostQueryValue("esxi_host_ip");
		// The session to the old host address is logged out as soon as the address changes, before
		// the record is saved.
		if ((newServerIP != null) && (!newServerIP.equals(oldServerIP))) {
			change = true;
			esxiDetails.setServerIp(newServerIP);
			services.getVmWareConnection().logoutESXiHost(oldServerIP);
		}
		if (change) {
			services.getVirtualConfigurationManager().saveVMWareDetails(esxiDetails, false);
		}
	}

	
	/**
	 * Either an SSH key path or passwords end up in the record. A valid new key path nulls both
	 * passwords; otherwise a new cluster or host password nulls the key path and passphrase. Blank
	 * input never overwrites a stored value.
	 */
	protected void setNutanixConnectionCredentials(PageContext aPageContext)
	{
		boolean changed = false;
		String dir = null;

		NutanixDetails nutanixDetails = getNutanixDetails();
		
		// get old key/values
		String oldClusterPassword = nutanixDetails.getClusterPassword();
		String oldHostPassword = nutanixDetails.getHostPassword();
		String oldClusterIp = nutanixDetails.getClusterIp();
		String oldSshKeyFileName = nutanixDetails.getSshKeyPath();
		String oldSshKeyPassphrase = nutanixDetails.getSshKeyPassphrase();
		
		// get new key/values
		String newClusterIp = aPageContext.getPostQueryValue("nutanix_cluster_ip");
		if ((StringUtils.isNotBlank(newClusterIp)) && (!newClusterIp.equals(oldClusterIp)))
		{
			changed = true;
			nutanixDetails.setClusterIp(newClusterIp);
		}

		// The passphrase is set before the key-or-password choice. For example, a new passphrase
		// posted with a new cluster password and no key path ends with the passphrase null,
		// because the password branch runs afterwards.
		String newSshKeyPassphrase = aPageContext.getPostQueryValue("nutanix_ssh_key_passphrase");
		if ((StringUtils.isNotBlank(newSshKeyPassphrase)) && (!newSshKeyPassphrase.equals(oldSshKeyPassphrase)))
		{
			changed = true;
			nutanixDetails.setSshKeyPassphrase(newSshKeyPassphrase);
		}
		
		//it is upto the discretion of admin is trying to update ssh and password both at the same time. It will give preference to ssh key file.
		UserFilePathValidator validator = new UserFilePathValidator();
		
		// The path must be non-blank, differ from the stored one and pass
		// UserFilePathValidator.isValid; an invalid path falls through to the password branch
		// without any error being set.
		String newSshKeyFileName = aPageContext.getPostQueryValue("nutanix_ssh_key_path");
		//check if file path is valid
		if ((StringUtils.isNotBlank(newSshKeyFileName)) && (!newSshKeyFileName.equals(oldSshKeyFileName)) && validator.isValid(newSshKeyFileName))
		{
			changed = true;
			nutanixDetails.setSshKeyPath(newSshKeyFileName);
			// will use ssh key code for connecting to cvm
			// hence, make cluster and host password as null so that
			// old password doesn't get used anywhere
			nutanixDetails.setClusterPassword(null);
			nutanixDetails.setHostPassword(null);
		}
		else 
		{
			String newClusterPassword = aPageContext.getPostQueryValue("nutanix_cluster_password");
			if ((StringUtils.isNotBlank(newClusterPassword)) && (!newClusterPassword.equals(oldClusterPassword)))
			{
				changed = true;
				nutanixDetails.setClusterPassword(newClusterPassword);
				// will use password auth for connecting to cvm
				// hence, make ssh key path and passphrase
				// null so that they don't get used anywhere
				nutanixDetails.setSshKeyPath(null);
				nutanixDetails.setSshKeyPassphrase(null);
			}

			String newHostPassword = aPageContext.getPostQueryValue("NutanixAHVHostAuthenticationKeyName");
			if ((StringUtils.isNotBlank(newHostPassword)) && (!newHostPassword.equals(oldHostPassword)))
			{
				changed = true;
				nutanixDetails.setHostPassword(newHostPassword);
				// will use password auth for connecting to CVM/host
				// hence, make ssh key path and passphrase
				// null so that they don't get used anywhere
				nutanixDetails.setSshKeyPath(null);
				nutanixDetails.setSshKeyPassphrase(null);
			}
		}

		// The record is saved once, and only when at least one field changed.
		if (changed)
		{
			setNutanixDetails(nutanixDetails);
		}
		
		// Nulling these locals drops only these references; nutanixDetails and the page context
		// still hold the values.
		newClusterIp = null;
		oldClusterIp = null;
		oldClusterPassword = null;
		oldHostPassword = null;
		newSshKeyPassphrase = null;
		newSshKeyFileName = null;
	}
	
	/**
	 * Cluster IP and key path are shown as stored. The cluster password, host password and
	 * passphrase get only an empty value when present, and null fields set nothing, so no ...Error
	 * keys are added.
	 */
	protected void getNutanixConnectionCredentials(PageContext aPageContext) {
		NutanixDetails details = getNutanixDetails();

		String aClusterPassword = details.getClusterPassword();
		if (aClusterPassword != null) {
			aPageContext.setValue("nutanix_cluster_password", "");
		}
			
		String aHostPassword = details.getHostPassword();
		if (aHostPassword != null) {
			aPageContext.setValue("NutanixAHVHostAuthenticationKeyName", "");
		}
		
		String aClusterIp = details.getClusterIp();
		if (aClusterIp != null) {
			aPageContext.setValue("NutanixAHVClusterIpName", aClusterIp);
		}
		
		String aSshKeyFileName = details.getSshKeyPath();
		if (aSshKeyFileName != null) {
			aPageContext.setValue("NutanixAHVAuthenticationKeySshKeyName", aSshKeyFileName);
		}
		
		String aSshKeyPassphrase = details.getSshKeyPassphrase();
		if (aSshKeyPassphrase != null) {
			aPageContext.setValue("nutanix_ssh_key_passphrase", "");
		}
		
		aClusterPassword = null;
		aHostPassword = null;
		aClusterIp = null;
		aSshKeyFileName = null;
		aSshKeyPassphrase = null;
	}
	
	/**
	 * Both Nutanix credential methods read the record through this method and write it through
	 * setNutanixDetails.
	 */
	protected NutanixDetails getNutanixDetails() {
	    return services.getNutanixUtils().loadNutanixDetails();
	}
	protected void setNutanixDetails(NutanixDetails details) {
	    services.getNutanixUtils().saveNutanixDetails(details);
	}
	
	//for ESXi-MH
	public static final String VALUE_INVALID_VCENTER_CREDENTIALS = "vcenter_server_invalid";
	
	//for Hyper-V
	public final static String VALUE_INVALID_SCVMM_IP = "scvmm_ip_invalid";
	
	//for ESXi - Host
	public final static String VALUE_INVALID_ESXI_HOST_CREDENTIALS = "esxi_host_invalid";
}
