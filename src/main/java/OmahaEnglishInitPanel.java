/*
 * Runs as the first wizard step: it rejects unsupported operating systems and a Japanese user
 * language, switches to silent mode when a configuration file is present, then advances to the
 * next panel. When entered just after the check panel has redirected here, it jumps to
 * LicensePanel instead.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

public class OmahaEnglishInitPanel extends WizardPanel implements JExpressConstants {

    private static final long serialVersionUID = 7552347164079545295L;

    public OmahaEnglishInitPanel(PropertyList props) {
        super(props);
    }

    public synchronized void
    enter() {
        // Matches the "lastPanel" name OmahaCheckRequirementsPanel stores before redirecting here,
        // so the return path skips these checks.
        final String EXPECTED_PANEL = "OmahaCheckRequirementsPanel";
        String lastPanel = getPropertyList().getProperty("lastPanel", "");
        // store current panel name
        getPropertyList().setProperty("lastPanel", "OmahaInitPanel");

        if (EXPECTED_PANEL.compareTo(lastPanel) == 0) {
            // skip to the "LicensePanel"
            showPanel("LicensePanel");
            return;
        }

        // Anything other than Solaris, Linux, Windows or Mac OS X, and Windows 95/98, is refused
        // with code 5.
        if ( (!isSolaris()) && (!isLinux()) && (!isWindows()) && (!isMacOsX()) )
        {
            UiPopups.noteError( OmahaResources.ErrorTitle, OmahaResources.PlatformNotSupportedMsg, OmahaResources.OK );
            OmahaResources.logFatalError( OmahaResources.PlatformNotSupportedMsg, 5 );
            abort();
        } else if ( isWindows95() || isWindows98() ) {
            UiPopups.noteError( OmahaResources.ErrorTitle, OmahaResources.PlatformNotSupportedMsg, OmahaResources.OK );
            OmahaResources.logFatalError( OmahaResources.PlatformNotSupportedMsg, 5 );
            abort();
        }

        // Japanese user language is refused with code 14.
        if (System.getProperty("user.language").compareToIgnoreCase("ja") == 0) {
            UiPopups.noteError( OmahaResources.ErrorTitle, OmahaResources.JapaneseNotSupportedMsg, OmahaResources.OK );
            OmahaResources.logFatalError( OmahaResources.JapaneseNotSupportedMsg,
                    14);
            abort();
        }

        // If a configuration file can be read, we are going to try a silent
        // installation
        if ( OmahaInstallUtilities.isSilentInstall(getPropertyList()) ) {
             // Silent mode is turned on before the configuration file is read; a failed read
             // aborts.
             OmahaResources.setSilentInstall( true );
             if ( ! OmahaResources.readSilentInstallConfigFile(getPropertyList()) ) {
                 // Something wrong with silent install configuration file
                 abort();
             }
        }

        showNextPanel();
    }

    public boolean
    isNextButtonEnabled() {
        return false;
    }

    public boolean
    isPreviousButtonEnabled() {
        return false;
    }

    public String
    getName() {
        // Matches the target of showPanel() in OmahaCheckRequirementsPanel and the "lastPanel"
        // value stored in enter().
        return "OmahaInitPanel";
    }
}
