/*
 * Shows one or more lines of error text with an OK button in a modal AWT dialog owned by a newly
 * created Frame. The constructors only store the title and a copy of the lines. Components are
 * built in addNotify, when the native peer is created: one centred bold label per line, then a
 * button panel, stacked in a single-column grid. The OK button and the window's close box both
 * call done, which hides the dialog. The static show methods build and display a dialog in one
 * call.
 */
package com.valbeza.ui.awt;

import com.valbeza.ui.Fonts;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ErrorDialog extends java.awt.Dialog {
   /**
    * A constant false, so debug never prints.
    */
   static final boolean debugging = false;
   static final String DefaultTitle = "Error";

   java.awt.Label errorLabel;
   java.awt.TextArea textArea;
   java.awt.Panel buttonPanel;
   java.awt.Button okButton;

   String title;
   String [] message;

   /**
    * The OK button and the close box share done, so both dismiss the dialog the same way.
    */
   void okButton_Clicked(ActionEvent event) {
      done ();
   }

   void ErrorDialog_WindowClosing(WindowEvent event) {
      done ();
   }

   /**
    * Hiding a modal dialog lets the blocked show() call return to its caller.
    */
   void done () {
      hide ();
      debug ("done");
   }

   public ErrorDialog(String message) {
      this (DefaultTitle, message);
   }

   public ErrorDialog(String title, String message) {
      super (new Frame (), true);
      this.title = title;
      // A single message is wrapped in a one-element array, so addNotify handles both constructor
      // forms with the same loop.
      this.message = new String[1];
      this.message[0] = message;
   }

   public ErrorDialog(String title, String [] message) {
      super (new Frame (), true);
      this.title = title;
      // The lines are copied, so later changes to the caller's array do not alter the dialog. A
      // null array fails here on message.length.
      this.message = new String[message.length];
      System.arraycopy (message, 0, this.message, 0, message.length);
   }

   public synchronized void show () {
      debug ("called show ()");
      super.show ();
      debug ("exited show ()");

   }

   public void addNotify() {
      // The peer is created first, so the insets() values read below are real.
      super.addNotify();

      int rows;

      debug ("message length is " + message.length);

      // One row per message line plus one for the buttons. For two lines that is 3 rows, with
      // 5-pixel gaps between them.
      rows = 1 + message.length;
      setLayout(new GridLayout(rows,1,5,5));
      // The content area is 430 by 270 pixels, and the insets are added so the border does not eat
      // into it.
      resize(insets().left + insets().right + 430, insets().top + insets().bottom + 270);
      setBackground(new Color(12632256));
      for (int row=0; row<message.length; row++) {
         Label label = new Label(message[row], Label.CENTER);
         label.setFont(Fonts.Bold);
         add(label);
      }

      buttonPanel = new Panel();
      // A null layout means the reshape call on okButton places it at absolute coordinates inside
      // the panel.
      buttonPanel.setLayout(null);
      buttonPanel.reshape(insets().left + 0, insets().top + 0, 430, 86);
      add(buttonPanel);

      okButton = new Button ("Ok");
      okButton.reshape(197, 25, 60, 40);
      buttonPanel.add(okButton);

      setTitle(title);

      // The listeners are attached here rather than in a constructor, next to the components they
      // watch.
      addWindowListener (new Window ());
      Action action;
      action = new Action ();
      okButton.addActionListener (action);
   }

   static public void show (String title, String message) {
      String [] list = new String[1];
      list[0] = message;
      show (title, list);
   }

   static public void show (String title, String [] lines) {
      // Because the dialog is modal, this returns only after the user dismisses it.
      new ErrorDialog (title, lines).show ();
   }

   static void debug (String message) {
      if (debugging) {
         System.out.println ("ErrorDialog: " + message);
      }
   }

   class Action implements ActionListener {
      public void actionPerformed (ActionEvent event) {
         Object object = event.getSource ();
         if (object == okButton) okButton_Clicked (event);
      }
   }

   class Window extends WindowAdapter {
      public void windowClosing (WindowEvent event) {
         Object object = event.getSource ();
         if (object == ErrorDialog.this) ErrorDialog_WindowClosing (event);
      }
   }

   /**
    * Shows a two-line sample dialog for manual testing.
    */
   static public void main (String [] argv) {
      show ("Error test",
            new String [] {"test", "line 2"}
      );
   }
}
