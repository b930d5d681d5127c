package com.valbeza.ui;

import javax.swing.JFrame;

/**
 * A hidden frame, for dialogs that have no frame of their own to belong to.
 */
public class UiLayoutFrame
{
    /**
     * Static, so every UiLayoutFrame instance hands out the same frame. The lock makes sure only
     * one is ever created.
     */
    private static JFrame frame;

    public JFrame getJFrame()
    {
        synchronized (UiLayoutFrame.class) {
            if (frame == null) {
                frame = new JFrame();
            }
            return frame;
        }
    }
}
