/*
 * A Swing frame shows a progress bar and a status line while files are fetched, and records
 * whether the work succeeded. Worker code updates it through setStatus and setProgressBar, reports
 * failure through setError, and signals the end with notifyDone, which releases a thread blocked
 * in waitUntilDone. Both of those methods use the frame's own monitor to share the done flag.
 * Closing the window counts as a cancel.
 */
package com.valbeza.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class FileProgressUI extends JFrame {

    /**
     * Starts true, and setError and userCanceled only ever set it to false; no method here sets it
     * back to true.
     */
    protected boolean ok = true;
    JLabel status;
    JProgressBar progressBar;
    protected boolean firewallError;
    Exception error;
    /**
     * Read and written only inside the synchronized waitUntilDone and notifyDone, so the frame's
     * monitor makes the change visible across threads.
     */
    private boolean done;

    public FileProgressUI() {
        Container c = getContentPane();
        c.add(createMainPanel(), "Center");
        setTitle("Getting files...");
        // Routes the window's close button to userCanceled, so a waiting caller sees isOk return
        // false.
        FileProgressUI.FileProgressUIWindow lWindow = new FileProgressUI.FileProgressUIWindow(this);
        addWindowListener(lWindow);
        pack();
        UiUtilities.centerOnScreen(this);
    }

    void FileProgressUI_WindowClosing(java.awt.event.WindowEvent event) {
        userCanceled();
    }

    /**
     Returns a vertical Box holding a panel with the progress bar and the
     status label.
     */
    Box createMainPanel() {
        Box mainPanel;
        EmptyBorder emptyBorder;
        Font boldFont;
        int PanelWidth = 400;
        int Margin = 20;
        JPanel p;

        emptyBorder = new EmptyBorder(Margin, Margin, Margin, Margin);
        boldFont = new Font("BoldFont", Font.BOLD, 12);

        p = new JPanel(new GridLayout(2, 1));
        p.setBorder(emptyBorder);

        progressBar = new JProgressBar();
        // With a maximum of 100, values passed to setProgressBar read as percentages until
        // setProgressBarMaximum changes the range.
        progressBar.setMaximum(100);
        p.add(progressBar);
        status = new JLabel("");
        p.add(status);

        mainPanel = Box.createVerticalBox();
        // The rigid area is PanelWidth by 1 pixel, so pack makes the frame at least 400 pixels
        // wide whatever the label holds.
        mainPanel.add(Box.createRigidArea(new Dimension(PanelWidth, 1)));
        mainPanel.add(p);

        return mainPanel;
    }

    public void setStatus(String text) {
        UiUtilities.update(status, text);
    }

    public void setProgressBarMaximum(int value) {
        progressBar.setMaximum(value);
    }

    public void setProgressBar(int value) {
        UiUtilities.update(progressBar, value);
    }

    public boolean isOk() {
        boolean z;

        z = false;
        // For example, ok true with firewallError true still yields false.
        if (ok && !firewallError) {
            z = true;
        }

        return z;
    }

    public boolean isFirewallError() {
        return firewallError;
    }

    public void setError(Exception e) {
        error = e;
        ok = false;
    }

    public Exception getError() {
        return error;
    }

    protected void userCanceled() {
        ok = false;
    }

    /**
     * Blocks until notifyDone. Returns at once if notifyDone has already been called. An interrupt
     * also returns early, with no indication.
     */
    public synchronized void waitUntilDone() {
        try {
            // The loop re-checks done after each wakeup, so a spurious wakeup does not end the
            // wait early.
            while (!done) {
                wait();
            }
        } catch (java.lang.InterruptedException ie) {
        }
    }

    protected synchronized void notifyDone() {
        done = true;
        // notify wakes only one waiting thread, so a second caller of waitUntilDone stays blocked.
        notify();
    }

    // Treats closing the window as a user cancel.
    static class FileProgressUIWindow extends java.awt.event.WindowAdapter {

        final FileProgressUI owner;

        public void windowClosing(java.awt.event.WindowEvent event) {
            Object object = event.getSource();
            // Ignores closing events from any window other than its own frame.
            if (object == owner) {
                owner.FileProgressUI_WindowClosing(event);
            }
        }

        FileProgressUIWindow(FileProgressUI owner) {
            this.owner = owner;
        }
    }
}
