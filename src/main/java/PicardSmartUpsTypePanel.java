/*
 * Builds an installer wizard page that reports the detected UPS. The constructor runs
 * layoutScreen, which stacks a bold title, two description lines and three empty labels in a
 * centered grid sub panel. setActive(true) then fills those labels with the type, serial number
 * and port held in PicardInstaller.configuration, so the values are read on each activation rather
 * than when the page is built.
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
import javax.swing.border.EmptyBorder;

public class PicardSmartUpsTypePanel extends WizardPanel implements JExpressConstants
{
    public PicardSmartUpsTypePanel(PropertyList pPropertyList, Log pLog)
    {
        super(pPropertyList, pLog);
        layoutScreen();
    }

    public void layoutScreen()
    {
        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);
        BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);

        // Set up intstall screen panel
        setLayout(layout);
        setBorder(border);
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;

        // Now set up our sub panel
        GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        JPanel detectingPanel = new JPanel();
        GridBagControl control = new GridBagControl(detectingPanel);

        /* add panel */
        JLabel title = new JLabel(PicardResources.DetectUpsPanelTitle);
        title.setFont(new Font("Bold", Font.BOLD, 12));
        JLabel description1 = new JLabel(PicardResources.AutoUpsDescriptionMsg01);
        JLabel description2 = new JLabel(PicardResources.AutoUpsDescriptionMsg02);
        // These three labels start empty and are the only parts that change later; setActive
        // writes their text, so layoutScreen must have run first or they would be null.
        theUpsSerialNoLabel = new JLabel();
        theUpsTypeLabel = new JLabel();
        theUpsPortLabel = new JLabel();
        control.addCentered(title);
        control.addVerticalSpace();
        control.addCentered(description1);
        control.addCentered(description2);
        control.addVerticalSpace();
        control.addCentered(theUpsTypeLabel);
        control.addCentered(theUpsSerialNoLabel);
        control.addCentered(theUpsPortLabel);
        control.addVerticalSpace();

        add(detectingPanel);
        setPreferredSize(new java.awt.Dimension(300, 300));
    }

    public void setActive(boolean pActiveFlag)
    {
        // A false flag leaves the labels untouched, so they keep the text from the last
        // activation.
        if(pActiveFlag)
        {
            theUpsTypeLabel.setText("Ups Type: "+PicardInstaller.configuration.getUpsType());
            theUpsSerialNoLabel.setText("Ups Serial #: "+PicardInstaller.configuration.getUpsSerialNo());
            theUpsPortLabel.setText("Ups Port:"+PicardInstaller.configuration.getUpsPort());
        }
    }

    /**
     * Returns a fixed identifier instead of the component's own name, so every call to getName
     * sees this string.
     */
    public String getName()
    {
        return("PicardSmartUpsTypePanel");
    }
    private JLabel theUpsTypeLabel;
    private JLabel theUpsSerialNoLabel;
    private JLabel theUpsPortLabel;
}
