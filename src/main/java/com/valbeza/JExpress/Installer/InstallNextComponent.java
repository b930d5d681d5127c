package com.valbeza.JExpress.Installer;

import com.valbeza.util.PropertyList;

/**
 * Passed through after one component is installed: the next selected component (after
 * installType in selectedInstallTypes) becomes installType and the wizard returns to the
 * directory panel for it; else it goes on.
 */
public class InstallNextComponent extends InstallNextTypePanel
{
    public InstallNextComponent(PropertyList pl)
    {
        super(pl);
    }

    /**
     * Returns to DirectoryPanel instead of InstallFilesPanel, so each component gets its own
     * directory.
     */
    protected String getFilesPanelName()
    {
        return "DirectoryPanel";
    }

    public String getName()
    {
        return "InstallNextComponent";
    }
}
