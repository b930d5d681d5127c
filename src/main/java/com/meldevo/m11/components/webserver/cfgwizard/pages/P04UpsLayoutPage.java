/*
 * Builds the wizard page where the UPS layout is chosen from a radio group of four options with
 * values 1, 2, 3 and 5. Before building it, setupForm adjusts the session: it drops fixPage,
 * stores the prior layout as an Integer under prevUPSMode, and sets the IPv6 setting from whether
 * a multicast attribute exists. The ESXIConfiguration session value then steers the rest: 1
 * deletes the virtualisation status property file, while 2 tries a vCenter connection, logs out,
 * may add an information message and swaps in the VMware label. setupLanguage supplies every text
 * field used here.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputRadio;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This page asks the user to define the layout used by their UPS.
 */
public class P04UpsLayoutPage extends CfgWizardPage {
    private static final Logger logger = LogManager.getLogger(P04UpsLayoutPage.class);

    // Constants
    private static final String kUpsConfigLabel = ".UpsConfigLabel";
    /**
     * The k-constants starting with a dot are suffixes joined to getI11nPrefix; for example
     * kUpsConfigLabel becomes CfgWizard.P04UpsLayoutPage.UpsConfigLabel.
     */
    private String theUpsConfigLabel;
    // UPS Label in case of ESXI HA, FT enabled
    private static final String kUpsConfigLabelVMware = ".UpsConfigLabelVMware";
    /**
     * Used as the radio group label only when the session's ESXIConfiguration parses to 2.
     */
    private String theUpsConfigLabelVMware;

    private static final String kUpsConfigNote = ".UpsConfigNote";
    private String theUpsConfigNote;
    private static final String kUpsConfigValidation = ".UpsConfigValidationNote";
    private String theUpsConfigValidation;

    private static final String kUpsConfigOption1 = ".UpsConfigOption1";
    private String theUpsConfigOption1;
    private static final String kUpsConfigOption2 = ".UpsConfigOption2";
    private String theUpsConfigOption2;
    private static final String kUpsConfigOption3 = ".UpsConfigOption3";
    private String theUpsConfigOption3;
    private static final String kUpsConfigOption4 = ".UpsConfigOption4";
    private String theUpsConfigOption4;

    private static final String kSingleImageDescription = ".SingleImageDescription";
    private String theSingleImageDescription;
    private static final String kRedundantImageDescription = ".RedundantImageDescription";
    private String theRedundantImageDescription;
    private static final String kParallelImageDescription = ".ParallelImageDescription";
    private String theParallelImageDescription;
    private static final String kMultipleUPSImageDescription = ".MultipleUPSImageDescription";
    private String theMultipleUPSImageDescription;

    /**
     * The same info icon path is passed for all four options.
     */
    private static final String kImageIcon = "/images/Info32.png";

    private String theNotSupportedConfigText;
    /**
     * This key and kCloseButton are complete keys from other groups, so they are looked up without
     * this page's prefix.
     */
    private static final String kNotSupportedConfig = "CfgWizard.HostNMCMappingPage.NotSupportedConfig";
    private String theCloseButtonText;
    private static final String kCloseButton = "PCNS.CloseButton";

	private ConfigurationManager config;

    public P04UpsLayoutPage(ServiceManager services) {
        super(services);
    }

    @Override
    protected String getPageName() {
        return "Ups Physical Configuration";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.UPS_CONFIGURATION;
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.P04UpsLayoutPage";
    }

    /**
     * Reads the VMWareDetails stored under vmware_details and asks the inherited vmwareConnection
     * for a vCenter connection. Returns null when no details are stored or when the attempt throws
     * one of the two caught exceptions, which are logged at error level.
     */
    private ServiceInstance getVCenterConnectionFromSession(PageContext aCtx) {
        VMWareDetails details = (VMWareDetails) aCtx.getSession().getAttribute("vmware_details");
        ServiceInstance serviceInstance = null;
        if (details != null) {
            try {
                serviceInstance = vmwareConnection.getVCenterConnection(details, false);
            } catch (RemoteException e) {
                logger.error(e);
            } catch (MalformedURLException e) {
                logger.error(e);
            }
        }
        return serviceInstance;
    }

    @Override
    protected void setupForm(Container cfgWizardForm, PageContext aCtx) {
        // The fixPage attribute is removed on every build of this form, before any other session
        // work.
        HttpSession session = aCtx.getSession();

        // Remove this javascript parm
        session.removeAttribute("fixPage");

        // Check there is a previous UPS mode defined
        Object upsMode = aCtx.getSession().getAttribute(Setting.UpsConfig.toString());
        // With no layout in the session yet, the value from Utils.readUPSConfigurationMode is
        // turned into a string, so both sources go through the same parse below.
        if (upsMode == null) {
            // Try reading the ups mode prior to the wizard
            upsMode = Utils.readUPSConfigurationMode().toString();
        }

        // Only string values are parsed; for example "5" is stored as Integer 5 under prevUPSMode,
        // while a non-numeric string is logged at debug level and leaves prevUPSMode as it was.
        if (upsMode != null && upsMode instanceof String) {
            try {
                aCtx.getSession().setAttribute("prevUPSMode", Integer.valueOf((String) upsMode));
            } catch (NumberFormatException nfe) {
                logger.debug(nfe);
            }
        }

        // Setup the ipv6 configuration
        Object igmpSetting = session.getAttribute("multicast");
        // Any non-null multicast attribute, whatever its value, selects IPv6 configuration "2";
        // otherwise "1" is stored, in both cases as a string.
        if (igmpSetting != null) {
            session.setAttribute(Setting.IPv6NetworkConfiguration.toString(), Integer.toString(2));
        } else {
            session.setAttribute(Setting.IPv6NetworkConfiguration.toString(), Integer.toString(1));
        }
        
        Integer ESXiConfig = null;
        Object ESXiConfigObject = session.getAttribute(Setting.ESXIConfiguration.toString());
        // The setting is parsed from its string form; a value that is not a number is logged and
        // leaves ESXiConfig null, which skips both VMware branches below and yields the default
        // radio group.
        if (ESXiConfigObject != null) {
            try {
                ESXiConfig = Integer.valueOf(ESXiConfigObject.toString());
            } catch (NumberFormatException e) {
                logger.error(e);
            }
        }
        
        // Clear the virtualisation status property file if vmware is not enabled
        if(ESXiConfig != null && ESXiConfig.equals(1))
        {
        	// The file path comes from a static getter on VirtualisationStatusStore; delete runs
        	// only when the file exists.
        	services.getVirtualisationStatusStore();
			File virtualizationStorePropertyFile = new File(VirtualisationStatusStore.getVirtualStorePropertyFilePath());
        	if(virtualizationStorePropertyFile.exists()){
        		virtualizationStorePropertyFile.delete();
        	}
        	
        }
        
        // Add the radio group of ups selections
        WizardInputRadio r = null;
        // With ESXiConfig equal to 2, a vCenter connection is attempted from stored details, the
        // PCNS host is looked up, and the vCenter server is logged out before the form is built;
        // the information message appears only when a host was found.
        if(ESXiConfig != null && ESXiConfig.equals(2)){
        	getVCenterConnectionFromSession(aCtx);
        	String pcnsHost = services.getHostSystemUtils().getPCNSHost();
        	vmwareConnection.logoutVCenterServer();
        	if(pcnsHost != null){
            	// Add a information message 
        		cfgWizardForm.add(createInformationMsg());
        	}
        	// Add HA, FT enabled Vmware UPS configuration label
            r = new WizardInputRadio(Setting.UpsConfig.toString(), theUpsConfigLabelVMware,
            		theUpsConfigValidation, theUpsConfigNote);
            // Both branches add the same options, values 1, 2, 3 and 5 with no 4, and differ only
            // in the group label.
            r.addOption(Integer.valueOf(1), theUpsConfigOption1, kImageIcon, "",
                    "/images/Single.png");
            r.addOption(Integer.valueOf(2), theUpsConfigOption2, kImageIcon, "",
                    "/images/Multiple.png");
            r.addOption(Integer.valueOf(3), theUpsConfigOption3, kImageIcon, "",
                    "/images/Parallel.png");
            r.addOption(Integer.valueOf(5), theUpsConfigOption4, kImageIcon, "",
                    "/images/AdvancedShutdown.png");
    	}else{
    		// Add default UPS configuration label
	        r = new WizardInputRadio(Setting.UpsConfig.toString(), theUpsConfigLabel,
	                theUpsConfigValidation, theUpsConfigNote);
	        r.addOption(Integer.valueOf(1), theUpsConfigOption1, kImageIcon, "",
	                "/images/Single.png");
	        r.addOption(Integer.valueOf(2), theUpsConfigOption2, kImageIcon, "",
	                "/images/Multiple.png");
	        r.addOption(Integer.valueOf(3), theUpsConfigOption3, kImageIcon, "",
	                "/images/Parallel.png");
	        r.addOption(Integer.valueOf(5), theUpsConfigOption4, kImageIcon, "",
	                "/images/AdvancedShutdown.png");
    	}
        
        // r is assigned in both branches, so the group is always added.
        cfgWizardForm.add(r);

        // Very ugly way to get lots of long i18ned text into the javascript
        cfgWizardForm.add(createResourceStrings());

        // Add the wait dialog graphics
        thePage.add(createWaitDialog());
    }

    /**
     * Builds a jsres division holding the close button text in span resCloseButton; unlike
     * LoginPage's block it sets no hidden class, and it is added to the form rather than to
     * thePage.
     */
    private HTML createResourceStrings() {
        Division res = new Division();
        res.setId("jsres");
        // Add close button string
        Span resSpan = new Span(theCloseButtonText);
        resSpan.setId("resCloseButton");
        res.add(resSpan);
        return res;
    }

	/**
	 * Builds the notice shown when a PCNS host was found under ESXi configuration 2: an
	 * exclamation image followed by the not-supported text, in a division with id infomsg and
	 * jQuery UI state and corner classes.
	 */
	private Division createInformationMsg() {
		Image warningImg = new Image("/images/exclamation.gif");
		warningImg.setCssClass("warningImg");
		
        Division configNotSupportedDiv = new Division();
        configNotSupportedDiv.setId("infomsg");
        configNotSupportedDiv.add(warningImg);
        configNotSupportedDiv.add(new Text(theNotSupportedConfigText));
        configNotSupportedDiv.setCssClass("ui-state-default ui-corner-all");
        
        return configNotSupportedDiv;
	}

    @Override
    protected void setupLanguage(Locale aLocale) {
        // Setup the common i11n strings
        super.setupLanguage(aLocale);

        // The bundle is fetched after the base class sets the common strings, and serves every
        // lookup below.
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(aLocale);

        // Initialise display values
        theUpsConfigLabel = Utils.getResourceString(bundle, this.getI11nPrefix() + kUpsConfigLabel);
        theUpsConfigLabelVMware = Utils.getResourceString(bundle, this.getI11nPrefix() + kUpsConfigLabelVMware);
        theUpsConfigNote = Utils.getResourceString(bundle, this.getI11nPrefix() + kUpsConfigNote);
        theUpsConfigValidation = Utils.getResourceString(bundle, this.getI11nPrefix() + kUpsConfigValidation);

        theUpsConfigOption1 = Utils.getResourceString(bundle, this.getI11nPrefix() + kUpsConfigOption1);
        theUpsConfigOption2 = Utils.getResourceString(bundle, this.getI11nPrefix() + kUpsConfigOption2);
        theUpsConfigOption3 = Utils.getResourceString(bundle, this.getI11nPrefix() + kUpsConfigOption3);
        theUpsConfigOption4 = Utils.getResourceString(bundle, this.getI11nPrefix() + kUpsConfigOption4);

        theSingleImageDescription = Utils.getResourceString(bundle, this.getI11nPrefix() + kSingleImageDescription);
        theRedundantImageDescription = Utils.getResourceString(bundle, this.getI11nPrefix()
                + kRedundantImageDescription);
        theParallelImageDescription = Utils.getResourceString(bundle, this.getI11nPrefix() + kParallelImageDescription);
        theMultipleUPSImageDescription = Utils.getResourceString(bundle, this.getI11nPrefix()
                + kMultipleUPSImageDescription);
        theNotSupportedConfigText = Utils.getResourceString(bundle, kNotSupportedConfig);
        theCloseButtonText = Utils.getResourceString(bundle, kCloseButton);
    }
}
