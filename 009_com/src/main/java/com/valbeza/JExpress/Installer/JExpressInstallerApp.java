/*
 * Turns command-line flags into installer settings, then builds and runs the installer window. The
 * constructor parses the arguments into the fields and then hands itself to the event dispatch
 * thread, so `run` always sees the parsed values. `run` creates the `JExpressInstaller`, puts its
 * panel in the frame, packs and centers the frame, and shows it unless the install is quiet. It
 * then routes window closing to the installer's exit and starts the installer.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.UiUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Takes commandline arguments: [-q] [controlLocation]
 * -q = quiet, do not show window, automatically install.
 * -a = install as an applet.
 * -q directory = install in directory.
 * -p parameters = extra parameters.
 * controlLocation can be filename or URL.
 */
public class JExpressInstallerApp extends JFrame implements JExpressConstants, Runnable {

   /**
    * Holds the last argument that does not start with "-"; it stays null when no such argument is
    * given.
    */
   String controlUrl;
   boolean appletInstall = false;
   boolean silentInstall = false;
   /**
    * Empty unless `-q` is given; it is then the words after `-q` joined by single spaces.
    */
   String installDirectory = "";
   String extraParameters = "";

   JExpressInstaller installer;

   /**
    * Reached only through the window adapter, which `run` adds after it has built `installer`, so
    * `installer` is set when this runs.
    */
   void JExpressInstaller_WindowClosing(WindowEvent event) {
      installer.exit();
   }

   public void run() {
      Container c = getContentPane();
      c.setLayout(new BorderLayout());

      installer = new JExpressInstaller(controlUrl, appletInstall, silentInstall, installDirectory, extraParameters);
      c.add(installer.getInstallerPanel(), "Center");

      // the window title is only set for languages other than Japanese, Korean and Chinese
      String language = installer.getLanguage();
      // Compares language codes only, so the country part of the locale plays no role here.
      if (!language.equals(Locale.JAPANESE.getLanguage()) &&
          !language.equals(Locale.KOREAN.getLanguage()) &&
          !language.equals(Locale.CHINESE.getLanguage()) &&
          !language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) &&
          !language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
         setTitle("Installer");
      }

      // Packing first fixes the frame size, which centering needs in order to place the frame.
      pack();
      setResizable(false);

      UiUtilities.centerOnScreen(this);
      // A quiet install still packs the frame and starts the installer; only the window stays
      // hidden.
      if (!silentInstall) {
         show();
      }

      JExpressInstallerAppWindow lWindow = new JExpressInstallerAppWindow(this);
      addWindowListener(lWindow);

      installer.start();
   }

   public JExpressInstallerApp(String [] args) {
      for (int i = 0; i < args.length; i++) {
         String arg = args[i];
         // A flag other than `a`, `q` or `p`, such as "-x", is skipped without any message.
         if (arg.startsWith("-")) {
            String flag = arg.substring(1);
            if (flag.equals("a")) {
               appletInstall = true;
            } else if (flag.equals("q")) {
               // `-q` takes every following argument until `-p` or `-a` (case-insensitive), so a
               // path with spaces can arrive as several words. For example, "-q C:\My Apps -a"
               // gives "C:\My Apps". A control location placed after `-q` would be taken into the
               // directory.
               i++;
               if (i < args.length) {
                  silentInstall = true;
                  while ((i < args.length) &&
                         !args[i].equalsIgnoreCase("-p") &&
                         !args[i].equalsIgnoreCase("-a")) {
                     silentInstall = true;
                     installDirectory += args[i];
                     installDirectory += " ";
                     i++;
                  }
                  installDirectory = installDirectory.trim();
                  // Steps back one place so that the loop's `i++` lands on the stopping flag
                  // instead of skipping over it.
                  i--;
               } else {
                  // A trailing `-q` with nothing after it shows a note and ends the process with
                  // status 1.
                  UiUtilities.note("Expected directory after -q");
                  System.exit(1);
               }
            } else if (flag.equals("p")) {
               // Works like `-q` but stops at `-q` or `-a`. A trailing `-p` with nothing after it
               // is ignored without an error.
               i++;
               if (i < args.length) {
                  while ((i < args.length) &&
                         !args[i].equalsIgnoreCase("-q") &&
                         !args[i].equalsIgnoreCase("-a")) {
                     extraParameters += args[i];
                     extraParameters += " ";
                     i++;
                  }
                  extraParameters = extraParameters.trim();
                  i--;
               }
            }
         } else {
            controlUrl = arg;
         }
      }

      // run the installer on the event dispatch thread
      try {
         // Blocks the constructor until `run` finishes on the event dispatch thread. Any exception
         // from this call is printed, and construction then returns normally.
         SwingUtilities.invokeAndWait(this);
      } catch(Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reacts only to closing events whose source is the frame it was built with.
    */
   static class JExpressInstallerAppWindow extends WindowAdapter {

      final JExpressInstallerApp app;

      public void windowClosing(WindowEvent event) {
         Object object = event.getSource();
         if (object == app) {
            app.JExpressInstaller_WindowClosing(event);
         }
      }

      JExpressInstallerAppWindow(JExpressInstallerApp app) {
         this.app = app;
      }
   }
}
