/*
 * Sets up automatic launch at login for each program menu marked for auto-startup, as one step in
 * the installer's panel sequence. On entry the panel hands the work to MenusSwinger. Its
 * background step calls configureAutoStart, which walks the "menus" property list, keeps menus
 * that pass MenuUtilities.menuOk and have menuAutoStartup set, and sends each one to
 * setupAutoStartup. That method picks a handler for Windows, Mac OS X or Unix. Windows copies the
 * menu's Start-menu shortcut into a Startup folder, Unix links the KDE menu .desktop file into the
 * KDE autostart directory, and Mac writes or relinks a .command script and adds it to the
 * loginwindow login items through the defaults command. Each created file is registered with
 * CustomUninstaller for removal, and every instance writes its messages to one static log.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.UnixMenu;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

public class AutoStartMenusPanel extends StatusPanel implements InstallPropertyNames, JExpressConstants
{
    /**
     * Only swingAfter sets this, after the background work ends, whether it succeeded or not;
     * enter then goes straight to the next panel instead of configuring again.
     */
    private boolean updated = false;
    /**
     * Built once, at construction, from two localized words joined by a space; swingBefore shows
     * it again on the progress bar.
     */
    private String progressLabel = getLocalizedString( "Configuring" ) + " " + getLocalizedString( "SettingUpAutoStartup" );

    private static final String LogFilename = "autostartup.log";
    /**
     * Static, so every panel instance shares one log; startLog creates it on the first message.
     */
    private static Log autostartLog = null;
    /**
     * Resolved against user.home in getPlistFilename.
     */
    private static final String MacAutoStartDirname = "Library/Preferences";
    private static final String MacAutoStartFilename = "loginwindow.plist";
 
    public AutoStartMenusPanel( PropertyList propertyList )
    {
        super( propertyList );
        progressBarLabel.setText( progressLabel );
    }

    /** Called when panel is displayed to user */
    public void enter()
    {
        // A return visit to this panel skips the work, so shortcuts and login items are not
        // created twice.
        if( updated )
        {
            log( "startup menus already configured" );
            showNextPanel();
        }
        else
        {
            log( "starting to add startup menus" );
            // MenusSwinger's swingAfter marks the panel updated and moves on to the next panel.
            new MenusSwinger().execute();
        }
    }

    public String getName()
    {
        return AutoStartMenusPanel.class.getSimpleName();
    }

    private void configureAutoStart()
    throws Exception
    {
        log( "configuring auto startup" );
        // Stays empty, so getWindowsLink adds no menu subfolder and the KDE menu link is looked up
        // directly in the menus dir.
        String parentName = "";
        PropertyList programMenus = getPropertyList().getPropertyListProperty( "menus" );
        Enumeration enumerator = programMenus.propertyNames();
        while( enumerator.hasMoreElements() )
        {
            // Each key names one menu, and its value is a serialized PropertyList that fromString
            // parses into that menu's settings.
            String menuName = (String)enumerator.nextElement();
            String menuString = programMenus.getProperty( menuName );
            PropertyList menuProperties = new PropertyList();
            menuProperties.fromString( menuString );
            // Menus that menuOk rejects, or that lack menuAutoStartup (default false), are skipped
            // without a log line.
            if( MenuUtilities.menuOk( menuProperties, getPropertyList() ) )
            {
                if( menuProperties.getBooleanProperty( "menuAutoStartup", false ) )
                {
                    setupAutoStartup( parentName, menuProperties );
                }
            }
        }
    }

    private void setupAutoStartup( String parentMenuName, PropertyList menuProperties )
    {
        // Falls back to "." when no install dir is set; every handler uses it for uninstaller
        // registration, and the Mac handler also builds script paths from it.
        String applicationDir = getPropertyList().getProperty( "applicationDirectory", "." );
        if( isWindows() )
        {
            autoStartWindows( parentMenuName, menuProperties, applicationDir );
        }
        else if( isMacOsX() )
        {
            autoStartMac( menuProperties, applicationDir );
        }
        else if( isUnix() )
        {
            autoStartUnix( parentMenuName, menuProperties, applicationDir );
        }
        else
        {
            log( "unable to configure auto start on this OS" );
        }
    }

    private void autoStartUnix( String parentMenuName, PropertyList menuProperties, String applicationDir )
    {
        log( "configuring unix" );
        UnixMenu unixMenu = new UnixMenu();
        String menusDirname = UnixMenu.getKdeMenuDir();
        String autostartDirname = unixMenu.getKdeAutostartDir();
        // Both KDE dirs must be non-null and non-empty; otherwise only a log line is written.
        if( (menusDirname != null) &&
            (menusDirname.length() > 0) &&
            (autostartDirname != null) &&
            (autostartDirname.length() > 0) )
        {
            String longName = menuProperties.getProperty( "longName" );
            setupKdeAutoStart( menusDirname, autostartDirname, parentMenuName, longName, applicationDir );
        }
        else
        {
            log( "unable to configure the auto startup" );
        }
    }

    private void setupKdeAutoStart( String menusDirname, String autostartDirname, String parentMenuName, String longName, String applicationDir )
    {
        // get the menu link
        File parentMenuDir = new File( menusDirname, parentMenuName );
        // Example: longName "Editor" with an empty parent gives <menusDir>/Editor.desktop, linked
        // below as <autostartDir>/Autostart Editor.desktop.
        File menuLink = new File( parentMenuDir, longName + ".desktop" );
        String menuLinkPath = menuLink.getPath();

        // get the autostart link
        File autostartFile = new File( autostartDirname, "Autostart " + longName + ".desktop" );
        String autostartPath = autostartFile.getPath();

        // Clears any entry left by an earlier install so it does not block the new link; the
        // delete result is ignored.
        autostartFile.delete(); // in case it already exists

        log( "setting up kde autostart" );
        UnixCommands.ln( menuLinkPath, autostartPath );
        // 0744 gives the owner read, write and execute, and everyone else read only.
        UnixCommands.chmod( "0744", autostartPath );
        log( "linked " + menuLinkPath + " to " + autostartPath );

        configUninstaller( autostartPath, applicationDir );
    }

    private void autoStartWindows( String menuName, PropertyList menuProperties, String applicationDir )
    {
        String longName = menuProperties.getProperty( "longName" );
        // When longName is empty, nothing happens here, not even a log line.
        if( stringHasContent( longName ) )
        {
            boolean allUsers = menuProperties.getBooleanProperty( "menuAllUsers", false );
            if( allUsers )
            {
                log( "configuring " + longName + " for all users" );
            }
            else
            {
                log( "configuring " + longName + " for local user" );
            }
    
            // get the menu's link (i.e., short cut)
            String menuLinkPath = getWindowsLink( menuName, menuProperties, allUsers );
            // If no shortcut exists for the configured scope, the scope is flipped and tried once
            // more. The flipped value also chooses the Startup folder below, so a link found in
            // the all-users menus goes to the all-users Startup folder.
            if( (menuLinkPath == null) || !(new File( menuLinkPath )).exists() )
            {
                log( "can't find link in first menus dir" );
                allUsers = (allUsers == false);
                menuLinkPath = getWindowsLink( menuName, menuProperties, allUsers );
            }

            if( (menuLinkPath != null) && (new File( menuLinkPath )).exists() )
            {
                String startupDirname = getWindowsStartupDir( allUsers );
                if( stringHasContent( startupDirname ) )
                {
                    // create the Windows path to the applications startup shortcut
                    if( !startupDirname.endsWith( "\\" ) )
                    {
                        // Ensures a separator before the file name, whether or not WindowsDirs
                        // returned one.
                        startupDirname += "\\";
                    }
    
                    // Example: Startup dir "C:\S" and longName "Editor" give "C:\S\Autostart
                    // Editor.lnk".
                    String startupLinkPath = startupDirname + "Autostart " + longName + ".lnk";
                    // The copy result is ignored, so the file is registered for uninstall even if
                    // copying failed.
                    copyFile( menuLinkPath, startupLinkPath );
    
                    configUninstaller( startupLinkPath, applicationDir );
                }
            }
            else
            {
                log( "can't create auto startup because can't find corresponding link in any menus dir" );
            }
        }
    }

    /**
     * Builds <menuDir>\[menuName\]<longName>.LNK and returns null when longName or the menus dir
     * is empty or null; callers treat null as "not found". Example: "C:\M", "Tools" and "Editor"
     * give "C:\M\Tools\Editor.LNK".
     */
    private String getWindowsLink( String menuName, PropertyList menuProperties, boolean allUsers )
    {
        String menuLinkPath = null;

        // determine full path to the link associated with this menu (i.e., the start menu)
        String longName = menuProperties.getProperty( "longName" );
        if( stringHasContent( longName ) )
        {
            String menuDirname = getWindowsMenuDir( allUsers );
            if( stringHasContent( menuDirname ) )
            {
                // create the Windows path to the applications menu folder
                if( !menuDirname.endsWith( "\\" ) )
                {
                    menuDirname += "\\";
                }
    
                // add the menu subdir to the full path
                if( stringHasContent( menuName ) )
                {
                    menuDirname += menuName;
    
                    if( !menuDirname.endsWith( "\\" ) )
                    {
                        menuDirname += "\\";
                    }
                }

                // add the menu link name to the full path
                menuLinkPath = menuDirname + longName + ".LNK";
            }
        }

        return menuLinkPath;
    }

    /** Get the Program Menus dir for windows
     */
    private String getWindowsMenuDir( boolean allUsers )
    {
        // getWindowsUser turns the flag into the user key that WindowsDirs is given.
        String user = getWindowsUser( allUsers );
        String menuDirname = WindowsDirs.getMenuDir( user );
        if( menuDirname != null )
        {
            log( "menus dir " + menuDirname );
        }
        else
        {
            log( "unable to get program menus dir " );
        }
        return menuDirname;
    }

    /** Get the Startup menus dir for windows
     */
    private String getWindowsStartupDir( boolean allUsers )
    {
        String user = getWindowsUser( allUsers );
        String startupDirname = WindowsDirs.getStartupMenuDir( user );
        if( startupDirname != null )
        {
            log( "startup dir " + startupDirname );
        }
        else
        {
            log( "unable to get startup menus dir " );
        }
        return startupDirname;
    }

    private String getWindowsUser( boolean allUsers )
    {
        // Maps the flag to one of the two key strings "currentUser" or "allUsers".
        String user = "currentUser";
        if( allUsers )
        {
            user = "allUsers";
        }
        return user;
    }

    private void autoStartMac( PropertyList menuProperties, String applicationDir )
    {
        // Empty defaults let the length checks below stand in for null checks.
        String appName = menuProperties.getProperty( "longName", "" );
        String commandName = menuProperties.getProperty( "shortName", "" );
        boolean useJavaCommandPrefix = menuProperties.getBooleanProperty( "useJavaCommandPrefix" );
        boolean useJavaConsole = menuProperties.getBooleanProperty( "useJavaConsole" );
        boolean autoUpdate = menuProperties.getBooleanProperty( "menuAutoUpdate" );

        log( "configuring " + commandName );

        // an app that auto updates on every startup is launched through its .app bundle
        boolean autoupdateEveryStartup = getPropertyList().getBooleanProperty( "autoupdateEveryStartup" );
        // When every startup runs an auto update and this menu auto-updates, launching is forced
        // through the app bundle, with the console off, so the first branch runs if longName is
        // set.
        if( autoupdateEveryStartup && autoUpdate && !useJavaCommandPrefix )
        {
            useJavaCommandPrefix = true;
            useJavaConsole = false;
        }

        // The bundle branch writes a new one-line script. Otherwise, the existing
        // <shortName>.command in the app dir is renamed, and the old name is relinked to it.
        if( (appName.length() > 0) && useJavaCommandPrefix && !useJavaConsole )
        {
            // path to the executable inside the app bundle
            File appDir = new File( applicationDir, appName + ".app" );
            File contentsDir = new File( appDir, "Contents" );
            File macOSDir = new File( contentsDir, "MacOS" );
            String appPath = new File( macOSDir, commandName ).getPath();
            // Quoted because the path becomes the script's only line, and a space would split it
            // into a command and an argument.
            if( appPath.indexOf( " " ) >= 0 )
            {
                appPath = "\"" + appPath + "\"";
            }

            // set up a command that will launch the actual menu
            File commandFile = new File( applicationDir, "JExpress" );
            String commandName2 = "autostart." + commandName + ".command";
            commandFile = new File( commandFile, commandName2 );
            String commandPath = commandFile.getPath();
            try
            {
                FileOutputStream fos = new FileOutputStream( commandFile );
                PrintWriter out = new PrintWriter( fos );
                out.println( appPath );
                out.close();
                fos.close();
                // 0755 makes the script executable for everyone.
                UnixCommands.chmod( "0755", commandPath );
                log( "created " + commandPath );
            }
            catch( Exception ex )
            {
                log( ex );
            }

            // register the command as a login item
            setupMacAutoStart( commandPath );

            // set up automatic uninstall of the command
            configUninstaller( commandPath, applicationDir );
        }
        else if( commandName.length() > 0 )
        {
           // Example: shortName "tool" gives <appDir>/tool.command and
           // <appDir>/autostart.tool.command. The login item points at the second, which holds the
           // real script after reconfigMacAutoStart.
           String commandName2 = commandName + ".command";
           String commandName3 = "autostart." + commandName + ".command";
           String commandPath1 = applicationDir + File.separator + commandName2;
           String commandPath2 = applicationDir + File.separator + commandName3;

           // set up auto start for the command
           setupMacAutoStart( commandPath2 );

           // replace the .command with a link to the command so it gets launched by the plist
           reconfigMacAutoStart( commandPath1, commandPath2 );

           // set up automatic uninstall of the command
           configUninstaller( commandPath2, applicationDir );
        }
    }

    private void setupMacAutoStart( String startupCommand )
    {
        // placeholder replaced by the startup command
        String commandTag = "$autoStartCommand";

        // Template for one login-item entry with Hide false and Path set to the command; single
        // quotes wrap the whole dict.
        String autoLaunchString = "'<dict><key>Hide</key><false/><key>Path</key><string>" + commandTag + "</string></dict>'";
        try
        {
            int tagStart = autoLaunchString.indexOf( commandTag );
            // The tag is part of the literal above, so it is always found; the check still guards
            // the substring arithmetic.
            if( tagStart != -1 )
            {
                // Copies the current plist before the defaults command changes it.
                backupPlistFile();

                int tagLength = commandTag.length();
                int tagEnd = tagStart+tagLength;
                String prefix = autoLaunchString.substring( 0, tagStart );
                String postfix = autoLaunchString.substring(tagEnd);

                autoLaunchString = prefix + startupCommand + postfix;

                String pwd = System.getProperty( "user.home", "." );
                // The domain is the plist filename cut at its first '.', which gives
                // "loginwindow". -array-add appends one entry to AutoLaunchedApplicationDictionary
                // rather than replacing the array.
                String command = "defaults write " + MacAutoStartFilename.substring( 0, MacAutoStartFilename.indexOf( '.' ) ) + " AutoLaunchedApplicationDictionary -array-add " + autoLaunchString;
                // Runs from the home directory; any Throwable is caught and logged, so a failure
                // here does not stop the install.
                Exec.runCommand( command, pwd );
                log( "issued command: " + command );
            }
        }
        catch( Throwable t )
        {
            log( t );
        }
    }

    private void reconfigMacAutoStart( String oldLinkName, String newLinkName )
    {
        File oldLinkFile = new File( oldLinkName );
        File newLinkFile = new File( newLinkName );

        // Removes any earlier autostart file so the rename can take its place.
        newLinkFile.delete(); // in case it already exists

        if( oldLinkFile.exists() )
        {
            // get the menu's startup command
            oldLinkFile.renameTo( newLinkFile );
            // After the rename, the real script lives under the new name, and the old name is
            // recreated as a link to it, so both names start the same script; the rename result is
            // not checked.
            UnixCommands.ln( newLinkName, oldLinkName );
            UnixCommands.chmod( "0755", oldLinkName );
            log( "linked " + newLinkName + " to " + oldLinkName );
        }
        else
        {
            log( oldLinkName + " not found" );
        }
    }

    private void backupPlistFile()
    {
        try
        {
            // getPlistFilename returns null when the plist is missing; new File(null) then throws,
            // and the catch below logs it, so no backup is made.
            File origFile = new File( getPlistFilename() );
            File backupFile = new File( getPlistFilename() + ".backup");
            backupFile.delete(); // in case it already exists
            FileSystem.copyFile( origFile, backupFile );
            log( "backuped plist to: " + backupFile.getPath() );
        }
        catch( Throwable t )
        {
            log( t );
        }
    }

    /**
     * Returns the plist path only if the file exists; otherwise it logs and returns null.
     */
    private String getPlistFilename()
    {
        String plistFilename = null;
        String homeDirname = System.getProperty( "user.home", "." );
        File homeDir = new File( homeDirname );
        File plistDir = new File( homeDir, MacAutoStartDirname );
        File plistFile = new File( plistDir, MacAutoStartFilename );
        if( plistFile.exists() )
        {
            plistFilename = plistFile.getPath();
        }
        else
        {
            log( "unable to find: " + plistFile.getPath() );
        }
        return plistFilename;
    }

    private static boolean stringHasContent( String value )
    {
        // Treats null and "" the same: no content.
        return( (value != null) && (value.length() > 0) );
    }

    private boolean copyFile( String fromPath, String toPath )
    {
        boolean copied = false;
        (new File( toPath )).delete();
        try
        {
            FileSystem.copyFile( fromPath, toPath );
            log( "copied " + fromPath + " to " + toPath );
            copied = true;
        }
        catch( Exception ex )
        {
            log( ex );
        }
        // True only when FileSystem.copyFile returned without throwing.
        return copied;
    }

    private void configUninstaller( String filename, String applicationDir )
    {
        // Each call makes a fresh CustomUninstaller holding just this file and saves it under the
        // fixed name "autostartupuinstall" in the app dir.
        CustomUninstaller customUninstaller = new CustomUninstaller();
        customUninstaller.deleteFile( filename );
        customUninstaller.tempSave( applicationDir, "autostartupuinstall" );

        log( "setup to delete file during uninstall: " + filename );
    }

    /** Write a message to the startup menus log. */
    private void log( String message )
    {
        // Opens the shared log on first use, so callers never need to start it themselves.
        startLog();
        autostartLog.write( message );
    }
 
    /** Write an error to the startup menus log. */
    private void log( Throwable t )
    {
        startLog();
        autostartLog.write( t );
    }

    /** Start logging all messages to the startup menus log. */
    private void startLog()
    {
        // Creates the Log only once; later calls reuse it.
        if( autostartLog == null )
        {
            autostartLog = new Log( LogFilename );
        }
    }

    /** Stop logging all messages to the startup menus log. */
    private void stopLogging()
    {
        // The field is not cleared, so startLog will not create a new Log after this.
        if( autostartLog != null )
        {
            autostartLog.stopLogging();
        }
    }

    /**
     * Runs in three steps: swingBefore shows the label, workInBackground calls configureAutoStart,
     * and swingAfter marks the panel done and advances.
     */
    private class MenusSwinger extends Swinger
    {
        boolean ok = false;

        public void swingBefore()
        {
            CustomInstaller.logToInstaller( "Adding startup menus" );
            log( "adding startup menus" );
            updateProgressBarLabel( progressLabel );
        }

        public void workInBackground()
        {
            try
            {
                // An exception from any menu stops the remaining menus and is logged to both the
                // panel log and the installer log; swingAfter still advances.
                configureAutoStart();
            }
            catch( Exception ex )
            {
                ok = false;
                log( "Unexpected error adding startup menus." );
                CustomInstaller.logException( "Unable to set up startup menus.", ex );
            }
        }
 
        public void swingAfter()
        {
            // Set even after a failure, so returning to this panel does not retry.
            updated = true;
            CustomInstaller.logToInstaller( "Finished adding startup menus" );
            log( "finished adding startup menus" );
            showNextPanel();
        }
    }
}
