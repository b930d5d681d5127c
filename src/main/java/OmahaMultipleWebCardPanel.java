/*
 * Collects the network-card IP addresses and port numbers used when a redundant-UPS option is
 * chosen, and stores them as wizard properties. Add and Remove edit ipListVector, which backs the
 * on-screen list. The list is capped at nine addresses for redundantSilcons and three for
 * redundantSmartUPS or redundantSymmetra. setActive reads those yes/no properties, written by
 * OmahaRedundantSilconPanel, to decide whether to stay or forward to another panel, and it stamps
 * lastPanel with this panel's name. On exit it saves cardPort, httpPort and, outside a silent
 * install, the comma-joined IP list.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class OmahaMultipleWebCardPanel extends WizardPanel
                                       implements JExpressConstants, ActionListener {

    JTextField cardIP;

    JButton addButton,removeButton;

    JScrollPane listArea;
	JList ipList;
	/**
	 * Model for ipList. Every change is followed by setListData so the display matches, and this
	 * order is the order joined into multipleCardIPs.
	 */
	Vector ipListVector=new Vector();
    JTextField cardPort,httpPort;
	
    JLabel hint;
	
    public OmahaMultipleWebCardPanel(PropertyList propertyList, Log log) {

        super(propertyList, log);

        EmptyBorder emptyBorder = new EmptyBorder(20, 20, 20, 20);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);

        Insets listAreaInsets = new Insets(2, 2, 2, 2);

        // Grid layout: row 0 holds the title across four columns. Row 2 holds the address label,
        // field, Add button and the list, which spans rows 2 and 3. Row 3 holds Remove under Add.
        // Rows 5 and 6 hold the port labels, with fields across columns 1 to 3.
        GridBagConstraints cop = GridBagControl.getDefaultConstraints();
        cop.gridx = 0; cop.gridy = 0;
        cop.gridwidth=4;
        cop.gridheight=1;
        cop.gridheight=1;
        cop.insets=listAreaInsets;
        cop.anchor=GridBagConstraints.NORTH;
		
        GridBagConstraints copAddLabel  = GridBagControl.getDefaultConstraints();
        copAddLabel.gridx = 0; copAddLabel.gridy =2;
        copAddLabel.gridwidth=1;
        copAddLabel.gridheight=1;
        copAddLabel.insets=listAreaInsets;
        copAddLabel.fill=GridBagConstraints.HORIZONTAL;
		
        GridBagConstraints copAddField = GridBagControl.getDefaultConstraints();
        copAddField.gridx = 1; copAddField.gridy = 2;
        copAddField.gridwidth=1;
        copAddField.gridheight=1;
        copAddField.insets=listAreaInsets;
        copAddField.fill=GridBagConstraints.HORIZONTAL;

        GridBagConstraints copAddButton = GridBagControl.getDefaultConstraints();
        copAddButton.gridx = 2; copAddButton.gridy = 2;
        copAddButton.gridwidth=1;
        copAddButton.gridheight=1;
        copAddButton.insets=listAreaInsets;
        copAddButton.anchor=GridBagConstraints.CENTER;		

        GridBagConstraints copRemoveButton = GridBagControl.getDefaultConstraints();
        copRemoveButton.gridx = 2; copRemoveButton.gridy = 3;
        copRemoveButton.gridwidth=1;
        copRemoveButton.gridheight=1;
        copRemoveButton.insets=listAreaInsets;
		copRemoveButton.anchor=GridBagConstraints.CENTER;		
		
        GridBagConstraints copList = GridBagControl.getDefaultConstraints();
        copList.gridx = 3; copList.gridy = 2;
        copList.gridwidth=1;
        copList.gridheight=2;
        copList.insets=listAreaInsets;
        copList.fill=GridBagConstraints.BOTH;
		
        GridBagConstraints copCardPortLabel  = GridBagControl.getDefaultConstraints();
        copCardPortLabel.gridx = 0; copCardPortLabel.gridy = 5;
        copCardPortLabel.gridwidth=1;
        copCardPortLabel.gridheight=1;
        copCardPortLabel.insets=listAreaInsets;
        copCardPortLabel.fill=GridBagConstraints.HORIZONTAL;

        GridBagConstraints copHttpPortLabel  = GridBagControl.getDefaultConstraints();
        copHttpPortLabel.gridx = 0; copHttpPortLabel.gridy = 6;
        copHttpPortLabel.gridwidth=1;
        copHttpPortLabel.gridheight=1;
        copHttpPortLabel.insets=listAreaInsets;
        copHttpPortLabel.fill=GridBagConstraints.HORIZONTAL;
		
        GridBagConstraints copCardPortField = GridBagControl.getTextAreaConstraints();
        copCardPortField.gridx = 1; copCardPortField.gridy = 5;
        copCardPortField.gridwidth=3;
        copCardPortField.gridheight=1;
        copCardPortField.insets=listAreaInsets;
        copCardPortField.fill=GridBagConstraints.HORIZONTAL;
		
        GridBagConstraints copHttpPortField = GridBagControl.getTextAreaConstraints();
        copHttpPortField.gridx = 1; copHttpPortField.gridy = 6;
        copHttpPortField.gridwidth=3;
        copHttpPortField.gridheight=1;
        copHttpPortField.insets=listAreaInsets;
        copHttpPortField.fill=GridBagConstraints.HORIZONTAL;
		
        JPanel panel = new JPanel();

        GridBagControl gbc = new GridBagControl(panel);

        JLabel label = new JLabel(OmahaResources.MultipleWebCardPanelTitle);
        label.setFont(new Font("Bold", Font.BOLD, 12));
        gbc.add(cop, label);
        gbc.addVerticalSpace();

        cardIP = new JTextField(12);
		cardIP.setToolTipText(OmahaResources.CardIPFieldHelp);
        cardIP.setEditable(true);
        gbc.add(copAddField, cardIP);
		
        addButton = new JButton(OmahaResources.AddButtonLabel);
        addButton.setActionCommand("Add");
        addButton.addActionListener(this);
		
        removeButton = new JButton(OmahaResources.RemoveButtonLabel);
        removeButton.setActionCommand("Remove");
        removeButton.addActionListener(this);
		
        gbc.add(copAddButton, addButton);
        gbc.add(copRemoveButton, removeButton);

        gbc.add(copAddLabel, new JLabel(OmahaResources.AddFieldLabel) );
		
        ipList=new JList();
        ipList.setVisibleRowCount(4);
        // Cells are sized from this sample string rather than from the entries, so the list keeps
        // a fixed width as addresses are added.
        ipList.setPrototypeCellValue("123.456.789.123xxxxx");
		
		listArea=new JScrollPane(ipList);
        gbc.add(copList, listArea);

        gbc.add(copCardPortLabel, new JLabel(OmahaResources.CardPortNumFieldLabel));
        cardPort = new JTextField(OmahaResources.CardPortNumDefaultValue);
		cardPort.setToolTipText(OmahaResources.CardPortNumFieldHelp);
        cardPort.setEditable(true);
        gbc.add(copCardPortField, cardPort);
		
        gbc.add(copHttpPortLabel, new JLabel(OmahaResources.PowerChutePortNumFieldLabel));		
		httpPort = new JTextField(OmahaResources.PowerChutePortNumDefaultValue);
		httpPort.setToolTipText(OmahaResources.PowerChutePortNumFieldHelp);
        // Shown read-only at its default, but its text is still saved as httpPort on exit.
        httpPort.setEditable(false);
        gbc.add(copHttpPortField, httpPort);
		
        add(panel);
		
    }

    /**
     * Add checks the properties in the order Silcons, SmartUPS, Symmetra and applies the cap of
     * the first one that is yes. If none is yes, a non-empty entry is ignored without a message.
     */
    public void actionPerformed(ActionEvent e) {
        String yes = "yes";
		
        if (e.getActionCommand().equals("Add")) {
			
          // Any non-empty text is accepted. It is neither trimmed nor checked as an address, so a
          // single space counts.
          if (cardIP.getText().length() > 0) {
          
            if (yes.compareTo(getPropertyList().getProperty("redundantSilcons", "")) == 0) {
              // The size is checked before each single add. For example, with nine addresses
              // listed, a tenth Add only shows NoMoreThan9.
              if (ipListVector.size() == 9) 
                note(OmahaResources.NoMoreThan9);
          	else {
          		// Duplicates are skipped without a message, and a duplicate means exact string
          		// equality.
          		if (!ipListVector.contains(cardIP.getText())) {
          		  ipListVector.add(cardIP.getText());
        	      ipList.setListData(ipListVector);
                  }
          	  }
            }
            else
            if (yes.compareTo(getPropertyList().getProperty("redundantSmartUPS", "")) == 0) {
              // SmartUPS and Symmetra share the same three-address cap.
              if (ipListVector.size() == 3)
            	note(OmahaResources.NoMoreThan3);
          	else {
          		if (!ipListVector.contains(cardIP.getText())) {
          		  ipListVector.add(cardIP.getText());
        		  ipList.setListData(ipListVector);
                  }
          	  }
          	}
          	else 
          	if (yes.compareTo(getPropertyList().getProperty("redundantSymmetra", "")) == 0) {
              if (ipListVector.size() == 3)
                note(OmahaResources.NoMoreThan3);
          	  else {
          		if (!ipListVector.contains(cardIP.getText())) {
          		  ipListVector.add(cardIP.getText());
        		  ipList.setListData(ipListVector);
                }
          	  }
          	}
          
          }
		  else
           note(OmahaResources.MustEnterIP);
        }			
		 
        else if (e.getActionCommand().equals("Remove")) {
        	// getSelectedIndex is -1 when nothing is selected. With several rows selected it
        	// returns the lowest, so only that row is removed.
        	if (ipList.getSelectedIndex()==-1)
        		note(OmahaResources.MustSelectIP);
        	else {
			  ipListVector.removeElementAt(ipList.getSelectedIndex());
        	  ipList.setListData(ipListVector);
        	}
		}
			
    }

    /**
     * Called on entry and exit. The redirect checks run whatever active is, and only the exit path
     * saves the fields.
     */
    public void setActive(boolean active) {
        String yes = "yes";
		
        // This panel is displayed if one of the multiple silcon install
        // conditions is selected, and if the back button has not been
        // pressed. If the back button is pressed, the multiple silcon
        // conditions are skipped and the panel defaults back to where it
        // came from, which is where the back button was originally pressed.

        // Check for default panel
        if ("OmahaDefaultPanel".compareTo(getPropertyList().getProperty("lastPanel", "")) == 0) {

            // Taken when the previous panel was OmahaDefaultPanel. If no redundant option is yes,
            // control passes to OmahaRedundantSilconPanel and the method returns without saving.
            getPropertyList().setProperty("lastPanel", "OmahaMultipleWebCardPanel");

            if (yes.compareTo(getPropertyList().getProperty("redundantSilcons", "")) == 0
				|| yes.compareTo(getPropertyList().getProperty("redundantSmartUPS", "")) == 0
				|| yes.compareTo(getPropertyList().getProperty("redundantSymmetra", "")) == 0) {
              // continue displaying this panel 
            } else {
             showPanel("OmahaRedundantSilconPanel");
              return;
            }
        }
        // Stamped on every remaining path. OmahaRedundantSilconPanel reads this marker to skip
        // ahead to OmahaInstallTypePanel in a typical install.
        getPropertyList().setProperty("lastPanel", "OmahaMultipleWebCardPanel");

        if (!active) {
		    String ips=new String();
		    for (int i=0;i<ipListVector.size();i++) {
		      ips=ips+((String)ipListVector.elementAt(i));
		      if (i!=ipListVector.size()-1)
		        ips=ips+",";
		    }
            // In a silent install, the list set on entry from OmahaResources.RedundantIPList is
            // kept, but both port fields still overwrite their properties.
            if (!OmahaResources.isSilentInstall())
              getPropertyList().setProperty("multipleCardIPs", ips);		    		  
			getPropertyList().setProperty("cardPort",cardPort.getText());
			getPropertyList().setProperty("httpPort",httpPort.getText());
			
         } else {
		 
            // On entry with no redundant option chosen, the panel forwards to OmahaDefaultPanel.
            // Execution continues, so the silent defaults below are still written.
            if (yes.compareTo(getPropertyList().getProperty("redundantSilcons", "")) == 0
                || yes.compareTo(getPropertyList().getProperty("redundantSmartUPS", "")) == 0
                || yes.compareTo(getPropertyList().getProperty("redundantSymmetra", "")) == 0) {
			    // continue displaying this panel
             } else  showPanel("OmahaDefaultPanel");
			 
			 
           // Silent installs take the IP list and both ports from OmahaResources instead of from
           // the fields.
           if (OmahaResources.isSilentInstall()) 
            {	
			 getPropertyList().setProperty("multipleCardIPs", OmahaResources.RedundantIPList);		    		  
			 getPropertyList().setProperty("cardPort", OmahaResources.CardPortNumDefaultValue);
			 getPropertyList().setProperty("httpPort", OmahaResources.PowerChutePortNumDefaultValue);
			}
		  }
			 
    }

    /**
     * Back stays enabled, and the lastPanel checks in setActive decide where a return through
     * these panels lands.
     */
    public boolean isPreviousButtonEnabled() {

        return true;
    }

    public String getName() { return "OmahaMultipleWebCardPanel"; }

}
