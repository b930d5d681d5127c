/*
 * Shows the license text named by installLicenseFilename with an agree checkbox below it, and lets
 * the wizard go on only once the box is ticked. getPanel builds the checkbox, which stays disabled
 * until showText has displayed the text. Its listener re-evaluates the Next button on every
 * change. A silent install skips the agreement in isOk.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.util.PropertyList;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class LicensePanel extends TextPanel
{
    private static final Log log = new Log("licensepanel");
    private JCheckBox agreeCheckBox;

    public LicensePanel(PropertyList list)
    {
        super(list, list.getProperty("installLicenseFilename"));
    }

    /**
     * No one can tick the box during a silent install, so the silentInstall property makes this
     * true regardless of the checkbox.
     */
    public boolean isOk()
    {
        boolean ok = agreed();
        PropertyList list = getPropertyList();
        if (list.getBooleanProperty("silentInstall", false)) {
            ok = true;
            log.write("silent install");
        } else {
            log.write("ok: " + ok);
        }
        return ok;
    }

    public boolean isNextButtonEnabled()
    {
        boolean enabled = super.isNextButtonEnabled() && agreed();
        log.write("isNextButtonEnabled: " + enabled);
        return enabled;
    }

    /**
     * Any caller asking to enable Next is overridden while the box is unticked, so enabling only
     * takes effect after agreement.
     */
    public void setNextButtonEnabled(boolean enabled)
    {
        super.setNextButtonEnabled(enabled && agreed());
    }

    public String getName()
    {
        return "LicensePanel";
    }

    protected JPanel getPanel()
    {
        JPanel p = new JPanel();
        GridBagControl control = new GridBagControl(p);
        GridBagConstraints gbc = control.getConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        // The text area from TextPanel fills the space and grows both ways, and the checkbox takes
        // its own row below it.
        control.endRow(gbc, super.getPanel());
        Installer i = Installer.getInstaller();
        String agreeLabel = i.getLocalizedString("AgreeButton");
        agreeCheckBox = new JCheckBox(agreeLabel, false);
        agreeCheckBox.setIconTextGap(2 * agreeCheckBox.getIconTextGap());
        // Disabled until showText runs, so the user can't agree before the text has been shown.
        agreeCheckBox.setEnabled(false);
        ItemListener il = new ItemStateListener();
        agreeCheckBox.addItemListener(il);
        control.endRow(agreeCheckBox);
        log.write("agree: " + agreed());
        return p;
    }

    protected void showText()
    {
        super.showText();
        agreeCheckBox.setEnabled(true);
        // Focus moves to the box only while it still needs ticking.
        if (!agreeCheckBox.isSelected()) {
            agreeCheckBox.requestFocusInWindow();
        }
    }

    /**
     * On an error this returns to the last active panel instead of quitting.
     */
    protected void quitAfterFailure()
    {
        log("got error; showing last active panel");
        showLastActivePanel();
    }

    /**
     * Reads agreeCheckBox, so getPanel must have run before this or any method that calls it.
     */
    private boolean agreed()
    {
        return agreeCheckBox.isSelected();
    }

    private class ItemStateListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            if (e.getSource() == agreeCheckBox) {
                setNextButtonEnabled(agreed());
            }
        }
    }

}
