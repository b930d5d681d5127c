/*
 * Checks installation prerequisites each time this wizard page becomes active, then either blocks
 * the wizard with an explanation or moves on. The checks run as one else-if chain: native code
 * setup and NetWare detection, the JVM version against a minimum from PicardResources, a Japanese
 * five-node product limit, an existing PowerChute Plus load line in SYS:\System\Autoexec.ncf, and
 * root permission from the platform object. The first check that fails rewrites the title and
 * description labels and disables Next. When every check passes on an upgrade, setUpgrade stores
 * the upgrade flag and the previous product version in the shared property list before the next
 * page is shown.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Installer wizard panel that checks the installation requirements.
 */

public class PicardCheckRequirementsPanel extends WizardPanel implements JExpressConstants
{
        private JLabel theTitle;
        private JLabel theDescription01;
        private JLabel theDescription02;
        private JLabel theDescription03;
        private JLabel theDescription04;
        private JLabel theDescription05;

        public PicardCheckRequirementsPanel(PropertyList properties, Log log )
        {
                super( properties, log );
                layoutScreen();
        }

        public void layoutScreen()
        {
                EmptyBorder eb = new EmptyBorder(20, 20, 20, 20);
                this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(eb);

                JPanel panel = new JPanel();
                GridBagControl gb = new GridBagControl(panel);

                theTitle = new JLabel(PicardResources.CheckingRequirementsPanelTitle);
                theDescription01 = new JLabel(PicardResources.CheckingRequirementsDescriptionMsg01);
                theDescription02 = new JLabel(PicardResources.CheckingRequirementsDescriptionMsg02);
                theDescription03 = new JLabel("");
                theDescription04 = new JLabel("");
                theDescription05 = new JLabel("");

                gb.addCentered(theTitle);
                gb.addVerticalSpace();
                gb.addCentered(theDescription01);
                gb.addCentered(theDescription02);
                gb.addCentered(theDescription03);
                gb.addCentered(theDescription04);
                gb.addCentered(theDescription05);
                gb.addVerticalSpace();

                this.add(panel);

                this.setPreferredSize(new Dimension(200,200));
        }

        public void setActive(boolean active)
        {
                if (active)
                {
                        theDescription01.setText(PicardResources.CheckingRequirementsDescriptionMsg01);
                        theDescription02.setText(PicardResources.CheckingRequirementsDescriptionMsg02);

                        // This call also builds the NetWare platform object; when it fails,
                        // platform keeps its old value and the later checks are skipped.
                        if(!SetupNativeCode())
                        {
                                //Installation not running on a NetWare platform (or native code copy error)
                                theTitle.setText(PicardResources.WrongPlatformPanelTitle);
                                theDescription01.setText(PicardResources.WrongPlatformDescriptionMsg01);
                                theDescription02.setText(PicardResources.WrongPlatformDescriptionMsg02);
        
                                // Next is disabled and showNextPanel is not called, so the wizard
                                // stays on this page showing the failure text.
                                getNextButton().setEnabled(false);
                        }

                        // Checking to see if the correct java vm version is running
                        else if(!isCorrectJVMRunning())
                        {
                                theTitle.setText(PicardResources.WrongJVMPanelTitle);
                                theDescription01.setText(PicardResources.WrongJVMDescriptionMsg01);
                                theDescription02.setText(PicardResources.WrongJVMDescriptionMsg02);
                                theDescription02.setText(PicardResources.CheckRequirementsMinJVMVersion);
        
                                getNextButton().setEnabled(false);
                        }

                        // The checks below are exclusive; only one of them sets the text and
                        // disables Next. The earlier platform and JVM failures stop this
                        // chain, so showNextPanel does not run after them.
                        else if (is5NodeRestriction())
                        {
                                theTitle.setText(PicardResources.FiveNodeJapaneseRestrictionPanelTitle);
                                theDescription01.setText(PicardResources.FiveNodeJapaneseRestrictionDescriptionMsg01);
                                theDescription02.setText(PicardResources.FiveNodeJapaneseRestrictionDescriptionMsg02);
                                theDescription03.setText(PicardResources.FiveNodeJapaneseRestrictionDescriptionMsg03);
                                theDescription04.setText(PicardResources.FiveNodeJapaneseRestrictionDescriptionMsg04);
                                theDescription05.setText(PicardResources.FiveNodeJapaneseRestrictionDescriptionMsg05);

                                getNextButton().setEnabled(false);
                        }
                        else if ( isPowerChutePlusInstalled() )
                        {
                                theTitle.setText(PicardResources.PowerChuteInstalledPanelTitle);
                                theDescription01.setText(PicardResources.PowerChuteInstalledDescriptionMsg01);
                                theDescription02.setText(PicardResources.PowerChuteInstalledDescriptionMsg02);

                                getNextButton().setEnabled(false);
                        }
                        else if ( !permissionsOK() ) // Checking for proper permission (i.e., administrator privileges)
                        {
                                // The same permission failure shows NotRoot texts when isNetware
                                // is true and NotAdministrator texts otherwise.
                                if ( isNetware() )
                                {
                                        theTitle.setText(PicardResources.NotRootPanelTitle);
                                        theDescription01.setText(PicardResources.NotRootDescriptionMsg01);
                                        theDescription02.setText(PicardResources.NotRootDescriptionMsg02);
                                }
                                else
                                {
                                        theTitle.setText(PicardResources.NotAdministratorPanelTitle);
                                        theDescription01.setText(PicardResources.NotAdministratorDescriptionMsg01);
                                        theDescription02.setText(PicardResources.NotAdministratorDescriptionMsg02);
                                }

                                getNextButton().setEnabled(false);
                        }
                        else if (PicardInstaller.isUpgrade())
                        {
                                // The upgrade details go into the property list before
                                // showNextPanel, so they are already stored when the following
                                // page becomes active.
                                setUpgrade();
                                showNextPanel();
                        }
                        else
                        {
                                showNextPanel();
                        }
                }
        }

        public String getName()
        {
                return "PicardCheckRequirementsPanel";
        }

        private boolean permissionsOK()
        {
                // This uses whatever PicardInstaller.platform holds; it is reached only after
                // SetupNativeCode succeeded, so it is then the PicardNetwarePlatform created
                // there.
                return PicardInstaller.platform.isRoot();
        }

        private boolean correctPlatform()
        {
                return  ( isNetware() == true );
        }

        private boolean SetupNativeCode()
        {
                // On NetWare platform only!
                PicardNative.extractNativeCode();
                boolean found = correctPlatform();
                
                if (found)
                {
                        // The Netware property is written only inside this branch, where isNetware
                        // was just true, so this call stores true.
                        getPropertyList().setBooleanProperty("Netware", isNetware());
                        PicardInstaller.platform = new PicardNetwarePlatform(getPropertyList());
                }
                
                return found;
        }

        private boolean is5NodeRestriction()
        {
                boolean restricted = false;

                if ( PicardResources.Language_code == "ja" )
                {
                        // A missing Product.Nodes property, or any value other than exactly "5",
                        // leaves restricted false.
                        String NodeLimit = System.getProperty("Product.Nodes");

                        if (NodeLimit != null && NodeLimit.equals("5") )
                        {
                                restricted = true;
                        }
                }

                return restricted;
        }

        private boolean isPowerChutePlusInstalled()
        {
                boolean result = false;
                String line = null;
                // The NetWare volume path is fixed. A missing file is caught and reported as not
                // installed, and so is any read error.
                File file = new File("SYS:\\System\\Autoexec.ncf");
                String PCBEStartLine = "LOAD PWRCHUTE";

                if (file != null)
                {
                        try
                        {
                                FileReader reader = new FileReader(file);
                                Long length = new Long(file.length());
                                // An empty file (length 0) skips the scan and returns false;
                                // otherwise one char buffer sized to the file length receives the
                                // contents.
                                if ( length.intValue() > 0 )
                                {
                                        char[] buffer = new char[length.intValue()];
                                        reader.read(buffer, 0, length.intValue());
                                        String test = new String(buffer);
                                        // The text is split on \n only. Each line is trimmed and
                                        // upper-cased before the prefix test, so "  load
                                        // pwrchute.nlm\r" matches and a trailing \r is harmless.
                                        // The loop stops at the first match.
                                        StringTokenizer st = new StringTokenizer(test, "\n");

                                        while(st.hasMoreTokens() && !result)
                                        {
                                                line = st.nextToken();
                                                // Look for a line of the autoexec.ncf file that begins with "LOAD PWRCHUTE"
                                                if ( line.trim().toUpperCase().startsWith(PCBEStartLine) )
                                                {
                                                        result = true;
                                                }
                                        }
                                }
                        }
                        catch (FileNotFoundException e) {}
                        catch (IOException e) {}
                }
                return result;
        }

        private boolean isCorrectJVMRunning()
        {
            // isUpToDate becomes true once a current part exceeds the matching required part;
            // manualMode records that the latest compared parts were equal. For example, required
            // "1.3" against current "1.4.2" gives 1=1, then 4>3, so the result is true. Required
            // "1.4" against current "1.3.1" gives 1=1, then 3<4, which breaks and returns false.
            boolean isUpToDate = false;
            boolean manualMode = false;

            String currentVersion = System.getProperty("java.version");
            String minRequiredVersion = PicardResources.CheckRequirementsMinJVMVersion;

            try
            {
                StringTokenizer currentTokens = new StringTokenizer(currentVersion, ".");
                StringTokenizer minRequiredTokens = new StringTokenizer(minRequiredVersion, ".");
                // The loop walks the required version's parts, so extra parts of the running
                // version are not compared: "1.3.1" against a required "1.3" passes after two
                // equal parts.
                while(minRequiredTokens != null && minRequiredTokens.hasMoreTokens())
                {
                    // Only the leading digits of a current part are compared, so "0_05" counts
                    // as 0; a part without leading digits throws and the equal-parts rule is dropped.
                    Integer intRequiredToken = new Integer(minRequiredTokens.nextToken());
                   
                    Integer intCurrentToken = null;
                    if (currentTokens.hasMoreTokens())
                        intCurrentToken = leadingNumber(currentTokens.nextToken());
                       
                    if (intCurrentToken == null)
                        break; // required > current 
                   
                    // A greater part does not break the loop. Later parts may still be compared,
                    // but isUpToDate stays true: for example, "1.4.0" passes against a required
                    // "1.3.5".
                    if (intCurrentToken.intValue() > intRequiredToken.intValue())
                    {
                        isUpToDate = true; // current > required
                        manualMode = false;
                    }
                    else if (intCurrentToken.intValue() < intRequiredToken.intValue())
                    {
                        manualMode = false; // required > current
                        break;
                    }
                    else
                    {
                        manualMode = true; // required = current                       
                    }                   
                }
            }
            catch (Exception e)
            {
                // A parse failure clears manualMode but keeps an isUpToDate that an earlier
                // greater part already set.
                manualMode = false;
            }
           
            // the last compared part was equal
            if (manualMode)
                isUpToDate = true;

            return isUpToDate;
    }

        /**
         * Reads only the token's leading run of digits: "21" gives 21 and "0_05" gives 0. A token
         * that starts with a non-digit leaves an empty substring, and new Integer then throws
         * NumberFormatException.
         */
        private static Integer leadingNumber(String token)
        {
                int end = 0;
                while (end < token.length() && Character.isDigit(token.charAt(end)))
                        end++;
                return new Integer(token.substring(0, end));
        }

        // Save upgrade info in the property list
        private void setUpgrade() {

                // The upgrade flag is set before the lookup, so it stays true even when the
                // previous version cannot be read.
                getPropertyList().setBooleanProperty("PCBEUpgrade", true);

                // The value stays "unknown" if finding the directory, opening the jar, or loading
                // the properties throws, because the catch below swallows every exception. If the
                // entry loads but has no ProductVersion key, getProperty returns null and null is
                // stored.
                String version = "unknown";

                // get previous picard.properties

                try {

                    // path to the existing PCBE directory
                    String magpieDir = PicardInstaller.getExistingPCBEDir();

                    // The path on disk uses the platform separator, for example <existing
                    // dir>/comp/picard.jar; the entry name inside the jar uses forward slashes, as
                    // jar entry names do.
                    String jarFilePath = magpieDir + File.separator
                        + "comp" + File.separator + "picard.jar";
                
                    JarFile jarFile = new JarFile(jarFilePath);

                    if (jarFile != null) {

                        JarEntry jarEntry = jarFile.getJarEntry("com/meldevo/m11/components/picard/I18N/picard.properties");       

                        if (jarEntry != null) {

                                InputStream   stream = jarFile.getInputStream(jarEntry);
                                Properties    props  = new Properties();

                                props.load(stream);

                                // Get previous product version
                                version = props.getProperty("ProductVersion");
                        } 
                    }
                }
                catch (Exception e) {} 

                // Save previous product version
                getPropertyList().setProperty("PCBE_PreviousVersion", version);
        }
}
