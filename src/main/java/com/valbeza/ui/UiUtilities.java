/*
 * Gathers static Swing and AWT helpers: look-and-feel setup with fallbacks, positioning and sizing
 * components against their parent or the screen, wrapping components in bordered, beveled,
 * margined or scrolling panels, and modal JOptionPane question and message dialogs. The centering
 * and maximizing methods share getParentBounds, every border helper builds on addBorder, and the
 * margin helpers read the shared static defaultMargin. Updates and redraws are handed off to
 * helper objects constructed on each call and not kept.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;
import com.valbeza.ui.awt.ErrorDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class UiUtilities {
  /**
   * Starting value, in pixels, of defaultMargin.
   */
  static final int InitialDefaultMargin = 12;

  public static final String NeedSwingErrorMsg = "You need Swing 1.1 or 1.2 in the classpath to use this program.";
  public static final String CrossPlatformLookAndFeelName = "javax.swing.plaf.multi.MultiLookAndFeel";
  public static final String WindowsLookAndFeelName = "javax.swing.plaf.windows.WindowsLookAndFeel";
  public static final String MotifLookAndFeelName = "javax.swing.plaf.motif.MotifLookAndFeel";

  /**
   * Shared by all callers; changing it affects only margin borders created afterwards, because
   * each EmptyBorder copies the value when it is built.
   */
  static int defaultMargin = InitialDefaultMargin;

  /**
   * Returns true only if one of the UIManager.setLookAndFeel calls succeeded; on total failure it
   * reports through the AWT dialog rather than Swing.
   */
  public static boolean setLookAndFeel() {
    boolean result = false;
    try {
      try {
        String lookAndFeel;
        // Unix uses the motif look and feel, everything else the system one.
        if (OS.isUnix()) {
          lookAndFeel = MotifLookAndFeelName;
        }
        else {
          lookAndFeel = UIManager.getSystemLookAndFeelClassName();
        }
        UIManager.setLookAndFeel(lookAndFeel);
        result = true;
      }
      catch (Throwable thr) {
        try {
          // Fall back to the cross-platform look and feel.
          UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
          result = true;
        }
        catch (Throwable thr2) {
          awtNoteError(NeedSwingErrorMsg);
        }
      }
    }
    catch (Throwable thr) {
      awtNoteError(NeedSwingErrorMsg);
    }
    return result;
  }

  /**
   * The primitive overloads box their value and all funnel into update(Object, Object).
   */
  public static void update(Component component, int data) {
    update((Object)component, (Object)(new Integer(data)));
  }

  public static void update(Object component, int data) {
    update(component, new Integer(data));
  }

  public static void update(Component component, boolean data) {
    update((Object)component, (Object)(new Boolean(data)));
  }

  public static void update(Object component, boolean data) {
    update(component, new Boolean(data));
  }

  public static void update(Component component, Object data) {
    update((Object)component, data);
  }

  public static void update(Object component, Object data) {
    // The constructed object is not stored; its construction is the whole effect of this call.
    new UpdateComponent(component, data);
  }

  /**
   * Example: parent bounds (100, 50, 800x600) and a 200x100 component give location (100+300,
   * 50+250) = (400, 300); a component larger than its parent gets a negative offset.
   */
  public static void centerComponent(Component component) {
    Rectangle parentBounds = getParentBounds(component);
    Rectangle bounds = component.getBounds();
    component.setLocation(parentBounds.x + (parentBounds.width - bounds.width)/2,
                          parentBounds.y + (parentBounds.height - bounds.height)/2);
    // Repaints at once only if shown, so a hidden component is just moved.
    if (component.isVisible()) {
      component.paintAll(component.getGraphics());
    }
  }

  /**
   * Centers against the whole screen, ignoring any parent.
   */
  public static void centerOnScreen(Container container) {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle bounds = container.getBounds();
    container.setLocation((screenSize.width - bounds.width)/2,
                          (screenSize.height - bounds.height)/2);
    if (container.isVisible()) {
      container.paintAll(container.getGraphics());
    }
  }

  public static void maximizeComponent(Component component) {
    Rectangle parentBounds = getParentBounds(component);
    // Only the size changes; the location is left as it was, so the component may need moving to
    // cover the parent.
    component.setSize(new Dimension(parentBounds.width, parentBounds.height));
    if (component.isVisible()) {
      component.paintAll(component.getGraphics());
    }
  }

  public static JPanel centerLabel(JLabel label) {
    JPanel result = new JPanel();
    // A single-cell grid stretches the label to fill the whole panel.
    result.setLayout(new GridLayout(1, 1));
    result.add(label);
    return result;
  }

  public static Rectangle getParentBounds(Component component) {
    Rectangle result;
    if (component.getParent() != null) {
      result = component.getParent().bounds();
    }
    else {
      // With no parent the screen size is used as a rectangle at the origin (0, 0).
      result = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }
    return result;
  }

  public static void paintNow(JComponent component) {
    component.paintImmediately(component.getVisibleRect());
  }

  public static void redraw(Component component) {
    new UiUtilitiesRedraw(component);
  }

  public static JFrame findJFrameParent(Container component) {
    Container parent = component;
    // Starts at the component itself, so a JFrame passed in is returned as is; null when no
    // ancestor is a JFrame.
    while (parent != null && !(parent instanceof JFrame)) {
      parent = parent.getParent();
    }
    return (JFrame)parent;
  }

  public static JFrame forceJFrameParent(Container component) {
    JFrame result = findJFrameParent(component);
    if (result == null) {
      // The new frame is not attached to the component and is not made visible.
      result = new JFrame();
    }
    return result;
  }

  public static boolean isRunningInBrowser(Component component) {
    Component parent = component.getParent();
    // The walk starts at the parent, so a component with no Frame ancestor, including one with no
    // parent, yields true.
    while (parent != null && !(parent instanceof Frame)) {
      parent = parent.getParent();
    }
    return (parent == null);
  }

  public static JPanel addBorder(Component component,
  Border border) {
    JPanel result = new JPanel();
    result.setBorder(border);
    result.setLayout(new BorderLayout());
    result.add(component, BorderLayout.CENTER);
    return result;
  }

  public static JPanel addBevel(Component component, int type) {
    return addBorder(component, new BevelBorder(type));
  }

  public static JPanel addDoubleBevel(Component component, int type) {
    // Two nested panels, each with its own bevel of the same type, give the doubled edge.
    return addBorder(addBorder(component, new BevelBorder(type)),
                     new BevelBorder(type));
  }

  public static JPanel addMargin(Component component) {
    return addBorder(component, getMarginBorder());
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

  /**
   * Equal insets on all four sides.
   */
  public static Border getMarginBorder(int pixels) {
    return new EmptyBorder(pixels, pixels, pixels, pixels);
  }

  public static JScrollPane addScrollPane(Component component) {
    JScrollPane result = new JScrollPane();
    // The component becomes the viewport's view, so it scrolls inside the pane.
    result.getViewport().add(component);
    return result;
  }

  public static boolean ask(Object msg) {
    int response = JOptionPane.showConfirmDialog(null, msg, "Question",
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    // Closing the dialog without choosing gives CLOSED_OPTION, which counts as no.
    return (response == JOptionPane.YES_OPTION);
  }

  public static boolean ask(Object msg,
    String title, String yes, String no) {
    boolean result;
    Object[] options = {yes, no};
    
    int n = JOptionPane.showOptionDialog(null, msg, title,
        JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,     //do not use a custom Icon
        options,  //the titles of buttons
        options[0]); //default button title
    // showOptionDialog returns the index of the chosen button; YES_OPTION equals 0, so only the
    // first option, yes, maps to true.
    result = (n == JOptionPane.YES_OPTION);
    return result;
  }

  public static void note(Object msg) {
    JOptionPane.showMessageDialog(null, msg);
  }

  public static void note(Object msg, String ok) {
    Object[] options = {ok};
    
    // A single custom button replaces the yes/no pair; the dialog has no title.
    JOptionPane.showOptionDialog(null, msg, null,
        JOptionPane.YES_NO_OPTION,
        JOptionPane.PLAIN_MESSAGE,
        null,     //do not use a custom Icon
        options,  //the titles of buttons
        options[0]); //default button title
  }

  public static void noteError(Object msg) {
    JOptionPane.showMessageDialog(null, msg,
                "Error", JOptionPane.ERROR_MESSAGE);
  }

  public static void noteError(Object msg, String ok) {
    Object[] options = {ok};
    
    // Same single-button layout as note(Object, String), with the error icon.
    JOptionPane.showOptionDialog(null, msg, null,
                                 JOptionPane.YES_NO_OPTION,
                                 JOptionPane.ERROR_MESSAGE,
                                 null,     //do not use a custom Icon
                                 options,  //the titles of buttons
                                 options[0]); //default button title
  }

  // Use awtNoteError if you need to open dialog box before you've
  // determined if Swing library is available (e.g. in main).
  static public void awtNoteError(String msg) {
    ErrorDialog.show("Error", msg);
  }

  public static void reportSwingMissing() {
    // Shows the same message used when setLookAndFeel cannot set any look and feel.
    awtNoteError(NeedSwingErrorMsg);
  }

}
