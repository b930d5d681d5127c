/*
 * Static helpers for building and adjusting Swing layouts: wrapping components in panels with
 * bevel, titled or empty margin borders, recoloring container trees, clamping and centering frames
 * and components on the screen or within a parent, forcing repaints, and moving keyboard focus.
 * Value updates are handed to UpdateComponent and redraws to UiLayoutRedraw, and focus changes are
 * queued with SwingUtilities.invokeLater. The margin used by addMargin and getMarginBorder() is
 * shared static state, starting at 12 pixels and changeable with setDefaultMargin. The centering
 * helpers swallow exceptions, printing them only when debugging is set.
 */
package com.valbeza.ui;

import com.valbeza.io.ErrorLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * Helper code for widget layout.
 */
public class UiLayoutUtilities {

    static final int InitialDefaultMargin = 12;
    /**
     * Shared by all callers; changing it affects only borders made afterwards, not ones already
     * attached.
     */
    static int defaultMargin = InitialDefaultMargin;

    /**
     * When true, exceptions swallowed by the centering helpers are printed.
     */
    private static boolean debugging = false;

    public static boolean setLookAndFeel() {
        return LookAndFeel.set();
    }

    /**
     * Recurses only into children of the listed types; other children, such as buttons or text
     * fields, keep their color and their own children are not visited.
     */
    public static void setBackgroundColor(Container root, Color c) {

        root.setBackground(c);

        for (int i = 0, max = root.getComponentCount(); i < max; ++i) {

            Component cmp = root.getComponent(i);
            if (cmp instanceof JPanel
                    || cmp instanceof JFrame
                    || cmp instanceof JLabel
                    || cmp instanceof JProgressBar
                    || cmp instanceof JScrollBar
                    || cmp instanceof JPopupMenu
                    || cmp instanceof Border) {
                setBackgroundColor((Container) cmp, c);
            }
        }
    }

    public static void update(Component c, int value) {
        update((Object) c, value);
    }

    /**
     * Primitive overloads box the value, and every overload ends in the Object version, which
     * hands the target and value to a new UpdateComponent.
     */
    public static void update(Object swingMethodCallToUpdateObject, int value) {
        update(swingMethodCallToUpdateObject, new Integer(value));
    }

    public static void update(Component c, boolean value) {
        update((Object) c, value);
    }

    public static void update(Object swingMethodCallToUpdateObject, boolean value) {
        update(swingMethodCallToUpdateObject, Boolean.valueOf(value));
    }

    public static void update(Component c, Object value) {
        update((Object) c, value);
    }

    public static void update(Object swingMethodCallToUpdateObject, Object value) {
        new UpdateComponent(swingMethodCallToUpdateObject, value);
    }

    // Keeps the frame within the usable screen area; failures are ignored.
    public static void adjustBounds(JFrame frame) {

        try {
            String javaVer = System.getProperty("java.version");
            // Lexicographic string comparison: "1.8.0" and "11" both compare at or above "1.4",
            // since '8' > '4' and '1' > '.'.
            if (javaVer.compareTo("1.4") >= 0) {

                // The usable area, which leaves out space taken by desktop insets such as a
                // taskbar; only its width and height are used below.
                Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds(); // After java 1.4
                Rectangle bounds = frame.getBounds();

                // Keep location on screen
                if (bounds.x < 0) {
                    bounds.x = 0;
                }
                if (bounds.y < 0) {
                    bounds.y = 0;
                }

                // Keep size on screen
                if (bounds.width >= screen.width) {
                    // Size is clamped first, then position; for example a 1280-wide screen and a
                    // frame at x=900, width 600 gives x+width=1500, so x becomes 680.
                    bounds.width = screen.width;
                }
                if (bounds.height >= screen.height) {
                    bounds.height = screen.height;
                }
                if (bounds.x + bounds.width > screen.width) {
                    bounds.x = screen.width - bounds.width;
                }
                if (bounds.y + bounds.height > screen.height) {
                    bounds.y = screen.height - bounds.height;
                }

                frame.setBounds(bounds);
                // A frame clamped to the full usable size in both directions is also maximized.
                if (bounds.width == screen.width && bounds.height == screen.height) {
                    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                }
                frame.validate();

            }
        } catch (Exception e) {
            // Ignore - the function is for convenience
        } catch (NoSuchMethodError nsme) { // GraphicsEnvironment.getMaximumWindowBounds is only available since Java 1.4
        }
    }

    public static void setFocus(Object field) {

        // Deferred with invokeLater so focus moves on the Swing thread after any pending events,
        // such as the field becoming visible.
        Runnable runner = new Runnable() {

            public void run() {
                setFieldFocus(field);
            }

            private void setFieldFocus(Object field) {

                if (field instanceof JComboBox) {
                    JComboBox box = (JComboBox) field;
                    ComboBoxEditor editor = box.getEditor();
                    // Assumes the combo box's editor component is a text component; otherwise the
                    // cast throws inside the queued task.
                    JTextComponent fieldText = (JTextComponent) editor.getEditorComponent();
                    String fieldValue = (String) editor.getItem();
                    // Caret goes to the end of the current text; a null item gives position 0.
                    int length = getEndPosition(fieldValue);
                    // For a combo box, focus needs to be in the field, not the arrow button
                    fieldText.requestFocusInWindow();
                    fieldText.setCaretPosition(length);
                } else if (field instanceof JTextField) {
                    JTextField fieldText = (JTextField) field;
                    String fieldValue = fieldText.getText();
                    int length = getEndPosition(fieldValue);
                    fieldText.requestFocusInWindow();
                    fieldText.setCaretPosition(length);
                } else if (field instanceof JButton) {
                    JButton fieldButton = (JButton) field;
                    fieldButton.requestFocusInWindow();
                }
            }

            private int getEndPosition(String fieldValue) {
                int length = 0;
                if (fieldValue != null) {
                    length = fieldValue.length();
                }
                return length;
            }
        };

        SwingUtilities.invokeLater(runner);
    }

    public static JPanel centerLabel(JLabel label) {
        JPanel panelLabel = new JPanel();

        GridLayout grid = new GridLayout(1, 1);
        panelLabel.setLayout(grid);
        panelLabel.add(label);

        return panelLabel;
    }

    public static JFrame findJFrameParent(Container root) {
        // Walks up the parent chain; returns null when no ancestor, including root itself, is a
        // JFrame.
        while (root != null && !(root instanceof JFrame)) {
            root = root.getParent();
        }
        return (JFrame) root;
    }

    public static JFrame forceJFrameParent(Container root) {

        JFrame frame = findJFrameParent(root);

        // Hope not to do this in practice:
        if (frame == null) {
            // No JFrame ancestor exists, so a new UiLayoutFrame is created and its frame returned.
            UiLayoutFrame ui = new UiLayoutFrame();
            frame = ui.getJFrame();
        }

        return frame;
    }

    public static JPanel addBorder(Component innerPanel, Border outerBorder) {

        // Wrap in inner panel
        JPanel borderedPanel = new JPanel();
        borderedPanel.setBorder(outerBorder);
        borderedPanel.setLayout(new BorderLayout());
        borderedPanel.add(innerPanel, BorderLayout.CENTER);

        // return new border panel
        return borderedPanel;
    }

    public static JPanel addBevel(Component innerPanel, int type) {
        BevelBorder bb = new BevelBorder(type);
        return addBorder(innerPanel, bb);
    }

    public static JPanel addBeveledBorder(Component innerPanel) {

        BevelBorder b = new BevelBorder(BevelBorder.LOWERED);
        EmptyBorder eb = new EmptyBorder(10, 10, 10, 10);

        // Outer panel carries the lowered bevel, inner panel a 10-pixel empty border; both use a
        // 1x1 GridLayout so the inner component fills the space.
        JPanel panel1 = new JPanel(new GridLayout(1, 1));
        panel1.setBorder(b);

        JPanel panel2 = new JPanel(new GridLayout(1, 1));
        panel2.setBorder(eb);
        panel2.add(innerPanel);

        panel1.add(panel2);

        return panel1;
    }

    public static JPanel addDoubleBevel(Component innerPanel, int type) {
        // Nests two panels, each with a bevel of the same type, giving a doubled edge.
        innerPanel = addBorder(innerPanel, new BevelBorder(type));
        return addBorder(innerPanel, new BevelBorder(type));
    }

    public static JPanel addTitledBorder(Component innerPanel, String title, int justification) {

        // Create border
        AbstractBorder border = new BevelBorder(BevelBorder.LOWERED);
        AbstractBorder titleBorder = null;
        // With a null title only the plain lowered bevel is used and justification is ignored.
        if (title != null) {
            titleBorder = new TitledBorder(border, title, justification, TitledBorder.TOP);
        } else {
            titleBorder = border;
        }

        // Wrap in inner panel
        JPanel titledBorderPanel = new JPanel(new GridLayout(1, 1));
        // With a null title, string concatenation yields the name "nullBorder".
        titledBorderPanel.setName(title + "Border");
        titledBorderPanel.setBorder(titleBorder);
        titledBorderPanel.add(innerPanel);

        // return new border panel
        return titledBorderPanel;
    }

    public static JPanel addMargin(Component innerPanel) {
        return addBorder(innerPanel, getMarginBorder());
    }

    public static int getDefaultMargin() {
        return defaultMargin;
    }

    public static void setDefaultMargin(int pixels) {
        defaultMargin = pixels;
    }

    public static Border getMarginBorder() {
        return getMarginBorder(defaultMargin);
    }

    public static Border getMarginBorder(int pixels) {
        // Equal margin on all four sides.
        return new EmptyBorder(pixels, pixels, pixels, pixels);
    }

    public static void paintNow(javax.swing.JComponent c) {
        Rectangle rect = c.getVisibleRect();
        // Paints the visible part at once, then, if the component is visible, toggles its state to
        // force another repaint.
        c.paintImmediately(rect);
        if (c.isVisible()) {
            forceRepaint(c);
        }
    }

    public static void forceRepaint(Component c) {
        // Turns visibility and enabled state off, then restores only those that were on, so a
        // hidden or disabled component stays that way.
        boolean enabled = c.isEnabled();
        boolean visible = c.isVisible();
        c.setVisible(false);
        c.setEnabled(false);
        if (visible) {
            c.setVisible(true);
        }
        if (enabled) {
            c.setEnabled(true);
        }
    }

    public static void redraw(Component c) {
        new UiLayoutRedraw(c);
    }

    public static void pack(JFrame frame) {

        // Size the frame to fit its components
        frame.pack();

        // And then make sure it is sized/located on the screen.
        try {
            // Failures are logged rather than passed on, so packing still finishes with a
            // validate.
            UiLayoutUtilities.adjustBounds(frame);
        } catch (Exception e) {
            ErrorLog.getLog().write(e, "unable to adjust bounds");
        }

        // And finally make sure its layout is validated again.
        frame.validate();
    }

    public static void centerOnScreen(Container c) {
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension ss = toolkit.getScreenSize();
            Rectangle cs = c.getBounds();
            if (cs != null) {
                // Integer division centers it: a 1920x1080 screen and an 800x600 window give a
                // location of (560, 240).
                c.setLocation((ss.width - cs.width) / 2, (ss.height - cs.height) / 2);
                repaintAll(c);
            }
        } catch (Exception e) {
            if (debugging) {
                e.printStackTrace();
            }
        }
    }

    public static void centerComponent(Component panel) {
        try {
            Rectangle parentBounds = getParentBounds(panel);
            Rectangle panelBounds = panel.getBounds();
            // For example, parent bounds (100, 50, 800, 600) and a 200x100 panel give (100 + 300,
            // 50 + 250) = (400, 300).
            panel.setLocation(parentBounds.x + (parentBounds.width - panelBounds.width) / 2, parentBounds.y
                    + (parentBounds.height - panelBounds.height) / 2);
            repaintAll(panel);
        } catch (Exception e) {
            if (debugging) {
                e.printStackTrace();
            }
        }
    }

    public static Rectangle getParentBounds(Component panel) {
        Rectangle parentBounds = null;

        try {
            if (panel.getParent() != null) {
                // Without a parent the screen size is used; if an exception interrupts this, null
                // is returned and centerComponent fails inside its own try and does nothing.
                parentBounds = panel.getParent().bounds();
            }
            if (parentBounds == null) {
                // default to screen size
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                Dimension ss = toolkit.getScreenSize();
                parentBounds = new Rectangle(ss);
            }
        } catch (Exception e) {
            if (debugging) {
                e.printStackTrace();
            }
        }

        return parentBounds;
    }

    private static void repaintAll(Component c) {
        if (c.isVisible()) {
            // really make sure the component is repainted
            c.paintAll(c.getGraphics());
            forceRepaint(c);
        }
    }
}
