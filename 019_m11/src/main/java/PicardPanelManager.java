/*
 * Drives the installer's forward and back navigation between panels, each identified by a name
 * string. Each inner shadow class pairs a panel name with a rule that picks the following panel,
 * and some rules read flags from the PropertyList passed in. getNextPanel pushes the current name
 * onto a stack, looks up that panel's shadow and asks it for the next name, while getPreviousPanel
 * pops the stack. Shadows that must not be returned to pop their own entry inside nextPanel. The
 * directory step also loads the configuration file and fixes the component selection.
 */
import com.valbeza.util.PropertyList;

import java.io.File;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/* ------------------------------------------------------------ */
/* Manages the links between the installer panels. Each panel
 * also references this object to get the panel links.
 *
 */
class PicardPanelManager
{
    /**
     * The shadow list must be filled before any lookup can succeed; navigation then starts at the
     * welcome panel with an empty back stack.
     */
    PicardPanelManager()
    {
        thePanelStack = new Stack();
        createShadowClasses();

        // Setup with default first panel
        theCurrentPanel = cWelcomePanel;
    }

    /* ------------------------------------------------------------ */
    /* panelShadow names a panel and tells which panel follows it.
     */
    abstract class panelShadow
    {
        /**
         * Called only from getNextPanel, after the current name has already been pushed, so an
         * implementation may pop the stack to drop its own panel from the Back history; it returns
         * the name of the panel to show next.
         */
        abstract String nextPanel(PropertyList propertyList);
        /**
         * Must be distinct among the registered shadows, because findShadow returns the first
         * case-insensitive match.
         */
        abstract String panelName();
    }

    /* ------------------------------------------------------------ */
    class WelcomeShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cPicardCheckRequirementsPanel;
        }

        String panelName()
        {
            return cWelcomePanel;
        }
    }

    class PicardCheckRequirementsShadow
        extends panelShadow
    {
        /**
         * Worked example: with the stack holding [WelcomePanel], getNextPanel pushes
         * PicardCheckRequirementsPanel, this pop removes it again, and License becomes current;
         * Back from License then pops WelcomePanel and skips the requirements check.
         */
        String nextPanel(PropertyList propertyList)
        {
            thePanelStack.pop(); // keep this panel off the back stack
            return cLicensePanel;
        }

        String panelName()
        {
            return cPicardCheckRequirementsPanel;
        }
    }

    class LicenceShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cReadMePanel;
        }

        String panelName()
        {
            return cLicensePanel;
        }
    }

    class ReadMeShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cPicardDirectoryPanel;
        }

        String panelName()
        {
            return cReadMePanel;
        }
    }

    /* ------------------------------------------------------------ */
    /* The component selection is by-passed, so select only the
     * required components. noOptionalComponents also loads the
     * configuration (local) data file first.
     */
    private void saveSelectedChoices()
    {
        // The selection is cleared before the scan, so earlier choices cannot survive; after the
        // loop it holds just the components whose isRequiredComponent() is true.
        Enumeration done;
        PicardInstallableComponent selectedComponent;
        done = PicardInstaller.componentManager.enumerateAllComponents();
        PicardInstaller.componentManager.clearSelection();

        while(done.hasMoreElements()) {
            selectedComponent = (PicardInstallableComponent)done.nextElement();
            if(selectedComponent.isRequiredComponent()) PicardInstaller.componentManager.addSelection(selectedComponent);
        }
    }

    private void noOptionalComponents(PropertyList propertyList)
    {

        // With applicationDirectory "SYS:\APP" and a backslash separator the path is
        // "SYS:\APP\m11.cfg"; if the property is unset, the empty default leaves only the
        // separator and the file name.
        String componentPath = propertyList.getProperty("applicationDirectory", "")
            + File.separator + "m11.cfg";

           PicardInstaller.configuration.load(componentPath);
           saveSelectedChoices();
    }

    /* ------------------------------------------------------------ */
    class PicardDirectoryShadow
        extends panelShadow
    {
        /**
         * Leaving the directory panel loads the configuration and selects the required components,
         * then goes straight to the dumb UPS type panel, so this path never visits the component
         * selection, detect or busy-detect panels.
         */
        String nextPanel(PropertyList propertyList)
        {
            noOptionalComponents(propertyList);

            return cPicardDumbUpsTypePanel;
        }

        String panelName()
        {
            return cPicardDirectoryPanel;
        }
    }

    class PicardComponentSelectionShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cPicardDetectUpsTypePanel;
        }

        String panelName()
        {
            return cPicardComponentSelectionPanel;
        }
    }

    /* ------------------------------------------------------------ */
    class PicardDetectUpsTypeShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            // SkipAutoDetect true skips detection; an absent property defaults to false, and
            // detection then runs in the busy panel.
            if (propertyList.getBooleanProperty("SkipAutoDetect", false))
                return cPicardDumbUpsTypePanel;

            return cPicardBusyDetectPanel;
        }

        String panelName()
        {
            return cPicardDetectUpsTypePanel;
        }
    }

    class PicardBusyDetectShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            // Like the requirements check, the busy panel removes its own entry, so Back from
            // either UPS type panel returns to the detect type panel; UpsDetected true picks the
            // smart panel, and false or absent picks the dumb one.
            thePanelStack.pop(); // keep this panel off the back stack
            if (propertyList.getBooleanProperty("UpsDetected", false))
                return cPicardSmartUpsTypePanel;

            return cPicardDumbUpsTypePanel;
        }

        String panelName()
        {
            return cPicardBusyDetectPanel;
        }
    }

    class PicardDumbUpsTypeShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cPicardUserInfoPanel;
        }

        String panelName()
        {
            return cPicardDumbUpsTypePanel;
        }
    }

    class PicardSmartUpsTypeShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cPicardUserInfoPanel;
        }

        String panelName()
        {
            return cPicardSmartUpsTypePanel;
        }
    }

    class PicardUserInfoShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cPicardCommitPanel;
        }

        String panelName()
        {
            return cPicardUserInfoPanel;
        }
    }

    class PicardCommitShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cInstallFilesPanel;
        }

        String panelName()
        {
            return cPicardCommitPanel;
        }
    }

    class InstallFilesShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cPicardInstallPanel;
        }

        String panelName()
        {
            return cInstallFilesPanel;
        }
    }


    class PicardInstallShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            // An empty or absent installType leads on to the menus panel; any other value returns
            // to InstallFiles, so the flow cycles between the two panels while installType holds a
            // value.
            if (propertyList.getProperty("installType", "").compareTo("") == 0)
                return cMenusPanel;
            return cInstallFilesPanel;
        }

        String panelName()
        {
            return cPicardInstallPanel;
        }
    }

    class MenusShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cUninstallPanel;
        }

        String panelName()
        {
            return cMenusPanel;
        }
    }

    class UninstallShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cPicardConfiguringPanel;
        }

        String panelName()
        {
            return cUninstallPanel;
        }
    }

    /* ------------------------------------------------------------ */
    class PicardConfiguringShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cFinalPanel;
        }

        String panelName()
        {
            return cPicardConfiguringPanel;
        }
    }

    class PicardRegistrationShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            return cFinalPanel;
        }

        String panelName()
        {
            return cPicardRegistrationPanel;
        }
    }

    /* ------------------------------------------------------------ */
    class FinalShadow
        extends panelShadow
    {
        String nextPanel(PropertyList propertyList)
        {
            // The empty name ends the flow and matches no shadow, so getNextPanel must not be
            // called again after it has returned it.
            return "";
        }

        String panelName()
        {
            return cFinalPanel;
        }
    }

    /* ------------------------------------------------------------ */
    void createShadowClasses()
    {
        // Registration order is the order findShadow searches; each shadow is an inner-class
        // instance, so all of them share this manager's stack and helper methods.
        thePanelList = new Vector();
        thePanelList.add(new WelcomeShadow());
        thePanelList.add(new PicardCheckRequirementsShadow());
        thePanelList.add(new LicenceShadow());
        thePanelList.add(new ReadMeShadow());
        thePanelList.add(new PicardDirectoryShadow());
        thePanelList.add(new PicardComponentSelectionShadow());
        thePanelList.add(new PicardDetectUpsTypeShadow());
        thePanelList.add(new PicardBusyDetectShadow());
        thePanelList.add(new PicardDumbUpsTypeShadow());
        thePanelList.add(new PicardSmartUpsTypeShadow());
        thePanelList.add(new PicardUserInfoShadow());
        thePanelList.add(new PicardCommitShadow());
        thePanelList.add(new InstallFilesShadow());
        thePanelList.add(new PicardInstallShadow());
        thePanelList.add(new MenusShadow());
        thePanelList.add(new UninstallShadow());
        thePanelList.add(new PicardConfiguringShadow());
        thePanelList.add(new PicardRegistrationShadow());
        thePanelList.add(new FinalShadow());
    }

    /**
     * Linear, case-insensitive scan that returns null when nothing matches; getNextPanel uses the
     * result directly, so theCurrentPanel must always be one of the registered names.
     */
    panelShadow findShadow(String panelName)
    {
        int i;
        panelShadow panel;

        for(i = 0; i < thePanelList.size(); i++) {
            panel = (panelShadow)thePanelList.elementAt(i);
            if (panel.panelName().compareToIgnoreCase(panelName) == 0)
                return panel;
        }

        return null;
    }

    /* ------------------------------------------------------------ */
    /* Return the previous panel.
     */
    String getPreviousPanel(PropertyList propertyList)
    {
        // Restores the name saved by the last forward step; the stack must not be empty, as it is
        // on the welcome panel at the start, because Stack.pop then throws EmptyStackException.
        theCurrentPanel = (String)thePanelStack.pop();
        return theCurrentPanel;
    }

    /* ------------------------------------------------------------ */
    /* Returns the next panel
     */
    String getNextPanel(PropertyList propertyList)
    {
        // The push comes before nextPanel so that a shadow can pop its own entry again; a shadow
        // that does not pop leaves the current name as the Back target.
        thePanelStack.push(theCurrentPanel);
        theCurrentPanel = findShadow(theCurrentPanel).nextPanel(propertyList);
        return theCurrentPanel;
    }

    /* ------------------------------------------------------------ */
    private boolean isNetwareOS()
    {
        // True only when os.name, upper-cased, equals NETWARE exactly; every other name gives
        // false.
        boolean isNetware = false;
        String name = System.getProperty("os.name").toUpperCase();
        if(name.equals("NETWARE")) isNetware = true;

        return isNetware;
    }

    /* ------------------------------------------------------------ */
    private Vector thePanelList = null;
    /**
     * Panel names visited going forward, most recent on top; getNextPanel pushes, and
     * getPreviousPanel and the two self-removing shadows pop.
     */
    private Stack thePanelStack = null;
    /**
     * Name of the panel being shown, and the key passed to findShadow on the next forward step.
     */
    private String theCurrentPanel = null;


    /* ------------------------------------------------------------ */
    /* STATIC STRINGS
     */
    public static final String cWelcomePanel = "WelcomePanel";
    /**
     * These names are the keys findShadow compares with panelName(), ignoring case.
     */
    public static final String cPicardCheckRequirementsPanel = "PicardCheckRequirementsPanel";
    public static final String cLicensePanel = "LicensePanel";
    public static final String cReadMePanel = "ReadMePanel";
    public static final String cPicardDirectoryPanel = "PicardDirectoryPanel";
    public static final String cPicardComponentSelectionPanel = "PicardComponentSelectionPanel";
    public static final String cPicardDetectUpsTypePanel = "PicardDetectUpsTypePanel";
    public static final String cPicardBusyDetectPanel = "PicardBusyDetectPanel";
    public static final String cPicardDumbUpsTypePanel = "PicardDumbUpsTypePanel";
    public static final String cPicardSmartUpsTypePanel = "PicardSmartUpsTypePanel";
    public static final String cPicardUserInfoPanel = "PicardUserInfoPanel";
    public static final String cPicardContactPanel = "PicardContactPanel";
    public static final String cPicardWebPortPanel = "PicardWebPortPanel";
    public static final String cPicardCommitPanel = "PicardCommitPanel";
    public static final String cPicardInstallPanel = "PicardInstallPanel";
    public static final String cInstallFilesPanel = "InstallFilesPanel";
    public static final String cMenusPanel = "MenusPanel";
    public static final String cUninstallPanel = "UninstallPanel";
    public static final String cPicardConfiguringPanel = "PicardConfiguringPanel";
    public static final String cPicardRegistrationPanel = "PicardRegistrationPanel";
    public static final String cFinalPanel = "FinalPanel";
    public static final String cPicardNextPanel = "PicardNextPanel";
    public static final String cPicardPrevPanel = "PicardPrevPanel";
}
