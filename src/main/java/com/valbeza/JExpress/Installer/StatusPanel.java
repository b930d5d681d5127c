/*
 * Progress panel whose label setters all feed the progress bar label. The one-string form passes
 * its text, the three-string form passes only the third string, and the two-string form changes
 * nothing. Localized strings come from CustomInstaller.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.ProgressPanel;
import com.valbeza.util.PropertyList;

public class StatusPanel extends ProgressPanel
{

    public StatusPanel(PropertyList list)
    {
        super(list);
    }

    /**
     * The log argument is not kept.
     */
    public StatusPanel(PropertyList list, Log log)
    {
        this(list);
    }

    public void setLabels(String s)
    {
        updateProgressBarLabel(s);
    }

    public void setLabels(String s1, String s2)
    {
    }

    public void setLabels(String s1, String s2, String s3)
    {
        updateProgressBarLabel(s3);
    }

    protected String getLocalizedString(String key)
    {
        return CustomInstaller.getLocalizedString(key);
    }

    protected String getLocalizedString(String key, String value)
    {
        return CustomInstaller.getLocalizedString(key, value);
    }

}
