/*
 * A panel that shows a list of items with Add, Edit, View and Delete buttons, meant to be
 * subclassed for item-specific behavior. Button clicks and double-clicks on the list only set a
 * pending flag and start a new thread on this object; run reads and clears all the flags under the
 * object's lock and dispatches to the add, edit, view and delete hooks. Adding and deleting use
 * small Swinger subclasses whose workInBackground gathers or removes items and whose swingAfter
 * refreshes the list and calls postListUpdate. The items vector is the backing data, and the JList
 * is rebuilt from it after each change.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.util.StringConversions;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This editing component is designed to make it easy for a
 * user to manage tokens of information. If you create a subclass
 * of this class you can add button functionality for handling
 * the specifics of your data.
 *
 */
public class ListEditor extends JPanel implements Runnable {

    /**
     * Backing data for the list; setItems and getItems copy it, while addNewItems and
     * DeleteSwinger change it in place and fromString replaces it.
     */
    Vector items;
    JList list;

    boolean editingItemsEnabled;
    boolean viewingItemsEnabled;

    JButton addButton, editButton, deleteButton, viewButton;

    JLabel editorTitleLabel;

    /**
     * Set by the click handlers and consumed by run; because they are booleans, several clicks
     * before run reads a flag count as one.
     */
    boolean addPending, editPending, deletePending, viewPending;

    private String editorTitle = "";
    private final static Log log = new Log("listeditor.log");

    // use text on buttons to make buttons self-documenting so
    // users don't have to guess at the icons' meaning
    private static boolean useTextOnButtons = true;


    //--------------------------------------------------------------
    public ListEditor() {

        // Chooses labeled or icon-only buttons from the static flag as it stands at construction
        // time.
        ButtonsIcons buttonsAndIcons = new ButtonsIcons();

        items = new Vector();
        // The list starts empty and is filled later through setItems, fromString or addNewItems.
        list = new JList(items.toArray());
        editingItemsEnabled = false;
        viewingItemsEnabled = false;
        addPending = false;
        editPending = false;
        deletePending = false;
        viewPending = false;

        if (useTextOnButtons) {
            addButton = buttonsAndIcons.getIconTextButton("Add", "add-valbeza.png");
            editButton = buttonsAndIcons.getIconTextButton("Edit", "edit-valbeza.png");
            deleteButton = buttonsAndIcons.getIconTextButton("Delete", "del-valbeza.png");
            viewButton = buttonsAndIcons.getIconTextButton("View", "browse-valbeza.png");
        } else {
            addButton = buttonsAndIcons.getIconButton("Add", "add-valbeza.png");
            editButton = buttonsAndIcons.getIconButton("Edit", "edit-valbeza.png");
            deleteButton = buttonsAndIcons.getIconButton("Delete", "del-valbeza.png");
            viewButton = buttonsAndIcons.getIconButton("View", "browse-valbeza.png");
        }

        GridBagControl layout = new GridBagControl(this);

        editorTitleLabel = new JLabel(editorTitle);
        layout.addCentered(editorTitleLabel);

        JScrollPane listScrollPane = new JScrollPane();
        // The minimum size is half the preferred 375 by 200, so the list can shrink before the
        // layout squeezes it further.
        listScrollPane.setMinimumSize(new Dimension(187, 100));
        listScrollPane.getViewport().add(list);

        // next row
        listScrollPane.setPreferredSize(new Dimension(375, 200));
        layout.endRow(listScrollPane);

        // The shared constraints are set to one-row cells that fill horizontally before the
        // buttons are laid out, so each button stretches across its cell.
        GridBagConstraints con = layout.getConstraints();
        con.gridheight = 1;
        con.fill = GridBagConstraints.HORIZONTAL;

        JPanel buttonPanel = new JPanel();
        GridBagControl layout2 = new GridBagControl(buttonPanel);

        addButton.setToolTipText("Add item");
        layout2.add(con, addButton);
        editButton.setToolTipText("Edit selected item");
        layout2.add(con, editButton);
        viewButton.setToolTipText("View details about all items");
        layout2.add(con, viewButton);
        deleteButton.setToolTipText("Delete selected item");
        layout2.endRow(con, deleteButton);

        // Goes through the overridable method, so a subclass can return true to keep Edit visible;
        // such an override runs before the subclass's own field initializers. The base version
        // returns the false assigned above.
        editingItemsEnabled = isEditingItemsEnabled();
        if (!editingItemsEnabled) {
            editButton.setVisible(false);
        }

        viewingItemsEnabled = isViewingItemsEnabled();
        if (!viewingItemsEnabled) {
            viewButton.setVisible(false);
        }

        layout.addCentered(buttonPanel);

        // One listener serves all four buttons and routes by the event source.
        Action action = new Action();
        addButton.addActionListener(action);
        editButton.addActionListener(action);
        deleteButton.addActionListener(action);
        viewButton.addActionListener(action);

        listMouseListener mouseListener = new listMouseListener();
        list.addMouseListener(mouseListener);
    }

    //--------------------------------------------------------------
    public static void setUseTextOnButtons(boolean value) {
        // Only editors constructed after this call are affected.
        useTextOnButtons = value;
    }

    //--------------------------------------------------------------
    public synchronized void setItems(Vector vector) {
        // The shallow clone keeps later changes to the caller's vector out of the editor, though
        // the elements themselves are shared.
        items = (Vector) vector.clone();
        UiLayoutUtilities.update(list, items);
    }

    //--------------------------------------------------------------
    public synchronized Vector getItems() {
        Vector copyOfItems;
        if (items != null) {
            // The caller gets a copy, so changing it leaves the editor alone; a null items gives
            // an empty vector instead.
            copyOfItems = (Vector) items.clone();
        } else {
            copyOfItems = new Vector();
        }
        return copyOfItems;
    }

    //--------------------------------------------------------------
    public JList getList() {
        return list;
    }

    //--------------------------------------------------------------
    public JButton getAddButton() {
        return addButton;
    }

    //--------------------------------------------------------------
    public JButton getEditButton() {
        return editButton;
    }

    //--------------------------------------------------------------
    public JButton getDeleteButton() {
        return deleteButton;
    }

    //--------------------------------------------------------------
    public JButton getViewButton() {
        return viewButton;
    }

    //--------------------------------------------------------------
    protected synchronized void addItems() {
        // By default this asks the user for one value; an override can add items another way and
        // pass them to addNewItems.
        AddSwinger addSwinger = new AddSwinger();
        addSwinger.execute();
    }

    //--------------------------------------------------------------
    protected synchronized void editItem(int index) {
    }

    //--------------------------------------------------------------
    protected synchronized void viewItems(int[] indices) {
    }

    //--------------------------------------------------------------
    protected synchronized boolean isItemDeletable(Object o) {
        // Lets a subclass veto deletion item by item; a refused item stays, while the other
        // selected items are still removed.
        return true;
    }

    //--------------------------------------------------------------
    protected synchronized void deleteItems(int[] indices) {
        DeleteSwinger deleteSwinger = new DeleteSwinger(indices);
        deleteSwinger.execute();
    }

    //--------------------------------------------------------------
    public synchronized boolean isEditingItemsEnabled() {
        return editingItemsEnabled;
    }

    //--------------------------------------------------------------
    public synchronized void setEditingItemsEnabled(boolean value) {
        // The button's visibility is touched only when the value really changes.
        if (editingItemsEnabled != value) {
            editingItemsEnabled = value;
            editButton.setVisible(isEditingItemsEnabled());
        }
    }

    //--------------------------------------------------------------
    public synchronized boolean isViewingItemsEnabled() {
        return viewingItemsEnabled;
    }

    //--------------------------------------------------------------
    public synchronized void setViewingItemsEnabled(boolean value) {
        if (viewingItemsEnabled != value) {
            viewingItemsEnabled = value;
            viewButton.setVisible(isViewingItemsEnabled());
        }
    }

    //--------------------------------------------------------------
    @Override
    public String toString() {
        // Converts a copy, so the conversion never reads the live vector.
        return StringConversions.fromVector(getItems());
    }

    //--------------------------------------------------------------
    public void fromString(String s) {
        // Replaces items with the converted vector directly, without the copy that setItems makes.
        items = StringConversions.toVector(s);
        UiLayoutUtilities.update(list, items);
    }

    //--------------------------------------------------------------
    public void setEditorTitle(String title) {
        editorTitle = title;
        UiLayoutUtilities.update(editorTitleLabel, editorTitle);
    }

    //--------------------------------------------------------------
    protected void addNewItems(List newItems) {
        // A null list, which AddSwinger passes when the input dialog is cancelled, changes nothing
        // and skips postListUpdate.
        if (newItems != null) {
            int size = newItems.size();
            for (int i = 0; i < size; i++) {
                Object o = newItems.get(i);
                items.add(o);
            }
            // Rebuilds the list model from the whole vector, so new items appear at the end.
            list.setListData(items);
            log.write("finished adding items");
            postListUpdate();
        }
    }

    //--------------------------------------------------------------
    void edit() {
        // Shared by the Edit button and a double-click on the list.
        editPending = true;
        new Thread(this).start();
    }

    //--------------------------------------------------------------
    void addButtonClicked(ActionEvent e) {
        addPending = true;
        new Thread(this).start();
    }

    //--------------------------------------------------------------
    void editButtonClicked(ActionEvent e) {
        edit();
    }

    //--------------------------------------------------------------
    void viewButtonClicked(ActionEvent e) {
        viewPending = true;
        log.write("view pending");
        new Thread(this).start();
    }

    //--------------------------------------------------------------
    void deleteButtonClicked(ActionEvent e) {
        deletePending = true;
        new Thread(this).start();
    }

    //--------------------------------------------------------------
    public void run() {

        boolean doAdd, doEdit, doView, doDelete;
        // The flags are read and cleared together under the lock, so a pending action is picked up
        // by one thread only, even when several threads were started.
        synchronized (this) {
            doAdd = addPending;
            addPending = false;
            doEdit = editPending;
            editPending = false;
            doView = viewPending;
            viewPending = false;
            doDelete = deletePending;
            deletePending = false;
        }

        if (doAdd) {
            log.write("adding");
            addItems();
        }

        if (doEdit) {
            log.write("editing");
            // Edit works on a single selection; getSelectedIndex returns -1 when nothing is
            // selected, which leads to the notice. editItem is an empty hook that subclasses fill
            // in.
            int selectIndex = list.getSelectedIndex();
            if (selectIndex >= 0) {
                editItem(selectIndex);
            } else {
                new UserNotices().note("You must select an item before you edit it");
            }
        }

        if (doView) {
            log.write("viewing");
            int[] selectIndices = list.getSelectedIndices();
            if (selectIndices != null) {
                // Passes every selected index to viewItems, an empty hook that subclasses
                // override.
                viewItems(selectIndices);
            } else {
                new UserNotices().note("You must select an item before you view it");
            }
        }

        if (doDelete) {
            log.write("deleting");
            int[] selectIndices = list.getSelectedIndices();
            // Deleting needs at least one selected index; an empty selection gets a notice
            // instead.
            if (selectIndices != null && selectIndices.length > 0) {
                deleteItems(selectIndices);
            } else {
                new UserNotices().note("You must select an item before you delete it");
            }
        }

    }

    //--------------------------------------------------------------
    public void showDialog() {
        showDialog(null);
    }

    //--------------------------------------------------------------
    public void showDialog(String title) {
        // A modal dialog owned by a new hidden frame; show blocks the calling thread until the
        // dialog closes, and a null title leaves it untitled.
        JDialog dialog = new JDialog(new JFrame(), true);
        if (title != null) {
            dialog.setTitle(title);
        }
        GridBagControl layout = new GridBagControl(dialog.getContentPane());
        layout.addVerticalSpace(); // before
        layout.add(this);
        layout.addVerticalSpace(); // after
        layout.endRow();
        // pack sizes the dialog to this panel's preferred size: title, the 375 by 200 list and the
        // buttons.
        dialog.pack();
        dialog.show();
    }

    //--------------------------------------------------------------
    protected void postListUpdate() {
        // Hook that runs after each add or delete has refreshed the list; the base version only
        // logs.
        log.write("after list update");
    }

    //--------------------------------------------------------------
    private class Action implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // Sources are compared by identity with the four buttons, and any other source is
            // ignored.
            if (source == addButton) {
                addButtonClicked(e);
            } else if (source == editButton) {
                editButtonClicked(e);
            } else if (source == viewButton) {
                viewButtonClicked(e);
            } else if (source == deleteButton) {
                deleteButtonClicked(e);
            }
        }

    }

    //--------------------------------------------------------------
    private class AddSwinger extends Swinger {

        private List newItems = null;

        @Override
        public void workInBackground() {
            // Cancelling returns null and leaves newItems null, so nothing is added; an empty
            // entry is not null and is added as an empty string.
            String newItem = JOptionPane.showInputDialog("Please input a value");
            if (newItem != null) {
                newItems = new Vector();
                newItems.add(newItem);
            }
        }

        @Override
        public void swingAfter() {
            addNewItems(newItems);
        }
    }

    //--------------------------------------------------------------
    private class listMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a click count of exactly 2 edits; a third rapid click reports 3 and is ignored.
            if (e.getClickCount() == 2) {
                edit();
            }
        }
    }

    //--------------------------------------------------------------
    private class DeleteSwinger extends Swinger {

        boolean deleted = false;
        int[] ints = null;

        public DeleteSwinger(int[] value) {
            ints = value;
        }

        @Override
        public void workInBackground() {
            // Walks the indices from last to first so each removal leaves earlier positions
            // unchanged. For example, a selection of [1, 3] removes 3 and then 1; going in
            // ascending order, removing 1 first would shift the old item 3 to position 2.
            for (int i = (ints.length - 1); i >= 0; i = i - 1) {
                int index = ints[i];
                if (isItemDeletable(items.get(index))) {
                    items.remove(index);
                    deleted = true;
                }
            }
        }

        @Override
        public void swingAfter() {
            // The list and the hook are refreshed only when at least one item passed
            // isItemDeletable.
            if (deleted) {
                list.setListData(items);
                log.write("finished deleting items");
                postListUpdate();
            }
        }
    }
    //--------------------------------------------------------------
}
