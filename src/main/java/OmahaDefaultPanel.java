/*
 * Wizard page that collects a card IP address, a card port number and a fixed HTTP port. When the
 * panel is left it writes them into the shared property list under cardIP, cardPort and httpPort.
 * It reads and then overwrites the lastPanel property to tell how it was reached. Arriving after
 * OmahaMultipleIPPanel with any of the three redundancy properties set to exactly "yes" sends the
 * wizard on to OmahaMultipleWebCardPanel instead. On activation for a silent install with no
 * redundancy, it fills the fields from OmahaResources values.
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
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
* This panel contains default values for card IP and port number fields
*/

public class OmahaDefaultPanel extends WizardPanel implements JExpressConstants
{
    /**
     * Starts empty and is stored as cardIP only when the panel goes inactive.
     */
    JTextField cardIP;

    JTextField cardPort;

    /**
     * Shown with its default value but made read-only in the constructor, so the stored httpPort
     * is that default unless code changes the text.
     */
    JTextField httpPort;

    JLabel hint;

    public OmahaDefaultPanel(PropertyList pl, Log l)
    {
        super(pl, l);

        EmptyBorder previousDefaultBorder = new EmptyBorder(20,20,20,20);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(previousDefaultBorder);

        GridBagConstraints labelConstraints = GridBagControl.getDefaultConstraints();
        labelConstraints.anchor = GridBagConstraints.CENTER;

        GridBagConstraints fieldConstraints = GridBagControl.getDefaultConstraints();
        fieldConstraints.weightx = 1;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints xConstraints = GridBagControl.getDefaultConstraints();
        xConstraints.fill = GridBagConstraints.HORIZONTAL;

        JPanel panel = new JPanel();
        GridBagControl box = new GridBagControl(panel);
        JLabel title = new JLabel(OmahaResources.DefaultPanelTitle);
        title.setFont(new Font("Bold", Font.BOLD, 12));
        box.endRow(title);
        box.addVerticalSpace();

        box.add(labelConstraints, new JLabel(OmahaResources.CardIPFieldLabel));
        cardIP = new JTextField();
        cardIP.setToolTipText(OmahaResources.CardIPFieldHelp);
        cardIP.setEditable(true);
        box.add(fieldConstraints, cardIP);
        box.addVerticalSpace();

        box.add(labelConstraints, new JLabel(OmahaResources.CardPortNumFieldLabel));
        cardPort = new JTextField(OmahaResources.CardPortNumDefaultValue);
        cardPort.setToolTipText(OmahaResources.CardPortNumFieldHelp);
        cardPort.setEditable(true);
        box.add(fieldConstraints, cardPort);
        box.addVerticalSpace();

        box.add(labelConstraints, new JLabel(OmahaResources.PowerChutePortNumFieldLabel));
        httpPort = new JTextField(OmahaResources.PowerChutePortNumDefaultValue);
        httpPort.setToolTipText(OmahaResources.PowerChutePortNumFieldHelp);
        httpPort.setEditable(false);
        box.add(fieldConstraints, httpPort);
        box.addVerticalSpace();
        add(panel);

    }

    public void setActive(boolean active)
    {
        String yes ="yes";
        // lastPanel still holds the previous page's name here, since it is overwritten below. The
        // redirect applies to both active and inactive calls, and it returns before any field is
        // saved.
        if("OmahaMultipleIPPanel".compareTo(getPropertyList().getProperty("lastPanel", ""))==0)
        {
            getPropertyList().setProperty("lastPanel", "OmahaDefaultPanel");
            // Each check is an exact, case-sensitive match with "yes"; a missing property reads as
            // "" and counts as no redundancy.
            if(  //!default form is for COM bus
              yes.compareTo(getPropertyList().getProperty("redundantSilcons", ""))==0||
              yes.compareTo(getPropertyList().getProperty("redundantSmartUPS", ""))==0 ||
              yes.compareTo(getPropertyList().getProperty("redundantSymmetra", ""))==0
              )
            {
                showPanel("OmahaMultipleWebCardPanel");
                return;
            }
        }

        // Recorded before branching so the next page sees this panel as its predecessor.
        getPropertyList().setProperty("lastPanel", "OmahaDefaultPanel");

        if (active == false) {
            // inactive

            // save the choices made
            getPropertyList().setProperty("cardIP", cardIP.getText());
            getPropertyList().setProperty("cardPort", cardPort.getText());
            getPropertyList().setProperty("httpPort", httpPort.getText());
        } else
        {
            // Inverse of the redundancy test above: with no redundant unit the form stays shown,
            // otherwise the page is skipped with showNextPanel.
            if( //Default form is for COM bus
                   !(yes.compareTo(getPropertyList().getProperty("redundantSilcons", ""))==0||
                    yes.compareTo(getPropertyList().getProperty("redundantSmartUPS", ""))==0 ||
                     yes.compareTo(getPropertyList().getProperty("redundantSymmetra", ""))==0)
                )
                {
                //Fill with default values if its a SilentInstall
                if(OmahaResources.isSilentInstall())
                {
                    // Only silent installs get these values; an interactive run keeps whatever the
                    // user typed.
                    cardIP.setText(OmahaResources.CardIPFieldValue);
                    httpPort.setText(OmahaResources.PowerChutePortNumDefaultValue);
                    cardPort.setText(OmahaResources.CardPortNumDefaultValue);
                }

            }
            else
            {
                showNextPanel();//trasfer control to next panel
            }


        }
    }

    public boolean isPreviousButtonEnabled()
    {
        return true;
    }

    /**
     * Must match the string other panels pass to showPanel and store in lastPanel.
     */
    public String getName() { return "OmahaDefaultPanel"; }
}
