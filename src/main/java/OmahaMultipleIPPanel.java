import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Allows user to select from mulitile choices of bound IP addresses
 * in case the multi-homed server
 */
public class OmahaMultipleIPPanel extends WizardPanel implements JExpressConstants
{
    private JComboBox theIPListControl;
    private Vector theHostIPAddresses;

    public OmahaMultipleIPPanel(PropertyList pl, Log l)
    {
        super(pl, l);

        EmptyBorder IPBorder = new EmptyBorder(20,20,20,20);
        Font f = new Font("Bold", Font.BOLD, 12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(IPBorder);

        GridBagConstraints noConstraints = GridBagControl.getDefaultConstraints();
        noConstraints.anchor = GridBagConstraints.CENTER;

        GridBagConstraints xConstraints = GridBagControl.getDefaultConstraints();
        xConstraints.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints yConstraints = GridBagControl.getDefaultConstraints();
       yConstraints.anchor = GridBagConstraints.CENTER;

        JPanel panel = new JPanel();
        GridBagControl box = new GridBagControl(panel);
        JLabel title = new JLabel(OmahaResources.MultipleIPPanelTitle);
        title.setFont(new Font("Bold", Font.BOLD, 12));
        box.endRow(title);
        box.addVerticalSpace();
        theIPListControl = new JComboBox();

        box.add(noConstraints,new JLabel(OmahaResources.MultipleIPPanelMsg));
        box.add(xConstraints, theIPListControl);
        box.endRow();
        box.addVerticalSpace();
        add(panel);
    }


 /**
     * Called whenever this panel becomes the active panel. This is where the we check for 
        *  multiple IP bound to machine and
         * populate the combo with these values
         */
        public void setActive(boolean active)
        {
            String yes = "yes";

            // Coming back from OmahaSecurityPanel skips the IP choice and goes straight to
            // OmahaDefaultPanel. lastPanel is set first so that OmahaDefaultPanel can detect this
            // route.
            if("OmahaSecurityPanel".compareTo(getPropertyList().getProperty("lastPanel", ""))==0)
                    {
                        getPropertyList().setProperty("lastPanel", "OmahaMultipleIPPanel");
                        showPanel("OmahaDefaultPanel");
                        return;
                    }

            getPropertyList().setProperty("lastPanel", "OmahaMultipleIPPanel");
            if (active == true )
            {
                //Check if the hostname has multiple addresses bound to it

                try
                {


                        // Lists every address bound to the local host name. On
                        // UnknownHostException, IpList keeps its old value (at first an empty
                        // list) and IPListLength keeps its old count.
                        IpList = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                        IPListLength = IpList.length;

                }
                catch(UnknownHostException e)
                {
                    if (IpList == null)
                    {
                        IpList = new InetAddress[0];
                    }
                }
                //Populate vector the  String IP Addresses
                theHostIPAddresses = new Vector();
                // The loop runs one index past the end, and the exception handler swallows that
                // final out-of-range access.
                for(int i =0; i<=IPListLength; i++)
                {
                    try{
                            InetAddress HostAddress = IpList[i];
                            theHostIPAddresses.add(HostAddress.getHostAddress());
                    }
                    catch(ArrayIndexOutOfBoundsException t)
                    {
                        //Ignore exception
                    }
                }
                // A single address, a typical install or a silent install picks the first address
                // with no prompt. With no address found nothing is stored.
                if( (theHostIPAddresses.size() == 1) || OmahaResources.isTypical ||OmahaResources.isSilentInstall())
                {
                    if (!theHostIPAddresses.isEmpty())
                    {
                    HostIP = (String)theHostIPAddresses.firstElement();
                    //store in prop
                    getPropertyList().setProperty("hostIP", HostIP);
                    }
                    showNextPanel();
                    return;
                }
                else
                {
                    // The list is cleared before it is refilled, so returning to this panel
                    // doesn't add the addresses twice.
                    theIPListControl.removeAllItems();
                    for(int n=0 ; n< theHostIPAddresses.size();n++)
                    {
                        theIPListControl.addItem((String)theHostIPAddresses.get(n));
                    }

                    return;

                }
            }

        else {
                // The selection is saved when the panel is left. With no selection (index -1)
                // nothing is stored, so an address stored earlier is kept.
                if (theIPListControl.getSelectedIndex() >= 0)
                {
                    HostIP = (String)theIPListControl.getItemAt(theIPListControl.getSelectedIndex());
                    //store in prop
                    getPropertyList().setProperty("hostIP", HostIP);
                }
        }

      }//end setActive

     public boolean isNextButtonEnabled()
    {
      return true;
    }

        public String getName()
        {
            return "OmahaMultipleIPPanel";
        }//end getName

 private int IPListLength= 0;
 private InetAddress[] IpList;
 private String HostIP;
 
}
