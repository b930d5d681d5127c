/*
 * Represents one event: the ObjectId it concerns, an active flag, an optional formatter, a
 * creation timestamp with its own TimestampFormatter, and a list of variable bindings. The four
 * constructors differ only in whether the active flag (default true) and the formatter (default
 * null) are supplied. Each constructor calls initTimestamp, so the timestamp is the construction
 * time unless setTimestamp replaces it.
 */
package com.meldevo.m11.arch.event;

import com.meldevo.m11.arch.Formatters.TimestampFormatter;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class Event implements Serializable {

    private boolean theActiveFlag;
    private ObjectId theObjectId;
    /**
     * Created only when the first non-null binding is added, so it stays null for events without
     * bindings, and getVariableBindings must handle that.
     */
    private Vector theVariableBindings;
    private Date theTimestamp;
    private IFormatter theFormatter;
    private IFormatter theTimestampFormatter;

    public Event(ObjectId anObjectId) {
        theObjectId = anObjectId;
        theActiveFlag = true;
        theFormatter = null;
        initTimestamp();
    }

    public Event(ObjectId anObjectId, boolean isActive) {
        theObjectId = anObjectId;
        theActiveFlag = isActive;
        theFormatter = null;
        initTimestamp();
    }

    public Event(ObjectId anObjectId, IFormatter aFormatter) {
        theObjectId = anObjectId;
        theActiveFlag = true;
        theFormatter = aFormatter;
        initTimestamp();
    }

    public Event(ObjectId anObjectId, boolean isActive, IFormatter aFormatter) {
        theObjectId = anObjectId;
        theActiveFlag = isActive;
        theFormatter = aFormatter;
        initTimestamp();
    }

    public void addVariableBinding(VariableBinding aVariableBinding) {
        // Null bindings are dropped, so the vector never holds null, but the same binding added
        // twice is stored twice.
        if(aVariableBinding == null) {
            return;
        }
        if(theVariableBindings == null) {
            theVariableBindings = new Vector();
        }
        theVariableBindings.add(aVariableBinding);
    }

    public IFormatter getFormatter() {
        return theFormatter;
    }

    public ObjectId getObjectId() {
        return theObjectId;
    }

    public Date getTimestamp() {
        return theTimestamp;
    }

    public IFormatter getTimestampFormatter() {
        return theTimestampFormatter;
    }

    public Enumeration getVariableBindings() {

        Enumeration result = null;

        if(theVariableBindings != null) {
            result = theVariableBindings.elements();
        } else {
            // With no bindings yet, an enumeration over a new empty Vector is returned, so callers
            // can loop without a null check.
            result = (new Vector(0,0)).elements();
        }
        return result;
    }

    private void initTimestamp() {
        theTimestamp = new Date();
        theTimestampFormatter = new TimestampFormatter();
    }

    public boolean isActive() {
        return theActiveFlag;
    }

    public void setTimestamp(Date aTimestamp) {
        // Overrides the construction time; null is accepted, and the timestamp formatter is left
        // as it was.
        theTimestamp = aTimestamp;
    }

    /**
     * Only the id and the active flag are shown, e.g. "Event: " followed by the id's text and "
     * active: true"; a null id prints as "null".
     */
    public String toString() {

        StringBuffer aBuffer = new StringBuffer("Event: ");
        aBuffer.append(theObjectId);
        aBuffer.append(" active: ");
        aBuffer.append(theActiveFlag);

        return new String(aBuffer);
    }
}
