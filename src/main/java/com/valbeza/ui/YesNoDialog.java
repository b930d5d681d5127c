/*
 * Asks the user a yes/no question on top of PopupDialog. Callers set the labels and which answer
 * is the default, then call createPanel, which builds the buttons, wires the listeners, packs the
 * dialog, makes the default button the root pane default with focus, and centres the dialog.
 * Pressing a button records that answer and calls exit. Closing the window from its frame records
 * the default answer instead. Afterwards yes() and no() report the outcome; until then answerYes
 * stays true.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

class YesNoDialog extends PopupDialog {

   /**
    * Read twice: by createPanel to choose the default, focused button, and by the window listener
    * as the answer when the dialog is closed from its frame.
    */
   private boolean defaultYes = true;
   /**
    * Set by the button pressed, or to the default when the dialog is closed from its window frame.
    */
   private boolean answerYes = true;
   /**
    * Read only when createPanel builds the buttons, so label setters called after createPanel have
    * no effect.
    */
   private String yesLabel = "Yes";
   private String noLabel = "No";
   private JButton yesButton;
   private JButton noButton;

   public YesNoDialog(Frame parent) {
      super(parent);
   }

   public YesNoDialog(Dialog parent) {
      super(parent);
   }

   public YesNoDialog() {
      super();
   }

   public void setYesLabel(String yesLabel) {
      this.yesLabel = yesLabel;
   }

   public void setNoLabel(String noLabel) {
      this.noLabel = noLabel;
   }

   public void setYesToDefault() {
      defaultYes = true;
   }

   public void setNoToDefault() {
      defaultYes = false;
   }

   /**
    * yes() and no() are always opposite, since both derive from the single answerYes flag.
    */
   public boolean yes() {
      return answerYes;
   }

   public boolean no() {
      return !answerYes;
   }

   /**
    * Call after the label and default setters, because both the labels and defaultYes are read
    * here.
    */
   public void createPanel() {
      JPanel mainPanel;
      // getButtonsPanel assigns yesButton and noButton, so it must run before
      // createButtonListeners and the default-button step, which use those fields.
      mainPanel = getPanel(getButtonsPanel());
      createButtonListeners();
      getContentPane().add(mainPanel);
      // Packing first gives the dialog its final size, which the centring at the end relies on.
      pack();
      if (defaultYes) {
         getRootPane().setDefaultButton(yesButton);
         UiLayoutUtilities.setFocus(yesButton);
      } else {
         getRootPane().setDefaultButton(noButton);
         UiLayoutUtilities.setFocus(noButton);
      }
      UiLayoutUtilities.centerOnScreen(this);
   }

   /*
      ==========================================
                   Buttons Panel
      ==========================================
   */

   private JPanel getButtonsPanel() {
      JPanel buttonsPanel;
      ButtonsIcons buttonsIcons;

      buttonsIcons = new ButtonsIcons();
      // The yes answer takes the OK slot of a shared OK/Cancel panel and the no answer takes the
      // Cancel slot, both without icons.
      buttonsPanel = buttonsIcons.getOkCancelPanel(yesLabel, null, noLabel, null);

      yesButton = buttonsIcons.getOkButton();
      // The component names keep the OK/Cancel roles whatever labels are shown.
      yesButton.setName("OkButton");
      noButton = buttonsIcons.getCancelButton();
      noButton.setName("CancelButton");

      return buttonsPanel;
   }

   private JButton getFirstButton() {
      JButton button;
      button = yesButton;
      if (OS.isMacOsX()) {
         button = noButton;
      }
      return button;
   }

   private JButton getSecondButton() {
      JButton button;
      button = noButton;
      if (OS.isMacOsX()) {
         button = yesButton;
      }
      return button;
   }

   private void createButtonListeners() {
      ButtonListener buttonListener;
      buttonListener = new ButtonListener();
      yesButton.addActionListener(buttonListener);
      noButton.addActionListener(buttonListener);
      // Without this listener, closing from the frame would leave answerYes at its previous value
      // rather than the chosen default.
      addWindowListener(new InstallerWindow());
   }

   // Response to button press
   private class ButtonListener implements ActionListener {
      public void actionPerformed(ActionEvent event) {
         Object source;
         source = event.getSource();
         // Matching is by object identity, so events from any other source leave the answer
         // unchanged and the dialog open.
         if (source == yesButton) {
            answerYes = true;
            exit();
         } else if (source == noButton) {
            answerYes = false;
            exit();
         }
      }
   }

   private class InstallerWindow extends WindowAdapter {
      public void windowClosing(WindowEvent event) {
         // Only closing events for this dialog itself count, and they answer with the default.
         if (event.getSource() == YesNoDialog.this) {
            answerYes = defaultYes;
            exit();
         }
      }
   }
}
