/*
 * When activated, this wizard step moves each .class file from the application directory into a
 * nested build directory. For every file it copies, it appends a "delfile" record to an uninstall
 * log. It then appends fixed records for installer files, platform files and the com directory,
 * and advances the wizard. A failed copy is logged and the loop goes on to the next file. A
 * failure opening or writing the log is swallowed, and the wizard still advances.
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
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Moves the class files into the build package directory and records
 * installer files in the uninstall log.
 */
public class CopyClassFiles extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

	/**
	 * Only activation does work; a call with false is ignored.
	 */
	public void setActive(boolean active) {
		if (active) {
			boolean ok = false;
			// The applicationDirectory property has no default here, so it must be set before this
			// panel activates.
			File applicationDirectory = new File ( getPropertyList().getProperty ("applicationDirectory"));

			// Entire build goes here
			File buildDestinationDirectory = new File (applicationDirectory, "com.valbeza.JExpress.Build".replace('.', File.separatorChar));

			// Get the uninstallation log - create it if it doesn't yet exist
			String uninstallDirectoryPathname = applicationDirectory + File.separator + "JExpress";
			File uninstallFile = new File (uninstallDirectoryPathname, "uninstall");
			FileOutputStream out;
			try {
				// Opening in append mode keeps any records already in the log. If the JExpress
				// directory does not exist, the open throws, and the outer catch skips every step
				// below.
				out = new FileOutputStream (uninstallFile.getPath(), true);

				// Create the printer that prints the log file
				PrintWriter pWriter = new PrintWriter (out);

				// Copy class files
				String[] entries = applicationDirectory.list();
				// If list() returns null, the resulting exception lands in the outer catch, and no
				// records are written.
				for (int i = 0; i < entries.length; i++) {
					String filename = entries[i];
					if (filename.endsWith (".class")) {
						File fromFile = new File (applicationDirectory, filename);
						File toFile = new File (buildDestinationDirectory, filename);
						try {
							FileSystem.copyFile (fromFile, toFile);
							// This record is written only after copyFile returns, so a failed copy
							// leaves no record and keeps its source file.
							pWriter.println("delfile\t" + toFile.getPath());
							// The source is deleted only after its copy succeeded.
							fromFile.delete();
						} catch (Exception e) {
							// The failure is reported, and the loop continues with the remaining
							// entries.
							JExpressInstaller.getInstaller().logException (this, "Unable to copy class files", e);
						}
					}
					// Yields between entries so other threads can run during a long copy.
					Thread.yield();
				}
				// Record installer files for deletion in the uninstall log
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "JExpressInstaller.jar");
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "JExpressUpdater.jar");
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "JExpressUninstaller.jar");
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "jex.log");
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "errors.log");
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "files.properties");
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "jex.control");
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "jex.developer");

				// Remove platform files
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "platforms" + File.separator + "Windows" + File.separator + "jrewin.exe");
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "platforms" + File.separator + "Linux"   + File.separator + "jrelnx.bin");
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "platforms" + File.separator + "Solaris" + File.separator + "jresol.bin");
				// The platforms directory entry follows the files inside it.
				pWriter.println("delfile\t" + applicationDirectory + File.separator + "platforms");

				// Next, create records to delete com directory
				pWriter.println("deltree\t" + applicationDirectory + File.separator + "com");
				// Closing the PrintWriter flushes it and closes the underlying stream; the second
				// close on the stream has no further effect.
				pWriter.close();
				out.close();
			} catch (Exception e) {
			}
			// Runs whether or not the log was written, so the wizard always moves on after
			// activation.
			showNextPanel();
		}
	}

	/**
	 * All three buttons are disabled, so the panel leaves only through its own showNextPanel call.
	 */
	public boolean isNextButtonEnabled() { return false; }

	public boolean isPreviousButtonEnabled() { return false; }

	public boolean isCancelButtonEnabled() { return false; }

	private final String getLocalizedString(String label) { return JExpressInstaller.getInstaller().getLocalizedString(label); }

	/** Construct the form. */
	public CopyClassFiles (PropertyList propertyList, Log errorLog) {

		super(propertyList, errorLog);
		int Margin = 12;
		// Gives a 12-pixel empty margin on every side of the panel.
		Border emptyBorder = new EmptyBorder (Margin, Margin, Margin, Margin);

		// Set up the panel
		setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
		setBorder (emptyBorder);

		JPanel p = new JPanel();
		GridBagControl gc = new GridBagControl (p);

		// Add the notice label
		gc.addVerticalSpace();
		// Two bold, centred labels with localized text sit between vertical spaces in a grid
		// panel.
		JLabel l = new JLabel (getLocalizedString ("Configuring"), JLabel.CENTER);
		LocaleTranslator.setFont (l, new Font ("BoldFont", Font.BOLD, 12));
		gc.addCentered (l);
		gc.endRow();
		l = new JLabel (getLocalizedString ("CopyingPlatformFiles"), JLabel.CENTER);
		LocaleTranslator.setFont (l, new Font ("BoldFont", Font.BOLD, 12));
		gc.addCentered (l);
		gc.endRow();
		gc.addVerticalSpace();
		add (p);
	}
}
