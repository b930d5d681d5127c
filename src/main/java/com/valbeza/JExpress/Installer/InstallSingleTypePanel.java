package com.valbeza.JExpress.Installer;

import com.valbeza.io.FileGroup;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * Lets the user pick one of the package's install types (its file groups, "fileGroupsTypes");
 * the choice becomes installType and the one entry of selectedInstallTypes.
 */
public class InstallSingleTypePanel extends WizardPanel implements InstallPropertyNames
{
    /**
     * Buttons in file-group order. isOk collects their labels, which are the group names.
     */
    protected List buttons = new Vector();

    public InstallSingleTypePanel(PropertyList pl)
    {
        super(pl);
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(20, 20, 20, 20));
        add(new JLabel(Installer.getInstaller().getLocalizedString("SelectInstallType")), BorderLayout.NORTH);
        JPanel list = new JPanel(new java.awt.GridLayout(0, 1));
        // multipleChoice and createButton run here in the constructor, so subclass overrides run
        // before the subclass's own fields are set.
        ButtonGroup group = multipleChoice() ? null : new ButtonGroup();
        Iterator groups = getFileGroups().iterator();
        while (groups.hasNext()) {
            FileGroup fg = (FileGroup)groups.next();
            JToggleButton b = createButton(fg.getName());
            b.setToolTipText(fg.getDescription());
            if (group != null) {
                group.add(b);
            }
            // Preselects the first button, so the panel starts with one type chosen.
            if (buttons.isEmpty()) {
                b.setSelected(true);
            }
            buttons.add(b);
            list.add(b);
        }
        add(list, BorderLayout.CENTER);
    }

    protected boolean multipleChoice()
    {
        return false;
    }

    protected JToggleButton createButton(String name)
    {
        return new JRadioButton(name);
    }

    protected List getFileGroups()
    {
        // Parses fileGroupsTypes anew on each call.
        FileGroupsListEditor fileGroups = new FileGroupsListEditor(new ListEditor());
        fileGroups.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
        return fileGroups.getItems();
    }

    public boolean isOk()
    {
        List selected = new Vector();
        Iterator i = buttons.iterator();
        while (i.hasNext()) {
            JToggleButton b = (JToggleButton)i.next();
            if (b.isSelected()) {
                selected.add(b.getText());
            }
        }
        // Nothing checked, which check boxes allow, keeps the wizard on this panel.
        if (selected.isEmpty()) {
            note(Installer.getInstaller().getLocalizedString("SelectInstallType"));
            return false;
        }
        // The first selected type in button order becomes installType. InstallNextTypePanel walks
        // selectedInstallTypes onward from it.
        getPropertyList().setProperty("installType", (String)selected.get(0));
        getPropertyList().setProperty("selectedInstallTypes", StringConversions.fromList(selected));
        return true;
    }

    public String getName()
    {
        return "InstallSingleTypePanel";
    }
}
