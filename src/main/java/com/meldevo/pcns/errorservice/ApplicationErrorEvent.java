/*
 * An event carrying a free-text application error cause, filed under the LogApplicationError
 * object id. Its formatter ignores the value and the locale it is given and always returns that
 * cause.
 */
package com.meldevo.pcns.errorservice;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;

import java.util.Locale;

public class ApplicationErrorEvent extends Event {

    private static final long serialVersionUID = 6214938382652199838L;

    private String cause;

    public ApplicationErrorEvent(String cause) {
        super(EventLoggingGroup.LogApplicationError.getObjectId());
        this.cause = cause;
    }

    @Override
    public IFormatter getFormatter() {
        // The anonymous formatter keeps a reference to the enclosing event, so it returns whatever
        // the event's cause field holds when format is called.
        return new IFormatter(){

            private static final long serialVersionUID = -1775801503877502353L;

            @Override
            public String format(Object arg0, Locale arg1) throws FormatterException, UnsupportedLocaleException {
                return cause;
            }

            @Override
            public String format(Object arg0) throws FormatterException, UnsupportedLocaleException {
                return cause;
            }
        };
    }
}
