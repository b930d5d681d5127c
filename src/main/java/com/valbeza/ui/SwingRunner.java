package com.valbeza.ui;

import javax.swing.SwingUtilities;

/**
 * Runs code on the Swing event thread.
 */
public class SwingRunner
{
    /**
     * Runs the code on the event thread and waits for it; on the event thread itself it runs at once.
     */
    public static void invokeAndWait(Runnable runnable)
    {
        // SwingUtilities.invokeAndWait throws an Error when called from the event thread, so the
        // code runs inline there and its exceptions pass straight through.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can see it. The runnable may still run
                // later on the event thread.
                Thread.currentThread().interrupt();
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable t = e.getCause();
                // An unchecked exception from the runnable is rethrown as it is. A checked
                // exception or an Error is wrapped.
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new RuntimeException(t);
            }
        }
    }

    public static void invokeLater(Runnable runnable)
    {
        SwingUtilities.invokeLater(runnable);
    }
}
