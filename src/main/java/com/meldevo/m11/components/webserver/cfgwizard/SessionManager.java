/*
 * Moves the configuration wizard's values between the configuration store, reached through
 * PageContext get/set by object id, and the HTTP session. loadSettings clears and refills one
 * session attribute per Setting, then adds the interface addresses, advanced UPS setups, global VM
 * settings and VMware details under the key constants declared here. applySettings writes session
 * values back in a fixed order and ORs together whether the connection-related values changed. If
 * they did, it starts a background thread that triggers a reconnect with error handling suspended.
 * It always finishes by reloading the session from configuration and hiding the authentication
 * phrase.
 */
package com.meldevo.m11.components.webserver.cfgwizard;

import com.meldevo.m11.components.omaha.LogUtils;
import com.meldevo.m11.components.webserver.cfgwizard.pages.LoginPage;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.CfgWizardHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixDetails;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.userinterface.HyperconvergedSupport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import lombok.NonNull;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class holds the methods for loading settings into the session and writing values from the session
 * to configuration.
 */
public class SessionManager {

    /**
     * Holds the list returned by readUPSSetupsFromConfig; applyAdvancedShutdownSettings casts it
     * back to a raw List when saving.
     */
    public static final String ATTR_ADVANCED_SETTINGS = "advSettings";
    /**
     * Holds a String[] of textual host addresses, which is never null after loading;
     * applyIPAddresses compares it with the live interface list, and applySettings passes it to
     * cleanExtraUPSFromConfig.
     */
    public static final String ATTR_IP_ADDRESSES      = "ipAddresses";
    public static final String ATTR_RESET             = "reset";

    public static final String UNDO_CLICKED = "undo";

    /**
     * Holds the same VMWareDetails instance that loadVMWareSettings also stores under
     * VCENTER_DETAILS or ESXI_HOST_DETAILS, so a change made through either key is visible here;
     * applyVMWareSettings saves it from this key.
     */
    public static final String VMWARE_DETAILS          = "vmware_details";
    public static final String VCENTER_DETAILS         = "vcenter_server_details";
    public static final String NUTANIX_DETAILS         = "nutanix_details";
    public static final String SIMPLIVITY_DETAILS      = "simplivity_details";
    public static final String HYPERFLEX_DETAILS       = "hyperflex_details";
    public static final String VXRAIL_DETAILS          = "vxrail_details";
    public static final String ESXI_HOST_DETAILS       = "esxi_host_details";
    public static final String MAPPED_OUTLET_GROUPS    = "mappedOutletGroups";
    /**
     * Holds 1 when the ESXi host is configured directly and 2 when it is configured via vCenter,
     * as set by loadVMWareSettings.
     */
    public static final String ESXI_CONFIGURATION_MODE = "ESXIConfiguration";
    public static final String SCVMM_MANAGED           = "scvmmManaged";
    public static final String HAS_SOG                 = "hasSOG";

    private final Logger         logger;
    private ServiceManager       services;
    /**
     * Fetched once from the ServiceManager at construction; applyVMWareSettings uses it only to
     * log out of the vCenter session.
     */
    private VMWareConnection    vmwareConnection;

    /**
     * Constructor
     */
    public SessionManager(@NonNull ServiceManager sm) {
        this.logger = LogManager.getLogger(SessionManager.class);
        this.services = sm;
        this.vmwareConnection = sm.getVmWareConnection();
    }

    /**
     * Load all settings from configuration and save to session
     *
     * @param ctx
     */
    public void loadSettings(PageContext ctx) {
        logger.debug("loadSettings() - start");
        // All attributes are removed before any are set because setAttrib skips settings whose
        // configuration value is null; without this pass, such a setting would keep a stale value
        // from an earlier load.
        for (Setting s : Setting.values()) {
            logger.debug("loadSettings() - removing attribute: {}", s.toString());
            ctx.getSession().removeAttribute(s.toString());
        }
        for (Setting s : Setting.values()) {
            logger.debug("loadSettings() - setting attribute: {}", s.toString());
            setAttrib(ctx, s);
        }
        loadIPAddresses(ctx);
        loadAdvancedShutdownSettings(ctx);
        loadGlobalVMSettings(ctx);
        loadVMWareSettings(ctx);

        logger.debug("loadSettings() - end");
    }

    /**
     * Loads all settings that must not be automatically taken for the page context. Those don't have any mapping in
     * the PageManger.
     *
     * @see loadSettings
     *
     * @param ctx
     */
    private void loadIPAddresses(PageContext ctx) {
        // Starts as an empty array, so the session gets an empty String[] rather than null when
        // Utils.getIPAddresses returns null.
        String[] interfaces = new String[0];

        // load IP adresses
        final Vector ips = Utils.getIPAddresses(ctx);
        if (ips != null) {
            interfaces = new String[ips.size()];
            int i = 0;
            for(final Object ip : ips) {
                // Elements are cast to InetAddress and kept in iteration order, because
                // applyIPAddresses later compares the two lists position by position.
                interfaces[i] = ((InetAddress) ip).getHostAddress();
                i++;
            }
        }
        ctx.getSession().setAttribute(ATTR_IP_ADDRESSES, interfaces);
    }

    /**
     * Load advanced settings from configuration and save them to session
     *
     * @param ctx
     */
    private void loadAdvancedShutdownSettings(PageContext ctx) {
        ctx.getSession().setAttribute(ATTR_ADVANCED_SETTINGS, services.getAdvancedSetupHelper()
            .readUPSSetupsFromConfig());
    }

    /**
     * Load VMWare settings from configuration and save them to session
     * @param ctx
     */
    private void loadVMWareSettings(PageContext ctx) {
        // The server details come from configuration, but the credentials are overwritten from a
        // different source in each branch: vCenter credentials for a managed ESXi host, ESXi host
        // credentials otherwise.
        VMWareDetails vmwareDetails = services.getVirtualConfigurationManager().loadServerDetails();
        if(services.getVirtualConfigurationManager().isManagedESXi()){
            vmwareDetails.setUsername(services.getVirtualConfigurationManager().getVCenterUsername());
            vmwareDetails.setPassword(services.getVirtualConfigurationManager().getVCenterPassword());
            ctx.getSession().setAttribute(VCENTER_DETAILS, vmwareDetails);
            // 2: configuration via vCenter
            ctx.getSession().setAttribute(ESXI_CONFIGURATION_MODE, 2);
        }
        else {
            vmwareDetails.setUsername(services.getAuthHelper().getEsxHostUser());
            vmwareDetails.setPassword(services.getAuthHelper().getEsxHostPassword());
            ctx.getSession().setAttribute(ESXI_HOST_DETAILS, vmwareDetails);
            // 1: configuration via the ESXi host
            ctx.getSession().setAttribute(ESXI_CONFIGURATION_MODE, 1);
        }
        // The object stored here is the same instance stored under the mode-specific key above,
        // not a copy.
        ctx.getSession().setAttribute(VMWARE_DETAILS, vmwareDetails);
    }

    /**
     * load Global VMSettings from configuration and save them to session
     * @param ctx
     */
    private void loadGlobalVMSettings(PageContext ctx) {
        // Managed ESXi and Nutanix AHV read settings from both configuration and the cluster,
        // while Hyper-V reads from configuration only; for any other platform this method leaves
        // the "VMSettings" attribute untouched.
        if(services.getVirtualConfigurationManager().isManagedESXiOrNutanixAHV()) {
            ctx.getSession().setAttribute("VMSettings", services.getWebServerUtils().readVMSettingsFromConfigAndCluster());
        }
        else if(services.getVirtualConfigurationManager().isHyperV()) {
            ctx.getSession().setAttribute("VMSettings", services.getWebServerUtils().readHypervVMSettingsFromConfig());
        }
    }

    /**
     * Apply IP addresses to configuration
     *
     * @param ctx
     *
     * @return true, if the configuration has actually changed
     */
    private boolean applyIPAddresses(PageContext ctx) {

        boolean changed = false;
        final Object obj = ctx.getSession().getAttribute(ATTR_IP_ADDRESSES);
        if ((obj != null) && obj instanceof String[]) {
            String[] strings = (String[]) obj;
            Vector ips = Utils.getIPAddresses(ctx);
            // With no live interface list, a change is reported only if the session list is
            // non-empty; two empty sides count as unchanged.
            if (ips == null) {
                if (strings.length > 0) {
                    changed = true;
                }
            } else {
                if (ips.size() == strings.length) {
                    int i = 0;
                    for (final Object ip : ips) {
                        if (!((InetAddress) ip).getHostAddress().equalsIgnoreCase(strings[i])) {
                            changed = true;
                            break;
                        }
                        i++;
                    }
                } else {
                    changed = true;
                }
            }
            if (changed) {
                // A single address is stored as one InetAddress and several as a Vector. Entries
                // that do not resolve are logged and dropped, so the Vector can be shorter than
                // the session array. Because changed is already true here, the OR keeps it true
                // whatever ctx.set returns.
                if (strings.length == 1) {
                    try {
                        changed |= ctx.set(TCPIPCommunication.IpAddress.getObjectId(), InetAddress.getByName(strings[0]));
                    } catch (UnknownHostException e) {
                        logger.error(e);
                    }
                } else {
                    final Vector interfaces = new Vector(strings.length);

                    for (final String s : strings) {
                        try {
                            interfaces.add(InetAddress.getByName(s));
                        } catch (UnknownHostException e) {
                            logger.error(e);
                        }
                    }
                    changed |= ctx.set(TCPIPCommunication.IpAddress.getObjectId(), interfaces);
                }
            }
        }

        return changed;
    }

    /**
     * Apply advanced settings to configuration
     *
     * @param ctx
     */
    private void applyAdvancedShutdownSettings(PageContext ctx) {

        // All advanced setups are removed first, so after this method configuration holds only the
        // session's list in mode 5 and none in any other mode.
        services.getAdvancedSetupHelper().removeAllAdvancedUPSSetups();

        // 5: advanced UPS configuration
        if (Integer.valueOf(5).equals(CfgWizardHelper.getUPSConfiguration(ctx))) {

            services.getAdvancedSetupHelper().saveUPSSetupsToConfig((List) ctx.getSession().getAttribute(ATTR_ADVANCED_SETTINGS));

            // In advanced mode on ESXi, Hyper-V or Nutanix AHV, the
            // execute-command-file-after-host-shutdown entry is removed. In other modes it is
            // added for managed hosts or Nutanix AHV, and otherwise left as it is.
            if(services.getVirtualConfigurationManager().isESXi() || services.getVirtualConfigurationManager().isHyperV() || services.getVirtualConfigurationManager().isNutanixAHV()) {
                CfgWizardHelper.removeExecuteCommandFileAfterHostShutdownFromConfig();
            }

        } else if(services.getVirtualConfigurationManager().isManagedHost() || services.getVirtualConfigurationManager().isNutanixAHV()){
            CfgWizardHelper.addExecuteCommandFileAfterHostShutdownToConfig();
        }
    }

    /**
     * Acts only on ESXi. The value of isManagedHost selects the vCenter-managed path and is passed
     * to saveVMWareDetails along with the details stored under VMWARE_DETAILS.
     */
    private void applyVMWareSettings(PageContext ctx) {

        if (services.getVirtualConfigurationManager().isESXi()) {
            boolean isEsxi = services.getVirtualConfigurationManager().isManagedHost();
            VMWareDetails details = (VMWareDetails) ctx.getSession().getAttribute(VMWARE_DETAILS);
            services.getVirtualConfigurationManager().saveVMWareDetails(details, isEsxi);
            services.getVirtualConfigurationManager().isPCNSInstalledOnVMA();
            // The managed path logs out of vCenter and adds the VM prioritization keys and the
            // maintenance-mode and vCSA connection delay keys. The unmanaged path removes the vCSA
            // key, the prioritization keys and the delay keys.
            if (isEsxi) {
            	// Force a logout of the vCenter session
                vmwareConnection.logoutVCenterServer();
                
                CfgWizardHelper.addVMPrioritizationKeysToConfig(services.getVMPrioritizationUtils().isVMPrioritizationEnabled());
                CfgWizardHelper.addExitMaintenanceModeAndVCSAConnectionDelaystoConfig(services.getConfigurationManager());
            } else {
                services.getVirtualConfigurationManager().removeISVCSAKey();
                services.getVMPrioritizationUtils().removeVMPrioritizationKeysFromConfig();
                CfgWizardHelper.removeExitMaintenanceModeAndVCSAConnectionDelaysFromConfig();
            }
        }
    }

    /**
     * Saves the session's Simplivity detail list when configuration already says Simplivity or
     * when the hyperconverged choice in the session is SIMPLIVITY. The session lookup is evaluated
     * only when isSimplivity is false.
     */
    public void applySimplivitySettings(PageContext ctx) {
        if(services.getVirtualConfigurationManager().isSimplivity() || (services.getVirtualConfigurationManager().getHyperconvergedSupportValueFromSession(ctx.getSession()).equals(HyperconvergedSupport.SIMPLIVITY))) {
            List simplivityDetails = (List) ctx.getSession().getAttribute(SIMPLIVITY_DETAILS);
            services.getSimplivityUtils().saveSimplivityDetails(simplivityDetails);
        }
    }

    private void applyNutanixSettings(PageContext ctx) {
        // Mirrors the Simplivity rule for Nutanix; saving the Nutanix details also adds the VM
        // prioritization keys, using the current enabled flag.
        if(services.getVirtualConfigurationManager().isNutanixAHV() || (services.getVirtualConfigurationManager().getHyperconvergedSupportValueFromSession(ctx.getSession()).equals(HyperconvergedSupport.NUTANIX))) {
            NutanixDetails nutanixDetails = (NutanixDetails) ctx.getSession().getAttribute(NUTANIX_DETAILS);
            services.getNutanixUtils().saveNutanixDetails(nutanixDetails);
            CfgWizardHelper.addVMPrioritizationKeysToConfig(services.getVMPrioritizationUtils().isVMPrioritizationEnabled());
        }
    }

    public void applyGlobalVMSettings(PageContext ctx) {
        // For a managed host, Hyper-V or Nutanix AHV, the session's VMSettings is saved, or a
        // fresh default VMSettings when the attribute is missing or of another type. For an
        // unmanaged host the global VM settings are removed instead.
        if (services.getVirtualConfigurationManager().isManagedHost() || services.getVirtualConfigurationManager().isHyperV() || services.getVirtualConfigurationManager().isNutanixAHV()) {
            VMSettings vmSettings = null;
            Object object = ctx.getSession().getAttribute("VMSettings");
            if(object != null && object instanceof VMSettings) {
                vmSettings = (VMSettings) object;
            } else {
                vmSettings = new VMSettings();
            }
            services.getWebServerUtils().saveVMSettingsToConfig(vmSettings, false);
        }
        else if(services.getVirtualConfigurationManager().isUnmanagedHost()){
            CfgWizardHelper.removeGlobalVMSettingsFromConfig(services.getConfigurationManager());
        }
    }

    /**
     * Load a property from Configuration to the session
     *
     * @param ctx
     * @param setting
     */
    private void setAttrib(PageContext ctx, Setting setting) {
        // load the value from configuration
        Object obj = ctx.get(setting.getObjectId());
        // Converts configuration values into form-friendly session values. An InetAddress becomes
        // its host address text, an Integer becomes its decimal text, and a Vector for Port is
        // reduced to its first element, so [4000] becomes "4000". Other Vectors and other types
        // are stored as they are, and null stores nothing.
        String tmpName = setting.toString();
        if (obj != null) {
            if (obj instanceof InetAddress) {
                InetAddress tmpObj = (InetAddress) obj;
                ctx.getSession().setAttribute(tmpName, tmpObj.getHostAddress());
            } else {
                if (obj instanceof Vector) {
                    if (setting == Setting.Port) {
                        Vector vec = (Vector) obj;
                        // Expects the Port vector to be non-empty and to hold an Integer first.
                        Integer port = (Integer) vec.get(0);
                        ctx.getSession().setAttribute(tmpName, port.toString());
                    } else
                        ctx.getSession().setAttribute(tmpName, obj);
                } else {
                    if (obj instanceof Integer) {
                        ctx.getSession().setAttribute(tmpName, ((Integer) obj).toString());
                    } else {
                        ctx.getSession().setAttribute(tmpName, obj);
                    }
                }
            }
        }
    }

    /**
     * Reset the communication connect log prior to applying
     * @param ctx
     */
    private void resetLog (PageContext ctx) {
        // Writing 1 to the connect-log object resets it; the result is ignored, so this step never
        // counts toward the applied flag.
        ctx.set(Communication.CommunicationConnectLog.getObjectId(), 1);
    }

    /**
     * Apply the user's entries from the session to the configuration and reload the settings into the session.
     * If the configuration changed, the connection is re-established in the background.
     *
     * @param ctx
     */
    public void applySettings(PageContext ctx) {
        logger.debug("applySettings() - start");
        // Only the IP addresses, RegisterIp, UpsNetworkConfig, IPv6 mode, Port, AuthPhrase,
        // user/password, Protocol and UpsConfig results feed this flag. The ESXi mode,
        // virtualization, shutdown, multicast/unicast and CheckUpdates steps never trigger a
        // reconnect.
        boolean applied = false;
        try {
            applied |= applyIPAddresses(ctx);
            resetLog(ctx);
            applyIntAttrib(ctx, Setting.ESXIConfiguration);
            applyVMWareSettings(ctx);
            applyHyperVConfiguration(ctx);
            applyNutanixSettings(ctx);
            applyAdvancedShutdownSettings(ctx);
            applied |= applyIpAttrib(ctx, Setting.RegisterIp);
            applied |= applyIntAttrib(ctx, Setting.UpsNetworkConfig);
            // The IPv6 mode and the multicast and unicast addresses are applied only when the
            // session's UpsNetworkConfig text is "2".
            if (isIPv6NetworkConfiguration(ctx)) {
                applied |= applyIntAttrib(ctx, Setting.IPv6NetworkConfiguration);
                applyCastIpAttrib(ctx, Setting.MulticastAddress);
                applyCastIpAttrib(ctx, Setting.UnicastAddress);
            }
            applied |= applyIntAttrib(ctx, Setting.Port);
            applied |= applyAuthPhrase(ctx, Setting.AuthPhrase);
            applied |= applyAuthentication(ctx, Setting.User, Setting.Pass);
            applied |= applyStringAttrib(ctx, Setting.Protocol);
            applyCheckboxAttrib(ctx, Setting.CheckUpdates);
            applied |= applyUpsConfigAttrib(ctx, Setting.UpsConfig);

            logger.debug("applySettings() - applied");

            // The thread is started and not joined, so the reload below can run while the connect
            // is still in progress.
            if (applied) {
                // re-register in the background with error handling suspended
                final PageContext fc = ctx;
                final ServiceManager fsm = services;
                new Thread(new Runnable() {

                    private PageContext innerCtx = fc;
                    private ServiceManager services = fsm;

                    public void run() {
                        logger.debug("applySettings() - registering");
                        // Error handling is suspended around the connect, and the finally block
                        // turns it back on even if the connect throws.
                        services.getApplicationErrorHandler().suspend(true);
                        try {
                        innerCtx.set(Communication.CommunicationConnect.getObjectId(), 1);
                        } finally {
                        // Error handling is switched back on when the connect call returns or
                        // throws.
                        services.getApplicationErrorHandler().suspend(false);
                        }
                    }

                }).start();
            } else {
                logger.debug("applySettings() - nothing changed");
            }

        } catch (Exception e) {
            logger.error("applySettings() - Exception: ", e);
        }

        // Receives the session's address array as it was before the reload, and before any change
        // made by the background connect.
        services.getWebServerUtils().cleanExtraUPSFromConfig(ctx.getSession().getAttribute(ATTR_IP_ADDRESSES));
        // Reloading makes the session mirror what configuration now holds, including
        // normalisations such as an InetAddress turning back into text.
        this.loadSettings(ctx);
        // Overwrites the real phrase that loadSettings just loaded with the placeholder; if the
        // form is resubmitted unchanged, applyAuthPhrase recognises it and writes nothing.
        ctx.getSession().setAttribute(Setting.AuthPhrase.toString(), LoginPage.theHiddenPhrase);
        logger.debug("applySettings() - end");
    }

    /**
     * Apply the username and password to configuration
     *
     * @param ctx
     * @param username
     * @param password
     *
     * @return true, if configuration changed
     */
    private boolean applyAuthentication(PageContext ctx, Setting username, Setting password) {
        logger.debug("applyAuthentication() - start, user: {}", username.name());
        boolean changed = false;
        // The remote address is recorded only in the audit messages for user name and password
        // changes.
        final String address = Utils.getRemoteAddress(ctx);

        // handle user
        Object oldUsername = ctx.get(username.getObjectId());
        Object newUsername = ctx.getSession().getAttribute(username.toString());

        // The name used in the password audit message is the new session name if present, else the
        // configured name, else "".
        String user = newUsername != null ? newUsername.toString() : oldUsername != null ? oldUsername.toString() : "";

        if (newUsername != null && !newUsername.equals(oldUsername)) {
            changed = ctx.set(username.getObjectId(), newUsername.toString());
            // A rename is audited only when ctx.set reports a change and the old name was
            // non-blank, so setting a first user name is not logged as a change.
            if (changed && oldUsername != null && !oldUsername.toString().trim().isEmpty()) {
                LogUtils.logMessage("UserNameChanged", oldUsername.toString(), address, newUsername.toString());
            }
        }

        // handle password
        Object oldPassword = ctx.get(password.getObjectId());
        Object newPassword = ctx.getSession().getAttribute(password.toString());
        // A missing session password leaves configuration alone. A differing one is written, and
        // changed becomes true only if ctx.set reports a change; the audit again requires a
        // non-blank old value.
        if ((newPassword != null) && !newPassword.equals(oldPassword)) {
            if (ctx.set(password.getObjectId(), newPassword.toString())) {
                changed = true;
                if (oldPassword != null && !oldPassword.toString().trim().isEmpty()) {
                    LogUtils.logMessage("PasswordChanged", user, address);
                }
            }
        }
        logger.debug("applyAuthentication() - end, user: {}", username.name());
        return changed;
    }

    /**
     * Apply the specified (string) value to configuration
     *
     * @param ctx
     * @param setting
     *
     * @return true, if configuration changed
     */
    private boolean applyStringAttrib(PageContext ctx, Setting setting) {
        logger.debug("applyStringAttrib() - start, setting: {}", setting.name());
        // A missing session value returns false without writing, and an equal value is not written
        // either, so the result comes only from ctx.set.
        boolean changed = false;
        Object oldValue = ctx.get(setting.getObjectId());
        Object newValue = ctx.getSession().getAttribute(setting.toString());

        if (newValue != null) {
            if (!newValue.equals(oldValue)) {
                changed |= ctx.set(setting.getObjectId(), newValue.toString());

            }
            logger.debug("applyStringAttrib() - end, setting: {}", setting.name());
        }

        return changed;
    }

    /**
     * Apply the authentication phrase to configuration, unless the hidden placeholder phrase was submitted
     *
     * @param ctx
     * @param setting
     *
     * @return true, if configuration changed
     */
    private boolean applyAuthPhrase(PageContext ctx, Setting setting) {
        logger.debug("applyAuthPhrase() - start, setting: {}", setting.name());
        boolean changed = false;
        Object oldValue = ctx.get(setting.getObjectId());
        Object newValue = ctx.getSession().getAttribute(setting.toString());

        if (newValue != null) {

            // Comparison uses trimmed text but the untrimmed value is written. Example: session "
            // abc " against configured "abc" compares equal, so nothing is written.
            String sNewValue = newValue.toString().trim();
            String sOldValue = oldValue != null ? oldValue.toString().trim() : null;

            // The placeholder that applySettings puts into the session means the user left the
            // phrase untouched, so configuration keeps its phrase.
            if (sNewValue.equals(LoginPage.theHiddenPhrase)) {
                logger.trace("applyStringAttrib() -no new Auth Phrase");
            } else if (!sNewValue.equals(sOldValue)) {
                changed |= ctx.set(setting.getObjectId(), newValue.toString());
                // The audit names the user from the session's User attribute, or "" if there is
                // none, and is skipped when the old phrase was blank.
                if(changed && sOldValue != null && !sOldValue.isEmpty()) {
                    String user = "";
                    Object uname = ctx.getSession().getAttribute(Setting.User.toString());
                    if(uname != null) {
                        user = uname.toString();
                    }
                    LogUtils.logMessage("AuthPhraseChanged", user, Utils.getRemoteAddress(ctx));
                }
            }

            logger.debug("applyStringAttrib() - setting: {}", setting.name());
        }

        return changed;
    }

    /**
     * Checks if the session contains a certain integer (as string or int) and applies it to configuration as int
     *
     * @param ctx
     * @param setting
     *
     * @return true, if configuration changed
     */
    private boolean applyIntAttrib(PageContext ctx, Setting setting) {
        logger.debug("applyIntAttrib() - start, setting: {}", setting.name());
        boolean changed = false;
        Object oldValue = ctx.get(setting.getObjectId());
        Object newValue = ctx.getSession().getAttribute(setting.toString());

        if (newValue == null) {
            // no value to apply
            return false;
        }

        Integer intValue = null;

        // Accepts numeric text or an Integer. Example: "2" becomes 2. Text that isCreatable
        // accepts but int parsing rejects, such as "2.5", yields toInt's default of 0. Any other
        // type leaves intValue null and triggers the warning branch.
        if (newValue instanceof String && NumberUtils.isCreatable((String)newValue)) {
            intValue = NumberUtils.toInt((String)newValue);
        }

        if(newValue instanceof Integer) {
            intValue = (Integer) newValue;
        }

        if (intValue != null) {
            // equals is false when configuration holds a non-Integer, such as the Vector that
            // setAttrib shows for Port, so such a setting is always written and ctx.set decides
            // the result.
            if (!intValue.equals(oldValue)) {
                changed |= ctx.set(setting.getObjectId(), intValue);

            }
            logger.debug("applyIntAttrib() - setting: {}", setting.name());
        } else {
            // Value could not be parsed to an integer; only a warning is logged
            logger.warn("Could not convert setting {} to integer", setting.name());
        }

        return changed;
    }

    /**
     * Applies a checkbox value, which is found in the session and which can be found in the page context
     *
     * @param ctx
     * @param setting
     *
     * @return true, if configuration changed
     */
    private boolean applyCheckboxAttrib(PageContext ctx, Setting setting) {
        logger.debug("applyCheckboxAttrib() - start, setting: {}", setting.name());
        boolean changed = false;
        // Expects the configured value to be a Boolean or null. The text "on" means true, any
        // other text means false, and a Boolean is taken as is. A missing attribute counts as
        // false, so an unchecked checkbox that the form does not submit turns the setting off.
        Boolean oldBoolValue = (Boolean) ctx.get(setting.getObjectId());
        Object object = ctx.getSession().getAttribute(setting.toString());
        Boolean newBoolValue = Boolean.FALSE;
        if (object instanceof String) {
            String newValue = (String) object;
            newBoolValue = newValue.equals("on");
        } else if (object instanceof Boolean){
            newBoolValue = (Boolean) object;
        }

        if (!newBoolValue.equals(oldBoolValue)) {
            changed |= ctx.set(setting.getObjectId(), newBoolValue);

        }
        logger.debug("applyIntAttrib() - end, setting: {}", setting.name());
        return changed;
    }

    /**
     * Applies the UPS configuration value, which is found in the session as a string, to configuration as int
     *
     * @param ctx
     * @param setting
     *
     * @return true, if configuration changed
     */

    private boolean applyUpsConfigAttrib(PageContext ctx, Setting setting) {
        logger.debug("applyUpsConfigAttrib() - start, setting: {}", setting.name());
        boolean changed = false;
        Object object = ctx.getSession().getAttribute(setting.toString());
        if (object != null) {
            // Expects the session value to be decimal text; otherwise Integer.valueOf throws, and
            // applySettings' catch logs it. The value is written without comparing to
            // configuration, so the result depends only on ctx.set.
            String newValue = (String) object;
            Integer intValue = Integer.valueOf(newValue);
            changed |= ctx.set(setting.getObjectId(), intValue);
            logger.debug("<applyUpsConfigAttrib() - setting: {}", setting.name());
        }

        return changed;
    }

    /**
     * Applies a ip address value to configuration
     *
     * @param ctx
     * @param setting
     *
     * @return true, if configuration changed
     */
    @SuppressWarnings("unchecked")
    private boolean applyIpAttrib(PageContext ctx, Setting setting) {
        logger.debug("applyIpAttrib() - start, setting: {}", setting.name());
        boolean modified = false;
        Object oldValue = ctx.get(setting.getObjectId());
        Object newObj = ctx.getSession().getAttribute(setting.toString());
        if (newObj instanceof String[]) {
            Vector newValue = new Vector();
            Vector oldAdd = null;
            if (oldValue instanceof Vector) {
                oldAdd = (Vector) oldValue;
            }
            String[] strings = (String[]) newObj;
            if (oldAdd == null) {
                modified = true;
            } else if (oldAdd.size() != strings.length) {
                modified = true;
            } else {
                for (int i = 0; i < oldAdd.size(); i++) {
                    modified |= !((InetAddress) oldAdd.get(i)).getHostAddress().equals(strings[i]);
                }
            }

            // Empty entries are skipped, and entries that fail to resolve are logged and dropped
            // before the Vector is written.
            for (final String s : strings) {
                if (!s.equals("")) {
                    try {
                        newValue.add(InetAddress.getByName(s));
                    } catch (UnknownHostException e) {
                        logger.error(e);
                    }
                }
            }
            modified |= ctx.set(setting.getObjectId(), newValue);
        } else if (newObj instanceof String) {
            String newValue = (String) newObj;
            if ((oldValue == null) || (oldValue instanceof InetAddress)) {
                try {
                    modified = ctx.set(setting.getObjectId(), InetAddress.getByName(newValue));
                } catch (UnknownHostException e) {
                    logger.error(e);
                }
            } else if (oldValue != null && oldValue instanceof Vector) {
                try {
                    modified = ctx.set(setting.getObjectId(), InetAddress.getByName(newValue));
                } catch (UnknownHostException e) {
                    logger.error(e);
                }
            }
        }

        logger.debug("applyIpAttrib() - end, setting: {}", setting.name());
        return modified;
    }

    /**
     * Applies a Multicast ip address to configuration
     *
     * @param ctx
     * @param setting
     *
     * @return true, if configuration changed
     */
    private boolean applyCastIpAttrib(PageContext ctx, Setting setting) {
        logger.debug("applyCastIpAttrib() - start, setting: {}", setting.name());
        boolean modified = false;
        Object oldValue = ctx.get(setting.getObjectId());
        Object newObj = ctx.getSession().getAttribute(setting.toString());
        // Any old value other than null, an InetAddress, a String or a Vector is left alone with a
        // warning. A name that does not resolve is logged and returns false.
        if (newObj instanceof String) {
            String newValue = (String) newObj;
            try {
                if (oldValue == null || (oldValue instanceof InetAddress) || (oldValue instanceof String)) {
                    modified = ctx.set(setting.getObjectId(), InetAddress.getByName(newValue));
                } else if (oldValue instanceof Vector) {
                    modified = ctx.set(setting.getObjectId(), InetAddress.getByName(newValue));
                } else {
                    logger.warn("applyMulticastIpAttrib() - Format for {} is not recognised.", setting.getObjectId());
                }
            } catch (UnknownHostException e) {
                logger.error(e);
            }
        }
        return modified;
    }

    /**
     * Compares text, so both the Integer 2 and the String "2" in the session select IPv6.
     */
    private boolean isIPv6NetworkConfiguration(PageContext ctx) {
        String value = null;
        Object object = ctx.getSession().getAttribute(Setting.UpsNetworkConfig.toString());
        if (object != null) {
            value = object.toString();
        }
        return value != null && value.equals(Integer.toString(2));
    }

    /**
     * Acts only on Hyper-V, and only when the session has isManagedHost, which must be a Boolean.
     * A managed host stores SCVMMIpName as the server IP. An unmanaged host adds the VM
     * prioritization keys and removes the server IP.
     */
    private void applyHyperVConfiguration(PageContext ctx){
        logger.debug("applyHyperVConfiguration() - start");
        if(services.getVirtualConfigurationManager().isHyperV()){
            logger.debug("applyHyperVConfiguration() - isHyperV");
            if(ctx.getSession().getAttribute("isManagedHost") != null){
                logger.debug("applyHyperVConfiguration() - isManaged");
                Boolean isManaged = (Boolean) ctx.getSession().getAttribute("isManagedHost");
                String serverIP =   (String) ctx.getSession().getAttribute("SCVMMIpName");
                services.getVirtualConfigurationManager().setManagedHost(isManaged);
                if (isManaged){
                    services.getVirtualConfigurationManager().setServerIP(serverIP);
                }
                else{
                    CfgWizardHelper.addVMPrioritizationKeysToConfig(services.getVMPrioritizationUtils().isVMPrioritizationEnabled());
                    services.getVirtualConfigurationManager().removeServerIP();
                }
            }
        }
    }

}
