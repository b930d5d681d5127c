package com.valbeza.JExpress.Installer;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.util.List;

/**
 * Passed through after the files of one install type are in: when another selected install type
 * follows installType in selectedInstallTypes, it becomes installType and the wizard returns to
 * the files panel; else it goes on.
 */
public class InstallNextTypePanel extends WizardPanel
{
    public InstallNextTypePanel(PropertyList pl)
    {
        super(pl);
    }

    public void enter()
    {
        String next = getNext("selectedInstallTypes", "installType");
        if (next != null) {
            // installType must be set before the files panel is shown, as it installs that type.
            getPropertyList().setProperty("installType", next);
            showPanel(getFilesPanelName());
        } else {
            showNextPanel();
        }
    }

    protected String getFilesPanelName()
    {
        return "InstallFilesPanel";
    }

    /**
     * The entry of the list property after the current one, or null at the end.
     */
    protected String getNext(String listName, String currentName)
    {
        List list = StringConversions.toList(getPropertyList().getProperty(listName, ""));
        int i = list.indexOf(getPropertyList().getProperty(currentName, ""));
        // Example: list A,B,C with current B gives C. Current C, or a value not in the list, gives
        // null. With duplicates, the first match counts.
        return (i >= 0 && i + 1 < list.size()) ? (String)list.get(i + 1) : null;
    }

    public String getName()
    {
        return "InstallNextTypePanel";
    }
}
