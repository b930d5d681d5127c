/*
 * A pass-through wizard step. The constructor records this step as lastPanel and loads log4j
 * settings from log4j.xml in the start directory. Entering the step disables the panel named
 * WelcomePanel and moves straight on.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.io.File;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures log4j and skips past the welcome panel.
 */
public class InitWelcomePanel extends WizardPanel implements JExpressConstants
{
    private static final long serialVersionUID = -6951948060184304904L;

    public InitWelcomePanel(PropertyList props)
    {
        super(props);
        OmahaInstallLogger.debug("InitWelcomePanel ctor");
        // The recorded name is whatever getName returns, which is JvmConfigurationPanel rather
        // than the class name.
        getPropertyList().setProperty("lastPanel", getName());
        setupLog4J();
    }

    public synchronized void enter ()
    {
        setEnabledNamedPanel("WelcomePanel", false);
        showNextPanel();
    }

    public boolean isNextButtonEnabled()
    {
        return false;
    }
    
    public boolean isPreviousButtonEnabled()
    {
        return false;
    }
    
    public String getName()
    {
        return "JvmConfigurationPanel";
    }

    private void setupLog4J()
    {
        String startDir = getPropertyList().getProperty("startDirectory");
        // For example, a start directory of /opt/app gives /opt/app/log4j.xml on a system whose
        // separator is a slash.
        String xmlConfig = startDir + File.separator + "log4j.xml";

        File configFile = new File(xmlConfig);
        // If the file is missing or unreadable, log4j is not configured here and only a debug line
        // is logged.
        if (configFile.canRead())
        {
            OmahaInstallLogger.debug("Configuring Log4j form " + xmlConfig);
            DOMConfigurator.configure(configFile.getAbsolutePath());
        }
        else
        {
            OmahaInstallLogger.debug("Failed to cofigure log4j from " + xmlConfig);
        }
    }
}
