import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Panel for UserInfo page.
 */
public class PicardUserInfoPanel extends WizardPanel implements JExpressConstants
{
private JTextField  theUserNameField;
private JPasswordField  thePasswordField;
private JPasswordField  theConfirmationField;
//-- Password length limitations.
private static final int    cMinPasswordLength  = 3;
/**
 * Both bounds are inclusive, so a password of 3 to 16 characters is accepted; the name must be 1
 * to 16.
 */
private static final int    cMaxPasswordLength  = 16;

//-- Maximum length of UserName string.
private static final int    cUserNameLength = 16;

/**
* Constructor
*/
public PicardUserInfoPanel(PropertyList theProperties, Log theLog)
{
	super(theProperties, theLog);

	// The layout is built in the constructor, so the fields exist before setActive or isOk can
	// touch them.
	layoutScreen();
}

/**
* Lays out the screen
*/
public void layoutScreen()
{
	//-- Create components.
	EmptyBorder anEmptyBorder = new EmptyBorder(20, 20, 20, 20);

	this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	this.setBorder(anEmptyBorder);

	//-- Set up the grid bag layout.
	//-- Default Constraints
	GridBagConstraints	aDefaultConstraints	= GridBagControl.getDefaultConstraints();
	aDefaultConstraints.anchor	= GridBagConstraints.WEST;

	GridBagConstraints	aDefaultTextConstraints	= GridBagControl.getDefaultConstraints();
	aDefaultTextConstraints.weightx	= 1.0;
	aDefaultTextConstraints.fill	= GridBagConstraints.HORIZONTAL;
	
	GridBagConstraints	anInsetTextConstraints = GridBagControl.getDefaultConstraints();
	anInsetTextConstraints.fill	= GridBagConstraints.HORIZONTAL;

	JPanel	aBodyPanel	= new JPanel();
	GridBagControl	aController	= new GridBagControl(aBodyPanel);

	//-- Create the labels.
	JLabel	aTitle	= new JLabel(PicardResources.UserInfoPanelTitle);
	JLabel	aDescriptionLabel01	= new JLabel(PicardResources.UserInfoDescriptionMsg01);
	JLabel	aDescriptionLabel02	= new JLabel(PicardResources.UserInfoDescriptionMsg02);
	JLabel	aDescriptionLabel03	= new JLabel(PicardResources.UserInfoDescriptionMsg03);
	JLabel	aDescriptionLabel04	= new JLabel(PicardResources.UserInfoDescriptionMsg04);
	JLabel	aDescriptionLabel05	= new JLabel(PicardResources.UserInfoDescriptionMsg05);
	JLabel	aDescriptionLabel06	= new JLabel(PicardResources.UserInfoDescriptionMsg06);
	JLabel	aNameFieldLabel	= new JLabel(PicardResources.UserInfoNameFieldLabel);
	JLabel	aPasswordFieldLabel	= new JLabel(PicardResources.UserInfoPasswordFieldLabel);
	JLabel	aConfirmationFieldLabel	= new JLabel(PicardResources.UserInfoConfirmationFieldLabel);

	//-- Create the text fields.
	theUserNameField	= new JTextField(PicardResources.UserInfoNameFieldDefault);
	theUserNameField.setToolTipText(PicardResources.UserInfoNameFieldHelp);
	theUserNameField.setEditable(true);

	thePasswordField	= new JPasswordField(PicardResources.UserInfoPasswordFieldDefault);
	thePasswordField.setToolTipText(PicardResources.UserInfoPasswordFieldHelp);
	thePasswordField.setEditable(true);
	// Both password fields echo '*' so neither shows the typed text.
	thePasswordField.setEchoChar('*');

	theConfirmationField	= new JPasswordField(PicardResources.UserInfoConfirmationFieldDefault);
	theConfirmationField.setToolTipText(PicardResources.UserInfoConfirmationFieldHelp);
	theConfirmationField.setEditable(true);
	theConfirmationField.setEchoChar('*');

	//-- Place the components.
	aController.addCentered(aTitle);
	aController.addVerticalSpace();	
	aController.addCentered(aDescriptionLabel01);
	aController.addCentered(aDescriptionLabel02);
	aController.addCentered(aDescriptionLabel03);
	aController.addCentered(aDescriptionLabel04);
	aController.addCentered(aDescriptionLabel05);
	aController.addCentered(aDescriptionLabel06);
	aController.addVerticalSpace();	

	aController.add(aDefaultConstraints, aNameFieldLabel);
	aController.add(aDefaultTextConstraints, theUserNameField);
	aController.addVerticalSpace();	

	aController.add(aDefaultConstraints, aPasswordFieldLabel);
	aController.add(aDefaultTextConstraints, thePasswordField);
	aController.addVerticalSpace();	

	aController.add(aDefaultConstraints, aConfirmationFieldLabel);
	aController.add(aDefaultTextConstraints, theConfirmationField);
	aController.addVerticalSpace();	

	this.add(aBodyPanel);	
	// The preferred size fixes the panel at 300 by 300 regardless of label lengths.
	this.setPreferredSize(new Dimension(300,300));
}

/**
* Turns the panel on or off.  When the panel is turned on it is updated with the proper information.
* When the panel is turned off the panel's infomation should be collected and then stored.
*
* @param  aPanelActiveFlag  True if the panel is being turned on.
*/
public void	setActive(boolean aPanelActiveFlag)
{
	//-- Check to see if the panel is being turned on.
	if(aPanelActiveFlag)
		{
		String	aUserName	= PicardInstaller.configuration.getUserName();
		String	aUserPassword	= PicardInstaller.configuration.getUserPassword();

		// In a silent install, the silent configuration supplies the values; the stored name and
		// password are passed in as the fallback when it has none.
		if(PicardInstaller.silentConfiguration.isSilentInstall())
			{
			aUserName	= PicardInstaller.silentConfiguration.getUserName(aUserName);
			aUserPassword	= PicardInstaller.silentConfiguration.getUserPassword(aUserPassword);
			}

		theUserNameField.setText(aUserName);
		thePasswordField.setText(aUserPassword);
		// The confirmation is always cleared on activation, so isOk cannot pass until the user
		// retypes the password, even when a stored password was loaded.
		theConfirmationField.setText("");

		if(PicardInstaller.silentConfiguration.isSilentInstall())
			{
			// A silent install moves straight on without waiting for input.
			showNextPanel();
			}
		}
	else
		{
		// Leaving the panel always writes both fields back, whether or not isOk accepted them.
		PicardInstaller.configuration.setUserName(theUserNameField.getText());

		// getPassword returns a char array, so it is wrapped in a String before storing.
		String	aPasswordString	= new String(thePasswordField.getPassword());
		PicardInstaller.configuration.setUserPassword(aPasswordString);
		}
}

/**
* Validates the user name, password and confirmation entries.
*
* @return   Boolean      true:  If all the screen flags are ok.<br>
*                        false: If a corrective action needs to be taken.
*/
public boolean isOk()
{
	// The checks run in a fixed order and stop at the first failure: name length, then spaces in
	// any of the three fields, then confirmation length, then equality.
	String	aConfirmationString	= null;
	String	aPasswordString	= null;

	//-- Check the size of the user name.
	if((theUserNameField.getText().length() == 0) || (theUserNameField.getText().length() > cUserNameLength))
		{
		//-- The username is either too small or too long.
		note(PicardResources.MsgUserNameLength);

		return false;
		}
	else
		{
		//-- At this point the length of the username is OK.  Determine whether or not there are any
		//-- illegual spaces in the password.
		aConfirmationString	= new String(theConfirmationField.getPassword());
		// Only the confirmation's length is checked; the password is bounded because it must equal
		// the confirmation. For example, "abc"/"abc" passes, while "ab"/"ab" fails the length
		// check.
		aPasswordString	= new String(thePasswordField.getPassword());

		//-- Check to see if there is a space in the confirmation, password or user name strings.
		if((aConfirmationString.indexOf(' ') != -1) || (aPasswordString.indexOf(' ')!= -1) 
			|| (theUserNameField.getText().indexOf(' ') != -1))
			{
			//-- There was a space in one of the strings.  This is not allowed.
			note(PicardResources.MsgNoSpaceAllowed);

			return false;
			}
		else
			{
			//-- There are currently no spaces in either string.  We need to check the length of the
			//-- confirmation string.
			if((aConfirmationString.length() < cMinPasswordLength) || 
				(aConfirmationString.length() > cMaxPasswordLength))
				{
				//-- The length of the password is not in the correct range.
				note(PicardResources.MsgPasswordLength);

				return false;
				}
			else
				{
				//-- The length of the password is in the correrct range.  We need to check to see if the
				//-- confirmation string and the password are the same.
				if(aConfirmationString.compareTo(aPasswordString) != 0)
					{
					//-- The strings are not the same.
					note(PicardResources.MsgPasswordMismatch);

					return false;
					}
				else
					{
					//-- Everything is ready.
					return true;
					}
				}
			}
		}
}

/**
* Returns the name of the panel.
*
* @return   The name of the panel.
*/
public String getName()
{
	// This name identifies the panel, independent of its title text.
	return "PicardUserInfoPanel";
}
}
