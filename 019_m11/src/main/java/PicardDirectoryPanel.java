/*
 * Collects and checks the folder the agent will be installed into, as one step of the install
 * wizard. layoutScreen builds a text field and a Browse button whose FileSelection listener opens
 * a folder-only file chooser and copies the chosen path into the field. setActive(true) fills the
 * field, using the folder from an existing start-command line in SYS:\System\Autoexec.ncf when
 * isReInstall finds one, else the saved configuration or a built-in default. setActive(false)
 * stores the field in the "applicationDirectory" property and the configuration. isOk gates
 * leaving the panel with a fixed series of checks on the text.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * This wizard panel gets the directory in which to install the UPS Agent.
 */

public class PicardDirectoryPanel extends WizardPanel implements JExpressConstants
{    
    /**
     * Upper bound on the number of characters isOk accepts in the directory field; a longer entry
     * is rejected with MsgDirectoryLength.
     */
    private static final int cMaxDirLength = 224;
    
    /**
     * Holds the single source of truth for the chosen folder: written by the chooser listener and
     * setActive(true), read by isOk and both branches of setActive.
     */
    private JTextField theDirectoryField;
    private JFileChooser theChooser;
    private JButton theBrowseButton;

    public PicardDirectoryPanel(PropertyList propList, Log log)
    {
        super(propList, log);                                                                                                      
        
        layoutScreen();
    }
   
    /**
     * Non-static so it can reach theChooser and theDirectoryField of the enclosing panel; one
     * instance is attached to the Browse button in layoutScreen.
     */
    public class FileSelection implements ActionListener
    {            
        public void actionPerformed(ActionEvent e) 
        {             
                //  Did the user accept the filename?
                if(theChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                { 
                    // Replaces whatever was typed; a cancelled or closed dialog leaves the field
                    // as it was.
                    theDirectoryField.setText(theChooser.getSelectedFile().getPath());
                }                    
        }
    }
    
    private static class DirFileFilter extends FileFilter
    {
        private final PicardDirectoryPanel directoryPanel;
        private DirFileFilter(PicardDirectoryPanel directoryPanel)
        {
            this.directoryPanel = directoryPanel;
        }

        public boolean accept(File f) 
        { 
            // Filtering is left to the chooser's DIRECTORIES_ONLY mode set in layoutScreen, so
            // this filter only supplies the description text.
            return true;    //  Allow the selection of any directory from the list.    
        }
        
        public String getDescription() 
        { 
            return "Directories"; 
        }
    }
    
    
    public void layoutScreen()
    {        
        
        EmptyBorder emptyBorder = new EmptyBorder(20, 20, 20, 20);
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);                                
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints cc = GridBagControl.getDefaultConstraints();
        // weightx 1.0 on cc lets the text field take the spare row width, while bc leaves the
        // button at its natural width.
        cc.weightx = 1.0;
        cc.fill = GridBagConstraints.HORIZONTAL;
        GridBagConstraints bc = GridBagControl.getDefaultConstraints();
        bc.fill = GridBagConstraints.HORIZONTAL;
        
        JPanel drawPanel = new JPanel();        
        GridBagControl draw = new GridBagControl(drawPanel);             
               
        JLabel descriptionLabel01 = new JLabel(PicardResources.DirectoryPanelTitle);      
        JLabel descriptionLabel02 = new JLabel(PicardResources.DirectoryDescriptionMsg01);
        JLabel descriptionLabel03 = new JLabel(PicardResources.DirectoryDescriptionMsg02);
        
        theDirectoryField = new JTextField("");

        theDirectoryField.setToolTipText(PicardResources.DirectoryFieldHelp);
        theDirectoryField.setEditable(true);
        
        theChooser = new JFileChooser();           
        theBrowseButton = new JButton(PicardResources.DirectoryBrowseButton);
        theBrowseButton.addActionListener(new FileSelection());
        theChooser.setDialogTitle(PicardResources.DirectoryFileChooserTitle);
        theChooser.setDialogType(JFileChooser.SAVE_DIALOG);           
        theChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);            
        theChooser.setFileFilter(new DirFileFilter(this));
            
            
        draw.addCentered(descriptionLabel01);
        draw.addVerticalSpace();
        draw.addCentered(descriptionLabel02);        
        draw.addCentered(descriptionLabel03);
        draw.addVerticalSpace();            
        // The field and the button are added one after the other with no endRow between them, so
        // they share a row.
        draw.add(cc, theDirectoryField);    
        draw.add(bc, theBrowseButton);
        draw.addVerticalSpace();                                
        draw.addVerticalSpace();                
            
        add(drawPanel);
        
        
        setPreferredSize(new Dimension(300, 300));
    }
    
    /**
     * Initialize default values.
     */
    public void setActive(boolean valueOfIn)
    {
        // true means the panel is being shown; false means it is being left, when the field is
        // saved.
        if(valueOfIn)
        {
           String directoryPath;
           
            
            // An existing start command in Autoexec.ncf takes priority over any saved
            // configuration, so a reinstall targets the folder the agent already runs from.
            if (isReInstall())
            {
                directoryPath = getPowerChuteUPSMgrDir();
            }
            else{
                directoryPath = PicardInstaller.configuration.getDirectory();
                if (directoryPath == null){

                    directoryPath = PicardInstaller.configuration.getDirectory();
                    if(directoryPath == null){

                        // Fall back to the default directory.
                        directoryPath = "SYS:\\" + PicardResources.DirectoryFieldDefault + "\\" + PicardResources.DirectoryFieldAgentDefault;
                    }
                }
            }
            
            // The property is set on entry too, so panels that read "applicationDirectory" see the
            // default even before the user edits anything.
            theDirectoryField.setText(directoryPath);                        
            getPropertyList().setProperty("applicationDirectory", theDirectoryField.getText());                                            
        }
        else
        {
            getPropertyList().setProperty("applicationDirectory", theDirectoryField.getText());
            
            // Both the property list and the configuration get the same text, so later panels and
            // the saved configuration file agree.
            PicardInstaller.configuration.setDirectory(theDirectoryField.getText());   
        }
    }
    
    /**
     * Checks to make sure the user entered a correct directory into the directory field.
     * Shows error message if this is not the case.
     */
    public boolean isOk()
    {

        // The checks run in order and stop at the first failure, each showing one note, so an
        // empty field is reported before any file-system check is made.
        if (theDirectoryField.getText().compareTo("") == 0)
        {
            note(PicardResources.MsgNeedDirectory);
            return false;
        }
                
        if (theDirectoryField.getText().length() > cMaxDirLength)
        {
            note(PicardResources.MsgDirectoryLength);
            return false;
        }
        
        //  Don't allow install on mapped drives.
        if (NetworkDrive(theDirectoryField.getText()) == true)
        {
            note(PicardResources.MsgNetworkDrive);
            return false;
        }
                           
        
        File pathToCheck = new File(theDirectoryField.getText());
        // A path that does not exist yet passes here; only an existing non-folder is refused.
        if(pathToCheck.exists() && !pathToCheck.isDirectory())
        {
            note(PicardResources.MsgInvalidDirectory);
            return false;
        }
        
        //  Don't allow installs into a platform root directory.
        if (pathToCheck.getParent() == null)
        {
            // getParent is null for a root such as "/" and also for a bare name with no separator
            // such as "agent", so both are refused.
            note(PicardResources.MsgNotRootDirectory);
            return false;
        }
        
        //  Does the target drive contain enough disk space for installation?
        long diskSpace  = PicardInstaller.platform.getDiskSpace(theDirectoryField.getText());
        // The disk-space value is treated as bytes and needed is in KB: 5,120,000 bytes gives 5000
        // KB, and the note then reports a shortfall of 7000 - 5000 = 2000.
        long freeKBytes = diskSpace / 1024;
        long needed     = 7000;
        if (freeKBytes < needed)
        {
        
            long spaceNeeded = needed - freeKBytes;
            note(PicardResources.MsgNoDiskSpace + " " +  spaceNeeded  + " " + PicardResources.MsgNoDiskSpaceUnits);
            return false;
        }
                
        return true;
    }
    public String getName()
    {
        return "PicardDirectoryPanel";
    }
    
    
    //  Network drive check; no path is currently reported as a network drive.
    private boolean NetworkDrive(String path)
    {
        return false;
    }         
    
    
    /**
     * Checks if there is an existing Autoexec.ncf file and if it has a line which
     * ends with the agent start command.
     */
    private boolean isReInstall(){
        InputStreamReader file = null;
        boolean pcngLoaded = false;
        String fileContents = "";
        
        // Both this method and getPowerChuteUPSMgrDir read the same fixed file; a missing file
        // ends in the empty FileNotFoundException handler, so the result stays false.
        File dirCheck = new File("SYS:\\System\\Autoexec.ncf");
    
        if(dirCheck != null)
        {
            try
                {
                    //  Open autoexec.ncf and read its whole contents.
                    
                    file = new FileReader(dirCheck);
                    
                    Long fileLength = new Long(dirCheck.length());
                    // An empty file skips the scan and the method returns false.
                    if(fileLength.intValue() > 0)
                    {
                        char[] fileLines = new char[fileLength.intValue()];
                
                    file.read(fileLines, 0, fileLength.intValue());
                    
                    fileContents = new String(fileLines);
                    
                    // Lines are split on '\n' and then trimmed, which also removes a trailing '\r'
                    // from CRLF files before the endsWith test.
                    StringTokenizer tokens = new StringTokenizer(fileContents, "\n");
                    
                    // The loop stops at the first matching line, since only the presence of a
                    // start command matters here.
                    while( tokens.hasMoreTokens() && pcngLoaded != true)
                    {
                        String line = (tokens.nextToken()).trim();
                        if (line.endsWith(PicardNetwarePlatform.theStartCommand))
                        {
                            pcngLoaded = true;
                        }
                      }

                    }
                    
                } // try
                
                catch(FileNotFoundException e)
                {}
                
                catch(IOException e)
                {}
                    
        }    
        
        return pcngLoaded;
    }
    
    /**
     * Finds the directory of the installed agent by reading the path from the
     * start command entry in the Autoexec.ncf file
     */
    private String getPowerChuteUPSMgrDir(){
        InputStreamReader file = null;
        String rootDir = null;
        String fileContents = "";
        
        File dirCheck = new File("SYS:\\System\\Autoexec.ncf");
                      
            if(dirCheck != null)
            {
                try
                {
                    //  Open autoexec.ncf and find out where the agent is running from.
                    file = new FileReader(dirCheck);
                
                    Long fileLength = new Long(dirCheck.length());
                    if(fileLength.intValue() > 0)
                    {
                        char[] fileLines = new char[fileLength.intValue()];
                    
                        file.read(fileLines, 0, fileLength.intValue());
                    
                        fileContents = new String(fileLines);
                    
                        StringTokenizer tokens = new StringTokenizer(fileContents, "\n");
                    
                        // Unlike isReInstall, this loop scans every line, so a later match
                        // overwrites rootDir.
                        while( tokens.hasMoreTokens() )
                        {
                            String line = (tokens.nextToken()).trim();
                        
                            //  The last matching line wins.
                            if (line.endsWith(PicardNetwarePlatform.theStartCommand))
                            {
                                // Cuts off the start command and the one character before it. With
                                // a command "CMD" and the line SYS:\P\CMD, indexOf gives 7 and
                                // substring(0, 6) yields SYS:\P.
                                rootDir = line.substring(0, line.indexOf(PicardNetwarePlatform.theStartCommand)-1);
                            }
                            
                        }
                    
                    }
                                  
                } // try
                
                catch(FileNotFoundException e)
                {}
                
                catch(IOException e)
                {}
            
           
        }    
        
        // Null when the file is missing, empty or has no matching line; setActive(true) then puts
        // this null straight into the field.
        return rootDir;
    }
    
}
