/*
 * Runs the final install step and tells the user configuration is under way. On entry,
 * setActive(true) saves the configuration as m11.cfg in the "applicationDirectory" folder set by
 * the directory panel, then runs configureSystem on the platform, then moves on by itself. Next
 * and Previous stay disabled, so this automatic advance is the only way forward. On leaving,
 * setActive(false) copies install.log from the installer's temp folder into the same install
 * folder.
 */
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This wizard panel informs the user that the product is being configured.
 * The panel provides no options to the user.
 *
 */
public class PicardConfiguringPanel extends WizardPanel implements JExpressConstants
{
    private PropertyList thePropertyList;

    public PicardConfiguringPanel(PropertyList propList, Log log)
    {
        super(propList, log);
        
        layoutScreen();
    }
    
    public void layoutScreen()
    {       
        
        EmptyBorder emptyBorder = new EmptyBorder(20, 20, 20, 20);
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);                                
        // The anchor is set on whatever getDefaultConstraints returns, before cc is taken from it.
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints cc = GridBagControl.getDefaultConstraints();
        cc.weightx = 1.0;
        cc.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
      
        
        JPanel drawPanel = new JPanel();        
        GridBagControl draw = new GridBagControl(drawPanel);             
               
        JLabel descriptionLabel01 = new JLabel(PicardResources.ConfiguringPanelTitle);
        JLabel descriptionLabel02 = new JLabel(PicardResources.ConfiguringDescriptionMsg01);
        JLabel descriptionLabel03 = new JLabel(PicardResources.ConfiguringDescriptionMsg02);
            
        draw.addCentered(descriptionLabel01);
        draw.addVerticalSpace();
        draw.addCentered(descriptionLabel02);        
        draw.addCentered(descriptionLabel03);
        draw.addVerticalSpace();    
                          
        add(drawPanel); 
     
        setPreferredSize(new Dimension(300, 300));
    }

    /**
     * Saves the configuration and runs platform specific code for install.
     */
    public void setActive(boolean valueOfIn)
    {
       if(valueOfIn)
       {    
            // If "applicationDirectory" is unset, the "" default turns the target into a bare
            // separator followed by m11.cfg.
            PicardInstaller.configuration.save(getPropertyList().getProperty("applicationDirectory", "") + File.separator + "m11.cfg");        
            // Saving comes first, so configureSystem runs after m11.cfg has been written.
            PicardInstaller.platform.configureSystem();
            // Because both buttons are disabled, this call is what moves the wizard past the panel
            // once configuration ends.
            showNextPanel();
       }
       else
       {
            //  Copy the log file to the installation directory.
            String installLog = CustomInstaller.getTempDirectory() + File.separator + "install.log";  
            String targetInstallLog = getPropertyList().getProperty("applicationDirectory", "") + File.separator + "install.log";

            // The copy is attempted only when the log exists, and any exception it throws is
            // ignored, so leaving the panel never fails on it.
            if (new File(installLog).exists())
                try
                {
                    FileSystem.copyFile(installLog, targetInstallLog);
                }
                catch (Exception e) {}
       }
    }
    
    public String getName()
    {
        return "PicardConfiguringPanel";
    }
            
    /**
     * Disable buttons on this panel.
     */
    public boolean isNextButtonEnabled()
    {
        return false;
    }
    public boolean isPreviousButtonEnabled()
    {
        return false;
    }
}
