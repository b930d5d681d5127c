import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This panel takes no user input. It detects the UPS when it becomes active and then moves on by
 * itself.
 */
public class PicardBusyDetectPanel extends WizardPanel implements JExpressConstants
{
    public PicardBusyDetectPanel( PropertyList aPropertyList, Log aLogFile )
    {
        super( aPropertyList, aLogFile );
        layoutScreen();
    }

    public void layoutScreen()
    {
        EmptyBorder border = new EmptyBorder( 20, 20, 20, 20 );
        this.setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        this.setBorder( border );
 
        // Center components within their cells.
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;

        // Let components take up extra horizontal space and fill
        // their cells horizontally.
        GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
        constraints.weightx   = 1;
        constraints.fill      = GridBagConstraints.HORIZONTAL;

        // Fill cells horizontally by default.
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

        // Since each panel uses new grid bag constraints and adds
        // it components to the main wizard panel, the grid bag layout
        // is quite confused (really!). To reduce the amount of
        // confusion, add all of the panels components to one
        // panel using one set of grid bag constraints, then add
        // the whole panel to the main wizard.
        JPanel myMainPanel = new JPanel();
        GridBagControl gbControl = new GridBagControl( myMainPanel );

        // Create and add all of the components we care about.
        JLabel title = new JLabel( PicardResources.BusyDetectPanelTitle );
        title.setFont( new Font( "Bold", Font.BOLD, 12 ) );
        JLabel description01 = new JLabel( PicardResources.BusyDetectDescriptionMsg01 );
        JLabel description02 = new JLabel( PicardResources.BusyDetectDescriptionMsg02 );

        gbControl.addCentered( title );
        gbControl.addVerticalSpace();
        gbControl.addCentered( description01 );
        gbControl.addCentered( description02 );
        gbControl.addVerticalSpace();

        this.add( myMainPanel );

        this.setPreferredSize( new Dimension( 300, 300 ) );
    }

    /**
     * Copies the detected UPS's type, serial and port into the shared configuration, using "N/A"
     * when the type or serial is missing. The UpsDetected property records whether any UPS was
     * found, which later steps can read.
     */
    public void identifyUps()
    {
        PicardUPS ups = (PicardUPS)PicardDeviceManager.findDevice( "UPS" );
        if ( ups != null )
        {
            // Update the summary panel with the information.
            if ( ups.getUpsType() != null )
            {
                PicardInstaller.configuration.setUpsType( ups.getUpsType() );
            } 
            else
            {
                PicardInstaller.configuration.setUpsType( "N/A" );
            }
            if ( ups.getUpsSerial() != null )
            {
                PicardInstaller.configuration.setUpsSerialNo( ups.getUpsSerial() );
            }
            else
            {
                PicardInstaller.configuration.setUpsSerialNo( "N/A" );
            }
            PicardInstaller.configuration.setUpsPort( ups.getPortName() );
            
            getPropertyList().setBooleanProperty("UpsDetected", true );
        }
        else
        {
            getPropertyList().setBooleanProperty("UpsDetected", false );
        }
    }
    
    /**
     * Force completion of this panel. Puts the UI in a good state when the
     * panel becomes active.
     */
    public void setActive( boolean aState )
    {
        // Force completion of this panel.
        if ( aState )
        {
            // Stop the UPS service
            PicardInstaller.platform.stopService();
            // Create the RS-232 instance that allows us to talk with the serial port
            PicardInstaller.platform.installRS232();
            // Identify the UPS
            identifyUps();
            // Only the page of what was found follows (the panel manager's rule): the detected
            // UPS's, or the one that names a UPS by hand.
            boolean detected = getPropertyList().getBooleanProperty("UpsDetected", false);
            setEnabledNamedPanel(PicardPanelManager.cPicardSmartUpsTypePanel, detected);
            setEnabledNamedPanel(PicardPanelManager.cPicardDumbUpsTypePanel, !detected);
            // Remove the RS-232 instance that allows us to talk with the serial port
            PicardInstaller.platform.removeRS232();
            // Start the UPS service
            PicardInstaller.platform.startService();
            
            // Both wizard buttons are disabled, so this call is the only way off the panel. It
            // comes only after detection has finished and the service has been started again.
            super.showNextPanel();
        }
    }

    /**
     * Return the name for this panel. This name should uniquely identify
     * the panel. This name should only contain letters and numbers.
     *
     * @return The name that identifies this panel.
     */
    public String getName()
    {
        return( "PicardBusyDetectPanel" );
    }


    /**
     * Return an indication as to whether or not we want the user
     * to be able to enable the next button.
     *
     * @return true if the next button should be enabled, false otherwise.
     */
    public boolean isNextButtonEnabled()
    {
        // Next stays disabled so the user cannot skip past detection.
        return( false );
    }

    /**
     * Return an indication as to whether or not we want the user
     * to be able to enable the previous button.
     *
     * @return true if the previous button should be enabled, false otherwise.
     */
    public boolean isPreviousButtonEnabled()
    {
        return( false );
    }

}
