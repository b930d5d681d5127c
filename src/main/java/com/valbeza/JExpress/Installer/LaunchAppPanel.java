/*
 * Final wizard panel that starts the installed application and then moves on. enter runs a
 * ConfigSwinger: swingBefore reads startAppName into the summary's start message, and
 * workInBackground calls CustomInstaller.launchApp. swingAfter then either shows the next panel or
 * reports the failure in the notice label and enables Next. Cancel, Previous and Next all report
 * disabled while the launch is pending.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.awt.Container;

import javax.swing.JPanel;

public class LaunchAppPanel extends FinalPanel implements InstallPropertyNames, JExpressConstants
{
    static Log log = new Log("launchapp");
    Summary summary;

    public LaunchAppPanel(PropertyList list)
    {
        super(list);
    }

    public void enter()
    {
        Container parent = getParent();
        ConfigSwinger swinger = new ConfigSwinger(parent);
		swinger.execute();
	}

    public String getName()
    {
        return "LaunchMenuPanel";
    }

    public boolean isCancelButtonEnabled()
    {
        return false;
    }

    public boolean isPreviousButtonEnabled()
    {
        return false;
    }

    public boolean isNextButtonEnabled()
    {
        return false;
    }

    /**
     * Builds the summary that swingBefore later updates. This must run before enter, or summary is
     * still null when swingBefore uses it.
     */
    public JPanel createDonePanel()
    {
        summary = new Summary();
        summary.setProperties(getPropertyList());
        summary.setNoticesLabel(noticeLabel);
        summary.setDoneMessage(getLocalizedString("InstallationComplete"));
        summary.setStartMessage(getLocalizedString("ReadyToStart", ""));
        return summary.getPanel();
    }

    private class ConfigSwinger extends Swinger
    {
        /**
         * Starts true and is overwritten by the launch result. swingAfter reads it to choose
         * between moving on and reporting the failure.
         */
        boolean ok = true;
        Container parent;
        String launchMenu;

        public ConfigSwinger(Container parent)
        {
            this.parent = parent;
        }

        public void swingBefore()
        {
            PropertyList list = getPropertyList();
            launchMenu = list.getProperty("startAppName", "");
            summary.setStartMessage(getLocalizedString("ReadyToStart", launchMenu));
        }

        public void workInBackground()
        {
			ok = CustomInstaller.launchApp(launchMenu, parent);
            if (ok) {
                // After a successful launch on Windows or Mac, waits three seconds before
                // swingAfter moves on. Other systems continue at once.
                if (OS.isWindows() || OS.isMac()) {
                    ThreadManager.sleepSeconds(3);
                }
            }
		}

        public void swingAfter()
        {
            if (ok) {
				showNextPanel();
            } else {
				log.write("unable to launch: " + launchMenu);
				noticeLabel.setText(getLocalizedString("Unable to launch ", launchMenu));
				setNextButtonEnabled(true);
            }
        }
    }
}
