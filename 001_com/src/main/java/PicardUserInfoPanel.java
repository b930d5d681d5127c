/*
 * Wizard page that collects an installer user name and a password entered twice. When the page
 * becomes active it loads name and password from the shared PicardInstaller configuration, lets
 * silent-install settings override them, and in silent mode moves straight on. When the page is
 * left it writes the name and password back to that configuration. isOk checks length, spaces and
 * matching confirmation; in silent mode a failed check logs, prints and ends the process instead
 * of showing a note.
 */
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

public class PicardUserInfoPanel extends WizardPanel
    implements JExpressConstants
{

// Instance variables
private JTextField theUserNameField;
private JPasswordField thePasswordField;
private JPasswordField theConfirmationField;
/**
 * Length bounds are inclusive: 3 to 16 characters pass, so a 2-character or 17-character value is
 * rejected.
 */
private final static int cMinPasswordLength = 3;
private final static int cMaxPasswordLength = 16;
private final static int cMinUserNameLength = 3;
private final static int cMaxUserNameLength = 16;

public PicardUserInfoPanel(PropertyList properties,
                           Log errorLog )
{
    super(properties,
          errorLog);
    // The fields are created here, and setActive and isOk dereference them, so layout must finish
    // before either is called.
    layoutScreen();
}

public void layoutScreen()
{
EmptyBorder border = new EmptyBorder(20, 20, 20, 20);
GridBagConstraints gbcLabels;
GridBagConstraints gbcFields;
JLabel titleLabel;
JLabel description1Label;
JLabel description2Label;
JLabel description3Label;
JLabel description4Label;
JLabel description5Label;
JLabel description6Label;
JLabel nameFieldLabel;
JLabel passwordFieldLabel;
JLabel confirmationFieldLabel;

    // Define layout for this window
    setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
    setBorder( border );

    // Define the grid bag controls
    gbcLabels = GridBagControl.getDefaultConstraints();
    // Labels hug the left edge, while fields get weightx 1.0 and horizontal fill so they take up
    // the row's spare width.
    gbcLabels.anchor = GridBagConstraints.WEST;
    gbcFields = GridBagControl.getDefaultConstraints();
    gbcFields.weightx = 1.0;
    gbcFields.fill = GridBagConstraints.HORIZONTAL;
    GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

    // Add user info to it
    JPanel panel = new JPanel();
    GridBagControl control = new GridBagControl(panel);

    // Actually define the components here
        // define Label
    titleLabel = new JLabel(PicardResources.UserInfoPanelTitle);
    description1Label = new JLabel(PicardResources.UserInfoDescriptionMsg01);
    description2Label = new JLabel(PicardResources.UserInfoDescriptionMsg02);
    description3Label = new JLabel(PicardResources.UserInfoDescriptionMsg03);
    description4Label = new JLabel(PicardResources.UserInfoDescriptionMsg04);
    description5Label = new JLabel(PicardResources.UserInfoDescriptionMsg05);
    description6Label = new JLabel(PicardResources.UserInfoDescriptionMsg06);
    nameFieldLabel = new JLabel(PicardResources.UserInfoNameFieldLabel);
    passwordFieldLabel = new JLabel(PicardResources.UserInfoPasswordFieldLabel);
    confirmationFieldLabel = new JLabel(PicardResources.UserInfoConfirmationFieldLabel);

        // Define Fields
    theUserNameField = new JTextField(PicardResources.UserInfoNameFieldDefault);
    theUserNameField.setToolTipText(PicardResources.UserInfoNameFieldHelp);
    theUserNameField.setEditable( true );

    thePasswordField = new JPasswordField(PicardResources.UserInfoPasswordFieldDefault);
    thePasswordField.setToolTipText(PicardResources.UserInfoPasswordFieldHelp);
    thePasswordField.setEditable( true );
    thePasswordField.setEchoChar('*') ;

    theConfirmationField = new JPasswordField(PicardResources.UserInfoConfirmationFieldDefault);
    theConfirmationField.setToolTipText(PicardResources.UserInfoConfirmationFieldHelp);
    theConfirmationField.setEditable( true );
    theConfirmationField.setEchoChar('*');

    // Add it to grid bag
    control.addCentered(titleLabel);

    control.addVerticalSpace();

    control.addCentered(description1Label);
    control.addCentered(description2Label);
    control.addCentered(description3Label);
    control.addCentered(description4Label);
    control.addCentered(description5Label);
    control.addCentered(description6Label);

    control.addVerticalSpace();

    control.add( gbcLabels, nameFieldLabel );
    control.add( gbcFields, theUserNameField );

    control.addVerticalSpace();

    control.add( gbcLabels, passwordFieldLabel );
    control.add( gbcFields, thePasswordField );

    control.addVerticalSpace();

    control.add( gbcLabels, confirmationFieldLabel );
    control.add( gbcFields, theConfirmationField );

    control.addVerticalSpace();
    add( panel );

    // Define Size for this window
    setPreferredSize(new Dimension(300, 300));

    }


public void setActive(boolean activate)
{
    if ( activate )
    {
    // The stored configuration values are the starting point; in silent mode they are passed to
    // the silent configuration, which returns the values to use.
    String userName = PicardInstaller.configuration.getUserName();
    String password = PicardInstaller.configuration.getUserPassword();

        if ( PicardInstaller.silentConfiguration.isSilentInstall() )
        {
            userName = PicardInstaller.silentConfiguration.getUserName( userName );
            password = PicardInstaller.silentConfiguration.getUserPassword( password );
        }

        theUserNameField.setText( userName );
        thePasswordField.setText( password );
        // The confirmation is cleared on every activation, so an interactive user must retype it.
        // Silent mode never fills it, which is why isOk skips the mismatch check there.
        theConfirmationField.setText( "" );

        if ( PicardInstaller.silentConfiguration.isSilentInstall() )
        {
            // In silent mode the wizard advances without user input; isOk still runs its checks on
            // the values set above.
            showNextPanel();
        }
    }
    else
    {
        // Only the name and the main password are saved; the confirmation text is discarded.
        PicardInstaller.configuration.setUserName( theUserNameField.getText() );
        String password = new String(thePasswordField.getPassword());
        PicardInstaller.configuration.setUserPassword( password );
    }
}

public boolean isOk()
{
boolean ok = true;

    // A zero length is already caught by the minimum-length test, so the first condition adds no
    // extra case.
    if ( theUserNameField.getText().length() == 0 ||
         theUserNameField.getText().length() < cMinUserNameLength ||
         theUserNameField.getText().length() > cMaxUserNameLength )
    {
        if ( PicardInstaller.silentConfiguration.isSilentInstall() )
        {
            getErrorLog().write( PicardResources.MsgUserNameLength );
            System.out.println( PicardResources.MsgUserNameLength );
            // In silent mode the process ends here, so ok is never returned to the caller.
            System.exit( 0 );
        }
        else
        {
            note( PicardResources.MsgUserNameLength );
        }

        ok = false;
    }

// getPassword returns a char array, so both passwords are turned into Strings for the space,
// length and equality checks.
String confirmPass = new String(theConfirmationField.getPassword());
String userPass = new String( thePasswordField.getPassword() );

    // Each later check runs only if the earlier ones passed, so at most one of these three notes
    // appears per call. A space in any of the three fields fails, for example "my pass".
    if ( (ok) &&
         ( confirmPass.indexOf(' ') != -1 ||
           userPass.indexOf( ' ' ) != -1 ||
           theUserNameField.getText().indexOf( ' ' ) != -1
         )
       )
    {
        if ( PicardInstaller.silentConfiguration.isSilentInstall() )
        {
            getErrorLog().write( PicardResources.MsgNoSpaceAllowed );
            System.out.println( PicardResources.MsgNoSpaceAllowed );
            System.exit( 0 );
        }
        else
        {
            note( PicardResources.MsgNoSpaceAllowed );
        }

        ok = false;
    }

    // Only the main password's length is checked, for example "ab" (2) fails while 16 characters
    // pass; the confirmation's length is covered by the equality test below.
    if ( (ok) &&
         (userPass.length() < cMinPasswordLength ||  userPass.length() > cMaxPasswordLength) )
    {
        if ( PicardInstaller.silentConfiguration.isSilentInstall() )
        {
            getErrorLog().write( PicardResources.MsgPasswordLength );
            System.out.println( PicardResources.MsgPasswordLength );
            System.exit( 0 );
        }
        else
        {
            note( PicardResources.MsgPasswordLength );
        }
        ok = false;
    }

    // This check does not depend on ok, so an interactive user can see two notes at once. For
    // example, user name "ab" plus passwords "abc" and "abd" shows the user name length note and
    // then the mismatch note.
    if ( !PicardInstaller.silentConfiguration.isSilentInstall() )
    {
        // compareTo returns 0 only for equal strings, so any difference, including case, counts as
        // a mismatch.
        if ( confirmPass.compareTo(userPass ) != 0 )
        {
            note( PicardResources.MsgPasswordMismatch );
            ok = false;
        }
    }

    return( ok );
}

public String getName()
{
    // Returns a fixed identifier instead of the component's settable name, so every instance
    // reports the same value.
    return( "PicardUserInfoPanel" );
}

}
