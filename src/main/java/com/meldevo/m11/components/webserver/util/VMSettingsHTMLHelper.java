/*
 * Builds the HTML form for the VM shutdown, startup and migration settings page out of element
 * objects, choosing which sections appear from platform flags captured once at construction. The
 * constructor loads the localized labels into resMap and caches the hypervisor flags from the
 * ServiceManager. createVMSettingsHTML adds an error box and a main division, hands the main
 * division to displayVMSettingsSection, which calls the per-feature display methods in a fixed
 * order, and then appends hidden marker elements and a block of validation messages.
 * createVMSettingsWaitHTML emits a waiting dialog with a hidden data span, and
 * createSCVMMVMSettings builds a separate host-maintenance and host-shutdown form that also writes
 * a session attribute. Most fields post under one of the public PARAM_ names and take their
 * starting value from the matching VMSettings getter.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Heading;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All per-instance state is filled once in the constructor: resMap with localized text and the
 * boolean platform flags. Nothing outside the constructor writes them, so an instance renders
 * every page in the constructor's locale and reflects the platform as detected at that moment. If
 * the detected configuration changes, a new instance is needed to see it.
 */
public class VMSettingsHTMLHelper {
    private static final int SIX_CHAR_LENGTH_VALIDATOR = 6;
    private static final Logger logger = LogManager.getLogger(VMSettingsHTMLHelper.class);

    /**
     * Resource-bundle keys. Each constant serves twice: as the bundle key fetched in
     * getVMSettingsResourceStrings and as the resMap key looked up while rendering. A key that a
     * display method looks up but the loader never puts makes resMap.get return null, so a new
     * label needs an entry in both places.
     */
    private static final String kVMSettingsError = "Shutdown.ErrorText";
    private static final String kApplyGlobalVMSettings = "Shutdown.ApplyGlobalVMSettings";
    
    /**
     * Texts for displayClusterStopSection. That section appears when the caller passes
     * showClusterStop on a page that also reaches the startup section.
     */
    private static final String kHVStopClusterHeader = "VMSettings.HVStopClusterHeader";
    private static final String kHVStopClusterEnabledLabel = "VMSettings.HVStopClusterEnabledLabel";
    private static final String kHVStopClusterNote = "VMSettings.HVStopClusterNote";
    private static final String kTimeoutForHVStopClusterNote = "VMSettings.TimeoutForHVStopClusterNote";
    
    /**
     * Texts for displayVMMigrationSection. The target tooltip is attached only on the non-isHyperV
     * path; the isHyperV path passes null in its place.
     */
    private static final String kVMMigrationHeader = "VMSettings.VMMigrationHeader";
    private static final String kVMMigrationEnabledLabel = "VMSettings.VMMigrationEnabledLabel";
    private static final String kVMMigrationTargetEnabledLabel = "VMSettings.VMMigrationTargetEnabledLabel";
    private static final String kVMMigrationTargetEnabledTooltip = "VMSettings.VMMigrationTargetEnabledTooltip";
    
    /**
     * Header and checkbox labels for displayVMStartupSection. The plain VM variants are used when
     * isNutanixAHV or isHyperV holds, and the Vapp variants are used otherwise.
     * kVMShutdownEnabledLabel labels the single shutdown checkbox shown for isHyperV.
     */
    private static final String kVMStartupHeader = "VMSettings.VMStartupHeader";
    private static final String kVMVappStartupHeader = "VMSettings.VMVappStartupHeader";
    private static final String kVMShutdownEnabledLabel = "VMSettings.VMShutdownEnabledLabel";
    private static final String kVMVappStartupEnabledLabel = "VMSettings.VMVappStartupEnabledLabel";
    private static final String kVMStartupEnabledLabel = "VMSettings.VMStartupEnabledLabel";

    /**
     * kVMVAppShutdownEnabledLabel and kForceVAppShutdownEnabledLabel label the two shutdown
     * checkboxes that appear only when neither isNutanixAHV nor isHyperV holds.
     */
    private static final String kVAppStartupHeader = "VMSettings.VAppStartupHeader"; 
    private static final String kVMVAppShutdownEnabledLabel = "VMSettings.VMVAppShutdownEnabledLabel";
    private static final String kForceVAppShutdownEnabledLabel = "VMSettings.ForceVAppShutdownEnabledLabel";
    private static final String kVAppStartupEnabledLabel = "VMSettings.VAppStartupEnabledLabel";
    
    
    /**
     * VCSA texts are rendered by displayVCSASection. The startup-waits pair is used only by
     * createVMSettingsHTML for isESXi hosts on global or wizard pages.
     */
    private static final String kVCSAHeader = "VMSettings.VCSAHeader";
    private static final String kVCSAShutdownDurationLabel = "VMSettings.VCSAShutdownDurationLabel";
    private static final String kStartupWaitsForAllHostsOnlineLabel = "VMSettings.StartupWaitsForAllHostsOnlineLabel";
    
    /**
     * Shared duration labels. kShutdownDurationLabel and kStartupDurationLabel title most duration
     * inputs, and kDurationLabel titles the migration and replication delay fields.
     * kSecondsUnitLabel is the unit text placed beside the seconds inputs.
     */
    private static final String kDurationLabel = "VMSettings.DurationLabel";
    private static final String kShutdownDurationLabel = "VMSettings.ShutdownDurationLabel";
    private static final String kStartupDurationLabel = "VMSettings.StartupDurationLabel";
    private static final String kSecondsUnitLabel = "VMSettings.SecondsUnitLabel";
    
    /**
     * Validation messages that are not part of any field. createShutdownSettingsResourceStrings
     * copies them into spans with fixed ids at the end of each form.
     */
    private static final String kRangeValidation = "PCNS.RangeValidation";
    private static final String kDigitsValidation = "PCNS.DigitsValidation";
    private static final String kRequiredField = "PCNS.RequiredField";
    
    /**
     * Notes for the migration checkbox and for the migration duration input. The duration note is
     * used only when prioritization is off, because the read-only total carries no note.
     */
    private static final String kGuestVMMigrationNote = "VMSettings.GuestVMMigrationNote";
    private static final String kTimeoutForGuestVMMigrationNote = "VMSettings.TimeoutForGuestVMMigrationNote";
    
    /**
     * Notes for the startup section. Each of the shutdown-duration, startup and startup-duration
     * notes has a Uvm counterpart that is chosen instead for isNutanixAHV or isHyperV. The
     * shutdown checkbox note is the same text for every platform.
     */
    private static final String kTimeoutForGuestVMShutdownNote = "VMSettings.TimeoutForGuestVMShutdownNote";
    private static final String kGuestVMShutdownNote = "VMSettings.GuestVMShutdownNote";
    private static final String kGuestVMStartupNote = "VMSettings.GuestVMStartupNote";
    private static final String kTimeoutForGuestVMStartupNote = "VMSettings.TimeoutForGuestVMStartupNote";
    
    private static final String kVCenterPluginNote = "VMSettings.VCenterPluginNote";
    private static final String kVAppShutdownNote = "VMSettings.VAppShutdownNote";
    private static final String kForceVAppShutdownNote = "VMSettings.ForceVAppShutdownNote";
    private static final String kTimeoutForVAppShutdownNote = "VMSettings.TimeoutForVAppShutdownNote";
    private static final String kVAppStartupNote = "VMSettings.VAppStartupNote";
    private static final String kTimeoutForVAppStartupNote = "VMSettings.TimeoutForVAppStartupNote";
    private static final String kTimeoutForVCSAShutdownNote = "VMSettings.TimeoutForVCSAShutdownNote";
    
    /**
     * The apply-global note explains the apply-to-all checkbox in createVMSettingsHTML.
     * createSCVMMVMSettings reuses the checkbox label itself as its note.
     */
    private static final String kApplyGlobalSettingsNote = "Shutdown.ApplyGlobalSettingsNote";
    private static final String kVSpherePluginHeader = "VMSettings.VCenterPluginHeader";
    private static final String kVSpherePluginLabel = "Configure.VCenterPluginLabel";
    private static final String kVSphereWebPluginLabel = "VMSettings.VCenterWebPluginLabel";
    private static final String kVCenterWebPluginNote = "VMSettings.VCenterWebPluginNote";
    private static final String kStartupWaitsForAllHostsOnlineNote = "VMSettings.StartupWaitsForAllHostsOnlineNote";
    
    /**
     * Host maintenance and host shutdown texts used only by createSCVMMVMSettings. Each enable
     * label is passed a second time as that checkbox's note.
     */
    private static final String kEnableHostMaintenance = "VMSettings.EnableHostMaintenance";
    private static final String kHostMaintenanceDuration = "CfgWizard.VMSettingsConfirmPage.HostMaintenanceModeDuration";
    private static final String kHostMaintenanceDurationNote = "CfgWizard.VMSettingsConfirmPage.HostMaintenanceModeDurationNote";
    
    private static final String kDelayHostMaintenanceMode = "VMSettings.DelayHostMaintenanceMode";
    private static final String kSkipHostMaintenanceMode = "VMSettings.SkipHostMaintenanceMode";
    
    
    /**
     * Host shutdown texts are rendered only when createSCVMMVMSettings decides to show the host
     * shutdown option.
     */
    private static final String kEnableHostShutdown = "VMSettings.EnableHostShutdown";
    private static final String kHostShutdownDuration = "CfgWizard.VMSettingsConfirmPage.HostShutdownDuration";
    private static final String kHostShutdownDurationNote = "CfgWizard.VMSettingsConfirmPage.HostShutdownDurationNote";
    
    /**
     * kRemoveButton labels the delete button under the isHyperV host trees. kCheckingCluster and
     * kCheckingSCVMM are the two wait messages that createVMSettingsWaitHTML chooses between.
     */
    private static final String kRemoveButton = "InventoryHostMapping.RemoveButton";
    private static final String kCheckingCluster = "VMSettings.CheckingCluster";
    private static final String kMultipleSelection = "InventoryHostMapping.MultipleSelection";
    private static final String kCheckingSCVMM = "CfgWizard.HyperVServerDetails.AttemptHyperVConnection";
    private static final String kVMMigrateDDFWarning = "VMSettings.VMMigrateDDFWarning";

    /**
     * Heading of displayHostMaintenanceModeSection, which renders for managed isESXi hosts unless
     * isVxRailWithOnlyClusterHosts holds.
     */
    private static final String kHostMaintModeHeader = "VMSettings.HostMaintModeDelayHeader";

    /**
     * Retreat mode texts feed displayRetreatModeSection, which is shown only when
     * hasVCLSBeenDetectedOnCluster reports true.
     */
    private static final String kRetreatModeHeader = "VMSettings.RetreatMode";

    private static final String kDisablingRetreatModeDuration = "VMSettings.DisablingRetreatModeDuration";
    private static final String kEnablingRetreatModeDuration = "VMSettings.EnablingRetreatModeDuration";

    private static final String kEnableRetreatModeDurationNote = "VMSettings.EnableRetreatModeDurationNote";
    private static final String kDisableRetreatModeDurationNote = "VMSettings.DisableRetreatModeDurationNote";

    /**
     * HA texts feed displayHASection. It is shown for every managed isESXi host that is not
     * isVxRail.
     */
    private static final String kDisableHADuration = "VMSettings.DisablingHADuration";
    private static final String kDisableHADurationNote = "VMSettings.DisablingHADurationNote";

    private static final String kHAHeader = "VMSettings.HA";
    private static final String kHACheckbox = "VMSettings.HACheckbox";
    private static final String kHANote = "VMSettings.HANote";

    private static final String kEnableHADuration = "VMSettings.EnablingHADuration";
    private static final String kEnableHADurationNote = "VMSettings.EnablingHADurationNote";
    
    /**
     * Texts for displayVSANFTTSettings. The FTT enable, level and shutdown-all-VMs entries appear
     * only in advanced shutdown mode on global or wizard pages. The sync timeout, preparation and
     * recovery entries appear whenever the section does.
     */
    private static final String kVsanHeader = "VMSettings.VSANFTTHeader";
    private static final String kDelayHostMaintModeEnabledLabel = "VMSettings.HostMaintModeDelayEnabledLabel";
    private static final String kSkipHostMaintModeEnabledLabel = "VMSettings.SkipHostMaintModeEnabledLabel";
    private static final String kTimeoutForHostMaintMode = "VMSettings.HostMaintModeTimeoutLabel";
    private static final String kEnableFTTLabel = "VMSettings.EnableFTTLabel";
    private static final String kEnableFTTTooltip = "VMSettings.EnableFTTTooltip";
    private static final String kFTTLevelLabel = "VMSettings.FTTLevelLabel";
    private static final String kShutdownAllClusterVMsLabel = "VMSettings.ShutdownAllClusterVMsLabel";
    private static final String kShutdownAllClusterVMsTooltip = "VMSettings.ShutdownAllClusterVMsTooltip";
    private static final String kVsanSyncTimeoutLabel = "VMSettings.VsanSyncTimeoutLabel";
    private static final String kVsanSyncTimeoutTooltip = "VMSettings.VsanSyncTimeoutTooltip";
    private static final String VSAN_CLUSTER_PREPARE_LABEL = "VMSettings.VsanClusterPrepareLabel";
    private static final String VSAN_CLUSTER_PREPARE_TOOLTIP = "VMSettings.VsanClusterPrepareTooltip";
    private static final String VSAN_CLUSTER_RECOVERY_LABEL = "VMSettings.VsanClusterRecoveryLabel";
    private static final String VSAN_CLUSTER_RECOVERY_TOOLTIP = "VMSettings.VsanClusterRecoveryTooltip";
    private static final String kFTTLevelTooltip = "VMSettings.FTTLevelTooltip";
    /**
     * Warning shown with the fixed id delayHostMaintModeDisabledWarning at the top of the host
     * maintenance section.
     */
    private static final String kVMSettingsWarn = "VMSettings.HostMainteananceModeDisabledWarning";
    
    /**
     * Texts for the CVM, AFS, protection-domain and cluster sections. Only the Nutanix and
     * isHyperflex branches of displayVMSettingsSection reach these sections.
     * kVmShutdownDurationLabel is also used as the shutdown duration label for isNutanixAHV and
     * isHyperV in the startup section.
     */
    private static final String kVmShutdownDurationLabel = "VMSettings.VmShutdownDurationLabel";
    private static final String kCvmShutdownHeader = "VMSettings.CvmShutdownHeader";
    private static final String kCvmStartupEnableLabel = "VMSettings.CvmStartupEnableLabel";
    private static final String kAfsShutdownHeader = "VMSettings.AfsShutdownHeader";
    private static final String kAfsShutdownEnableLabel = "VMSettings.AfsShutdownEnableLabel";
    private static final String kAfsStartupEnableLabel = "VMSettings.AfsStartupEnableLabel";
    private static final String kProtectionDomainHeader = "VMSettings.ProtectionDomainHeader";    
    private static final String kOngoingReplicationAbortDelayLabel = "VMSettings.OngoingReplicationAbortDelayEnable";
    private static final String kClusterShutdownHeader = "VMSettings.ClusterShutdownHeader";
    
    /**
     * Uvm notes replace the generic startup-section notes when isNutanixAHV or isHyperV holds. The
     * remaining notes each belong to one field of the CVM, AFS, replication, metro availability or
     * cluster sections.
     */
    private static final String kUvmShutdownDurationNote = "VMSettings.UvmShutdownDurationNote";
    private static final String kUvmStartupEnableNote = "VMSettings.UvmStartupEnableNote";
    private static final String kUvmStartupDurationNote = "VMSettings.UvmStartupDurationNote";
    private static final String kCvmShutdownDurationNote = "VMSettings.CvmShutdownDurationNote";
    private static final String kCvmStartupDurationNote = "VMSettings.CvmStartupDurationNote";
    private static final String kCvmStartupEnableNote = "VMSettings.CvmStartupEnableNote";
    private static final String kAfsShutdownEnableNote = "VMSettings.AfsShutdownEnableNote";
    private static final String kAfsShutdownDurationNote = "VMSettings.AfsShutdownDurationNote";
    private static final String kAfsStartupEnableNote = "VMSettings.AfsStartupEnableNote";
    private static final String kAfsStartupDurationNote = "VMSettings.AfsStartupDurationNote";
    private static final String kOngoingReplicationDelayEnableNote = "VMSettings.OngoingReplicationDelayEnableNote";
    private static final String kOngoingReplicationDelayDurationNote = "VMSettings.OngoingReplicationDelayDurationNote";
    private static final String kMetroAvailDisableLabel = "VMSettings.MetroAvailDisableLabel";
    private static final String kMetroAvailDisableNote = "VMSettings.MetroAvailDisableNote";
    private static final String kClusterShutdownDurationNote = "VMSettings.ClusterShutdownDurationNote";
    private static final String kClusterStartupDurationNote = "VMSettings.ClusterStartupDurationNote";
    /**
     * A single warning text shared by the AFS and protection-domain sections, each time under a
     * different division id.
     */
    private static final String kNutanixSettingsWarning = "VMSettings.NutanixSettingsWarning";
    
    /**
     * Warning placed at the top of the host maintenance section with the id
     * enableSkipMaintModeWarning. The VxRail labels and tooltips serve only displayVxRailSection.
     */
    private static final String ENABLE_SKIP_MAINTENANCE_MODE_WARNING = "TargetHostSelection.PCNSRunningOnVsanHostWarning";
    private static final String VXRAIL_HEADER = "VMSettings.VxRailHeader";
    private static final String SHUTDOWN_DELAY_LABEL = "CfgWizard.VxRailClusterDetails.ShutdownDelay";
    private static final String SHUTDOWN_DELAY_TOOLTIP = "CfgWizard.VxRailClusterDetails.ShutdownDelay.Tooltip";
    private static final String SHUTDOWN_DURATION_LABEL = "CfgWizard.VxRailClusterDetails.ShutdownDuration";
    private static final String SHUTDOWN_DURATION_TOOLTIP = "CfgWizard.VxRailClusterDetails.ShutdownDuration.Tooltip";

    /**
     * Texts for displayOvcShutdownSection. The header text is the only one not shared with another
     * section.
     */
    private static final String KOVCSHUTDOWNHEADER = "VMSettings.OvcShutdownHeader";
    private static final String KOVCSTARTUPENABLELABEL = "VMSettings.OvcStartupEnableLabel";
    private static final String KOVCSHUTDOWNDURATIONNOTE = "VMSettings.OvcShutdownDurationNote";
    private static final String KOVCSTARTUPDURATIONNOTE = "VMSettings.OvcStartupDurationNote";
    private static final String KOVCSTARTUPENABLENOTE = "VMSettings.OvcStartupEnableNote";
    
    
    /** Map to keep track of resource strings. */
    private Map<String, String> resMap = new HashMap<String, String>();
    
    /**
     * Platform flags copied from the virtual configuration manager in the constructor. More than
     * one can be true at once, for example isManaged with isESXi, so displayVMSettingsSection and
     * the help-id methods test combinations of flags and their order of checks decides precedence.
     */
    private boolean isManaged;
    private boolean isESXi;
    private boolean isHyperV;
    private boolean isVxRail;
    /**
     * Computed only when isVxRail is true; otherwise it keeps the default false. When true it
     * hides the host maintenance and VCSA sections and adds the isVxRailStandard marker.
     */
    private boolean isVxRailWithOnlyClusterHosts;
    private boolean isNutanixAHV;
    private boolean isNutanixESXi;
    private boolean isSimplivity;
    private boolean isHyperflex;
    /**
     * isAdvanced gates the apply-to-all checkbox in createVMSettingsHTML. isPrioritizationEnabled
     * switches every VM shutdown, startup and migration duration between an editable input and the
     * read-only total from createReadOnlyDurationDiv.
     */
    private boolean isAdvanced;
    private boolean isPrioritizationEnabled;

    
    
    
    /**
     * Source of all configuration and utility lookups. Some display methods query it again at
     * render time instead of using the cached flags: displayVSANFTTSettings reads advanced
     * shutdown mode again, and displayVMMigrationSection asks again for isHyperV.
     */
    private ServiceManager services;
    

    /**
     * Instantiates a new vM settings HTML helper.
     *
     * @param locale the locale
     * @param sm the service manager
     */
    public VMSettingsHTMLHelper(Locale locale, @NonNull ServiceManager sm) {
        // Stored first because every flag below is read through it. Lombok's NonNull adds a check
        // that throws NullPointerException for a null sm, so the instance never holds a null
        // service manager.
        this.services = sm;
        // Loads the localized strings before any rendering method can run, because those methods
        // read their text only from resMap. The locale given here fixes the language for the whole
        // life of the instance.
        getVMSettingsResourceStrings(locale);
        
    	// Each flag calls getVirtualConfigurationManager afresh and stores that single answer.
    	// Later checks in this class mostly use these copies, so a flag that changes afterwards is
    	// not seen through them.
    	isManaged = services.getVirtualConfigurationManager().isManagedHost();
    	isESXi = services.getVirtualConfigurationManager().isESXi();
    	isHyperV = services.getVirtualConfigurationManager().isHyperV();
    	isNutanixAHV = services.getVirtualConfigurationManager().isNutanixAHV();
    	isNutanixESXi = services.getVirtualConfigurationManager().isNutanixESXi();
    	isSimplivity = services.getVirtualConfigurationManager().isSimplivity();
    	isHyperflex = services.getVirtualConfigurationManager().isHyperflex();
        isVxRail = services.getVirtualConfigurationManager().isVxRail();
        // hasNonClusterHosts is consulted only when isVxRail is true. For example, with isVxRail
        // true and no non-cluster hosts, isVxRailWithOnlyClusterHosts becomes true.
        if (isVxRail) {
           isVxRailWithOnlyClusterHosts = !services.getVxRailUtils().hasNonClusterHosts(); 
        }
        // Both values are read once here. isAdvanced is later tested only in createVMSettingsHTML,
        // while displayVSANFTTSettings and createSCVMMVMSettings ask the advanced setup helper
        // again.
        isAdvanced = services.getAdvancedSetupHelper().isAdvancedShutdownMode();
        isPrioritizationEnabled = services.getVMPrioritizationUtils().isVMPrioritizationEnabled();
    }

    /**
     * Loads the resource string for the key into the resource map.
     *
     * @param wrb the resource bundle
     * @param key the key
     */
    private void resMapput(ResourceBundleWrapper wrb, String key) {
    	// Fetches the text for key with Utils.getResourceString and stores it under the same key.
    	// Storing a key that is already present replaces its earlier text.
    	resMap.put(key, Utils.getResourceString(wrb, key));
	}
    
    /**
     * Gets the VM settings resource strings.
     *
     * @param locale the locale
     */
    private void getVMSettingsResourceStrings(Locale locale) {

        // One bundle lookup serves every key loaded below. Each entry maps a key to its own text,
        // so the order of the puts does not matter, and a key put twice keeps its last value.
        ResourceBundleWrapper wrb = Utils.getWebServerResourceBundle(locale);

        // The puts from here on repeat what resMapput does, written out inline. They are grouped
        // roughly by the section that renders them.
        resMap.put(kVMSettingsError, Utils.getResourceString(wrb, kVMSettingsError));
        resMap.put(kApplyGlobalVMSettings, Utils.getResourceString(wrb, kApplyGlobalVMSettings));
        
        resMapput(wrb, kHVStopClusterHeader);
        resMapput(wrb, kHVStopClusterEnabledLabel);
        resMapput(wrb, kHVStopClusterNote);
        resMapput(wrb, kTimeoutForHVStopClusterNote);            

        resMap.put(kVMMigrationHeader, Utils.getResourceString(wrb, kVMMigrationHeader));
        resMap.put(kVMMigrationEnabledLabel, Utils.getResourceString(wrb, kVMMigrationEnabledLabel));
        resMap.put(kVMMigrationTargetEnabledLabel, Utils.getResourceString(wrb, kVMMigrationTargetEnabledLabel));
        resMap.put(kVMMigrationTargetEnabledTooltip, Utils.getResourceString(wrb, kVMMigrationTargetEnabledTooltip));
        
        resMap.put(kVMStartupHeader, Utils.getResourceString(wrb, kVMStartupHeader));
        resMap.put(kVMVappStartupHeader, Utils.getResourceString(wrb, kVMVappStartupHeader));
        resMap.put(kVMShutdownEnabledLabel, Utils.getResourceString(wrb, kVMShutdownEnabledLabel));        
        resMap.put(kVMVappStartupEnabledLabel, Utils.getResourceString(wrb, kVMVappStartupEnabledLabel));
        resMap.put(kVMStartupEnabledLabel, Utils.getResourceString(wrb, kVMStartupEnabledLabel));
        
        resMap.put(kVAppStartupHeader, Utils.getResourceString(wrb, kVAppStartupHeader));
        resMap.put(kVMVAppShutdownEnabledLabel, Utils.getResourceString(wrb, kVMVAppShutdownEnabledLabel));
        resMap.put(kForceVAppShutdownEnabledLabel, Utils.getResourceString(wrb, kForceVAppShutdownEnabledLabel));
        resMap.put(kVAppStartupEnabledLabel, Utils.getResourceString(wrb, kVAppStartupEnabledLabel));
        
        
        resMap.put(kVCSAHeader, Utils.getResourceString(wrb, kVCSAHeader));
        resMap.put(kVCSAShutdownDurationLabel, Utils.getResourceString(wrb, kVCSAShutdownDurationLabel));
        resMap.put(kShutdownDurationLabel, Utils.getResourceString(wrb, kShutdownDurationLabel));
        resMap.put(kStartupDurationLabel, Utils.getResourceString(wrb, kStartupDurationLabel));
        
        resMap.put(kSecondsUnitLabel, Utils.getResourceString(wrb, kSecondsUnitLabel));
        resMap.put(kRangeValidation, Utils.getResourceString(wrb, kRangeValidation));
        resMap.put(kRequiredField, Utils.getResourceString(wrb, kRequiredField));
        
        resMap.put(kGuestVMMigrationNote, Utils.getResourceString(wrb, kGuestVMMigrationNote));
        resMap.put(kTimeoutForGuestVMMigrationNote, Utils.getResourceString(wrb, kTimeoutForGuestVMMigrationNote));
        resMap.put(kTimeoutForGuestVMShutdownNote, Utils.getResourceString(wrb, kTimeoutForGuestVMShutdownNote));
        resMap.put(kGuestVMShutdownNote, Utils.getResourceString(wrb, kGuestVMShutdownNote));
        
        resMap.put(kGuestVMStartupNote, Utils.getResourceString(wrb, kGuestVMStartupNote));
        resMap.put(kTimeoutForGuestVMStartupNote, Utils.getResourceString(wrb, kTimeoutForGuestVMStartupNote));

        resMap.put(kVCenterPluginNote, Utils.getResourceString(wrb, kVCenterPluginNote));
        resMap.put(kVCenterWebPluginNote, Utils.getResourceString(wrb, kVCenterWebPluginNote));
        
        resMap.put(kVAppShutdownNote, Utils.getResourceString(wrb, kVAppShutdownNote));
        resMap.put(kForceVAppShutdownNote, Utils.getResourceString(wrb, kForceVAppShutdownNote));
        resMap.put(kTimeoutForVAppShutdownNote, Utils.getResourceString(wrb, kTimeoutForVAppShutdownNote));
        
        resMap.put(kVAppStartupNote, Utils.getResourceString(wrb, kVAppStartupNote));
        resMap.put(kTimeoutForVAppStartupNote, Utils.getResourceString(wrb, kTimeoutForVAppStartupNote));
        resMap.put(kTimeoutForVCSAShutdownNote, Utils.getResourceString(wrb, kTimeoutForVCSAShutdownNote));
        resMap.put(kApplyGlobalSettingsNote, Utils.getResourceString(wrb, kApplyGlobalSettingsNote));

        resMap.put(kVSpherePluginLabel, Utils.getResourceString(wrb, kVSpherePluginLabel));
        resMap.put(kVSphereWebPluginLabel, Utils.getResourceString(wrb, kVSphereWebPluginLabel));
        resMap.put(kVSpherePluginHeader, Utils.getResourceString(wrb, kVSpherePluginHeader));
        
        resMap.put(kStartupWaitsForAllHostsOnlineLabel, Utils.getResourceString(wrb, kStartupWaitsForAllHostsOnlineLabel));
        resMap.put(kStartupWaitsForAllHostsOnlineNote, Utils.getResourceString(wrb, kStartupWaitsForAllHostsOnlineNote));
        

        // Host maintenance and host shutdown entries for createSCVMMVMSettings. Both the label
        // keys and the note keys are loaded, because that method uses each of them.
        resMap.put(kEnableHostMaintenance, Utils.getResourceString(wrb, kEnableHostMaintenance));
        resMap.put(kHostMaintenanceDuration, Utils.getResourceString(wrb, kHostMaintenanceDuration));
        resMap.put(kHostMaintenanceDurationNote, Utils.getResourceString(wrb, kHostMaintenanceDurationNote));
        
        resMap.put(kEnableHostShutdown, Utils.getResourceString(wrb, kEnableHostShutdown));
        resMap.put(kHostShutdownDuration, Utils.getResourceString(wrb, kHostShutdownDuration));
        resMap.put(kHostShutdownDurationNote, Utils.getResourceString(wrb, kHostShutdownDurationNote));
        
        // Entries needed by the migration host trees, the wait dialog and the validation span
        // block are loaded here together.
        resMap.put(kRemoveButton, Utils.getResourceString(wrb, kRemoveButton));
        resMap.put(kDigitsValidation, Utils.getResourceString(wrb, kDigitsValidation));
        resMap.put(kCheckingCluster, Utils.getResourceString(wrb, kCheckingCluster));
        resMap.put(kMultipleSelection, Utils.getResourceString(wrb, kMultipleSelection));
        resMap.put(kCheckingSCVMM, Utils.getResourceString(wrb, kCheckingSCVMM));
        resMap.put(kVMMigrateDDFWarning, Utils.getResourceString(wrb, kVMMigrateDDFWarning));
        resMap.put(kHostMaintModeHeader, Utils.getResourceString(wrb, kHostMaintModeHeader));
        resMap.put(kRetreatModeHeader, Utils.getResourceString(wrb, kRetreatModeHeader));
        resMap.put(kDisablingRetreatModeDuration, Utils.getResourceString(wrb, kDisablingRetreatModeDuration));
        resMap.put(kEnablingRetreatModeDuration, Utils.getResourceString(wrb, kEnablingRetreatModeDuration));
        resMap.put(kEnableRetreatModeDurationNote, Utils.getResourceString(wrb, kEnableRetreatModeDurationNote));
        resMap.put(kDisableRetreatModeDurationNote, Utils.getResourceString(wrb, kDisableRetreatModeDurationNote));

        resMap.put(kDisableHADuration, Utils.getResourceString(wrb, kDisableHADuration));
        resMap.put(kDisableHADurationNote, Utils.getResourceString(wrb, kDisableHADurationNote));

        resMap.put(kHAHeader, Utils.getResourceString(wrb, kHAHeader));
        resMap.put(kHACheckbox, Utils.getResourceString(wrb, kHACheckbox));
        resMap.put(kHANote, Utils.getResourceString(wrb, kHANote));

        resMap.put(kEnableHADuration, Utils.getResourceString(wrb, kEnableHADuration));
        resMap.put(kEnableHADurationNote, Utils.getResourceString(wrb, kEnableHADurationNote));
        
        
        // VSAN FTT and host maintenance delay entries. The tooltips are loaded alongside their
        // labels because each text input passes both.
        resMap.put(kSkipHostMaintModeEnabledLabel, Utils.getResourceString(wrb, kSkipHostMaintModeEnabledLabel));
        resMap.put(kDelayHostMaintModeEnabledLabel, Utils.getResourceString(wrb, kDelayHostMaintModeEnabledLabel));
        resMap.put(kTimeoutForHostMaintMode, Utils.getResourceString(wrb, kTimeoutForHostMaintMode));
        resMap.put(kVsanHeader, Utils.getResourceString(wrb, kVsanHeader));
        resMap.put(kFTTLevelLabel, Utils.getResourceString(wrb, kFTTLevelLabel));
        resMap.put(kEnableFTTLabel, Utils.getResourceString(wrb, kEnableFTTLabel));
        resMap.put(kEnableFTTTooltip, Utils.getResourceString(wrb, kEnableFTTTooltip));
        resMap.put(kShutdownAllClusterVMsLabel, Utils.getResourceString(wrb, kShutdownAllClusterVMsLabel));
        resMap.put(kShutdownAllClusterVMsTooltip, Utils.getResourceString(wrb, kShutdownAllClusterVMsTooltip));
        resMap.put(kVsanSyncTimeoutLabel, Utils.getResourceString(wrb, kVsanSyncTimeoutLabel));
        resMap.put(VSAN_CLUSTER_PREPARE_LABEL, Utils.getResourceString(wrb, VSAN_CLUSTER_PREPARE_LABEL));
        resMap.put(VSAN_CLUSTER_RECOVERY_LABEL, Utils.getResourceString(wrb, VSAN_CLUSTER_RECOVERY_LABEL));
        resMap.put(kVsanSyncTimeoutTooltip, Utils.getResourceString(wrb, kVsanSyncTimeoutTooltip));
        resMap.put(VSAN_CLUSTER_PREPARE_TOOLTIP, Utils.getResourceString(wrb, VSAN_CLUSTER_PREPARE_TOOLTIP));
        resMap.put(VSAN_CLUSTER_RECOVERY_TOOLTIP, Utils.getResourceString(wrb, VSAN_CLUSTER_RECOVERY_TOOLTIP));
        resMap.put(kVMSettingsWarn, Utils.getResourceString(wrb, kVMSettingsWarn));
        // OVC entries are loaded in two places: the header and the enable label here, and the
        // SHUTDOWN_ and OVC notes near the end of the method.
        resMap.put(KOVCSHUTDOWNHEADER, Utils.getResourceString(wrb, KOVCSHUTDOWNHEADER));
        resMap.put(KOVCSTARTUPENABLELABEL, Utils.getResourceString(wrb, KOVCSTARTUPENABLELABEL));
        resMap.put(kVmShutdownDurationLabel, Utils.getResourceString(wrb, kVmShutdownDurationLabel));
        resMap.put(kCvmShutdownHeader, Utils.getResourceString(wrb, kCvmShutdownHeader));
        resMap.put(kCvmStartupEnableLabel, Utils.getResourceString(wrb, kCvmStartupEnableLabel));
        resMap.put(kAfsShutdownHeader, Utils.getResourceString(wrb, kAfsShutdownHeader));
        resMap.put(kAfsShutdownEnableLabel, Utils.getResourceString(wrb, kAfsShutdownEnableLabel));
        resMap.put(kAfsStartupEnableLabel, Utils.getResourceString(wrb, kAfsStartupEnableLabel));
        resMap.put(kProtectionDomainHeader, Utils.getResourceString(wrb, kProtectionDomainHeader));
        resMap.put(kOngoingReplicationAbortDelayLabel, Utils.getResourceString(wrb, kOngoingReplicationAbortDelayLabel));
        
        
        resMap.put(kClusterShutdownHeader, Utils.getResourceString(wrb, kClusterShutdownHeader));
        resMap.put(kNutanixSettingsWarning, Utils.getResourceString(wrb, kNutanixSettingsWarning));

        resMap.put(kUvmShutdownDurationNote, Utils.getResourceString(wrb, kUvmShutdownDurationNote));
        resMap.put(kUvmStartupEnableNote, Utils.getResourceString(wrb, kUvmStartupEnableNote));
        resMap.put(kUvmStartupDurationNote, Utils.getResourceString(wrb, kUvmStartupDurationNote));
        resMap.put(kCvmShutdownDurationNote, Utils.getResourceString(wrb, kCvmShutdownDurationNote));
        resMap.put(kCvmStartupDurationNote, Utils.getResourceString(wrb, kCvmStartupDurationNote));
        resMap.put(kCvmStartupEnableNote, Utils.getResourceString(wrb, kCvmStartupEnableNote));
        resMap.put(kAfsShutdownEnableNote, Utils.getResourceString(wrb, kAfsShutdownEnableNote));
        resMap.put(kAfsShutdownDurationNote, Utils.getResourceString(wrb, kAfsShutdownDurationNote));
        resMap.put(kAfsStartupEnableNote, Utils.getResourceString(wrb, kAfsStartupEnableNote));
        resMap.put(kAfsStartupDurationNote, Utils.getResourceString(wrb, kAfsStartupDurationNote));
        resMap.put(kOngoingReplicationDelayEnableNote, Utils.getResourceString(wrb, kOngoingReplicationDelayEnableNote));
        resMap.put(kOngoingReplicationDelayDurationNote, Utils.getResourceString(wrb, kOngoingReplicationDelayDurationNote));
        resMap.put(kMetroAvailDisableLabel, Utils.getResourceString(wrb, kMetroAvailDisableLabel));
        resMap.put(kMetroAvailDisableNote, Utils.getResourceString(wrb, kMetroAvailDisableNote));
        resMap.put(kClusterShutdownDurationNote, Utils.getResourceString(wrb, kClusterShutdownDurationNote));
        resMap.put(kClusterStartupDurationNote, Utils.getResourceString(wrb, kClusterStartupDurationNote));
        resMap.put(kDurationLabel, Utils.getResourceString(wrb, kDurationLabel));
        // The skip-maintenance-mode warning shares the same lookup pattern as the others, only
        // wrapped onto two lines.
        resMap.put(ENABLE_SKIP_MAINTENANCE_MODE_WARNING, 
                Utils.getResourceString(wrb, ENABLE_SKIP_MAINTENANCE_MODE_WARNING));

        // The VxRail delay and duration entries are loaded last. Only displayVxRailSection reads
        // them.
        resMap.put(SHUTDOWN_DELAY_LABEL, Utils.getResourceString(wrb, SHUTDOWN_DELAY_LABEL));
        resMap.put(SHUTDOWN_DELAY_TOOLTIP, Utils.getResourceString(wrb, SHUTDOWN_DELAY_TOOLTIP));
        resMap.put(SHUTDOWN_DURATION_LABEL, Utils.getResourceString(wrb, SHUTDOWN_DURATION_LABEL));
        resMap.put(SHUTDOWN_DURATION_TOOLTIP, Utils.getResourceString(wrb, SHUTDOWN_DURATION_TOOLTIP));
        resMap.put(VXRAIL_HEADER, Utils.getResourceString(wrb, VXRAIL_HEADER));
    }

	
    /** Key name of the VM settings attribute. */
    public static final String ATTR_VM_SETTINGS = "VMSettings";

    
    /** Key name of the Hyper-V stop cluster setting html param. */
    public static final String PARAM_HVSTOPCLUSTER_ENABLED = "hvStopClusterEnabled";
    /** Key name of the Shutdown duration html param. */
    public static final String PARAM_HVSTOPCLUSTER_DURATION = "hvStopClusterDuration";
    /** Key name of the Startup duration html param. */
    public static final String PARAM_HVSTARTCLUSTER_DURATION = "hvStartClusterDuration";

    
    /** Key name of the VM migration Target setting html param. */
    public static final String PARAM_VMMIGRATION_TARGET_ENABLED = "vmmigrationtargetEnabled";
    
    /** Key name of the VM migration setting html param. */
    public static final String PARAM_VMMIGRATION_ENABLED = "vmmigrationEnabled";
    /** Key name of the migration duration html param. */
    public static final String PARAM_VMMIGRATION_DURATION = "vmmigrationDuration";
    
    /** Key name of the VM shutdown setting html param. */
    public static final String PARAM_VMSHUTDOWN_ENABLED = "vmshutdownEnabled";
    /** Key name of the shutdown duration html param. */
    public static final String PARAM_VMSHUTDOWN_DURATION = "vmshutdownDuration";
    /** Key name of the VM startup setting html param. */
    public static final String PARAM_VMSTARTUP_ENABLED = "vmstartupEnabled";
    /** Key name of the startup duration html param. */
    public static final String PARAM_VMSTARTUP_DURATION = "vmstartupDuration";
    
    /** Key name of vApp force shutdown setting html param. */
    public static final String PARAM_FORCE_VAPPSHUTDOWN_ENABLED = "forcevappshutdownEnabled";
  
    /** Key name of the VCSA shutdown duration parameter. */
    public static final String PARAM_VCSASHUTDOWN_DURATION = "vcsashutdownDuration";
    
    /** Key name of the apply global VM settings html param. */
    public static final String PARAM_APPLY_GLOBAL_VMSETTINGS = "globalvmsettings";
    
    /** Key name of the parameter used to identify if on a wizard page. */
    public static final String PARAM_VMSETTINGS_HIDDEN_INPUT = "vmsettingsHiddenInput";
    
    /** Key name of the vSphere plugin enabled. */
    public static final String PARAM_VSPHERE_PLUGIN_ENABLED = "vspherepluginEnabled";
    
    public static final String PARAM_VSPHERE_WEB_PLUGIN_ENABLED = "vspherewebpluginEnabled";

    /** Key name of the startup waits for hosts online parameter. */
    public static final String PARAM_STARTUP_WAITS_FOR_HOSTS = "startupWaitsforHosts";
    
    /** Key name of the 'host maintenance duration' option. */
    public static final String PARAM_HOST_MAINTENANCE_DURATION = "vmmaintenanceDuration";
    /** Key name of the 'enable host maintenance' option. */
    public static final String PARAM_HOST_MAINTENANCE_ENABLED = "vmenableHostMaintenance";

    /**
     * Posted by the skip checkbox in displayHostMaintenanceModeSection, which takes its value from
     * isSkipMaintenanceModeEnabled.
     */
    public static final String PARAM_SKIP_HOST_MAINTENANCE_ENABLED = "vmskipHostMaintenance";
    
    /** Key name of the 'Host shutdown' option. */
    public static final String PARAM_HOST_SHUTDOWN_ENABLED = "vmenableHostShutdown";

    /** Key name of the 'host shutdown duration' option. */
    public static final String PARAM_HOST_SHUTDOWN_DURATION = "vmHostShutdownDuration";
    
    /** Key name of the Fault-Tolerance setting parameter. */
    public static final String PARAM_ENABLE_FTT = "enableFTT";
	
    /**
     * Posted by the shutdown-all-cluster-VMs checkbox. displayVSANFTTSettings adds it only in
     * advanced shutdown mode on global or wizard pages.
     */
    public static final String PARAM_SHUTDOWN_ALL_CLUSTER_VMS = "shutdownAllClusterVMs";
    
    /** Key name of the vSAN Sync Timeout. */
    public static final String PARAM_VSAN_SYNC_TIMEOUT = "vSanSyncTimeout";
    /** Key name of the vSAN Preparation Duration. */
    public static final String PARAM_VSAN_PREPARATION_DURATION = "vsanPrepareDuration";
    /** Key name of the vSAN Recovery Duration. */
    public static final String PARAM_VSAN_RECOVERY_DURATION = "vsanRecoveryDuration";
    /** Key name of the vSAN FTT level. **/
    public static final String PARAM_VSAN_FTT_LEVEL = "vSanFTTLevel";
    /** Key name of the Host Maintenance Mode Delay enabled setting. */
    public static final String PARAM_HOST_MAINTENANCE_DELAY_ENABLED = "vmHostMaintenanceDelayEnabled";
    /** Key name of the host maintenence mode delay timeout setting. */
    public static final String PARAM_HOST_MAINTENANCE_DELAY_TIMEOUT = "vmHostMaintenanceDelayTimeout";

    /**
     * Name of the session attribute that createSCVMMVMSettings writes on every call with the
     * Boolean outcome of its host shutdown check.
     */
    public static final String PARAM_DISPLAY_HOST_SHUTDOWN_OPTION = "displayHostShutdown";
    
    /**
     * Form parameter names for the CVM, AFS, protection-domain, metro availability and cluster
     * inputs. Each is passed as the parameter of one field in displayCvmShutdownSection,
     * displayAfsShutdownSection, displayProtectionDomainSettingsSection or
     * displayClusterShutdownSection.
     */
    public static final String PARAM_CVM_SHUTDOWN_DURATION = "cvmShutdownDuration";
    public static final String PARAM_CVM_STARTUP_ENABLE = "cvmStartupEnable";
    public static final String PARAM_CVM_STARTUP_DURATION = "cvmStartupDuration";
    public static final String PARAM_AFS_SHUTDOWN_ENABLE = "afsShutdownEnable";
    public static final String PARAM_AFS_SHUTDOWN_DURATION = "afsShutdownDuration";
    public static final String PARAM_AFS_STARTUP_ENABLE = "afsStartupEnable";
    public static final String PARAM_AFS_STARTUP_DURATION = "afsStartupDuration";
    public static final String PARAM_ONGOING_REPLICATION_ABORT_DELAY_ENABLE = "ongoingReplicationAbortDelayEnable";
    public static final String PARAM_ONGOING_REPLICATION_ABORT_DELAY_DURATION = "ongoingReplicationAbortDelayDuration";
    public static final String PARAM_METRO_AVAIL_DISABLE = "metroAvailDisable";
    public static final String PARAM_CLUSTER_SHUTDOWN_DURATION = "clusterShutdownDuration";
    public static final String PARAM_CLUSTER_STARTUP_DURATION = "clusterStartupDuration";

    /**
     * Parameters posted by displayOvcShutdownSection, which is reached only when isSimplivity
     * holds and neither Nutanix flag does.
     */
    public static final String PARAM_OVC_SHUTDOWN_DURATION = "ovcShutdownDuration";
    public static final String PARAM_OVC_STARTUP_ENABLE = "ovcStartupEnable";
    public static final String PARAM_OVC_STARTUP_DURATION = "ovcStartupDuration";

 
    /**
     * Parameters posted by the two inputs of displayVxRailSection.
     */
    public static final String PARAM_VXRAIL_SHUTDOWN_DELAY = "vxRailShutdownDelay";
    public static final String PARAM_VXRAIL_SHUTDOWN_DURATION = "vxRailShutdownDuration";
    
    /** Key name of the enable retreat mode duration parameter. */
    public static final String PARAM_ENABLE_RETREAT_MODE_DURATION = "enableRetreatModeDuration";
    /** Key name of the disable high availability (HA) parameter. */
    public static final String PARAM_DISABLE_HA = "disableHA";
    /** Key name of the disable high availability (HA) duration parameter. */
    public static final String PARAM_DISABLE_HA_DURATION = "disableHADuration";
    
    /** Key name of the enable high availability (HA) duration parameter. */
    public static final String PARAM_ENABLE_HA_DURATION = "enableHADuration";
    /** Key name of the disable retreat mode duration parameter. */
    public static final String PARAM_DISABLE_RETREAT_MODE_DURATION = "disableRetreatModeDuration";

    /**
     * Passed in the same argument position to every text-input builder call in this class, so all
     * duration, timeout and level inputs share one limit of six.
     */
    private static final int INPUT_MAX_LENGTH_6 = 6;
    
    /**
     * Creates the VM settings wait HTML.
     *
     * @param parent the parent
     * @param vmSettings the vmSettings
     * @param isWizardPage the is wizard page
     * @param isGlobal the is global page
     * @param isHyperVConnect is hyper V connection check
     */
    public void createVMSettingsWaitHTML(Container parent, VMSettings vmSettings, 
    		boolean isWizardPage, boolean isGlobal, boolean isHyperVConnect) {
    	// The dialog division is filled with the message and the data span, and is attached to
    	// parent only at the end, so parent receives it complete.
    	Division checkClusterDialog = new Division();
    	checkClusterDialog.setCssClass("checkClusterDialog");
    	checkClusterDialog.setId("checkClusterDialog");
    	
    	Division waitingdiv = new Division();
    	waitingdiv.setId("warningDiv");
    	waitingdiv.setCssClass("warningMsg ConnectionStatusWait");
    	// isHyperVConnect selects the message: true shows the kCheckingSCVMM text, false shows the
    	// kCheckingCluster text.
    	if (isHyperVConnect) {
    		waitingdiv.add(new Text(resMap.get(kCheckingSCVMM)));
    	} else {
    		waitingdiv.add(new Text(resMap.get(kCheckingCluster)));
    	}
    	
        
    	// A hidden span carries the page mode as string attributes. For example, a wizard call
    	// with isGlobal false gives isWizardPage="true" and isGlobal="false". data-managed holds
    	// isHyperVConnect, not the isManaged flag.
    	Span dataspan = new Span();
    	dataspan.setId("hyperVData");
    	dataspan.setCssClass("hidden");
    	dataspan.setAttribute("isWizardPage", String.valueOf(isWizardPage));
    	dataspan.setAttribute("isGlobal", String.valueOf(isGlobal));
    	dataspan.setAttribute("data-managed", String.valueOf(isHyperVConnect));
    	
    	checkClusterDialog.add(waitingdiv);
    	checkClusterDialog.add(dataspan);
    	parent.add(checkClusterDialog);
    }
    
	/**
	 * Creates the VM settings HTML.
	 *
	 * @param parent the parent
	 * @param vmSettings the vm settings
	 * @param isWizardPage the is wizard page
	 * @param isNewCluster the is new cluster
	 * @param isGlobal the is global page
	 * @param showClusterStop Decides if clusterStop option needs to be displayed or not
	 * @param drsLevel indicates the DRS level
	 */
	public void createVMSettingsHTML(Container parent, VMSettings vmSettings, 
			boolean isWizardPage, boolean isNewCluster, boolean isGlobal, 
			boolean showClusterStop, Locale locale, Integer drsLevel) {
    	// The error container is added first, holding the generic error text, whether or not any
    	// section follows. The main division is added next, so every per-feature section lands
    	// inside it and after the error box.
    	logger.debug("createVMSettingsHTML() - start");
    	
        Division errorContainer = new Division();
        errorContainer.setId("errorcontainer");
        errorContainer.add(new Text(resMap.get(kVMSettingsError)));
        errorContainer.setCssClass("ui-state-error ui-corner-all");
        parent.add(errorContainer);        
        Division divs = new Division();
        divs.setId("maindiv");
        divs.setCssClass("formdiv");
        parent.add(divs);
        

        // Sections are rendered only for isHyperV, isManaged or isNutanixAHV. A platform with none
        // of these flags gets an empty maindiv but still receives the hidden input, the markers
        // and the resource spans below.
        if (isHyperV || isManaged || isNutanixAHV) {
        	displayVMSettingsSection(divs, vmSettings, isWizardPage, isNewCluster, isGlobal,
        			showClusterStop, locale, drsLevel);
        	
        	// The apply-to-all-groups checkbox needs all four conditions together: a non-wizard
        	// page, advanced mode, a managed or isNutanixAHV host, and a global page. It is
        	// appended to parent after maindiv, not inside it.
        	if (!isWizardPage && isAdvanced && (isManaged || isNutanixAHV) && isGlobal) {
        		Division applyGlobalVMSettingsDiv = new Division();
        		parent.add(applyGlobalVMSettingsDiv);
        		applyGlobalVMSettingsDiv.setId("globalvmsettingsdiv");
        		applyGlobalVMSettingsDiv.setCssClass("formdiv");
        		applyGlobalVMSettingsDiv.add(FormHelper.createLabelCheckboxValueDiv(null,
        				resMap.get(kApplyGlobalVMSettings), vmSettings.isApplySettingsToAllGroups(), null,
        				PARAM_APPLY_GLOBAL_VMSETTINGS, resMap.get(kApplyGlobalSettingsNote)));
        	}
        	
        	// Added after the optional apply-global box, only for isESXi hosts on a global or
        	// wizard page. Its checked state comes from isStartupWaitForAllHostsOnline.
        	if (isESXi && (isGlobal || isWizardPage)) {
        		Division div = new Division();
        		parent.add(div);
        		div.setId("startupwaitsforhostsdiv");
        		div.setCssClass("formdiv");
        		div.add(FormHelper.createLabelCheckboxValueDiv(null,
        				resMap.get(kStartupWaitsForAllHostsOnlineLabel), vmSettings.isStartupWaitForAllHostsOnline(), 
        				null, PARAM_STARTUP_WAITS_FOR_HOSTS, resMap.get(kStartupWaitsForAllHostsOnlineNote)));
        	}
        }
        
        // On wizard pages a marker input with the fixed value X is added, using
        // PARAM_VMSETTINGS_HIDDEN_INPUT as both its name and its id.
        if (isWizardPage) {
        	Input hiddenInput = new Input();
        	hiddenInput.setName(PARAM_VMSETTINGS_HIDDEN_INPUT);
        	hiddenInput.setId(PARAM_VMSETTINGS_HIDDEN_INPUT);
        	hiddenInput.setType("hidden");
        	hiddenInput.setValue("X");
        	parent.add(hiddenInput);
        }
        // Empty hidden divisions whose ids act as platform markers. Their presence is the only
        // information they carry.
        if (isNutanixAHV) {
        	Division div = new Division();
        	div.setId("isNutanixAHV");
        	div.setCssClass("hidden");
        	parent.add(div);
        }
        if (isVxRailWithOnlyClusterHosts) {
            Division div = new Division();
            div.setId("isVxRailStandard");
            div.setCssClass("hidden");
            parent.add(div);
        }
        
        // The validation texts go last, after every form element on the page.
        parent.add(createShutdownSettingsResourceStrings());
    }

    /**
     * Display VM settings Section.
     *
     * @param parent the parent div
     * @param vmSettings the drs settings parameter
     * @param isWizardPage the is wizard page
     * @param isNewCluster the is new cluster
     * @param isGlobal the is global page
     * @param showClusterStop Decides if clusterStop option is visible or not
     * @param drsLevel holds current drs level
     */
	private void displayVMSettingsSection(Division parent, VMSettings vmSettings, 
    		boolean isWizardPage, boolean isNewCluster, boolean isGlobal, boolean showClusterStop,
    		Locale locale, Integer drsLevel) {
    	
    	// At most one of the two migration branches runs, because the first requires !isManaged
    	// and the second requires isManaged. The isHyperV branch also depends on showClusterStop,
    	// so an unmanaged isHyperV page without it has no migration section.
    	if (isHyperV && !isManaged && showClusterStop) {
    		displayVMMigrationSection(parent, vmSettings, isGlobal, isWizardPage, isNewCluster, 
    				locale, isPrioritizationEnabled, drsLevel);
    	}
    	    	
    	if (isManaged && isESXi) {
    		displayVMMigrationSection(parent, vmSettings, isGlobal, isWizardPage,
    				isNewCluster, locale,  isPrioritizationEnabled, drsLevel);
    	}
    	
    	// The startup section is skipped only for a managed host that is neither isESXi nor
    	// isNutanixAHV. When showClusterStop is set, the cluster stop section follows it with no
    	// further platform check here.
    	if (isESXi  || !isManaged || isNutanixAHV) {
    		displayVMStartupSection(parent, vmSettings, isPrioritizationEnabled);
    		if (showClusterStop) {
    			displayClusterStopSection(parent, vmSettings, locale);
    		}
    	}
        

        
        // Managed isESXi hosts get the remaining sections in a fixed order: VSAN FTT, host
        // maintenance mode, VCSA, retreat mode, then HA. Each has its own exclusions.
        if (isManaged && isESXi) {
            // isVxRail excludes the VSAN section outright. Otherwise the settings flag is tested
            // first, and getVsanUtils is queried only when that flag is false, through
            // short-circuit evaluation.
            if (!isVxRail && (vmSettings.isVsanCluster() || services.getVsanUtils().isVsanCluster())) {
                displayVSANFTTSettings(parent, vmSettings, isGlobal, isWizardPage);
            }
            if (!isVxRailWithOnlyClusterHosts) {
                displayHostMaintenanceModeSection(parent, vmSettings);
            }
    		// VCSA settings need a host that is not isVxRailWithOnlyClusterHosts, a global or
    		// wizard page, and isVCenterServerInstalledOnTargetHost. That last service call is
    		// made only after the cheaper checks pass.
    		if (!isVxRailWithOnlyClusterHosts && (isWizardPage || isGlobal)) {
    			if (services.getHostSystemUtils().isVCenterServerInstalledOnTargetHost()) {
    				displayVCSASection(parent, vmSettings);
    			}
    		}
    		// For non-isVxRail hosts the HA section always appears, while retreat mode also needs
    		// hasVCLSBeenDetectedOnCluster. When both appear, retreat mode comes first.
    		if (!isVxRail) {
    		    if (services.getVirtualConfigurationManager().hasVCLSBeenDetectedOnCluster()) {
    		        displayRetreatModeSection(parent, vmSettings);
    		    }
    		    displayHASection(parent, vmSettings);
    		}
    	}
        // The isVxRail section is added for any platform with that flag, outside the managed
        // isESXi block, and after everything above.
        if (isVxRail) {
            displayVxRailSection(parent, vmSettings);
        }
        // At most one branch of this chain runs, checked in order. A host flagged both
        // isNutanixESXi and isHyperflex therefore gets only the Nutanix sections. isHyperflex
        // shares the cluster and CVM sections with Nutanix but gets no AFS or protection-domain
        // section.
        if (isNutanixAHV || isNutanixESXi) {
        	displayAfsShutdownSection(parent, vmSettings);
        	displayProtectionDomainSettingsSection(parent, vmSettings);
        	displayClusterShutdownSection(parent, vmSettings);
        	displayCvmShutdownSection(parent, vmSettings);
        } else if (isSimplivity) {
            displayOvcShutdownSection(parent, vmSettings);
        } else if (isHyperflex) {
        	displayClusterShutdownSection(parent, vmSettings);
        	displayCvmShutdownSection(parent, vmSettings);
        }
    	
    }

    /**
     * Display vx rail section.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
    private void displayVxRailSection(Division parent, VMSettings vmSettings) {
        // A heading with its help link comes first, then a division holding the delay input
        // followed by the duration input. Each input gets the string form of its VMSettings getter
        // as its starting value.
        Heading h3 = Heading.h3();
        h3.add(new Text(resMap.get(VXRAIL_HEADER)));
        ApcHelp help = new ApcHelp();
        help.setHelpId(ApcHelp.CLUSTER_SHUTDOWN_STARTUP_VXRAIL); 
        h3.add(help);
        parent.add(h3);
        
        Division divs = new Division();
        parent.add(divs);
        
        //start with shutdown delay
        divs.add(FormHelper.createLabelTextInputValueDiv("vxRailShutdownDelayDiv", 
                resMap.get(SHUTDOWN_DELAY_LABEL),
                String.valueOf(vmSettings.getVxRailShutdownDelay()), null, 
                PARAM_VXRAIL_SHUTDOWN_DELAY, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(SHUTDOWN_DELAY_TOOLTIP)));

        //finish with shutdown duration
        divs.add(FormHelper.createLabelTextInputValueDiv("vxRailShutdownDurationDiv", 
                resMap.get(SHUTDOWN_DURATION_LABEL),
                String.valueOf(vmSettings.getVxRailShutdownDuration()), null, 
                PARAM_VXRAIL_SHUTDOWN_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(SHUTDOWN_DURATION_TOOLTIP)));
    }
    
    /**
     * Display OVC shutdown section.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
    private void displayOvcShutdownSection(Division parent, VMSettings vmSettings) {
        // Fields go in this order: shutdown duration, startup enable checkbox, startup duration.
        // Each sits in a division with a fixed id, and the two durations share the generic
        // shutdown and startup labels.
        Heading h3 = Heading.h3();
        h3.add(new Text(resMap.get(KOVCSHUTDOWNHEADER)));
        ApcHelp help = new ApcHelp();
        help.setHelpId(ApcHelp.OMNISTACK_VIRTUAL_CONTROLLER_SHUTDOWN_STARTUP);
        h3.add(help);
        parent.add(h3);
        
        Division divs = new Division();
        parent.add(divs);
        
        //start with OVC shutdown duration
        divs.add(FormHelper.createLabelTextInputValueDiv("ovcShutdownDurationDiv", 
                resMap.get(kShutdownDurationLabel),
                Integer.valueOf(vmSettings.getOvcShutdownDuration()).toString(), null, 
                PARAM_OVC_SHUTDOWN_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(KOVCSHUTDOWNDURATIONNOTE)));
        
        //finish with OVC startup enable and duration
        divs.add(FormHelper.createLabelCheckboxValueDiv("ovcStartupEnableDiv", 
                resMap.get(KOVCSTARTUPENABLELABEL),
                vmSettings.isOvcStartupEnable(), "ovcstartupcheckbox", PARAM_OVC_STARTUP_ENABLE, 
                resMap.get(KOVCSTARTUPENABLENOTE)));
        divs.add(FormHelper.createLabelTextInputValueDiv("ovcStartupDurationDiv", 
                resMap.get(kStartupDurationLabel),
                Integer.valueOf(vmSettings.getOvcStartupDuration()).toString(), null, 
                PARAM_OVC_STARTUP_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(KOVCSTARTUPDURATIONNOTE)));
    }
    
    /**
     * Display CVM shutdown section.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
    private void displayCvmShutdownSection(Division parent, VMSettings vmSettings) {
        // The help id comes from getCvmShutdownHelpId, which picks by platform flag. The fields
        // then follow the same order as the OVC section, with CVM-specific notes.
        Heading h3 = Heading.h3();
        h3.add(new Text(resMap.get(kCvmShutdownHeader)));
        ApcHelp help = new ApcHelp();
        help.setHelpId(getCvmShutdownHelpId());
        h3.add(help);
        parent.add(h3);
        
        Division divs = new Division();
        parent.add(divs);
        
        //start with CVM shutdown duration
        divs.add(FormHelper.createLabelTextInputValueDiv("cvmShutdownDurationDiv", 
                resMap.get(kShutdownDurationLabel),
                Integer.valueOf(vmSettings.getCvmShutdownDuration()).toString(), null, 
                PARAM_CVM_SHUTDOWN_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(kCvmShutdownDurationNote)));
        
        //finish with CVM startup enable and duration
        divs.add(FormHelper.createLabelCheckboxValueDiv("cvmStartupEnableDiv", 
                resMap.get(kCvmStartupEnableLabel),
                vmSettings.isCvmStartupEnable(), "cvmstartupcheckbox", PARAM_CVM_STARTUP_ENABLE, 
                resMap.get(kCvmStartupEnableNote)));
        divs.add(FormHelper.createLabelTextInputValueDiv("cvmStartupDurationDiv", 
                resMap.get(kStartupDurationLabel),
                Integer.valueOf(vmSettings.getCvmStartupDuration()).toString(), null, 
                PARAM_CVM_STARTUP_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(kCvmStartupDurationNote)));        
    }
    
    /**
     * Display AFS shutdown section.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
    private void displayAfsShutdownSection(Division parent, VMSettings vmSettings) {
        // The help id has two choices. Callers reach this method only when isNutanixAHV or
        // isNutanixESXi holds, so the false branch here is the isNutanixESXi case.
        Heading h3 = Heading.h3();
        h3.add(new Text(resMap.get(kAfsShutdownHeader)));
        ApcHelp help = new ApcHelp();
        help.setHelpId(
                (isNutanixAHV ? ApcHelp.AFS_SHUTDOWN_STARTUP_AHV : ApcHelp.AFS_SHUTDOWN_STARTUP_ESXI));
        h3.add(help);
        parent.add(h3);
        
        Division divs = new Division();
        parent.add(divs);
        
        // A warning with a fixed id is placed ahead of the AFS fields. The same
        // kNutanixSettingsWarning text also heads the protection-domain section, under the id
        // nutanixPDDisabledWarning.
        divs.add(FormHelper.createWarningDivision("nutanixAFSDisabledWarning", 
                resMap.get(kNutanixSettingsWarning), null));
        
        //start with AFS shutdown enable and duration
        divs.add(FormHelper.createLabelCheckboxValueDiv("afsShutdownEnableDiv", 
                resMap.get(kAfsShutdownEnableLabel),
                vmSettings.isAfsShutdownEnable(), "afsshutdowncheckbox", PARAM_AFS_SHUTDOWN_ENABLE, 
                resMap.get(kAfsShutdownEnableNote)));
        divs.add(FormHelper.createLabelTextInputValueDiv("afsShutdownDurationDiv", 
                resMap.get(kShutdownDurationLabel),
                Integer.valueOf(vmSettings.getAfsShutdownDuration()).toString(), null, 
                PARAM_AFS_SHUTDOWN_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(kAfsShutdownDurationNote)));
        
        //finish with AFS startup enable and duration
        divs.add(FormHelper.createLabelCheckboxValueDiv("afsStartupEnableDiv", 
                resMap.get(kAfsStartupEnableLabel),
                vmSettings.isAfsStartupEnable(), "afsstartupcheckbox", PARAM_AFS_STARTUP_ENABLE, 
                resMap.get(kAfsStartupEnableNote)));
        divs.add(FormHelper.createLabelTextInputValueDiv("afsStartupDurationDiv", 
                resMap.get(kStartupDurationLabel),
                Integer.valueOf(vmSettings.getAfsStartupDuration()).toString(), null, 
                PARAM_AFS_STARTUP_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(kAfsStartupDurationNote)));        
    }
    
    /**
     * Display protection domain settings section.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
    private void displayProtectionDomainSettingsSection(Division parent, VMSettings vmSettings) {
        // The help id follows the same isNutanixAHV choice as the AFS section. The fields are a
        // warning, the replication abort delay checkbox and its duration, and sometimes the metro
        // availability checkbox.
        Heading h3 = Heading.h3();
        h3.add(new Text(resMap.get(kProtectionDomainHeader)));
        ApcHelp help = new ApcHelp();
        help.setHelpId(
                (isNutanixAHV ? ApcHelp.PROTECTION_DOMAIN_SETTINGS_AHV 
                        : ApcHelp.PROTECTION_DOMAIN_SETTINGS_ESXI));
        h3.add(help);
        parent.add(h3);
        
        Division divs = new Division();
        parent.add(divs);
        
        divs.add(FormHelper.createWarningDivision("nutanixPDDisabledWarning", 
                resMap.get(kNutanixSettingsWarning), null));

        //start with ongoing replication abort delay
        divs.add(FormHelper.createLabelCheckboxValueDiv("ongoingReplicationAbortDelayEnableDiv", 
                resMap.get(kOngoingReplicationAbortDelayLabel),
                vmSettings.isOngoingReplicationAbortDelayEnable(), "ongoingreplicationabortdelaycheckbox", PARAM_ONGOING_REPLICATION_ABORT_DELAY_ENABLE, 
                resMap.get(kOngoingReplicationDelayEnableNote)));
        divs.add(FormHelper.createLabelTextInputValueDiv("ongoingReplicationAbortDelayDurationDiv", 
                resMap.get(kDurationLabel),
                Integer.valueOf(vmSettings.getOngoingReplicationAbortDelayDuration()).toString(), null, 
                PARAM_ONGOING_REPLICATION_ABORT_DELAY_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(kOngoingReplicationDelayDurationNote))); 
        //finish with metro availability disable
        if (services.getVirtualConfigurationManager().isNutanixESXi()) {
            // The metro availability checkbox is added only when the configuration manager reports
            // isNutanixESXi at render time. On isNutanixAHV pages the section ends after the
            // replication delay duration.
            divs.add(FormHelper.createLabelCheckboxValueDiv("metroAvailDisableDiv", 
                resMap.get(kMetroAvailDisableLabel),
                vmSettings.isMetroAvailDisabled(), "metroavaildisablecheckbox", PARAM_METRO_AVAIL_DISABLE, 
                resMap.get(kMetroAvailDisableNote)));
        }

    }
    
    /**
     * Display cluster shutdown section.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
    private void displayClusterShutdownSection(Division parent, VMSettings vmSettings) {
        // Shared by the Nutanix and isHyperflex branches. getClusterShutdownHelpId picks the help
        // link, and the two duration inputs reuse the generic shutdown and startup duration
        // labels.
        Heading h3 = Heading.h3();
        h3.add(new Text(resMap.get(kClusterShutdownHeader)));
        ApcHelp help = new ApcHelp();
        help.setHelpId(getClusterShutdownHelpId());
        h3.add(help);
        parent.add(h3);
        
        Division divs = new Division();
        parent.add(divs);
        
        divs.add(FormHelper.createLabelTextInputValueDiv("clusterShutdownDurationDiv", 
                resMap.get(kShutdownDurationLabel),
                Integer.valueOf(vmSettings.getClusterShutdownDuration()).toString(), null, 
                PARAM_CLUSTER_SHUTDOWN_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(kClusterShutdownDurationNote)));
        divs.add(FormHelper.createLabelTextInputValueDiv("clusterStartupDurationDiv", 
                resMap.get(kStartupDurationLabel),
                Integer.valueOf(vmSettings.getClusterStartupDuration()).toString(), null, 
                PARAM_CLUSTER_STARTUP_DURATION, null, INPUT_MAX_LENGTH_6,
                null, resMap.get(kSecondsUnitLabel), resMap.get(kClusterStartupDurationNote))); 
    }
    
    /**
     * Display Hyper-V cluster stop section.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     * @param locale the locale
     */
    private void displayClusterStopSection(Division parent, VMSettings vmSettings, Locale locale) {
        // Despite the log text, this renders the cluster stop heading and a fixed help id,
        // followed by one division of three controls.
        logger.debug("displayStopClusterSection");
    	Heading h3 = Heading.h3();
    	h3.add(new Text(resMap.get(kHVStopClusterHeader)));
    	ApcHelp help = new ApcHelp();
    	help.setHelpId(ApcHelp.HYPER_V_CLUSTER_CONFIGURATION);
    	h3.add(help);
    	parent.add(h3);
    	
    	Division divs = new Division();
    	parent.add(divs);
    	
    	// The checkbox comes first with its note. The shutdown duration carries the timeout note,
    	// while the startup duration is given null where the other inputs pass a note.
    	divs.add(FormHelper.createLabelCheckboxValueDiv(null,
    			resMap.get(kHVStopClusterEnabledLabel), vmSettings.isHVStopClusterEnabled(), 
    			"hvstopclustercheckbox", PARAM_HVSTOPCLUSTER_ENABLED,
    			resMap.get(kHVStopClusterNote)));
    	divs.add(FormHelper.createLabelTextInputValueDiv("hvstopclusterDurationDiv",
                resMap.get(kShutdownDurationLabel),
                Integer.valueOf(vmSettings.getHVStopClusterDuration()).toString(), null,
                PARAM_HVSTOPCLUSTER_DURATION, null, INPUT_MAX_LENGTH_6, null,
                resMap.get(kSecondsUnitLabel), resMap.get(kTimeoutForHVStopClusterNote)));
    	divs.add(FormHelper.createLabelTextInputValueDiv("hvstartclusterDurationDiv",
    	        resMap.get(kStartupDurationLabel),
    	        Integer.valueOf(vmSettings.getHVStartClusterDuration()).toString(), null,
    	        PARAM_HVSTARTCLUSTER_DURATION, null, INPUT_MAX_LENGTH_6, null,
    	        resMap.get(kSecondsUnitLabel), null));
    }

    
    /**
     * Display VM migration section.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     * @param isGlobal the is global page
     * @param isWizardPage the is wizard page
     * @param isNewCluster the is new cluster
     * @param locale the locale
     * @param isPrioritizationEnabled vm prioritization enabled
     * @param drsLevel the drs level
     */
	private void displayVMMigrationSection(Division parent,
			VMSettings vmSettings, boolean isGlobal, boolean isWizardPage, boolean isNewCluster,
			Locale locale,  boolean isPrioritizationEnabled, Integer drsLevel) {
        // isHyperVOption and isAdvancedManagedHost are queried from the services at render time
        // rather than taken from the cached flags, and they steer every branch below.
        logger.debug("displayVMMigrationSection");
		boolean isHyperVOption = services.getVirtualConfigurationManager().isHyperV();
		boolean isAdvancedManagedHost = services.getHostSystemUtils().isVCenterManagedAdvancedMode();
		
		Heading h3 = Heading.h3();
		h3.add(new Text(resMap.get(kVMMigrationHeader)));
		ApcHelp help = new ApcHelp();
		// The two platform paths link different help ids. The heading gets the vmMigrationDiv
		// class either way.
		if (isHyperVOption) {
			help.setHelpId(ApcHelp.VIRTUAL_MACHINE_MIGRATION1);
		} else {
			help.setHelpId(ApcHelp.VIRTUAL_MACHINE_MIGRATION);
		}
		
		h3.add(help);
		h3.setCssClass("vmMigrationDiv");
		parent.add(h3);
		
		Division divs = new Division();
		parent.add(divs);
		if (!isHyperVOption) {
		    // On a wizard page for an existing cluster, outside isVxRail and isNutanixESXi, a
		    // drsLevel that isDRSFullyAuto accepts forces migration on. This writes into the
		    // caller's VMSettings, so the change lasts beyond this call. It must also come before
		    // the checkbox below, which reads isGuestVMMigrationEnabled.
		    if (isWizardPage && !isNewCluster && !isVxRail && !isNutanixESXi 
		            && (services.getHostSystemUtils().isDRSFullyAuto(drsLevel))) {
		        logger.debug("displayVMMigrationSection() - DRS set to fully automatic, "
		                + "setting VM Migration enabled to true");
		        vmSettings.setGuestVMMigrationEnabled(true);
		    }
		    // The warning division is built for every non-isHyperVOption page, whether or not the
		    // forced enable above took place.
		    divs.add(FormHelper.createErrorDivision("vmmigrationWarn",
		            resMap.get(kVMMigrateDDFWarning), null));
		}
		
		divs.add(FormHelper.createLabelCheckboxValueDiv(null,
				resMap.get(kVMMigrationEnabledLabel), vmSettings.isGuestVMMigrationEnabled(),
				"vmmigrationcheckbox", PARAM_VMMIGRATION_ENABLED, resMap.get(kGuestVMMigrationNote)));
		
		// With prioritization on, the migration total is shown read-only under the same div id the
		// editable input would use. Otherwise the editable duration is filled from
		// getGuestVMMigrationDuration.
		if (isPrioritizationEnabled) {
		    createReadOnlyDurationDiv(divs, VMOperations.MIGRATION);
		} else {
		    divs.add(FormHelper.createLabelTextInputValueDiv("vmmigrationDurationDiv",
		            resMap.get(kDurationLabel),
		            Integer.valueOf(vmSettings.getGuestVMMigrationDuration()).toString(), null,
		            PARAM_VMMIGRATION_DURATION, null, INPUT_MAX_LENGTH_6, null,
		            resMap.get(kSecondsUnitLabel), resMap.get(kTimeoutForGuestVMMigrationNote)));	
		}
	
		// When isVCenterManagedAdvancedMode holds on a global or wizard page, the method returns
		// here and leaves out the target checkbox, the host lists and the res division entirely.
		if (isAdvancedManagedHost && (isGlobal || isWizardPage)) {
			return;
		}			
		
		// The target tooltip stays null on the isHyperVOption path, so that checkbox is rendered
		// without a note there.
		String tooltip = null;
		if (!isHyperVOption) {
			tooltip = resMap.get(kVMMigrationTargetEnabledTooltip);
		}
		
		divs.add(FormHelper.createLabelCheckboxValueDiv("theVMMigrationTargetEnabledDiv",
				resMap.get(kVMMigrationTargetEnabledLabel), vmSettings.isGuestVMMigrationTargetEnabled(),
				"vmmigrationtargetcheckbox", PARAM_VMMIGRATION_TARGET_ENABLED, tooltip));

		Division targethostDiv = new Division();
		targethostDiv.setId("hostListsContainer");
		// The isHyperVOption path builds the host trees immediately. The helper is created with
		// the saved migration targets and initialized, then renders the source tree, the target
		// tree and a delete button into multitree inside hostListsContainer. The other path adds
		// only a connection-wait block, placed in divs ahead of the still empty
		// hostListsContainer.
		if (isHyperVOption) {
			TargetHostSelectionHelper targetHelper = new TargetHostSelectionHelper(vmSettings.getMigrationTargetHosts(), true, false, services);
			targetHelper.initialize();
			Division treesDiv = new Division();
			treesDiv.setId("multitree");
			targetHelper.displayHostTree(treesDiv);
			targetHelper.displayTargetHostTree(treesDiv, false);
			targetHelper.displayButton(treesDiv, "deletebtn", resMap.get(kRemoveButton));
			targethostDiv.add(treesDiv);
		} else {
			HostSelectionHTMLHelper helper = new HostSelectionHTMLHelper(locale, true, true, services);
			helper.createConnectionWaitHTML(divs);
		}
		divs.add(targethostDiv);

		// A division with the id res and two data attributes, both set to the text true, is
		// appended after the host lists.
		Division targetDiv = new Division();
		targetDiv.setId("res");	
		targetDiv.setAttribute("data-ismainui", String.valueOf(true));
		targetDiv.setAttribute("data-isvmsettings", String.valueOf(true));
		divs.add(targetDiv);
	}
	
	/**
	 * Shows the total of the configured prioritization durations as read-only text instead of an
	 * editable input. The div ids match those of the inputs they replace, for example SHUTDOWN
	 * gives vmshutdownDurationDiv. A null operation throws NullPointerException at the switch, as
	 * the language requires.
	 */
	private void createReadOnlyDurationDiv(Container parent, VMOperations operation) {
	    String id = "";
	    // kDurationLabel is kept only for MIGRATION, because SHUTDOWN and STARTUP overwrite it. An
	    // operation with no case leaves durations null and adds nothing.
	    String durationKey = kDurationLabel;
	    VMPrioritizationDurations durations = null;
	    switch (operation) {
            case SHUTDOWN:
                durations = services.getVMPrioritizationUtils().readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN);
                id = "vmshutdownDurationDiv";
                // SHUTDOWN asks the configuration manager again: isNutanixAHV selects
                // kVmShutdownDurationLabel, and any other platform gets kShutdownDurationLabel.
                durationKey = (services.getVirtualConfigurationManager().isNutanixAHV()
                        ? kVmShutdownDurationLabel : kShutdownDurationLabel);
                break;
            case STARTUP:
                durations = services.getVMPrioritizationUtils().readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP);
                id = "vmstartupDurationDiv";
                durationKey = kStartupDurationLabel;
                break;
            case MIGRATION:
                durations = services.getVMPrioritizationUtils().readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION);
                id = "vmmigrationDurationDiv";
                break;
	    }
	    
	    // If the lookup returned null, no duration row appears at all. Otherwise getTotalDuration
	    // is shown with the seconds unit; for example, a total of 300 renders as the text "300"
	    // beside the unit.
	    if (durations != null) {
	        parent.add(FormHelper.createLabelValueDiv(id, resMap.get(durationKey),
                    String.valueOf(durations.getTotalDuration()),
                    resMap.get(kSecondsUnitLabel)));
	    }
	}

    /**
     * Display VM startup section.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     * @param isPrioritizationEnabled vm prioritization enabled
     */
	private void displayVMStartupSection(Division parent, VMSettings vmSettings, 
			boolean isPrioritizationEnabled) {	    
		Heading h3 = Heading.h3();
		// isUVM groups isNutanixAHV and isHyperV. For them the VM header, labels and Uvm notes are
		// used; otherwise the vApp variants are used. The help id is chosen separately and asks
		// the configuration manager for isHyperV again.
		boolean isUVM = (isNutanixAHV || isHyperV);
		String headerKey = isUVM ? kVMStartupHeader : kVMVappStartupHeader;
		h3.add(new Text(resMap.get(headerKey)));
		ApcHelp help = new ApcHelp();
		if (services.getVirtualConfigurationManager().isHyperV()) {
			help.setHelpId(ApcHelp.VIRTUAL_MACHINE_SHUTDOWN_STARTUP_HYPERV);
		} else if (isNutanixAHV) {
			help.setHelpId(ApcHelp.NUTANIX_VIRTUAL_MACHINE_SHUTDOWN_STARTUP);
		} else {
			help.setHelpId(ApcHelp.VM_VAPP_STARTUP_SHUTDOWN);
		}
		
		h3.add(help);
		h3.setCssClass("vmStartupDiv");
		parent.add(h3);
		
		Division divs = new Division();
		parent.add(divs);
       
		// The shutdown note is the same text for every platform. Only the duration and startup
		// notes switch on isUVM.
		String shutdownNote = resMap.get(kGuestVMShutdownNote);
		String shutdownDurationNote = isUVM ? resMap.get(kUvmShutdownDurationNote) : 
			resMap.get(kTimeoutForGuestVMShutdownNote);
		String startupNote = isUVM ? resMap.get(kUvmStartupEnableNote) : 
			resMap.get(kGuestVMStartupNote);
		String startupDurationNote = isUVM ? resMap.get(kUvmStartupDurationNote) : 
			resMap.get(kTimeoutForGuestVMStartupNote);
		String shutDurationKey = isUVM ? kVmShutdownDurationLabel : kShutdownDurationLabel;
		String startupKey = isUVM ? kVMStartupEnabledLabel : kVMVappStartupEnabledLabel;

        // isNutanixAHV pages get no shutdown checkbox at all. isHyperV gets one VM shutdown
        // checkbox, and every other platform gets a VM and vApp shutdown checkbox plus the force
        // vApp shutdown checkbox. Both shutdown variants post PARAM_VMSHUTDOWN_ENABLED from the
        // same isGuestVMVAppShutdownEnabled value.
        if (!isNutanixAHV) {
    		if (isHyperV) {
    		    divs.add(FormHelper.createLabelCheckboxValueDiv(null,
                        resMap.get(kVMShutdownEnabledLabel), vmSettings.isGuestVMVAppShutdownEnabled(),
                        "vmshutdowncheckbox", PARAM_VMSHUTDOWN_ENABLED, shutdownNote));
    		} else {
                divs.add(FormHelper.createLabelCheckboxValueDiv(null,
                        resMap.get(kVMVAppShutdownEnabledLabel), vmSettings.isGuestVMVAppShutdownEnabled(),
                        "vmshutdowncheckbox", PARAM_VMSHUTDOWN_ENABLED, shutdownNote));
                divs.add(FormHelper.createLabelCheckboxValueDiv("forcevappshutdownEnableDiv",
                        resMap.get(kForceVAppShutdownEnabledLabel), vmSettings.isForcevAppShutdownEnabled(),
                        "forcevappshutdowncheckbox", PARAM_FORCE_VAPPSHUTDOWN_ENABLED, resMap.get(kForceVAppShutdownNote)));    			
    		}
        }
    		
        // The shutdown duration is read-only under prioritization. Otherwise it is editable,
        // filled from getGuestVMVappShutdownDuration and titled by shutDurationKey.
        if (isPrioritizationEnabled) {
            createReadOnlyDurationDiv(divs, VMOperations.SHUTDOWN);
        } else {
    		divs.add(FormHelper.createLabelTextInputValueDiv("vmshutdownDurationDiv",
    				resMap.get(shutDurationKey),
    				String.valueOf(vmSettings.getGuestVMVappShutdownDuration()), null,
    				PARAM_VMSHUTDOWN_DURATION, null, INPUT_MAX_LENGTH_6, null,
    				resMap.get(kSecondsUnitLabel), shutdownDurationNote));    			
        }
		    					
		// The startup checkbox is present on every platform, between the shutdown duration and the
		// startup duration.
		divs.add(FormHelper.createLabelCheckboxValueDiv("vmstartupEnableDiv",
				resMap.get(startupKey), vmSettings.isGuestVMVappStartupEnabled(),
				"vmstartupcheckbox", PARAM_VMSTARTUP_ENABLED, startupNote));
		
        if (isPrioritizationEnabled) {
            createReadOnlyDurationDiv(divs, VMOperations.STARTUP);
        } else {
            divs.add(FormHelper.createLabelTextInputValueDiv("vmstartupDurationDiv",
                    resMap.get(kStartupDurationLabel),
                    String.valueOf(vmSettings.getGuestVMVappStartupDuration()), null,
                    PARAM_VMSTARTUP_DURATION, null, INPUT_MAX_LENGTH_6, null,
                    resMap.get(kSecondsUnitLabel), startupDurationNote));	
        }
    }
	
    /**
     * Display VCSA (vCenter Server) HTML div.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
	private void displayVCSASection(Division parent, VMSettings vmSettings) {
		// A heading with a help link, then a division with a single shutdown duration input filled
		// from getvCSAShutdownDuration.
		Heading h3 = Heading.h3();
		h3.add(new Text(resMap.get(kVCSAHeader)));
		ApcHelp help = new ApcHelp();
		help.setHelpId(ApcHelp.VCENTER_SERVER_VIRTUAL_MACHINE_SHUTDOWN);
		h3.add(help);
		parent.add(h3);
		
		Division shutdowndiv = new Division();
		parent.add(shutdowndiv);
        
        shutdowndiv.add(FormHelper.createLabelTextInputValueDiv("vcsashutdownDurationDiv",
				resMap.get(kVCSAShutdownDurationLabel),
				Integer.valueOf(vmSettings.getvCSAShutdownDuration()).toString(), null,
				PARAM_VCSASHUTDOWN_DURATION, null, INPUT_MAX_LENGTH_6, null,
				resMap.get(kSecondsUnitLabel), resMap.get(kTimeoutForVCSAShutdownNote)));
	}
	
    /**
     * Display VSAN Fault-Tolerance (FTT) settings div.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     * @param isGlobal the is global page
     * @param isWizardPage the is wizard page
     */
	private void displayVSANFTTSettings(Division parent, VMSettings vmSettings, 
			boolean isGlobal, boolean isWizardPage) {
        logger.debug("displayVSANFTTSettings() - start, global: {}, wizard: {}",
                isGlobal, isWizardPage);
		Heading h3 = Heading.h3();
		h3.add(new Text(resMap.get(kVsanHeader)));
		ApcHelp help = new ApcHelp();
		help.setHelpId(ApcHelp.VSAN_FAULT_TOLERANCE_THRESHOLD_SETTINGS);
		h3.add(help);
		
		parent.add(h3);
		
		Division divs = new Division();
		parent.add(divs);
		
		// The FTT controls need advanced shutdown mode, read again from the services here,
		// together with a global or wizard page. On other pages only the three timing inputs below
		// are shown.
		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()
				&& (isGlobal || isWizardPage)) {
		    divs.add(FormHelper.createLabelCheckboxValueDiv("enableFTTDiv",
		            resMap.get(kEnableFTTLabel), vmSettings.isFttEnabled(),
		            "enableFTTCheckbox", PARAM_ENABLE_FTT, resMap.get(kEnableFTTTooltip)));
			
			// The limit is sent to the page as an input named and classed maxFTTValue inside
			// hiddenValidationDiv. It is placed before the level field it constrains.
			Division hiddenDiv = new Division();
			hiddenDiv.setId("hiddenValidationDiv");
			// highest FTT level accepted by the form validation
			String maxLevel = String.valueOf(3);
			
			Input maxFTTLevel = new Input();
			maxFTTLevel.setValue(maxLevel);
			maxFTTLevel.setName("maxFTTValue");
			maxFTTLevel.setClassName("maxFTTValue");
			hiddenDiv.add(maxFTTLevel);
			
			divs.add(hiddenDiv);
			
			
			
			// The FTT level input is given null for the unit label, unlike the seconds fields
			// around it.
			divs.add(FormHelper.createLabelTextInputValueDiv("fttLevelDiv",
					resMap.get(kFTTLevelLabel),
					String.valueOf(vmSettings.getFttLevel()), null,
					PARAM_VSAN_FTT_LEVEL, null, INPUT_MAX_LENGTH_6, null,
					null, resMap.get(kFTTLevelTooltip)));
			
			// The shutdown-all-cluster-VMs checkbox closes the advanced block and takes its state
			// from isShutdownAllClusterVMsEnabled.
			divs.add(FormHelper.createLabelCheckboxValueDiv("shutdownAllClusterVMsDiv",
					resMap.get(kShutdownAllClusterVMsLabel), vmSettings.isShutdownAllClusterVMsEnabled(),
					"shutdownAllClusterVMsCheckbox", PARAM_SHUTDOWN_ALL_CLUSTER_VMS, resMap.get(kShutdownAllClusterVMsTooltip)));
		}
		
		// The sync timeout, preparation and recovery durations appear on every page that reaches
		// this section, in that order and after any FTT controls.
		divs.add(FormHelper.createLabelTextInputValueDiv("vsanSyncTimeoutDiv",
		        resMap.get(kVsanSyncTimeoutLabel),
		        String.valueOf(vmSettings.getVsanSyncTimeout()), null,
		        PARAM_VSAN_SYNC_TIMEOUT, null, INPUT_MAX_LENGTH_6, null,
		        resMap.get(kSecondsUnitLabel), resMap.get(kVsanSyncTimeoutTooltip)));
		
		divs.add(FormHelper.createLabelTextInputValueDiv("vsanPreparationDiv",
		        resMap.get(VSAN_CLUSTER_PREPARE_LABEL),
		        String.valueOf(vmSettings.getVsanPrepareDuration()), null,
		        PARAM_VSAN_PREPARATION_DURATION, null, INPUT_MAX_LENGTH_6, null,
		        resMap.get(kSecondsUnitLabel), resMap.get(VSAN_CLUSTER_PREPARE_TOOLTIP)));
		
		divs.add(FormHelper.createLabelTextInputValueDiv("vsanRecoveryDiv",
		        resMap.get(VSAN_CLUSTER_RECOVERY_LABEL),
		        String.valueOf(vmSettings.getVsanRecoveryDuration()), null,
		        PARAM_VSAN_RECOVERY_DURATION, null, INPUT_MAX_LENGTH_6, null,
		        resMap.get(kSecondsUnitLabel), resMap.get(VSAN_CLUSTER_RECOVERY_TOOLTIP)));
	}

    /**
     * Display Host maintenance mode div.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
	private void displayHostMaintenanceModeSection(Division parent, VMSettings vmSettings) {
	    // A heading with a help link, followed by one division holding two warnings, the delay
	    // checkbox, the delay timeout, the skip checkbox and a block of hidden inputs.
	    Heading h3 = Heading.h3();
	    h3.add(new Text(resMap.get(kHostMaintModeHeader)));
	    ApcHelp help = new ApcHelp();
	    help.setHelpId(ApcHelp.VMWARE_HOST_MAINTENANCE_MODE);
	    h3.add(help);

	    parent.add(h3);

	    Division div = new Division();
	    parent.add(div);

	    // Both warnings are added unconditionally with fixed ids, ahead of the controls.
	    div.add(FormHelper.createWarningDivision("delayHostMaintModeDisabledWarning",
	            resMap.get(kVMSettingsWarn), null));
	    
	    div.add(FormHelper.createWarningDivision("enableSkipMaintModeWarning",
	            resMap.get(ENABLE_SKIP_MAINTENANCE_MODE_WARNING), null));

	    // The delay checkbox takes its value from isHostMaintenanceModeDelayed, and the timeout
	    // after it is filled from getHostMaintenanceModeTimeout.
	    div.add(FormHelper.createLabelCheckboxValueDiv("hostmaintmodeEnableDiv",
	            resMap.get(kDelayHostMaintModeEnabledLabel), vmSettings
	            .isHostMaintenanceModeDelayed(), "delayMaintModeCheckbox", PARAM_HOST_MAINTENANCE_DELAY_ENABLED,
	            resMap.get(kDelayHostMaintenanceMode)));

	    div.add(FormHelper.createLabelTextInputValueDiv("hostMaintModeDurationDiv",
	            resMap.get(kTimeoutForHostMaintMode), 
	            Integer.valueOf(vmSettings.getHostMaintenanceModeTimeout()).toString(), null,
	            PARAM_HOST_MAINTENANCE_DELAY_TIMEOUT, null, INPUT_MAX_LENGTH_6, null,
	            resMap.get(kSecondsUnitLabel), resMap.get(kTimeoutForHostMaintMode)));
	    
	    // The skip checkbox follows the delay controls and posts
	    // PARAM_SKIP_HOST_MAINTENANCE_ENABLED.
	    div.add(FormHelper.createLabelCheckboxValueDiv("skiphostmaintmodeDiv",
	            resMap.get(kSkipHostMaintModeEnabledLabel), vmSettings.isSkipMaintenanceModeEnabled(),
	            "skipMaintModeCheckbox", PARAM_SKIP_HOST_MAINTENANCE_ENABLED, resMap.get(kSkipHostMaintenanceMode)));
	    
        // The hidden inputs encode booleans as "1" or "0". For example, isVsanCluster true with
        // isPcnsOnVSAN false gives vsanEnabled=1 and pcnsOnVSAN=0. vsanEnabled reflects only
        // vmSettings.isVsanCluster(), not the getVsanUtils check that displayVMSettingsSection
        // also consults, and vxRail mirrors the cached isVxRail flag.
        Division hiddenDiv = new Division();
        hiddenDiv.setId("hiddenValidationDiv");
        String isVsanCluster = vmSettings.isVsanCluster() ? "1" : "0";
        Input hasVsanCluster = new Input();
        hasVsanCluster.setValue(isVsanCluster);
        hasVsanCluster.setName("vsanEnabled");
        hasVsanCluster.setId("vsanEnabled");
        hiddenDiv.add(hasVsanCluster);
        Input pcnsOnVSANCluster = new Input();
        pcnsOnVSANCluster.setValue(vmSettings.isPcnsOnVSAN() ? "1" : "0");
        pcnsOnVSANCluster.setName("pcnsOnVSAN");
        pcnsOnVSANCluster.setId("pcnsOnVSAN");
        hiddenDiv.add(pcnsOnVSANCluster);
        
        Input hasVxRailBeenDetected = new Input();
        hasVxRailBeenDetected.setValue(isVxRail ? "1" : "0");
        hasVxRailBeenDetected.setName("vxRail");
        hasVxRailBeenDetected.setId("vxRail");
        hiddenDiv.add(hasVxRailBeenDetected);
        
        div.add(hiddenDiv);
    }
	
    /**
     * Display Retreat mode HTML div.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
	private void displayRetreatModeSection(Division parent, VMSettings vmSettings) {
	    // A heading with a help link, then a division holding the enabling and the disabling
	    // duration inputs. The division is added to parent only after both inputs are in it.
	    Heading heading = Heading.h3();
	    heading.add(new Text(resMap.get(kRetreatModeHeader)));
	    ApcHelp help = new ApcHelp();
	    help.setHelpId(ApcHelp.VSPHERE_CLUSTER_SERVICES);
	    heading.add(help);
	    parent.add(heading);

	    Division drsdiv = new Division();
	    drsdiv.add(FormHelper.createLabelTextInputValueDiv("enableRetreatModeDurationForm", 
	            resMap.get(kEnablingRetreatModeDuration),
	            Integer.valueOf(vmSettings.getDisableVClsDelay()).toString(), null, PARAM_ENABLE_RETREAT_MODE_DURATION, null, 
	            INPUT_MAX_LENGTH_6, null, resMap.get(kSecondsUnitLabel), 
	            resMap.get(kEnableRetreatModeDurationNote)));
	    drsdiv.add(FormHelper.createLabelTextInputValueDiv("disableRetreatModeDurationForm", 
	            resMap.get(kDisablingRetreatModeDuration),
	            Integer.valueOf(vmSettings.getEnableVClsDelay()).toString(), null, PARAM_DISABLE_RETREAT_MODE_DURATION, null, 
	            INPUT_MAX_LENGTH_6, null, resMap.get(kSecondsUnitLabel),
	            resMap.get(kDisableRetreatModeDurationNote)));

	    parent.add(drsdiv);

	}

    /**
     * Display high availability HTML div.
     *
     * @param parent the parent div
     * @param vmSettings the vm settings parameter
     */
	private void displayHASection(Division parent, VMSettings vmSettings) {
	    // A heading with a help link, then the disable-HA checkbox followed by the disable delay
	    // and enable delay inputs. Their division is added to parent last.
	    Heading header = Heading.h3();
	    header.add(new Text(resMap.get(kHAHeader)));
	    ApcHelp help = new ApcHelp();
	    help.setHelpId(ApcHelp.VMWARE_HA_MODE);
	    header.add(help);
	    parent.add(header);

	    Division disableHAdiv = new Division();
	    disableHAdiv.add(FormHelper.createLabelCheckboxValueDiv("disableHAForm", 
	            resMap.get(kHACheckbox),
	            vmSettings.isDisableHAMode(), "haCheckbox", PARAM_DISABLE_HA, 
	            resMap.get(kHANote)));
	    disableHAdiv.add(FormHelper.createLabelTextInputValueDiv("disableHADurationForm", 
	            resMap.get(kDisableHADuration), 
	            Integer.valueOf(vmSettings.getDisableHADelay()).toString(), null, PARAM_DISABLE_HA_DURATION, null, 
	            INPUT_MAX_LENGTH_6, null, resMap.get(kSecondsUnitLabel), 
	            resMap.get(kDisableHADurationNote)));
	    disableHAdiv.add(FormHelper.createLabelTextInputValueDiv("enableHADurationForm", 
	            resMap.get(kEnableHADuration), 
	            Integer.valueOf(vmSettings.getEnableHADelay()).toString(), null, PARAM_ENABLE_HA_DURATION, null, 
	            INPUT_MAX_LENGTH_6, null, resMap.get(kSecondsUnitLabel), 
	            resMap.get(kEnableHADurationNote)));

	    parent.add(disableHAdiv);
	}
	
    /**
     * Creates the shutdown settings resource strings div.
     *
     * @return Container for resource strings
     */
	private Division createShutdownSettingsResourceStrings() {

		// Builds the jsres block of four spans with fixed ids. The single variable div is rebound
		// for each span, and each span is added to jsres before that happens, so all four stay in
		// the block.
		Division jsres = new Division();
		jsres.setId("jsres");

		Span div = new Span(resMap.get(kRequiredField));
		div.setId("resRequiredFieldValidation");
		jsres.add(div);

		div = new Span(resMap.get(kRangeValidation));
		div.setId("resRangeValidation");
		jsres.add(div);

		div = new Span(resMap.get(kDigitsValidation));
		div.setId("resDigitsValidation");
		jsres.add(div);

		div = new Span(resMap.get(kMultipleSelection));
		div.setId("res_multiple_selection");
		jsres.add(div);
		return jsres;
	}
	
    /**
     * Gets the inventory tree helper.
     *
     * @param pageContext the page context
     * @return the inventory tree helper
     */
	private InventoryTreeHelper getInventoryTreeHelper(PageContext pageContext) {
    	// Advanced shutdown mode builds a HostNMCMappingHelper from readUPSSetupsFromConfig, the
    	// page context's NMC list and readMappedHostsFromConfig, then initializes it. Simple mode
    	// builds a TargetHostSelectionHelper from the HostConfigSettings host list and returns it
    	// as built.
    	InventoryTreeHelper treeHelper;
    	//in the Advanced setup we will use mapping trees
    	if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
    		treeHelper = new HostNMCMappingHelper(services.getAdvancedSetupHelper().readUPSSetupsFromConfig(),
        			Utils.getNMCList(pageContext, true, true), 
        			services.getAdvancedSetupHelper().readMappedHostsFromConfig(), services);
    		treeHelper.initialize();
    	//in the Simple mode we will use collection trees
    	} else {
    		TargetHostSelectionHelper hostHelper = new TargetHostSelectionHelper(
            			services.getVirtualConfigurationManager().parseHostListParameter("HostConfigSettings"), true, true, services);
    		treeHelper = hostHelper;
    	}
    	return treeHelper;
	}
	
	/**
	 * Creates the SCVMM VM settings HTML.
	 *
	 * @param parent the parent
	 * @param vmSettings the vm settings
	 * @param isWizardPage the is wizard page
	 * @param isGlobal the is global page
	 * @param pageContext the page context
	 */
	public void createSCVMMVMSettings(Container parent, 
			VMSettings vmSettings, boolean isWizardPage, boolean isGlobal, PageContext pageContext) {
	    
		// The error container comes first, as in createVMSettingsHTML, followed by the host
		// maintenance checkbox and duration. Each of these is restyled to labelvaluediv row after
		// it is created.
		Division errorContainer = new Division();
		errorContainer.setId("errorcontainer");
		errorContainer.add(new Text(resMap.get(kVMSettingsError)));
		errorContainer.setCssClass("ui-state-error ui-corner-all");
		parent.add(errorContainer);
		
		//host maintenance mode
		Division div = FormHelper.createLabelCheckboxValueDiv("hostMaintenanceLabel", resMap.get(kEnableHostMaintenance), 
				vmSettings.getHostMaintenanceEnabled(), "vmenableHostMaintenance", PARAM_HOST_MAINTENANCE_ENABLED, 
				resMap.get(kEnableHostMaintenance));
        div.setCssClass("labelvaluediv row");
        parent.add(div);
        
        div = FormHelper.createLabelTextInputValueDiv("hostMaintenanceDurationDiv", resMap.get(kHostMaintenanceDuration), 
        		String.valueOf(vmSettings.getHostMaintenanceDuration()), null, PARAM_HOST_MAINTENANCE_DURATION, null, INPUT_MAX_LENGTH_6, 
        		null, resMap.get(kSecondsUnitLabel), resMap.get(kHostMaintenanceDurationNote));
        div.setCssClass("labelvaluediv row");
        parent.add(div);
        
		// The SCVMM version is compared with "2008" ignoring case. equalsIgnoreCase returns false
		// for a null version, so a null version takes the tree path. When the strings match, the
		// host shutdown fields are skipped and displayHostShutdownOption stays true.
		String vmmVersion = services.getVirtualConfigurationManager().getSCVMMVersion();
        String scvmm2008Version = "2008";
        boolean displayHostShutdownOption = true;
        if (!scvmm2008Version.equalsIgnoreCase(vmmVersion)) {
		    // The tree helper refreshes its mapped hosts before it is asked about BMC. If no
		    // mapped host has BMC enabled, the host shutdown fields are left out and the flag
		    // becomes false.
		    InventoryTreeHelper treeHelper = getInventoryTreeHelper(pageContext);
		    if (treeHelper != null) {
		        treeHelper.refreshMappedHosts();
		        boolean isBMCEnabled = treeHelper.isBMCEnabledForAnyMappedHosts();
		        if (!isBMCEnabled) {
		            displayHostShutdownOption = false;
		        }
		    }
		
        	//enable host shutdown mode
        	if (displayHostShutdownOption) {
        		Division div1 = FormHelper.createLabelCheckboxValueDiv("hostShutdownLabel", 
        				resMap.get(kEnableHostShutdown), vmSettings.getHostShutdownEnabled(), 
        				PARAM_HOST_SHUTDOWN_ENABLED, PARAM_HOST_SHUTDOWN_ENABLED, resMap.get(kEnableHostShutdown));
        		div1.setCssClass("labelvaluediv row");
        		parent.add(div1);
        		
        		Division div2 = FormHelper.createLabelTextInputValueDiv("hostShutdownDurationDiv", 
        				resMap.get(kHostShutdownDuration), String.valueOf(vmSettings.getHostShutdownDuration()), 
        				null, PARAM_HOST_SHUTDOWN_DURATION, null, INPUT_MAX_LENGTH_6, null, 
        				resMap.get(kSecondsUnitLabel), resMap.get(kHostShutdownDurationNote));
        		div2.setCssClass("labelvaluediv row");
        		parent.add(div2);
        	}
        }
        
        // Written on every call, so the session holds the result of the latest render. It is false
        // only when the BMC check found no enabled host.
        pageContext.getSession().setAttribute(PARAM_DISPLAY_HOST_SHUTDOWN_OPTION,
                displayHostShutdownOption);
		
        if (isWizardPage) {
        	//hidden field is used by jquery validate to check if it's "valid" page
        	Input hiddenInput = new Input();
        	hiddenInput.setName(PARAM_VMSETTINGS_HIDDEN_INPUT);
        	hiddenInput.setId(PARAM_VMSETTINGS_HIDDEN_INPUT);
        	hiddenInput.setType("hidden");
        	hiddenInput.setValue("X");
        	parent.add(hiddenInput);
        	
        } else if (isGlobal && services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
        	//group layout should have apply to all groups checkbox
        	Division globalDiv = FormHelper.createLabelCheckboxValueDiv("ApplyToAllCardsLabel",
        			resMap.get(kApplyGlobalVMSettings), vmSettings.isApplySettingsToAllGroups(), "globalvmsettings", 
        			"globalvmsettings", resMap.get(kApplyGlobalVMSettings));
            // The apply-to-all checkbox appears only on a non-wizard global page in advanced
            // shutdown mode. Wizard pages get the hidden marker instead, never both.
            globalDiv.setCssClass("labelvaluediv row");
        	parent.add(globalDiv);
        }
        
        // The validation spans close the form here too, after all controls.
        parent.add(createShutdownSettingsResourceStrings());
    }
	
	
	/**
	 * Return help id based on hypervisor type.
	 * @return the cluster shutdown help id.
	 */
	private Integer getClusterShutdownHelpId() {
	    // Checked in order: isNutanixAHV, then isNutanixESXi, then the rest. A host carrying both
	    // Nutanix flags therefore gets the AHV help id.
	    if (isNutanixAHV) {
	        return ApcHelp.CLUSTER_SHUTDOWN_STARTUP_AHV;
	    } else if (isNutanixESXi) {
	        return ApcHelp.CLUSTER_SHUTDOWN_STARTUP_ESXI;
	    } else if (isHyperflex) {
	        return ApcHelp.CLUSTER_SHUTDOWN_STARTUP;
	    } else {
	        return ApcHelp.CLUSTER_SHUTDOWN_STARTUP;
	    }
	}
	
	/**
	 * Return help id based on hypervisor type.
	 * @return the CVM shutdown help id.
	 */
	private Integer getCvmShutdownHelpId() {
	    // Uses the same precedence as getClusterShutdownHelpId, with one extra isSimplivity case
	    // before the default.
	    if (isNutanixAHV) {
	        return ApcHelp.CVM_SHUTDOWN_STARTUP_AHV;
	    } else if (isNutanixESXi) {
	        return ApcHelp.CVM_SHUTDOWN_STARTUP_ESXI;
	    } else if (isHyperflex) {
	        return ApcHelp.CONTROLLER_VM_SHUTDOWN_STARTUP;
	    } else if (isSimplivity) {
	        return ApcHelp.OMNISTACK_VIRTUAL_CONTROLLER_SHUTDOWN_STARTUP;
	    } else {
	        return ApcHelp.CONTROLLER_VM_SHUTDOWN_STARTUP;
	    }
	}
}
