/*
 * Undecorated window that paints a background image with lines of text over it, plus an optional
 * close button along the bottom. Callers set the colors, margins, text lines, bottom text and
 * close-button label through the setters. They then call showWindow, which builds the content via
 * getPanel, packs it and shows it. After settings change, updatePanel reuses the same panels: it
 * reloads the inner panel's image and text width and swaps in a new button panel. Every setter and
 * every paint writes to one lazily created log that all instances share.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class Marquee extends JWindow {

  /**
   * Static, so every Marquee writes to the same Log; startLogging creates it on first use.
   */
  private static Log log = null;
  
  // default settings
  private String fontName = new JLabel().getName();
  private int fontSize = 0;
  private String backgroundFilename = null;
  private Color backgroundColor = null;
  private Color textColor = Color.black;
  
  /**
   * Lines for the main panel; each element must be a String, since painting and width measuring
   * cast them. The first line is drawn centered and the rest left-aligned.
   */
  private List text = null;
  
  /**
   * Margins in pixels around the text block; top and bottom also limit how many lines fit, and
   * left and right widen the centered text area.
   */
  private int topMargin = 25;
  private int bottomMargin = 25;
  private int leftMargin = 10;
  private int rightMargin = 10;
  
  private String bottomText = null;
  private JButton closeButton = null;
  private String closeLabel = null;
  private String closeTip = null;
  private boolean setDefaultButton = false;
  
  /**
   * Count of children added to marqueePanel: 1 for the text panel, 2 when a button panel follows
   * it. updatePanel uses it to find the button panel as the last child.
   */
  private int marqueeIndex = 0;
  private JPanel marqueePanel;
  private MainTextPanel mainPanel;
  private JPanel buttonPanel;
  
  private boolean debugging = false;
  
  public Marquee() {
  }
  
  public void showWindow() {
    logMessage("showing marquee");
    setContentPane(getPanel());
    pack();
    setVisible(true);
  }
  
  public JPanel getPanel() {
    
    // The count restarts because this builds a fresh panel tree, replacing the panels held in the
    // fields.
    marqueeIndex = 0;
    marqueePanel = new JPanel(new BorderLayout());
    
    setComponentBackground(marqueePanel);

    mainPanel = new MainTextPanel();
    marqueePanel.add(mainPanel, BorderLayout.CENTER);
    marqueeIndex++;
    
    // close button
    buttonPanel = getButtonPanel();
    if (buttonPanel != null) {
      marqueePanel.add(buttonPanel, BorderLayout.SOUTH);
      marqueeIndex++;
    }

    logMessage("got marquee");
    
    return marqueePanel; 
  }
  
  /**
   * Must run after getPanel, since it works on the marqueePanel and mainPanel that getPanel
   * creates; mainPanel.setup reloads the image and remeasures the text, and the button panel is
   * rebuilt from the current label.
   */
  public JPanel updatePanel() {
    
    // update the reused panels
    setComponentBackground(marqueePanel);
    mainPanel.setup();
    
    JPanel buttonPanel = getButtonPanel();
    // The old button panel is the last child, at marqueeIndex - 1, because it was added after the
    // text panel.
    if (this.buttonPanel != null) {
      marqueePanel.remove(marqueeIndex - 1);
      marqueeIndex--;
      this.buttonPanel = null;
    }
    // A null result means closeLabel is now null, so the window is left with no button panel.
    if (buttonPanel != null) {
      this.buttonPanel = buttonPanel;
      marqueePanel.add(this.buttonPanel, BorderLayout.SOUTH);
      marqueeIndex++;
    }
    
    logMessage("updated marquee");
    
    return marqueePanel;
  }
  
  public void exit() {
    // nothing to save: let's go
    dispose();
  }
  
  public JButton getCloseButton() {
    return closeButton;
  }
  
  public void setBackgroundFilename(String filename) {
    backgroundFilename = filename;
    logMessage("setBackgroundFilename: " + backgroundFilename);
  }
  
  public void setBackgroundColor(Color color) {
    backgroundColor = color;
    logMessage("setBackgroundColor: " + backgroundColor);
  }
  
  public void setText(List text) {
    this.text = text;
    int size = 0;
    if (this.text != null) {
      size = this.text.size();
    }
    logMessage("set text size: " + size);
  }
  
  public void setTextColor(Color color) {
    textColor = color;
    logMessage("setTextColor: " + textColor);
  }
  
  public void setFontName(String name) {
    fontName = name;
    logMessage("setFontName: " + fontName);
  }
  
  public void setFontSize(int size) {
    fontSize = size;
    logMessage("setFontSize: " + fontSize);
  }
    
  public void setBottomText(String text) {
    bottomText = text;
    logMessage("setBottomText: " + bottomText);
  }
    
  public void setTopMargin(int margin) {
    topMargin = margin;
    logMessage("setTopMargin: " + topMargin);
  }
    
  public void setBottomMargin(int margin) {
    bottomMargin = margin;
    logMessage("setBottomMargin: " + bottomMargin);
  }
    
  public void setLeftMargin(int margin) {
    leftMargin = margin;
    logMessage("setLeftMargin: " + leftMargin);
  }

  public void setRightMargin(int margin) {
    rightMargin = margin;
    logMessage("setRightMargin: " + rightMargin);
  }

  public void setCloseLabel(String label) {
    closeLabel = label;
    logMessage("setCloseLabel: " + closeLabel);
  }
  
  public void setCloseTip(String tip) {
    closeTip = tip;
    logMessage("setCloseTip: " + closeTip);
  }

  public void setDefaultButton(boolean set) {
    setDefaultButton = set;
    logMessage("setDefaultButton: " + setDefaultButton);
  }
  
  /**
   * Returns null when no close label is set. Each call makes a new closeButton and stores it in
   * the field, so ButtonAction, which compares the event source with that field, reacts only to
   * the latest button.
   */
  private JPanel getButtonPanel() {
    
    JPanel bp = null;
    
    if (closeLabel != null) {
      
      // close button
      Box buttonBox = Box.createHorizontalBox();
      buttonBox.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
      closeButton = new JButton(closeLabel);
      closeButton.setName("CloseButton");
      buttonBox.add(closeButton);
      
      closeButton.addActionListener(new Marquee.ButtonAction());
      setComponentBackground(closeButton);

      if (closeTip != null) {
        closeButton.setToolTipText(closeTip);
      }
      
      bp = new JPanel();
      setComponentBackground(bp);
      bp.add(buttonBox);
      
      // Registering the button as the root pane's default lets Enter close the window.
      if (setDefaultButton) {
        getRootPane().setDefaultButton(closeButton);
        closeButton.requestFocusInWindow();
      }
    }
      
    return bp;
  }
  
  /**
   * A null backgroundColor leaves the component's own background unchanged.
   */
  private void setComponentBackground(JComponent component) {
    if (backgroundColor != null) {
      component.setBackground(backgroundColor);
    }
  }
  
  private void logMessage(String msg) {
    startLogging();
    log.write(msg);
    debug(msg);
  }

  private void logException(Exception ex) {
    startLogging();  
    log.write(ex);
    if (debugging) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Logging is switched on only if debugging is true when the log is first created; later
   * instances reuse that log as it is.
   */
  private void startLogging() {
    if (log == null) {
      log = new Log("marquee");
      if (debugging) {
        log.setLogging(true);
      }
    }
  }
  
  private void debug(String str) {
    if (debugging) {
      System.out.println(str);
    }
  }
  
  private class MainHtmlPanel extends JComponent {
    
    private ImageIcon imageIcon;

    public MainHtmlPanel() {
      logMessage("instantiating MainHtmlPanel");
      setup();
    }
    
    public void paintComponent(Graphics g) {
      
      g.setColor(textColor);
      FontMetrics fm = g.getFontMetrics();
      
      if (imageIcon != null) {
        imageIcon.paintIcon(this, g, 1, 1);
      }
      
      if (text != null && text.size() > 0) {
      }
      
      logMessage("painted component");
    }

    /**
     * Without an icon the normal JComponent size is used; with one, the size is the icon plus one
     * pixel each way, matching the icon's 1,1 paint offset.
     */
    public Dimension getPreferredSize() {
      Dimension d = null;
      if (imageIcon == null) {
        d = super.getPreferredSize();
      } else {
        d = new Dimension(1 + imageIcon.getIconWidth(),
                          1 + imageIcon.getIconHeight());
      }
      return d;
    }
    
    public void setup() {
      imageIcon = new ButtonsIcons().getIcon(backgroundFilename);
      boolean gotIcon = (imageIcon != null);
      logMessage("got " + backgroundFilename + ": " + gotIcon);
    }
  }
  
  /**
   * Center panel of the marquee: paints the background image, the bottom text and the text lines,
   * and sizes itself to the image.
   */
  private class MainTextPanel extends JComponent {
    
    private ImageIcon imageIcon;
    private int maxTextWidth = 0;
    
    public MainTextPanel() {
      logMessage("instantiating MainTextPanel");
      setup();
    }
    
    public void paintComponent(Graphics g) {
      
      g.setColor(textColor);
      FontMetrics fm = g.getFontMetrics();
      
      if (imageIcon != null) {
        imageIcon.paintIcon(this, g, 1, 1);
      }
      
      if (bottomText != null) {
        // Bottom text is centered with its baseline 5 pixels above the bottom edge; e.g. panel
        // width 400 and text width 120 give x = 140.
        int ypos = getHeight() - 5;
        int width = fm.stringWidth(bottomText);
        int xpos = (getWidth() - width) / 2;
        g.drawString(bottomText, xpos, ypos);
      }
      
      if (text != null && text.size() > 0) {
        paintText(g, fm);
      }
      
      logMessage("painted component");
    }

    public Dimension getPreferredSize() {
      Dimension d = null;
      if (imageIcon == null) {
        d = super.getPreferredSize();
      } else {
        d = new Dimension(1 + imageIcon.getIconWidth(),
                          1 + imageIcon.getIconHeight());
      }
      return d;
  }
    
  private void paintText(Graphics g, FontMetrics fm) {

      try {
        int textAreaWidth = maxTextWidth + leftMargin + rightMargin;
        int textAreaHeight = getHeight() + topMargin + bottomMargin;
        int textAreaX = (getWidth() - textAreaWidth) / 2;
        int textAreaY = topMargin;
        logMessage("text area: x:" + textAreaX +
                           " y:" + topMargin +
                           " w:" + textAreaWidth + 
                           " h:" + textAreaHeight);
        // Lines are drawn through this child Graphics, clipped to the text area, whose origin is
        // already shifted to textAreaX and topMargin, so the baseline y below is measured from
        // there.
        Graphics graphics = g.create(textAreaX, topMargin, textAreaWidth, textAreaHeight);

        int lineCount = 0;
        // Only as many lines as fit between the margins are drawn; e.g. height 300, margins 25 and
        // 25 and line height 16 give 250 / 16 = 15 lines. A negative available height draws none.
        int availableHeight = (getHeight() - topMargin - bottomMargin);
        int maxTextLines = availableHeight / fm.getHeight();
        int maxY = Math.min(text.size(), maxTextLines);
        int y = topMargin;
        for (lineCount = 0; lineCount < maxY; lineCount++) {
          String line = null;

          if (lineCount == 0) {
            // center the first line
            line = (String)text.get(lineCount);
            int textWidth = fm.stringWidth(line);
            int lineX = (textAreaWidth - (textWidth + leftMargin)) / 2;
            graphics.drawString(line, lineX, y);
          } else {
            // left justify the rest
            line = (String)text.get(lineCount);
            graphics.drawString(line, leftMargin, y);
          }
        
          y += fm.getHeight();
        }

        logMessage("painted " + lineCount + " text lines");
        
      } catch (Exception ex) {
        // Any failure while painting the text, such as a non-String element, is logged instead of
        // escaping the paint call.
        logException(ex);
      }
    }
    
    /**
     * Runs from the constructor and again from updatePanel, so a new background file, text color
     * or text takes effect only through one of those calls; maxTextWidth keeps its last value when
     * the text is empty.
     */
    public void setup() {
      imageIcon = new ButtonsIcons().getIcon(backgroundFilename);
      boolean gotIcon = (imageIcon != null);
      logMessage("got " + backgroundFilename + ": " + gotIcon);

      setFont(Fonts.Big);
      setForeground(textColor);
      
      if (text != null && text.size() > 0) {
        // calculate the maximum width
        calculateMaxWidth();
      } else {
        logMessage("no main text to display");
      }
    }
    
    /**
     * Measures every line with the font set in setup and keeps the widest, which paintText uses to
     * size the text area.
     */
    private void calculateMaxWidth() {
      FontMetrics fm = getFontMetrics(getFont());
      maxTextWidth = 0;
      Iterator iter = text.iterator();
      while (iter.hasNext()) {
        String next = (String)iter.next();
        maxTextWidth = Math.max(maxTextWidth, fm.stringWidth(next));
      }
    }
  }
  
  private class ButtonAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      // Only the button currently held in closeButton closes the window; exit disposes the window
      // before the click is logged.
      if (source == closeButton) {
        exit();
        logMessage("close button clicked");
      }
    }
  }

}
