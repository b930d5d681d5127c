package com.valbeza.ui;

/**
 * Runs doInBackground off the event thread, then done on it.
 */
public abstract class SwingWorker extends javax.swing.SwingWorker<Object, Object>
{
}
