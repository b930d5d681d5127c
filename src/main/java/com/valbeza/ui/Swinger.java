/*
 * Chains three overridable hooks through two worker objects. StartSwingWorker's done() calls
 * swingBefore() and then creates and starts EndSwingWorker, whose doInBackground() calls
 * workInBackground() and whose done() calls swingAfter(). A Throwable from any hook sets gotError
 * and lastError, and each later hook checks isError() and is skipped. Call execute() to begin,
 * then poll isDone(), isError() and getLastError().
 */
package com.valbeza.ui;

/**
 * Runs swingBefore() on the Swing thread, then workInBackground() in the background,
 * then swingAfter() on the Swing thread. Any error stops the remaining steps.
 */
public abstract class Swinger {

    /**
     * Created anew by each execute() call.
     */
    private StartSwingWorker startSwingWorker = null;
    /**
     * Stays null until swingBefore() returns without throwing, so isDone() cannot report
     * completion before then.
     */
    private EndSwingWorker endSwingWorker = null;
    private boolean gotError = false;
    private Throwable lastError = null;

    public Swinger() {
        super();
    }

    public void swingBefore() {
    }

    public void workInBackground() {
    }

    public void swingAfter() {
    }

    public void execute() {
        startSwingWorker = new StartSwingWorker();
        startSwingWorker.execute();
    }

    /**
     * True only once the end worker exists and reports done; if swingBefore() throws, no end
     * worker is made and this stays false, so callers should also check isError().
     */
    public boolean isDone() {
        boolean isDone = false;

        if (endSwingWorker != null) {
            isDone = endSwingWorker.isDone();
        }

        return isDone;
    }

    public boolean isError() {
        return gotError;
    }

    public Throwable getLastError() {
        return lastError;
    }

    private void setGotError(boolean gotError) {
        this.gotError = gotError;
    }

    private void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }

    private class StartSwingWorker extends SwingWorker {

        StartSwingWorker() {
            super();
        }

        // Nothing to do in the background
        @Override
        public Object doInBackground() {
            // Placeholder result; only done() matters for this worker.
            return new Object();
        }

        @Override
        public void done() {
            try {

                swingBefore();
                // Starting the second worker here, after swingBefore(), is what orders the
                // background work after the first Swing step.
                endSwingWorker = new EndSwingWorker();
                endSwingWorker.execute();

            } catch (Throwable t) {

                setGotError(true);
                setLastError(t);
            }
        }
    }

    private class EndSwingWorker extends SwingWorker {

        EndSwingWorker() {
            super();
        }

        @Override
        public Object doInBackground() {
            Object ret = null;

            // An earlier failure in swingBefore() would already have stopped this worker from
            // being created, so this guards against errors set by other paths.
            if (!isError()) {
                try {

                    workInBackground();

                } catch (Throwable t) {

                    setGotError(true);
                    setLastError(t);
                }
            }

            ret = new Object();
            return ret;
        }

        @Override
        public void done() {

            // Skips swingAfter() when workInBackground() recorded an error.
            if (!isError()) {
                try {

                    swingAfter();

                } catch (Throwable t) {

                    setGotError(true);
                    setLastError(t);
                }
            }
        }
    }
}
