package com.valbeza.ui;

import java.awt.Component;

/**
 * Lays out and repaints a component on the event thread.
 */
public class UiLayoutRedraw implements Runnable
{
    private Component component;

    public UiLayoutRedraw(Component component)
    {
        // Assigned before this object queues itself, so run never sees a null component.
        // Constructing the object is enough to start the redraw.
        this.component = component;
        SwingRunner.invokeLater(this);
    }

    public void run()
    {
        component.invalidate();
        component.validate();
        component.repaint();
    }
}
