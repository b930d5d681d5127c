/*
 * Builds a wizard page that collects a contact person and a contact location in two editable text
 * fields tied to the shared installer configuration. When the page becomes active, setActive loads
 * both values from PicardInstaller.configuration, lets the silent-install configuration replace
 * them, and in silent mode moves straight on to the next panel. When the page is left, the field
 * text is written back to the configuration. isOk blocks moving on while either value is longer
 * than its 32-character limit, showing a note for the first field that fails.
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
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class PicardContactPanel extends WizardPanel implements JExpressConstants {

    private JTextField theContactPersonField;    // contact person field
    private JTextField theContactLocationField;  // location field

    /**
     * Upper bounds, in characters, enforced by isOk: a 32-character location passes, and a
     * 33-character one is rejected with MsgLocationLength.
     */
    private static final int cContactLocationLength = 32;
    private static final int cContactPersonLength = 32;
            
    public PicardContactPanel(PropertyList propertylist, Log log) {
        super(propertylist, log);
        // The layout is built in the constructor, so both text fields exist before any setActive
        // or isOk call reads them.
        layoutScreen();
    }

    public void layoutScreen() {

        // Create a nifty border
        EmptyBorder b = new EmptyBorder(20, 20, 20, 20);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(b);

        // Control layout
        GridBagConstraints labelConstraints = GridBagControl.getDefaultConstraints();
        labelConstraints.anchor = GridBagConstraints.CENTER;
        GridBagConstraints textConstraints = GridBagControl.getDefaultConstraints();
        // A weight of 1.0 with horizontal fill lets the text fields take the spare row width,
        // while the labels keep their natural size.
        textConstraints.weightx = 1.0f;
        textConstraints.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints checkboxConstraints = GridBagControl.getDefaultConstraints();
        checkboxConstraints.fill = GridBagConstraints.HORIZONTAL;

        // Add controls
        JPanel p = new JPanel();
        GridBagControl control = new GridBagControl(p);

        // Labels and text fields
        JLabel title = new JLabel(PicardResources.ContactPanelTitle);
        title.setFont(new Font("Bold", Font.BOLD, 12));
        JLabel description01 = new JLabel(PicardResources.ContactDescriptionMsg01);
        JLabel description02 = new JLabel(PicardResources.ContactDescriptionMsg02);
        JLabel contactPersonLabel = new JLabel(PicardResources.ContactPersonFieldLabel);
        JLabel locationLabel = new JLabel(PicardResources.ContactLocationFieldLabel);

        // The resource default is only the initial text; setActive(true) replaces it with the
        // configuration value each time the page is shown.
        theContactPersonField = new JTextField(PicardResources.ContactPersonFieldDefault);
        theContactPersonField.setToolTipText(PicardResources.ContactPersonFieldHelp);
        theContactPersonField.setEditable(true);

        theContactLocationField = new JTextField(PicardResources.ContactLocationFieldDefault);
        theContactLocationField.setToolTipText(PicardResources.ContactLocationFieldHelp);
        theContactLocationField.setEditable(true);

        // Add the components to show
        control.addCentered(title);
        control.addVerticalSpace();
        control.addCentered(description01);
        control.addCentered(description02);
        control.addVerticalSpace();

        control.add(labelConstraints, contactPersonLabel);
        control.add(textConstraints, theContactPersonField);
        control.addVerticalSpace();
        control.add(labelConstraints, locationLabel);
        control.add(textConstraints, theContactLocationField);
        control.addVerticalSpace();

        add(p);
        setPreferredSize(new Dimension(300, 300));

    }

    /*
     * Initialize for showing this screen.
     */
    public void setActive(boolean active) {
        if (active) {
            // The configuration values are read first and passed to the silent getters, so each
            // silent lookup receives the current value as its argument.
            String contactPerson = PicardInstaller.configuration.getContactPerson();
            String contactLocation = PicardInstaller.configuration.getContactLocation();

            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                contactPerson = PicardInstaller.silentConfiguration.getContactPerson(contactPerson);
                contactLocation = PicardInstaller.silentConfiguration.getContactLocation(contactLocation);
            }

            // The fields are filled before showNextPanel is called, so in silent mode the
            // displayed text already holds the final values when the wizard advances.
            theContactPersonField.setText(contactPerson);
            theContactLocationField.setText(contactLocation);

            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                showNextPanel();
            }
        } else {
            // Whatever text the fields hold is stored unchecked here; the length limits are
            // applied only in isOk.
            PicardInstaller.configuration.setContactPerson(theContactPersonField.getText());
            PicardInstaller.configuration.setContactLocation(theContactLocationField.getText());
        }
    }

    /*
     * Return the name of this panel.
     */
    public String getName() {
        return "PicardContactPanel";
    }

    /*
     * Ok to continue?
     */
    public boolean isOk() {
        // The person field is checked before the location field, so when both are too long only
        // MsgContactLength is shown.
        if (theContactPersonField.getText().length() > cContactPersonLength) {
            note(PicardResources.MsgContactLength);
            return false;
        }

        if (theContactLocationField.getText().length() > cContactLocationLength) {
            note(PicardResources.MsgLocationLength);
            return false;
        }

        return true;
    }
}
