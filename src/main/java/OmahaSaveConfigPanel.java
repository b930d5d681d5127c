/*
 * Shows a wait screen while the installer writes a configuration for each installed cluster group,
 * then moves on by itself. enter starts an OmahaSaveConfigSwinger. Its swingBefore resets the two
 * message labels, its workInBackground loops over groups 1 to the count from
 * getInstalledClusterGroupCount, and its swingAfter calls showNextPanel. Each group works in the
 * directory applicationDirectory/groupN. A fresh interactive install first loads that group's
 * saved properties into OmahaResources statics with setInstallData and reads its m11.cfg, an
 * update rewrites and restores config files, and any other run writes a new configuration with
 * writeConfigFile.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaSaveConfigPanel extends WizardPanel implements JExpressConstants {
    private static final long serialVersionUID = -8001374438783002092L;

    private JLabel hint1;
    private JLabel hint2;
    private JLabel hint3;
    private JLabel hint4;

    public OmahaSaveConfigPanel(PropertyList properties) {

        super(properties);

        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);
        // An unknown family name such as "Bold" makes AWT fall back to the Dialog font, so only
        // the bold style and 12-point size take effect.
        Font banner = new Font("Bold", Font.BOLD, 12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(border);

        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints cons = GridBagControl.getDefaultConstraints();
        cons.weightx = 1.0;
        cons.fill = GridBagConstraints.HORIZONTAL;

        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        
        JPanel panel = new JPanel();
        GridBagControl control = new GridBagControl(panel);
        
        control.addVerticalSpace();
        hint1 = new JLabel(OmahaResources.SaveConfigPanelMsg);
        hint1.setFont(banner);
        control.addCentered(hint1);

        control.addVerticalSpace();
        hint2 = new JLabel(OmahaResources.SaveConfigPanelPleaseWaitMsg);
        hint2.setFont(banner);
        control.addCentered(hint2);
        
        control.addVerticalSpace();
        // The label starts as a run of spaces, which gives it a nonzero preferred size in the
        // layout while showing no visible text.
        hint3 = new JLabel("                                                            ");
        hint3.setFont(banner);
        control.addCentered(hint3);
        
	control.addVerticalSpace();
        hint4 = new JLabel("                                                             ");
        hint4.setFont(banner);
        control.addCentered(hint4);
        
        control.addVerticalSpace();
        
        add(panel);
    }

    public synchronized void enter() {
	OmahaInstallLogger.debug("OmahaSaveConfigPanel::enter()");
	OmahaSaveConfigPanel.OmahaSaveConfigSwinger swinger = new OmahaSaveConfigSwinger();
	swinger.execute();
	OmahaInstallLogger.debug("OmahaSaveConfigPanel::enter() done");
    }
    
    // Copies the values saved for the given cluster group in the property
    // list into the static fields of OmahaResources, including
    // RedundantSilcons, RedundantSmartUPS, and RedundantSymmetra.
   
    private void setInstallData(int groupToGet) {
	// A group number of zero or less leaves every OmahaResources field unchanged; for group 2 the
	// keys read are group2CardIP, group2CardPort and so on, and a missing key yields an empty
	// string.
	if (groupToGet > 0) {
	    String group = "group" + groupToGet;	
	    OmahaResources.CardIPFieldValue = getPropertyList().getProperty(group + "CardIP", "");
	    OmahaResources.CardPortNumDefaultValue = getPropertyList().getProperty(group + "CardPort", "");
	    OmahaResources.MultipleIPs = getPropertyList().getProperty(group + "MultipleCardIPs", "");
	    OmahaResources.SecurityPhraseFieldDefault = getPropertyList().getProperty(group + "MD5phrase", "");
	    OmahaResources.UserNameFieldDefault = getPropertyList().getProperty(group + "Username", "");
	    OmahaResources.PasswordFieldDefault = getPropertyList().getProperty(group + "Password", "");
	    OmahaResources.RedundantSilcons = getPropertyList().getProperty(group + "RedundantSilcons", "");
	    OmahaResources.RedundantSmartUPS = getPropertyList().getProperty(group + "RedundantSmartUPS", "");
	    OmahaResources.RedundantSymmetra = getPropertyList().getProperty(group + "RedundantSymmetra", "");
	    // The host address and subnet mask keys carry no group prefix, so every group gets the
	    // same two values.
	    OmahaResources.LocalhostAddressValue = getPropertyList().getProperty("hostIP", "");
	    OmahaResources.LocalSubnetMaskValue = getPropertyList().getProperty("subnetmask", "");
	}
    }

    // Inhibit back and forward navigation.
    public boolean isNextButtonEnabled() {
        return false;
    }	

    public boolean isPreviousButtonEnabled() {
        return false;
    }	

    public String getName() {
        return "OmahaSaveConfigPanel";
    }

    private class OmahaSaveConfigSwinger extends Swinger {

        public void swingBefore() {
            // Puts both banners back to the same messages the constructor set.
            hint1.setText(OmahaResources.SaveConfigPanelMsg);
            hint2.setText(OmahaResources.SaveConfigPanelPleaseWaitMsg);
        }

        public void workInBackground() {
            int groupCount = getInstalledClusterGroupCount();
            int groupNumber;
            String appDir;
            appDir = getPropertyList().getProperty("applicationDirectory", "");

            // Groups run from 1 through groupCount inclusive; a count of 3 visits 1, 2 and 3,
            // while a parsed count of 0 or less runs no pass at all.
            for (groupNumber = 1; groupNumber < (groupCount + 1); groupNumber++) {
                String thisGroupSubDir = "group" + groupNumber;
                // With appDir /opt/app and group 2 this gives /opt/app/group2/ on Unix, with a
                // trailing separator so file names can be appended directly.
                String thisConfigPath = appDir + File.separator + thisGroupSubDir + File.separator;
                // Only a fresh interactive install reloads the group's saved values and its
                // m11.cfg; the OmahaResources fields are static and shared, so each pass
                // overwrites the previous group's values before this group is written.
                if (!OmahaResources.isSilentInstall() && !OmahaResources.isUpdate()) {
            	    setInstallData(groupNumber);
		    try {
			// Read this group's m11.cfg file.
			OmahaResources.readConfigFile(thisConfigPath + "m11.cfg");
		    } catch (Exception e) {
			// A read failure is only logged, and the write or update for the same group still runs
			// below.
			OmahaInstallLogger.debug(e);
		    }
                }
                try {
		    if (OmahaResources.isUpdate()) {
			// The update path passes the root application directory rather than the group path,
			// and does so once per group, then restores pcnsconfig.ini inside the group directory.
			OmahaResources.updateConfigFile(appDir, isWindows());
			OmahaResources.restoreINIFile(thisConfigPath + "pcnsconfig.ini");
		    } else {
                        OmahaResources.writeConfigFile(thisConfigPath, groupNumber, isWindows());
		    }
                } catch (Exception e) {
                    // A failed write or update is logged with its group number and the loop
                    // carries on with the next group.
                    OmahaInstallLogger.debug("OmahaSaveConfigPanel::enter(): Configuration data write for group " + groupNumber + " failed");
                    OmahaInstallLogger.debug(e);
                }
            }
        }

        public void swingAfter() {
            // Advancing here is how the panel leaves, since both navigation buttons report
            // disabled.
            showNextPanel();
        }
    }

    /**
     * Reads installGroupCount from the property list, defaulting to 1 when it is empty; text
     * Integer.valueOf cannot parse, such as "two", throws NumberFormatException and also yields 1,
     * while "4" yields 4, and zero or negative values pass through unchanged.
     */
    private int getInstalledClusterGroupCount() {

        int groupCount = 1;

        try {
            String installGroupCount = getPropertyList().getProperty("installGroupCount", "");
            if (installGroupCount != null && installGroupCount.length() > 0) {
                groupCount = (Integer.valueOf(installGroupCount)).intValue();
            }
        } catch (Exception ex) {
            groupCount = 1;
        }

        return groupCount;
    }

}
