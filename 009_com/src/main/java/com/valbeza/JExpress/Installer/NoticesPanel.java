package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressStatusLog;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class NoticesPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

   JPanel borderPanel;
   JPanel noticesPanel;

   JLabel installingLabel;

   JLabel packageName;
   JLabel packageCopyright;
   JLabel author;
   JLabel packageRights;
   JLabel webSite;

   JLabel installerCopyrightNotice;
   JLabel installerAllRightsReserved;

   /**
    * These strings are filled by `aboutPanel` and `productPanel` while the constructor runs. The
    * constructor's summary message reads them afterwards.
    */
   String packageString;
   String packageCopyrightString;
   String authorString;
   String webSiteString;

   /**
    * The anchor on these constraints is set to CENTER in the constructor before `productPanel`
    * uses them.
    */
   public GridBagConstraints centeredLabelConstraints = GridBagControl.getDefaultConstraints();

   // Sets up top label panel.
   private final JPanel aboutPanel() {
      JPanel aboutPanel = new JPanel();
      aboutPanel.setLayout(new BorderLayout());
      Font bigFont = new Font("Big", Font.BOLD, 12);

      // add some space
      aboutPanel.add( new JLabel(" "), "North");

      // installing: <package>
      installingLabel = new JLabel(getLocalizedString("AboutToInstall"), JLabel.CENTER);
      LocaleTranslator.setFont(installingLabel, bigFont);
      aboutPanel.add( centerLabel(installingLabel), "Center" );

      packageString = getPropertyList().getProperty( "packageName", "");
      // A name of "Hello" and a version of "1.0" give "Hello  1.0", with two spaces. With no
      // version, the string ends in two spaces.
      packageString += "  " + getPropertyList().getProperty( "packageVersion", "");
      packageName = new JLabel(packageString, JLabel.CENTER);
      LocaleTranslator.setFont(packageName, bigFont);
      aboutPanel.add( centerLabel(packageName), "South" );

      // Dock Status Line
      JExpressInstaller.getInstaller().setStatus( getLocalizedString("Installing") +
                                                  ' ' + packageString);
      // The status line above calls the static `JExpressInstaller.getInstaller()`, so an installer
      // instance has to exist before this panel is built.
      return aboutPanel;
   }

   // Sets up middle label panel.
   private final JPanel productPanel() {
      Font boldFont = new Font("Bold", Font.BOLD, 12);

      // <author>
      authorString = getPropertyList().getProperty("author", "");
      author = new JLabel(authorString, JLabel.CENTER);
      LocaleTranslator.setFont(author, boldFont);

      // <copyright>
      packageCopyrightString = getPropertyList().getProperty("packageCopyright", "");
      packageCopyright = new JLabel(packageCopyrightString, JLabel.CENTER);
      LocaleTranslator.setFont(packageCopyright, boldFont);

      // <web site>
      webSiteString = getPropertyList().getProperty("webSite", "");
      webSite = new JLabel(webSiteString, JLabel.CENTER);
      LocaleTranslator.setFont(webSite, boldFont);

      JPanel productPanel = new JPanel();
      GridBagControl gc = new GridBagControl(productPanel);

      // add some space
      gc.addVerticalSpace();

      if (authorString.length() > 0) {
         gc.add(centeredLabelConstraints, author);
         gc.endRow();
      } else {
         gc.addVerticalSpace();
      }

      gc.add(centeredLabelConstraints, packageCopyright);
      gc.endRow();

      gc.add(centeredLabelConstraints, webSite);
      gc.endRow();

      // add some space
      gc.addVerticalSpace();

      return productPanel;
   }

   // Sets up bottom label panel.
   private final JPanel copyrightPanel() {
      // borders
      int Margin = 20;
      // The top margin is twice the side margin: 40, 20, 0, 20.
      Border emptyBorder = new EmptyBorder((Margin*2), Margin, 0, Margin);

      JPanel copyrightPanel = new JPanel();
      copyrightPanel.setLayout(new BorderLayout());
      setBorder(emptyBorder);

      Font smallFont = new Font("Small", Font.PLAIN, 10);

      // space
      copyrightPanel.add( new JLabel(" "), "North" );

      // copyright notice
      installerCopyrightNotice = new JLabel("JExpress Installer (c) 1997-2003 Example Software, Inc.", JLabel.CENTER);
      LocaleTranslator.setFont(installerCopyrightNotice, smallFont);
      copyrightPanel.add( UiUtilities.centerLabel(installerCopyrightNotice), "Center" );

      installerAllRightsReserved = new JLabel( getLocalizedString("RightsReserved"), JLabel.CENTER);
      LocaleTranslator.setFont(installerAllRightsReserved, smallFont);
      copyrightPanel.add( UiUtilities.centerLabel(installerAllRightsReserved), "South");

      return copyrightPanel;
   }

   // wraps a label in a single-cell grid so it stays centered
   JPanel centerLabel(JLabel l) {
      // A 1x1 `GridLayout` stretches the label across the whole cell, and the label's CENTER
      // alignment then keeps its text in the middle.
      JPanel p = new JPanel();
      p.setLayout( new GridLayout(1,1) );
      p.add(l);
      return p;
   }

   public void userCanceled() {
      JExpressInstaller.getInstaller().logToInstaller("User cancelled installation.");
   }

   /**
    * Counts as a trial when the custom before-install panel class property begins with the
    * `JExpressCustomClass` name. A missing property reads as "", which gives false.
    */
   final private boolean trialCopy() {
      String command = JExpressInstaller.getInstaller().getProperty("customBeforeInstallWizardPanelClass", "");
      return command.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");
   }

   final private String getLocalizedString(String key) {
      return JExpressInstaller.getInstaller().getLocalizedString(key);
   }

    /**
     * The page's name depends on the trial check, so a trial copy is named "TrialWelcomePanel" and
     * any other copy "WelcomePanel".
     */
    public String getName() {
      String name = "WelcomePanel";
      if (trialCopy()) {
         name = "TrialWelcomePanel";
      }
      return name;
   }

    public NoticesPanel(PropertyList properties, Log errorLog) {
      super(properties, errorLog);
      // This must come before `productPanel` runs below, because that method places its labels
      // with these constraints.
      centeredLabelConstraints.anchor = GridBagConstraints.CENTER;

      // borders
      int Margin = 20;
      Border emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);

      setLayout(new BorderLayout());
      setBorder(emptyBorder);

      borderPanel = new JPanel();
      borderPanel.setLayout(new BorderLayout());

      // installing
      borderPanel.add(aboutPanel(), BorderLayout.NORTH);

      // product
      borderPanel.add(productPanel(), BorderLayout.CENTER);

      // copyright
      borderPanel.add(copyrightPanel(), BorderLayout.SOUTH);
      add(borderPanel);

      String message;
      if (trialCopy()) {
         message = "Installing trial ";
      } else {
         message = "Installing full ";
      }
      message += packageString + ", " + packageCopyrightString + ", " + webSiteString;
      // The summary is passed only to the `JExpressStatusLog` constructor; the reference is not
      // kept.
      JExpressStatusLog statusLog = new JExpressStatusLog(message);
   }
}
