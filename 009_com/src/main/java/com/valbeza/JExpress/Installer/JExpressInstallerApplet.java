/*
 * An applet form of the installer. The constructor builds an installer in applet mode with a fixed
 * control location and adds its panel. `init` then queues `run`, which starts the installer.
 */
package com.valbeza.JExpress.Installer;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class JExpressInstallerApplet extends JApplet implements Runnable {

   JExpressInstaller installer;

   public void init() {
      // `invokeLater` returns at once, so `init` does not wait for the installer to start.
      SwingUtilities.invokeLater(this);
   }

   public void run() {
      installer.start();
   }

   public JExpressInstallerApplet() {
      boolean isAppletVersion = true;
      installer = new JExpressInstaller("file:///Projects/JExpressDeveloper/HelloDistribution/Hello.jar", isAppletVersion, false, "", "");
      getContentPane().add(installer.getInstallerPanel());
   }
}
