/*
 * Runs the installer's menu-creation step once, on the Swing event queue, so this panel can show
 * its status labels first. When the panel is activated, it either queues run() or, if the work is
 * already done, skips straight to the next panel. A successful CustomMenuInstaller run advances
 * the wizard on its own. A failure swaps the labels for an error notice and enables Next. The
 * updated flag holds this state between activations, and reset() clears it so the next activation
 * installs the menus again.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Set up menus.
 */

public
class SetupMenusPanel
	extends WizardPanel
	implements InstallPropertyNames,
		JExpressConstants,
		InstallerConstants,
		Runnable {

	/**
	 * Set at the end of run() on success and on failure alike, so coming back to the panel skips
	 * the step rather than retrying; only reset() clears it.
	 */
	boolean updated = false;
	JLabel doneNoticeLabel;
	JLabel configuringLabel;

	public void setActive(boolean active) {
	 	if (active) {
	 		// If we've been here before, just go to the next panel.
	 		if (updated) {
	 			showNextPanel();
	 		} else {
	 			// Queued rather than called directly so the labels built in the constructor can
	 			// paint before the menu work runs on the event thread.
	 			SwingUtilities.invokeLater(this);
	 		}
		}
	}

	public void run() {

		JExpressInstaller.getInstaller().logToInstaller("Creating menus");

		try {
			CustomMenuInstaller menus = new CustomMenuInstaller(
											JExpressInstaller.getInstaller(),
											getErrorLog());

			if (menus.addMenus()) {
			 	showNextPanel();
			} else {
				UiUtilities.update(configuringLabel, "");
				UiUtilities.update(doneNoticeLabel, "Unable to add menus. See log.");
				getNextButton().setEnabled(true);
			}
		} catch (Exception e) {
			JExpressInstaller.getInstaller().logException(this, "Unable to set up menus.", e);

			UiUtilities.update(configuringLabel, "");
			UiUtilities.update(doneNoticeLabel, "Unable to add menus. See log.");
			getNextButton().setEnabled(true);
		}

		updated = true;
	}

	private
	final String getLocalizedString(String key) {
		return JExpressInstaller.getInstaller().getLocalizedString(key);
	}

	/**
	 * All three report false so the user cannot navigate while menus are being created; only the
	 * failure paths in run() turn Next back on.
	 */
	public boolean isNextButtonEnabled() {
	 	return false;
	}

	public boolean isPreviousButtonEnabled() {
	 	return false;
	}

	public boolean isCancelButtonEnabled() {
	 	return false;
	}

	public void reset() {
		// Allow the menus to be set up again.
		updated = false;
	}

	public String getName() {
		return "MenusPanel";
	}

	public
	SetupMenusPanel(PropertyList properties, Log errorLog) {
		super(properties, errorLog);

		int Margin = 12;
		Border emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(emptyBorder);

		JPanel p = new JPanel();
		GridBagControl gc = new GridBagControl(p);

		gc.addVerticalSpace();
		configuringLabel = new JLabel(getLocalizedString("Configuring"), SwingConstants.CENTER);
		LocaleTranslator.setFont(configuringLabel, new Font("BoldFont", Font.BOLD, 12));
		gc.addCentered(configuringLabel);
		gc.endRow();
		doneNoticeLabel = new JLabel(getLocalizedString("SettingUpMenus"), SwingConstants.CENTER);
		LocaleTranslator.setFont(doneNoticeLabel, new Font("BoldFont", Font.BOLD, 12));
		gc.addCentered(doneNoticeLabel);
		gc.endRow();
		gc.addVerticalSpace();

		add(p);
	}
}
