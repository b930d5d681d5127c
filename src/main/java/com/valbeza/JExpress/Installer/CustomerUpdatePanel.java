/*
 * Wizard page that collects a licensee name, user id and serial number, and writes them into the
 * installed application's update control file when the page is left. When the page is deactivated,
 * setActive reads the application directory from the wizard's shared property list and validates
 * the fields through isOk. It then loads the existing control file, overwrites three keys and
 * saves the whole list back. The file path is built once from that directory and cached for later
 * loads and saves.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class CustomerUpdatePanel extends WizardPanel implements InstallPropertyNames, UpdatePropertyNames, JExpressConstants {

    JTextField userName;
    JTextField userId;
    JPasswordField serialNumber;
    JLabel hint;
    /**
     * Holds the control file's contents; it is replaced by a fresh list on each save attempt.
     */
    PropertyList properties;
    String programDir;
    /**
     * Cached path of the control file; empty or null means it has not been built yet.
     */
    String updatePropertiesName;

    @Override
    public void setActive(boolean active) {
        // Saving happens only when the page is left, never when it becomes active.
        if (!active) {
            programDir = getPropertyList().getProperty("applicationDirectory", "");
            // isOk also pops up a note for bad input, so leaving the page with invalid fields
            // shows that message and writes nothing.
            if (programDir == null || !isOk()) {
                // don't save
            } else {
                properties = new PropertyList();
                // The file is read before writing so its other entries are kept; if it cannot be
                // read (for example, it does not exist yet), nothing is written.
                boolean ok = loadPropertyList();
                if (ok) {
                    properties.setProperty("licenseeName", userName.getText());
                    // The user id is stored under the "userName" key and the serial number under
                    // "password".
                    properties.setProperty("userName", userId.getText());
                    properties.setProperty("password", serialNumber.getText());
                    savePropertyList();
                }
            }
        }
    }

    @Override
    public boolean isOk() {

        boolean ok = false;

        if (userName != null && userId != null && serialNumber != null && userName.getText().length() > 0 && userId.getText().length() > 0 && serialNumber.getText().length() > 0) {
            // Every field must be non-empty and the serial number at least 8 characters, so a
            // 7-character serial such as "abc1234" shows the invalid-id note and returns false.
            if (serialNumber.getText().length() >= 8) {
                ok = true;
            } else {
                UiUtilities.note("Invalid user id and/or serial number.", Installer.getInstaller().getLocalizedString("Ok"));
            }
        } else {
            String[] errorMessage = {"Enter your name and the user id/password",
                "issued to you when you purchased JExpress."};
            UiUtilities.note(errorMessage, Installer.getInstaller().getLocalizedString("Ok"));
        }

        return ok;
    }

    @Override
    public boolean isPreviousButtonEnabled() {
        // Going back is disabled from this page.
        return false;
    }

    /**
     * Returns false on any failure to open or parse the file, leaving properties possibly partly
     * filled.
     */
    private final boolean loadPropertyList() {
        boolean ok = true;
        try {
            FileInputStream in = new FileInputStream(updatePropertiesFilename());
            if (in != null) {
                properties.load(in);
                in.close();
            } else {
                ok = false;
            }
        } catch (Exception pe) {
            ok = false;
        }
        return ok;
    }

    /**
     * Rewrites the whole file from properties and reports success; setActive ignores the returned
     * value.
     */
    public boolean savePropertyList() {
        boolean ok ;
        try {
            FileOutputStream out = new FileOutputStream(updatePropertiesFilename());
            properties.save(out, "JExpress Update Properties");
            out.close();
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    private final String updatePropertiesFilename() {
        // programDir must be set before the first call, which setActive does. With programDir
        // "/opt/app" on Unix the path becomes "/opt/app/JExpress/update.control". Later directory
        // changes are not picked up once the path is cached.
        if (updatePropertiesName == null || updatePropertiesName.length() <= 0) {
            updatePropertiesName = new StringBuffer()
                    .append(programDir)
                    .append(File.separatorChar)
                    .append("JExpress")
                    .append(File.separatorChar)
                    .append("update.control").toString();
        }
        return updatePropertiesName;
    }

    public CustomerUpdatePanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);

        // The 20-pixel empty border pads all four sides of the page.
        final int Margin = 20;
        Border emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);

        GridBagConstraints labelConstraints = GridBagControl.getDefaultConstraints();
        labelConstraints.anchor = GridBagConstraints.CENTER;

        GridBagConstraints textConstraints  = GridBagControl.getDefaultConstraints();
        // Full horizontal weight lets the text fields take the row's spare width while labels keep
        // their natural size.
        textConstraints.weightx = 1.0;
        textConstraints.fill    = GridBagConstraints.HORIZONTAL;

        GridBagConstraints buttonConstraints = GridBagControl.getDefaultConstraints();
        buttonConstraints.fill = GridBagConstraints.HORIZONTAL;

        // All controls go into this inner grid-bag panel, which is then stacked into the page's
        // vertical box layout.
        JPanel  p = new JPanel();
        GridBagControl gc = new GridBagControl(p);

        gc.addVerticalSpace();

        JLabel title = new JLabel("Update On Demand Configuration");
        LocaleTranslator.setFont(title, new Font("Bold", Font.BOLD, 12));
        gc.endRow(title);

        gc.addVerticalSpace();

        gc.add(labelConstraints, new JLabel("Licensee name:"));
        userName = new JTextField();
        userName.setToolTipText("Your first and last name");
        userName.setEditable(true);
        gc.add(textConstraints, userName);

        gc.addVerticalSpace();

        gc.add(labelConstraints, new JLabel("User id:"));
        userId = new JTextField();
        userId.setToolTipText("ID supplied to you when you purchased JExpress");
        userId.setEditable(true);
        gc.add(textConstraints, userId);

        gc.addVerticalSpace();

        gc.add(labelConstraints, new JLabel("Serial number:"));
        serialNumber = new JPasswordField();
        serialNumber.setToolTipText("Serial number, same as password, supplied to you when you purchased JExpress");
        serialNumber.setEditable(true);
        gc.add(textConstraints, serialNumber);

        gc.addVerticalSpace();

        // Fixed guidance text kept in a field; nothing in this class changes it after
        // construction.
        hint = new JLabel("Please fill in all fields");
        gc.addCentered(hint);

        gc.addVerticalSpace();

        add(p);
    }

}
