/*
 * When activated, this step copies the theme pack named by the themePackFilename property from the
 * installer's temporary directory into the JExpress subdirectory of the application directory. It
 * writes one installer log entry for each outcome, then advances the wizard. A failed copy is
 * logged rather than raised. The next and previous buttons are disabled, so the panel leaves
 * through its own showNextPanel call.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Install the theme pack; if none is included, a log entry is written.
 */
public class CopyThemePack extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

	public void setActive(boolean active) {
		if (active) {
			String themepackFilename = getPropertyList().getProperty("themePackFilename", "");

			// The theme pack sits in the temporary directory; copy it into
			// the JExpress directory of the installation.
			File fromThemepackFile = new File(CustomInstaller.getTempDirectory(), themepackFilename);
			// A missing source file is logged as no theme pack included.
			if (fromThemepackFile.exists()) {
				String djsPath = getPropertyList().getProperty("applicationDirectory");
				File djsDirectory = new File(djsPath, "JExpress");
				// The JExpress directory is not created here. When it is missing, nothing is
				// copied, and the log entry names the theme pack as not found.
				if (djsDirectory.exists()) {
					try {
						File toThemepackFile = new File(djsDirectory, themepackFilename);
						FileSystem.copyFile(fromThemepackFile, toThemepackFile);
						CustomInstaller.logToInstaller("Copied theme pack: " + themepackFilename);
					} catch (Exception te) {
						// The exception is logged and not rethrown, so activation still reaches
						// showNextPanel.
						CustomInstaller.logException("Unable to install the theme pack: " + themepackFilename, te);
					}
				} else {
					CustomInstaller.logToInstaller("Theme pack " + themepackFilename + " not found");
				}
			} else {
				CustomInstaller.logToInstaller("No theme pack included");
			}
			// Reached on every branch, including a failed copy.
			showNextPanel();
		}
	}

	/**
	 * Removes the named subdirectory beneath the given path through FileSystem.removeDirectory.
	 */
	private final void deleteSubdirectory(String djsPath, String subdirectoryName) {
		File themepackDirectory = new File(djsPath, subdirectoryName);
		FileSystem.removeDirectory(themepackDirectory);
	}

	public boolean isNextButtonEnabled() { return false; }

	public boolean isPreviousButtonEnabled() { return false; }

	/** Construct the form. */
	public CopyThemePack (PropertyList propertyList, Log errorLog) {

		super(propertyList, errorLog);
		int Margin = 12;
		Border emptyBorder = new EmptyBorder (Margin, Margin, Margin, Margin);

		// Set up the panel
		setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
		setBorder (emptyBorder);

		JPanel p = new JPanel();
		GridBagControl gc = new GridBagControl (p);

		// Add the notice label
		gc.addVerticalSpace();
		// The second label uses the InstallingThemePack key; the first uses Configuring.
		JLabel l = new JLabel (JExpressInstaller.getInstaller().getLocalizedString ("Configuring"), JLabel.CENTER);
		LocaleTranslator.setFont (l, new Font ("BoldFont", Font.BOLD, 12));
		gc.addCentered (l);
		gc.endRow();
		l = new JLabel (JExpressInstaller.getInstaller().getLocalizedString ("InstallingThemePack"), JLabel.CENTER);
		LocaleTranslator.setFont (l, new Font ("BoldFont", Font.BOLD, 12));
		gc.addCentered (l);
		gc.endRow();
		gc.addVerticalSpace();
		add (p);
	}
}
