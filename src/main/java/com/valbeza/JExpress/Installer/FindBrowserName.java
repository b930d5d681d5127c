/*
 * A wizard panel with no controls that looks up a browser executable as soon as it becomes active
 * and then moves straight on. It first reads the browser path from an options file in the
 * application directory. If that entry is missing or fails the check, it asks for a found
 * executable. It saves any path that passes the check back to the file and disables the
 * browser-name request panel when a path was obtained.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.ExternalBrowser;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.DefaultOptions;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Panel to tell the user what we're doing while the browser is looked up.
 */
public class FindBrowserName extends WizardPanel implements JExpressConstants, InstallerConstants, InstallPropertyNames {

	/**
	 * This panel is only for showing the headline while we work. There are no user controls.
	 */
	JLabel noticePanel;
	Installer installer;

	public void setActive(boolean active) {
		if (active) {
			boolean found;
			found = findBrowserName();
			if (found) {
				// This panel is disabled only when a path was obtained; otherwise it stays
				// enabled.
				setEnabledNamedPanel("RequestBrowserName", false);
			}

			// Called whether or not a browser was found, so this panel never waits for input.
			showNextPanel();
		}
	}

	boolean findBrowserName() {
		String browserFilename;
		boolean needName = true;
		DefaultOptions defaults;
		String appDir = getPropertyList().getProperty("applicationDirectory");

		defaults = new DefaultOptions();
		defaults.setDefaultDirectory(appDir);
		defaults.setDefaultOptionsFilename("jex.developer");
		defaults.load();

		browserFilename = defaults.getProperty("browser");
		// A stored entry counts only if it is non-empty and passes browserOk.
		if (browserFilename != null && browserFilename.length() > 0 && ExternalBrowser.browserOk(browserFilename)) {
			needName = false;
		}

		if (needName) {
			browserFilename = ExternalBrowser.findExecutable();
			// Any non-empty result clears needName here without running browserOk.
			if (browserFilename != null && browserFilename.length() > 0) {
				needName = false;
			}
		}

		// An accepted stored path is written back unchanged, and a found path failing this check
		// is not saved though the method still returns true.
		if (ExternalBrowser.browserOk(browserFilename)) {
			defaults.setProperty("browser", browserFilename);
			defaults.save();
		}

		return !needName;
	}

	public boolean isNextButtonEnabled() {
		// This panel is only transitional. There are no user controls.
		return false;
	}

	public boolean isPreviousButtonEnabled() {
		// This panel is only transitional. There are no user controls.
		return false;
	}

	public boolean isCancelButtonEnabled() {
		// This panel is only transitional.
		return false;
	}

	private final String getLocalizedString(String key) {
		return Installer.getInstaller().getLocalizedString(key);
	}

	public FindBrowserName(PropertyList properties, Log errorLog) {
		super(properties, errorLog);
		int Margin = 12;
		Border emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);

		this.setLayout(new BorderLayout());
		this.setBorder(emptyBorder);

		JPanel p = new JPanel();
		GridBagControl gc = new GridBagControl(p);

		gc.addVerticalSpace();
		noticePanel = new JLabel(getLocalizedString("SettingUpJExpress"), JLabel.CENTER);
		LocaleTranslator.setFont(noticePanel, new Font("BoldFont", Font.BOLD, 12));
		gc.addCentered(noticePanel);
		gc.endRow();
		gc.addVerticalSpace();
		this.add(p);

		installer = Installer.getInstaller();
	}
}
