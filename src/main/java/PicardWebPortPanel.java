/*
 * Shows an installer wizard step that asks for the web server port and checks that it is a valid
 * port number. The constructor builds the form once through layoutScreen. setActive(true) fills
 * the field from PicardInstaller.configuration, or from silentConfiguration during a silent
 * install and then moves on at once. setActive(false) copies the field's text back unchanged, and
 * isOk decides whether that text is acceptable.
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

/**
 * Collects the configuration's web server port data.
 */
public class PicardWebPortPanel extends WizardPanel implements JExpressConstants {
    /**
     * Created in layoutScreen and read by setActive and isOk, so the constructor's layout call
     * must come before either of them.
     */
    private JTextField theWebPortField;

    public PicardWebPortPanel(PropertyList pc, Log log) {
        super(pc, log);
        layoutScreen();
    }

    /** Lay out the panel. */
    public void layoutScreen() {
        // Gives a 20-pixel margin and a vertical stack holding the single inner grid panel.
        EmptyBorder eb = new EmptyBorder(20, 20, 20, 20);
        BoxLayout bl = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(bl);
        setBorder(eb);

        GridBagConstraints labelGBC = GridBagControl.getDefaultConstraints();
        labelGBC.anchor = GridBagConstraints.CENTER;
        GridBagConstraints fieldGBC = GridBagControl.getDefaultConstraints();
        fieldGBC.weightx = 1.0;
        fieldGBC.fill = GridBagConstraints.HORIZONTAL;
        GridBagConstraints centeredGBC = GridBagControl.getDefaultConstraints();
        centeredGBC.fill = GridBagConstraints.HORIZONTAL;

        JPanel userInfoPanel = new JPanel();
        GridBagControl gb = new GridBagControl(userInfoPanel);

        // Panel title
        JLabel panelTitle = new JLabel(PicardResources.WebPortPanelTitle);
        panelTitle.setFont(new Font("Bold", Font.BOLD, 12));
        JLabel panelDescription1 = new JLabel(PicardResources.WebPortDescriptionMsg01);
        JLabel panelDescription2 = new JLabel(PicardResources.WebPortDescriptionMsg02);
        gb.addCentered(panelTitle);
        gb.addVerticalSpace();
        gb.addCentered(panelDescription1);
        gb.addCentered(panelDescription2);
        gb.addVerticalSpace();

        // Field label
        JLabel webPortLabel = new JLabel(PicardResources.WebPortFieldLabel);

        // Web port field
        theWebPortField = new JTextField(PicardResources.WebPortFieldDefault);
        theWebPortField.setToolTipText(PicardResources.WebPortFieldHelp);
        theWebPortField.setEditable(true);

        // Add components to panel
        gb.add(labelGBC, webPortLabel);
        gb.add(fieldGBC, theWebPortField);
        gb.addVerticalSpace();
        // Two vertical spaces follow the only field, so the form sits higher in the 300 by 300
        // panel.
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
            String host = PicardInstaller.configuration.getWebPort();
            // The configured port is passed as the fallback, so a silent install keeps it unless
            // its own settings supply a port.
            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                host = PicardInstaller.silentConfiguration.getWebPort(host);
            }
            theWebPortField.setText(host);

            // A silent install goes straight to the next panel without waiting for the user.
            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                showNextPanel();
            }
        }
        else {
            // Collect data from fields
            PicardInstaller.configuration.setWebPort(theWebPortField.getText());
        }
    }

    /** Returns true if panel data is complete and valid. */
    public boolean isOk() {
        long port;
        try {
            // Parses as a long so that large digit strings such as "99999" parse and are then
            // rejected by the range test.
            port = Long.parseLong(theWebPortField.getText());
        }
        catch (NumberFormatException x) {
            // Non-numeric or empty text becomes -1, which always fails the range check below;
            // "abc" is rejected this way.
            port = -1;
        }
        // Accepts 0 to 65535 inclusive, so "8080" passes and "70000" fails.
        boolean ok = (port >= 0 && port <= 65535);
        if (!ok) {
            // The same message is shown whether the text did not parse or was out of range.
            note(PicardResources.MsgBadPort);
        }
        return ok;
    }

    /**
     * Returns a fixed identifier for this panel.
     */
    public String getName() {
        return "PicardWebPortPanel";
    }
}
