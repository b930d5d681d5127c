/*
 * Handles a POST that tests the connection to the configured virtualization platform and writes
 * the outcome as a JSON object. doPost checks the form token, picks a branch from the
 * VirtualConfigurationManager's platform type, and the helpers either build credentials from
 * posted form fields (config wizard) or load stored details (main UI, marked by main_ui=true).
 * Checkers return a Boolean, an Integer ConnectionStatus code or a RestConnectionStatus, which
 * doPost turns into isValid plus a certTrustNeeded flag. VCenter checks record plugin support in
 * static synchronized flags shared by every request, so a later main UI request can report them.
 * Wizard checks log their sessions out when done, while main UI checks keep them and log failures
 * instead.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixDetails;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.hyperflex.HyperflexDetails;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.nutanixservice.NutanixService;
import com.meldevo.pcns.restservice.RestConnectionStatus;
import com.meldevo.pcns.simplivity.SimplivityDetails;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.pcns.vxrail.VxRailDetails;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AJAXCheckHostConnection extends AJAXServlet{
	/**
	 * Seconds to wait after a failed VCenter attempt; the caller pairs it with TimeUnit.SECONDS.
	 */
	private static final int RETRY_PERIOD = 5;
	/**
	 * Total VCenter attempts, not extra retries. Because the wait follows every failed attempt
	 * including the last, three network failures spend 3 x 5 = 15 seconds sleeping on top of the
	 * connection time.
	 */
	private static final int RETRY_ATTEMPTS = 3;
	/**
	 * One placeholder for the cluster address; connectionCheckMainUI prefixes it by string
	 * concatenation, and the placeholder still works.
	 */
	private static final String CHECK_THE_CLUSTER_LOG = "Check the connection to the cluster: {}";
	private static final long serialVersionUID = -8615899437465775158L;
	private static final Logger logger = LogManager.getLogger(AJAXCheckHostConnection.class);
	
	//Post parameter set when the connection check is requested from the main UI page
	private static final String IS_MAIN_UI = "main_ui";
	
	//Boolean flag - need to be stored in case of a request from the main_ui, which is a separate request
	// than the one which would have checked the vCenter connection first 
	private static boolean webPluginSupported = false;
	private static boolean legacyPluginSupported = false;
	/**
	 * Only ever set to true in this class, at 199 and 263, so once any request takes a VCenter
	 * path, every later response carries the plugin flags.
	 */
	private static boolean isVCenterManaged = false;
	
	public AJAXCheckHostConnection(final ServiceManager manager) {
		super(manager);
	}

	/**
	 * These static accessors synchronize on the class object, so concurrent requests writing the
	 * flags in checkVCenterConnection and reading them in doPost see each other's latest values.
	 */
	private static synchronized boolean isLegacyPluginSupported() {
		return legacyPluginSupported;
	}

	private static synchronized void setLegacyPluginSupported(boolean legacyPluginSupported) {
		AJAXCheckHostConnection.legacyPluginSupported = legacyPluginSupported;
	}

	private static synchronized boolean isWebPluginSupported() {
		return webPluginSupported;
	}

	private static synchronized void setWebPluginSupported(boolean webPluginSupported) {
		AJAXCheckHostConnection.webPluginSupported = webPluginSupported;
	}

	private static synchronized boolean isVCenterManaged() {
		return isVCenterManaged;
	}

	private static synchronized void setVCenterManaged(boolean isVCenterManaged) {
		AJAXCheckHostConnection.isVCenterManaged = isVCenterManaged;
	}

	/**
	 * Writes JSON only when verifyFormToken passes; otherwise auth stays false and the request
	 * gets a 401 with no body. In the JSON, isValid is always present, certTrustNeeded appears
	 * only for Integer or RestConnectionStatus results, and the two plugin flags appear only once
	 * isVCenterManaged is set.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void doPost(final PageContext context) throws ServletException, IOException {
		logger.debug("doPost() - start");
		boolean auth = false;
		boolean isJSonResponse = false;
		if (verifyFormToken(context, isJSonResponse)) {
			context.getResponse().setContentType("application/json");
			PrintWriter writer = new PrintWriter(context.getOutputWriter());
			auth = true;
			// Declared as Object because the branches return different types. It stays Boolean
			// false when no platform type matches or when the Hyper-V branch finds no SCVMM value,
			// and false is what gets written.
			Object isValid = false;
			JsonObject jsonObject = new JsonObject();

			//Clean up the untrusted certificates if action is not validating the connection from main UI
			if (!BooleanUtils.toBoolean(context.getPostQueryValue(IS_MAIN_UI))) {
				// Runs before any checker, so certificate chains that a RemoteException handler
				// stores during this request are not mixed with chains left from earlier wizard
				// checks.
				services.getUnverifiedCertificateManager().removeAllCertificateChains();
			}
			
			if (services.getVirtualConfigurationManager().isHyperV()) {
				isValid = checkHyperVConnection(context, isValid);
			} else if (services.getVirtualConfigurationManager().isNutanixAHV()) {
				isValid = checkNutanixAHVConnection(context);
			} else if (services.getVirtualConfigurationManager().isESXi()) {
				isValid = checkVMwareESXiConnection(context);
				// Integer codes come from the VCenter and ESXi host checks; the flag is true only
				// when the code equals CERT_TRUST_NEEDED, for example after a RemoteException
				// whose chain the certificate manager captured.
				if (isValid instanceof Integer) {
					jsonObject.put("certTrustNeeded", ((Integer) isValid).intValue() == ConnectionStatus.CERT_TRUST_NEEDED.getStatus());
				}
			}
			
			// For a RestConnectionStatus, the flag is true only for CERTIFICATE_UNTRUSTED, and
			// isValid is then replaced by its toString so the JSON carries the status as a string.
			if (isValid instanceof RestConnectionStatus) {
				jsonObject.put("certTrustNeeded", (RestConnectionStatus) isValid == RestConnectionStatus.CERTIFICATE_UNTRUSTED);
				isValid = ((RestConnectionStatus) isValid).toString();
			}
			
			// Covers Integer results from every branch, including the Nutanix AHV branch, and
			// rewrites the key set at 107 with the same value when the ESXi branch already set it.
			if (isValid instanceof Integer) {
				jsonObject.put("certTrustNeeded", ((Integer) isValid).intValue() == ConnectionStatus.CERT_TRUST_NEEDED.getStatus());
			}
			
			// The flag values come from the most recent checkVCenterConnection run by any request,
			// not necessarily this one, because they live in static fields.
			if (isVCenterManaged()) {
				jsonObject.put("webPluginSupported", isWebPluginSupported());
				jsonObject.put("legacyPluginSupported", isLegacyPluginSupported());
			}
			
			jsonObject.put("isValid", isValid);
			writer.print(jsonObject.toJson());
			// Closing the wrapper also closes the writer returned by getOutputWriter, so nothing
			// more can be written to this response.
			writer.close();
		}
		
		if (!auth) {
			// Reached only when the token check failed, since auth is set to true as soon as it
			// passes.
			context.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		logger.debug("doPost() - end");
	}

	/**
	 * The user is trimmed but the password is not, so leading or trailing spaces in a password are
	 * kept.
	 */
	private SimplivityDetails getSimplivityDetailsFromPage(final PageContext context) {
		String simplivityUser = StringUtils.trim(context.getPostQueryValue("simplivity_ovc_user"));
		String simplivityPassword = context.getPostQueryValue("simplivity_ovc_password");
		SimplivityDetails simplivityDetails = new SimplivityDetails();
		simplivityDetails.setOvcUser(simplivityUser);
		simplivityDetails.setOvcPassword(simplivityPassword);
		return simplivityDetails;
	}

	/**
	 * Overwrites username, password and host on details loaded from storage, so any other stored
	 * fields survive while the form values win for these three. The password is deliberately left
	 * out of the debug log.
	 */
	private void addHyperflexDetailsFromPage(final PageContext context, final HyperflexDetails details) {
		String hyperflexUser = StringUtils.trim(context.getPostQueryValue("hyperflex_user"));
        String hyperflexPassword = context.getPostQueryValue("hyperflex_password");
        String hyperflexCvmIp = context.getPostQueryValue("hyperflex_cvm");

        logger.debug("getHyperflexDetailsFromPage() - Hyperflex Details from Page: User: {}, IP: {}", hyperflexUser,
        		hyperflexCvmIp);

        details.setUsername(hyperflexUser);
        details.setPassword(hyperflexPassword);
        details.setHost(hyperflexCvmIp);
	}
	
	/**
	 * Takes the VxRail credentials from the VMWareDetails stored in the session under
	 * vcenter_server_details rather than from the form, so that attribute must already be set
	 * before this runs; only the cluster address comes from the page.
	 */
	private void addVxRailDetailsFromPage(final PageContext context, final VxRailDetails details) {
		String vxrailClusterIp = StringUtils.trim(context.getPostQueryValue("vxrail_cluster_ip"));
		
        VMWareDetails vCenterServerDetails = (VMWareDetails) context.getSession().getAttribute("vcenter_server_details");
        
        logger.debug("getVxRailDetailsFromPage() - VxRail Details from Page: host: {}", vxrailClusterIp);

        details.setVxRailUsername(vCenterServerDetails.getUsername());
        details.setVxRailPassword(vCenterServerDetails.getPassword());
        details.setVxRailManagerIp(vxrailClusterIp);
	}

	/**
	 * In the wizard the configuration code comes from the ESXIConfiguration session attribute. For
	 * main UI requests it is recomputed from isManagedHost: managed gives 2, standalone gives 1,
	 * so a managed host with main_ui=true goes to the stored-details VCenter path.
	 */
	private Object checkVMwareESXiConnection(final PageContext context) {
		logger.debug("checkVMwareESXiConnection() - start");
		Boolean auth = false;
		Integer esxiConfiguration = (Integer) context.getSession().getAttribute("ESXIConfiguration");
		boolean isHostMainUI = false;
		// Boolean.valueOf accepts "true" in any letter case; any other value, such as "1" or
		// "yes", counts as a wizard request.
		if (context.getPostQueryValue(IS_MAIN_UI) != null && Boolean.valueOf(context.getPostQueryValue(IS_MAIN_UI))) {
			esxiConfiguration = services.getVirtualConfigurationManager().isManagedHost() ? 2 : 1;
			isHostMainUI = true;
		}
		
		Object result;
		if (isHostMainUI) {
			logger.debug("checkVMwareESXiConnection() - Checking from Main UI.");
			result = connectionCheckMainUI(context, esxiConfiguration, isHostMainUI);
		} else {
			logger.debug("checkVMwareESXiConnection() - Checking from Config Wizard.");
			result = connectionCheckWizardUI(context, esxiConfiguration, isHostMainUI);
		}
		logger.debug("checkVMwareESXiConnection() - end: {}", result);
		return result;
	}

	/**
	 * For code 2, the first present form field decides the check, in this order:
	 * nutanix_cluster_ip, simplivity_ovc_user, hyperflex_user, vxrail_cluster_ip, and VCenter
	 * otherwise. Presence alone counts, so an empty value still selects that branch. The VCenter
	 * details at 195 are built in every case but used only by the fallback.
	 */
	private Object connectionCheckWizardUI(final PageContext context, final Integer esxiConfiguration,
			boolean isHostMainUI) {
		Object result = false;
		VMWareDetails details = getVCenterDetailsFromPage(context);			
		
		
		// Code 2 means hosts managed through VCenter and 1 means a standalone host, matching the
		// mapping at 176; any other code only logs a warning and returns Boolean false.
		if (2 == esxiConfiguration.intValue()) {
			setVCenterManaged(true);
			//vcenter managed
			// Distinguish which solution the page submitted details for
			if(context.getPostQueryValue("nutanix_cluster_ip") != null) {
				NutanixDetails nutanixDetails = getNutanixDetailsFromPage(context);
				logger.debug(CHECK_THE_CLUSTER_LOG, nutanixDetails.getClusterIp());
				result = checkNutanixClusterConnection(nutanixDetails);
			} else if (context.getPostQueryValue("simplivity_ovc_user") != null) {
				//Connection check wizard Simplivity	
				SimplivityDetails simplivityDetails = getSimplivityDetailsFromPage(context);		
				logger.debug("connectionCheckWizardUI() - Connection check for Simplivty OVCs...");
				// The wizard passes true as the third argument, while the main UI call at 249
				// passes false; both use the configured hosts list.
				result = services.getSimplivityUtils().checkOvcConnections(simplivityDetails.getOvcUser(), simplivityDetails.getOvcPassword(), true, services.getVirtualConfigurationManager().getConfiguredHosts());
			}else if(context.getPostQueryValue("hyperflex_user") != null) {
				//Connection check wizard Hyperflex
				HyperflexDetails hyperflexDetails = services.getHyperflexUtils().loadHyperflexDetails();
				// Starts from stored details so fields the form does not carry keep their saved
				// values.
				addHyperflexDetailsFromPage(context, hyperflexDetails);
				logger.debug("connectionCheckWizardUI() - Connection check for Hyperflex cluster...");
				result = services.getHyperflexUtils().checkConnection(hyperflexDetails);
			} else if (context.getPostQueryValue("vxrail_cluster_ip") != null) {
				VxRailDetails vxrailDetails = services.getVxRailUtils().loadVxRailDetails();
				addVxRailDetailsFromPage(context, vxrailDetails);
				logger.debug("connectionCheckWizardUI() - Connection check for VxRail Manager...");
				result = services.getVxRailUtils().checkConnection(vxrailDetails);
			} else {
				result = checkVCenterConnectionWithRetries(details, isHostMainUI, RETRY_ATTEMPTS, RETRY_PERIOD, TimeUnit.SECONDS);
			}
		} else if (1 == esxiConfiguration.intValue()) {
			// Builds the host details from the esxi_host_* form fields instead of stored
			// configuration.
			result = checkESXiHostConnection(getESXiDetailsFromPage(context), isHostMainUI);
		} else {
			logger.warn("Config type not recognised: {}", esxiConfiguration);
		}
		return result;
	}
	
	/**
	 * Uses only stored details. is_nutanix and is_simplivity must parse as true, while
	 * is_hyperflex and is_vxrail only need to be present, so is_vxrail=false still selects VxRail.
	 * Unlike the wizard, isVCenterManaged is set only on the VCenter fallback.
	 */
	private Object connectionCheckMainUI(final PageContext context, final Integer esxiConfiguration,
			boolean isHostMainUI) {
		logger.debug("connectionCheckMainUI() - start");
		Object result = false;
		
		if (2 == esxiConfiguration.intValue()) {
			if (context.getPostQueryValue("is_nutanix") != null && Boolean.valueOf(context.getPostQueryValue("is_nutanix"))) {
				NutanixDetails nutanixDetails = services.getNutanixUtils().loadNutanixDetails();
				logger.debug("connectionCheckMainUI() - " + CHECK_THE_CLUSTER_LOG, nutanixDetails.getClusterIp());
				result = checkNutanixClusterConnection(nutanixDetails);
				
			} else if (context.getPostQueryValue("is_simplivity") != null && Boolean.valueOf(context.getPostQueryValue("is_simplivity"))) {
				//Connection check main UI Simplivity;
				List<SimplivityDetails> simplivityDetails = services.getSimplivityUtils().loadSimplivityDetails();
				logger.debug("connectionCheckMainUI() - Connection check for Simplivty OVCs...");
				// Only the first stored entry is used; with none stored, an empty
				// SimplivityDetails is passed, so the check runs with whatever its unset user and
				// password hold.
				SimplivityDetails details = simplivityDetails.isEmpty() ? new SimplivityDetails() : simplivityDetails.get(0);
				result = services.getSimplivityUtils().checkOvcConnections(details.getOvcUser(), details.getOvcPassword(), false, services.getVirtualConfigurationManager().getConfiguredHosts());
				
			} else if (context.getPostQueryValue("is_hyperflex") != null) {
				//Connection check main UI Hyperflex
				HyperflexDetails hyperflexDetails = services.getHyperflexUtils().loadHyperflexDetails();
				logger.debug("connectionCheckMainUI() - Connection check for Hyperflex cluster...");
				result = services.getHyperflexUtils().checkConnection(hyperflexDetails);

			} else if (context.getPostQueryValue("is_vxrail") != null) {
				VxRailDetails vxrailDetails = services.getVxRailUtils().loadVxRailDetails();
				logger.debug("connectionCheckMainUI() - Connection check for VxRail Manager...");
				result = services.getVxRailUtils().checkConnection(vxrailDetails);

			} else {
				setVCenterManaged(true);
				VMWareDetails details = services.getVirtualConfigurationManager().loadVCenterServerDetails();
				logger.debug("connectionCheckMainUI() - Connection check for VCenter...");
				result = checkVCenterConnectionWithRetries(details, isHostMainUI, RETRY_ATTEMPTS, RETRY_PERIOD, TimeUnit.SECONDS);
			}
			
		} else if (1 == esxiConfiguration.intValue()) {
			VMWareDetails details = services.getVirtualConfigurationManager().loadESXiHostServerDetails();
			logger.debug("connectionCheckMainUI() - Connection check for standalone ESX host...");
			result = checkESXiHostConnection(details, isHostMainUI);
			
		} else {
			logger.warn("connectionCheckMainUI() - Config type not recognised: {}", esxiConfiguration);
		}
		logger.debug("connectionCheckMainUI() - end: {}", result);
		return result;
	}

	/**
	 * Same Nutanix check as the wizard branch, but chosen by the Nutanix AHV platform type; form
	 * fields are used unless main_ui is true, in which case stored details are loaded.
	 */
	private Object checkNutanixAHVConnection(final PageContext context) {
		Boolean auth = false;
		Integer isValid;
		if(!isMainUI(context)) {
			//verify nutanix cluster connection
			NutanixDetails nutanixDetails = getNutanixDetailsFromPage(context);
			logger.debug(CHECK_THE_CLUSTER_LOG, nutanixDetails.getClusterIp());
			isValid = checkNutanixClusterConnection(nutanixDetails);
		} else {
			//verify nutanix cluster connection using stored details
			isValid = checkNutanixClusterConnection(services.getNutanixUtils().loadNutanixDetails());
		}
		return isValid;
	}

	private boolean isMainUI(final PageContext context) {
		boolean isMainUI = false;
		if (context.getPostQueryValue(IS_MAIN_UI) != null && Boolean.valueOf(context.getPostQueryValue(IS_MAIN_UI))) {
			isMainUI = true;
		}
		return isMainUI;
	}

	/**
	 * Returns the incoming value unchanged when SCVMMIpName is absent. Otherwise the result of
	 * isServerAvailable replaces it.
	 */
	private Object checkHyperVConnection(final PageContext context, Object isValid) {
		String SCVMM = context.getPostQueryValue("SCVMMIpName");
		logger.debug("check the SCVMM connection:"+SCVMM);
		if (SCVMM != null) {
			// Support IPv6, add "[" and "]" for IPv6 address:
			if (SCVMM.indexOf(":") >= 0 && !SCVMM.startsWith("[") && !SCVMM.endsWith("]")) {
				SCVMM = "[" + SCVMM + "]";
			}
			logger.debug("Connecting to SCVMM ip: "+SCVMM);
			isValid = services.getHyperVUtils().isServerAvailable(SCVMM);
		}
		return isValid;
	}
	
	/**
	 * Checks the VCenter connection with a retry count and retry period in different time units
	 * 
	 * NOTE This method can be long running
	 */
	private Integer checkVCenterConnectionWithRetries(final VMWareDetails details, final boolean isHostMainUI, final int retries, final long retryPeriod, TimeUnit unit) {
		// Clamps the inputs so the loop runs at least once and never sleeps for a negative time:
		// retries of 0 become 1 and a period of -2 becomes 0. Trace with 3 and 5: attempt one
		// gives NETWORK_ERROR, it sleeps 5 seconds and 2 attempts are left; attempt two succeeds,
		// no sleep, and the loop exits returning CONNECTION_SUCCESS.
		int retryAttempts = Math.max(1, retries);
		long retryInterval = Math.max(0, retryPeriod);
		logger.debug("checkVCenterConnectionWithRetries() - Retries: {}, Period: {}, Time Unit: {}", retryAttempts, retryInterval, unit);
		
		Integer result = null;
		//The check is always done at least once, and at most retryAttempts times
		do {
			result = checkVCenterConnection(details, isHostMainUI);
			//Leave if huge fail 
			if (result == ConnectionStatus.INVALID_CREDENTIALS.getStatus()) {
				logger.debug("checkVCenterConnectionWithRetries() - Invalid VCenter details, skipping retries");
				break;
			} else if (result == ConnectionStatus.CERT_TRUST_NEEDED.getStatus()) {
				logger.debug("checkVCenterConnectionWithRetries() - Untrusted certificate detected, skipping retries");
				break;
			}
			//Don't sleep if connection detected
			if (result != ConnectionStatus.CONNECTION_SUCCESS.getStatus()) {
				//Sleep before doing the next check
				logger.debug("checkVCenterConnectionWithRetries() - Failed to get VCenter Connection.  Result: {}, retries left: {}", result, retryAttempts);
				// Blocks the request thread for the whole interval, which is why this method can
				// be slow.
				new CountdownTimer(retryInterval, unit).sleep();
			}
			retryAttempts--;
		} while (result != ConnectionStatus.CONNECTION_SUCCESS.getStatus() && retryAttempts > 0);
		logger.debug("checkVCenterConnectionWithRetries() - Got connection: {}", result);
		return result;
	}
	
	/**
	 * Maps each outcome to a status code. A null instance, the "HostAgent" API type, InvalidLogin
	 * or MalformedURLException give INVALID_CREDENTIALS. A RemoteException gives CERT_TRUST_NEEDED
	 * when the certificate manager stores its chain, and NETWORK_ERROR otherwise. Any other
	 * Exception gives NETWORK_ERROR. Plugin flags are cleared on every failure except the
	 * certificate and HostAgent cases.
	 */
	private Integer checkVCenterConnection(@NonNull final VMWareDetails details, final boolean isHostMainUI) {
		logger.debug("checkVCenterConnection() - start");
		Integer auth = ConnectionStatus.CONNECTION_SUCCESS.getStatus();
		ServiceInstance instance = null;
		try {
			instance = services.getVmWareConnection().getVCenterConnection(details,isHostMainUI);
			if (instance != null) {
				String apiType = instance.getAboutInfo().getApiType();
				// Set before the API type is checked, so a connection that turns out to be a
				// standalone host still records the flags it reported.
				setLegacyPluginSupported(services.getVirtualConfigurationManager().isLegacyPluginSupported(instance));
				setWebPluginSupported(services.getVirtualConfigurationManager().isWebClientPluginSupported(instance));
				
				// "HostAgent" is the API type a standalone host reports, so VCenter details that
				// reach a host are rejected and that host session is logged out.
				if (!"HostAgent".equalsIgnoreCase(apiType)) { 
					logger.debug("checkVCenterConnection() - Connection to vCenter Server successful");
					auth = ConnectionStatus.CONNECTION_SUCCESS.getStatus();
					// The VCenter is marked online only on this success path.
					services.getVmWareConnection().setVCenterOffline(false);
				} else {
					logger.debug("checkVCenterConnection() - Connection to vCenter Server could not be made");
					services.getVmWareConnection().logoutESXiHost(details.getServerIp());
					auth = ConnectionStatus.INVALID_CREDENTIALS.getStatus();
				}
				
			} else {
				logger.debug("checkVCenterConnection() - Connection to vCenter Server could not be made");
				auth = ConnectionStatus.INVALID_CREDENTIALS.getStatus();
				setLegacyPluginSupported(false);
				setWebPluginSupported(false);
			}
		} catch (InvalidLogin err) {
			logger.debug("checkVCenterConnection() - Malformed URL entered for vCenter Server. ", err);
			auth = ConnectionStatus.INVALID_CREDENTIALS.getStatus() ;
			setLegacyPluginSupported(false);
			setWebPluginSupported(false);
			if(isHostMainUI) {		
				services.getVmWareConnection().logVCenterAuthFailure();
			}
		} catch (RemoteException remEx) {
			// When addCertificateChainByException returns true, the plugin flags are left
			// untouched and no offline event is logged, unlike the network-error path below.
			if (services.getUnverifiedCertificateManager().addCertificateChainByException(details.getServerIp(), remEx)) {
				auth = ConnectionStatus.CERT_TRUST_NEEDED.getStatus();
			} else {
				logger.debug("checkVCenterConnection() - Connection to vCenter Server could not be made. ", remEx);
				auth = ConnectionStatus.NETWORK_ERROR.getStatus();
				setLegacyPluginSupported(false);
				setWebPluginSupported(false);
				if(isHostMainUI) {	
					services.getVmWareConnection().logVCenterOffline();
				}
			}
			
		} catch (java.net.MalformedURLException exc) {
			logger.debug("checkVCenterConnection() - Connection to vCenter Server could not be made. ", exc);
			auth = ConnectionStatus.INVALID_CREDENTIALS.getStatus() ;
			setLegacyPluginSupported(false);
			setWebPluginSupported(false);
			if(isHostMainUI) {
				services.getVmWareConnection().logVCenterOffline();
			}

		} catch (Exception e) {
			logger.debug("checkVCenterConnection() - Connection to vCenter Server could not be made. ", e);
			if(isHostMainUI) {
				services.getVmWareConnection().logVCenterOffline();
			}
			auth = ConnectionStatus.NETWORK_ERROR.getStatus();
			setLegacyPluginSupported(false);
			setWebPluginSupported(false);
		} finally {
			// Runs on every path, including success, so wizard checks never leave a VCenter
			// session open; main UI checks keep the session.
			if (!isHostMainUI) { 
				services.getVmWareConnection().logoutVCenterServer();
			}
		}
		
		logger.debug("checkVCenterConnection() - end: {}", auth);
		return auth;
	}
	
	/**
	 * Mirrors the VCenter check for a single host, but never touches the plugin flags. Null
	 * details give NETWORK_ERROR without contacting anything. Here MalformedURLException maps to
	 * NETWORK_ERROR, and offline events are logged for main UI checks even when a certificate
	 * chain was captured.
	 */
	private Integer checkESXiHostConnection(final VMWareDetails details, final boolean isHostMainUI) {
		Integer auth = ConnectionStatus.CONNECTION_SUCCESS.getStatus();
		
		if (details == null) {
			return ConnectionStatus.NETWORK_ERROR.getStatus();
		}
		ServiceInstance instance = null;
		try {
			//Disconnect all ESXi Host sessions for the specified Host before doing another check
			services.getVmWareConnection().logoutESXiHost(details.getServerIp());
			instance = services.getVmWareConnection().getESXiHostInstance(details);
			if (instance != null) {
				String apiType = instance.getAboutInfo().getApiType();
				// A "VirtualCenter" API type means the address is a VCenter rather than a host, so
				// that session is logged out and the result is INVALID_CREDENTIALS.
				if (!"VirtualCenter".equalsIgnoreCase(apiType)) {
					logger.debug("Connection to ESXi Host successful");
					auth = ConnectionStatus.CONNECTION_SUCCESS.getStatus();
					
				} else {
					logger.debug("Connection to ESXiHost could not be made");
					services.getVmWareConnection().logoutVCenterServer();
					auth = ConnectionStatus.INVALID_CREDENTIALS.getStatus();
				}
			} else {
				logger.debug("Connection to ESXi Host could not be made");
				auth = ConnectionStatus.INVALID_CREDENTIALS.getStatus();
				if(isHostMainUI) {
					services.getVmWareConnection().logESXiHostAuthFailure(details.getServerIp());
				}
			}
		} catch (InvalidLogin err) {
			logger.debug("Connection to ESXi Host could not be made. ", err);
			auth = ConnectionStatus.INVALID_CREDENTIALS.getStatus();
			if(isHostMainUI) {
				services.getVmWareConnection().logESXiHostAuthFailure(details.getServerIp());
			}
		} catch (RemoteException e) {
			logger.debug("Connection to ESXi Host could not be made. ", e);
			auth = ConnectionStatus.NETWORK_ERROR.getStatus();
			// NETWORK_ERROR set just above is replaced when the certificate manager stores the
			// chain from this exception.
			if (services.getUnverifiedCertificateManager().addCertificateChainByException(details.getServerIp(), e)) {
				auth = ConnectionStatus.CERT_TRUST_NEEDED.getStatus();
			}
			if(isHostMainUI) {
				services.getVmWareConnection().logESXiOffline(details.getServerIp());
			}
		} catch (MalformedURLException exc) {
			logger.debug("Malformed URL entered for ESXi Host. ", exc);
			auth = ConnectionStatus.NETWORK_ERROR.getStatus();
			if(isHostMainUI) {
				services.getVmWareConnection().logESXiHostAuthFailure(details.getServerIp());
			}
		} catch (Exception e) {
			logger.debug("Connection to ESXi Host could not be made. ", e);
			auth = ConnectionStatus.NETWORK_ERROR.getStatus();
			if(isHostMainUI) {
				services.getVmWareConnection().logESXiOffline(details.getServerIp());
			}
		} finally {
			if (!isHostMainUI) {
				//Disconnect all ESXi Host sessions for the specified Host, we will always do this in the wizards
				services.getVmWareConnection().logoutESXiHost(details.getServerIp());
			}
		}
		
		return auth;
	}

	/**
	 * Starts from NETWORK_ERROR, which is also returned when getClusterConnection gives null
	 * without throwing. A non-blank SSH key path that fails UserFilePathValidator returns
	 * COULD_NOT_LOAD_SSH_KEY before any connection attempt. A blank path skips validation.
	 */
	private Integer checkNutanixClusterConnection(final NutanixDetails details) {
		Integer auth = ConnectionStatus.NETWORK_ERROR.getStatus();

		NutanixService nutanixService = NutanixService.getInstance();
		NutanixConnection conn = null;
		
		if (StringUtils.isNotBlank(details.getSshKeyPath())) {
			UserFilePathValidator userFilePathValidator = new UserFilePathValidator();	
			if (!userFilePathValidator.isValid(details.getSshKeyPath())) {
				return ConnectionStatus.COULD_NOT_LOAD_SSH_KEY.getStatus();
			}
		}
		
		try {
			conn = nutanixService.getClusterConnection(details);
		} catch (IllegalArgumentException e) {
			logger.debug("Illegal argument for the Nutanix cluster credentials: {}", e.getMessage());
			auth = ConnectionStatus.INVALID_CREDENTIALS.getStatus();
		} catch (IOException e) {
			logger.error("Unable to load SSH key: {}", e.getMessage());
			auth = ConnectionStatus.COULD_NOT_LOAD_SSH_KEY.getStatus();
		}
		
		if (conn != null) {
			try {
				conn.connect();
				// Connecting is not enough: the result is CONNECTION_SUCCESS only if the cluster
				// also reports itself up, and NETWORK_ERROR otherwise.
				if (conn.isClusterUp()) {
					auth = ConnectionStatus.CONNECTION_SUCCESS.getStatus();
					logger.debug("Successfully connected to the Nutanix Cluster: Cluster is up");
				} else {
					auth = ConnectionStatus.NETWORK_ERROR.getStatus();
					logger.error("Failed to connected to the Nutanix Cluster: Cluster is down");
				}
				conn.disconnect();
			} catch (RemoteException e) {
				Throwable cause = e.getCause();
				// Only an AuthenticationException cause counts as bad credentials; any other
				// remote failure is treated as a network error.
				if (cause instanceof AuthenticationException) {
					auth = ConnectionStatus.INVALID_CREDENTIALS.getStatus();
					logger.error("Failed to connect to Nutanix Cluster: {}", cause.getMessage());
				} else {
					auth = ConnectionStatus.NETWORK_ERROR.getStatus();
					logger.error("Failed to Connect to the Nutanix Cluster: {}", e.getMessage());
				}
			}
		}
		
		return auth;
	}

	/**
	 * Every field is trimmed, including password and passphrase, unlike the other page readers.
	 * The username is not taken from the form but from configuration, and the third constructor
	 * argument is passed as null before it is set.
	 */
	private NutanixDetails getNutanixDetailsFromPage(final PageContext context) {
		String nutanixClusterIp = StringUtils.trim(context.getPostQueryValue("nutanix_cluster_ip"));
		String nutanixClusterPassword = StringUtils.trim(context.getPostQueryValue("nutanix_cluster_password"));
		
		String sshKeyPath = StringUtils.trim(context.getPostQueryValue("nutanix_ssh_key_path"));
		String sshKeyPassphrase = StringUtils.trim(context.getPostQueryValue("nutanix_ssh_key_passphrase"));
		NutanixDetails details = new NutanixDetails(nutanixClusterIp, nutanixClusterPassword, null, sshKeyPath, sshKeyPassphrase);
		
		// Get and set the username from configuration
		String username = services.getNutanixUtils().getClusterUsernameFromConfig(); 
		details.setClusterUsername(username);
		return details;
	}
	
	/**
	 * Values are passed untrimmed, apart from the protocol, which validateServerProtocol
	 * normalizes to "https" or "http".
	 */
	private VMWareDetails getVCenterDetailsFromPage(final PageContext context) {
		String vcenterIP = context.getPostQueryValue("vcenter_server_ip");
		String vcenterProtocol = validateServerProtocol(context.getPostQueryValue("vcenter_server_protocol"));
		String vcenterPort = context.getPostQueryValue("vcenter_server_port");
		String vcenterUsername = context.getPostQueryValue("vcenter_server_username");
		String vcenterPassword = context.getPostQueryValue("vcenter_server_password");
		return new VMWareDetails(vcenterProtocol, vcenterPort, vcenterIP, vcenterUsername, vcenterPassword, false);
	}

	/**
	 * Matches case-insensitively and returns lower case, so "HTTP" gives "http". Anything else,
	 * including null or "ftp", falls back to "https", because equalsAnyIgnoreCase returns false
	 * for null.
	 */
	private String validateServerProtocol(final String protocol) {
		String validProtocol = "https";
		if (StringUtils.equalsAnyIgnoreCase(protocol, "https", "http")) {
			validProtocol = StringUtils.lowerCase(protocol);
		}
		return validProtocol;
	}
	
	/**
	 * Used only by the wizard path for code 1; main UI checks load stored host details instead.
	 */
	private VMWareDetails getESXiDetailsFromPage(final PageContext context) {
		String esxiHostIP = context.getPostQueryValue("esxi_host_ip");
		String esxiHostProtocol = validateServerProtocol(context.getPostQueryValue("esxi_host_protocol"));
		String esxiHostPort = context.getPostQueryValue("esxi_host_port");
		String esxiHostUsername = context.getPostQueryValue("esxi_host_username");
		String esxiHostPassword = context.getPostQueryValue("esxi_host_password");
		return new VMWareDetails(esxiHostProtocol, esxiHostPort, esxiHostIP, esxiHostUsername, esxiHostPassword, false);
	}
}
