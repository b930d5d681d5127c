/*
 * Builds the centered panel shown when installation completes: a bold title made from the package
 * name and version, a bold completion notice, a blank row, then the start message. The setters
 * must run before getPanel, which reads the property list and both messages at that moment; later
 * setter calls do not update labels already built.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.util.PropertyList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 *	Presents the fact that the installation is completed.
 */
public class Summary implements InstallPropertyNames
{
	private PropertyList properties = null;

	private JLabel noticeLabel = null;

	private String installationDoneMsg = null;
	private String startMsg = null;

	//////////////////////////////////////////////////////////////////////////
	//
	//	User interface
	//
	//////////////////////////////////////////////////////////////////////////

	protected JPanel getPanel()
	{
		JPanel panel = new JPanel();

		GridBagControl control = new GridBagControl(panel);

		String packageName = properties.getProperty("packageName", ""); //NON-NLS
		String packageVersion = properties.getProperty("packageVersion", ""); //NON-NLS
		// The version is appended only when it is non-empty, so name "App" with version "2.1"
		// gives "App 2.1", and an empty version leaves "App".
		if (packageVersion != null && packageVersion.length() > 0)
			packageName += " "+packageVersion; //NON-NLS

		JLabel l1 = new JLabel(packageName, JLabel.CENTER);
		Fonts.setFont(l1, Fonts.Bold);
		control.addCentered(l1);

		// Replaces any label previously passed to setNoticesLabel.
		noticeLabel = new JLabel(installationDoneMsg, JLabel.CENTER);
		Fonts.setFont(noticeLabel, Fonts.Bold);
		control.addCentered(noticeLabel);

		control.addBlankRow();
		JLabel l5 = new JLabel(startMsg, JLabel.CENTER);
		control.addCentered(l5);

		return panel;
	}

	protected void setProperties(PropertyList properties)
	{
		this.properties = properties;
	}


	protected void setNoticesLabel(JLabel noticesLabel)
	{
		this.noticeLabel = noticesLabel;
	}

	protected void setDoneMessage(String msg)
	{
		installationDoneMsg = msg;
	}

	protected void setStartMessage(String msg)
	{
		startMsg = msg;
	}

}
