package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WelcomePanel extends WizardPanel implements JExpressConstants, 
	InstallPropertyNames, InstallerConstants{
	
	private JPanel borderPanel;
	private JLabel installingLabel;
	private JLabel packageName;
	private JLabel installerCopyrightNotice;
	private JLabel installerAllRightsReserved;
	private String packageString;
	private String packageCopyrightString;
	private String webSiteString;
	private GridBagConstraints centeredLabelConstraints;

	public WelcomePanel(PropertyList p) {
		super(p);
		addPanel();
	}
	
	@Override
	public void enter() {
		// When silentInstall is false or missing, the page simply stays shown and waits for the
		// user.
		if (getPropertyList().getBooleanProperty("silentInstall", false)) {
			showNextPanel();
		}
	}
	
	@Override
	public String getName() {
		
		String name = "WelcomePanel";
		
		// The page name changes with trialCopy, so a trial install reports the name
		// TrialWelcomePanel.
		if (trialCopy()) {
			name = "TrialWelcomePanel";
		}
		
		return name;
		
	}
	
	private void addPanel() {
		
		centeredLabelConstraints = GridBagControl.getDefaultConstraints();
		centeredLabelConstraints.anchor = GridBagConstraints.CENTER;
		
		EmptyBorder border = new EmptyBorder(20, 20, 20, 20);
		setLayout(new BorderLayout());
		setBorder(border);
		
		borderPanel = new JPanel();
		borderPanel.setLayout(new BorderLayout());
		borderPanel.add(aboutPanel(), BorderLayout.NORTH);
		borderPanel.add(productPanel(), BorderLayout.CENTER);
		borderPanel.add(copyrightPanel(), BorderLayout.SOUTH);
		
		add(borderPanel);
		
		String prefix;
		if (trialCopy()) {
			prefix = "Installing trial ";
		} else {
			prefix = "Installing full ";
		}
		CustomInstaller.logToInstaller(prefix + packageString + ", " +
				packageCopyrightString + ", " + webSiteString);
		
	}
	
	private JPanel aboutPanel() {
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		panel.add(new JLabel(" "), BorderLayout.NORTH);
		
		installingLabel = new JLabel(getLocalizedString("AboutToInstall"),
				JLabel.CENTER);
		Fonts.setFont(installingLabel, Fonts.Big);
		panel.add(centerLabel(installingLabel), BorderLayout.CENTER);
		
		// If packageName is "Foo" and packageVersion is "2.1", the label reads "Foo 2.1". An empty
		// version leaves just "Foo".
		packageString = getPropertyList().getProperty("packageName", "");
		String packageVersion = getPropertyList().getProperty("packageVersion", "");
		if (packageVersion != null && packageVersion.length() > 0) {
			packageString += " " + packageVersion;
		}
		packageName = new JLabel(packageString, JLabel.CENTER);
		Fonts.setFont(packageName, Fonts.Big);
		panel.add(centerLabel(packageName), BorderLayout.SOUTH);
		
		CustomInstaller.logToInstaller("Installing " + packageString);
		
		return panel;
		
	}
	
	private JPanel productPanel() {
		
		JPanel panel = new JPanel();
		
		GridBagControl control = new GridBagControl(panel);

		control.addVerticalSpace();
		
		String author = getPropertyList().getProperty("author", "");
		if (author.length() > 0) {
			// a literal "\n" in the author text splits it over two lines
			int newLineIndex = author.indexOf("\\n");
			if (newLineIndex < 0) {
				JLabel label = new JLabel(author, JLabel.CENTER);
				Fonts.setFont(label, Fonts.Bold);
				control.add(centeredLabelConstraints, label);
				control.endRow(); 
			} else {
				JLabel line1 = new JLabel(author.substring(0, newLineIndex), JLabel.CENTER);
				Fonts.setFont(line1, Fonts.Bold);
				control.add(centeredLabelConstraints, line1);
				control.endRow(); 
				JLabel line2 = new JLabel(author.substring(newLineIndex + "\\n".length()),
						JLabel.CENTER);
				Fonts.setFont(line2, Fonts.Bold);
				control.add(centeredLabelConstraints, line2);
				control.endRow(); 
			}
		}
		
		packageCopyrightString = getPropertyList().getProperty("packageCopyright", "");
		JLabel copyright = new JLabel(packageCopyrightString, JLabel.CENTER);
		Fonts.setFont(copyright, Fonts.Bold);
		control.add(centeredLabelConstraints, copyright);
		control.endRow(); 
		
		webSiteString = getPropertyList().getProperty("webSite", "");
		JLabel website = new JLabel(webSiteString, JLabel.CENTER);
		Fonts.setFont(website, Fonts.Bold);
		control.add(centeredLabelConstraints, website);
		control.endRow(); 
		
		control.addVerticalSpace();
		
		return panel;
		
	}
	
	private JPanel copyrightPanel() {
		
		EmptyBorder border = new EmptyBorder(40, 20, 0, 20);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		setBorder(border);
		
		panel.add(new JLabel(" "), BorderLayout.NORTH);
		
		installerCopyrightNotice = new JLabel("JExpress Installer \u00a9 1997-2010 vendor.example",
				JLabel.CENTER);
		Fonts.setFont(installerCopyrightNotice, Fonts.Small);
		panel.add(UiLayoutUtilities.centerLabel(installerCopyrightNotice), BorderLayout.CENTER);

		installerAllRightsReserved = new JLabel(getLocalizedString("RightsReserved"),
				JLabel.CENTER);
		Fonts.setFont(installerAllRightsReserved, Fonts.Small);
		panel.add(UiLayoutUtilities.centerLabel(installerAllRightsReserved), BorderLayout.SOUTH);
			
		return panel;
		
	}
	
	private JPanel centerLabel(JLabel l) {
		
		JPanel panel = new JPanel();
		// A 1x1 grid stretches the label over the whole cell, so the label's own CENTER alignment
		// centres the text across the panel.
		panel.setLayout(new GridLayout(1, 1));
		panel.add(l);
		
		return panel;
		
	}
	
	private boolean trialCopy() {
		String customClassName = getPropertyList().getProperty("customBeforeInstallWizardPanelClass", "");
		// A trial is detected only by this class-name prefix. A missing property gives "", which
		// counts as a full install.
		return customClassName.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");
	}
	
	private String getLocalizedString(String key) {
		return CustomInstaller.getLocalizedString(key);
	}

}
