/*
 * Builds one throwaway instance of each installer component, plus the applet, so that this class
 * refers to every one of them. Nothing is kept and no method is called on the instances.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

/**
 * Forces inclusion of all classes possibly needed by installer.
 */
public class JExpressInstallerFull {

   public JExpressInstallerFull() {

      // installer components
      new JExpressInstallerApplet();
      // Each component gets a new, empty `PropertyList` and a `Log` built from an empty name.
      new CopyClassFiles(new PropertyList(), new Log(""));
      new CustomerUpdatePanel(new PropertyList(), new Log(""));
      new FindBrowserName(new PropertyList(), new Log(""));
      new RequestBrowserName(new PropertyList(), new Log(""));
      new BackupProperties(new PropertyList(), new Log(""));
      new RestoreProperties(new PropertyList(), new Log(""));
      new CopyThemePack(new PropertyList(), new Log(""));
      new JExpressCustomClass(new PropertyList(), new Log(""));
   }
}
