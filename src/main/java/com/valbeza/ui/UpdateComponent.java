/*
 * Applies one value to one Swing component, or to a CardLayout or ComboBoxEditor, choosing the
 * update by the component's runtime type and ignoring values of a type that update does not
 * handle. On the event dispatch thread the constructor applies the value at once; on any other
 * thread it stores the pair and queues itself with SwingUtilities.invokeLater, and run applies it
 * later. Each update goes through updateNow, which calls one type-specific helper and then
 * repaints the component at once through UiLayoutUtilities.paintNow. That repaint is skipped for
 * JList, on Mac OS X, and when a helper reports that nothing changed.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;

import java.awt.CardLayout;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * This class can be used to update a component using Swing's prescribed
 * method of having all graphics updates okayed by the AWTEventThread.
 */
public class UpdateComponent implements Runnable {

    /**
     * Static and initially false, so all diagnostic printing and stack traces stay off unless this
     * is changed.
     */
    private static boolean debugging = false;

    /**
     * These two fields are filled only when the update is queued for the event dispatch thread;
     * run reads them there.
     */
    private Object component;
    private Object value;

    /**
     * The int is boxed to an Integer, which is what the tabbed pane and progress bar helpers
     * expect.
     */
    public UpdateComponent(Object component, int value) {
        this(component, new Integer(value));
    }

    public UpdateComponent(Object component, boolean value) {
        this(component, Boolean.valueOf(value));
    }

    /**
     * On the event dispatch thread nothing is queued and the fields stay unset. Any exception from
     * the helper then reaches the caller, while a queued update has its exceptions swallowed by
     * run.
     */
    public UpdateComponent(Object component, Object value) {
        if (SwingUtilities.isEventDispatchThread()) {
            updateNow(component, value);
        } else {
            this.component = component;
            this.value = value;
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Returns the list's current selection only if it is a String that also appears in the
     * incoming data, so it can be reselected after the data is replaced. Any other selection, or
     * any exception, yields null.
     */
    private static String getSelectedItem(JList jlist, List newModel) {
        String selectedItem = null;
        try {
            Object selectedObject = jlist.getSelectedValue();
            if (selectedObject != null && selectedObject instanceof String
                    && newModel.contains((String)selectedObject)) {
                selectedItem = (String)selectedObject;
                if (debugging) {
                    System.out.println("selected item: " + selectedItem);
                }
            }
        } catch (Exception e) {
            if (debugging) {
                System.out.println("exception caught: " + e.getMessage());
            }
        }
        return selectedItem;
    }

    /**
     * Only the first matching type branch runs. A component of no listed type is left unchanged,
     * although it may still be repainted below.
     */
    private static void updateNow(Object component, Object value) {
        boolean repaintNow = true;
        if (component instanceof JTextField) {
            updateJTextField(component, value);
        } else if (component instanceof JTextArea) {
            updateJTextArea(component, value);
        } else if (component instanceof JEditorPane) {
            updateJEditorPane(component, value);
        } else if (component instanceof JCheckBox) {
            updateJCheckBox(component, value);
        } else if (component instanceof JRadioButton) {
            updateJRadioButton(component, value);
        } else if (component instanceof JLabel) {
            updateJLabel(component, value);
        } else if (component instanceof JButton) {
            updateJButton(component, value);
        } else if (component instanceof JList) {
            updateJList(component, value);
        } else if (component instanceof JComboBox) {
            updateJComboBox(component, value);
        } else if (component instanceof JTabbedPane) {
            // A tabbed pane already showing the requested tab returns false here, which cancels
            // the immediate repaint.
            boolean okayToPaint = updateJTabbedPane(component, value);
            repaintNow = repaintNow && okayToPaint;
        } else if (component instanceof JProgressBar) {
            updateJProgressBar(component, value);
        } else if (component instanceof JViewport) {
            updateJViewport(component, value);
        } else if (component instanceof CardLayout) {
            // CardLayout is not a JComponent, so the repaint step below never applies to it
            // whatever this returns.
            boolean okayToPaint = updateCardLayout(component, value);
            repaintNow = repaintNow && okayToPaint;
        } else if (component instanceof JMultiLineLabel) {
            updateJMultiLineLabel(component, value);
        } else if (component instanceof JTree) {
            repaintNow = true;
            updateJTree(component, value);
        } else if (component instanceof ComboBoxEditor) {
            updateComboBoxEditor(component, value);
        }
        // Repaints only JComponents, so the CardLayout and editor cases never repaint here.
        if (repaintNow && component instanceof JComponent
                && !(component instanceof JList) && !OS.isMacOsX()) {
            // immediate repaint is skipped for lists and on Mac OS X
            UiLayoutUtilities.paintNow((JComponent)component);
        }
    }

    /**
     * Puts the caret after the last character, so the end of the new text is visible. For example,
     * "abc" gives caret position 3.
     */
    private static void updateJTextField(Object component, Object value) {
        if (value instanceof String) {
            int caretPosition = 0;
            String text = (String)value;
            JTextField jtextfield = (JTextField)component;
            if (text != null) {
                caretPosition = text.length();
            }
            jtextfield.setText(text);
            jtextfield.setCaretPosition(caretPosition);
        }
    }

    /**
     * The caret is moved to 0 after setting the text, so the area shows the top of the new content
     * rather than its end.
     */
    private static void updateJTextArea(Object component, Object value) {
        if (value instanceof String) {
            JTextArea jtextarea = (JTextArea)component;
            jtextarea.setText((String)value);
            jtextarea.setCaretPosition(0);
        }
    }

    /**
     * Like the text area, the caret is reset to 0 so the pane scrolls to the start of the new
     * content.
     */
    private static void updateJEditorPane(Object component, Object value) {
        if (value instanceof String) {
            JEditorPane editorPane = (JEditorPane)component;
            editorPane.setText((String)value);
            editorPane.setCaretPosition(0);
        }
    }

    /**
     * A Boolean sets the checked state and a String sets the label; any other value type is
     * ignored.
     */
    private static void updateJCheckBox(Object component, Object value) {
        if (value instanceof Boolean) {
            Boolean selected = (Boolean)value;
            ((JCheckBox)component).setSelected(selected.booleanValue());
        } else if (value instanceof String) {
            String name = (String)value;
            ((JCheckBox)component).setText(name);
        }
    }

    private static void updateJRadioButton(Object component, Object value) {
        if (value instanceof Boolean) {
            Boolean selected = (Boolean)value;
            ((JRadioButton)component).setSelected(selected.booleanValue());
        } else if (value instanceof String) {
            String name = (String)value;
            ((JRadioButton)component).setText(name);
        }
    }

    /**
     * setText is called only when the text differs from the current text or either side is null,
     * so setting the same string again does nothing.
     */
    private static void updateJLabel(Object component, Object value) {
        if (value instanceof String) {
            JLabel jlabel = (JLabel)component;
            String text = (String)value;
            String oldText = jlabel.getText();
            if (oldText == null || text == null || !oldText.equals(text)) {
                jlabel.setText(text);
            }
        }
    }

    private static void updateJButton(Object component, Object value) {
        if (value instanceof String) {
            ((JButton)component).setText((String)value);
        }
    }


    /**
     * The selection must be captured before setListData replaces the model, because replacing the
     * model clears the selection.
     */
    private static void updateJList(Object component, Object value) {
        JList jlist = (JList)component;
        String selectedItem = null;
        // Only Vector and ArrayList data are checked for the old selection. A String[] always
        // leaves selectedItem null, so the first row gets selected.
        if (jlist != null && (value instanceof Vector || value instanceof ArrayList)) {
            selectedItem = getSelectedItem(jlist, (List) value);
        }
        if (value instanceof Vector) {
            jlist.setListData((Vector) value);
            if (debugging) {
                System.out.println("set vector in jlist");
            }
        } else if (value instanceof ArrayList) {
            jlist.setListData(((ArrayList) value).toArray());
            if (debugging) {
                System.out.println("set array list in jlist");
            }
        } else if (value instanceof String[]) {
            jlist.setListData((String[]) value);
            if (debugging) {
                System.out.println("set string array in jlist");
            }
        }
        // Scrolls back to the top after the data changes; setSelectedValue below may then scroll
        // to the restored item instead.
        jlist.ensureIndexIsVisible(0);
        Thread.yield();
        jlist.revalidate();
        Thread.yield();
        jlist.repaint();
        // With "b" selected and new data ["b", "c"], "b" is reselected and scrolled into view.
        // With new data ["c"], index 0 is selected.
        if (selectedItem != null) {
            jlist.setSelectedValue(selectedItem, true);
        } else {
            jlist.setSelectedIndex(0);
        }
        Thread.yield();
    }

    /**
     * Each call installs a new DefaultComboBoxModel, so the previous selection is not carried
     * over. A value of no listed type leaves the model unchanged.
     */
    private static void updateJComboBox(Object component, Object value) {
        JComboBox listbox = (JComboBox)component;
        // A Vector matches before the general List branch and goes to the Vector constructor.
        // ArrayList and other Lists are first turned into arrays.
        if (value instanceof Vector) {
            listbox.setModel(new DefaultComboBoxModel((Vector)value));
        } else if (value instanceof ArrayList) {
            listbox.setModel(new DefaultComboBoxModel(((ArrayList)value).toArray()));
        } else if (value instanceof List) {
            listbox.setModel(new DefaultComboBoxModel(((List)value).toArray()));
        } else if (value instanceof String[]) {
            listbox.setModel(new DefaultComboBoxModel((String[])value));
        }
    }

    private static void updateComboBoxEditor(Object component, Object value) {
        // Used by JComboBox
        ComboBoxEditor editor = (ComboBoxEditor)component;
        // The editor component is cast to JTextComponent so its caret can be set after the item is
        // set.
        JTextComponent editorComponent = (JTextComponent) editor.getEditorComponent();
        if (value instanceof String) {
            int caretPosition = 0;
            String text = (String)value;
            if (text != null) {
                // As with the text field, the caret goes to the end of the text, so "abc" gives
                // position 3.
                caretPosition = text.length();
            }
            editor.setItem(text);
            editorComponent.setCaretPosition(caretPosition);
        }
    }

    /**
     * Returns false only when the requested index is already selected; a non-Integer value leaves
     * the pane alone and returns true.
     */
    private static boolean updateJTabbedPane(Object component, Object value) {
        boolean okayToPaint = true;
        if (value instanceof Integer) {
            int selectedIndex = ((Integer)value).intValue();
            JTabbedPane jTabbedPane = (JTabbedPane)component;
            if (jTabbedPane.getSelectedIndex() == selectedIndex) {
                okayToPaint = false;
            } else {
                jTabbedPane.setSelectedIndex(selectedIndex);
            }
        }
        return okayToPaint;
    }

    /**
     * JProgressBar.setValue limits the value to the bar's minimum and maximum, so a value outside
     * that range is shown at the nearest end.
     */
    private static void updateJProgressBar(Object component, Object value) {
        if (value instanceof Integer) {
            Integer integer = (Integer)value;
            int progressToShow = integer.intValue();
            if (debugging) {
                System.out.println("JProgressBar.setValue(" + progressToShow + ")");
            }
            ((JProgressBar)component).setValue(progressToShow);
        }
    }

    private static void updateJViewport(Object component, Object value) {
        if (value instanceof Point) {
            ((JViewport)component).setViewPosition((Point)value);
        }
    }

    /**
     * There is no type check here. A value that is not a DefaultMutableTreeNode, or a tree whose
     * model is not a DefaultTreeModel, throws ClassCastException, which run swallows only on the
     * queued path.
     */
    private static void updateJTree(Object component, Object value) {
        JTree tree = (JTree)component;

        ((DefaultTreeModel)tree.getModel()).setRoot((DefaultMutableTreeNode) value);
    }

    /**
     * Displays the card in the card layout requested by the supplied values.
     *
     * @param  value  a List with two values expected:
     * <ul>
     * <li> the first value is a JPanel with the card layout applied
     * <li> the second item is a String referring to a card contained in the first value
     * </ul>
     * @return  always true, so the caller may repaint immediately
     */
    private static boolean updateCardLayout(Object component, Object value) {
        boolean okayToPaint = true;
        // Other List types, such as LinkedList, or a list whose size is not exactly 2, are
        // ignored. The panel must be the container laid out by this CardLayout.
        if (value instanceof Vector || value instanceof ArrayList) {
            List values = (List)value;
            if (values.size() == 2) {
                Object panel = values.get(0);
                Object cardName = values.get(1);
                if (panel instanceof JPanel && cardName instanceof String) {
                    JPanel jpanel = (JPanel)panel;
                    String cardNameText = (String)cardName;
                    CardLayout cardLayout = (CardLayout)component;
                    cardLayout.show(jpanel, cardNameText);
                }
            }
        }
        return okayToPaint;
    }

    /**
     * Only Vector and ArrayList values are passed on; a plain String is ignored.
     */
    private static void updateJMultiLineLabel(Object component, Object value) {
        if (value instanceof Vector) {
            ((JMultiLineLabel)component).setText((Vector)value);
        } else if (value instanceof ArrayList) {
            ((JMultiLineLabel)component).setText((ArrayList)value);
        }
    }


    /**
     * Runs on the event dispatch thread after invokeLater. Exceptions are swallowed so one failed
     * update does not break event dispatch; they are printed only when debugging is on.
     */
    public void run() {
        try {
            updateNow(component, value);
        } catch (Exception e) {
            if (debugging) {
                e.printStackTrace();
            }
        }
    }

}
