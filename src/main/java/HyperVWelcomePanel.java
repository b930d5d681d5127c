import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class HyperVWelcomePanel extends WizardPanel
{
    private static final long serialVersionUID = -2627742316630894881L;
    
    /** Creates a new instance of HyperVWelcomePanel */
    public HyperVWelcomePanel(PropertyList props)
    {
        super(props);
        // Called before any OmahaResources field below is read for label text.
        OmahaResources.loadResourceFile();
        // The outer panel stacks its children vertically inside a 20-pixel margin on every side.
        // It holds only the single grid box added at the end.
        EmptyBorder emptyBorder = new EmptyBorder(20, 20, 20, 20);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);
        
        GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
        gbc.weightx=1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        JPanel box = new JPanel();
        GridBagControl gbControl = new GridBagControl(box);
        // Joins two resource strings with one space, so values A and B give "A B".
        String leaseWebForHyperVProductName = OmahaResources.PCNSWelcomePanelProduct + " " + OmahaResources.PCNSWelcomePanelProductHyperV;

        // Create the labels.
        javax.swing.JLabel Title = new javax.swing.JLabel(OmahaResources.PCNSWelcomePanelTitle);
        javax.swing.JLabel ProductName = new javax.swing.JLabel(leaseWebForHyperVProductName);
        javax.swing.JLabel publisher = new javax.swing.JLabel(OmahaResources.Publisher);
        javax.swing.JLabel copyright = new javax.swing.JLabel(OmahaResources.PCNSWelcomePanelCopyright);
        javax.swing.JLabel url = new javax.swing.JLabel(OmahaResources.PCNSWelcomePanelUrl);
        javax.swing.JLabel omahaCopyright1 = new javax.swing.JLabel(OmahaResources.PCNSWelcomePanelJExpressCopyright1);
        javax.swing.JLabel omahaCopyright2 = new javax.swing.JLabel(OmahaResources.PCNSWelcomePanelJExpressCopyright2);
        // Set the font for the labels.
        java.awt.Font font = new java.awt.Font("Bold", java.awt.Font.BOLD, 12);
        Title.setFont(font);
        ProductName.setFont(font);
        publisher.setFont(font);
        copyright.setFont(font);
        url.setFont(font);
        omahaCopyright1.setFont(font);
        omahaCopyright2.setFont(font);
        
        gbControl.addCentered(Title);
        gbControl.addCentered(ProductName);
        gbControl.addBlankRow();
        gbControl.addCentered(publisher);
        gbControl.addCentered(copyright);
        gbControl.addCentered(url);
        gbControl.addBlankRow();
        gbControl.addCentered(omahaCopyright1);
        gbControl.addCentered(omahaCopyright2);
        gbControl.addBlankRow();
        
        add(box);
    }
    
    public synchronized void enter ()
    {
        getPropertyList().setProperty("lastPanel", getName());
    }
    
    public boolean isNextButtonEnabled()
    {
        return true;
    }
    
    public boolean isPreviousButtonEnabled()
    {
        return false;
    }
    
    public String getName()
    {
        return "HyperVWelcomePanel";
    }
}
