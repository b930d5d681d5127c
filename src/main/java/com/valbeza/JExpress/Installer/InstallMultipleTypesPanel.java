package com.valbeza.JExpress.Installer;

import com.valbeza.util.PropertyList;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

/**
 * Lets the user pick several install types; they are installed one after another, starting with
 * the first (installType), the next ones by InstallNextTypePanel.
 */
public class InstallMultipleTypesPanel extends InstallSingleTypePanel
{
    public InstallMultipleTypesPanel(PropertyList pl)
    {
        super(pl);
    }

    /**
     * Read by the superclass constructor. Returning true leaves the buttons out of a ButtonGroup,
     * so any number can be checked.
     */
    protected boolean multipleChoice()
    {
        return true;
    }

    /**
     * Called from the superclass constructor, before this class's fields are initialised, so it
     * must not use them.
     */
    protected JToggleButton createButton(String name)
    {
        return new JCheckBox(name);
    }

    public String getName()
    {
        return "InstallMultipleTypesPanel";
    }
}
