/*
 * Runs a wizard page that looks for a connected UPS and shows no user input. When the page is
 * activated, it stops the service, installs the RS232 interface, asks PicardDeviceManager for the
 * device registered as "UPS", and stores that device's type and port in
 * PicardInstaller.configuration. It also writes a boolean "UpsDetected" into the wizard's shared
 * property list. Afterwards it removes RS232, starts the service again and moves on by itself.
 * Both navigation buttons report disabled, so showNextPanel in setActive is the only way the page
 * advances.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PicardBusyDetectPanel extends WizardPanel implements JExpressConstants
{

        public PicardBusyDetectPanel(PropertyList properties, Log log)
        {
                super(properties, log);
                layoutScreen();
        }

        public void layoutScreen()
        {
                EmptyBorder eb = new EmptyBorder(20, 20, 20, 20);
                this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(eb);

                // Anchor, weight and fill are set on the default constraints before gb is created,
                // so the title and description labels added through gb are centred and stretched
                // across the panel width.
                GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
                GridBagConstraints c = GridBagControl.getDefaultConstraints();
                c.weightx = 1.0;
                c.fill = GridBagConstraints.HORIZONTAL;
                GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

                JPanel panel = new JPanel();
                GridBagControl gb = new GridBagControl(panel);

                JLabel Title = new JLabel(PicardResources.BusyDetectPanelTitle);
		JLabel Description01 = new JLabel(PicardResources.BusyDetectDescriptionMsg01);
		JLabel Description02 = new JLabel(PicardResources.BusyDetectDescriptionMsg02);

                gb.addCentered(Title);
                gb.addVerticalSpace();
                gb.addCentered(Description01);
                gb.addCentered(Description02);
                gb.addVerticalSpace();

                this.add(panel);

                this.setPreferredSize(new Dimension(300,300));
        }

        public void identifyUps()
        {
                // The lookup result is cast to PicardUPS without a type check; a null result means
                // no UPS was found and takes the else branch, which records UpsDetected as false.
                PicardUPS ups = (PicardUPS) PicardDeviceManager.findDevice("UPS");

                if (ups != null)
                {
                        // A device with no reported type is stored as "N/A", so the
                        // configuration's UPS type is not left null; the port name is stored
                        // exactly as the device returns it.
                        if( ups.getUpsType() != null )
                                PicardInstaller.configuration.setUpsType(ups.getUpsType());
                        else
                                PicardInstaller.configuration.setUpsType("N/A");

                        PicardInstaller.configuration.setUpsPort( ups.getPortName() );
                        getPropertyList().setBooleanProperty("UpsDetected", true);
                }
                else
                {
                        getPropertyList().setBooleanProperty("UpsDetected", false);
                }
        }
  
        public void setActive(boolean active)
        {
                // Deactivation does nothing. identifyUps runs only after installRS232 and before
                // removeRS232, and the service is started again after detection whether or not a
                // UPS was found.
                if (active)
                {
                        // Stop the service and install the RS232 interface.
                        PicardInstaller.platform.stopService();
                        PicardInstaller.platform.installRS232();

                        // Detect if there is a UPS connected to this machine
                        identifyUps();

                        // Remove the RS232 interface and start the service again.
                        PicardInstaller.platform.removeRS232();
                        PicardInstaller.platform.startService();

                        // The page advances itself as soon as detection finishes, because the user
                        // has no enabled button to press.
                        showNextPanel();
                }
        }

        public String getName()
        {
                return "PicardBusyDetectPanel";
        }

        public boolean isPreviousButtonEnabled()
        {
                // Keeping Previous and Next disabled stops the user from leaving while setActive
                // is stopping the service and probing the serial interface.
                return false;
        }

        public boolean isNextButtonEnabled()
        {
                return false;
        }
}
