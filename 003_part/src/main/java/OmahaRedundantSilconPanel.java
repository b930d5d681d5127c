/*
 * Lets the user choose a normal install or one of three redundant-UPS setups. The choice is
 * recorded as three yes/no properties, redundantSilcons, redundantSmartUPS and redundantSymmetra,
 * each copied into a matching OmahaResources field. The properties are written only when the panel
 * is deactivated: from the radio buttons, or in a silent install from OmahaResources flags. Every
 * call to setActive stamps lastPanel with this panel's name. When lastPanel still names
 * OmahaMultipleWebCardPanel in a typical install, the panel forwards straight to
 * OmahaInstallTypePanel.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * This panel allows the user to select one of the Redundant Silcon install conditions.
 *
 */

public class OmahaRedundantSilconPanel extends WizardPanel
                                          implements JExpressConstants  {

  JRadioButton parallelSymmetra;
  JRadioButton parallelSmartUPS;
  JRadioButton parallelSilcons;
  JRadioButton normalInstall;
  ButtonGroup installType;

  JLabel hint;
	
  public OmahaRedundantSilconPanel(PropertyList propertyList, Log log) {

    super(propertyList, log);

    EmptyBorder emptyBorder = new EmptyBorder(20, 20, 20, 20);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(emptyBorder);

    GridBagConstraints cop = GridBagControl.getDefaultConstraints();
    cop.anchor = GridBagConstraints.CENTER;

    // constraints for dialog fields
    GridBagConstraints field = GridBagControl.getDefaultConstraints();
    field.weightx = 1.0;
    field.fill = GridBagConstraints.HORIZONTAL;

    GridBagConstraints textField = GridBagControl.getDefaultConstraints();
    textField.fill = GridBagConstraints.HORIZONTAL;

    JPanel panel = new JPanel();
    GridBagControl gbc = new GridBagControl(panel);

    JLabel label = new JLabel(OmahaResources.RedundantSilconPanelTitle);
    label.setFont(new Font("Bold", Font.BOLD, 12));
    gbc.endRow(label);
    gbc.addVerticalSpace();
	
    gbc.add(cop, new JLabel(OmahaResources.RedundantSilconSupportExplanation));
    gbc.endRow();
   
    // Build the install-type panel

    normalInstall = new JRadioButton(OmahaResources.NormalInstallLabel, true);
    // normalInstall, created just above, is the only button that starts selected.
    parallelSilcons = new JRadioButton(OmahaResources.RedundantSilconSupportLabel, false);
    parallelSmartUPS = new JRadioButton(OmahaResources.RedundantSmartUPSSupportLabel, false);
    parallelSymmetra = new JRadioButton(OmahaResources.RedundantSymmetraSupportLabel, false);
	
    normalInstall.setToolTipText(OmahaResources.NormalInstallHelp);
    parallelSilcons.setToolTipText(OmahaResources.RedundantSilconHelp);
    parallelSmartUPS.setToolTipText(OmahaResources.RedundantSmartUPSHelp);
    parallelSymmetra.setToolTipText(OmahaResources.RedundantSymmetraHelp);

    gbc.add(field, normalInstall);
    gbc.endRow();
    gbc.add(field, parallelSilcons);
    gbc.endRow();
    gbc.add(field, parallelSmartUPS);
    gbc.endRow();
    gbc.add(field, parallelSymmetra);

    // The group makes the buttons mutually exclusive, and because normalInstall is preselected,
    // one of the four is always selected.
    installType = new ButtonGroup();
    installType.add(normalInstall);
    installType.add(parallelSilcons);
    installType.add(parallelSmartUPS);
    installType.add(parallelSymmetra);

    add(panel);
	
  }

  /**
   * Called on both entry and exit. The lastPanel check runs in both cases, while properties are
   * written only on exit.
   */
  public void setActive(boolean active) {

        // Coming back from the multiple web card panel on a typical install,
        // this panel is skipped and the InstallTypePanel is shown.
		
		String yes = "yes";
        // Check for multiple card panel.
        if ("OmahaMultipleWebCardPanel".compareTo(getPropertyList().getProperty("lastPanel", "")) == 0) {
            // Overwrites the marker before forwarding, so a later call takes this branch only if
            // OmahaMultipleWebCardPanel has stamped lastPanel again.
            getPropertyList().setProperty("lastPanel", "OmahaRedundantSilconPanel");
            // A non-typical install falls through, so the panel is shown and still records the
            // selection on exit.
            if (OmahaResources.isTypical) {
               showPanel("OmahaInstallTypePanel");
                return;
            }
        }

         getPropertyList().setProperty("lastPanel", "OmahaRedundantSilconPanel");
         // Runs only on exit, so the stored values reflect the state when the user leaves the
         // panel.
         if (!active) {
            // get the redundantSliconInstall

             if (OmahaResources.isSilentInstall) 
			 {
              // The three silent flags are independent, so more than one property can be yes here.
              // In the interactive branch at most one is yes.
              if (OmahaResources.RedundantSilconInstall)
					  getPropertyList().setProperty("redundantSilcons",yes);
              else 
					getPropertyList().setProperty("redundantSilcons","no");
			  // Mirrored right after each property is set, so OmahaResources holds the same yes or
			  // no string.
			  OmahaResources.RedundantSilcons = getPropertyList().getProperty("redundantSilcons","");
              if (OmahaResources.RedundantSmartUPSInstall)
					  getPropertyList().setProperty("redundantSmartUPS",yes);
              else 
					getPropertyList().setProperty("redundantSmartUPS","no");
			  OmahaResources.RedundantSmartUPS = getPropertyList().getProperty("redundantSmartUPS","");
              if (OmahaResources.RedundantSymmetraInstall)
					  getPropertyList().setProperty("redundantSymmetra",yes);
              else 
					getPropertyList().setProperty("redundantSymmetra","no");
			  OmahaResources.RedundantSymmetra = getPropertyList().getProperty("redundantSymmetra","");
             }
             else {
			 
			// For example, choosing parallelSmartUPS gives no, yes, no for Silcons, SmartUPS and
			// Symmetra. The final else is reached only when parallelSymmetra is selected.
			if (normalInstall.isSelected() == true) {
				getPropertyList().setProperty("redundantSilcons","no");
				getPropertyList().setProperty("redundantSmartUPS","no");
				getPropertyList().setProperty("redundantSymmetra","no");
			}

			else if (parallelSilcons.isSelected() == true) {
				getPropertyList().setProperty("redundantSilcons",yes);
				getPropertyList().setProperty("redundantSmartUPS","no");
				getPropertyList().setProperty("redundantSymmetra","no");
			}

			else if (parallelSmartUPS.isSelected() == true) {
				getPropertyList().setProperty("redundantSilcons","no");
				getPropertyList().setProperty("redundantSmartUPS",yes);
				getPropertyList().setProperty("redundantSymmetra","no");
			}
			else {
				getPropertyList().setProperty("redundantSilcons","no");
				getPropertyList().setProperty("redundantSmartUPS","no");
				getPropertyList().setProperty("redundantSymmetra",yes);
			}
			// Copied after all three properties are written, matching what the silent branch
			// leaves in OmahaResources.
			OmahaResources.RedundantSilcons = getPropertyList().getProperty("redundantSilcons","");
			OmahaResources.RedundantSmartUPS = getPropertyList().getProperty("redundantSmartUPS","");
			OmahaResources.RedundantSymmetra = getPropertyList().getProperty("redundantSymmetra","");
           }
         }
  }

  public boolean isPreviousButtonEnabled() {
    return true;
  }

  public String getName() { return "OmahaRedundantSilconPanel"; }

}
