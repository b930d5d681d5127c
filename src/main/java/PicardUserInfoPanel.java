/*
 * Shows an installer wizard step that collects a user name and a password typed twice, and checks
 * them before the wizard moves on. The constructor builds the form once through layoutScreen. The
 * wizard calls setActive(true) to fill the fields from PicardInstaller.configuration, overridden
 * by silentConfiguration during a silent install, and setActive(false) to copy the name and
 * password back. isOk applies the length and match rules and reports the first failure through
 * note.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Collects the user name and password.
 */
public class PicardUserInfoPanel extends WizardPanel implements JExpressConstants {

    /**
     * Built in layoutScreen and read by setActive and isOk, so layoutScreen must run before either
     * of them.
     */
    private JTextField theUserNameField;
    private JPasswordField thePasswordField;
    /**
     * Only isOk reads this field; setActive(false) never stores the confirmation text.
     */
    private JPasswordField theConfirmationField;

    /**
     * Inclusive bounds that isOk applies to the confirmation text, so 3 to 16 characters pass.
     */
    private static final int cMinPasswordLength = 3;
    private static final int cMaxPasswordLength = 16;

    /**
     * Inclusive upper bound on the user name; isOk also rejects an empty name, so 1 to 16
     * characters pass.
     */
    private static final int cUserNameLength = 16;

    public PicardUserInfoPanel(PropertyList pc, Log log) {
        super(pc, log);
        layoutScreen();
    }

    /** Lay out the panel. */
    public void layoutScreen() {
        // Puts a 20-pixel margin on every side and stacks children vertically; only the inner grid
        // panel is added, so it fills that stack.
        EmptyBorder eb = new EmptyBorder(20, 20, 20, 20);
        BoxLayout bl = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(bl);
        setBorder(eb);

        // labelGBC centres each label, and fieldGBC lets each text field take the spare width of
        // its row.
        GridBagConstraints labelGBC = GridBagControl.getDefaultConstraints();
        labelGBC.anchor = GridBagConstraints.CENTER;
        GridBagConstraints fieldGBC = GridBagControl.getDefaultConstraints();
        fieldGBC.weightx = 1.0;
        fieldGBC.fill = GridBagConstraints.HORIZONTAL;
        GridBagConstraints centeredGBC = GridBagControl.getDefaultConstraints();
        centeredGBC.fill = GridBagConstraints.HORIZONTAL;

        JPanel userInfoPanel = new JPanel();
        // Wraps the inner panel so that each add call places components in that panel's grid.
        GridBagControl gb = new GridBagControl(userInfoPanel);

        // Panel title
        JLabel panelTitle = new JLabel(PicardResources.UserInfoPanelTitle);
        panelTitle.setFont(new Font("Bold", Font.BOLD, 12));
        JLabel panelDescription1 = new JLabel(PicardResources.UserInfoDescriptionMsg01);
        JLabel panelDescription2 = new JLabel(PicardResources.UserInfoDescriptionMsg02);
        gb.addCentered(panelTitle);
        gb.addVerticalSpace();
        gb.addCentered(panelDescription1);
        gb.addCentered(panelDescription2);
        gb.addVerticalSpace();

        // Field labels
        JLabel userNameLabel = new JLabel(PicardResources.UserInfoNameFieldLabel);
        JLabel passwordLabel = new JLabel(PicardResources.UserInfoPasswordFieldLabel);
        JLabel confirmationLabel = new JLabel(PicardResources.UserInfoConfirmationFieldLabel);

        // User name field
        theUserNameField = new JTextField(PicardResources.UserInfoNameFieldDefault);
        theUserNameField.setToolTipText(PicardResources.UserInfoNameFieldHelp);
        theUserNameField.setEditable(true);

        // Password field
        thePasswordField = new JPasswordField(PicardResources.UserInfoPasswordFieldDefault);
        thePasswordField.setToolTipText(PicardResources.UserInfoPasswordFieldHelp);
        thePasswordField.setEditable(true);
        // Shows an asterisk for each typed character so the password is not displayed.
        thePasswordField.setEchoChar('*');

        // Confirmation password field
        theConfirmationField = new JPasswordField(PicardResources.UserInfoConfirmationFieldDefault);
        theConfirmationField.setToolTipText(PicardResources.UserInfoConfirmationFieldHelp);
        theConfirmationField.setEditable(true);
        theConfirmationField.setEchoChar('*');

        // Add components to panel
        gb.add(labelGBC, userNameLabel);
        gb.add(fieldGBC, theUserNameField);
        gb.addVerticalSpace();

        gb.add(labelGBC, passwordLabel);
        gb.add(fieldGBC, thePasswordField);
        gb.addVerticalSpace();

        gb.add(labelGBC, confirmationLabel);
        gb.add(fieldGBC, theConfirmationField);
        gb.addVerticalSpace();

        // Add panel to screen
        add(userInfoPanel);

        // Make panel readable sized
        setPreferredSize(new Dimension(300, 300));
    }

    /** Collects data from system for panel. */
    public void setActive(boolean active) {
        if (active) {
            // Load data into fields
            String userName = PicardInstaller.configuration.getUserName();
            String password = PicardInstaller.configuration.getUserPassword();

            // In a silent install the stored values are passed in as fallbacks, so the silent
            // settings override them only where they supply their own.
            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                userName = PicardInstaller.silentConfiguration.getUserName(userName);
                password = PicardInstaller.silentConfiguration.getUserPassword(password);
            }
            theUserNameField.setText(userName);
            thePasswordField.setText(password);
            // The confirmation is filled with the same password, so a loaded value passes the
            // match test in isOk without retyping.
            theConfirmationField.setText(password);

            // Moves straight to the next panel after filling the fields, because a silent install
            // has no user input to wait for.
            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                showNextPanel();
            }
        }
        else {
            // Collect data from fields
            PicardInstaller.configuration.setUserName(theUserNameField.getText());
            // getPassword returns a char array, so it is turned into a String before it is stored.
            String strPassword = new String(thePasswordField.getPassword());
            PicardInstaller.configuration.setUserPassword(strPassword);
        }
    }

    /** Returns true if panel data is complete and valid. */
    public boolean isOk() {
        // Test user name
        boolean ok = (theUserNameField.getText().length() != 0 && theUserNameField.getText().length() <= cUserNameLength);
        // The name passes only if it is 1 to 16 characters long; a failed name skips the password
        // tests and gives the name-length message.
        if (ok) {
            // Test passwords
            String strConfirmation = new String(theConfirmationField.getPassword());
            String strPassword = new String(thePasswordField.getPassword());

            // Only the confirmation's length is checked; the equality test that follows makes the
            // password the same length whenever both pass.
            if (strConfirmation.length() < cMinPasswordLength || strConfirmation.length() > cMaxPasswordLength) {
                // Test password length
                note(PicardResources.MsgPasswordLength);
                ok = false;
            }

            // Runs only when the length test passed, so only one message is shown. For example,
            // "abc" against "abd" gives a non-zero compareTo and a mismatch note.
            if (ok && strConfirmation.compareTo(strPassword) != 0) {
                // Test password match
                note(PicardResources.MsgPasswordMismatch);
                ok = false;
            }
        }
        else {
            note(PicardResources.MsgUserNameLength);
        }
        // True only when the name length, the confirmation length and the match tests all passed.
        return ok;
    }

    /**
     * Returns a fixed identifier for this panel.
     */
    public String getName() {
        return "PicardUserInfoPanel";
    }
}
