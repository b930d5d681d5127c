/*
 * Invalidates, revalidates and repaints a component on the Swing event dispatch thread, at once
 * when already on it, otherwise queued with invokeLater.
 */
package com.valbeza.ui;

import java.awt.Component;

import javax.swing.SwingUtilities;

class UiUtilitiesRedraw implements Runnable {
  Component component;

  public UiUtilitiesRedraw(Component component) {
    if (SwingUtilities.isEventDispatchThread()) {
      redraw(component);
    }
    else {
      this.component = component;
      SwingUtilities.invokeLater(this);
    }
  }

  public void run() {
    try {
      // Any throwable from a queued redraw is discarded here.
      redraw(component);
    } catch (Throwable thr) {}
  }

  void redraw(Component component) {
    component.invalidate();
    Thread.yield();
    component.validate();
    Thread.yield();
    component.repaint();
    Thread.yield();
  }

}
