/*
 * Shows a wizard page titled "Trial Copy" that asks whether the viewer created the installer and
 * states the evaluation-only license terms in three centered labels. The labels are laid out by a
 * GridBagControl in an inner panel, which sits in a BorderLayout with a 20-pixel empty margin. The
 * page relabels its Next button with the localized install label and the default install icon.
 * InstallWizard skips this class by name when it adds custom panels, and when the property starts
 * with this class name its installerReady shows the same text as a popup instead.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JExpressCustomClass extends WizardPanel implements JExpressConstants, InstallerConstants {

    public JExpressCustomClass(PropertyList pl) {
        super(pl);

        // Margins are top, left, bottom and right, in pixels.
        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);

        setLayout(new BorderLayout());
        setBorder(border);

        // Center each component
        GridBagConstraints centered = GridBagControl.getDefaultConstraints();
        // The CENTER anchor keeps each label in the middle of its grid cell when the cell is wider
        // than the label.
        centered.anchor = GridBagConstraints.CENTER;

        // Make things pretty
        GridBagConstraints fill = GridBagControl.getDefaultConstraints();
        fill.weightx = 1;
        fill.fill = GridBagConstraints.HORIZONTAL;
        GridBagConstraints fillBoth = GridBagControl.getDefaultConstraints();
        fillBoth.fill = GridBagConstraints.HORIZONTAL;

        // Put everything in a panel so that it can be centered
        JPanel panel = new JPanel();
        GridBagControl control = new GridBagControl(panel);

        // Space above the title
        control.addVerticalSpace();

        // Title
        JLabel title = new JLabel("Trial Copy");
        Fonts.setFont(title, Fonts.Bold);

        // endRow places the bold title as the last item of its row, so the question starts on the
        // next row.
        control.endRow(title);
        control.addVerticalSpace();

        String line1 = "Did you create this installer?";
        String line2 = "If not, this is an unlicensed copy of this installation software.";
        String line3 = "The installer is only licensed by Examplesoft for the developer's in-house evaluation, and this notice does not appear with a purchased license.";

        JLabel did = new JLabel(line1);
        did.setFont(Fonts.Big);

        JLabel if_not = new JLabel(line2);
        if_not.setFont(Fonts.Dialog);

        JLabel licensed = new JLabel(line3);
        licensed.setFont(Fonts.Dialog);

        control.add(centered, did);
        control.addVerticalSpace();

        control.add(centered, if_not);
        control.addVerticalSpace();

        control.add(centered, licensed);
        control.addVerticalSpace();

        // Under BorderLayout, add without a constraint puts the panel in the center region, so it
        // fills the space inside the border.
        add(panel);

    } // new JExpressCustomClass()

    /**
     * This page's Next button shows the install text rather than the default Next label.
     */
    public String getNextButtonLabel() {
        // Use the default install button label
        return Installer.getInstaller().getLocalizedString("InstallButton");
    }

    public String getNextButtonIconName()  {
        // Use the default install button icon
        return getDefaultInstallButtonIconName();
    }

}
