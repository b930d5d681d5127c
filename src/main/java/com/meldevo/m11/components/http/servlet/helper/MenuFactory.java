/*
 * Builds the list of top-level navigation menus for the web UI, each with its items, from the
 * current UPS data and software settings. makeNewMenu reads the data models once and caches
 * capability flags in instance fields. It then calls the private per-menu builders in display
 * order, and each builder reads those shared fields to decide which items to add. The flags are
 * instance state rewritten at the start of every build, so makeNewMenu is synchronized to keep
 * concurrent builds on one factory from mixing them. Each item carries a localized label, a target
 * path and the not-found text.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.interfaces.IPropertyKeys;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;

public class MenuFactory implements IPropertyKeys
{
    // Menu IDs 
    private static final String kMenuIdUPS = "ups";
    /**
     * These IDs, with kMenuIdUPS above, are the first argument of each NewMenu, one per sub-menu
     * builder.
     */
    private static final String kMenuIdPowerChute = "powerchute";
    private static final String kMenuIdShutdown = "shutdown";
    private static final String kMenuIdEnergy = "energy";
    private static final String kMenuIdLogging = "logging";
    
    // Properties read once per makeNewMenu() call
    private boolean isSimpleSignalling = true;
    /**
     * The flags below are overwritten at the start of every makeNewMenu call, so their initial
     * values only hold until the first build.
     */
    private boolean isCommunicating = false;
    private boolean hasOutletGroups = false;
    private boolean isLoadSheddingSupported = true;
    private boolean isOutletSetupSupported = true;
    private boolean isEnergyUsageSupported = true;
    private boolean isBackUPS = false;
    private boolean isJPBackUPS = false;
    /**
     * Passed as the last argument of every NewMenu and NewMenuItem; reloaded from the
     * ValueNotFound key on each build.
     */
    private String theValueNotFound = "";
    
    /**
     * makeNewMenu constructs the top level menus and their menu items.
     * It also keeps track of the properties that might change how
     * the menus are structured.  For example, if simpleSignaling is
     * true, fewer menu items are shown.
     * 
     * @param ld - properties for lookups
     * @param upsName - UPS model name
     * @return Array list of sub menus
     */
    public synchronized ArrayList<NewMenu> makeNewMenu (LocaleData ld, String upsName)
    {
        // Filled in display order: UPS, PowerChute, Shutdown, Energy when shown, then Logging.
        ArrayList<NewMenu> subMenuList = new ArrayList<NewMenu>();

        // These asserts are checked only when the JVM runs with assertions enabled; otherwise a
        // null model passes on to the flag computations below.
        IOutletSystem iOutletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
        assert (iOutletSystem != null);

        IOutputSystem iOutputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);
        assert (iOutputSystem != null);

        IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
        assert (upsStatus != null);

        IPCBESettings pcBesSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
        assert (pcBesSettings != null);

        IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        assert (upsCapabilities != null);

        // Communicating Check
        isCommunicating = ((null != upsStatus) && (1 == upsStatus.getCommunicationStatus()));
        
        // /////////////////////////////////////////////////////////////////////
        // Set local property variables once so they stay the same
        // while the menu is being created.
        // /////////////////////////////////////////////////////////////////////

        isSimpleSignalling = ((null == upsStatus) || upsCapabilities.isSimpleSignalling());

        // Both Back-UPS flags hide the SNMP and Product Center items, and the scheduled and manual
        // shutdown items, in the builders below.
        isBackUPS = ((null != upsCapabilities) ? upsCapabilities.isBackUPS() : false);
        try
        {
            // A DataModelException from the settings model is treated as not a JP Back-UPS rather
            // than aborting the menu build.
            isJPBackUPS = ((null != pcBesSettings) ? pcBesSettings.isJPBackUPS() : false);
        }
        catch (DataModelException dme)
        {
            isJPBackUPS = false;
        }
        
        hasOutletGroups = ((null != iOutletSystem) ? iOutletSystem.isOutletGroupsSupported() : false); 
        // Outlet setup also requires outlet group support, so a system that reports setup support
        // without groups gets no Outlet Setup item.
        isOutletSetupSupported = (hasOutletGroups && ((null != iOutletSystem) ? iOutletSystem.isOutletSetupSupported() : false)); 
        // Load shedding is read independently here, but the Shutdown menu only consults it inside
        // its outlet-groups branch.
        isLoadSheddingSupported = ((null != iOutletSystem) ? iOutletSystem.isLoadSheddingSupported() : false);

        // The Energy menu needs this flag and also full (not simple) signalling.
        isEnergyUsageSupported = ((null != iOutputSystem) ? iOutputSystem.isRealPowerPctSupported() : false);
        
        
        //  *******     RESOURCE BUNDLE - Setup  ********************************************************************************************************************
        theValueNotFound = ld.getProperty("ValueNotFound");

        // UPS menu title: unknown model unless communicating
        String menuTitle = ld.getProperty("UPS.UnknownModelName");
        // Not communicating keeps the unknown-model text. Communicating with simple signalling
        // uses the generic simple name, and otherwise the caller's model name is used.
        if (isCommunicating)
        {
            if (isSimpleSignalling)
            {
                menuTitle = ld.getProperty("UPS.SimpleName");
            }
            else
            {
                menuTitle = upsName;
            }
        }

        // ////////////////////////////////////////////////////////////////////
        // Sub menus in display order
        // ////////////////////////////////////////////////////////////////////
        subMenuList.add(makeUpsMenu(ld, menuTitle));
        // The PowerChute builder gets pcBesSettings directly because it reads the Product Center
        // URL from it.
        subMenuList.add(makePowerChuteMenu(ld, pcBesSettings));
        subMenuList.add(makeShutdownMenu(ld));
        // Example: with simple signalling true this menu is skipped even when energy usage is
        // supported, giving four menus instead of five.
        if(!isSimpleSignalling && isEnergyUsageSupported){
            subMenuList.add(makeEnergyMenu(ld));
        }
        subMenuList.add(makeLoggingMenu(ld));

        return subMenuList;
    }
    
    // ////////////////////////////////////////////////////////////////////
    // Sub Menu - UPS
    // ////////////////////////////////////////////////////////////////////
    private NewMenu makeUpsMenu(LocaleData ld, String upsName){
        NewMenu menu;
        String link = null;

        ArrayList<NewMenuItem> menuItemList = new ArrayList<NewMenuItem>();
        // ////////////////////////////////////////////////////////////////////
        // Top level Menu - Status
        // ////////////////////////////////////////////////////////////////////
        if (isCommunicating)
        {
            // Here upsName is the title chosen by makeNewMenu, which may be the generic simple
            // name rather than the model name.
            menu = new NewMenu(kMenuIdUPS, upsName, theValueNotFound);
            
            menuItemList.add(new NewMenuItem("UPS.Status", ld.getProperty("UPS.Status"), "/status", theValueNotFound));
            // Not Simple
            if (!isSimpleSignalling)
            {
                // The resulting order is Status, Outlet Setup if supported, Battery Management,
                // Diagnostics, with UPS Settings appended after this branch.
                if(isOutletSetupSupported)
                    menuItemList.add(new NewMenuItem("UPS.OutletSetup", ld.getProperty("UPS.OutletSetup"), "/outletsetup", theValueNotFound));
                menuItemList.add(new NewMenuItem("UPS.BatteryManagement", ld.getProperty("UPS.BatteryManagement"), "/batterymanagement", theValueNotFound));
                menuItemList.add(new NewMenuItem("UPS.Diagnostics", ld.getProperty("UPS.Diagnostics"), "/diagnostics", theValueNotFound));
            }
        }
        // NOT Communicating
        else
        {
            // Without communication only the Status item is offered, under the unknown-model
            // title.
            menu = new NewMenu(kMenuIdUPS, ld.getProperty("UPS.UnknownModelName"), theValueNotFound);
            
            menuItemList.add(new NewMenuItem("UPS.Status", ld.getProperty("UPS.Status"), "/status", theValueNotFound));
        }

        if (isCommunicating && !isSimpleSignalling)
        {
            // Added after the if/else so UPS Settings ends the list whenever it is present.
            menuItemList.add(new NewMenuItem("UPS.UPSSettings", ld.getProperty("UPS.UPSSettings"), "/upspowersettings", theValueNotFound));
        }
        
        menu.setMenuItems(menuItemList);
        return menu;
    }
    
    // ////////////////////////////////////////////////////////////////////
    // Sub Menu - PowerChute Business Edition
    // ////////////////////////////////////////////////////////////////////
    private NewMenu makePowerChuteMenu(LocaleData ld, IPCBESettings pcBesSettings){
        String link = null;
        NewMenu menu;

        ArrayList<NewMenuItem> menuItemList = new ArrayList<NewMenuItem>();
        menu = new NewMenu(kMenuIdPowerChute, ld.getProperty("PowerChute.PowerChute"), theValueNotFound);
        
        // Events and Email Settings appear for every UPS type.
        menuItemList.add(new NewMenuItem("PowerChute.Events", ld.getProperty("PowerChute.Events"), "/eventactionscfg", theValueNotFound));
        menuItemList.add(new NewMenuItem("PowerChute.EmailSettings", ld.getProperty("PowerChute.EmailSettings"), "/emailsettings", theValueNotFound));

        //  Back-UPS models have no SNMP Settings or Product Center Link.
        if(!isBackUPS && !isJPBackUPS){
            menuItemList.add(new NewMenuItem("PowerChute.SNMPSettings", ld.getProperty("PowerChute.SNMPSettings"), "/snmpsettings", theValueNotFound));

            // Links to the Product Center URL taken from the settings model. Of all the menu items
            // built here, this is the only one created with the extra true argument.
            menuItemList.add(new NewMenuItem("ProductCenterLinkTitle", ld.getProperty("ProductCenterLinkTitle"), pcBesSettings.getProductCenterUrl(), theValueNotFound, true));
        }
        // Preferences is added after the optional SNMP and Product Center items, so it always ends
        // this menu.
        menuItemList.add(new NewMenuItem("PowerChute.Preferences", ld.getProperty("PowerChute.Preferences"), "/preferences", theValueNotFound));
        
        menu.setMenuItems(menuItemList);
        return menu;
    }

    // ////////////////////////////////////////////////////////////////////
    // Sub Menu - SHUTDOWN
    // ////////////////////////////////////////////////////////////////////
    private NewMenu makeShutdownMenu(LocaleData ld){
        String link;
        NewMenu menu;
        ArrayList < NewMenuItem > menuItemList = new ArrayList < NewMenuItem > ();

        // The Shutdown menu is always added, but when not communicating its item list stays empty.
        menu = new NewMenu(kMenuIdShutdown, ld.getProperty("Shutdown.ServerShutdown"), theValueNotFound);
        
        if (isCommunicating)
        {
            // With simple signalling, only Shutdown Settings appears. Otherwise the Set Up Wizard
            // comes first.
            if (!isSimpleSignalling)
            {
                menuItemList.add(new NewMenuItem("Shutdown.SetUpWizard", ld.getProperty("Shutdown.SetUpWizard"), "/config", theValueNotFound));
            }

            menuItemList.add(new NewMenuItem("Shutdown.ShutdownSettings", ld.getProperty("Shutdown.ShutdownSettings"), "/shutdownsettings", theValueNotFound));

            if (!isSimpleSignalling)
            {
                //        Back-UPS models have no Scheduled/Manual Shutdown
                if(!isBackUPS && !isJPBackUPS){

                    menuItemList.add(new NewMenuItem("Shutdown.ScheduledShutdown", ld.getProperty("Shutdown.ScheduledShutdown"), "/scheduledshutdown", theValueNotFound));
    
                    // Sequence, Manual Shutdown and Load Shed (when supported) need outlet groups;
                    // Scheduled Shutdown and Shutdown Now do not. Example: full signalling, not
                    // Back-UPS, groups without load shedding gives Wizard, Settings, Scheduled,
                    // Sequence, Manual, Shutdown Now.
                    if (hasOutletGroups)
                    {
                        menuItemList.add(new NewMenuItem("Shutdown.Sequence", ld.getProperty("Shutdown.Sequence"), "/outletcfg", theValueNotFound));
                        if(isLoadSheddingSupported)
                            menuItemList.add(new NewMenuItem("Shutdown.LoadShed", ld.getProperty("Shutdown.LoadShed"), "/loadshed", theValueNotFound));
                        menuItemList.add(new NewMenuItem("Shutdown.ManualShutdown", ld.getProperty("Shutdown.ManualShutdown"), "/manualshutdown", theValueNotFound));
                    }
                    menuItemList.add(new NewMenuItem("Shutdown.ShutdownNow", ld.getProperty("Shutdown.ShutdownNow"), "/shutdownnow", theValueNotFound));
                }
            }
        }

        menu.setMenuItems(menuItemList);
        return menu;
    }

    // ////////////////////////////////////////////////////////////////////
    // Sub Menu - EnergyUsage
    // ////////////////////////////////////////////////////////////////////
    private NewMenu makeEnergyMenu(LocaleData ld){
        NewMenu menu;
        String link;
        ArrayList < NewMenuItem > menuItemList = new ArrayList < NewMenuItem > ();

        menu = new NewMenu(kMenuIdEnergy, ld.getProperty("Energy.Management"), theValueNotFound);
        
        // makeNewMenu only calls this builder when signalling is not simple, so on that path this
        // test always passes.
        if (!isSimpleSignalling)
        {
            menuItemList.add(new NewMenuItem("Energy.Reporting", ld.getProperty("Energy.Reporting"), "/energyreporting", theValueNotFound));
            menuItemList.add(new NewMenuItem("Energy.Settings", ld.getProperty("Energy.Settings"), "/energysettings", theValueNotFound));
        }
        menu.setMenuItems(menuItemList);
        return menu;

    }
    
    // ////////////////////////////////////////////////////////////////////
    // Sub Menu - LOGGING
    // ////////////////////////////////////////////////////////////////////
    private NewMenu makeLoggingMenu(LocaleData ld){
        NewMenu menu;
        String link;
        ArrayList < NewMenuItem > menuItemList = new ArrayList < NewMenuItem > ();

        menu = new NewMenu(kMenuIdLogging, ld.getProperty("Log.Logging"), theValueNotFound);
        
        menuItemList.add(new NewMenuItem("Log.ViewEventLog", ld.getProperty("Log.ViewEventLog"), "/eventlog", theValueNotFound));
        // The data log is hidden for simple signalling, while the event log and log settings are
        // always listed.
        if (!isSimpleSignalling)
        {
            menuItemList.add(new NewMenuItem("Log.ViewDataLog", ld.getProperty("Log.ViewDataLog"), "/datalog", theValueNotFound));
        }
        menuItemList.add(new NewMenuItem("LogSettings", ld.getProperty("LogSettings"), "/logsettings", theValueNotFound));

        menu.setMenuItems(menuItemList);
        return menu;
    }

}
