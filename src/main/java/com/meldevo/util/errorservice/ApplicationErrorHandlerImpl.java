package com.meldevo.util.errorservice;

import com.meldevo.pcns.errorservice.ApplicationErrorEvent;
import com.meldevo.util.configservice.ConfigurationKeys;
import com.meldevo.util.configservice.ConfigurationService;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The agent's configuration error dispatcher. ConfigurationService creates it paused, so errors
 * raised while the configuration loads are held; once it runs it writes each held error, and each
 * later one, into the Errors section of the main configuration under the section the error is
 * about (the entry that the agent's settings pages and components clear). It also serves as the
 * error handler of the configuration managers it hands errors to.
 */
public class ApplicationErrorHandlerImpl implements ApplicationErrorHandler,
        com.meldevo.pcns.errorservice.ApplicationErrorHandler, Runnable
{
    private static final Logger logger = LogManager.getLogger(ApplicationErrorHandlerImpl.class);

    /** the errors held while paused: { section, message } */
    private final Vector<String[]> theHeldErrors = new Vector<String[]>();
    private boolean thePaused = false;
    private boolean theSuspended = false;
    private boolean theStopped = false;

    /**
     * Starts dispatching: the held errors are written, and later ones as they come.
     */
    public void run()
    {
        setPaused(false);
    }

    public void put(String aSection, String aKey, Object[] aParams)
    {
        dispatch(aSection, formatMessage(aKey, aParams));
    }

    public void put(String aKey, Object... aParams)
    {
        // the settings managers give the section concerned first; the key's dots would split the ini entry
        dispatch(aParams != null && aParams.length > 0 ? String.valueOf(aParams[0]) : aKey, formatMessage(aKey, aParams));
    }

    public void put(String aCause)
    {
        dispatch(aCause, aCause);
    }

    public void put(ApplicationErrorEvent anEvent)
    {
        try
        {
            put(anEvent.getFormatter().format(anEvent));
        }
        catch (Exception e)
        {
            logger.error("put: " + e);
        }
    }

    private void dispatch(String aSection, String aMessage)
    {
        logger.warn(aSection + ": " + aMessage);
        synchronized (this)
        {
            if (theSuspended || theStopped)
            {
                return;
            }
            if (thePaused)
            {
                theHeldErrors.add(new String[] {aSection, aMessage});
                return;
            }
        }
        ConfigurationService.getInstance().getConfigurationManager().setProperty(ConfigurationKeys.ERRORS, aSection, aMessage);
    }

    /**
     * The text of aKey in the agent's bundle, with the parameters put in; the key and its
     * parameters where the bundle has no text for it.
     */
    public String formatMessage(String aKey, Object... aParams)
    {
        try
        {
            String text = ResourceBundle.getBundle(ApplicationErrorHandler.BUNDLE_NAME, Locale.getDefault()).getString(aKey);
            return MessageFormat.format(text, aParams);
        }
        catch (MissingResourceException e)
        {
            return aKey + " " + java.util.Arrays.toString(aParams);
        }
    }

    public void setPaused(boolean aPaused)
    {
        Vector<String[]> held;
        synchronized (this)
        {
            thePaused = aPaused;
            notifyAll();
            if (aPaused)
            {
                return;
            }
            held = new Vector<String[]>(theHeldErrors);
            theHeldErrors.clear();
        }
        for (String[] error : held)
        {
            dispatch(error[0], error[1]);
        }
    }

    public synchronized boolean isPaused()
    {
        return thePaused;
    }

    public synchronized void clearLog()
    {
        theHeldErrors.clear();
    }

    public synchronized boolean isLogEmpty()
    {
        return theHeldErrors.isEmpty();
    }

    /** Waits while the dispatcher is paused and not stopped. */
    public synchronized void waitOnReady()
    {
        while (thePaused && !theStopped)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void suspend(boolean aSuspend)
    {
        theSuspended = aSuspend;
    }

    public synchronized void stop()
    {
        theStopped = true;
        notifyAll();
    }
}
