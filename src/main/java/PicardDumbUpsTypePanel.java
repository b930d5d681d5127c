import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/*
 * This panel is used to query what type
 * of UPS is on a serial port.
 */
public class PicardDumbUpsTypePanel extends WizardPanel implements JExpressConstants {
    /**
     * Port names for the port list, rebuilt each time the panel becomes active.
     */
    private Vector theComList;
    private JComboBox theComListControl;
    private JComboBox theUpsListControl;
    private JLabel theDescription01;

    public PicardDumbUpsTypePanel(PropertyList propertylist, Log log) {
        super(propertylist, log);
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
        GridBagConstraints listConstraints = GridBagControl.getDefaultConstraints();
        listConstraints.weightx = 1.0f;
        listConstraints.fill = GridBagConstraints.HORIZONTAL;
        GridBagConstraints buttonConstraints = GridBagControl.getDefaultConstraints();
        buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Add controls
        JPanel p = new JPanel();
        GridBagControl control = new GridBagControl(p);
        // Labels and text fields
        JLabel title = new JLabel(PicardResources.ManualUpsPanelTitle);
        title.setFont(new Font("Bold", Font.BOLD, 12));
        theDescription01 = new JLabel(PicardResources.ManualUpsDescriptionMsg01);
        JLabel description02 = new JLabel(PicardResources.ManualUpsDescriptionMsg02);
        JLabel comLabel = new JLabel(PicardResources.ManualUpsTypeFieldLabel);
        JLabel typeLabel = new JLabel(PicardResources.ManualUpsPortFieldLabel);
        theComListControl = new JComboBox<Object>();
        theComListControl.setToolTipText(PicardResources.ManualUpsPortFieldHelp);
        theUpsListControl = new JComboBox<Object>();
        theUpsListControl.setToolTipText(PicardResources.ManualUpsTypeFieldHelp);
        // Add the components to show
        control.addCentered(title);
        control.addVerticalSpace();
        control.addCentered(theDescription01);
        control.addCentered(description02);
        control.addVerticalSpace();
        control.add(labelConstraints, comLabel);
        // comLabel carries the type label text and sits beside the type list. typeLabel carries
        // the port label text.
        control.add(listConstraints, theUpsListControl);
        control.endRow();
        control.addVerticalSpace();
        control.add(labelConstraints, typeLabel);
        control.add(listConstraints, theComListControl);
        control.endRow();
        control.addVerticalSpace();

        add(p);
        setPreferredSize(new Dimension(300, 300));
    }
    /*
     * Initialize for showing this screen.
     */
    public void setActive(boolean active) {
        if (active) {
            // First show all available serial ports.
            theComListControl.removeAllItems();
            // The port list is built between installRS232 and removeRS232. The pair runs on every
            // platform, even when a fixed list is used.
            PicardInstaller.platform.installRS232();
            if (isNetware()) {
                // On NetWare, use a fixed list of ports.
                theComList = new Vector();
                theComList.add(PicardResources.COM1);
                theComList.add(PicardResources.COM2);
                theComList.add(PicardResources.ArticCard);
                theComList.add(PicardResources.WNIMBoard);
            } else if (isSolaris()) {
                theComList = new Vector();
                theComList.add(PicardResources.DevTtyA);
                theComList.add(PicardResources.DevTtyB);
                theComList.add(PicardResources.DevTermA);
                theComList.add(PicardResources.DevTermB);
                theComList.add(PicardResources.DevCuaA);
                theComList.add(PicardResources.DevCuaB);
            } else {
                // Otherwise, query the system's serial ports.
                theComList = PicardDeviceManager.getSerialPorts();
            }
            PicardInstaller.platform.removeRS232();
            // Then add to the control list
            for (int i = 0; i < theComList.size(); i++) {
                theComListControl.addItem(theComList.get(i));
            }
            // Allow the user to select any UPS type
            theUpsListControl.removeAllItems();
            theUpsListControl.addItem("Back-UPS");
            theUpsListControl.addItem("Smart-UPS");
            theUpsListControl.addItem("Matrix-UPS");
            theUpsListControl.addItem("Back-UPS Pro");
            theUpsListControl.addItem("Share-UPS (simple)");
            theUpsListControl.addItem("Share-UPS (smart)");

            // Display the first description if not skip auto-detection and not NetWare and Solaris
            theDescription01.setVisible(!(getPropertyList().getBooleanProperty("SkipAutoDetect", false)) && !isNetware() && !isSolaris());
        } else {
            // getItemAt returns null for index -1, so type or port is null when nothing is
            // selected.
            String type = (String)theUpsListControl.getItemAt(theUpsListControl.getSelectedIndex());
            String port = (String)theComListControl.getItemAt(theComListControl.getSelectedIndex());
            // This path has no serial number, so "N/A" is stored unless the silent configuration
            // supplies one.
            String serialNo = "N/A";

            // Silent values override the chosen ones, each getter given the current value as
            // fallback. This happens on leaving the panel, not on entering it.
            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                type = PicardInstaller.silentConfiguration.getUpsType(type);
                serialNo = PicardInstaller.silentConfiguration.getUpsSerialNo(serialNo);
                port = PicardInstaller.silentConfiguration.getUpsPort(port);
            }

            PicardInstaller.configuration.setUpsType(type);
            PicardInstaller.configuration.setUpsPort(port);
            PicardInstaller.configuration.setUpsSerialNo(serialNo);
        }
    }
    /*
     * Ok to continue?
     */
    public boolean isOk() {
        String portName = null;
        // Only NetWare is checked. The note is informational, and isOk always returns true.
        if (isNetware()) {
            // On NetWare, the Artic and WNIM ports need a driver; show a
            // message for these ports and let the user continue.
            portName = (String)theComListControl.getItemAt(theComListControl.getSelectedIndex());
            // Compare if either the Artic or WNIM card is selected
            if (portName.equals(PicardResources.ArticCard)
                || portName.equals(PicardResources.WNIMBoard)) {
                note(PicardResources.MsgNeedAIODriver);
            }
        }
        return true;
    }
    /*
     * Return the name of this panel.
     */
    public String getName() {
        return "PicardDumbUpsTypePanel";
    }
}
