/*
 * Central table of URL path constants and the servlet mappings built from them. theContents lists
 * the main web interface and theConsoleContents a smaller outlet and energy set. Each row holds
 * three strings: the path prefix, the fully qualified servlet class name and a security-level code
 * from kInsecure to kSecureConsole. The two getters hand out these arrays to whatever registers
 * the servlets. Several prefixes name the same servlet class, so one class may serve a read path
 * and its matching "set" path. Adding a page means adding a constant and a row in the right table
 * with the level it needs.
 */
package com.meldevo.m11.components.http;

public class ServerConfig {

    public static final String kDefaultPath = "/";
    public static final String kConsolePath = "/console";
    /**
     * Frame parts: the original content pane, banner, main page and menu servlet are all
     * kSecurePage rows in theContents.
     */
    public static final String kOriginalContentPanePath = "/original";
    public static final String kBannerPath = "/banner";
    public static final String kMainPath = "/main";
    /**
     * Must stay "/error", because APCErrorHandler forwards to that literal. It is the only prefix
     * at kInsecure in the console table.
     */
    public static final String kErrorPath = "/error";
    public static final String kMenuServlet = "/MenuServlet";

    /**
     * Status is mapped at kSecurePage, while Configure and Diagnostics, which take user input, are
     * kSecureForm.
     */
    public static final String kStatusPath = "/status";
    public static final String kConfigurePath = "/configure";
    public static final String kDiagnosticsPath = "/diagnostics";

    /**
     * EnvironmentStatus is kSecurePage; the probe and contact pages are kSecureForm.
     */
    public static final String kEnvironmentStatusPath = "/environmentstatus";
    public static final String kEnvironmentProbePath = "/environmentprobe";
    public static final String kEnvironmentContactPath = "/environmentcontact";


    /**
     * The event log view, header and body are kSecurePage, and the footer and configure rows are
     * kSecureForm. This page-versus-form split repeats in the data log group.
     */
    public static final String kEventLogViewPath = "/eventlogview";
    public static final String kEventLogHeaderPath = "/eventlogheader";
    public static final String kEventLogBodyPath = "/eventlogbody";
    public static final String kEventLogFooterPath = "/eventlogfooter";
    public static final String kEventLogConfigurePath = "/eventlogconfigure";

    /**
     * EventsActions is kSecurePage; the link page, recipients list and the new email and broadcast
     * recipient pages are kSecureForm.
     */
    public static final String kEventsActionsPath = "/eventsactions";
    public static final String kEventsActionsLinkPagePath = "/eventsactionslinkpage";
    public static final String kEventsRecipientsPath = "/eventsrecipients";
    public static final String kNewUserPath = "/newuser";
    public static final String kNewEmailRecipientPath = "/newemailrecipient";
    public static final String kNewBroadcastRecipientPath = "/newbroadcastrecipient";

    /**
     * Same layout as the event log group: view, header and body at kSecurePage, footer and
     * configure at kSecureForm.
     */
    public static final String kDataLogViewPath = "/datalogview";
    public static final String kDataLogHeaderPath = "/datalogheader";
    public static final String kDataLogBodyPath = "/datalogbody";
    public static final String kDataLogFooterPath = "/datalogfooter";
    public static final String kDataLogConfigurePath = "/datalogconfigure";

    /**
     * Shutdown settings and simple shutdown settings are kSecurePage; system settings and
     * shutdown-now are kSecureForm.
     */
    public static final String kPSShutdownSettingsPath = "/psshutdownsettings";
    public static final String kPSSimpleShutdownSettingsPath = "/simpleshutdownsettings";
    public static final String kPSSystemSettingsPath = "/pssystemsettings";
    public static final String kPSShutdownNowPath = "/psshutdownnow";

    public static final String kSwitchedOutletPath = "/outlets";

    public static final String kConfigureWizardPath = "/configurewizard";
    public static final String kCWStepTwoPath ="/cwsteptwo";
    public static final String kCWStepThreePath ="/cwstepthree";
    public static final String kCWStepFourPath ="/cwstepfour";
    public static final String kCWStepFivePath ="/cwstepfive";

    /**
     * Both manual and simple-shutdown configuration map to their own servlets at kSecureForm.
     */
    public static final String kConfigureManuallyPath ="/configuremanually";
    public static final String kConfigureSimpleShutdownPath ="/configuresimpleshutdown";

    /**
     * Help and help-about are kInsecure rows, so they are listed with the pages that carry no
     * authentication requirement.
     */
    public static final String kHelpContentsPath = "/help";
    public static final String kHelpAboutPath ="/helpabout";

    /**
     * Login, access-denied and logout map to SecurityForm, SecurityAccessDenied and LogoutServlet,
     * all at kInsecure.
     */
    public static final String kLoginPath ="/login";
    public static final String kLoginFailedPath ="/accessdenied";
    public static final String kLogoutPath ="/logout";

    /**
     * Quick status and context help are also kInsecure rows in theContents.
     */
    public static final String kQuickStatusPath ="/quickstatus";
    public static final String kContextHelpPath ="/contexthelp";

    public static final String kWebUIPath ="/webUI";

    public static final String kOutletConfigPath = "/config/outletgroups";
    public static final String kSetOutletConfigPath = "/config/setoutletgroups";
    public static final String kSetTargetOutletConfigPath = "/config/settargetoutlets";
    public static final String kOutletCommandPath = "/config/outletcommand";
    public static final String kSetOutletCommandPath = "/config/setoutletcommand";
    public static final String kSetTargetOutletCommandPath = "/config/setoutletcommand";

    public static final String kOutletGetSelectionPath = "/getoutletselection";
    public static final String kOutletSetSelectionPath = "/setoutletselection";

    public static final String kOutletGroupsPath = "/outletgroups";

    /**
     * Both load-shed paths go to LoadShedServlet: kSecureForm in the main table, kSecureConsole in
     * the console table.
     */
    public static final String kLoadShedPath = "/loadshed";
    public static final String kSetLoadShedPath = "/setloadshed";

    /**
     * Status, control, command and set-command all go to OutletStatusServlet. In the main table
     * all four are kSecureForm; in the console table all four are kSecureConsole.
     */
    public static final String kOutletStatusPath = "/outletstatus";

    public static final String kOutletCtrlPath   = "/outletctrl";
    public static final String kOutletCmdPath    = "/outletcmd";
    public static final String kSetOutletCmdPath = "/setoutletcmd";
    
    /**
     * The setup path and its "set" path both map to OutletSetupServlet.
     */
    public static final String kOutletSetupPath    = "/outletsetup";
    public static final String kSetOutletSetupPath = "/setoutletsetup";

    /**
     * The cfg path and its "set" path both map to OutletGroupsServlet. kOutletGroupsPath,
     * "/outletgroups", is a different prefix.
     */
    public static final String kOutletCfgPath    = "/outletcfg";
    public static final String kSetOutletCfgPath = "/setoutletcfg";
    
    /**
     * The energy management page and the four period and cfg paths below all map to
     * EnergyMgtServlet.
     */
    public static final String kEnergyMgtPath = "/energymgt";
    
    public static final String kEnergyPeriodPath    = "/energyperiod";
    public static final String kSetEnergyPeriodPath = "/setenergyperiod";

    public static final String kEnergyCfgPath    = "/energycfg";
    public static final String kSetEnergyCfgPath = "/setenergycfg";

    /**
     * Security levels are strings placed in the third column of each row. The table comment names
     * that column "need authentication", and "0" marks the rows with none. Being strings, they
     * have to be compared with equals, not ==.
     */
    public static final String kInsecure   = "0";
    public static final String kSecurePage = "1";
    public static final String kSecureForm = "2";
    public static final String kSecureConsole = "3";
    public static final String kDefaultRole = "user";
    public static final String kAuthenticated = "authenticated";

    /**
     * Rows are prefix, class name and level, always three strings. Class names are plain strings,
     * so the compiler does not check that the classes exist, and a misspelt name goes unnoticed at
     * build time.
     */
    private static final String[][] theContents = {
        // prefix,servlet class,need authentication,
        {kOriginalContentPanePath,"com.meldevo.m11.components.http.servlet.OriginalContentPane",kSecurePage} ,
        {kBannerPath,"com.meldevo.m11.components.http.servlet.Banner",kSecurePage} ,
        {kMainPath, "com.meldevo.m11.components.http.servlet.Main",kSecurePage},
        {kMenuServlet, "com.meldevo.m11.components.http.servlet.ApcMenuServlet",kSecurePage},

        {kStatusPath, "com.meldevo.m11.components.http.servlet.Status",kSecurePage},
        {kConfigurePath, "com.meldevo.m11.components.http.servlet.Configure",kSecureForm},
        {kDiagnosticsPath, "com.meldevo.m11.components.http.servlet.Diagnostics",kSecureForm},

        {kEnvironmentStatusPath, "com.meldevo.m11.components.http.servlet.EnvironmentStatus",kSecurePage},
        {kEnvironmentProbePath, "com.meldevo.m11.components.http.servlet.EnvironmentProbe",kSecureForm},
        {kEnvironmentContactPath, "com.meldevo.m11.components.http.servlet.EnvironmentContact",kSecureForm},

        {kEventLogViewPath, "com.meldevo.m11.components.http.servlet.EventLogView",kSecurePage},
        {kEventLogHeaderPath, "com.meldevo.m11.components.http.servlet.EventLogHeader",kSecurePage},
        {kEventLogBodyPath, "com.meldevo.m11.components.http.servlet.EventLogBody",kSecurePage},
        {kEventLogFooterPath, "com.meldevo.m11.components.http.servlet.EventLogFooter",kSecureForm},
        {kEventLogConfigurePath, "com.meldevo.m11.components.http.servlet.EventLogConfigure",kSecureForm},

        {kEventsActionsPath, "com.meldevo.m11.components.http.servlet.EventsActions",kSecurePage},
        {kEventsActionsLinkPagePath, "com.meldevo.m11.components.http.servlet.EventsActionsLinkPage",kSecureForm},
        {kEventsRecipientsPath, "com.meldevo.m11.components.http.servlet.EventsRecipients",kSecureForm},
        {kNewEmailRecipientPath, "com.meldevo.m11.components.http.servlet.NewEmailRecipient",kSecureForm},
        {kNewBroadcastRecipientPath, "com.meldevo.m11.components.http.servlet.NewBroadcastRecipient",kSecureForm},

        {kDataLogViewPath, "com.meldevo.m11.components.http.servlet.DataLogView",kSecurePage},
        {kDataLogHeaderPath, "com.meldevo.m11.components.http.servlet.DataLogHeader",kSecurePage},
        {kDataLogBodyPath, "com.meldevo.m11.components.http.servlet.DataLogBody",kSecurePage},
        {kDataLogFooterPath, "com.meldevo.m11.components.http.servlet.DataLogFooter",kSecureForm},
        {kDataLogConfigurePath, "com.meldevo.m11.components.http.servlet.DataLogConfigure",kSecureForm},

        {kPSShutdownSettingsPath, "com.meldevo.m11.components.http.servlet.PSShutdownSettings",kSecurePage},
        {kPSSimpleShutdownSettingsPath, "com.meldevo.m11.components.http.servlet.PSSimpleShutdownSettings",kSecurePage},
        {kPSSystemSettingsPath, "com.meldevo.m11.components.http.servlet.PSSystemSettings",kSecureForm},
        {kPSShutdownNowPath, "com.meldevo.m11.components.http.servlet.PSShutdownNow",kSecureForm},

        {kConfigureManuallyPath, "com.meldevo.m11.components.http.servlet.ConfigureManually",kSecureForm},
        {kConfigureSimpleShutdownPath, "com.meldevo.m11.components.http.servlet.ConfigureSimpleShutdown",kSecureForm},

        {kOutletSetupPath, "com.meldevo.m11.components.http.servlet.OutletSetupServlet",kSecureForm},
        {kSetOutletSetupPath, "com.meldevo.m11.components.http.servlet.OutletSetupServlet",kSecureForm},
        
        {kOutletCfgPath, "com.meldevo.m11.components.http.servlet.OutletGroupsServlet",kSecureForm},
        {kSetOutletCfgPath, "com.meldevo.m11.components.http.servlet.OutletGroupsServlet",kSecureForm},

        {kOutletStatusPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet",kSecureForm},
        {kOutletCtrlPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet",kSecureForm},
        {kOutletCmdPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet",kSecureForm},
        {kSetOutletCmdPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet",kSecureForm},

        {kLoadShedPath, "com.meldevo.m11.components.http.servlet.LoadShedServlet",kSecureForm},
        {kSetLoadShedPath, "com.meldevo.m11.components.http.servlet.LoadShedServlet",kSecureForm},

        {kEnergyMgtPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureForm},
        {kEnergyPeriodPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureForm},
        {kSetEnergyPeriodPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureForm},
        {kEnergyCfgPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureForm},
        {kSetEnergyCfgPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureForm},

        {kHelpContentsPath, "com.meldevo.m11.components.http.servlet.Help",kInsecure},
        {kHelpAboutPath, "com.meldevo.m11.components.http.servlet.HelpAbout",kInsecure},
        {kQuickStatusPath, "com.meldevo.m11.components.http.servlet.QuickStatus",kInsecure},
        {kContextHelpPath, "com.meldevo.m11.components.http.servlet.ContextHelp",kInsecure},

        {kErrorPath, "com.meldevo.m11.components.http.servlet.ErrorServlet",kInsecure},
        {kLoginPath, "com.meldevo.m11.components.http.servlet.SecurityForm", kInsecure},
        {kLoginFailedPath, "com.meldevo.m11.components.http.servlet.SecurityAccessDenied", kInsecure},
        {kLogoutPath, "com.meldevo.m11.components.http.servlet.LogoutServlet", kInsecure},
    };

    /**
     * Repeats the outlet, load-shed and energy prefixes from theContents at kSecureConsole, plus
     * the error page. The same prefix therefore has a different level depending on which table is
     * in use.
     */
    private static final String[][] theConsoleContents = {
        // prefix,servlet class,need authentication,
        {kOutletCfgPath, "com.meldevo.m11.components.http.servlet.OutletGroupsServlet",kSecureConsole},
        {kSetOutletCfgPath, "com.meldevo.m11.components.http.servlet.OutletGroupsServlet",kSecureConsole},

        {kOutletSetupPath, "com.meldevo.m11.components.http.servlet.OutletSetupServlet",kSecureConsole},
        {kSetOutletSetupPath, "com.meldevo.m11.components.http.servlet.OutletSetupServlet",kSecureConsole},
        
        {kLoadShedPath, "com.meldevo.m11.components.http.servlet.LoadShedServlet",kSecureConsole},
        {kSetLoadShedPath, "com.meldevo.m11.components.http.servlet.LoadShedServlet",kSecureConsole},

        {kOutletStatusPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet",kSecureConsole},
        {kOutletCtrlPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet",kSecureConsole},
        {kOutletCmdPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet",kSecureConsole},
        {kSetOutletCmdPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet",kSecureConsole},

        {kEnergyMgtPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureConsole},
        {kEnergyPeriodPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureConsole},
        {kSetEnergyPeriodPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureConsole},
        {kEnergyCfgPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureConsole},
        {kSetEnergyCfgPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet",kSecureConsole},

        {kErrorPath, "com.meldevo.m11.components.http.servlet.ErrorServlet",kInsecure},
    };

    /**
     * Returns the array itself, not a copy. A caller that writes into it changes the table for
     * every later caller.
     */
    public static String[][] getServlets() {
        return theContents;
    }
    /**
     * Same sharing as getServlets: the console array is returned directly.
     */
    public static String[][] getConsoleServlets() {
        return theConsoleContents;
    }
}
