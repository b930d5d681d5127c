import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/*
 * This panel is used to allow the user to skip the auto detection.
 */
public class PicardDetectUpsTypePanel extends WizardPanel implements JExpressConstants {

    /**
     * Selected means auto-detection is skipped.
     */
    private JCheckBox theSkipAutoDetectCheckBox; // button to skip auto detection

    public PicardDetectUpsTypePanel(PropertyList propertylist, Log log) {
        super(propertylist, log);
        layoutScreen();
    }

    public void layoutScreen() {
        // Create a nifty border
        EmptyBorder b = new EmptyBorder(20, 20, 20, 20);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(b);

        // Add controls
        JPanel p = new JPanel();
        GridBagControl control = new GridBagControl(p);

        // Labels and text fields
        JLabel title = new JLabel(PicardResources.DetectUpsPanelTitle);
        title.setFont(new Font("Bold", Font.BOLD, 12));
        JLabel desc01 = new JLabel(PicardResources.DetectUpsDescriptionMsg01);
        JLabel desc02 = new JLabel(PicardResources.DetectUpsDescriptionMsg02);

        theSkipAutoDetectCheckBox = new JCheckBox(PicardResources.DetectUpsSkipAutoFieldLabel);
        theSkipAutoDetectCheckBox.setToolTipText(PicardResources.DetectUpsSkipAutoFieldHelp);

        // Add the components to show
        control.addCentered(title);
        control.addVerticalSpace();
        control.addCentered(desc01);
        control.addCentered(desc02);

        control.addVerticalSpace();
        control.addCentered(theSkipAutoDetectCheckBox);

        control.addVerticalSpace();
        
        add(p);
        setPreferredSize(new Dimension(300, 300));
    }

    /*
     * Initialize for showing this screen.
     */
    public void setActive(boolean active) {
        if (active) {
            // Only a silent install sets the box. Interactively it keeps whatever the user last
            // chose.
            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                // The silent setting is phrased the opposite way, so it is negated. Auto-detect
                // true gives an unchecked box.
                boolean skip = !PicardInstaller.silentConfiguration.getAutoDetect();
                theSkipAutoDetectCheckBox.setSelected(skip);
                showNextPanel();
            }
        } else {
            // Stored as a boolean property. The serial port panel reads it to decide whether to
            // show its first description.
            getPropertyList().setBooleanProperty("SkipAutoDetect", theSkipAutoDetectCheckBox.isSelected());
        }
    }

    /*
     * Skipping the detection goes on to the page that names a UPS by hand (the panel manager's
     * rule); otherwise the detection page decides.
     */
    public boolean isOk() {
        boolean skip = theSkipAutoDetectCheckBox.isSelected();
        setEnabledNamedPanel(PicardPanelManager.cPicardBusyDetectPanel, !skip);
        if (skip) {
            setEnabledNamedPanel(PicardPanelManager.cPicardSmartUpsTypePanel, false);
            setEnabledNamedPanel(PicardPanelManager.cPicardDumbUpsTypePanel, true);
        }
        return true;
    }

    /*
     * Return the name of this panel.
     */
    public String getName() {
        return "PicardDetectUpsTypePanel";
    }
}
