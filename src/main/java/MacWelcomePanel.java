import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class MacWelcomePanel extends WizardPanel {

	//
	// Data Members
	//

    private static final long serialVersionUID = -8359738500239102961L;

    //
    // Constructors
    //

    public MacWelcomePanel(PropertyList propList) {
        super(propList);

	    // Loads the resource strings before any OmahaResources label text is read below.
	    OmahaResources.loadResourceFile();

        // Create a nice border for the panel and a title label.
        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(border);
        GridBagConstraints c = GridBagControl.getDefaultConstraints();
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        JPanel panel = new JPanel();
        GridBagControl control = new GridBagControl(panel);

        // The product line is the product name and its Mac suffix joined by one space.
        String product = OmahaResources.PCNSWelcomePanelProduct + " " + OmahaResources.PCNSWelcomePanelProductMac;

        JLabel welcomeTitle = new JLabel(OmahaResources.PCNSWelcomePanelTitle);
        JLabel productName = new JLabel(product);
        JLabel publisher = new JLabel(OmahaResources.Publisher);
        JLabel copyright = new JLabel(OmahaResources.PCNSWelcomePanelCopyright);
        JLabel url = new JLabel(OmahaResources.PCNSWelcomePanelUrl);
        JLabel jExpressCopyright1 = new JLabel(OmahaResources.PCNSWelcomePanelJExpressCopyright1);
        JLabel jExpressCopyright2 = new JLabel(OmahaResources.PCNSWelcomePanelJExpressCopyright2);

        Font fontTBold = new Font("Bold", Font.BOLD, 12);

        welcomeTitle.setFont(fontTBold);
        productName.setFont(fontTBold);
        publisher.setFont(fontTBold);
        copyright.setFont(fontTBold);
        url.setFont(fontTBold);
        jExpressCopyright1.setFont(fontTBold);
        jExpressCopyright2.setFont(fontTBold);

        control.addCentered(welcomeTitle);
        control.addCentered(productName);
        control.addBlankRow();
        control.addCentered(publisher);
        control.addCentered(copyright);
        control.addCentered(url);
        control.addBlankRow();
        control.addCentered(jExpressCopyright1);
        control.addCentered(jExpressCopyright2);
        control.addBlankRow();


        add(panel);
    } // MacWelcomePanel()

    //
    // Methods
    //

	public synchronized void enter() {

		// Remember this panel as the last one the user visited.
        getPropertyList().setProperty("lastPanel", getName());

    } // enter()

    /**
     * enter stores this same name under lastPanel.
     */
    public String getName() {
        return "MacWelcomePanel";
    } // getName()

    //
	// Methods implementing WizardPanel abstract methods
	//

    public boolean isNextButtonEnabled() {
        return true;
    } // isNextButtonEnabled()


	public boolean isPreviousButtonEnabled() {
        // Returning false keeps the user from going back from this page.
        return false;
    } // isPreviousButtonEnabled()

} // MacWelcomePanel class
