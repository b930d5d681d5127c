/*
 * Builds the localized countdown text for a pending shutdown or hibernation. The constructor
 * stamps the creation time. Each call to the two-argument format subtracts the whole seconds
 * elapsed since then from the stored delay, splits the rest into minutes and seconds, and fills
 * them into the pattern chosen by the hibernation flag. The one-argument form takes the locale
 * from the IPCBESettings data model, and on any exception it logs and returns null.
 */
package com.meldevo.m11.components.picard.EventFormatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** formatter for Shutdown pending event. */
public class AdminShutdownPending implements IFormatter, Serializable {

    private static final long kMillSecondsToSeconds = 1000;

    private static final String kShutdownKey = "AdminShutdownPending";
    private static final String kHibernateKey   = "AdminHibernatePending";
    private static final String kGroupName = "AdminShutdownPending Formatter";
    private static final String kResourceFile =
            "com.meldevo.m11.components.picard.EventFormatters.I18N.event";

    /**
     * Delay in seconds, since elapsed seconds are subtracted from it in format.
     */
    private long theShutdownDelay;
    private long theTimeOfCreation;
    private boolean theHibernationFlag;

    public AdminShutdownPending(long aShutdownDelay, boolean aHibernationFlag) {
        theShutdownDelay = aShutdownDelay;
        theHibernationFlag = aHibernationFlag;
        theTimeOfCreation = System.currentTimeMillis();
    }

    /**
     * The message gives the remaining time in minutes and seconds.
     */
    @Override
    public String format(Object anArgs) {
        Locale locale = DataModelRegistry.getDataModel(IPCBESettings.class).getLocale();	
        try {
            return format(anArgs, locale);
        } catch(UnsupportedLocaleException e){
            DEBUG.Log(kGroupName, "Default locale not supported");
        } catch(Exception e) {
            DEBUG.Log(kGroupName, "Unknown error",
                      new StackTraceDebugModel(e));
        }
        return null;
    }

    @Override
    public String format(Object arg0, Locale aLocale)
            throws UnsupportedLocaleException {
        ResourceBundle resource = ResourceBundle.getBundle(kResourceFile, aLocale, ResourceBundle.Control.getNoFallbackControl (ResourceBundle.Control.FORMAT_PROPERTIES));
        long now = System.currentTimeMillis();
        // Integer division truncates. With a 300 second delay formatted 70.5 s after construction,
        // elapsed is 70 and remaining is 230, giving {0}=3 minutes and {1}=50 seconds. Past the
        // deadline the value goes negative and both parts keep the sign, so -75 yields -1 and -15.
        long resultSeconds = (now - theTimeOfCreation) / kMillSecondsToSeconds;
        resultSeconds = theShutdownDelay - resultSeconds;

        Long seconds = resultSeconds % 60;
        Long minutes = resultSeconds / 60;

        Object[] argList = { minutes, seconds };

        // The locale is set before applyPattern so that number subformats in the pattern use
        // aLocale, not the default format locale used by the static MessageFormat.format.
        MessageFormat formatter = new MessageFormat("");
        formatter.setLocale(aLocale);
        String formatStr = null;
        if( theHibernationFlag == true ) 
        {
        	formatStr = resource.getString(kHibernateKey);
        } else {
        	formatStr = resource.getString(kShutdownKey);
        }
        formatter.applyPattern(formatStr);


        return formatter.format(argList);
    }

}
