/*
 * Wizard panel that asks whether to register online and does the installer's closing chores as it
 * is left. On deactivation it runs the registration program if Yes is selected and the install is
 * not silent, deletes numbered apcboot ini files on Windows NT or 2000, and copies the temporary
 * install log into the application directory. In a silent install it advances as soon as it is
 * shown. Back and Cancel are disabled.
 */
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class PicardRegistrationPanel extends WizardPanel implements JExpressConstants{

   private JRadioButton theYesButton;
   private JRadioButton theNoButton;
   private ButtonGroup theButtonGroup;
   private PropertyList thePropertyList;

   public PicardRegistrationPanel (PropertyList aPropertyList, Log aLog) {
      super(aPropertyList, aLog);
      LayoutScreen();
      thePropertyList = aPropertyList;
  }

  void LayoutScreen()
  {
      EmptyBorder empty20Border = new EmptyBorder(20,20,20,20);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(empty20Border);

         JPanel panel = new JPanel();
         GridBagControl control = new GridBagControl(panel);

         JComponent title = new JLabel(PicardResources.OnlineRegistrationPanelTitle);
         title.setFont(new Font("Bold", Font.BOLD,12));
         JLabel msg = new JLabel("Would you like to register online");
         // Yes starts selected, so pressing Next without a choice runs the registration program.
         theYesButton = new JRadioButton("Yes",true);
         theNoButton  = new JRadioButton("No",false);
         theButtonGroup = new ButtonGroup();
         theButtonGroup.add(theYesButton);
         theButtonGroup.add(theNoButton);

         control.addCentered(title);
         control.addVerticalSpace();
         control.addCentered(msg);
         control.addCentered(theYesButton);
         control.addCentered(theNoButton);
         control.addVerticalSpace();
         this.add(panel);
         setPreferredSize(new Dimension(300,300));

  }
    public void setActive(boolean anActiveFlag) {

      if (anActiveFlag) {
          // A silent install moves on at once, and the deactivation branch still does the cleanup
          // and the log copy.
          if (PicardInstaller.silentConfiguration.isSilentInstall())
              showNextPanel();
      }
      else  {
          // don't start on silent or on User selecting No
          if ( ! PicardInstaller.silentConfiguration.isSilentInstall() && theYesButton.isSelected() )

               PicardInstaller.platform.RunRegistrationProgram();
          //remove any leftover C:\apcboot<n>.ini files
            if(isWindowsNT() || isWindows2000())
            {
               // Deletes C:\apcboot0.ini, apcboot1.ini and so on, stopping at the first missing
               // number; if only 0 and 2 exist, apcboot2.ini stays.
               int count  = 0;
               boolean found = true;
               while (found)
               {
                   File file = new File("C:\\apcboot"+count+".ini");
                   found = file.exists();
                   if (found)
                      file.delete();
                   count++;
               }
            }

            // copy the temp log file that was made during installation to the
           // application dir
           String logFilePath = CustomInstaller.getTempDirectory() + File.separator + "install.log";
           String fullPathToAppDir =
                     thePropertyList.getProperty("applicationDirectory", "") + File.separator + "install.log";
           // only copy if the log file was created in the temp dir
            File tempLogFile = new File(logFilePath);
             // The copy is attempted only when the temp log exists, and any copy failure is
             // ignored, so leaving the panel always continues.
             if (tempLogFile.exists()) {
                try {
                    FileSystem.copyFile(logFilePath, fullPathToAppDir);
                }
                catch (Exception ex){}
           }
      }
  }
   public boolean isPreviousButtonEnabled() {
        return (false);
    }

    public boolean isCancelButtonEnabled()
    {
       return (false);
    }

   /**
    * Returns the manager's constant so the panel manager can find this panel's shadow by name.
    */
   public String getName() {
      return (PicardPanelManager.cPicardRegistrationPanel);
    }
}
