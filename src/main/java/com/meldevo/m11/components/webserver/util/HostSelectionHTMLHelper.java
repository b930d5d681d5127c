/*
 * Builds the HTML element trees (divisions, text and images) for the host selection, per-VM target
 * host and host-to-outlet-group mapping pages. The constructor loads every localized string into
 * fields through setupLanguage, and the page builders read those fields afterwards. The three list
 * builders decide which warning and error banners to show from the platform flags of the virtual
 * configuration manager. They then ask a tree helper to render the host trees and buttons, and
 * finally add a hidden "res" division whose data attributes and resource strings the page script
 * reads. Some session attributes are read and then cleared so they show only once ("vm_settings",
 * "reg_error", "reg_success"); others are only read ("outlet_off", "outlet_pending_off").
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.components.webserver.model.Host;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostSelectionHTMLHelper
{
   private static final Logger logger = LogManager.getLogger(HostSelectionHTMLHelper.class);
   
   /**
    * Localized texts for the current locale, each assigned once in setupLanguage from the key
    * constants below; every banner and dialog builder reads them instead of looking resources up
    * again.
    */
   private String theSCVMMNoHostsAvailableErrorText;
   private String theNoHostsAvailableErrorText;  
   private String theNutanixNoHostsAvailableErrorText;
   private String thePCNSNotAvailableError;
   private String theVCSANotAvailableError;
   private String theVCSAHostOrVMNotFound;
   private String theVCSAVMPoweredOff;
   private String theHostsRemovedError;
   private String theNoHostsSelectedErrorText;
   private String theFoundPCNSOnVsanHostText;
   private String thePCNSHostWarningText;
   private String theRemoveButtonText;
   private String theResetButtonText;
   private String theApplyButtonText;
   private String theMultipleSelectionText;
   private String theWaitTitle;
   private String theWaitText;
   private String theVCenterAttemptToConnect;
   private String theConfirmCancelDialogTitleText;
   private String theConfirmCancelDialogText;
   private String theSCVMMAttemptToConnect;
   private String theNutanixAttemptToConnect;

   private String theAllHostsNotMappedWarning;
   private String theAllHostsNotMappedSameGroupWarning;
   private String thePcnsRunningOnVmOrHostWarning;
   private String theOutletPendingOffWarningText;
   private String theOutletPoweredOffWarningText;
   private String theOutletRegResultErrorText;
   private String theOutletRegResultText;
   private String theRegisterWithMultipleOGWarningText;
   private String theRegisterWithNoHostMappedWarningText;
   private String theOutletStateUnknownText;
   private String theOutletStateOffText;
   private String theOutletStateFixedText;
   private String theOutletStatePendingOffText;
   private String theOutletStateOnText;
   private String theYesButtonText;
   private String theNoButtonText;
   private String simplivityClusterConnectionError;
   private String collectvCenterRootCertError;

   /**
    * Resource bundle keys, resolved in setupLanguage through Utils.getResourceString against the
    * web server bundle for the locale passed to the constructor.
    */
   private static final String      kRemoveButton                               = "InventoryHostMapping.RemoveButton";
   private static final String      kResetButton                                = "InventoryHostMapping.ResetButton";
   private static final String      kApplyButton                                = "InventoryHostMapping.ApplyButton";
   private static final String      kMultipleSelection                          = "InventoryHostMapping.MultipleSelection";
   private static final String      kNoHostsSelectedError                       = "TargetHostSelection.NoHostsSelectedError";
   private static final String      kPCNSFoundOnVsanHostError                   = "TargetHostSelection.PCNSRunningOnVsanHostWarning";
   private static final String      kNoHostsAvailableError                      = "InventoryHostMapping.NoHostsAvailableError";
   private static final String      kSCVMMNoHostsAvailableError                 = "Configure.SCVMMIPError";
   private static final String      kNutanixNoHostsAvailableError               = "Configure.NutanixClusterError";
   private static final String      kPCNSHostWarning                            = "TargetHostSelection.PCNSHostNotSelectedWarning";
   private static final String COLLECT_VCENTER_ROOT_CERT_WARNING = "TargetHostSelection.CollectvCenterRootCertWarning";
   private static final String      kWaitTitle                                  = "PCNS.WaitTitle";
   private static final String      kWaitText                                   = "PCNS.WaitText";
   private static final String      kHostsRemovedError                          = "InventoryHostMapping.hostsRemoved";
   private static final String      kVCSANotAvailableError                      = "InventoryHostMapping.VCSANotAvailable";
   private static final String      kPCNSNotAvailableError                      = "InventoryHostMapping.PCNSNotAvailable";
   private static final String      kVCSAHostOrVMNotFound                       = "VCSANotFound.Log";
   private static final String      kVCSAPoweredOff                             = "VCSAVMPoweredOff.Log";
   private static final String      kOutletRegResult                            = "HostNMCMapping.OutletRegResult";
   private static final String      kOutletRegResultError                       = "HostNMCMapping.OutletRegResultError";
   private static final String      kOutletPoweredOffWarning                    = "HostNMCMapping.OutletPoweredOffWarning";
   private static final String      kOutletPendingOffWarning                    = "HostNMCMapping.OutletPendingOffWarning";

   private static final String      kOutletStateUnknown                         = "OutletState.Unknown";

   private static final String      kOutletStateOn                              = "OutletState.On";

   private static final String      kOutletStateOff                             = "OutletState.Off";

   private static final String      kOutletStateFixed                           = "OutletState.Fixed";

   private static final String      kOutletStatePendingOff                      = "OutletState.PendingOff";

   private static final String      kVCenterAttemptToConnect                    = "CfgWizard.VCenterServerDetails.AttemptVCenterServerConnection";
   
   private static final String      kSCVMMAttemptToConnect                      = "CfgWizard.HyperVServerDetails.AttemptHyperVConnection" ;

   private static final String      kNutanixAttemptToConnect                      = "CfgWizard.NutanixClusterDetails.AttemptNutanixClusterConnection" ;

   private static final String kRegisterWithMixedUPSEnvWarning = "HostNMCMapping.RegisterWithMixedUPSEnvWarning";

   private static final String kRegisterWithMultipleOGWarning = "HostNMCMapping.RegisterWithMultipleOGWarning";

   private static final String kRegisterWithNoHostMappedWarning = "HostNMCMapping.RegisterWithNoHostMappedWarning";

   private static final String      kConfirmCancelDialogTitle                   = "HostNMCMappig.ConfirmCancelDialogTitle";

   private static final String      kConfirmCancelDialog                        = "HostNMCMappig.ConfirmCancelDialog";

   private static final String kAllHostsNotMappedWarning = "InventoryHostMapping.AllHostsNotMapped";

   private static final String kAllHostsNotMappedToSameGroup = "InventoryHostMapping.AllHostsNotMappedToSameGroup";

   private static final String kPcnsRunningOnVmOrHost = "InventoryHostMapping.PcnsRunningOnVmOrHost";

   private static final String kYesButton = "PCNS.YesButton";

   private static final String kNoButton = "PCNS.NoButton";

   public static final String      IS_TARGET_HOST_PAGE                         = "isTargetHostPage";
   /**
    * The builders write these names as literal "data-" attributes on the hidden "res" division,
    * for example "data-ismainui" and "data-emptyhostlist", so a change here is not reflected
    * there.
    */
   public static final String IS_MAIN_UI = "ismainui";
   public static final String IS_VM_SETTINGS_PAGE = "isvmsettings";
   public static final String IS_EMPTY_HOST_LIST = "emptyhostlist";
   public static final String IS_EMPTY_MAPPED_LIST = "emptymappedlist";
   /**
    * Page mode flags fixed at construction: isMainUi decides whether the apply button appears, and
    * isVMSettingsPage suppresses reset/apply buttons, the no-host-selected prompt and the VCSA and
    * removed-host banners.
    */
   private boolean isMainUi;
   private boolean isVMSettingsPage;
   private ServiceManager services;
   /**
    * Taken once from the service manager in the constructor, so the VCSA, VMA and vCenter
    * connection checks all use the same connection object for the life of this helper.
    */
   private VMWareConnection vmwareConnection;

   public HostSelectionHTMLHelper(Locale locale, boolean isMainUi, boolean isVMSettingsPage, @NonNull ServiceManager services)
   {
      this.services = services;
      this.vmwareConnection = services.getVmWareConnection();
      this.isMainUi = isMainUi;
      this.isVMSettingsPage = isVMSettingsPage;
      setupLanguage(locale);
   }
  
   /**
    * Adds a banner only when the VCSA status is null or negative, and picks the text by status.
    * Host-not-found and VM-not-found share one text, powered-off has its own, and any other
    * negative value or null falls back to the generic not-available text. A null status reaches
    * the fallback because equals is called on the constant, and equals(null) returns false. The
    * "{0}" in the chosen text is replaced by the HTML of the VMware troubleshooting help anchor.
    */
   public void createVCSAWarning(PageContext context, Container container) {
      logger.debug("createVCSAWarning() - start");
      Integer vcsaStatus = vmwareConnection.getVCSAStatus();
      if (vcsaStatus == null || vcsaStatus < 0) {
         String message = theVCSANotAvailableError;
         if (VMWareConnection.VM_HOST_NOT_FOUND.equals(vcsaStatus) || VMWareConnection.VM_NOT_FOUND.equals(vcsaStatus)) {
            message = theVCSAHostOrVMNotFound;
         } else if (VMWareConnection.VM_POWERED_OFF.equals(vcsaStatus)) {
            message = theVCSAVMPoweredOff;
         }
         logger.debug("createVCSAWarning() - error: {}", message);
         message = message.replace("{0}", ApcHelp.getHelpAnchor(ApcHelp.VMWARE_TROUBLESHOOTING).toHTML(context));
         Division divWarn = new Division();
         divWarn.setId("errorText");
         divWarn.add(new Text(message));
         divWarn.setCssClass("treemsg ui-state-error ui-corner-all");
         container.add(divWarn);
      }
   }

   /**
    * Adds the empty host list banner only when the helper's list is null or empty. Hyper-V is
    * checked before Nutanix AHV, and everything else gets the generic text. Only in that generic
    * branch does the division id change to "vCenterErrorText" when the vCenter connection failed,
    * which gives the page a separate id for that case while the text stays the same.
    */
   private void createEmptyHostListWarning(PageContext context, Container container,  InventoryTreeHelper helper) {

      logger.debug("createEmptyHostListWarning() - start");
      if (helper.getHostList() == null || helper.getHostList().isEmpty()) {

         String errStr;
         String errId = "errorText";
         if (helper.isHyperV()) {
            errStr = theSCVMMNoHostsAvailableErrorText;
         }else if (helper.isNutanixAHV()){
            errStr = theNutanixNoHostsAvailableErrorText;
         }else
         {
            errStr = theNoHostsAvailableErrorText;
            if (!vmwareConnection.isvCenterServerConnectionSuccessful()) {
               logger.debug("createEmptyHostListWarning() - vCenter connection not available");
               errId = "vCenterErrorText";
            }
         }

         logger.debug("createEmptyHostListWarning() - error: {}", errStr);
         Division divWarn = new Division();
         divWarn.setId(errId);
         divWarn.add(new Text(errStr));
         divWarn.setCssClass("treemsg ui-state-error ui-corner-all");
         container.add(divWarn);
      }
   }

   /**
    * The banner text is always the generic PCNS-not-available text. It appears only for a null or
    * negative VMA status that equals one of the three VM codes (host not found, VM not found,
    * powered off); other negative values and null produce no output here.
    */
   private void createVCenterVMWarning(PageContext context, Container container, String pcnsHost) {
      logger.debug("createVCenterVMWarning() - start");
      Integer vmaStatus = vmwareConnection.getVMAStatus();
      if (vmaStatus == null || vmaStatus < 0) {
         String message = thePCNSNotAvailableError;
         if (VMWareConnection.VM_HOST_NOT_FOUND.equals(vmaStatus) || VMWareConnection.VM_NOT_FOUND.equals(vmaStatus) || VMWareConnection.VM_POWERED_OFF.equals(vmaStatus)) {
            logger.debug("createVCenterVMWarning() - error: {}", message);
            message = message.replace("{0}", ApcHelp.getHelpAnchor(ApcHelp.VMWARE_TROUBLESHOOTING).toHTML(context));
            Division divWarn = new Division();
            divWarn.setId("errorText");
            divWarn.add(new Text(message));
            divWarn.setCssClass("treemsg ui-state-error ui-corner-all");
            container.add(divWarn);
         }
      }
   }

   /**
    * Does more than render: when the helper reports removed hosts, it first deletes them from the
    * virtual configuration through removeHostsFromConfig, then shows their names, from
    * getHostsRemovedAsString, in place of "{0}" in the banner text.
    */
   private void createHostsRemovedWarning(PageContext context, Container container, InventoryTreeHelper helper) {

      List<String> removedList = helper.getHostsRemoved();
      if (removedList != null && removedList.size() > 0) {


         services.getVirtualConfigurationManager().removeHostsFromConfig(removedList);
         Division divWarn = new Division();
         divWarn.setId("errorText");
         theHostsRemovedError = theHostsRemovedError.replace("{0}", helper.getHostsRemovedAsString());

         divWarn.add(new Text(theHostsRemovedError));
         divWarn.setCssClass("treemsg ui-state-error ui-corner-all");
         container.add(divWarn);
      }
   }

   /**
    * Always adds the prompt; its id "validationText" and the neutral "ui-state-default" style mark
    * it as a validation hint rather than an error. Callers skip it on the VM settings page.
    */
   public void createNoHostSelectedWarning(PageContext context, Container container) {
      Division divWarn = new Division();
      divWarn.setId("validationText");
      Image warn = new Image("/images/exclamation.gif");
      warn.setCssClass("warningImg");
      divWarn.add(warn);
      divWarn.add(new Text(theNoHostsSelectedErrorText));

      divWarn.setCssClass("treemsg ui-state-default ui-corner-all");
      container.add(divWarn);
   }

   /**
    * Added without any condition by createVMWareMessages.
    */
   private void createPCNSHostWarning(PageContext context, Container container){
      Image warnImg = new Image("/images/exclamation.gif");
      warnImg.setCssClass("warningImg");
      Division divWarn = new Division();
      divWarn.setId("PCNSHostWarning");
      divWarn.add(warnImg);
      divWarn.add(new Text(thePCNSHostWarningText));
      divWarn.setCssClass("treemsg ui-state-default ui-corner-all");
      container.add(divWarn);
   }

   /**
    * Added without any condition for ESXi pages, from both the VMware and the Simplivity branches,
    * with the id "vCenterCertWarning".
    */
   private void createvCenterCertWarning(PageContext context, Container container){
      Image warnImg = new Image("/images/exclamation.gif");
      warnImg.setCssClass("warningImg");
      Division divWarn = new Division();
      divWarn.setId("vCenterCertWarning");
      divWarn.add(warnImg);
      divWarn.add(new Text(collectvCenterRootCertError));
      divWarn.setCssClass("treemsg ui-state-default ui-corner-all");
      container.add(divWarn);
   }

   /**
    * The division carries the title and body text for a wait dialog; the "waitDialog" id and class
    * are the only link to the page that shows it.
    */
   public void createWaitMessage(PageContext context, Container container){
      Division waitDialog = new Division();
      waitDialog.setCssClass("waitDialog");
      waitDialog.setId("waitDialog");
      waitDialog.setTitle(theWaitTitle);
      waitDialog.add(new Text(theWaitText));
      container.add(waitDialog);
   }

   /**
    * Java picks this overload or the HostNMCMappingHelper one by the argument's compile-time type.
    * Here the remove button always appears, reset only off the VM settings page, and apply only
    * off that page and in the main UI. For example, main UI with isVMSettingsPage false gives all
    * three buttons, and the VM settings page gives remove alone.
    */
   public void displayButtons(Container container, InventoryTreeHelper helper){


      helper.displayButton(container, "deletebtn", theRemoveButtonText);
      if(!isVMSettingsPage){
         helper.displayButton(container, "resetbtn", theResetButtonText);
         if(isMainUi)
            helper.displayButton(container, "applybtn", theApplyButtonText);
      }

   }

   public String getResource(String key){

      return null;
   }

   /**
    * Runs only from the constructor. Each field gets whatever Utils.getResourceString returns for
    * its key, so a missing key affects only the banner or label that uses that field. The
    * Simplivity connection error is read from a literal key under the Nutanix cluster section
    * rather than from a constant.
    */
   private void setupLanguage(Locale locale){

      ResourceBundleWrapper res = Utils.getWebServerResourceBundle(locale);

      theRemoveButtonText = Utils.getResourceString(res, kRemoveButton);
      theResetButtonText = Utils.getResourceString(res, kResetButton);
      theApplyButtonText = Utils.getResourceString(res, kApplyButton);
      theMultipleSelectionText = Utils.getResourceString(res, kMultipleSelection);
      theNoHostsSelectedErrorText = Utils.getResourceString(res, kNoHostsSelectedError);
      theFoundPCNSOnVsanHostText = Utils.getResourceString(res, kPCNSFoundOnVsanHostError);
      theNoHostsAvailableErrorText = Utils.getResourceString(res, kNoHostsAvailableError);
      theSCVMMNoHostsAvailableErrorText = Utils.getResourceString(res,kSCVMMNoHostsAvailableError);
      theNutanixNoHostsAvailableErrorText = Utils.getResourceString(res, kNutanixNoHostsAvailableError);
      thePCNSHostWarningText = Utils.getResourceString(res, kPCNSHostWarning);
      theWaitTitle = Utils.getResourceString(res, kWaitTitle);
      theWaitText = Utils.getResourceString(res, kWaitText);
      theHostsRemovedError = Utils.getResourceString(res, kHostsRemovedError);
      theVCSANotAvailableError = Utils.getResourceString(res, kVCSANotAvailableError);
      thePCNSNotAvailableError = Utils.getResourceString(res, kPCNSNotAvailableError);
      theVCSAHostOrVMNotFound = Utils.getResourceString(res, kVCSAHostOrVMNotFound);
      theVCSAVMPoweredOff = Utils.getResourceString(res, kVCSAPoweredOff);
      theVCenterAttemptToConnect = Utils.getResourceString(res, kVCenterAttemptToConnect);
      theSCVMMAttemptToConnect = Utils.getResourceString(res,kSCVMMAttemptToConnect);
      theNutanixAttemptToConnect = Utils.getResourceString(res,kNutanixAttemptToConnect);
      theOutletRegResultText = Utils.getResourceString(res, kOutletRegResult);
      theOutletRegResultErrorText = Utils.getResourceString(res,kOutletRegResultError);
      theOutletPoweredOffWarningText = Utils.getResourceString(res,kOutletPoweredOffWarning);
      theOutletPendingOffWarningText = Utils.getResourceString(res,kOutletPendingOffWarning);
      theOutletStateUnknownText = Utils.getResourceString(res,kOutletStateUnknown);
      theOutletStatePendingOffText = Utils.getResourceString(res,kOutletStatePendingOff);
      theOutletStateFixedText = Utils.getResourceString(res,kOutletStateFixed);
      theOutletStateOffText = Utils.getResourceString(res,kOutletStateOff);
      theOutletStateOnText = Utils.getResourceString(res,kOutletStateOn);
      Utils.getResourceString(res, kRegisterWithMixedUPSEnvWarning);
      theRegisterWithMultipleOGWarningText = Utils.getResourceString(res, kRegisterWithMultipleOGWarning);
      theRegisterWithNoHostMappedWarningText = Utils.getResourceString(res, kRegisterWithNoHostMappedWarning);
      theConfirmCancelDialogTitleText = Utils.getResourceString(res, kConfirmCancelDialogTitle);
      theConfirmCancelDialogText = Utils.getResourceString(res,kConfirmCancelDialog);
      theAllHostsNotMappedWarning = Utils.getResourceString(res,kAllHostsNotMappedWarning);
      theAllHostsNotMappedSameGroupWarning = Utils.getResourceString(res, kAllHostsNotMappedToSameGroup);
      thePcnsRunningOnVmOrHostWarning = Utils.getResourceString(res, kPcnsRunningOnVmOrHost);
      theYesButtonText = Utils.getResourceString(res, kYesButton);
      theNoButtonText = Utils.getResourceString(res, kNoButton);
      simplivityClusterConnectionError = Utils.getResourceString(res, "CfgWizard.NutanixClusterDetails.NutanixClusterNetworkError");
      collectvCenterRootCertError = Utils.getResourceString(res, COLLECT_VCENTER_ROOT_CERT_WARNING);
   }
   
   /**
    * Shown in neutral warning style with an icon. createVMWareMessages decides when, from the
    * ESXi, VxRail, vSAN and maintenance-mode checks.
    */
   private void createPCNSRunningOnVsanHostWarning(Container container){
      Image warnImg = new Image("/images/exclamation.gif");
      warnImg.setCssClass("warningImg");
      Division divWarn = new Division();
      divWarn.setId("PCNSInVsanClusterText");
      divWarn.add(warnImg);
      divWarn.add(new Text(theFoundPCNSOnVsanHostText));
      divWarn.setCssClass("treemsg ui-state-default ui-corner-all");
      container.add(divWarn);
   }
   
   /**
    * Uses the same id and error style as addPcnsRunningOnVMOrHostWarning but has no condition of
    * its own; the Nutanix-on-ESXi branch of createVMWareMessages calls it only when a PCNS host is
    * known.
    */
   private void createPCNSRunningOnVmOrHostWarning(Container container){
      Division  divWarn = new Division();
      divWarn.setId("pcnsRunningOnVmOrHost");
      divWarn.add(new Text(thePcnsRunningOnVmOrHostWarning));
      divWarn.setCssClass("treemsg ui-state-error ui-corner-all");
      container.add(divWarn);
   }
   
   /**
    * Banners are added in a fixed order, which is the order they appear on the page: empty host
    * list, VMA status, PCNS host, certificate, vSAN, then the Nutanix-ESXi and VxRail mapping
    * warnings, and last VCSA status and removed hosts. The VCSA and removed-host banners are
    * skipped on the VM settings page.
    */
   public void createVMWareMessages(PageContext context, Container container, InventoryTreeHelper helper){
      
      createEmptyHostListWarning(context, container, helper);
      createVCenterVMWarning(context, container, helper.getPCNSHost());
      createPCNSHostWarning(context, container);
      createvCenterCertWarning(context, container);
      
      boolean isvxRail = services.getVirtualConfigurationManager().isVxRail(); 
      // The vSAN banner needs all four conditions: ESXi, not VxRail, PCNS installed on a vSAN
      // host, and skip-maintenance-mode turned off. Turning skip-maintenance-mode on hides it even
      // when PCNS runs on a vSAN host.
      if (services.getVirtualConfigurationManager().isESXi() && isvxRail == false
            && services.getVsanUtils().isPCNSInstalledOnVsanHost()
            && (services.getVirtualConfigurationManager().isSkipMaintenanceModeEnabled() == false))
      {
         createPCNSRunningOnVsanHostWarning(container);          
      }
      
      // Nutanix on ESXi outside the VM settings page always gets the all-hosts-not-mapped warning,
      // and gets the PCNS-on-VM-or-host banner only when the helper reports a PCNS host.
      if(services.getVirtualConfigurationManager().isNutanixESXi() 
		  && !isVMSettingsPage){
		  addAllHostsNotMappedWarning(container);
		  String pcnsHost = helper.getPCNSHost();
		  if(pcnsHost != null )
		  {
			  createPCNSRunningOnVmOrHostWarning(container);
		  }
	  }
      // VxRail adds the mapping warning again without checking the page type; a setup that is both
      // Nutanix ESXi and VxRail gets two divisions with the id "allHostsNotMappedWarning".
      if (isvxRail){
    	  addAllHostsNotMappedWarning(container);
      }
      if (!isVMSettingsPage) {
         if (services.getVirtualConfigurationManager().isVCSA())
         {
            createVCSAWarning(context, container);
         }
         createHostsRemovedWarning(context, container, helper);
      }
   }

   /**
    * Adds the empty host list banner only when the list is empty, then always adds the cluster
    * connection error division.
    */
   public void createSimplivityMessages(PageContext context, Container container, InventoryTreeHelper helper){
      addEmptyHostListWarning(context, container, helper);
      addSimplivityValidationErrorDiv(container);
   }

   /**
    * Unlike the VMware path, the all-hosts-not-mapped warning is added here without any condition,
    * and the PCNS banner depends on the configuration manager rather than on the helper's PCNS
    * host.
    */
   public void createNutanixMessages(PageContext context, Container container, InventoryTreeHelper helper){
      createEmptyHostListWarning(context, container, helper);
      addAllHostsNotMappedWarning(container);
      addPcnsRunningOnVMOrHostWarning(container, helper);
   }

   /**
    * The banner appears when PCNS is installed on a VM, or when it is installed on one of the
    * hosts in the helper's current host list, as the configuration manager decides.
    */
   private void addPcnsRunningOnVMOrHostWarning(Container container, InventoryTreeHelper helper) {
      if(services.getVirtualConfigurationManager().isPCNSInstalledOnAVM()
              || services.getVirtualConfigurationManager().isPCNSInstalledOnHostInList(helper.getHostList())){
         Division divWarn = new Division();
         divWarn.setId("pcnsRunningOnVmOrHost");
         divWarn.add(new Text(thePcnsRunningOnVmOrHostWarning));
         divWarn.setCssClass("treemsg ui-state-error ui-corner-all");
         container.add(divWarn);
      }
   }

   /**
    * Always adds the division, even when the connection works. Its fixed "connectionError" id and
    * error style are what the page gets to work with.
    */
   private void addSimplivityValidationErrorDiv(Container container) {
      Division divErr = new Division();
      divErr.setId("connectionError");
      divErr.setCssClass("treemsg ui-state-error ui-corner-all");
      divErr.add(new Text(this.simplivityClusterConnectionError));
      container.add(divErr);
   }
   
   /**
    * In advanced shutdown mode the text asks for every host to be mapped to the same group;
    * otherwise it only asks for every host to be mapped. Either way the id and error style stay
    * the same.
    */
   private void addAllHostsNotMappedWarning(Container container)
   {
	   Division divWarn = new Division();
	   divWarn.setId("allHostsNotMappedWarning");
	   
	   if(services.getAdvancedSetupHelper().isAdvancedShutdownMode())
	   {
		   divWarn.add(new Text(theAllHostsNotMappedSameGroupWarning));
	   }
	   else
	   {
		   divWarn.add(new Text(theAllHostsNotMappedWarning));
	   }
	   
	   
	   divWarn.setCssClass("treemsg ui-state-error ui-corner-all");
	   container.add(divWarn);
   }

   /**
    * Repeats the empty check that createEmptyHostListWarning makes itself, so the result is the
    * same as calling that method directly.
    */
   private void addEmptyHostListWarning(PageContext context, Container container, InventoryTreeHelper helper){
      if(helper.getHostList() == null || helper.getHostList().isEmpty())
         createEmptyHostListWarning(context, container, helper);
   }

   /**
    * mainUi is unboxed on Nutanix AHV, so it must be non-null there; elsewhere it is only turned
    * into the "data-ismainui" value, where null becomes the text "null". Hyper-V and other
    * platforms that are neither ESXi nor Nutanix AHV get no platform banners, only the
    * no-host-selected prompt, the wait dialog, the trees and the buttons.
    */
   public void createTargetHostSelectionLists(PageContext context, Container container, Boolean mainUi){


      // First list is a list of all available hosts (Host List)
      // Second list is a list of hosts for the selected host (Group) (Target Host List)

      TargetHostSelectionHelper helper = null;
      if(services.getVirtualConfigurationManager().isNutanixAHV())
      {
         if(mainUi)
         {
            // The saved "HostConfigSettings" parameter is parsed into the hosts already chosen for
            // the group, used for the main UI and for every platform other than Nutanix AHV.
            helper = new TargetHostSelectionHelper(services.getVirtualConfigurationManager().parseHostListParameter("HostConfigSettings"), true, true, services);
         }
         else
         {
            // every available host is treated as mapped
            helper = new TargetHostSelectionHelper(new ArrayList<Host>(), true,true, services);
            // The helper is built with an empty chosen list, so its own host list is the source
            // here. Each host's IP address becomes an entry of the mapped list; for example, two
            // listed hosts give a mapped list of their two addresses.
            List<String> hosts = helper.getHostList().stream().map(e -> e.getIPAddress()).collect(Collectors.toList());
            helper.setMappedHostList(hosts);
         }
      }
      else
      {
         helper = new TargetHostSelectionHelper(services.getVirtualConfigurationManager().parseHostListParameter("HostConfigSettings"), true, true, services);
      }

      // Simplivity is checked inside the ESXi branch, so a Simplivity setup gets the Simplivity
      // banners plus the certificate warning instead of the full VMware set.
      if(services.getVirtualConfigurationManager().isESXi())
      {
         if (services.getVirtualConfigurationManager().isSimplivity()) {
            createSimplivityMessages(context, container, helper);
            createvCenterCertWarning(context, container);
         }else{
            createVMWareMessages(context, container, helper);
         }

      }else if(services.getVirtualConfigurationManager().isNutanixAHV()){
         createNutanixMessages(context, container, helper);
      }
      
      if (!isVMSettingsPage)
      {
         createNoHostSelectedWarning(context, container);
      }
      createWaitMessage(context, container);
      Division multitree = new Division();   
      multitree.setId("multitree");
      container.add(multitree);

      // The hidden division is appended to the container after the multitree, so the data
      // attributes and resource strings sit after the trees in the page.
      Division res = new Division();
      res.setId("res");
      res.setCssClass("hidden");

      res.setAttribute("data-ismainui", String.valueOf(mainUi));
      // The empty flags come from isEmptyHostList and isEmptyMappedHostList; for the Nutanix
      // non-main-UI case the mapped flag follows the host list, because the mapped list was filled
      // from it above.
      res.setAttribute("data-emptyhostlist", String.valueOf(isEmptyHostList(helper)));
	  res.setAttribute("data-emptymappedlist", String.valueOf(isEmptyMappedHostList(helper)));

      helper.addResourceString(res, "res_multiple_selection", theMultipleSelectionText);
      helper.addResourceString(res, "res_yes_button", theYesButtonText);
      helper.addResourceString(res, "res_no_button", theNoButtonText);
      
      helper.displayHostTree(multitree);
      helper.displayTargetHostTree(multitree, false);
      displayButtons(multitree, helper);
      
      container.add(res);
   }

   /**
    * The VM settings saved in the session are taken once and cleared, so a later render of the
    * page starts from an empty VMSettings. The helper is seeded with that VM's migration target
    * hosts. This builder adds no wait dialog, no no-host-selected prompt and no hidden "res"
    * division.
    */
   public void createCustomTargetHostLists(PageContext context, Container container){


      // First list = list of hosts in the cluster
      // Second list = list of hosts for the specified VM

      Division multiTreeDiv = new Division();   
      multiTreeDiv.setId("multitree");

      VMSettings vmSettings = (VMSettings) context.getSession().getAttribute("vm_settings");
      context.getSession().setAttribute("vm_settings", null);
      if (vmSettings == null)
      {
         vmSettings = new VMSettings();
      }
      TargetHostSelectionHelper helper = new TargetHostSelectionHelper(vmSettings.getMigrationTargetHosts(), true, false, services);
      
      createVMWareMessages(context, container, helper);
      // createVMWareMessages already adds the removed-host banner when this is not the VM settings
      // page, so whether it appears a second time depends on the page flag given to the
      // constructor.
      createHostsRemovedWarning(context, container, helper);
      
      container.add(multiTreeDiv);      
      
      helper.displayHostTree(multiTreeDiv);
      helper.displayTargetHostTree(multiTreeDiv, false);
      displayButtons(multiTreeDiv, helper);
      
   }
   
   /**
    * The helper must be a HostNMCMappingHelper; the casts throw ClassCastException for any other
    * InventoryTreeHelper. The cast in the displayButtons call picks the overload that always shows
    * remove, reset and apply.
    */
   public void createHostNMCMappingLists(PageContext context, Container container, InventoryTreeHelper helper){


      displayCancelButtonConfirmDialog(container);
      
      Division multiTreeDiv = new Division();
      multiTreeDiv.setId("multitree");
      container.add(multiTreeDiv);
      // First list = all hosts in the cluster
      ((HostNMCMappingHelper) helper).displayHostTree(multiTreeDiv);
      ((HostNMCMappingHelper) helper).displayUPSTree(multiTreeDiv);

     displayButtons(multiTreeDiv, (HostNMCMappingHelper) helper);

      Division resultDiv = new Division();
      resultDiv.setId("res");
      resultDiv.setCssClass("hidden");

      helper.addResourceString(resultDiv, "res_multiple_selection", theMultipleSelectionText);
      helper.addResourceString(resultDiv, "res_yes_button", theYesButtonText);
      helper.addResourceString(resultDiv, "res_no_button", theNoButtonText);
      // Uses the isMainUi field set in the constructor, not a parameter as in
      // createTargetHostSelectionLists.
      resultDiv.setAttribute("data-ismainui", String.valueOf(isMainUi));
      resultDiv.setAttribute("data-emptyhostlist", String.valueOf(isEmptyHostList(helper)));
      resultDiv.setAttribute("data-emptymappedlist", String.valueOf(isEmptyMappedHostList(helper)));
      container.add(resultDiv);
      
   }
   
   /**
    * A null helper or a null list counts as empty, so the "data-emptyhostlist" attribute is always
    * "true" or "false".
    */
   private boolean isEmptyHostList(InventoryTreeHelper helper)
   {
	   return helper == null || helper.getHostList() == null || helper.getHostList().isEmpty();
   }
   
   private boolean isEmptyMappedHostList(InventoryTreeHelper helper)
   {
	   return helper == null || helper.getMappedHostList() == null || helper.getMappedHostList().isEmpty();
   }
   /**
    * Picks the connection text with Nutanix AHV checked first, then Hyper-V; any other platform
    * gets the vCenter text.
    */
   public void createConnectionWaitHTML(Container container){
      Division checkConnectionDialog = new Division();
      checkConnectionDialog.setCssClass("checkConnectionDialog");
      checkConnectionDialog.setId("checkConnectionDialog");
      
      Division checkingConnection = new Division();
      checkingConnection.setId("checkingConnection"); 
      checkingConnection.setCssClass("warningMsg ConnectionStatusWait");
      String txtString = "";
      if(services.getVirtualConfigurationManager().isNutanixAHV()){
         txtString = theNutanixAttemptToConnect;
      }else if (services.getVirtualConfigurationManager().isHyperV()){
         txtString = theSCVMMAttemptToConnect;
      }else{
         txtString = theVCenterAttemptToConnect;
      }
      checkingConnection.add(new Text(txtString));
      
      checkConnectionDialog.add(checkingConnection);
      container.add(checkConnectionDialog);
   }
   
   /**
    * The "outlet_off" list is read but not cleared, so the banner comes back on each render while
    * the attribute stays set. An empty list still shows the header with no rows, and each group
    * adds one row in the getOutletGroupInfoStr format.
    */
   public void displayOutletOffWarningDiv(Container container, PageContext context)
   {
      List<OutletGroup> groups =  (List<OutletGroup>)context.getSession().getAttribute("outlet_off");      
      if (groups == null)
      {
         return;
      }
      Division confDiv = new Division();
      container.add(confDiv);
      confDiv.setId("errorText");
      confDiv.setCssClass("treemsg ui-state-error ui-corner-all");
      Division errorMsg = new Division();
      confDiv.add(errorMsg);
      errorMsg.setCssClass("regresult");
      
      errorMsg.add(new Text(theOutletPoweredOffWarningText));
      
      for (OutletGroup g: groups)
      {
         Division outlet = new Division();
         confDiv.add(outlet);
         outlet.setCssClass("regresult regresulterror");
         outlet.add(new Text(getOutletGroupInfoStr(g)));
      }
   }

   /**
    * Same layout as the powered-off banner, but with neutral styling and the "outlet_pending_off"
    * list, which is also left in the session. Each row still uses the error row class.
    */
   public void displayOutletPendingOffWarningDiv(Container container, PageContext context)
   {
      List<OutletGroup> groups =  (List<OutletGroup>)context.getSession().getAttribute("outlet_pending_off");      
      if (groups == null)
      {
         return;
      }
      Division confDiv = new Division();
      container.add(confDiv);
      confDiv.setId("waringText");
      confDiv.setCssClass("treemsg ui-state-default ui-corner-all");
      Division errorMsg = new Division();
      confDiv.add(errorMsg);
      errorMsg.setCssClass("regresult");
      
      errorMsg.add(new Text(theOutletPendingOffWarningText));
      
      for (OutletGroup g: groups)
      {
         Division outlet = new Division();
         confDiv.add(outlet);
         outlet.setCssClass("regresult regresulterror");
         outlet.add(new Text(getOutletGroupInfoStr(g)));
      }
   }

   /**
    * Both result lists are cleared right after reading, so they show only once. If both are null
    * nothing is drawn, not even the registration warnings. Failed groups set the error style and
    * header and come first; the success header and style are used only when there is no failed
    * list. For example, with no failures and successes A (on) and B (selected, pending off), the
    * box is styled as a success, A gets a success row and B an error row.
    */
   public void displayRegistrationResultDiv(Container container, PageContext context)
   {
      List<OutletGroup> failed =  (List<OutletGroup>)context.getSession().getAttribute("reg_error");
      List<OutletGroup> success =  (List<OutletGroup>)context.getSession().getAttribute("reg_success");
      context.getSession().setAttribute("reg_error", null);
      context.getSession().setAttribute("reg_success", null);
      if (failed == null && success == null)
      {
         return;
      }
      
      displayRegistrationWarnings(container, context);
      
      Division confDiv = new Division();
      confDiv.setId("regresultsdiv");
      container.add(confDiv);
      Division regMsg = new Division();
      confDiv.add(regMsg);
      regMsg.setCssClass("regresult");
      
      if (failed != null)
      {
         confDiv.setCssClass("treemsg ui-state-error ui-corner-all");
         regMsg.add(new Text(theOutletRegResultErrorText));
         for (OutletGroup g: failed)
         {
            Division outlet = new Division();
            confDiv.add(outlet);
            outlet.setCssClass("regresult regresulterror");
            outlet.add(new Text(getOutletGroupInfoStr(g)));
         }
      }
      
      if (success != null)
      {
         if (failed == null)
         {
            regMsg.add(new Text(theOutletRegResultText));
            confDiv.setCssClass("treemsg success ui-corner-all");
         }
         for (OutletGroup g: success)
         {
            Division outlet = new Division();
            confDiv.add(outlet);
            // state 3 = pending off
            if (g.isSelected() && g.getState().intValue() == 3)
            {
               outlet.setCssClass("regresult regresulterror");
            } else {
               outlet.setCssClass("regresult regresultsuccess");
            }
            outlet.add(new Text(getOutletGroupInfoStr(g)));
         }
      }
   }

   public void displayRegistrationWarnings(Container container, PageContext context)
   {
      Text multipleOgText = null;
      Text noHostsText = null;
      // Both warnings are skipped unless the context has outlet groups. Each then depends on its
      // own check and is added independently, multiple-outlet-group first.
      if (Utils.hasOutletGroups(context))
      {
         if (services.getAdvancedSetupHelper().hasUPSSetupWithHostsMappedToMultipleOutletGroups()) {
            multipleOgText = new Text(theRegisterWithMultipleOGWarningText);
         }
         if (services.getWebServerUtils().hasUPSWithNoHostsMapped(context)) {
            noHostsText = new Text(theRegisterWithNoHostMappedWarningText);
         }
      }

      if (multipleOgText != null) {
         Division warning = new Division();
         Image warn = new Image("/images/exclamation.gif");
         warn.setCssClass("warningImg");
         warning.add(warn);
         warning.add(multipleOgText);
         warning.setCssClass("treemsg ui-state-default ui-corner-all");
         container.add(warning);
      }
      if (noHostsText != null) {
         Division warning = new Division();
         Image warn = new Image("/images/exclamation.gif");
         warn.setCssClass("warningImg");
         warning.add(warn);
         warning.add(noHostsText);
         warning.setCssClass("treemsg ui-state-default ui-corner-all");
         container.add(warning);
      }
   }

   /**
    * Always shows all three buttons, without looking at the page flags as the InventoryTreeHelper
    * overload does.
    */
   public void displayButtons(Container container, HostNMCMappingHelper helper){

      helper.displayButton(container, "deletebtn", theRemoveButtonText);
      helper.displayButton(container, "resetbtn", theResetButtonText);
      helper.displayButton(container, "applybtn", theApplyButtonText);
      
   }

   /**
    * Gives "<ip> - <name> - <state text>", with the state number turned into text by
    * getOutletState.
    */
   public String getOutletGroupInfoStr(OutletGroup group)
   {
      StringBuffer b = new StringBuffer();
      b.append(group.getIpAddress());
      b.append(" - ");
      b.append(group.getName());
      b.append(" - ");
      b.append(getOutletState(group.getState()));
      return b.toString();
   }
   
   /**
    * Maps 1 to on, 0 to off, 2 to fixed and 3 to pending off. The value 4 and any other value give
    * the unknown text, for example state 7 gives the same result as state 4.
    */
   public String getOutletState(int state)
   {
      String result = theOutletStateUnknownText;
      switch(state)
      {
         case 1:
            result = theOutletStateOnText;
            break;
            
         case 0:
            result = theOutletStateOffText;
            break;
                     
         case 2:
            result = theOutletStateFixedText;
            break;
            
         case 3:
            result = theOutletStatePendingOffText;
            break;
            
         case 4:
            result = theOutletStateUnknownText;
            break;
            
         default:
            
      }
      
      return result;
   }

   /**
    * The dialog's title and text come from the localized fields. The dialog is added to the
    * container before its content is attached, and createHostNMCMappingLists calls this first so
    * it comes before the trees.
    */
   public void displayCancelButtonConfirmDialog(Container container){
      Division confirmDiv = new Division();
      container.add(confirmDiv);
      confirmDiv.setId("confirmdialog");
      confirmDiv.setTitle(theConfirmCancelDialogTitleText);
      Division dlgContentDiv = new Division();
      confirmDiv.add(dlgContentDiv);
      dlgContentDiv.setId("dlgContentDiv");
      dlgContentDiv.add(new Text(theConfirmCancelDialogText));
   }
}
