/*
 * Runs the wizard step that collects a user name, a password and a security phrase, each prefilled
 * with defaults from OmahaResources. The two secret fields are password fields, so their input is
 * masked. When the panel is left, all three values are stored in the shared property list under
 * "username", "password" and "MD5phrase" for later steps to read.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class OmahaSecurityPanel extends WizardPanel implements JExpressConstants { 

    JTextField username;
    JPasswordField password;
    /**
     * Declared as a JTextField but built as a JPasswordField, so the phrase is masked while
     * getText still returns it.
     */
    JTextField MD5phrase;
    
    public OmahaSecurityPanel(PropertyList properties, Log log) {
        super(properties, log);
        EmptyBorder spacer = new EmptyBorder(20, 20, 20, 20);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(spacer);

        GridBagConstraints defaultConstraints = GridBagControl.getDefaultConstraints();
        defaultConstraints.anchor = GridBagConstraints.CENTER;

        GridBagConstraints fieldConstraints = GridBagControl.getDefaultConstraints();
        // Weight 1.0 with horizontal fill lets the input fields take up the spare width of the
        // row, while the labels use the other constraints.
        fieldConstraints.weightx = 1.0;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

        JPanel panel = new JPanel();
        GridBagControl gbc = new GridBagControl(panel);

        JLabel PanelTitle = new JLabel(OmahaResources.SecurityPanelTitle);
        Font font1 = new Font("Bold",Font.BOLD,12);
        PanelTitle.setFont(font1);
        gbc.endRow(PanelTitle);
        gbc.addVerticalSpace();

        JLabel Description1 = new JLabel(OmahaResources.SecurityDescriptionMsg01);
        JLabel Description2 = new JLabel(OmahaResources.SecurityDescriptionMsg02);
        gbc.addCentered(Description1);
	gbc.addVerticalSpace();
        gbc.addCentered(Description2);
	gbc.addVerticalSpace();

        gbc.add(defaultConstraints, new JLabel(OmahaResources.UserNameFieldLabel));
        username = new JTextField(OmahaResources.UserNameFieldDefault);
        username.setToolTipText(OmahaResources.UserNameFieldHelp);
        username.setEditable(true);
        gbc.add(fieldConstraints, username);
	gbc.addVerticalSpace();
        gbc.add(defaultConstraints, new JLabel(OmahaResources.PasswordFieldLabel));
        password = new JPasswordField(OmahaResources.PasswordFieldDefault);
        password.setToolTipText(OmahaResources.PasswordFieldHelp);
        password.setEditable(true);
        gbc.add(fieldConstraints, password);
	gbc.addVerticalSpace();

	gbc.add(defaultConstraints, new JLabel(OmahaResources.SecurityPhraseFieldLabel));
        MD5phrase = new JPasswordField(OmahaResources.SecurityPhraseFieldDefault);
        password.setEchoChar('*');
        MD5phrase.setToolTipText(OmahaResources.SecurityPhraseFieldHelp);
        MD5phrase.setEditable(true);
        gbc.add(fieldConstraints, MD5phrase);
	gbc.addVerticalSpace();

        add(panel);
	password.setEchoChar('*');
    }


    /** Sets whether this panel is active. */
    public void setActive(boolean flag) {
        // The name is written on both activation and deactivation. This keeps
        // OmahaReinstallUpdatePanel from mistaking a later visit for a repeat of its own.
        getPropertyList().setProperty("lastPanel", "OmahaSecurityPanel" );

        if (!flag) {
	    // Values are saved only when the panel is left, so text typed but not yet left behind is
	    // not in the property list.
	    getPropertyList().setProperty("MD5phrase", MD5phrase.getText());
            getPropertyList().setProperty("username", username.getText());
            getPropertyList().setProperty("password", password.getText());
        }
    }

    /** Returns this panel's name. */
    public String getName() {
        // The update path disables this panel by this exact name, so the two strings must match.
        return "OmahaSecurityPanel";
    }

}
