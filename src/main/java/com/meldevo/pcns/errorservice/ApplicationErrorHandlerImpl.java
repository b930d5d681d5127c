/*
 * Queues application error causes and delivers them one at a time to a data source under the
 * LogApplicationError object id. Callers use put, which wraps a plain string, or a keyed message
 * formatted from the bundle, in an ApplicationErrorEvent and adds it to a queue. The constructor
 * hands the run loop to the thread service. That loop blocks in waitOnReady until the handler is
 * unpaused and has a data source, then takes and sends one event. The paused flag, the stopped
 * flag and the data source are guarded by this object's monitor, and each setter calls notifyAll
 * so that waiters check again.
 */
package com.meldevo.pcns.errorservice;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.pcns.threadpool.ThreadService;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will log any PCNS errors by queuing them and
 * sending them to the data source.
 *
 * Conditions for processing application errors:
 *      Not Paused: If no messages are pending the paused state is irrelevant
 *      DataSource is set.
 *
 * call waitOnReady() to determine if the conditions exist.  If not, block until
 * the offending condition changes.
 *
 */
public class ApplicationErrorHandlerImpl implements ApplicationErrorHandler, Runnable, IDataConsumer {

    private static final Logger logger = LogManager.getLogger(ApplicationErrorHandlerImpl.class);

    /**
     * The handler starts paused, so nothing is sent until setPaused(false) is called, even after a
     * data source arrives.
     */
    private boolean paused = true;
    private IDataSource m11DataSource;
    /**
     * The queue is unbounded, so put never waits for space and fails only when interrupted.
     */
    private BlockingQueue<ApplicationErrorEvent> queue;
    private boolean stopped = false;
    private ResourceBundleWrapper bundle;
    /**
     * While this is true, both put methods return without queuing, so causes are lost rather than
     * held back.
     */
    private boolean suspended=false;

    public ApplicationErrorHandlerImpl(final @NonNull ThreadService threadService) {
        this.queue = new LinkedBlockingQueue<>();
        this.bundle = Utils.getUTF8ResourceBundle(ApplicationErrorHandler.BUNDLE_NAME, Locale.getDefault());
        threadService.schedule(this, 0, TimeUnit.SECONDS);
    }

    @Override
    public void put(String cause) {
        logger.debug("Adding error to application error handler. String: " + cause);
        if(suspended) {
            return;
        }
        put(new ApplicationErrorEvent(cause));
    }

    @Override
    public synchronized void setPaused(final boolean paused) {
        logger.debug("Setting application Error handler paused to: " + paused);
        this.paused = paused;
        this.notifyAll();
    }

    @Override
    public synchronized void stop() {
        setStopped(true);
    }

    @Override
    public synchronized void waitOnReady(){
        // The check runs in a loop because wait can return spuriously or after a notify meant for
        // another condition. A stop request ends the wait even when the other conditions still
        // fail.
        while(isPaused() || getDataSource() == null) {
            if(isStopped()) {
                break;
            }
            try {
                logger.debug("application Error handler waiting");
                logger.debug("Paused: " + paused );
                logger.debug("Datasource: "  + getDataSource());
                // wait releases the monitor, which lets setPaused, setDataSource and setStopped
                // run and send their notify.
                this.wait();
            } catch (InterruptedException e) {
                // The interrupt is logged but not restored, and the loop checks its conditions
                // again.
                logger.error("application error handler interrupted.  Checking conditions again.");
            }
        }
        logger.debug("Conditions are good, Proceed to process application errors.");
    }

    @Override
    public void run() {
        while(!isStopped()) {
            waitOnReady();
            try {
                // take blocks outside the monitor. The conditions are checked only before it, so
                // pausing while it is blocked does not hold back the event it returns.
                ApplicationErrorEvent errorEvent = queue.take();
                this.getDataSource().set(EventLoggingGroup.LogApplicationError.getObjectId(),errorEvent);
            } catch (InterruptedException e) {
                logger.error(e);
                // Restores the interrupt flag and ends the worker loop.
                Thread.currentThread().interrupt();
                break;
            } catch (InvalidValueException | InvalidObjectIdException |CommunicationException e){
                logger.error(e);
            }
        }
    }

    @Override
    public synchronized void setDataSource(IDataSource dataSource) {
        logger.debug("Setting data source on Configuration Service.");
        // A null argument is ignored, so a data source that has been set cannot be cleared through
        // this method.
        if(dataSource != null) {
            this.m11DataSource = dataSource;
            this.notifyAll();
        }
    }

    public synchronized IDataSource getDataSource() {
        return this.m11DataSource;
    }

    @Override
    public void clearLog() {
        logger.debug("Clearing the application log");
        queue.clear();
    }

    @Override
    public boolean isLogEmpty() {
        logger.debug("application Errors Pending log is empty: " + queue.isEmpty());
        return queue.isEmpty();
    }

    @Override
    public synchronized boolean isPaused() {
        logger.debug("application errors pending processor is paused: " + paused);
        return paused;
    }

    /**
     * Synchronized accessor to stopped variable
     *
     * @param stopped
     */
    public synchronized void setStopped(boolean stopped) {
        logger.debug("setStopped() : {}", stopped);
        this.stopped = stopped;
        notifyAll();
    }

    /**
     * Synchronized access to stopped
     * @return stopped
     */
    public synchronized boolean isStopped() {
        logger.debug("isStopped() - {}", stopped);
        return stopped;
    }

    /**
     * Integer arguments become strings so MessageFormat prints them as they are: 12345 shows as
     * "12345", not as the locale-grouped "12,345".
     */
    private Object[] convertValueToString(final Object[] params) {
        Object [] retval = new Object[params.length];
        for(int i = 0 ; i < params.length ; i++){
            if(params[i] instanceof Integer) {
                retval[i] = String.valueOf(params[i]);
            } else {
                retval[i] = params[i];
            }
        }
        return retval;
    }

    @Override
    public String formatMessage(final String key, final Object... params) {
        String retval = null;
        String message = Utils.getResourceString(bundle, key);
        // A varargs call with no arguments passes an empty array, which still goes through
        // MessageFormat. Only an explicit null skips formatting.
        if(params == null) {
            retval= message;
        } else {
            Object[] converted = this.convertValueToString(params);
            try {
                retval=  MessageFormat.format(message, converted);
            } catch (final IllegalArgumentException e) {
                logger.debug(e);
            }
        }
        // HTML-escapes the result, so "a < b" becomes "a &lt; b".
        return StringEscapeUtils.escapeHtml4(retval);
    }

    @Override
    public void put(ApplicationErrorEvent event) {
        if(suspended) {
            return;
        }
        try {
            // After an interrupt the event gets one more one-second offer. The interrupt flag is
            // restored on every path.
            queue.put(event);
        } catch (InterruptedException e) {
            logger.debug("application error handler interrupted.");
            try {
                logger.debug("offer it again");
                if(!queue.offer(event,1,TimeUnit.SECONDS))
                {
                    try {
                        logger.error("Message not logged:" + event.getFormatter().format(event));
                    } catch (FormatterException | UnsupportedLocaleException e1) {
                        logger.error("Message not logged");
                    }
                } else {
                    logger.debug("Message logged anyway");
                }
                Thread.currentThread().interrupt();
            } catch ( InterruptedException e1 ) {
                Thread.currentThread().interrupt();
                try {
                    logger.error("application error handler interrupted.  Message not logged:" + event.getFormatter().format(event));
                } catch (FormatterException | UnsupportedLocaleException e2) {
                    logger.error("application error handler interrupted.  Message not logged");
                }
            }
        }
    }

    @Override
    public void suspend(boolean suspend) {
        logger.debug("set suspended to " + suspend );
        this.suspended=suspend;
    }

    @Override
    public void put(String key, Object... arguments) {
        // The message is formatted before put(String) checks suspension, so formatting still
        // happens while suspended and its result is then dropped.
        this.put(formatMessage(key,arguments));
    }

}
