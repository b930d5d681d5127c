/*
 * Shows a dialog in which the user moves items between an "Available" list and a "Selected" list,
 * with optional name and description fields. The constructor copies the selected vector and builds
 * the available vector as the input minus those items, so the caller's vectors are left unchanged.
 * The Add and Delete buttons and double-clicks move the selected rows between the two working
 * vectors and refresh both lists, and an empty selection on a button shows a note instead. After
 * OK, Cancel or closing the window, the caller reads isOk, getSubList, getName and getDescription.
 */
package com.valbeza.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SubListDialog extends JDialog implements Runnable {
    private static final int PreferredHeight = 200;
    private static final int PreferredWidth = 500;

    /**
     * False until OK is pressed; Cancel sets it false, and closing the window leaves it unchanged.
     */
    boolean ok;
    /**
     * Working vectors behind the two JLists; each move edits them and then redisplays both through
     * updateLists.
     */
    Vector availableListArray;
    Vector subListArray;
    JTextField name, description;
    JList availableList;
    JList subList;
    JButton addButton, removeButton, okButton, cancelButton;
    /**
     * Set by a button handler just before this object is queued, so run() shows that text.
     */
    String noteText;
    

    /* Constructors ***********************************************************/

    public SubListDialog (Container parent, String hotlistName, Vector availableListArray, Vector subListArray) {
        // The second argument becomes the bold title; no name or description rows are shown.
        this(parent, hotlistName, null, null, availableListArray, subListArray);
    }

    public SubListDialog (Container parent, String titleText, String description, Vector availableListArray, Vector subListArray) {
        // No title; titleText fills the Name field and description fills the Description field.
        this(parent, null, titleText , description, availableListArray, subListArray);
    }

    public SubListDialog (Container parent, String title, String nameString, String descriptionString, Vector availableArray, Vector subArray) {
        // Opens as a modal dialog under a frame obtained from parent. Both vectors must be
        // non-null. A null title, name or description hides that row, but a hidden field is still
        // created so getName and getDescription can read it.
        super(UiLayoutUtilities.forceJFrameParent(parent), true);
        // A copy, so moves never change the caller's vector.
        this.subListArray = (Vector) subArray.clone();
        // Keeps the items of availableArray that are not equal to any selected item, in their
        // original order.
        this.availableListArray = subtractSublist(availableArray, subArray);
        JPanel p;
        GridBagControl g;
        GridBagConstraints descriptionC, labelC, varC, helpC;
        Container c;
        JLabel l;
        JScrollPane s;
        SubListDialogWindow scW;
        selectedMouseListener sML;
        availableMouseListener aML;

        c = getContentPane();
        p = new JPanel();
        p.setBorder(new EmptyBorder(12,12,12,12));
        g = new GridBagControl(p);

        labelC = GridBagControl.getDefaultConstraints();
        labelC.anchor = GridBagConstraints.EAST;

        descriptionC = GridBagControl.getDefaultConstraints();
        descriptionC.anchor = GridBagConstraints.NORTHEAST;

        varC = GridBagControl.getDefaultConstraints();
        varC.weightx = 1;
        varC.fill = GridBagConstraints.HORIZONTAL;

        helpC = GridBagControl.getDefaultConstraints();
        // The lists span several grid rows and take the spare width and height.
        helpC.gridheight = 5;
        helpC.weightx = 1;
        helpC.weighty = 1;
        helpC.fill = GridBagConstraints.BOTH;

        if (title != null) {
            l = new JLabel(title);
            l.setFont(Fonts.Bold);
            g.addBlankRow();
            g.addCentered(l);
            g.addBlankRow();
        }
        
        if (nameString == null) {
            name = new JTextField();
        } else {
            g.add(labelC, new JLabel("Name: "));
            name = new JTextField(nameString);
            g.endRow(varC, name);
        }
        if (descriptionString == null) {
            description = new JTextField();
        } else {
            g.add(labelC, new JLabel("Description: "));
            description = new JTextField(descriptionString);
            g.endRow(varC, description);
        }
        
        g.add(descriptionC, new JLabel("Available: "));
        // Built from an array snapshot, so later changes to the vector show only after
        // updateLists.
        availableList = new JList(availableListArray.toArray());
        s = new JScrollPane();
        s.setPreferredSize(new Dimension(PreferredWidth,PreferredHeight));
        s.getViewport().add(availableList);
        g.endRow(helpC,s);

        g.addBlankCell();
        g.endRow(createActionButtonPanel());

        g.add(descriptionC, new JLabel("Selected: "));
        subList = new JList(subListArray.toArray());
        s = new JScrollPane();
        s.setPreferredSize(new Dimension(PreferredWidth,PreferredHeight));
        s.getViewport().add(subList);
        g.endRow(helpC, s);
        
        g.addCentered(createExitButtonPanel());
        
        c.add(p);
        pack();
        UiLayoutUtilities.centerComponent(this);
        
        scW = new SubListDialogWindow();
        addWindowListener(scW);

        SubListDialogAction sLDa = new SubListDialogAction();
        addButton.addActionListener(sLDa);
        removeButton.addActionListener(sLDa);
        okButton.addActionListener(sLDa);
        cancelButton.addActionListener(sLDa);

        sML = new selectedMouseListener();
        subList.addMouseListener(sML);
        aML = new availableMouseListener();
        availableList.addMouseListener(aML);
    }


    /* Panels *****************************************************************/

    JPanel createActionButtonPanel () {
        // Assigns addButton and removeButton, which the constructor wires up after the layout is
        // built, so this must run before that wiring.
        ButtonsIcons bi = new ButtonsIcons();
        JPanel p;
        GridBagControl g;
        
        p = new JPanel();
        g = new GridBagControl(p);
        
        g.addHorizontalSpace();
        
        addButton = bi.getIconTextButton("Add", "add-valbeza.png");
        addButton.setToolTipText("Move an available item to the selected list.");
        g.add(addButton);

        g.addHorizontalSpace();

        removeButton = bi.getIconTextButton("Delete", "del-valbeza.png");
        removeButton.setToolTipText("Move a selected item back to the available list.");
        g.add(removeButton);

        g.addHorizontalSpace();

        return p;
    }

    /**
     * Assigns okButton and cancelButton from the same helper that built the panel; the constructor
     * needs both set before it adds listeners.
     */
    JPanel createExitButtonPanel () {
        JPanel p;
        ButtonsIcons bi;

        bi = new ButtonsIcons();
        p = bi.getOkCancelPanel("OK", null, "Cancel", null);
        okButton = bi.getOkButton();
        cancelButton = bi.getCancelButton();
        return p;
    }

    /**
     * Overrides Component.getName to return the Name field's text.
     */
    public String getName () { return name.getText(); }
    public String getDescription () { return description.getText(); }

    /**
     * Reads the displayed model rather than subListArray, so the new vector matches what the
     * Selected list shows, in the same order.
     */
    public Vector getSubList () {
        Vector sL = new Vector();
        
        for (int i = 0; i < subList.getModel().getSize(); i++) {
            sL.add(subList.getModel().getElementAt(i));
        }
        return sL;
    }

    public boolean isOk () { return ok; }


    /* Selection **************************************************************/

    Vector subtractSublist (Vector parentList, Vector subList) {
        // Membership uses equals, so every copy of an item found in subList is dropped.
        Vector p;
        
        p = new Vector();
        for (Object o : parentList) {
            if (!subList.contains(o)) { p.add(o); }
        }
        return p;
    }
    
    /**
     * Returns whether anything was selected. Indices run from last to first so each removal leaves
     * the lower indices valid; selecting rows 1 and 3 appends row 3's item and then row 1's. This
     * relies on the JList showing listA in the same order, which updateLists keeps true after each
     * move.
     */
    boolean moveSelection (JList selectedKeyList, Vector listA, Vector listB) {
        Object item;
        int i;

        int [] index = selectedKeyList.getSelectedIndices();

        // Reverse the order as we are modifying the list
        if (index != null) {
            for (i = index.length - 1; i >= 0; i--) {
                // Move item from one array to the other
                item = listA.get(index[i]);
                listA.remove(item);
                listB.add(item);
            }
        }
        return index != null && index.length > 0;
    }
    
    /**
     * Runs after every successful move, so each JList shows its vector again.
     */
    void updateLists() {
        UiLayoutUtilities.update(availableList, availableListArray);
        UiLayoutUtilities.update(subList, subListArray);
    }


    /* Events *****************************************************************/

    // This is required to handle the user clicking the System Menu Close.
    void SubListDialog_WindowClosing (WindowEvent event) {
        exit();
    }

    /**
     * Returns true only when an item moved; the button handler shows a note when it returns false.
     */
    boolean select() {
        boolean changed = false;
        if (moveSelection(availableList, availableListArray, subListArray)) {
            updateLists();
            changed = true;
        }
        return changed;
    }

    boolean deselect() {
        boolean changed = false;
        if (moveSelection(subList, subListArray, availableListArray)) {
            updateLists();
            changed = true;
        }
        return changed;
    }

    // The user wants to move one or more of the available items to the
    // selected list.
    void addButton_Clicked (ActionEvent e) {
        // With nothing selected, the note is shown later on the event thread through run().
        if (!select()) {
            noteText = "Click an available item, then click Select";
            SwingUtilities.invokeLater(this);
        }
    }

    // The user wants to move one or more of the selected items back to
    // the avaiable list.
    void removeButton_Clicked (ActionEvent e) {
        if (!deselect()) {
            noteText = "Click a selected item, then click Remove";
            SwingUtilities.invokeLater(this);
        }
    }

    void okButton_Clicked (ActionEvent e) {
        ok = true;
        exit();
    }

    void cancelButton_Clicked (ActionEvent e) {
        ok = false;
        exit();
    }

    /**
     * Runs through invokeLater with the text set by the last button handler.
     */
    public void run () {
        UiPopups.note(noteText);
    }

    /**
     * Hiding a modal dialog ends any blocking show call, so the caller can then read the results.
     */
    void exit () {
        hide();
        dispose();
    }
    

    /* Listener Classes *******************************************************/

    // Support transfer on double-click
    class availableMouseListener extends MouseAdapter {
        /**
         * The first click has already selected the row, so the double-click moves it; nothing is
         * shown when no item moves.
         */
        public void mouseClicked (MouseEvent e) {
            if( e.getClickCount() == 2)
                select();
        }
    }

    // Support transfer on double-click
    class selectedMouseListener extends MouseAdapter {
        /**
         * Same as the available list, but moves the row back.
         */
        public void mouseClicked (MouseEvent e) {
            if( e.getClickCount() == 2)
                deselect();
        }
    }

    /**
     * Dispatches by the identity of the source button, so one instance serves all four buttons.
     */
    class SubListDialogAction implements ActionListener {
        public void  actionPerformed (ActionEvent e) {
            Object o = e.getSource();

            if (o == addButton)
                addButton_Clicked(e);
            else if (o == removeButton)
                removeButton_Clicked(e);
            else if (o == okButton)
                okButton_Clicked(e);
            else if (o == cancelButton)
                cancelButton_Clicked(e);
        }
    }

    class SubListDialogWindow extends WindowAdapter {
        /**
         * Closing the window only calls exit, without changing ok.
         */
        public void windowClosing (WindowEvent event) {
            Object source = event.getSource();
            if (source instanceof SubListDialog)
                SubListDialog_WindowClosing(event);
        }
    }
}
