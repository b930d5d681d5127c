/*
 * Decides which installer panel follows the current one. Each nested shadow class pairs a panel
 * name with a rule for choosing its successor. getNextPanel pushes the current name on a stack,
 * finds that panel's shadow by name and asks it for the next name, while getPreviousPanel pops the
 * stack to go back. A few shadows pop the stack themselves, so their panel is skipped when going
 * back, and a few write properties or load configuration as a side effect of moving forward. The
 * constructor builds the shadow list before any lookup, and navigation starts at the welcome
 * panel.
 */
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

// This class maintains the flow of the panels in the APCC/Picard installer.
// Each panel in the installer has a class of type panelShadow.
// In the createShadowClasses() method, an instance of each is added to the list.
// Each shadow's nextPanel() method provides the name of the next panel as per its logic.
// The PropertyList is passed to every shadow so it can read or set installer properties.

class PicardPanelManager
{
    /**
     * Shadows in registration order; findShadow scans it from the front, so an unregistered name
     * finds nothing.
     */
    private Vector thePanelList = null;
    /**
     * Names of panels passed going forward; the top entry is where Back returns to. It grows by
     * one on each getNextPanel unless a shadow pops its own entry.
     */
    private Stack thePanelStack = null;
    /**
     * Name of the panel shown now; it is the key getNextPanel uses to pick the shadow.
     */
    private String theCurrentPanel = null;

    PicardPanelManager()
    {
        thePanelStack = new Stack();
        // The list must exist before any getNextPanel call, because findShadow reads it with no
        // null check.
        createShadowClasses();
        theCurrentPanel = cWelcomePanel;
    }


    /**
     * nextPanel runs while leaving its panel and may read or set properties or pop the panel
     * stack; panelName is the key that findShadow matches, ignoring case.
     */
    abstract class panelShadow
    {
        abstract String nextPanel(PropertyList thePropertyList);
        abstract String panelName();
    }

    class WelcomeShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
           return cPicardCheckRequirementsPanel;
        }

        String panelName()
        {
           return cWelcomePanel;
        }
    }

    class PicardCheckRequirementsShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            // Removes the entry getNextPanel just pushed for this panel, so Back from the license
            // panel returns to the welcome panel and the requirements check is not shown again.
            thePanelStack.pop();
            return cLicensePanel;
        }

        String panelName()
        {
           return cPicardCheckRequirementsPanel;
        }
    }

   class LicenceShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
          return cReadMePanel;
        }

        String panelName()
        {
           return cLicensePanel;
        }
    }

   class ReadMeShadow extends panelShadow
   {
        String nextPanel(PropertyList thePropertyList)
        {
          // Non-RPM builds ask for a directory. RPM builds instead take the start directory as the
          // application directory, store it in both the property list and the configuration, and
          // go straight to UPS detection.
          if (!PicardInstaller.RPMBuild())
               return cPicardDirectoryPanel;
           thePropertyList.setProperty("applicationDirectory",CustomInstaller.getStartDirectory());
           PicardInstaller.configuration.setDirectory(CustomInstaller.getStartDirectory());
           return cPicardDetectUpsTypePanel;
        }

        String panelName()
        {
           return cReadMePanel;
        }
    }

   /**
    * Clears the component manager's selection and adds back only the required components, so every
    * optional component ends up deselected.
    */
   private void saveSelectedChoices()
   {
      Enumeration theIterator;
      theIterator = PicardInstaller.componentManager.enumerateAllComponents();
      PicardInstaller.componentManager.clearSelection();
      while ( theIterator.hasMoreElements()){
            PicardInstallableComponent component = (PicardInstallableComponent) theIterator.nextElement();
            if (component.isRequiredComponent() )
               PicardInstaller.componentManager.addSelection(component);
      }
   }

   /**
    * Loads m11.cfg from the chosen application directory and then resets the selection; with no
    * applicationDirectory property the path is just the separator followed by m11.cfg.
    */
   private void noOptionalComponents(PropertyList thePropertyList)
   {
        PicardInstaller.configuration.load(
               thePropertyList.getProperty("applicationDirectory", "") + File.separator + "m11.cfg");
        saveSelectedChoices();
   }

   class PicardDirectoryShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
             // This runs when the user leaves the directory panel, so the configuration is loaded
             // from the chosen directory before any UPS panel appears.
             noOptionalComponents(thePropertyList);
            // NetWare and Solaris skip the UPS type detection and go
            // straight to the dumb UPS type panel
           if (isNetwareOS() || isSolarisOS())
              return cPicardDumbUpsTypePanel;
           else return cPicardDetectUpsTypePanel;
        }

        String panelName()
        {
           return cPicardDirectoryPanel;
        }
    }

   class PicardComponentSelectionShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
              return cPicardDetectUpsTypePanel;
        }

        String panelName()
        {
           return cPicardComponentSelectionPanel;
        }
    }

    class PicardDetectUpsTypeShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {

           // If SkipAutoDetect is true, the busy detection panel is skipped and the user picks the
           // UPS type by hand.
           if (thePropertyList.getBooleanProperty("SkipAutoDetect", false))
              return cPicardDumbUpsTypePanel;
           return cPicardBusyDetectPanel;
        }

        String panelName()
        {
           return cPicardDetectUpsTypePanel;
        }
    }

   class PicardBusyDetectShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
           // Drops the busy panel's own stack entry, so Back from either UPS type panel returns to
           // the detect panel instead of rerunning detection. UpsDetected then chooses the smart
           // or the dumb panel.
           thePanelStack.pop();
           if (thePropertyList.getBooleanProperty("UpsDetected", false))
              return cPicardSmartUpsTypePanel;
           else
              return cPicardDumbUpsTypePanel;
        }

        String panelName()
        {
           return cPicardBusyDetectPanel;
        }
    }

  class PicardDumbUpsTypeShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            return cPicardUserInfoPanel;
        }

        String panelName()
        {
           return cPicardDumbUpsTypePanel;
        }
    }

  class PicardSmartUpsTypeShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            return cPicardUserInfoPanel;
        }

        String panelName()
        {
           return cPicardSmartUpsTypePanel;
        }
    }

  class PicardUserInfoShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            return cPicardContactPanel;
        }

        String panelName()
        {
           return cPicardUserInfoPanel;
        }
    }

   class PicardContactShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            return cPicardWebPortPanel;
        }

        String panelName()
        {
           return cPicardContactPanel;
        }
    }

   class PicardWebPortShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            // RPM builds go from the web port panel straight to configuring, skipping the commit,
            // file install, menus and uninstall panels.
            if (PicardInstaller.RPMBuild())
              return cPicardConfiguringPanel;
           return cPicardCommitPanel;
        }

        String panelName()
        {
           return cPicardWebPortPanel;
        }
    }

  class PicardCommitShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            return cInstallFilesPanel;
        }

        String panelName()
        {
           return cPicardCommitPanel;
        }
    }

    class InstallFilesShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            return cPicardInstallPanel;
        }

        String panelName()
        {
           return cInstallFilesPanel;
        }
    }

 class PicardInstallShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            // An empty or missing installType leads on to the menus panel. Any other value goes
            // back to the install files panel. For example, installType "x" gives
            // InstallFilesPanel, then PicardInstallPanel again, and the check repeats until the
            // property is empty.
            if (thePropertyList.getProperty("installType", "").compareTo("") == 0)
              return cMenusPanel;
           return cInstallFilesPanel;
        }

        String panelName()
        {
           return cPicardInstallPanel;
        }
    }

  class MenusShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            return cUninstallPanel;
        }

        String panelName()
        {
           return cMenusPanel;
        }
    }

  class UninstallShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
            return cPicardConfiguringPanel;
        }

        String panelName()
        {
           return cUninstallPanel;
        }
    }

   class PicardConfiguringShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
           // NetWare skips online registration and goes to the final panel.
           if (isNetwareOS())
            return cFinalPanel;
           else return cPicardRegistrationPanel;
        }

        String panelName()
        {
           return cPicardConfiguringPanel;
        }
    }

    class PicardRegistrationShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
              return cFinalPanel;
        }

        String panelName()
        {
           return cPicardRegistrationPanel;
        }
    }

  class FinalShadow extends panelShadow
    {
        String nextPanel(PropertyList thePropertyList)
        {
              // The empty name marks the end of the flow; no shadow is registered under it, so
              // findShadow returns null for it.
              return "";
        }

        String panelName()
        {
           return cFinalPanel;
        }
    }

    /**
     * Each panel name is registered once, so the order only affects how far findShadow searches;
     * the flow itself comes from each nextPanel.
     */
    void createShadowClasses()
    {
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
        thePanelList.add(new PicardContactShadow());
        thePanelList.add(new PicardWebPortShadow());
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
     * Compares names ignoring case, so "welcomepanel" matches cWelcomePanel, and returns null when
     * nothing matches. getNextPanel calls nextPanel on the result directly, so the current name
     * must be registered.
     */
    panelShadow findShadow(String na)
    {
        for(int indx=0; indx < thePanelList.size(); ++indx)
        {
            panelShadow s = (panelShadow)thePanelList.elementAt(indx);
            if (s.panelName().compareToIgnoreCase(na) ==0)
                return s;
        }
        return null;
    }

    String getPreviousPanel(PropertyList thePropertyList)
    {
       // Makes the last pushed name current again; on an empty stack, Stack.pop throws
       // EmptyStackException.
       theCurrentPanel = (String) thePanelStack.pop();
       return theCurrentPanel;
    }
    String getNextPanel(PropertyList thePropertyList)
    {

        String aNextPanel = null;



        // The push comes before the shadow runs so a shadow can pop it. Example: from Welcome,
        // Welcome is pushed and CheckRequirements returned; then CheckRequirements is pushed and
        // popped again, and License is returned. The stack holds only Welcome, so Back from
        // License lands on Welcome.
        thePanelStack.push(theCurrentPanel);
        panelShadow shadow = findShadow(theCurrentPanel);
        aNextPanel = shadow.nextPanel(thePropertyList);
        theCurrentPanel = aNextPanel;
        return (aNextPanel);
    }

    private boolean isNetwareOS()
    {
        // Matches an os.name of "NetWare" in any letter case, but only as the whole string.
        return System.getProperty("os.name").toUpperCase().equals("NETWARE");
    }
    private boolean isSolarisOS()
    {
        // Case-sensitive, whole-string match on either of the two names.
        return (System.getProperty("os.name").equals("Solaris") || System.getProperty("os.name").equals("SunOS"));
    }

    //constants

    public final static String cWelcomePanel = "WelcomePanel";
    /**
     * These strings are both the shadow keys and the names panels report through getName, so a
     * panel's name must match its constant, ignoring case.
     */
    public final static String cPicardCheckRequirementsPanel = "PicardCheckRequirementsPanel";
    public final static String cLicensePanel = "LicensePanel";
    public final static String cReadMePanel = "ReadMePanel";
    public final static String cPicardDirectoryPanel = "PicardDirectoryPanel";
    public final static String cPicardComponentSelectionPanel = "PicardComponentSelectionPanel";
    public final static String cPicardDetectUpsTypePanel = "PicardDetectUpsTypePanel";
    public final static String cPicardBusyDetectPanel = "PicardBusyDetectPanel";
    public final static String cPicardDumbUpsTypePanel = "PicardDumbUpsTypePanel";
    public final static String cPicardSmartUpsTypePanel = "PicardSmartUpsTypePanel";
    public final static String cPicardUserInfoPanel = "PicardUserInfoPanel";
    public final static String cPicardContactPanel = "PicardContactPanel";
    public final static String cPicardWebPortPanel = "PicardWebPortPanel";
    public final static String cPicardCommitPanel = "PicardCommitPanel";
    public final static String cPicardInstallPanel = "PicardInstallPanel";
    public final static String cInstallFilesPanel = "InstallFilesPanel";
    public final static String cMenusPanel = "MenusPanel";
    public final static String cUninstallPanel = "UninstallPanel";
    public final static String cPicardConfiguringPanel = "PicardConfiguringPanel";
    public final static String cPicardRegistrationPanel = "PicardRegistrationPanel";
    public final static String cFinalPanel =            "FinalPanel";
    public final static String cPicardNextPanel =       "PicardNextPanel";
    public final static String cPicardPrevPanel = "PicardPrevPanel";

}
