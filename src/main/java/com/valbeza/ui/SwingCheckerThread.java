package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Component;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Swing expects user interface updates to occur only on the Swing thread.  This is done so the
 * programmer doesn't have to worry about the same contention issues other multi-threaded programmers do (deadlocks, etc).
 *
 * <p>This class helps programmers ensure their code is modifying user interfaces
 * on the Swing thread. Whenever the Swing thread wasn't used, this code
 * logs a stack trace showing how Swing was wrongly accessed.
 *
 * <p>Using this class is simple: Call the startChecking() method at the start of your program,
 * before the main window appears. Checking is enabled when the checker's log file already exists,
 * or by making a call to the setEnabled method.
 */
public class SwingCheckerThread extends Thread {

    public static String SwingCheckerThreadName = "swingcheckerthread";
    public static String SwingCheckerThreadLogName = SwingCheckerThreadName;
    public static String AddDirtyRegionProperty = SwingCheckerThreadName + ": add dirty region";

    private static Log log = null;
    private static boolean enabled = false;
    private static boolean LogCorrectThread = true;

    /**
     * The thread is never started here; constructing it is what installs the checker when enabled.
     */
    public SwingCheckerThread() {
        super();
        startChecker();
    }

    public SwingCheckerThread(Runnable target) {
        super(target);
        startChecker();
    }

    public static synchronized void startChecking() {
        if (enabled) {
            new SwingCheckerThread().startChecker();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Relies on the static initializer having created the log. Enabling only starts logging if no
     * log file exists yet; it does not install the checker.
     */
    public static void setEnabled(boolean enable) {
        if (enable) {
            if (!log.logFileExists()) {
                log.startLogging();
            }
        } else {
            log.stopLogging();
        }

        enabled = enable;
    }

    public static Log getLog() {
        return log;
    }

    static {
        // Checking starts out enabled only when the log file already exists; setEnabled can change
        // that later.
        log = new Log(SwingCheckerThreadLogName);
        enabled = log.logFileExists();
    }

    /**
     * Installs a new Checker as the global RepaintManager, replacing the current one. It does
     * nothing while disabled, so enabling later needs another startChecking call.
     */
    protected synchronized void startChecker() {

        if (enabled) {
            Checker checker = new Checker();
            RepaintManager.setCurrentManager(checker);
        }
    }

    protected class Checker extends RepaintManager {

        private int tabCount = 0;
        private PropertyChangeSupport changer = null;

        public Checker() {
            changer = new PropertyChangeSupport(this);
        }

        @Override
        public synchronized void addInvalidComponent(JComponent c) {
            checkThread(c);
            super.addInvalidComponent(c);
        }

        @Override
        public synchronized void addDirtyRegion(JComponent c, int x, int y, int w, int h) {

            // Checked before delegating, so the logged trace shows the code that asked for the
            // repaint.
            checkThread(c);

            // Fire event, so anyone else can test now...
            PropertyChangeEvent event = new PropertyChangeEvent(c, SwingCheckerThread.AddDirtyRegionProperty, null, new Rectangle(x, y, w, h));
            // The old value is null, so the event is always delivered. Listeners run synchronously
            // on the calling thread while this manager's lock is held.
            changer.firePropertyChange(event);

            super.addDirtyRegion(c, x, y, w, h);
        }

        public void addListener(PropertyChangeListener listener) {
            // Give hooks for another object to test this code
            changer.addPropertyChangeListener(listener);
        }

        private void checkThread(JComponent c) {

            if (SwingUtilities.isEventDispatchThread()) {

                // Swing must be called from the AWT/Swing Thread...
                if (LogCorrectThread) {
                    // LogCorrectThread is private and nothing here changes it, so every call on
                    // the event dispatch thread is logged as well.
                    logStackTrace("Called correctly in EDT. This is informational only. NOT AN ERROR.");
                }

            } else {

                // Not correct...should have been called on the Swing thread.
                logStackTrace("Must be called from Swing/AWT Event Dispatch Thread");
            }
        }

        private String getStacktraceAsString(Throwable t) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(out);
            t.printStackTrace(ps);
            ps.flush();
            // Converts the bytes with the platform default charset.
            return out.toString();
        }

        private void dumpComponentTree(Component c) {

            log.write("----------Component Tree");

            resetTabCount();
            while (c != null) {

                log.write(getTabIndent() + c.toString());
                log.write(getTabIndent() + "Showing:" + c.isShowing() + " Visible: " + c.isVisible());

                c = c.getParent();
                incrementTabCount();
            }

        }

        private void resetTabCount() {
            tabCount = 1;
        }

        private void incrementTabCount() {
            ++tabCount;
        }
        private String getTabIndent() {
            StringBuffer buf = new StringBuffer();
            int i = 0;
            while (i < tabCount) {
                buf.append("\t");
                ++i;
            }
            return buf.toString();
        }

        void logStackTrace(String description) {

            // The exception is never thrown; it only captures the current stack, and the
            // description becomes the first line of the trace.
            Exception e = new Exception(description);
            String stacktrace = getStacktraceAsString(e);
            log.write(stacktrace);
        }
    }
}
