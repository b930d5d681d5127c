/*
 * Shows a wizard step where the user picks a UPS model and the port it is attached to, for a UPS
 * set up by hand. Both combo boxes are refilled each time the panel is activated, keeping any
 * earlier choice. In a silent install the silent configuration supplies the choices and the panel
 * advances by itself. On deactivation the two selected entries are written to
 * PicardInstaller.configuration, and isOk only warns, so it never blocks the move onward.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PicardDumbUpsTypePanel	extends WizardPanel implements JExpressConstants
{
	private JComboBox theComListControl;
	private JComboBox theUpsListControl;
	/**
	 * Port names, rebuilt on every activation; the port combo box is filled from this list.
	 */
	private Vector theComList;

	public PicardDumbUpsTypePanel(PropertyList     aParameters,
								  Log anErrorLog)
	{
		super(aParameters, anErrorLog);
		layoutScreen();
	}

	/**
	 * Built once from the constructor. Each label is placed with centred constraints and its combo
	 * box takes the stretching constraints, and endRow closes the type row before the port row
	 * starts.
	 */
	public void layoutScreen()
	{
		EmptyBorder eb = new EmptyBorder( 20, 20, 20, 20 );

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.setBorder(eb);

		// Get system default GridBag constraints
		GridBagConstraints cc = GridBagControl.getDefaultConstraints();
		cc.anchor = GridBagConstraints.CENTER;

		// Layout for data fields
		GridBagConstraints c = GridBagControl.getDefaultConstraints();
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;

		GridBagConstraints b = GridBagControl.getDefaultConstraints();
		b.fill = GridBagConstraints.HORIZONTAL;

		JPanel p = new JPanel();

		// Create the grid bag
		GridBagControl gbc = new GridBagControl(p);

		// Create the labels
		JLabel l = null;
		l = new JLabel(PicardResources.ManualUpsPanelTitle);

		JLabel lDescription = new JLabel(PicardResources.ManualUpsDescriptionMsg02);

		JLabel lType = new JLabel(PicardResources.ManualUpsTypeFieldLabel);

		JLabel lPort = new JLabel(PicardResources.ManualUpsPortFieldLabel);

		// Create the screen fields
		theComListControl = new JComboBox();
		theComListControl.setToolTipText(PicardResources.ManualUpsPortFieldHelp);
		theUpsListControl = new JComboBox();
		theUpsListControl.setToolTipText(PicardResources.ManualUpsTypeFieldHelp);


		gbc.addCentered(l);
		gbc.addVerticalSpace();
		gbc.addCentered(lDescription);

		gbc.addVerticalSpace();

		gbc.add(cc, lType);
		gbc.add(c, theUpsListControl);
		gbc.endRow();

		gbc.addVerticalSpace();

		gbc.add(cc, lPort);
		gbc.add(c, theComListControl);
		gbc.endRow();
		gbc.addVerticalSpace();

		this.add(p);

		this.setPreferredSize(new Dimension(300, 300));
	}

	public void setActive(boolean aFlag)
	{
		String theLoadPort = null;
		String theLoadType = null;

		if(aFlag)
		{
			// The port choice is read before removeAllItems clears the list, since clearing would
			// lose it.
			String savedPort = (String)theComListControl.getSelectedItem();
			theComListControl.removeAllItems();
			// installRS232 and removeRS232 bracket the list building, but the four entries added
			// in between are fixed resource strings, not values returned by the platform.
			PicardInstaller.platform.installRS232();
			theComList = new Vector();
			theComList.add(PicardResources.COM1);
			theComList.add(PicardResources.COM2);
			theComList.add(PicardResources.ArticCard);
			theComList.add(PicardResources.WNIMBoard);
			PicardInstaller.platform.removeRS232();
			for(int i=0; i < theComList.size(); i++)
			{
				theComListControl.addItem(theComList.get(i));
			}

			String currentUps = null;
			String currentPort = null;

			// Check to see if we have a list already. If so, save user's selection.
			if (theUpsListControl.getItemCount() > 0)
			{
				currentUps = (String)theUpsListControl.getItemAt(theUpsListControl.getSelectedIndex());
				currentPort = savedPort;
			}

			theUpsListControl.removeAllItems();
			theUpsListControl.addItem("Back-UPS");
			theUpsListControl.addItem("Smart-UPS");
			theUpsListControl.addItem("Matrix-UPS");
			theUpsListControl.addItem("Share-UPS (simple)");
			theUpsListControl.addItem("Share-UPS (smart)");
			// Putting the constant first means equals does not throw if Language_code is null. For
			// "ja" five models are listed, otherwise six.
			if( !"ja".equals(PicardResources.Language_code) )
				theUpsListControl.addItem("Back-UPS Pro"); // Don't add in Japanese

			// Now put selection back and refresh the combo box
			if (currentUps != null)
				theUpsListControl.setSelectedItem(currentUps);

			if (currentPort != null)
				theComListControl.setSelectedItem(currentPort);

			// Silent values replace the interactive choice. Both getters receive null as their
			// argument, and the port is applied only when the silent configuration returns one.
			if(PicardInstaller.silentConfiguration.isSilentInstall())
			{
				theLoadType = PicardInstaller.silentConfiguration.getUpsType(theLoadType);
				theLoadPort = PicardInstaller.silentConfiguration.getUpsPort(theLoadPort);
				theUpsListControl.setSelectedItem(theLoadType);
				if (theLoadPort != null)
					theComListControl.setSelectedItem(theLoadPort);
				showNextPanel();
			}
		}
		else
		{
			// What gets stored are the display strings of the selected entries, such as
			// "Smart-UPS" or the COM1 resource text.
			String theUpsName = (String) theUpsListControl.getItemAt(theUpsListControl.getSelectedIndex());
			String thePortName = (String) theComListControl.getItemAt(theComListControl.getSelectedIndex());

			PicardInstaller.configuration.setUpsType(theUpsName);
			PicardInstaller.configuration.setUpsPort(thePortName);
		}
	}

	/*
		* This method is called before the panel is moved off the screen
		* This is your last chance to stop the operation and redisplay your script for changes.
		*/
	public boolean isOk()
	{
		// Warn the user if the selected port is one that requires the AIO driver
		String aStr = (String)theComListControl.getItemAt(theComListControl.getSelectedIndex());
		// Only the Artic card and WNIM board entries trigger the warning. In a silent install it
		// is logged and printed, but unlike the directory panel the process keeps running, and
		// every path returns true.
		if(aStr.equals(PicardResources.ArticCard) || aStr.equals(PicardResources.WNIMBoard))
		{
			if(PicardInstaller.silentConfiguration.isSilentInstall())
			{
				getErrorLog().write(PicardResources.MsgNeedAIODriver);
				System.out.println(PicardResources.MsgNeedAIODriver);
			}
			else
				note(PicardResources.MsgNeedAIODriver);
		}

		return true;
	}

	public String getName()
	{
		return "PicardDumbUpsTypePanel";
	}
}
