/*
 * Configures a NetWare server to start PowerChute network shutdown, then launches it, all when the
 * panel is activated. On non-Windows targets, installOnNetWare takes the volume root from the
 * applicationDirectory property and writes an edited copy of System/Autoexec.ncf to Autoexec.apc.
 * If the user agrees, it swaps the two files through Autoexec.bak. It then appends a Java launch
 * script to APCpcns.ncf, and setActive runs APCpcns and ends the JVM. The static fields carry the
 * resolved paths between these steps, so copyAutoExecNcf and startNetwarePowerChute depend on
 * installOnNetWare having set applicationDirectory first.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This panel allows the user to install on the target.
 */

public class OmahaNetWarePanel extends WizardPanel
                               implements JExpressConstants {

    /**
     * Shared by all instances. It keeps this placeholder unless installOnNetWare ran on a
     * non-Windows target, and both the appended start line and startNetwarePowerChute are built
     * from it.
     */
    static String applicationDirectory = "DefaultDirectory";

    static String rootDrive, targetDirectory;

    JLabel hint1, hint2;

    public OmahaNetWarePanel(PropertyList propertyList, Log log) {
        super(propertyList, log);

        EmptyBorder emptyBorder = new EmptyBorder(20, 20, 20, 20);
        Font boldFont = new Font("Bold", Font.BOLD, 12);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);
        GridBagConstraints cop = GridBagControl.getDefaultConstraints();
        cop.anchor = GridBagConstraints.CENTER;
        // constraints for dialog fields
        GridBagConstraints field = GridBagControl.getDefaultConstraints();
        field.weightx = 1.0;
        field.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints textField = GridBagControl.getDefaultConstraints();
        textField.fill = GridBagConstraints.HORIZONTAL;

        JPanel panel = new JPanel();
        GridBagControl gbc = new GridBagControl(panel);

        gbc.addVerticalSpace();
        hint1 = new JLabel(OmahaResources.ConfiguringNetWareMsg);
        hint1.setFont(boldFont);
        gbc.addCentered(hint1);

        gbc.addVerticalSpace();

        // Starts as a run of spaces, so the label already takes up width in the layout before
        // setActive clears it.
        hint2 = new JLabel("                                                        ");
        hint2.setFont(boldFont);
        gbc.addCentered(hint2);
        gbc.addVerticalSpace();

        add(panel);
    }

    /**
     * When activated it ends with System.exit(0), so the wizard never moves past this panel;
     * deactivation does nothing.
     */
    public void setActive(boolean active) {
        if (active) {

          hint1.setText(OmahaResources.InstallPCNSNetWareMsg);
          hint2.setText("");

          // Must run before startNetwarePowerChute, because it sets the applicationDirectory that
          // the launch command is built from.
          installOnNetWare();
          startNetwarePowerChute();
          System.exit(0);
        }
    }

    void startNetwarePowerChute () {
      try {
         // Passes the application directory as the second argument. Exceptions are printed and
         // logged, not rethrown, so setActive still reaches System.exit.
         Exec.runCommand(applicationDirectory + File.separator +"APCpcns", applicationDirectory);
     }

     catch( Exception ex) {
                System.out.println("ERROR: " + ex);
		OmahaInstallLogger.debug("ERROR:" + ex);
     }
    }

    void installOnNetWare() {

        if (!isWindows()){
           applicationDirectory = getPropertyList().getProperty("applicationDirectory", "");
           applicationDirectory = OmahaInstallUtilities.getTargetDir ( applicationDirectory );

           // These calls sit outside the try, so a directory with no colon makes
           // getInstallDirectory throw NoSuchElementException up through setActive.
           rootDrive = getFileSysRoot ( applicationDirectory );
           String sysDirectory = rootDrive + File.separator +"System";
           targetDirectory = getInstallDirectory ( applicationDirectory);

           String destNcf = sysDirectory + File.separator +"Autoexec.ncf";
           String sourceApc = sysDirectory + File.separator +"Autoexec.apc";
           String backupNcf = sysDirectory + File.separator +"Autoexec.bak";

           try
            {
             // The argument order is swapped relative to the parameter names: the live
             // Autoexec.ncf is read and the edited copy goes to Autoexec.apc, so Autoexec.ncf is
             // untouched until the user answers.
             copyAutoExecNcf ( destNcf, sourceApc);

             boolean  bUpdate = ask(OmahaResources.OverwritePrompt, "Autoexec.ncf", OmahaResources.NetWareYesLabel, OmahaResources.NetWareNoLabel);

             // Swaps through the backup. Afterwards Autoexec.ncf holds the edited text and
             // Autoexec.apc holds the previous Autoexec.ncf, and the backup is deleted on both
             // branches.
             if (bUpdate) {
               FileSystem.copyFile (destNcf, backupNcf);
               FileSystem.copyFile (sourceApc, destNcf);
               FileSystem.copyFile (backupNcf, sourceApc);
               note(OmahaResources.BackupAutoexecMsg);
             }
             else
               note(OmahaResources.StoreAutoexecChangesMsg);

             FileSystem.removeFile(backupNcf);

             File pcnsNetwareFile = new File ( applicationDirectory,"APCpcns.ncf");
             // Opened in append mode, so running the install again adds a second copy of these
             // lines.
             FileOutputStream out = new FileOutputStream( pcnsNetwareFile.getPath(), true );
             PrintWriter writer = new PrintWriter(out);

             // Add new code to file.
	         writer.println("load java");
	         writer.println("envset DISPLAY=127.0.0.7:0");
             writer.println("envset CWD="+ applicationDirectory);
             String m11Jar =applicationDirectory + "\\lib\\m11.jar";
             String collectionsJar =applicationDirectory + "\\lib\\collections.jar";
             String dsJar =applicationDirectory + "\\lib\\ds.jar";
             String jsdkJar =applicationDirectory + "\\lib\\jsdk.jar";
             writer.println("envset CLASSPATH=$CLASSPATH;" + m11Jar + ";" + dsJar + ";" +collectionsJar+ ";" +jsdkJar);
             writer.println("java -ns com.meldevo.m11.arch.application.Application");

             writer.close();
             out.close();
            }

          catch( Exception ex) {
                System.out.println("ERROR: " + ex);
		    OmahaInstallLogger.debug("ERROR:" + ex);
           }
        }
    }

    /**
     * Returns the text before the first colon plus a colon. For example, SYS:\APC gives SYS:.
     * Input with no colon comes back whole with a colon added, and an empty string throws
     * NoSuchElementException.
     */
    static String getFileSysRoot ( String directory){
      StringTokenizer tokenizer = new StringTokenizer( directory, ":");
      StringBuffer fileSysRoot = new StringBuffer();
      fileSysRoot.append(tokenizer.nextToken());
      fileSysRoot.append(":");
      return fileSysRoot.toString();
    }

    /**
     * Returns the second colon-separated token. For example, SYS:\APC gives \APC. Text after a
     * second colon is dropped, and input with no colon throws NoSuchElementException.
     */
    static String getInstallDirectory ( String rootDir){
      StringTokenizer tokenizer = new StringTokenizer( rootDir, ":");
      StringBuffer installDir = new StringBuffer();
      tokenizer.nextToken();
      installDir.append(tokenizer.nextToken());
      return installDir.toString();
    }

    // Copies the source file to the destination, commenting out existing
    // PowerChute lines and appending the start command.
    static void copyAutoExecNcf( String source, String dest) throws IOException {
      // Each line is upper-cased before the search, so matching ignores case. The destination is
      // truncated, and the appended start line reads the static applicationDirectory, which must
      // already be set.
      File sourceFile = new File (source);
      File destinationFile = new File (dest);
	  boolean existing = false;
	  String lookstring = "PWRCHUTE";
      String lookstring2 = "APCPCNS";
	  FileInputStream in;
      FileOutputStream out;
      try {
          in = new FileInputStream ( sourceFile);
          out = new FileOutputStream ( destinationFile);
          PrintWriter writer = new PrintWriter(out);
          BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		  String line;
		  while ( (line = reader.readLine()) != null) {
            if (line.toUpperCase().indexOf(lookstring) != -1 || line.toUpperCase().indexOf(lookstring2) != -1) {
                line = "#" + line;
                existing = true;
            }
            writer.println(line);
          }
          in.close();

          writer.println("# Start APC's PowerChute network shutdown application");
          writer.println(applicationDirectory + File.separator +"APCpcns");
          writer.close();
          out.close();
      }
      catch( IOException ex) { throw ex; }
    }

    /**
     * All three navigation buttons are disabled, so this panel is left only through the
     * System.exit in setActive.
     */
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    public boolean isNextButtonEnabled() {
        return false;
    }

    public boolean isCancelButtonEnabled() {
        return false;
    }

    public String getName() { return "OmahaNetWarePanel"; }

}
