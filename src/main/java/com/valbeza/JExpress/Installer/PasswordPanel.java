/*
 * Wizard panel that asks for an install password and accepts it only when its digest matches the
 * stored installPasswordDigest. The constructor lays out a bold label above a password field. isOk
 * hashes the entered text with SecurityUtilities.toDigestString and compares it with the stored
 * value. On a mismatch it shows a localized note and writes to the error log.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.security.SecurityUtilities;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

public class PasswordPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants
{
    private JPasswordField password;

    public PasswordPanel(PropertyList list)
    {
        super(list);
        addPanel();
    }

    public boolean isOk()
    {
        boolean ok = true;
        PropertyList list = getPropertyList();
        String correctDigest = list.getProperty("installPasswordDigest");
        String enteredDigest = SecurityUtilities.toDigestString(password.getText());
        // A missing or empty stored digest makes every entry fail, so this panel can't pass unless
        // installPasswordDigest is set.
        if(correctDigest == null || correctDigest.length() == 0 ||
        (correctDigest.length() > 0 && !correctDigest.equals(enteredDigest))) {
            ok = false;
            note(getLocalizedString("IncorrectPassword"));
            ErrorLog.getLog().write("Incorrect password");
        }
        return ok;
    }

    public String getName()
    {
        return "PasswordPanel";
    }

    private void addPanel()
    {
        EmptyBorder eb = new EmptyBorder( 20, 20, 20, 20 );
        setLayout(new BorderLayout());
        setBorder(eb);
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
        gbc.weightx = 1;
        // The field stretches across its row, while the label is added with the control's own
        // defaults.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel p = new JPanel();
        GridBagControl control = new GridBagControl(p);
        control.addVerticalSpace();
        JLabel passwordLabel = new JLabel(getLocalizedString("InstallPassword"));
        Fonts.setFont(passwordLabel, Fonts.Bold);
        control.endRow(passwordLabel);
        control.addVerticalSpace();
        password = new JPasswordField();
        password.setToolTipText(getLocalizedString("PasswordToolTip"));
        password.setEditable(true);
        control.endRow(gbc, password);
        control.addVerticalSpace();
        add(p);
    }

    /**
     * Strings come from the installer singleton's localized table.
     */
    private String getLocalizedString(String name)
    {
        return Installer.getInstaller().getLocalizedString(name);
    }

}
