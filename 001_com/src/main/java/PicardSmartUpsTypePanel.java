/*
 * Shows a wizard page that lays out fixed localized texts around three value labels, then fills in
 * the UPS type and port labels from the shared PicardInstaller configuration each time the page is
 * activated. The constructor builds the whole layout once; setActive only changes label text.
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

///////////////////////////////////////////////////////////////////////////
// PicardSmartUpsTypePanel
//
//
// DESCRIPTION
//	This panel tells the user about the UPS that was found.
//
///////////////////////////////////////////////////////////////////////////

public class PicardSmartUpsTypePanel extends WizardPanel implements JExpressConstants {

	/**
	 * Kept as fields so setActive can rewrite their text after layoutScreen has placed them; they
	 * are null until layoutScreen runs.
	 */
	private JLabel theUpsTypeLabel;
	private JLabel theUpsSerialNoLabel;
	private JLabel theUpsPortLabel;

public PicardSmartUpsTypePanel(PropertyList pl, Log log) {

	super(pl, log);

	// Must run here, not later, because setActive dereferences the label fields that layoutScreen
	// creates.
	layoutScreen();
}


public void layoutScreen() {

	EmptyBorder eb = new EmptyBorder(20, 20, 20, 20);

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	setBorder(eb);
											
	// Anchor and fill are set on the object getDefaultConstraints returns, and this happens before
	// mainGBC is created from centerPanel.
	GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;

	GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
	gbc.weightx = 1.0D;
	gbc.fill = GridBagConstraints.HORIZONTAL;

	GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

	JPanel centerPanel = new JPanel();
	GridBagControl mainGBC = new GridBagControl(centerPanel);
	
	JLabel title = new JLabel();
	title.setText(PicardResources.DetectUpsPanelTitle);
	
	JLabel line1 = new JLabel();
	line1.setText(PicardResources.AutoUpsDescriptionMsg01);
	
	JLabel line2 = new JLabel();
	line2.setText(PicardResources.AutoUpsDescriptionMsg02);


	theUpsSerialNoLabel = new JLabel();
	theUpsTypeLabel = new JLabel();
	theUpsPortLabel = new JLabel();

	
	mainGBC.addCentered(title);
	mainGBC.addVerticalSpace();
	mainGBC.addCentered(line1);
	mainGBC.addVerticalSpace();
	mainGBC.addCentered(theUpsTypeLabel);
	mainGBC.addCentered(theUpsSerialNoLabel);
	mainGBC.addCentered(theUpsPortLabel);
	mainGBC.addCentered(line2);
	mainGBC.addVerticalSpace();

	

	add(centerPanel);

	// Only a preferred size; the containing wizard may still give the panel a different size.
	setPreferredSize(new Dimension(300, 300));
}


public String getName() {
	return "PicardSmartUpsTypePanel";
}

// Fills in the detected UPS details when the panel becomes active.
public void setActive (boolean yes) {
	// Deactivation leaves the labels as they are. The values are read again from the configuration
	// on every activation, so a changed type or port shows on the next visit.
	if (yes) {
		// Get the ups name code
		theUpsTypeLabel.setText(PicardResources.UpsType + PicardInstaller.configuration.getUpsType());
		
		// get the port number
		theUpsPortLabel.setText(PicardResources.UpsPort + PicardInstaller.configuration.getUpsPort());
	}
}
}
