/*
 * Base for modal dialogs that show an optional icon, a header and note lines, with a button panel
 * supplied by the subclass. The setters only store values, and getPanel reads them to build the
 * layout, so they must be called before it. Closing the window disposes the dialog.
 */
package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows a brief informative note to the user in a separate dialog.
 */
abstract class PopupDialog extends JDialog {
  
  private String title = null;
  private String header = null;
  private List note = null;
  private String iconName = null;
  
  public PopupDialog(Frame frame) {
    super(frame, true);
    setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
  }
  
  public PopupDialog(Dialog dialog) {
    super(dialog, true);
    setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
  }
  
  public PopupDialog() {
    setModal(true);
    setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
  }
  
  /**
   * Only stores the title; getPanel passes it to the dialog, and only when it is non-empty.
   */
  public void setTitle(String title) {
    this.title = title;
  }
  
  public void setHeader(String header) {
    this.header = header;
  }
  
  public void setNote(List note) {
    this.note = note;
  }

  public void setIconName(String iconName) {
    this.iconName = iconName;
  }

  /**
   * Lays out the icon and a spacer, then the text panel to end that row; a non-null button panel
   * goes centered below a blank row.
   */
  protected JPanel getPanel(JPanel buttonPanel) {
    
    JPanel mainPanel = new JPanel();  // this is what gets returned
    mainPanel.setLayout(new BorderLayout());
    mainPanel.setBorder(UiLayoutUtilities.getMarginBorder(15));
    
    GridBagControl gbc = new GridBagControl(mainPanel);

    // add the icon
    if (iconName != null  &&  iconName.length() > 0) {
      ButtonsIcons bi = new ButtonsIcons();
      JLabel iconLabel = new JLabel(bi.getIcon(iconName));
      gbc.add(gbc.getLabelConstraints(), iconLabel);
      gbc.add(new JLabel("   "));
    }
    
    gbc.endRow(getTextPanel());
    
    if (buttonPanel != null) {
      gbc.addBlankRow();
      gbc.addCentered(buttonPanel);  
    }
    
    if (title != null  &&  title.length() > 0) {
      super.setTitle(title);
    }

    return mainPanel;   // this is the Dialog's panel
  }
  
  protected void exit() {
    // hide the window before we dispose of the resources
    setVisible(false);
    dispose();
  }
          
  private JPanel getTextPanel() {
    JPanel panel = new JPanel();

    GridBagControl gbc = new GridBagControl(panel);

    if (header != null  &&  header.length() > 0) {
      gbc.endRow(gbc.getTextConstraints(), getHeaderPane());
    }
    
    // Each note entry is preceded by a blank row, and null or empty entries add only that blank
    // row. Entries are cast to String.
    if (note != null  &&  note.size() > 0) {
      Iterator it = note.iterator();
      while (it.hasNext()) {
        gbc.endRow(new JLabel(" "));
        String text = (String)it.next();
        if (text != null  &&  text.length() > 0) {
          // With a header present, note lines are indented by a spacer label so they sit under it.
          if (header != null  &&  header.length() > 0) { 
            gbc.add(new JLabel("        "));
          }
          gbc.endRow(gbc.getTextConstraints(), new JWordWrapLabel(text));
        }
      }
    }
    
    return panel;
  }
  
  private JScrollPane getHeaderPane() {
    return new JWordWrapLabel(header, Fonts.Big);
  }

}
