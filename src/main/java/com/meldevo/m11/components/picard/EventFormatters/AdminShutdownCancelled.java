/*
 * Builds the localized event text saying that a scheduled shutdown or hibernation was cancelled.
 * The one-argument format reads the locale from the IPCBESettings data model and delegates to the
 * two-argument form. That form loads the event bundle, renders the stored time as a short date and
 * time, and puts it into the pattern chosen by the hibernation flag. The format argument itself is
 * ignored.
 */
package com.meldevo.m11.components.picard.EventFormatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

public class AdminShutdownCancelled implements IFormatter, Serializable {

    private static final String kShutdownKey    = "AdminShutdownCancelled";
    private static final String kHibernateKey   = "AdminHibernateCancelled";
    private static final String kGroupName      = "AdminShutdownCancelled Formatter";
    private static final String kResourceFile   =
            "com.meldevo.m11.components.picard.EventFormatters.I18N.event";


    /**
     * Milliseconds since the epoch, passed straight to the Date constructor when formatting.
     */
    private long                theScheduledShutdownTime;
    private boolean             theHibernationFlag;

    public AdminShutdownCancelled(long aScheduledShutdownTime, boolean aHibernationFlag) {
        theScheduledShutdownTime    = aScheduledShutdownTime;
        theHibernationFlag          = aHibernationFlag;
    }


    @Override
    public String format(Object anArgs) {
        Locale locale = DataModelRegistry.getDataModel(IPCBESettings.class).getLocale();	
        // Any failure is logged under kGroupName and null is returned. A missing bundle or key
        // arrives as MissingResourceException and so is logged as an unknown error.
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
        // With the no-fallback control, a lookup for de_DE may still use de or the base bundle,
        // but never the JVM default locale.
        ResourceBundle resource = ResourceBundle.getBundle(kResourceFile, aLocale, ResourceBundle.Control.getNoFallbackControl (ResourceBundle.Control.FORMAT_PROPERTIES));

        // format shutdown schedule time
        Date shutdownDat = new Date( theScheduledShutdownTime );
        DateFormat dateFormat = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT, aLocale);
        String schTimeStr = dateFormat.format( shutdownDat );        	
    	
        Object[] argList = { schTimeStr };

        String formatStr = null;
        // The flag only picks which key is read, and both patterns take the time string as {0}.
        if( theHibernationFlag == true ) 
        {
        	formatStr = resource.getString(kHibernateKey);
        } else {
        	formatStr = resource.getString(kShutdownKey);
        }

        return MessageFormat.format(formatStr, argList);
    }

}
