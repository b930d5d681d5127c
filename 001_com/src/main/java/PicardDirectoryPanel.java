/*
 * Shows a wizard step where the user picks the directory to install into, and checks that choice
 * before the wizard moves on. layoutScreen builds the widgets once at construction.
 * setActive(true) fills the text field from an existing installation, the saved configuration, a
 * silent-install file or a default path. setActive(false) copies the field back into the property
 * list and PicardInstaller.configuration. isOk runs a fixed series of checks on the field text; in
 * a silent install each failure logs, prints and ends the process instead of returning.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public class PicardDirectoryPanel extends WizardPanel implements JExpressConstants
{
	/**
	 * Longest path text isOk accepts: 224 characters pass, 225 or more are rejected.
	 */
	private static final int cMaxDirLength = 224;

	private JTextField  theDirectoryField;
	private JFileChooser theChooser;
	private JButton theBrowseButton;
	private JLabel theDescription01;
	private JLabel theDescription02;

	public PicardDirectoryPanel(PropertyList aParameters, Log anErrorLog)
	{
		super(aParameters, anErrorLog);
		layoutScreen();
	}

	/**
	 * Inner, non-static class, so it can reach the outer panel's chooser and text field. It reads
	 * them only when the browse button is clicked, by which time layoutScreen has created both.
	 * Cancelling the dialog leaves the field text unchanged.
	 */
	public class FileSelection implements ActionListener
	{
		/*
			Invoked when a action takes place.
		  */
		public void actionPerformed(ActionEvent e)
		{
			if( theChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION )
			{
				theDirectoryField.
				    setText(theChooser.getSelectedFile().getPath());
			}
		}

	}

	private static class DirFileFilter extends FileFilter
	{
		private final PicardDirectoryPanel owner;

		private DirFileFilter(PicardDirectoryPanel owner)
		{
			this.owner = owner;
		}

		/* Accepts every file; the chooser itself is limited to directories */
		public boolean accept(File f)
		{
			return true;
		}

		public String getDescription()
		{
			return "Directories";
		}

	}

	/**
	 * Called once from the constructor; setActive later changes the text and enabled state of the
	 * widgets made here, so every field it touches must be created in this method.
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

		JLabel l = null;
		l = new JLabel(PicardResources.DirectoryPanelTitle);

		theDescription01 = new JLabel(PicardResources.DirectoryDescriptionMsg01);
		theDescription02 = new JLabel(PicardResources.DirectoryDescriptionMsg02);

		theDirectoryField = new JTextField("");
		theDirectoryField.setToolTipText(PicardResources.DirectoryFieldHelp);
		theDirectoryField.setEditable(true);

		// Setup the file chooser
		theChooser = new JFileChooser();
		theBrowseButton = new JButton(PicardResources.DirectoryBrowseButton);
		theBrowseButton.addActionListener(new FileSelection());
		theChooser.setDialogTitle(PicardResources.DirectoryFileChooserTitle);
		theChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
		theChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		/*JFileChooser.DIRECTORIES_ONLY: Displays directories only
		JFileChooser.FILES_AND_DIRECTORIES: Displays both files and directories
		JFileChooser.FILES_ONLY: Displays files only
		*/
		theChooser.setFileFilter(new DirFileFilter(this));
		// Rows go top to bottom in this order: title, spacer, two description lines, spacer, then
		// the text field with its stretching constraints and the browse button.
		gbc.addCentered(l);
		gbc.addVerticalSpace();
		gbc.addCentered(theDescription01);
		gbc.addCentered(theDescription02);
		gbc.addVerticalSpace();
		gbc.add(c, theDirectoryField);
		gbc.add(b, theBrowseButton);
		gbc.addVerticalSpace();
		gbc.addVerticalSpace();
		add(p);

		this.setPreferredSize(new Dimension(300, 300));
	}

	/**
	 * On activation this fills the field; on deactivation it stores the field text both as the
	 * applicationDirectory property and as the configuration's directory.
	 */
	public void setActive(boolean aFlag)
	{
		// Default location of the PowerChute directory
		String theLoadFileName = "SYS:" + "\\" +
		    PicardResources.DirectoryFieldDefault + "\\" + PicardResources.DirectoryFieldAgentDefault;

		if(aFlag)
		{
			// For a silent install, the silent configuration file named in the property list is
			// reloaded each time the panel is shown, before any of its values are read below.
			if(getPropertyList().getBooleanProperty("silentInstall") == true)
			{
				PicardInstaller.silentConfiguration.load(PicardInstaller.silentConfiguration.getFileName(getPropertyList()));
			}

			String theDirName;
			// Upgrade of an existing installation: the field and browse button are locked. The
			// directory found in the server startup file is used and recorded at once, so the user
			// cannot change it.
			if (getPropertyList().getBooleanProperty("PCBEUpgrade") == true)
			{
				theDescription01.setText(PicardResources.DirectoryUpgradeMsg01);
				theDescription02.setText(PicardResources.DirectoryUpgradeMsg02);
				theDirectoryField.setEditable(false);
				theBrowseButton.setEnabled(false);
				theDirName = PicardInstaller.getExistingPCBEDir();
				// force back to application directory
				theDirectoryField.setText(theDirName);
				getPropertyList().setProperty("applicationDirectory", theDirName);
			}
			else
			{
				// Load in the directory to display
				theDirName = PicardInstaller.configuration.getDirectory();
				// When the configuration has no directory yet, the default
				// SYS:\<DirectoryFieldDefault>\<DirectoryFieldAgentDefault> built above is shown.
				if(theDirName == null)
				{
					theDirName = PicardInstaller.configuration.getDirectory();
					if(theDirName == null)
						theDirName = theLoadFileName;
				}

				// A silent install overrides whatever was found above, passing the default path to
				// the silent configuration's getDirectory as its argument.
				if(PicardInstaller.silentConfiguration.isSilentInstall())
				{
					theDirName = PicardInstaller.silentConfiguration.getDirectory(theLoadFileName);
				}
			}

			theDirectoryField.setText(theDirName);
			// In a silent install the panel advances without waiting for any user input.
			if(PicardInstaller.silentConfiguration.isSilentInstall())
				showNextPanel();
		}
		else
		{
			getPropertyList().setProperty("applicationDirectory", theDirectoryField.getText());
			PicardInstaller.configuration.setDirectory(theDirectoryField.getText());
		}
	}

	/**
	 * Checks run in a fixed order and the first failure wins: empty text, length over
	 * cMaxDirLength, network drive, an existing non-directory, a path with no parent, then too
	 * little free space. Interactively each failure shows a note and returns false; in a silent
	 * install the return after System.exit is never reached.
	 */
	public boolean isOk()
	{
		File aFile = null;


		// Display a message for the user if no directory is entered
		if(theDirectoryField.getText().compareTo("") == 0)
		{
			if(PicardInstaller.silentConfiguration.isSilentInstall())
			{
				//can not continue
				getErrorLog().write(PicardResources.MsgNeedDirectory);
				System.out.println(PicardResources.MsgNeedDirectory);
				System.exit(0);
			}
			else
				note(PicardResources.MsgNeedDirectory);

			return false;
		}

		if(theDirectoryField.getText().length() > cMaxDirLength)
		{
			if(PicardInstaller.silentConfiguration.isSilentInstall())
			{
				//can not continue
				getErrorLog().write(PicardResources.MsgDirectoryLength);
				System.out.println(PicardResources.MsgDirectoryLength);
				System.exit(0);
			}
			else
				note(PicardResources.MsgDirectoryLength);

			return false;
		}

		// Network drives are rejected
		if(NetworkDrive(theDirectoryField.getText()))
		{
			if(PicardInstaller.silentConfiguration.isSilentInstall())
			{
				//can not continue
				getErrorLog().write(PicardResources.MsgNetworkDrive);
				System.out.println(PicardResources.MsgNetworkDrive);
				System.exit(0);
			}
			else
				note(PicardResources.MsgNetworkDrive);

			return false;
		}

		aFile = new File(theDirectoryField.getText());

		// A path that does not exist yet passes this check; only an existing plain file is
		// rejected.
		if(aFile.exists())
		{
			if(!aFile.isDirectory())
			{
				if(PicardInstaller.silentConfiguration.isSilentInstall())
				{
					//can not continue
					getErrorLog().write(PicardResources.MsgInvalidDirectory);
					System.out.println(PicardResources.MsgInvalidDirectory);
					System.exit(0);
				}
				else
					note(PicardResources.MsgInvalidDirectory);

				return false;
			}
		}

		// The root of a volume is not accepted as the install directory
		if(aFile.getParent()==null)
		{
			// getParent returns null for a volume root and also for a single name with no
			// separator in it, so both kinds of path are refused here.
			if(PicardInstaller.silentConfiguration.isSilentInstall())
			{
				//can not continue
				getErrorLog().write(PicardResources.MsgNotRootDirectory);
				System.out.println(PicardResources.MsgNotRootDirectory);
				System.exit(0);
			}
			else
				note(PicardResources.MsgNotRootDirectory);

			return false;
		}

		// Require at least 7000 KB of free disk space
		long reqSpace = (long)(7000);
		// The getDiskSpace result is divided by 1024 and compared with 7000. For example, a result
		// of 5,120,000 gives 5000, which is short by 2000, and that shortfall goes into the
		// message between MsgNoDiskSpace and MsgNoDiskSpaceUnits.
		long actualSpace = (PicardInstaller.platform.getDiskSpace(theDirectoryField.getText())/1024);
		if(actualSpace < reqSpace)
		{
			long diff = (long)(reqSpace - actualSpace);
			String theMessage = PicardResources.MsgNoDiskSpace + " " + diff + " " + PicardResources.MsgNoDiskSpaceUnits;
			if(PicardInstaller.silentConfiguration.isSilentInstall())
			{
				//can not continue
				getErrorLog().write(theMessage);
				System.out.println(theMessage);
				System.exit(0);
			}
			else
				note(theMessage);

			return false;
		}

		return true;
	}

	public String getName()
	{
		return "PicardDirectoryPanel";
	}

	private boolean NetworkDrive(String theDirName)
	{
		// Network drive detection is not implemented
		return(false);
	}
}
