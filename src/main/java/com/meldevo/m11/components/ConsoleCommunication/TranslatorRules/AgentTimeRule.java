/*
 * Formats the agent timestamp as console text and refuses the reverse direction. getString accepts
 * only AgentTimestamp.kOid and renders the Date as two-digit month, day, four-digit year and
 * 24-hour time.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.services.picard.AgentTimestamp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AgentTimeRule implements ITranslatorRule {

    /**
     * Parsing is not supported: every call throws, whatever the OID or text.
     */
    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException {
        throw new InvalidObjectIdException();
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {
        String retVal = null;

        if (!oid.equals(AgentTimestamp.kOid)) {
            throw new InvalidObjectIdException();
        }

        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // Fixing the zone to GMT makes the text independent of the host's default time zone; a
        // value that is not a Date throws ClassCastException.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        retVal = format.format( (Date) value );

        return retVal;
    }

}
