/*
 * Asks for the UPS model and the port it is attached to, when the model is entered by hand.
 * setActive(true) rebuilds both combo boxes from fixed entries on every visit and shows or hides
 * the first description line. setActive(false) writes the selected model and port into the shared
 * configuration, with a fixed serial number. isOk only warns when one of the two AIO port entries
 * is chosen and never blocks moving on.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This wizard panel gets the UPS model type and the port it is attached to.
 */
public class PicardDumbUpsTypePanel extends WizardPanel implements JExpressConstants
{
    /**
     * Rebuilt on each activation; only used to fill theComListControl.
     */
    private Vector theComList;
    private JComboBox theComListControl;
    private JComboBox theUpsListControl;
    /**
     * Kept as a field so setActive can toggle its visibility; the other labels are fixed after
     * layoutScreen.
     */
    private JLabel theDescription01;
      

    public PicardDumbUpsTypePanel(PropertyList propList, Log log)
    {
        super(propList, log);
        layoutScreen();
    }
   
    public void layoutScreen()
    {        
        
        EmptyBorder emptyBorder = new EmptyBorder(20, 20, 20, 20);
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);                                
        GridBagConstraints aLeft = GridBagControl.getDefaultConstraints();
        aLeft.anchor = GridBagConstraints.CENTER;
        GridBagConstraints cc = GridBagControl.getDefaultConstraints();
        cc.weightx = 1.0;
        cc.fill = GridBagConstraints.HORIZONTAL;
        // Sets fill on the constraints that getDefaultConstraints returns, after aLeft and cc were
        // already taken.
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        
        JPanel drawPanel = new JPanel();        
        GridBagControl draw = new GridBagControl(drawPanel);    
        
        
        JLabel descriptionLabel01 = new JLabel(PicardResources.ManualUpsPanelTitle);   
        theDescription01 = new JLabel(PicardResources.ManualUpsDescriptionMsg01);
        JLabel descriptionLabel02 = new JLabel(PicardResources.ManualUpsDescriptionMsg02);
        JLabel smartMsg0          = new JLabel(PicardResources.ManualUpsTypeFieldLabel);
        JLabel comListMsg0        = new JLabel(PicardResources.ManualUpsPortFieldLabel);
     
        theComListControl = new JComboBox();
        theComListControl.setToolTipText(PicardResources.ManualUpsPortFieldHelp);
        
        theUpsListControl = new JComboBox();
        theUpsListControl.setToolTipText(PicardResources.ManualUpsTypeFieldHelp);
        
        draw.addCentered(descriptionLabel01);
        draw.addVerticalSpace();
        draw.addCentered(theDescription01);
        draw.addCentered(descriptionLabel02);        
        draw.addVerticalSpace();
        
        // Each label and its combo box form one row closed by endRow, giving two label/control
        // rows: model, then port.
        draw.add(aLeft, smartMsg0);
        draw.add(cc, theUpsListControl);                        
        draw.endRow();
        
        draw.addVerticalSpace();
        
        draw.add(aLeft, comListMsg0);    
        draw.add(cc, theComListControl);                        
        draw.endRow();
        
        draw.addVerticalSpace();        
        
        add(drawPanel);     
        
        setPreferredSize(new Dimension(300, 300));
    }

    /**
     * Fills the port and UPS type lists when shown; stores the selections
     * in the configuration when left.
     */
    public void setActive(boolean valueOfIn)
    {        
        if (valueOfIn)
        {            
            // Clearing first keeps repeated visits from adding the entries twice; the model list
            // below is cleared the same way.
            theComListControl.removeAllItems();
            
            // installRS232 and removeRS232 bracket the build of the port list, which holds four
            // fixed resource entries in a fixed order.
            PicardInstaller.platform.installRS232();
                                 
            theComList   = new Vector();                        
                                  
            theComList.add(PicardResources.COM1);
            theComList.add(PicardResources.COM2);
            theComList.add(PicardResources.ArticCard);
            theComList.add(PicardResources.WNIMBoard);            
                                                                      
            PicardInstaller.platform.removeRS232();
            
            for (int i = 0; i < theComList.size(); i++)
            {
                theComListControl.addItem(theComList.get(i));
            }
            
            // Initialize the UPS model list
            theUpsListControl.removeAllItems();
            theUpsListControl.addItem("Back-UPS");
            theUpsListControl.addItem("Smart-UPS");
            theUpsListControl.addItem("Matrix-UPS");
            theUpsListControl.addItem("Share-UPS (simple)");
            theUpsListControl.addItem("Share-UPS (smart)");

            // With the "ja" language code the model list has five entries instead of six.
            if (!"ja".equals(PicardResources.Language_code))
            {
                theUpsListControl.addItem("Back-UPS Pro");
            }                      
            
            // The line is shown only when SkipAutoDetect is false and isNetware() is false; either
            // condition hides it.
            theDescription01.setVisible(!getPropertyList().getBooleanProperty("SkipAutoDetect", false) && !isNetware());            
        }
        else
        {
            // Both lists are filled on entry, so a selection normally exists here; the
            // configuration receives the displayed text of each item.
            String upsType  = (String) theUpsListControl.getItemAt(theUpsListControl.getSelectedIndex());
            String comPort  = (String) theComListControl.getItemAt(theComListControl.getSelectedIndex());
            // No serial number is gathered on this panel, so a fixed placeholder text is stored.
            String serialNo = "N/A";
            
            PicardInstaller.configuration.setUpsType(upsType);
            PicardInstaller.configuration.setUpsPort(comPort);
            PicardInstaller.configuration.setUpsSerialNo(serialNo);
        }
    }
    
    /**
     * Warns that an AIO driver is needed when an AIO port is selected.
     */
    public boolean isOk()
      {
          String selectedCom = (String) theComListControl.getItemAt(theComListControl.getSelectedIndex());          
           
          // Choosing either AIO entry only shows MsgNeedAIODriver; the method returns true either
          // way.
          if (selectedCom.equals(PicardResources.ArticCard) || selectedCom.equals(PicardResources.WNIMBoard))
          {
              note(PicardResources.MsgNeedAIODriver);
          }               
          return true;                    
      }   

    public String getName()
    {
        return "PicardDumbUpsTypePanel";
    }          
}
