import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PCNSWelcomePanel extends WizardPanel implements JExpressConstants {
    private static final long serialVersionUID = -1601012066963571471L;

    public PCNSWelcomePanel(PropertyList pl) {

        super(pl);
	OmahaInstallLogger.debug("PCNSWelcomePanel ctor");
	// Runs before any label below reads an OmahaResources field.
	OmahaResources.loadResourceFile();

        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);
        Font banner = new Font("Bold", Font.BOLD, 12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(border);

        GridBagConstraints cons = GridBagControl.getDefaultConstraints();
        cons.weightx = 1.0;
        cons.fill = GridBagConstraints.HORIZONTAL;

        JPanel panel = new JPanel();
        GridBagControl control = new GridBagControl(panel);

	// The product line joins the two resource strings with a single space.
	String productDisplay = OmahaResources.PCNSWelcomePanelProduct
	    + " " + OmahaResources.PCNSWelcomePanelProductWin;
        JLabel Title = new JLabel(OmahaResources.PCNSWelcomePanelTitle);
	JLabel Product = new JLabel(productDisplay);
        JLabel Publisher = new JLabel(OmahaResources.Publisher);
	JLabel CopyRight = new JLabel(OmahaResources.PCNSWelcomePanelCopyright);
	JLabel URL = new JLabel(OmahaResources.PCNSWelcomePanelUrl);
	
	/*
	 * Add JExpress Copyright
	 */
	JLabel JExpressCopyright1 = new JLabel(OmahaResources.PCNSWelcomePanelJExpressCopyright1);
	JLabel JExpressCopyright2 = new JLabel(OmahaResources.PCNSWelcomePanelJExpressCopyright2);

        Title.setFont(banner);
	Product.setFont(banner);
        Publisher.setFont(banner);
	CopyRight.setFont(banner);
	URL.setFont(banner);
	JExpressCopyright1.setFont(banner);
	JExpressCopyright2.setFont(banner);

        control.addCentered(Title);
	control.addCentered(Product);
        control.addBlankRow();
	control.addCentered(Publisher);
        control.addCentered(CopyRight);
        control.addCentered(URL);
        control.addBlankRow();
        
	// JExpress Copyright
	control.addCentered(JExpressCopyright1);
        control.addCentered(JExpressCopyright2);

	control.addBlankRow();
        
        add(panel);        
    }
    
    public synchronized void enter() {
	OmahaInstallLogger.debug("PCNSWelcomePanel::enter()");
	// Each entry overwrites lastPanel with "PCNSWelcomePanel", the value getName returns.
	getPropertyList().setProperty("lastPanel", getName());
    }

    public boolean isNextButtonEnabled() {
        return true;
    }
    
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    public String getName() {
        return "PCNSWelcomePanel";
    }
    
}
