package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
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
 * Backs up the platform property files of an existing installation.
 */
public class BackupProperties extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

	public void setActive(boolean active) {
		if (active) {
			// An empty default means a missing directory property skips the backup rather than
			// resolving "platforms" against the working directory.
			String djsPath = getPropertyList().getProperty("applicationDirectory", "");
			if (djsPath != null && djsPath.length() > 0) {
				File platformsDirectory = new File(djsPath, "platforms");
				if (platformsDirectory.exists() && platformsDirectory.isDirectory()) {
					backupAllPlatforms(platformsDirectory);
				}
			}

			// Calls showNextPanel whether or not anything was backed up, since this panel has no
			// buttons for the user to move on.
			showNextPanel();
		}
	}

	/**
	 * Copies each platform.properties to a .bak file beside it; if any copy fails, every .bak
	 * under the directory is erased so no partial set remains.
	 */
	void backupAllPlatforms(File platformsDirectory) {
		boolean ok = true;

		// Iterate through each platform entry
		String[] platformEntries = platformsDirectory.list();
		if (platformEntries != null && platformEntries.length > 0) {
			for (int i=0; i<platformEntries.length; i++) {
				String platformFilename = platformEntries[i];
				File platformDir = new File(platformsDirectory, platformFilename);
				File propertyFile = new File(platformDir, "platform.properties");
				File bakFile = new File(platformDir, "platform.properties.bak");
				try {
					// A missing or zero-length property file is not copied, and a stale .bak is
					// deleted, so an empty file is never kept as a backup.
					if (propertyFile.exists() && propertyFile.length() > 0) {
						FileSystem.copyFile(propertyFile, bakFile);
					} else {
						// Prevent an empty bak file, in case they had preserved properties before.
						if (bakFile.exists()) {
							bakFile.delete();
						}
					}
				} catch (Exception fe) {
					ok = false;
					// A yes answer ends the installer; a no answer continues the loop, and the
					// backups are erased after it ends.
					if (UiUtilities.ask("Unable to backup all of the platform files. Stop installation?")) {
						JExpressInstaller.getInstaller().exit();
					}
				}
			}
		}
		if (!ok) {
			eraseBackups(platformsDirectory);
		}
	}

	/**
	 * Deletes platform.properties.bak in every entry, whether or not this run created it; a null
	 * or empty listing does nothing.
	 */
	void eraseBackups(File platformsDirectory) {
		boolean ok = true;

		// Iterate through each platform entry
		String[] platformEntries = platformsDirectory.list();
		if (platformEntries != null && platformEntries.length > 0) {
			for (int i=0; i<platformEntries.length; i++) {
				String platformFilename = platformEntries[i];
				File platformDir = new File(platformsDirectory, platformFilename);
				File bakFile = new File(platformDir, "platform.properties.bak");
				if (bakFile.exists()) {
					bakFile.delete();
				}
			}
		}
	}

	/**
	 * Returns true if this panel allows the installer to move to the next panel.
	 */
	public boolean isNextButtonEnabled() {
		// Next, Previous and Cancel all stay disabled because setActive moves on by itself once
		// its work is done.
		return false;
	}

	/**
	 * Returns true if this panel allows the installer to move to the previous panel.
	 */
	public boolean isPreviousButtonEnabled() {
		return false;
	}

	/**
	 * Returns true if this panel allows the installer to cancel.
	 */
	public boolean isCancelButtonEnabled() {
		return false;
	}

	private final String getLocalizedString(String label) {
		return JExpressInstaller.getInstaller().getLocalizedString(label);
	}

	/**
	 * Provides a descriptive name for this panel.
	 *
	 * @return  the name of the panel
	 */
	public String getName() {
		return "BackupProperties";
	}

	/** Construct the form. */
	public BackupProperties(PropertyList propertyList, Log errorLog) {

		super(propertyList, errorLog);
		int Margin = 12;
		Border emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);

		// Set up the panel
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(emptyBorder);

		JPanel p = new JPanel();
		GridBagControl gc = new GridBagControl(p);

		// Add the notice label
		gc.addVerticalSpace();
		JLabel l = new JLabel(getLocalizedString("Configuring"), JLabel.CENTER);
		LocaleTranslator.setFont(l, new Font("BoldFont", Font.BOLD, 12));
		gc.addCentered(l);
		gc.endRow();
		l = new JLabel(getLocalizedString("CopyingPlatformFiles"), JLabel.CENTER);
		LocaleTranslator.setFont(l, new Font("BoldFont", Font.BOLD, 12));
		gc.addCentered(l);
		gc.endRow();
		gc.addVerticalSpace();
		add(p);
	}
}
