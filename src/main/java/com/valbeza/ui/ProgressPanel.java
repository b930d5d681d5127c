/*
 * Shows one wizard step that owns a slice of a single 0 to 1000 progress bar, shared through
 * static fields by every instance of this class. Each constructor appends the panel's name to
 * panelNames and adds its shares to the total. Entering a panel, by an "enter" message or by
 * showNextPanel, works out its slice from the shares already used. Leaving stores the bar value
 * and counts the panel's shares as used, so the next panel starts where this one stopped. Within a
 * slice the bar moves by explicit updates or an AutoTimer, while the last listed panel fills the
 * bar to the top before advancing.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgressPanel extends WizardPanel implements MessageListener {

    /**
     * Static, so every panel writes to the same progress log.
     */
    protected static final Log progressLog = new Log("progress");

    private static final int ProgressBarMinValue = 0;
    /**
     * Each panel's slice is a fraction of this range, and passing this value to updateProgressBar
     * pushes a panel to the top of its slice.
     */
    private static final int ProgressBarMaxValue = 1000;

    /**
     * Milliseconds between AutoTimer ticks.
     */
    private static final int TimePerTick = 50;
    
    /**
     * Names in construction order; a panel's index here decides whether it counts as the last one.
     */
    private static List panelNames = new Vector();
    /**
     * Created once and never set back to null in this class, so only the first startProgressTimer
     * call in the program schedules a task.
     */
    private static Timer progressTimer = null;

    /**
     * Sum of getPanelProgressShares over every panel constructed so far; forced to at least 1
     * before any division.
     */
    private static int totalProgressShares = 0;
    /**
     * Shares of panels already left; multiplied by the per-share width to give the next panel's
     * minimum.
     */
    private static int usedProgressShares = 0;
    /**
     * Bar value stored when a panel is left, so prepareToEnter can preset the next panel's bar.
     */
    private static int savedProgressBarValue = 0;

    private static String upperStatusText = "";
    private static String lowerStatusText = "";
    private static String progressBarStatusText = "";

    protected JLabel progressBarLabel;
    protected AutoProgressBar progressBar;

    private boolean progressBarStarted = false;
    /**
     * Set only in the last-panel branch of showNextPanel and removed in stopTimerAndListeners, so
     * this panel adds at most one listener at a time.
     */
    private ChangeListener progressBarListener = null;
    
    private Timer autoTimer = null;
    private int panelSeconds = 0;
    /**
     * Top of this panel's slice; once the bar reaches it, updateProgressBar only stops the auto
     * timer.
     */
    private int panelMaxValue = 0;
    /**
     * Slice width, computed on entry from this panel's share of the total.
     */
    private int panelMaxOffset = 0;
    /**
     * Last requested position, reset to 0 on entry; incrementProgressBar adds to it and caps it at
     * ProgressBarMaxValue.
     */
    private int virtualPercent = 0;

    /**
     * Lets enterPanel run its setup once even when both the "enter" message and showNextPanel call
     * it; leavePanel clears it.
     */
    private boolean entered = false;

    /**
     * The slice width is computed only on entry, from the share total at that moment, so it
     * reflects every panel constructed before then.
     */
    public ProgressPanel (PropertyList preferences) {
        super(preferences);
        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder(12));
        add(getPanel());
        panelNames.add(getName());
        totalProgressShares += getPanelProgressShares();
        log("new status panel " + getName());
        log("cumlative progress shares: " + totalProgressShares);
    }

    /**
     * Only "enter" and "leave" strings sent by this same panel are acted on; other senders and
     * message types are ignored.
     */
    public void gotMessage (Object from, Object message) {
        if (from == this && message instanceof String) {
            String command = (String) message;
            if (command.equals("enter")) {
                enterPanel();
            }
            if (command.equals("leave")) {
                leavePanel();
            }
        }
    }

    /**
     * A panel that is not last pushes the bar to its slice top and advances at once. The last
     * panel stops its auto timer and waits: if the bar is already maximized the advance is
     * scheduled one second later, otherwise the bar is asked to maximize and
     * ProgressChangeListener starts that timer once the bar reports the maximum.
     */
    public void showNextPanel () {
        log("entering show next panel");
        enterPanel();
        log("progressBarStarted: " + progressBarStarted);
        if (isLastSharedPanel()) {
            log("last shared panel");
            stopAutoTimer();
            if (progressBarListener == null) {
                log("adding last progress bar listener for " + getName());
                progressBarListener = new ProgressChangeListener();
                progressBar.addChangeListener(progressBarListener);
            }
            if (progressBar.isMaximized()) {
                startProgressTimer();
            } else {
                log("maximizing progress bar for " + getName());
                progressBar.maximize();
            }
        } else {
            updateProgressBar(ProgressBarMaxValue);
            superShowNextPanel();
        }
    }

    /**
     * Presets the bar to where the previous panel left it before this one shows, so the bar does
     * not jump back.
     */
    public void prepareToEnter () {
        log("presetting progress bar: " + savedProgressBarValue);
        progressBar.setValueNow(savedProgressBarValue);
        updateLabelsNow();
    }

    /**
     * Only the first call after a stop reads getEstimatedTime, and enterPanel uses that value to
     * decide whether an auto timer runs.
     */
    public void startProgressBar () {
        if ( ! progressBarStarted) {
            progressBarStarted = true;
            panelSeconds = getEstimatedTime();
            log("estimated time: " + panelSeconds + " seconds");
            progressBar.start();
        }
    }

    public void stopProgressBar () {
        progressBarStarted = false;
        progressBar.stop();
    }

    public void pauseProgressBar () {
    }

    public void incrementProgressBar () {
        incrementProgressBar(1);
    }

    /**
     * Adds to the last requested position, capped at ProgressBarMaxValue, and redraws through
     * updateProgressBar.
     */
    public void incrementProgressBar (int amount) {
        virtualPercent += amount;
        if (virtualPercent > ProgressBarMaxValue) {
            virtualPercent = ProgressBarMaxValue;
        }
        updateProgressBar(virtualPercent);
    }

    /**
     * Maps percent into the slice as min + offset * percent / 100, capped at panelMaxValue. With
     * four one-share panels and two used, min is 500 and offset 250, so 50 gives 625, while
     * ProgressBarMaxValue (1000) gives 500 + 2500 = 3000, capped at 750.
     */
    public void updateProgressBar (int percent) {
        virtualPercent = percent;
        if (progressBar.getValue() < panelMaxValue) {
            double n = panelMaxOffset * ((double)percent / 100F);
            int scaled = (int)n;
            int value = getPanelMinValue() + scaled;
            if (value > panelMaxValue) {
                value = panelMaxValue;
            }
            log(getName() + " scaled: " + scaled + " value: " + value);
            progressBar.setValue(value);
        } else {
            stopAutoTimer();
        }
    }

    /**
     * The shared status text changes only for non-blank text that differs from the current text,
     * and it is then shown at once.
     */
    public void updateProgressBarLabel (String description) {
        if (isNewStatusText(description, progressBarStatusText)) {
            log("updating progressBarLabel: " + progressBarStatusText);
            log("                     with: " + description);
            progressBarStatusText = description;
            updateLabelsNow();
        }
    }

    /**
     * The name is removed when the panel is disabled. This shifts the panel indices and the
     * last-panel test. totalProgressShares stays as it is.
     */
    public void setEnabledNamedPanel (String name, boolean enabled) {
        super.setEnabledNamedPanel(name, enabled);
        if ( ! enabled) {
            panelNames.remove(name);
        }
    }

    public boolean isCancelButtonEnabled () {
        return false;
    }

    public boolean isNextButtonEnabled () {
        return false;
    }

    public boolean isPreviousButtonEnabled () {
        return false;
    }

    /**
     * Default weight of one share; a subclass returning 2 out of a total of 4 gets a slice 500
     * wide.
     */
    public int getPanelProgressShares () {
        return 1;
    }
    /**
     * Zero means no auto timer; a positive number of seconds starts AutoTimer, which derives its
     * step size from it.
     */
    public int getEstimatedTime () {
        return 0;
    }

    public void setIndeterminate (boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    /**
     * Places the progress panel between two vertical spacer rows.
     */
    protected JPanel getPanel () {
        JPanel outerPanel = new JPanel();
        GridBagControl g = new GridBagControl(outerPanel);

        g.addVerticalSpace();
        JPanel panel = getProgressPanel();

        g.add(GridBagControl.fillHorizontalConstraints(GridBagControl.getDefaultConstraints()), panel);
        g.endRow();

        g.addVerticalSpace();

        return outerPanel;
    }

    protected JPanel getProgressPanel () {
        JPanel panel = new JPanel();
        GridBagControl g = new GridBagControl(panel);

        GridBagConstraints c;
        c = GridBagControl.fillHorizontalConstraints(
            GridBagControl.getDefaultConstraints());

        // Every panel uses the same 0 to 1000 range, since all slices are measured on one scale.
        progressBar = new AutoProgressBar();
        progressBar.setName(getName());
        progressBar.setMinimum(ProgressBarMinValue);
        progressBar.setMaximum(ProgressBarMaxValue);
        progressBar.setForeground(Color.blue);
        g.add(c, progressBar);
        g.endRow();

        // A run of spaces gives the label some width before any status text arrives.
        String labelText = "                                        ";
        progressBarLabel = new JLabel(labelText);
        Fonts.setFont(progressBarLabel, Fonts.Small);
        g.add(c, progressBarLabel);
        g.endRow();

        return panel;
    }

    private static void log (String s) {
        progressLog.write(s);
    }

    /**
     * Example with three one-share panels and none used: min 0, offset (int)(1000 / 3.0) = 333,
     * max 333. The third panel has min 333 * 2 = 666 but, being last, gets max 1000, so integer
     * rounding leaves no unreachable gap at the top.
     */
    private void enterPanel () {
        if ( ! entered) {
            log("entering panel " + getName());
            entered = true;
            if (totalProgressShares <= 0) {
                totalProgressShares = 1;
            }
            startProgressBar();
            updateLabelsNow();
            log("panel index of " + getName() + " is " + getProgressPanelIndex());
            log("panel's progress bar share: " + getPanelProgressShares());
            log("usedProgressShares: " + usedProgressShares);
            log("savedProgressBarValue: " + savedProgressBarValue);
            log("panel min value: " + getPanelMinValue());
            panelMaxOffset = (int)((ProgressBarMaxValue / (double)totalProgressShares) * (double)getPanelProgressShares());
            log("panel max offset =: " + panelMaxOffset);
            virtualPercent = 0;
            if (isLastSharedPanel()) {
                panelMaxValue = ProgressBarMaxValue;
            } else {
                panelMaxValue = getPanelMinValue() + panelMaxOffset;
            }
            log("panel max value: " + panelMaxValue);
            // Only a positive estimate from startProgressBar starts a timer.
            if (panelSeconds > 0) {
                startAutoTimer();
            }
        }
    }

    /**
     * Stopping the timer first means no tick moves the bar after its end value is stored; counting
     * this panel's shares then raises the next panel's minimum.
     */
    private void leavePanel () {
        log("leaving panel " + getName());
        entered = false;
        stopTimerAndListeners();
        stopProgressBar();
        savedProgressBarValue = progressBar.getValue();
        log("saving progress bar end value for " + getName() + ": " + savedProgressBarValue);
        usedProgressShares += getPanelProgressShares();
        log("used progress bar shares: " + usedProgressShares);
    }

    /**
     * The advance runs one second after scheduling, on the java.util.Timer thread.
     */
    private void startProgressTimer () {
        if (progressTimer == null) {
            log("waiting for progress bar to maximize");
            int timeout = 1000;
            progressTimer = new Timer();
            progressTimer.schedule(new ProgressTimer(), timeout);
        }
    }

    /**
     * At most one auto timer per panel; the first tick comes after one TimePerTick delay, then one
     * every TimePerTick ms.
     */
    private void startAutoTimer () {
        if (autoTimer == null) {
            log("starting auto progress bar timer");
            autoTimer = new Timer();
            autoTimer.schedule(new AutoTimer(panelSeconds), TimePerTick, TimePerTick);
        }
    }

    /**
     * Clearing the field lets a later startAutoTimer create a new timer; does nothing when no
     * timer runs.
     */
    private void stopAutoTimer () {
        if (autoTimer != null) {
            log("cancelling auto timer");
            autoTimer.cancel();
            autoTimer = null;
        }
    }

    private void stopTimerAndListeners () {
        if (progressBarListener != null) {
            log("removing progress bar listener");
            progressBar.removeChangeListener(progressBarListener);
            progressBarListener = null;
        }
        stopAutoTimer();
    }

    /**
     * Detaches the listener and timer first, so no tick or bar event from this panel calls back
     * after the page changes.
     */
    private void superShowNextPanel () {
        stopTimerAndListeners();
        log("showing next panel after " + getName());
        super.showNextPanel();
    }

    /**
     * Integer division per share: with a total of 3 and 2 used this is 333 * 2 = 666.
     */
    private int getPanelMinValue () {
        if (totalProgressShares <= 0) {
            totalProgressShares = 1;
        }
        return (ProgressBarMaxValue / totalProgressShares) * usedProgressShares;
    }

    private boolean isFirstSharedPanel () {
        return (getProgressPanelIndex() <= 0);
    }

    /**
     * Disabling panels shortens panelNames, so a panel can become last after construction; an
     * empty list makes every panel last, since -1 >= -1.
     */
    private boolean isLastSharedPanel () {
        return (getProgressPanelIndex() >= (panelNames.size() - 1));
    }

    private int getProgressPanelIndex () {
        return panelNames.indexOf(getName());
    }

    /**
     * Rejects null, blank and unchanged text.
     */
    private boolean isNewStatusText (String newText, String oldText) {
        return (newText != null && newText.trim().length() > 0 && ( ! newText.equals(oldText)));
    }

    /**
     * Copies the shared status text into this panel's label only when it is non-blank and differs
     * from what the label already shows.
     */
    private synchronized void updateLabelsNow () {
        synchronized (progressBarStatusText) {
            if (isNewStatusText(progressBarStatusText, progressBarLabel.getText())) {
                log("changing progressBarLabel from: " + progressBarLabel.getText());
                log("                            to: " + progressBarStatusText);
                UiLayoutUtilities.update(progressBarLabel, progressBarStatusText);
            }
        }
    }

    /**
     * For the last panel, this starts the delayed advance the first time the bar reports it is
     * maximized. If the panel is no longer last when an event arrives, it tops up the slice when
     * needed and advances at once.
     */
    private class ProgressChangeListener implements ChangeListener {
        public void stateChanged (ChangeEvent e) {
            AutoProgressBar thisProgressBar = (AutoProgressBar)e.getSource();
            if (isLastSharedPanel()) {
                if (thisProgressBar.isMaximized()) {
                    if (progressTimer == null) {
                        log("progress bar maximized");
                        startProgressTimer();
                    }
                }
            } else {
                int progressBarValue = thisProgressBar.getValue();
                if (progressBarValue < panelMaxValue) {
                    log("progress bar value: " + progressBarValue);
                    updateProgressBar(ProgressBarMaxValue);
                }
                superShowNextPanel();
            }
        }
    }

    /**
     * Runs on the java.util.Timer thread, not the Swing event thread.
     */
    private class ProgressTimer extends TimerTask {
        public synchronized void run () {
            superShowNextPanel();
        }
    }

    /**
     * Turns the estimated seconds into steps. For 10 s, 10000 / 50 = 200 ticks, at most 1000, so
     * each tick adds 1000 / 200 = 5. For 100 s, 2000 ticks exceed 1000, so one step is added every
     * 2000 / 1000 = 2 ticks.
     */
    private class AutoTimer extends TimerTask {

        int ticksPerPercent;
        int percentPerTick;
        int ticks = 0;

        public AutoTimer (int secondsForPanel) {
            debug("secondsForPanel: " + secondsForPanel);
            debug("timePerTick: " + TimePerTick);
            // The division is done in int before the result becomes a double.
            double totalTicks = (1000 * secondsForPanel) / TimePerTick;
            debug("total ticks: " + totalTicks);
            if (totalTicks > ProgressBarMaxValue) {
                ticksPerPercent = (int)(totalTicks / ProgressBarMaxValue);
                debug("ticks per percent %: " + ticksPerPercent);
                percentPerTick = 0;
            } else {
                percentPerTick = (int)(ProgressBarMaxValue / totalTicks);
                debug("percent per tick %: " + percentPerTick);
                ticksPerPercent = 0;
            }
        }

        /**
         * Keeps ticking until stopAutoTimer; updateProgressBar calls it once the bar reaches the
         * slice top.
         */
        public synchronized void run () {
            ticks++;
            debug("ticks : " + ticks);
            if (percentPerTick > 0) {
                incrementProgressBar(percentPerTick);
            } else {
                if ((ticks % ticksPerPercent) == 0) {
                    incrementProgressBar();
                }
            }
        }

        private void debug (String s) {
            log(getName() + " auto timer " + s);
        }
    }
}
