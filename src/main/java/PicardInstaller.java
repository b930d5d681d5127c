/*
 * Holds the installer's shared state as static fields that the wizard panels read directly, such
 * as configuration and platform. initSystem creates the resources and most managers once and
 * leaves platform as it is. The class also gives fixed version strings, reads the RPMBuild flag
 * from the running installer, and moves files by copying and then deleting.
 */
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.Installer;
import com.valbeza.io.FileSystem;
import com.valbeza.util.PropertyList;

import java.io.File;

class PicardInstaller
        extends CustomInstaller
{
    /**
     * Doubles as the "already initialised" flag for initSystem.
     */
    public static PicardComponentManager    componentManager    = null;
    public static PicardPanelManager        panelManager        = null;
    public static PicardConfiguration       configuration       = null;
    public static PicardSilent              silentConfiguration = null;
    public static PicardPlatform            platform            = null;

    public static String getMajorVersion()
    {
        return "6";  
    }

    public static String getMinorVersion()
    {
        return "2"; 
    }

    /**
     * Whether this install is part of an RPM package's build (the control file's RPMBuild): the
     * start folder is then the install folder, and the package removes it, not the uninstaller.
     */
    public static boolean RPMBuild()
    {
        Installer installer = Installer.getInstaller();
        // Yields false when no installer instance exists or the property is missing.
        return installer != null && installer.getPropertyList().getBooleanProperty("RPMBuild", false);
    }

    public static void initSystem(PropertyList props)
    {
        // Repeat calls do nothing, so resources load and objects are built once.
        if(componentManager == null)
        {
            PicardResources.LoadResourceFile();
            
            componentManager      = new PicardComponentManager();
            panelManager          = new PicardPanelManager();
            
            configuration         = new PicardConfiguration();
            silentConfiguration   = new PicardSilent();         
            
        }
    }
    
    // method to move a file
    static void moveFile(String source, String target)
    {
        try
        {
            File temp = new File(target);
            File dir = temp.getParentFile();
            
            if (!dir.exists())
                dir.mkdirs();
                
            // The source is removed only after copyFile returns; if the copy throws, removeFile is
            // skipped and the source stays.
            FileSystem.copyFile(source, target);
            FileSystem.removeFile(source);
        }
        catch (Exception ioEx)
        {
            // Failures are only logged, so callers cannot tell whether the move happened.
            PicardInstallLogger.debug("Unable to move file: " + source + " to " + target);
        }
    }
}
