/*
 * Builds a read-only wizard page that shows the virtualization shutdown and startup settings as
 * label/value rows. setupLanguage looks up every row label, and the yes/no and enabled/disabled
 * words, in the web server resource bundle for the locale and stores them in instance fields.
 * setupForm picks a VMSettings object: the one stored in the session, otherwise one read from
 * configuration. It then passes that object to displayVMSettings, which adds one row per displayed
 * setting. Which rows appear depends on the platform flags from the virtual configuration manager,
 * on two session flags, and on each feature's own enable flag. displayVMSettings reads the label
 * fields, so they must be filled for the current locale before the form is built.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

/**
 * Each call to setupForm builds the rows again from the chosen VMSettings. The session state this
 * class uses is the "VMSettings" object, the cluster-availability and host-shutdown flags, and the
 * "fixPage" attribute, which it removes.
 */
public class VMSettingsConfirmPage extends CfgWizardPage {
    /**
     * Key suffixes. setupLanguage appends each one to the bundle prefix, so
     * "CfgWizard.VMSettingsConfirmPage" + ".DurationLabel" gives
     * "CfgWizard.VMSettingsConfirmPage.DurationLabel". This suffix is chosen for both Nutanix AHV
     * and Hyper-V nodes, not only Hyper-V.
     */
    private static final String kHyperVVMShutdownLabel = ".VMShutdownEnabledLabel";
    private static final String kDurationLabel = ".DurationLabel";
    private static final String kStartupDurationLabel = ".StartupDurationLabel";
    private static final String kShutdownDurationLabel = ".ShutdownDurationLabel";
    private static final String kYesValue = ".YesValue";
    private static final String kNoValue = ".NoValue";
    private static final String kHVStopClusterLabel = ".HVStopClusterLabel";
    private static final String kVMMigrationLabel = ".VMMigrationLabel";
    private static final String kVMMigrationTargetEnabledLabel = ".VMMigrationTargetEnabledLabel";
    private static final String kVMMigrationTargetHostLabel = ".VMMigrationTargetHostLabel";
    private static final String kVMVappShutdownEnabledLabel = ".VMVappShutdownEnabledLabel";
    private static final String kVMStartupEnabledLabel = ".VMStartupEnabledLabel";
    private static final String kVMVappStartupEnabledLabel = ".VMVappStartupEnabledLabel";
    private static final String kForceVAppShutdownEnabledLabel = ".ForceVAppShutdownEnabledLabel";
    private static final String kVCSAShutdownDurationLabel = ".VCSAShutdownDurationLabel";
    private static final String kStartupWaitsForAllHostsOnlineLabel = ".StartupWaitsForAllHostsOnlineLabel";
    private static final String kHostMaintenanceMode = ".HostMaintenanceMode";
    private static final String kHostMaintenanceModeDuration = ".HostMaintenanceModeDuration";
    private static final String kHostShutdownEnabled = ".HostShutdownEnabled";
    private static final String kHostShutdownDuration = ".HostShutdownDuration";
    private static final String kEnabled = ".Enabled";
    private static final String kDisabled = ".Disabled";
    /**
     * A session attribute name, not a bundle suffix. setupForm reads it as a Boolean, and only for
     * Hyper-V nodes that are not managed hosts.
     */
    private static final String IS_CLUSTER_AVAILABLE = "is_cluster_available";
    private static final String kCvmShutdownDurationLabel = ".CvmShutdownDurationLabel";
    private static final String kClusterShutdownDurationLabel = ".ClusterShutdownDurationLabel";
    private static final String kClusterStartupDurationLabel = ".ClusterStartupDurationLabel";
    private static final String kCvmStartupEnableLabel = ".CvmStartupEnableLabel";
    private static final String kAfsShutdownEnableLabel = ".AfsShutdownEnableLabel";
    private static final String kAfsStartupEnableLabel = ".AfsStartupEnableLabel";
    private static final String kOngoingReplicationAbortDelayEnableLabel = ".OngoingReplicationAbortDelayEnableLabel";
    private static final String kMetroAvailDisableLabel = ".MetroAvailDisableLabel";
    private static final String kVmShutdownDurationLabel = ".VmShutdownDurationLabel";
    private static final String kEnableFTTLabel = ".EnableFTTLabel";
    private static final String kFTTLevelLabel = ".FTTLevelLabel";
    private static final String kShutdownAllClusterVMsLabel = ".ShutdownAllClusterVMsLabel";
    private static final String kVsanSyncTimeoutLabel = ".VsanSyncTimeoutLabel";
    private static final String VSAN_CLUSTER_PREPARE_LABEL = ".VsanClusterPrepareLabel";
    private static final String VSAN_CLUSTER_RECOVERY_LABEL = ".VsanClusterRecoveryLabel";
    private static final String kHostMaintModeDelayEnabledLabel = ".HostMaintModeDelayEnabledLabel";
    private static final String kHostMaintModeTimeoutLabel = ".HostMaintModeTimeoutLabel";
    /**
     * These five constants hold complete bundle keys and are looked up with no prefix, so they
     * give the same text on every platform.
     */
    private static final String kDisablingRetreatModeDuration = "VMSettings.DisablingRetreatModeDuration";
    private static final String kEnablingRetreatModeDuration = "VMSettings.EnablingRetreatModeDuration";
    private static final String HA_CHECKBOX = "VMSettings.HACheckbox";
    private static final String ENABLE_HA_DURATION = "VMSettings.EnablingHADuration";
    private static final String DISABLE_HA_DURATION = "VMSettings.DisablingHADuration";
    private static final String OVC_SHUTDOWN_DURATION_LABEL = ".OvcShutdownDurationLabel";
    private static final String OVC_STARTUP_ENABLE_LABEL = ".OvcStartupEnableLabel";
    private static final String VXRAIL_SHUTDOWN_DURATION_LABEL = ".VxRailShutdownDurationLabel";
    private static final String VXRAIL_SHUTDOWN_DELAY_LABEL = ".VxRailShutdownDelayLabel";

    /**
     * Label fields are filled by setupLanguage from the bundle for the locale and read by
     * displayVMSettings when it builds rows. Each stays null until setupLanguage runs.
     */
    private String theDurationLabel;
    private String theStartupDurationLabel;
    private String theShutdownDurationLabel;
    /**
     * Yes/no words are used for most boolean rows. Only the Hyper-V host maintenance and host
     * shutdown rows use theEnabledLabel and theDisabledLabel instead.
     */
    private String theYesValue;
    private String theNoValue;
    private String theVMMigrationLabel;
    private String theHVStopClusterLabel;
    private String theVMMigrationTargetEnabledLabel;
    private String theVMMigrationTargetHostLabel;
    /**
     * The bundle key behind the VM shutdown and startup labels depends on the platform (see
     * setupLanguage). The same field therefore shows different text on Nutanix AHV and Hyper-V
     * than elsewhere.
     */
    private String theVMShutdownEnabledLabel;
    private String theVMStartupEnabledLabel;
    private String theForceVAppShutdownEnabledLabel;
    private String theVCSAShutdownDurationLabel;
    private String theStartupWaitsForAllHostsOnlineLabel;
    private String theHostMaintenanceEnabledLabel;
    private String theHostMaintenanceDurationLabel;
    private String theHostShutdownEnabledLabel;
    private String theHostShutdownDurationLabel;
    /**
     * Only the managed Hyper-V branch of displayVMSettings uses these two words, for its
     * maintenance and shutdown rows.
     */
    private String theEnabledLabel;
    private String theDisabledLabel;
    /**
     * Nutanix and HyperFlex cluster labels are shown together as one group in displayVMSettings.
     */
    private String theCvmShutdownDurationLabel;
    private String theClusterShutdownDurationLabel;
    private String theClusterStartupDurationLabel;
    private String theCvmStartupEnableLabel;
    private String theAfsShutdownEnableLabel;
    private String theAfsStartupEnableLabel;
    private String theOngoingReplicationAbortDelayEnableLabel;
    private String theMetroAvailDisableLabel;
    private String theVmShutdownDurationLabel;
    /**
     * These labels are read only on SimpliVity nodes.
     */
    private String theOvcShutdownDurationLabel;
    private String theOvcStartupEnableLabel;

    /**
     * These labels are read only on VxRail nodes, and both rows are shown there every time.
     */
    private String vXRailShutdownDelayLabel;
    private String vXRailShutdownDurationLabel;

    /**
     * vSAN labels are read only on managed ESXi nodes that are not VxRail but are in a vSAN
     * cluster. The two FTT labels and the shut-down-all label also need advanced shutdown mode.
     */
    private String theFTTEnabledLabel;
    private String theFTTLevelLabel;
    private String theShutdownAllvSanVmsEnabledLabel;
    private String thevSanSyncTimeoutLabel;
    private String thevSanClusterPrepareLabel;
    private String thevSanClusterRecoveryLabel;
    private String theHostMaintenanceModeDelayedLabel;
    private String theHostMaintenanceModeDelayTimeoutLabel;
    /**
     * Retreat-mode and HA labels are loaded from the complete keys above, not from the page
     * prefix.
     */
    private String enablingRetreatModeDelayLabel; 
    private String disablingRetreatModeDelayLabel;
    /**
     * Label of the yes/no row for HA disable mode. The two delay labels after it are used only
     * when that mode is on.
     */
    private String disableHALable;
    private String disablingHADelayLabel;
    private String enablingHADelayLabel;

    /**
     * Passes the service manager to the base page. Every platform check and config read here goes
     * through the inherited services field.
     */
    public VMSettingsConfirmPage(ServiceManager theServices) {
        super(theServices);
    }

    /**
     * Returns the fixed help topic for the virtualization settings pages, whatever the platform.
     */
    @Override
    protected Integer getHelpId() {
        return ApcHelp.VIRTUALIZATION_SETTINGS;
    }

    /**
     * Picks between two bundle prefixes. The SCVMM variant is used only when the node is Hyper-V
     * and also a managed host. A Hyper-V node that is not a managed host, and every non-Hyper-V
     * node, gets the VMSettingsConfirmPage prefix.
     */
    @Override
    protected String getI11nPrefix() {
        String prefix;
        if (services.getVirtualConfigurationManager().isHyperV() &&
            services.getVirtualConfigurationManager().isManagedHost())
            prefix = "CfgWizard.SCVMMSettingsConfirmPage";
        else
            prefix = "CfgWizard.VMSettingsConfirmPage";

        return prefix;
    }

    /**
     * A fixed identifier for this page, independent of platform.
     */
    @Override
    protected String getPageName() {
        return "VMSettingsConfirmPage";
    }

    /**
     * Builds the page in three steps: choose the settings, read the session flags, then render the
     * rows. The cancel button is disabled at the end, after the rows are built.
     */
    @Override
    protected void setupForm(Container pageContainer, PageContext context) {
        boolean isClusterAvailable = false;
        // Removes "fixPage" every time this page renders, so the attribute does not remain in the
        // session after this page.
        context.getSession().removeAttribute("fixPage");

        thePage.addStyleSheet("styles/form.css");
        thePage.addStyleSheet("styles/confirmvmsettings.css");

        boolean isHostConfigured = services.getVirtualConfigurationManager().isManagedHost();
        boolean isHyperVNode = services.getVirtualConfigurationManager().isHyperV();
        boolean isNutanixAHV = services.getVirtualConfigurationManager().isNutanixAHV();

        // This default instance is what gets shown when the session holds no settings and the node
        // is not a managed host, not Nutanix AHV and not Hyper-V. In that case every row shows the
        // object's initial values.
        VMSettings vmSettings = new VMSettings();

        
        
        // An object stored under "VMSettings" wins over configuration. Configuration is read only
        // if that attribute is missing or holds some other type.
        Object obj = context.getSession().getAttribute("VMSettings");

        if (obj != null && obj instanceof VMSettings) {
            vmSettings = (VMSettings)obj;
        } else {    
            // Source table when the session has no settings. A managed host or a Nutanix AHV node
            // reads configuration plus cluster state. A Hyper-V node that is not a managed host
            // reads the Hyper-V config. Any other node, for example an ESXi node that is not a
            // managed host, keeps the default instance.
            if ((isHostConfigured == false) && (isNutanixAHV == false)) {
                if (isHyperVNode) {
                    vmSettings = services.getWebServerUtils().readHypervVMSettingsFromConfig();
                }
            } else {        
                vmSettings = services.getWebServerUtils().readVMSettingsFromConfigAndCluster();
            }
        }

        
        // Every settings row goes into this division. The wait dialog is added to the page itself,
        // not here.
        Division rootContainer = new Division();
        rootContainer.setId("maindiv");
        rootContainer.setCssClass("formdiv");
        pageContainer.add(rootContainer);

        
        
        // Cluster availability matters only for Hyper-V nodes that are not managed hosts. On every
        // other node it stays false, which hides the cluster-stop block and keeps the migration
        // block from being shown on Hyper-V grounds.
        if (isHyperVNode && !isHostConfigured && context.getSession().getAttribute(IS_CLUSTER_AVAILABLE) != null) {
                            isClusterAvailable =
                    ((Boolean)context.getSession().getAttribute(IS_CLUSTER_AVAILABLE)).booleanValue();
        }

        // Host shutdown rows are shown by default. Only a stored "displayHostShutdown" of false
        // hides them.
        boolean showHostShutdown = true;
        if (context.getSession().getAttribute("displayHostShutdown") != null) {
            showHostShutdown =
                    ((Boolean)context.getSession().getAttribute("displayHostShutdown")).booleanValue();

            
            // Removing the attribute after reading it makes it one-shot: the next render without a
            // fresh value goes back to true.
            context.getSession().removeAttribute("displayHostShutdown");
        }

        displayVMSettings(rootContainer, vmSettings, isClusterAvailable, showHostShutdown);

        
        
        
        // The inherited cancel button is turned off for this page only after all rows have been
        // added.
        cancelBtn.setDisable(true);
    }

    
    
    /**
     * Adds rows to the container in a fixed order, one block per feature. The blocks are tested
     * separately, so several can appear on one node, except the managed Hyper-V block and the VM
     * shutdown block, which exclude each other. label and value are reused scratch variables for
     * each row.
     */
    private void displayVMSettings(Division container, VMSettings vmSettings, boolean isClusterAvailable,
                                   boolean showHostShutdown) {

        String label = "";
        String value = "";

        boolean isHyperVNode = services.getVirtualConfigurationManager().isHyperV();
        boolean isESXiNode = services.getVirtualConfigurationManager().isESXi();
        boolean isHostConfigured = services.getVirtualConfigurationManager().isManagedHost();
        boolean isNutanixAHV = services.getVirtualConfigurationManager().isNutanixAHV();
        boolean isNutanixESXi = services.getVirtualConfigurationManager().isNutanixESXi();
        boolean isSimplivity = services.getVirtualConfigurationManager().isSimplivity();
        boolean isHyperflex = services.getVirtualConfigurationManager().isHyperflex();
        boolean isVxRail = services.getVirtualConfigurationManager().isVxRail();
        // This flag is false unless the node is VxRail, so the "not VxRail vSAN host" checks below
        // always pass on other platforms.
        boolean isVxRailvSanHost = false;

        if (isVxRail) {
            isVxRailvSanHost = services.getVxRailUtils().isVcsaOnVxRailVsanHost();
        }

        
        // The cluster-stop block appears only on a Hyper-V node that is not a managed host and has
        // a cluster reported available in the session.
        if (isHostConfigured == false && isHyperVNode && isClusterAvailable) {

            label = theHVStopClusterLabel;
            value = vmSettings.isHVStopClusterEnabled() ? theYesValue : theNoValue;

            Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            // Both durations are hidden unless cluster stop is enabled. The shutdown duration is
            // added first, then the startup duration.
            if (vmSettings.isHVStopClusterEnabled()) {
                
                value = String.valueOf(vmSettings.getHVStopClusterDuration());
                rowDiv = FormHelper.createLabelValueDiv(null, theShutdownDurationLabel, value, null);
                container.add(rowDiv);

                
                value = String.valueOf(vmSettings.getHVStartClusterDuration());
                rowDiv = FormHelper.createLabelValueDiv(null, theStartupDurationLabel, value, null);
                container.add(rowDiv);
            }
        }
        
        // && binds tighter than ||, so this reads (managed host and ESXi) or (Hyper-V, not
        // managed, cluster available).
        if (isHostConfigured && isESXiNode || (isHostConfigured == false && isHyperVNode && isClusterAvailable)) {

            label = theVMMigrationLabel;
            value = vmSettings.isGuestVMMigrationEnabled() ? theYesValue : theNoValue;

            Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            // The duration and target rows depend on migration being enabled. With migration off,
            // only the yes/no row appears.
            if (vmSettings.isGuestVMMigrationEnabled()) {
                
                label = theDurationLabel;
                value = String.valueOf(vmSettings.getGuestVMMigrationDuration());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                
                
                
                // Target rows are left out in vCenter-managed advanced mode. In that mode only the
                // migration flag and its duration are shown.
                if (services.getHostSystemUtils().isVCenterManagedAdvancedMode() == false) {
                    label = theVMMigrationTargetEnabledLabel;
                    value = vmSettings.isGuestVMMigrationTargetEnabled() ? theYesValue : theNoValue;
    
                    rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                    container.add(rowDiv);
    
                    if (vmSettings.isGuestVMMigrationTargetEnabled()) {
                        
    
                        label = theVMMigrationTargetHostLabel;
    
                        
                        
                        // Joins the target hosts with ", ", adding the separator only after the
                        // first entry: ["h1", "h2"] becomes "h1, h2", one host gives just its
                        // name, and an empty list gives an empty value cell.
                        StringBuffer hostList = new StringBuffer();
                        for (String host: vmSettings.getMigrationTargetHosts()) {
                            if (hostList.length() > 0) {
                                hostList.append(", ");
                            }
                            hostList.append(host);
                        }
    
                        value = hostList.toString();
    
                        rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                        container.add(rowDiv);
                    }
                }
            }
        }

        

        // Managed Hyper-V branch, which shows host maintenance and host shutdown instead of VM
        // shutdown. Every other node, including Hyper-V nodes that are not managed hosts, falls
        // into the else branch.
        if (isVxRailvSanHost == false && isHyperVNode && isHostConfigured) {
            
            
            

            label = theHostMaintenanceEnabledLabel;
            // This row uses the enabled/disabled words, unlike the yes/no words used by most other
            // rows.
            value = vmSettings.getHostMaintenanceEnabled() ? theEnabledLabel : theDisabledLabel;

            Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            if (vmSettings.getHostMaintenanceEnabled()) {

                label = theHostMaintenanceDurationLabel;
                value = String.valueOf(vmSettings.getHostMaintenanceDuration());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }

            
            // Host shutdown rows are hidden in two cases: when the reported SCVMM version equals
            // "2008" (ignoring case), or when the one-shot session flag was false.
            if (!"2008".equalsIgnoreCase(services.getVirtualConfigurationManager().
                    getSCVMMVersion()) && showHostShutdown) {
                
                
                

                label = theHostShutdownEnabledLabel;
                value = vmSettings.getHostShutdownEnabled() ? theEnabledLabel : theDisabledLabel;

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                if (vmSettings.getHostShutdownEnabled()) {

                    label = theHostShutdownDurationLabel;
                    value = String.valueOf(vmSettings.getHostShutdownDuration());

                    rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                    container.add(rowDiv);
                }
            }

            
        } else {
            
            // Non-managed-Hyper-V branch. It shows the VM/vApp shutdown flag, with duration and
            // startup rows nested under it.
            label = theVMShutdownEnabledLabel;
            value = vmSettings.isGuestVMVAppShutdownEnabled() ? theYesValue : theNoValue;

            // Nutanix AHV hides the enable row. The condition below then shows duration and
            // startup anyway, so on AHV those rows appear whatever the flag is.
            if (!isNutanixAHV) {
                Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }

            if (vmSettings.isGuestVMVAppShutdownEnabled() || isNutanixAHV) {
                
                
                // AHV gets its own VM shutdown duration label, and all other nodes get the generic
                // duration label. Either way the value is the same shutdown duration getter.
                label = isNutanixAHV ? theVmShutdownDurationLabel : theDurationLabel;
                value = String.valueOf(vmSettings.getGuestVMVappShutdownDuration());
                Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                
              
                // The startup flag row appears only when shutdown is shown, so startup is never
                // listed on its own.
                label = theVMStartupEnabledLabel;
                value = vmSettings.isGuestVMVappStartupEnabled() ? theYesValue : theNoValue;

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                if (vmSettings.isGuestVMVappStartupEnabled()) {

                    label = theStartupDurationLabel;
                    value = String.valueOf(vmSettings.getGuestVMVappStartupDuration());

                    rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                    container.add(rowDiv);
                }
            }
        }

        
        // Extra rows for managed ESXi hosts. They come after the shutdown block, so they always
        // follow the VM/vApp rows.
        if (isESXiNode && isHostConfigured) {
            
            
            
            // Force vApp shutdown is listed only when VM/vApp shutdown is enabled.
            if (vmSettings.isGuestVMVAppShutdownEnabled()) {
                label = theForceVAppShutdownEnabledLabel;
                value = vmSettings.isForcevAppShutdownEnabled() ?
                        theYesValue : theNoValue;

                Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }

            // The vCSA duration row needs vCenter Server on the target host and the node not to be
            // a VxRail vSAN host.
            if (!isVxRailvSanHost && services.getHostSystemUtils().isVCenterServerInstalledOnTargetHost()) {
                
                label = theVCSAShutdownDurationLabel;
                value = String.valueOf(vmSettings.getvCSAShutdownDuration());

                Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }

            label = theStartupWaitsForAllHostsOnlineLabel;
            value = vmSettings.isStartupWaitForAllHostsOnline() ? theYesValue : theNoValue;

            // This rowDiv is declared at block level and reused by every later row in the ESXi
            // block. The two earlier ones were scoped to their own if-blocks.
            Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            // vSAN rows are skipped on VxRail even when the cluster is vSAN.
            if (!isVxRail && services.getVsanUtils().isVsanCluster()) {
                
                
                // FTT and shut-down-all rows appear only in advanced shutdown mode. The FTT level
                // row also needs FTT to be enabled.
                if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
                    label = theFTTEnabledLabel;
                    value = vmSettings.isFttEnabled() ?  theYesValue : theNoValue;

                    rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                    container.add(rowDiv);

                    if (vmSettings.isFttEnabled()) {
                        label = theFTTLevelLabel;
                        value = String.valueOf(vmSettings.getFttLevel());

                        rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                        container.add(rowDiv);
                    }

                    label = theShutdownAllvSanVmsEnabledLabel;
                    value = vmSettings.isShutdownAllClusterVMsEnabled() ?  theYesValue : theNoValue;

                    rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                    container.add(rowDiv);
                }

                // Sync timeout, prepare duration and recovery duration are shown for every
                // non-VxRail vSAN cluster, whatever the shutdown mode.
                label = thevSanSyncTimeoutLabel;
                value = String.valueOf(vmSettings.getVsanSyncTimeout());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                label = thevSanClusterPrepareLabel;
                value = String.valueOf(vmSettings.getVsanPrepareDuration());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                label = thevSanClusterRecoveryLabel;
                value = String.valueOf(vmSettings.getVsanRecoveryDuration());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }

            // The maintenance-mode delay flag, and its timeout when the delay is on, are skipped
            // on VxRail vSAN hosts.
            if (!isVxRailvSanHost) {
                label = theHostMaintenanceModeDelayedLabel;
                value = vmSettings.isHostMaintenanceModeDelayed() ?  theYesValue : theNoValue;

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                if (vmSettings.isHostMaintenanceModeDelayed()) {
                    label = theHostMaintenanceModeDelayTimeoutLabel;
                    value = String.valueOf(vmSettings.getHostMaintenanceModeTimeout());

                    rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                    container.add(rowDiv);
                }
            }

            // Enabling retreat mode disables vCLS, so each label shows the opposite vCLS delay
            if (!isVxRail && services.getVirtualConfigurationManager().hasVCLSBeenDetectedOnCluster()) {
                label = enablingRetreatModeDelayLabel;
                value = String.valueOf(vmSettings.getDisableVClsDelay());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                label = disablingRetreatModeDelayLabel;
                value = String.valueOf(vmSettings.getEnableVClsDelay());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }
            // On a non-VxRail node the HA disable-mode row always appears, even when vCLS was not
            // detected.
            if (!isVxRail) {
                label = disableHALable;
                value = vmSettings.isDisableHAMode() ? theYesValue : theNoValue;

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }
            // The two HA delays appear only with disable mode on, disabling delay before enabling
            // delay.
            if (!isVxRail) {
                if (vmSettings.isDisableHAMode()) {

                    label = disablingHADelayLabel;
                    value = String.valueOf(vmSettings.getDisableHADelay());

                    rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                    container.add(rowDiv);

                    label = enablingHADelayLabel;
                    value = String.valueOf(vmSettings.getEnableHADelay());

                    rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                    container.add(rowDiv);
                }
            }
        }

        // AFS and replication rows are shared by both Nutanix flavours. The metro availability row
        // is limited to Nutanix ESXi.
        if (isNutanixAHV || isNutanixESXi) {
            label = theAfsShutdownEnableLabel;
            value = vmSettings.isAfsShutdownEnable() ?  theYesValue : theNoValue;

            Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            // Startup rows are nested inside shutdown enabled. Both durations use the generic
            // duration label, so only their position tells shutdown from startup.
            if (vmSettings.isAfsShutdownEnable()) {
                label = theDurationLabel;
                value = String.valueOf(vmSettings.getAfsShutdownDuration());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                label = theAfsStartupEnableLabel;
                value = vmSettings.isAfsStartupEnable() ?  theYesValue : theNoValue;

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);

                if (vmSettings.isAfsStartupEnable()) {
                    label = theDurationLabel;
                    value = String.valueOf(vmSettings.getAfsStartupDuration());

                    rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                    container.add(rowDiv);
                }
            }

            // The replication abort delay row is shown on every Nutanix node, whatever the AFS
            // settings are.
            label = theOngoingReplicationAbortDelayEnableLabel;
            value = vmSettings.isOngoingReplicationAbortDelayEnable() ?
                    theYesValue : theNoValue;

            rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            if (vmSettings.isOngoingReplicationAbortDelayEnable()) {
                label = theDurationLabel;
                value = String.valueOf(vmSettings.getOngoingReplicationAbortDelayDuration());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }

            if (isNutanixESXi) {
                label = theMetroAvailDisableLabel;
                value = vmSettings.isMetroAvailDisabled() ?
                            theYesValue : theNoValue;

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }
        }

        // HyperFlex shares the Nutanix cluster and CVM rows. The order is cluster shutdown,
        // cluster startup, CVM shutdown, then the CVM startup flag.
        if (isNutanixAHV || isNutanixESXi || isHyperflex) {
            label = theClusterShutdownDurationLabel;
            value = String.valueOf(vmSettings.getClusterShutdownDuration());

            Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            label = theClusterStartupDurationLabel;
            value = String.valueOf(vmSettings.getClusterStartupDuration());

            rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            label = theCvmShutdownDurationLabel;
            value = String.valueOf(vmSettings.getCvmShutdownDuration());

            rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            label = theCvmStartupEnableLabel;
            value = vmSettings.isCvmStartupEnable() ? theYesValue : theNoValue;

            rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            // The CVM startup duration appears only with CVM startup enabled and, like AFS, uses
            // the generic duration label.
            if (vmSettings.isCvmStartupEnable()) {
                label = theDurationLabel;
                value = String.valueOf(vmSettings.getCvmStartupDuration());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }
        }

        // SimpliVity rows: the OVC shutdown duration is always shown, and the startup duration
        // only when OVC startup is enabled.
        if (isSimplivity) {
            label = theOvcShutdownDurationLabel;
            value = String.valueOf(vmSettings.getOvcShutdownDuration());

            Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            label = theOvcStartupEnableLabel;
            value = vmSettings.isOvcStartupEnable() ? theYesValue : theNoValue;

            rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            if (vmSettings.isOvcStartupEnable()) {
                label = theDurationLabel;
                value = String.valueOf(vmSettings.getOvcStartupDuration());

                rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
                container.add(rowDiv);
            }
        }

        // On VxRail the shutdown delay and shutdown duration are shown every time, delay first.
        if (isVxRail) {
            label = vXRailShutdownDelayLabel;
            value = String.valueOf(vmSettings.getVxRailShutdownDelay());

            Division rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);

            label = vXRailShutdownDurationLabel;
            value = String.valueOf(vmSettings.getVxRailShutdownDuration());

            rowDiv = FormHelper.createLabelValueDiv(null, label, value, null);
            container.add(rowDiv);
        }

        // The wait dialog goes onto the page after all rows, not into the settings container.
        thePage.add(createWaitDialog());
    }

    /**
     * Runs the base class setup first, then fills every label field used by displayVMSettings.
     */
    @Override
    protected void setupLanguage(Locale locale) {
        super.setupLanguage(locale);

        // Labels always come from the VM settings confirm page bundle, even for SCVMM
        String i11nPrefix = "CfgWizard.VMSettingsConfirmPage";
        // True for Nutanix AHV or Hyper-V. It swaps the VM shutdown and startup keys to their
        // non-vApp variants.
        boolean isNutanielPrefix = false;


        if (services.getVirtualConfigurationManager().isNutanixAHV() ||
            services.getVirtualConfigurationManager().isHyperV()) {
            isNutanielPrefix = true;
        }
        
        // All lookups below use this one bundle for the requested locale.
        ResourceBundleWrapper res = Utils.getWebServerResourceBundle(locale);

        // Each key is the fixed prefix plus a suffix constant, e.g. prefix + ".YesValue".
        theDurationLabel = Utils.getResourceString(res, i11nPrefix + kDurationLabel);
        theStartupDurationLabel = Utils.getResourceString(res, i11nPrefix + kStartupDurationLabel);
        theShutdownDurationLabel = Utils.getResourceString(res, i11nPrefix + kShutdownDurationLabel);
        theYesValue = Utils.getResourceString(res, i11nPrefix + kYesValue);
        theNoValue = Utils.getResourceString(res, i11nPrefix + kNoValue);
        theHVStopClusterLabel = Utils.getResourceString(res, i11nPrefix + kHVStopClusterLabel);
        theVMMigrationLabel = Utils.getResourceString(res, i11nPrefix + kVMMigrationLabel);
        theVMMigrationTargetEnabledLabel = Utils.getResourceString(res, i11nPrefix + kVMMigrationTargetEnabledLabel);
        theVMMigrationTargetHostLabel = Utils.getResourceString(res, i11nPrefix + kVMMigrationTargetHostLabel);
        // On AHV or Hyper-V this resolves prefix + ".VMShutdownEnabledLabel", and elsewhere prefix
        // + ".VMVappShutdownEnabledLabel". The startup label below is chosen the same way.
        theVMShutdownEnabledLabel =
            Utils.getResourceString(res, i11nPrefix + (isNutanielPrefix ? kHyperVVMShutdownLabel :
                                                                          kVMVappShutdownEnabledLabel));
        theVMStartupEnabledLabel =
            Utils.getResourceString(res, i11nPrefix + (isNutanielPrefix ? kVMStartupEnabledLabel :
                                                                          kVMVappStartupEnabledLabel));
        theForceVAppShutdownEnabledLabel =
                Utils.getResourceString(res, i11nPrefix + kForceVAppShutdownEnabledLabel);
        theVCSAShutdownDurationLabel = Utils.getResourceString(res, i11nPrefix + kVCSAShutdownDurationLabel);
        theStartupWaitsForAllHostsOnlineLabel =
            Utils.getResourceString(res, i11nPrefix + kStartupWaitsForAllHostsOnlineLabel);
        theHostMaintenanceEnabledLabel = Utils.getResourceString(res, i11nPrefix + kHostMaintenanceMode);
        theHostMaintenanceDurationLabel = Utils.getResourceString(res, i11nPrefix + kHostMaintenanceModeDuration);
        theHostShutdownEnabledLabel = Utils.getResourceString(res, i11nPrefix + kHostShutdownEnabled);
        theHostShutdownDurationLabel = Utils.getResourceString(res, i11nPrefix + kHostShutdownDuration);
        theEnabledLabel = Utils.getResourceString(res, i11nPrefix + kEnabled);
        theDisabledLabel = Utils.getResourceString(res, i11nPrefix + kDisabled);
        theCvmShutdownDurationLabel = Utils.getResourceString(res, i11nPrefix + kCvmShutdownDurationLabel);
        theClusterShutdownDurationLabel =
                Utils.getResourceString(res, i11nPrefix + kClusterShutdownDurationLabel);
        theClusterStartupDurationLabel = Utils.getResourceString(res, i11nPrefix + kClusterStartupDurationLabel);
        theCvmStartupEnableLabel = Utils.getResourceString(res, i11nPrefix + kCvmStartupEnableLabel);
        theAfsShutdownEnableLabel = Utils.getResourceString(res, i11nPrefix + kAfsShutdownEnableLabel);
        theAfsStartupEnableLabel = Utils.getResourceString(res, i11nPrefix + kAfsStartupEnableLabel);
        theOngoingReplicationAbortDelayEnableLabel =
                Utils.getResourceString(res, i11nPrefix + kOngoingReplicationAbortDelayEnableLabel);
        theMetroAvailDisableLabel = Utils.getResourceString(res, i11nPrefix + kMetroAvailDisableLabel);
        theVmShutdownDurationLabel =
                Utils.getResourceString(res, i11nPrefix + kVmShutdownDurationLabel);

        theFTTEnabledLabel =
                Utils.getResourceString(res, i11nPrefix + kEnableFTTLabel);
        theFTTLevelLabel =
                Utils.getResourceString(res, i11nPrefix + kFTTLevelLabel);
        theShutdownAllvSanVmsEnabledLabel =
                Utils.getResourceString(res, i11nPrefix + kShutdownAllClusterVMsLabel);
        thevSanSyncTimeoutLabel =
                Utils.getResourceString(res, i11nPrefix + kVsanSyncTimeoutLabel);
        thevSanClusterPrepareLabel =
                Utils.getResourceString(res, i11nPrefix + VSAN_CLUSTER_PREPARE_LABEL);
        thevSanClusterRecoveryLabel =
                Utils.getResourceString(res, i11nPrefix + VSAN_CLUSTER_RECOVERY_LABEL);

        theHostMaintenanceModeDelayedLabel =
                Utils.getResourceString(res, i11nPrefix + kHostMaintModeDelayEnabledLabel);
        theHostMaintenanceModeDelayTimeoutLabel =
                Utils.getResourceString(res, i11nPrefix + kHostMaintModeTimeoutLabel);

        // These five use the complete "VMSettings." keys with no page prefix.
        enablingRetreatModeDelayLabel = Utils.getResourceString(res, kEnablingRetreatModeDuration);
        disablingRetreatModeDelayLabel = Utils.getResourceString(res, kDisablingRetreatModeDuration);
        disableHALable = Utils.getResourceString(res, HA_CHECKBOX);
        disablingHADelayLabel = Utils.getResourceString(res, DISABLE_HA_DURATION);
        enablingHADelayLabel = Utils.getResourceString(res, ENABLE_HA_DURATION);

        theOvcShutdownDurationLabel =
                Utils.getResourceString(res, i11nPrefix + OVC_SHUTDOWN_DURATION_LABEL);
        theOvcStartupEnableLabel =
                Utils.getResourceString(res, i11nPrefix + OVC_STARTUP_ENABLE_LABEL);

        vXRailShutdownDelayLabel =
                Utils.getResourceString(res, i11nPrefix + VXRAIL_SHUTDOWN_DELAY_LABEL);
        vXRailShutdownDurationLabel =
                Utils.getResourceString(res, i11nPrefix + VXRAIL_SHUTDOWN_DURATION_LABEL);
    }

    
}
