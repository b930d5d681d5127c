/*
 * Modal note dialog with a single OK button. Callers set the title, header, note lines and icon
 * inherited from PopupDialog, and optionally the OK label, then call createPanel to build and
 * center it. createPanel does not make the dialog visible, and pressing OK hides and disposes it.
 */
package com.valbeza.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Shows a brief informative note to the user in a separate dialog.
 */
public class NoteDialog extends PopupDialog {

  /**
   * Icon file names that can be passed to setIconName.
   */
  public static final String InfoIcon  = "info-valbeza.png";
  public static final String ErrorIcon = "error-valbeza.png";

  private String okLabel = "OK";
  private JButton okButton = null;
 
  public NoteDialog(Frame frame) {
    super(frame);
  }
  
  public NoteDialog(Dialog dialog) {
    super(dialog);
  }
  
  public NoteDialog() {    
  }

  public void setOkLabel(String okLabel) {
    this.okLabel = okLabel;
  }
  
  /**
   * Builds the dialog's contents.
   */
  public void createPanel() {
    // getButtonsPanel runs first because it assigns okButton, which createButtonListeners and
    // setDefaultButton then use.
    JPanel panel = getPanel(getButtonsPanel());  // get the Dialog's panel
    createButtonListeners();
    getContentPane().add(panel);
    pack();
    // As the default button, OK is triggered by Enter.
    getRootPane().setDefaultButton(okButton);
    UiLayoutUtilities.setFocus(okButton);
    
    // center the dialog on the current screen
    UiLayoutUtilities.centerOnScreen(this);
  }
  
  private JPanel getButtonsPanel() {
    
    ButtonsIcons bi = new ButtonsIcons();
    JPanel buttonPanel = bi.getOkPanel(okLabel, null);
    okButton = bi.getOkButton();
    okButton.setName("OkButton");
    
    return buttonPanel;
  }
  
  private void createButtonListeners() {
    ButtonListener bl = new ButtonListener();   
    okButton.addActionListener(bl);
  }
  
  private class ButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == okButton) {
        exit();
      }
    }
  }
}
