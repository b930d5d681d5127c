/*
 * Builds the HTML form where each UPS setup's shutdown behaviour is configured.
 * createConfigureGroupShutdownHTML adds an error box, then a heading and a createGroupShutdownDiv
 * body for each setup, then a block of validation messages from createResourceStrings. Every form
 * field name ends in "_" plus the setup's position in the list, so the fields of several setups on
 * one page stay apart. Labels come from resMap, which the constructor fills once for its locale.
 * Which fields appear depends on the setup's UPS count and on flags that the ServiceManager's
 * virtual configuration manager reports on each call.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Heading;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.components.webserver.model.NMC;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.HostNameLookUpTable;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance renders text in the locale given to its constructor, because resMap is filled only
 * there and is not reloaded.
 */
public class AdvancedSetupHTMLHelper {
    private static final Logger logger = LogManager.getLogger(AdvancedSetupHTMLHelper.class);

    // Resource ids
    private static final String kErrorContainer              = "AdvancedShutdown.ErrorContainer";
    private static final String kNumUPSRequired              = "AdvancedShutdown.NumUPSRequiredLabel";
    private static final String kNumUPSRedundant             = "AdvancedShutdown.NumUPSRedundantLabel";
    private static final String kNumUPSTotal                 = "AdvancedShutdown.NumUPSTotalLabel";
    private static final String kRunCommandLabel             = "AdvancedShutdown.RunCommandLabel";
    private static final String kShutdownOnRedundancyLostLabel = "AdvancedShutdown.ShutdownOnRedundancyLostLabel";
    private static final String kCommandFileLabel            = "AdvancedShutdown.CommandFileLabel";
    private static final String kCommandDuration             = "AdvancedShutdown.CommandDurationLabel";
    private static final String kCommandDurationNote         = "AdvancedShutdown.CommandDurationNote";
    /**
     * These keys use other prefixes, but getConfigureGroupShutdownResourceStrings looks them up in
     * the same web server bundle as the rest.
     */
    private static final String kExecuteCommandFileAfterHostShutdown = "Shutdown.ExecuteCommandFileAfterHostShutdown";
    private static final String kCommandDelayLabel           = "Shutdown.CommandDelayLabel";
    private static final String kUPSShutdownLabel            = "Shutdown.UPSShutdownHeader";
    private static final String kInvalidCommandFile          = "Shutdown.InvalidCommandFile";
    private static final String kSeconds                     = "PCNS.SecondsUnitLabel";
    private static final String kRequiredField               = "PCNS.RequiredField";
    private static final String kRangeValidation             = "PCNS.RangeValidation";
    private static final String kTurnOffTheSOGId             = "Shutdown.TurnOffTheSOG";
    private static final String kTurnOffTheUPSId             = "Shutdown.TurnOffTheUPS";
    private static final String kTurnOffNoneId               = "Shutdown.TurnOffNone";
    private static final String kShutdownLocalMachineLabel   = "AdvancedShutdown.ShutdownLocalMachineLabel";
    private static final String kShutdownVirtualHostsLabel   = "AdvancedShutdown.ShutdownVirtualHostsLabel";
    private static final String kShutdownVirtualHostsTooltip = "AdvancedShutdown.ShutdownVirtualHostsTooltip";
    private static final String kShutdownLocalMachineTooltip = "AdvancedShutdown.ShutdownLocalMachineTooltip";
    private static final String kShutdownWarning             = "AdvancedShutdown.ShutdownWarning";
      
    // Param names
    public static final String PARAM_UPS_REQUIRED        = "upsRequired";
    /**
     * Each of these names becomes a field name prefix followed by "_" and the setup index. For
     * example, the command file path of the third setup is posted as cmdFilePath_2.
     */
    public static final String PARAM_CMDFILE_ENABLED     = "cmdFileEnabled";
    public static final String PARAM_CMDFILE_PATH        = "cmdFilePath";
    public static final String PARAM_SHUTDOWN_LOCALMACHINE = "shutdownLocalMachine";
    public static final String PARAM_SHUTDOWN_ON_REDUNDANCY_LOST = "shutdownRedundancyLost";
    public static final String PARAM_CMDFILE_DURATION    = "cmdFileDuration";
    public static final String PARAM_CMDFILE_DELAY       = "cmdFileDelay";
    public static final String PARAM_EXECUTE_COMMAND_FILE_AFTER_HOST_SHUTDOWN = "executeCommandFileAfterHostShutdown"; 
    public static final String PARAM_SHUTDOWN_VIRTUAL_HOSTS = "shutdownVirtualHosts";

    /**
     * These are the values of the turn-off radio buttons. Each is also added to the group name to
     * make the button id, e.g. TurnOff_0_TurnOffUPS.
     */
    public final static String theTurnOffTheUPSName = "TurnOffUPS";
    public final static String theTurnOffTheSOGName = "TurnOffSOG";
    public final static String theTurnOffNoneName = "TurnOffNone";
    
    /**
     * This is the prefix of the radio group name; createUPSSetupTurnOff adds the setup index, so
     * each setup gets its own group, e.g. TurnOff_3.
     */
    public final static String PARAM_TURNOFF = "TurnOff";

    // resource strings by id
    private Map<String, String> resMap = new HashMap<>();

    // ref to service mgr
    private ServiceManager services;
    
    public AdvancedSetupHTMLHelper(Locale loc, @NonNull ServiceManager sm) {
        getConfigureGroupShutdownResourceStrings(loc);
        services = sm;
    }    
    
    /**
     * The idx suffix gives each setup's warning block its own id, pcnsWarning_0, pcnsWarning_1 and
     * so on.
     */
    private void createShutdownPCNSWarning(Container div, int idx)
    {
        // Create warning for div
        Division warningdiv = new Division();
        warningdiv.setId("pcnsWarning_" + idx);
        
        Image warningImg = new Image("/images/exclamation.gif");
        warningImg.setCssClass("warningImg");
        warningdiv.add(warningImg);
        
        Text warningContent = new Text(resMap.get(kShutdownWarning));
        warningdiv.add(warningContent);
        
        warningdiv.setCssClass("pcnsWarning treemsg ui-state-default ui-corner-all");
        
        div.add(warningdiv);
    }

    /**
     * idx counts setups in list order from 0, and that number becomes the field name suffix for
     * each one. An empty list still produces the error box, an empty main division and the
     * resource string block.
     */
    public void createConfigureGroupShutdownHTML(PageContext pc, Container container, List<UPSSetup> setups)
    {
        // error container
        Division errordiv = new Division();
        container.add(errordiv);
        errordiv.setId("errorcontainer");
        errordiv.setCssClass("ui-state-error ui-corner-all");
        Text errortext = new Text(resMap.get(kErrorContainer));
        errordiv.add(errortext);

        // main container
        Division maindiv = new Division();
        container.add(maindiv);
        maindiv.setId("maindiv");
        maindiv.setCssClass("formdiv");

        // setup header and body for each group
        int idx = 0;
        String groupStyle = "UPSSetupGroup";
        String singleStyle = "UPSSetupSingle";
        for (UPSSetup setup: setups) {
            Heading head = new Heading(3);
            maindiv.add(head);
            
            Span ico = new Span();
            // The group icon is used only for more than one UPS; a count of 0 or 1 gets the single
            // icon.
            ico.setCssClass(setup.getTotalNumberOfUPS() > 1 ? groupStyle : singleStyle);
            head.add(ico);
            
            Text headtext = new Text(setup.getNameEsc());
            head.add(headtext);
            
            // The same idx goes into every field name and id in the body, so the heading and its
            // fields stay matched to one setup.
            HTML body = createGroupShutdownDiv(pc, setup, idx);

            maindiv.add(body);
            ++idx;
        }

        container.add(createResourceStrings());
    }

    /**
     * Appends fields in a fixed order: optional warning, UPS required, redundant count, NMC
     * address or total, command file controls, optional after-host-shutdown delay, local and
     * virtual machine shutdown, redundancy-lost checkbox and turn-off radios. Every field name
     * ends in "_" plus idx.
     */
    public HTML createGroupShutdownDiv(PageContext pc, UPSSetup setup, int idx)
    {
        // Counts of 0 and 1 both count as single. A single setup shows its first NMC address
        // instead of the redundant and total counts, and its required and redundancy-lost controls
        // get the hidden class.
        boolean singleUps = setup.getTotalNumberOfUPS() <= 1;
        boolean isManagedHost = services.getVirtualConfigurationManager().isManagedHost();
        boolean isESXi = services.getVirtualConfigurationManager().isESXi();
        boolean isHyperV = services.getVirtualConfigurationManager().isHyperV();
        boolean isNutanixAHV = services.getVirtualConfigurationManager().isNutanixAHV();
        // The PCNS warning and the machine shutdown section appear when this is true. They also
        // appear when the host is neither ESXi nor Hyper-V, so a plain ESXi or Hyper-V host gets
        // neither.
        boolean isVMwareOrNutanix = isManagedHost || isNutanixAHV;
        
        Division groupdiv = new Division();
        if (isVMwareOrNutanix || (!isESXi && !isHyperV))
            createShutdownPCNSWarning(groupdiv, idx);
        
        Division div = null;
        
        // UPS required
        Vector<Option> opt = new Vector<Option>();
        // This builds one option per possible count. A total of 3 gives "1", "2" and "3"; a total
        // of 0 gives an empty select.
        for(int i = 1; i<=setup.getTotalNumberOfUPS(); ++i)
            opt.add(new Option(String.valueOf(i)));
        
        div = FormHelper.createLabelSelectValueDiv(null, resMap.get(kNumUPSRequired), Integer.toString(setup.getUpsRequiredForLoad()), PARAM_UPS_REQUIRED + "_" + idx, PARAM_UPS_REQUIRED, opt);
        groupdiv.add(div);
        // The select is added even for a single UPS, so its upsRequired field is still in the
        // form. In that case it is only given the hidden class.
        div.setCssClass("upsRequiredDiv labelvaluediv");
        if (singleUps)
            div.setCssClass("hidden labelvaluediv");
        
        // UPS Redundant
        if (!singleUps)
        {
            div = FormHelper.createLabelValueDiv(null, resMap.get(kNumUPSRedundant), Integer.toString(setup.getNumberOfRedundantUPS()), null);
            groupdiv.add(div);
            div.setCssClass("upsRedundantDiv labelvaluediv");
        }
        
        // UPS Total or IP
        if ((singleUps) && (!setup.getNMCList().isEmpty()))
        {
            // Only the first NMC entry is shown, even when the list holds more than one.
            String iphost = setup.getNMCList().get(0);
            
            // Check in lookup table
            InetAddress addr = null;
            String url = null;
            try
            {
                // For a host name this does a name lookup, which can take time. If it fails, the
                // failure is logged at debug and the entry is shown as it stands.
                addr = InetAddress.getByName(iphost);
            }
            catch (UnknownHostException e)
            {
                logger.debug(e);
            }
            if (addr != null)
            {
                HostNameLookUpTable lookup = HostNameLookUpTable.getInstance();
                url = lookup.lookUp(addr);
                if (url != null && !iphost.equalsIgnoreCase(url))
                {
                    // append the looked-up host name
                    iphost = iphost + " - " + url;
                }
            }

            
            Division singleip = new Division();
            groupdiv.add(singleip);
            singleip.setCssClass("singleip");
            Text ipTxt = new Text(iphost);
            singleip.add(ipTxt);
        }
        else
        {
            // This branch also runs for a single setup with an empty NMC list, which then shows a
            // total of 0 or 1 instead of an address.
            div = FormHelper.createLabelValueDiv(null, resMap.get(kNumUPSTotal), Integer.toString(setup.getTotalNumberOfUPS()), null);
            groupdiv.add(div);
            div.setCssClass("upsTotalDiv labelvaluediv");
        }

        // Command file
        div = FormHelper.createLabelCheckboxValueDiv(null, resMap.get(kRunCommandLabel), setup.getCmdFileEnabled(), null, PARAM_CMDFILE_ENABLED + "_" + idx, "cmdFileCheckbox", null);
        div.setCssClass("cmdFileCheckboxDiv labelvaluediv");
        groupdiv.add(div);
        div = FormHelper.createLabelTextInputValueDiv(null, 
                                                      resMap.get(kCommandFileLabel), 
                                                      setup.getCmdFilePath(), 
                                                      null, 
                                                      PARAM_CMDFILE_PATH + "_" + idx, 
                                                      "cmdfilepath", 
                                                      Integer.valueOf(256), 
                                                      Integer.valueOf(32),
                                                      null);
        groupdiv.add(div);
        div = FormHelper.createLabelTextInputValueDiv(null, 
                                                      resMap.get(kCommandDuration), 
                                                      Integer.toString(setup.getCmdFileDuration()), 
                                                      null, 
                                                      PARAM_CMDFILE_DURATION + "_" + idx, 
                                                      "cmdfileduration",
                                                      Integer.valueOf(6), 
                                                      null, 
                                                      resMap.get(kSeconds), 
                                                      false, 
                                                      resMap.get(kCommandDurationNote));
        groupdiv.add(div);
        
        // Execute command file after host shutdown checkbox + command delay (only when supported)
        if (services.getVirtualConfigurationManager().isExecuteCommandFileAfterHostShutdownSupported()) {
            // The checkbox and the delay input share this wrapper division, so they form one group
            // that appears only when the manager reports the feature as supported.
            Division cmfFileDelayDiv = new Division();
            groupdiv.add(cmfFileDelayDiv);
            cmfFileDelayDiv.setCssClass("cmfFileDelayDiv");
            
            // Execute command file after host shutdown
            div = FormHelper.createLabelCheckboxValueDiv(null, 
                                                         resMap.get(kExecuteCommandFileAfterHostShutdown), 
                                                         setup.isExecuteCommandFileAfterHostShutdown(), 
                                                         null, 
                                                         PARAM_EXECUTE_COMMAND_FILE_AFTER_HOST_SHUTDOWN + "_" + idx, 
                                                         "cmdFileDelayCheckbox",
                                                         null);
            cmfFileDelayDiv.add(div);
            
            // Delay for command execution
            div = FormHelper.createLabelTextInputValueDiv(null, 
                                                         resMap.get(kCommandDelayLabel), 
                                                         Integer.toString(setup.getCmdFileDelay()), 
                                                         null, 
                                                         PARAM_CMDFILE_DELAY + "_" + idx, 
                                                         "cmdfiledelay",
                                                         Integer.valueOf(6), 
                                                         null, 
                                                         resMap.get(kSeconds));
            cmfFileDelayDiv.add(div);
        }
        
        // shutdown local machine and virtual machines
        if (isVMwareOrNutanix || (!isESXi && !isHyperV))
        {
            // Tooltips stay null unless the host is a managed host or Nutanix AHV. The checkboxes
            // on other hosts are built without them.
            String localMachineTooltip = null;
            String vmsTooltip = null;
            
            if (isVMwareOrNutanix)
            {
                localMachineTooltip = resMap.get(kShutdownLocalMachineTooltip);
                vmsTooltip = resMap.get(kShutdownVirtualHostsTooltip);
            }
            
            boolean isConfigWizardComplete = services.getVirtualConfigurationManager().isConfigWizardComplete();
            boolean shutdownLocalMachine = setup.getLocalMachineShutdownEnabled();
            // Before the configuration wizard is complete, a setup with no hosts shows the
            // local-machine box checked, whatever value was saved.
            if (!isConfigWizardComplete && setup.getHosts().isEmpty())
            {
                shutdownLocalMachine = true;
            }
            div = FormHelper.createLabelCheckboxValueDiv(null, resMap.get(kShutdownLocalMachineLabel), shutdownLocalMachine, 
                    null, PARAM_SHUTDOWN_LOCALMACHINE + "_" + idx, "shutdownLocalMachineCheckbox", localMachineTooltip);
            groupdiv.add(div);
            if (isVMwareOrNutanix)
            {
                // shutdown VMs
                String cssClass = "shutdownVirtualHostsCheckbox";
                boolean shutdownVirtualHosts = setup.isVirtualHostsShutdownEnabled();
                // A setup without hosts gets the extra "physical" class on its virtual-hosts
                // checkbox. Before the wizard is complete, that checkbox is also shown checked.
                if (setup.getHosts().isEmpty())
                {
                    cssClass = "shutdownVirtualHostsCheckbox physical";
                    if (!isConfigWizardComplete)
                    {
                        shutdownVirtualHosts = true;
                    }
                }
                div = FormHelper.createLabelCheckboxValueDiv(null, resMap.get(kShutdownVirtualHostsLabel), shutdownVirtualHosts, 
                        null, PARAM_SHUTDOWN_VIRTUAL_HOSTS + "_" + idx, cssClass, vmsTooltip);
                div.setCssClass("shutdownVirtualHostsCheckboxDiv labelvaluediv");
                groupdiv.add(div);
            }
        }
               
         // Shutdown on redundance lost
        div = FormHelper.createLabelCheckboxValueDiv(null, resMap.get(kShutdownOnRedundancyLostLabel), setup.getRedundancyLostShutdownEnabled(), null, PARAM_SHUTDOWN_ON_REDUNDANCY_LOST + "_" + idx);
        // Like the UPS required select, this checkbox is still added for a single UPS but given
        // the hidden class.
        div.setCssClass("redundancyLostDiv labelvaluediv");
        groupdiv.add(div);
        if (singleUps)
            div.setCssClass("hidden labelvaluediv");

        // turn off UPS
        groupdiv.add(createUPSSetupTurnOff(idx, pc, setup));

        return groupdiv;
    }
    
    /**
     * The spans carry fixed ids with no index. Each page should get this block once, as
     * createConfigureGroupShutdownHTML does after all setups; a second call would repeat the ids.
     */
    public HTML createResourceStrings() {
        Division div = new Division();
        div.setId("jsres");

        Span resRequiredField = new Span(resMap.get(kRequiredField));
        resRequiredField.setId("resRequiredFieldValidation");
        div.add(resRequiredField);

        Span resRangeValidation = new Span(resMap.get(kRangeValidation));
        resRangeValidation.setId("resRangeValidation");
        div.add(resRangeValidation);

        Span resInvalidCommandFile = new Span(resMap.get(kInvalidCommandFile)); 
        resInvalidCommandFile.setId("resInvalidCommandFileValidation");
        div.add(resInvalidCommandFile);

        return div;
    }

    /**
     * Called only from the constructor. Every key that a render method reads from resMap is loaded
     * here, once, from the web server bundle for loc.
     */
    private void getConfigureGroupShutdownResourceStrings(Locale loc) {
        ResourceBundleWrapper webServerRB = Utils.getWebServerResourceBundle(loc);

        resMap.put(kErrorContainer, Utils.getResourceString(webServerRB, kErrorContainer));
        resMap.put(kNumUPSRequired, Utils.getResourceString(webServerRB, kNumUPSRequired));
        resMap.put(kNumUPSRedundant, Utils.getResourceString(webServerRB, kNumUPSRedundant));
        resMap.put(kNumUPSTotal, Utils.getResourceString(webServerRB, kNumUPSTotal));
        resMap.put(kRunCommandLabel, Utils.getResourceString(webServerRB, kRunCommandLabel));
        resMap.put(kCommandFileLabel, Utils.getResourceString(webServerRB, kCommandFileLabel));
        resMap.put(kCommandDuration, Utils.getResourceString(webServerRB, kCommandDuration));
        resMap.put(kExecuteCommandFileAfterHostShutdown, Utils.getResourceString(webServerRB, kExecuteCommandFileAfterHostShutdown));
        resMap.put(kCommandDelayLabel, Utils.getResourceString(webServerRB, kCommandDelayLabel));
        resMap.put(kInvalidCommandFile, Utils.getResourceString(webServerRB, kInvalidCommandFile));
        resMap.put(kShutdownOnRedundancyLostLabel, Utils.getResourceString(webServerRB, kShutdownOnRedundancyLostLabel));
        resMap.put(kSeconds, Utils.getResourceString(webServerRB, kSeconds));
        resMap.put(kRequiredField, Utils.getResourceString(webServerRB, kRequiredField));
        resMap.put(kRangeValidation, Utils.getResourceString(webServerRB, kRangeValidation));
        resMap.put(kUPSShutdownLabel, Utils.getResourceString(webServerRB, kUPSShutdownLabel));
        resMap.put(kTurnOffTheSOGId, Utils.getResourceString(webServerRB, kTurnOffTheSOGId));
        resMap.put(kTurnOffTheUPSId, Utils.getResourceString(webServerRB, kTurnOffTheUPSId));
        resMap.put(kTurnOffNoneId, Utils.getResourceString(webServerRB, kTurnOffNoneId));
        resMap.put(kCommandDurationNote, Utils.getResourceString(webServerRB, kCommandDurationNote));
        resMap.put(kShutdownLocalMachineLabel, Utils.getResourceString(webServerRB, kShutdownLocalMachineLabel));
        resMap.put(kShutdownLocalMachineTooltip, Utils.getResourceString(webServerRB, kShutdownLocalMachineTooltip));
        resMap.put(kShutdownVirtualHostsLabel, Utils.getResourceString(webServerRB, kShutdownVirtualHostsLabel));
        resMap.put(kShutdownVirtualHostsTooltip, Utils.getResourceString(webServerRB, kShutdownVirtualHostsTooltip));
        resMap.put(kShutdownWarning, Utils.getResourceString(webServerRB, kShutdownWarning));
    }
    
    /**
     * The flags are chosen in order: turn off UPS wins over SOG, and none is picked only when
     * neither is set. The SOG button is added only when the NMC list from the page context
     * supports it. A setup saved with SOG on but now unsupported therefore shows none of its
     * buttons checked.
     */
    public Division createUPSSetupTurnOff(int idx, PageContext pc, UPSSetup setup) {
        Division div = new Division();

        boolean turnOffTheUPS = false;
        boolean turnOffTheSOG = false;
        boolean turnOffNone = false;

        if (setup.getTurnOffUps())
            turnOffTheUPS = true;
        else if (setup.getTurnOffSOG())
            turnOffTheSOG = true;
        else
            turnOffNone = true;

        // All buttons share this group name, so the browser lets only one be selected. Each id
        // adds the button value, e.g. TurnOff_2_TurnOffSOG.
        String groupName = PARAM_TURNOFF + "_" + idx;
        String sogName = theTurnOffTheSOGName;
        String upsName = theTurnOffTheUPSName;
        String noneName = theTurnOffNoneName;
        
        // Only the first button carries the section label; the later ones pass an empty label so
        // they line up under it.
        div.add(FormHelper.createLabelRadioButtonLabelValueDiv(null, resMap.get(kUPSShutdownLabel), noneName, turnOffNone, resMap.get(kTurnOffNoneId), groupName + "_" + noneName, groupName));
        div.add(FormHelper.createLabelRadioButtonLabelValueDiv(null, "", upsName, turnOffTheUPS, resMap.get(kTurnOffTheUPSId), groupName + "_" + upsName, groupName));
        // The NMC list is fetched again on every call, so a page with many setups fetches it once
        // per setup.
        List<NMC> nmcIps = Utils.getNMCList(pc, false, true);

        if (services.getAdvancedSetupHelper().isUPSSetupOutletGroupTurnOffSupported(nmcIps, setup)) { 
            div.add(FormHelper.createLabelRadioButtonLabelValueDiv(null, "", sogName, turnOffTheSOG, resMap.get(kTurnOffTheSOGId), groupName + "_" + sogName, groupName));
        }

        return div;
    }
}
