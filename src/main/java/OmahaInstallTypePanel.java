/*
 * Wizard page where two buttons choose the install type and record it in the static
 * OmahaResources.isTypical flag; the wizard's own Next and Previous buttons are both disabled.
 * Typical forces the three redundancy properties to "no", mirrors them into OmahaResources and
 * jumps directly to OmahaDefaultPanel. Custom moves on to the next panel. On activation the page
 * sends the user back if the installed property is "yes", and a silent install proceeds as a
 * custom install.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Lets the user choose between a typical and a custom installation
 */

public class OmahaInstallTypePanel extends WizardPanel
        implements JExpressConstants, ActionListener
{
    private JButton typicalInstallButton;

    private JButton customInstallButton;

    static WindowsOS winOS;

    public OmahaInstallTypePanel(PropertyList pl, Log l)
    {
        super(pl, l);

        EmptyBorder waitForDeviceBorder = new EmptyBorder(20,20,20,20);
        Font f = new Font("Bold", Font.BOLD, 12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        setBorder(waitForDeviceBorder);

        GridBagConstraints noConstraints = GridBagControl.getDefaultConstraints();
        noConstraints.anchor = GridBagConstraints.CENTER;

        GridBagConstraints xConstraints = GridBagControl.getDefaultConstraints();
        xConstraints.fill = GridBagConstraints.HORIZONTAL;

        JPanel panel = new JPanel();
        GridBagControl box = new GridBagControl(panel);
        JLabel title = new JLabel(OmahaResources.InstallTypePanelTitle);
        title.setFont(new Font("Bold", Font.BOLD, 12));
        box.endRow(title);
        box.addVerticalSpace();

        typicalInstallButton = new JButton(OmahaResources.TypicalInstallButtonLabel);
        // actionPerformed compares the action command string, not the button object, so these
        // strings must stay in step with it.
        typicalInstallButton.setActionCommand("Typical");
        typicalInstallButton.addActionListener(this);

        customInstallButton = new JButton(OmahaResources.CustomInstallButtonLabel);

        customInstallButton.setActionCommand("Custom");
        customInstallButton.addActionListener(this);
        box.addCentered(xConstraints,typicalInstallButton );
        box.endRow();
        box.addBlankRow();
        box.addBlankRow();
        box.addCentered( xConstraints, customInstallButton);
        box.addVerticalSpace();
        add(panel);
    }


    /**
     * Handle button clicks
     *
     * @param evt
     */
    public void actionPerformed(ActionEvent evt)
    {
        // Typical writes "no" rather than leaving the properties unset, so OmahaDefaultPanel's
        // checks against "yes" see a definite value and show its form.
        if (evt.getActionCommand().equals("Typical")) {
            //Set the propertylist attributes for properties missd
            getPropertyList().setProperty("redundantSilcons", "no");
            getPropertyList().setProperty("redundantSmartUPS", "no");
            getPropertyList().setProperty("redundantSymmetra", "no");
            OmahaResources.RedundantSilcons = getPropertyList().getProperty("redundantSilcons", "");
            OmahaResources.RedundantSmartUPS= getPropertyList().getProperty("redundantSmartUPS","");
            OmahaResources.RedundantSymmetra = getPropertyList().getProperty("redundantSymmetra","");
            OmahaResources.isTypical = true;
            // showPanel jumps by name, bypassing any panels between this one and
            // OmahaDefaultPanel.
            showPanel("OmahaDefaultPanel");

        } else if (evt.getActionCommand().equals("Custom")) {
            // Clearing isTypical matters downstream: OmahaMultipleIPPanel skips its address choice
            // only for typical or silent installs or when one address is found.
            OmahaResources.isTypical = false;
           showNextPanel();
            return;
        }

    }

     public void setActive(boolean active)
     {
          String yes = "yes";
          //store in prop

        getPropertyList().setProperty("lastPanel", "OmahaInstallTypePanel");
        // Only activation acts; leaving the panel saves nothing here, since actionPerformed has
        // already stored the choice.
        if (active == true)
         {
           //From previous panel

           if(yes.compareTo(getPropertyList().getProperty("installed", ""))==0)
           {
               // An existing install blocks this page: the user is told and returned to the
               // previous panel.
               note(OmahaResources.ReinstallUpdateMsg);
               showPreviousPanel();
               return;
             }

         // A silent install cannot click a button, so it takes the custom path, and the redundancy
         // properties are not forced to "no".
         if(OmahaResources.isSilentInstall())
            {
                OmahaResources.isTypical = false;
                showNextPanel();
                        return;
            }
         }
    }

    /**
     * With both wizard buttons disabled, the two install-type buttons are the only way off this
     * page.
     */
    public boolean isPreviousButtonEnabled()
    {
        return false;
    }

    public boolean isNextButtonEnabled()
    {
        return false;
    }

    public String getName() { return "OmahaInstallTypePanel"; }
}
