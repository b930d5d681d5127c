/*
 * Builds the localized message for a shutdown or hibernation that has started, from a scheduled
 * time and a hibernation flag fixed at construction. The one-argument format reads the locale from
 * the settings data model and passes it to the two-argument format. That method loads the event
 * bundle, formats the time as a SHORT date and time, and inserts the result into the pattern the
 * flag selects.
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

/**
 * Message for a started shutdown or hibernation, showing the scheduled time in the given locale.
 */
public class AdminShutdownStarted implements IFormatter, Serializable {

    private static final String kShutdownKey = "AdminShutdownStarted";
    private static final String kHibernateKey   = "AdminHibernateStarted";
    private static final String kGroupName = "AdminShutdownStarted Formatter";
    private static final String kResourceFile =
            "com.meldevo.m11.components.picard.EventFormatters.I18N.event";
    
    private long                   theScheduledShutdownTime;
    private boolean                theHibernationFlag;
    
    public AdminShutdownStarted(long aScheduledShutdownTime, boolean aHibernationFlag)
    {
        theScheduledShutdownTime    = aScheduledShutdownTime;
        theHibernationFlag          = aHibernationFlag;
    }
    
    
    /**
     * Any failure, including an absent bundle or key, is logged and turned into null.
     */
    public String format(Object anArgs) 
    {
        // The locale is fetched outside the try, so a failure in the data model lookup propagates
        // to the caller instead of being logged.
        Locale locale = DataModelRegistry.getDataModel(IPCBESettings.class).getLocale();	
        try{
            return format(anArgs, locale);
        } catch(UnsupportedLocaleException e){
            DEBUG.Log(kGroupName, "Default locale not supported");
        } catch(Exception e)
        {
            DEBUG.Log(kGroupName, "Unknown error", 
                      new StackTraceDebugModel(e));
        }   
        return null;
    }
    
    
    public String format(Object arg0, Locale aLocale) 
    throws UnsupportedLocaleException 
    {
        // With the no-fallback control, a locale that has no bundle of its own resolves to the
        // base bundle rather than to the default locale. If neither bundle exists,
        // MissingResourceException is thrown.
        ResourceBundle resource = ResourceBundle.getBundle(kResourceFile, aLocale, ResourceBundle.Control.getNoFallbackControl (ResourceBundle.Control.FORMAT_PROPERTIES));

        // format shutdown schedule time
        Date shutdownDat = new Date( theScheduledShutdownTime );
        // SHORT styles keep the timestamp compact, and the format follows aLocale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.SHORT, aLocale);
        String schTimeStr = dateFormat.format( shutdownDat );
    	
        Object[] argList = { schTimeStr };
        String formatStr = null;
        
        // The flag selects the pattern key. A key missing from the bundle throws
        // MissingResourceException, which the one-argument format logs as an unknown error.
        if( theHibernationFlag == true )
        {
            formatStr = resource.getString(kHibernateKey);
        }else{
            formatStr = resource.getString(kShutdownKey);
        }
        // The pattern receives the formatted time as {0}, and MessageFormat treats apostrophes in
        // the pattern as quote characters.
        return MessageFormat.format(formatStr, argList);
    }
}
