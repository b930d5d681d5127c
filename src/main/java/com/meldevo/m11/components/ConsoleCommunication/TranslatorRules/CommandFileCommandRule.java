/*
 * Converts a command-file registration between a comma-separated console string and a CommandFile,
 * for both the register and unregister OIDs. Parsing splits the text into path, event OID, initial
 * delay and periodic interval. getString writes the same four fields back in the same order,
 * joined by commas.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;

import java.util.StringTokenizer;

public class CommandFileCommandRule implements ITranslatorRule {

    private final static String kDelim = ",";

    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException {
        CommandFile retVal = null;

        if ( (!oid.equals(RegisterCommandToExecute.kOid)) && (!oid.equals(UnRegisterCommandToExecute.kOid)) ) {
            throw new InvalidObjectIdException();
        } else {
            // StringTokenizer skips empty fields, so "a,,b" gives two tokens, and a path that
            // itself contains a comma adds a token.
            StringTokenizer tok = new StringTokenizer(value, kDelim);

            // Any count other than exactly four returns null instead of throwing; for example,
            // three fields or a comma inside the path both lead to null.
            if (tok.countTokens() == 4) {
                String path = tok.nextToken();
                ObjectId theOid = new ObjectId(tok.nextToken());
                // Non-numeric delay or interval text makes the Integer constructor throw
                // NumberFormatException out of this method.
                Integer aDelay = new Integer(tok.nextToken());
                Integer anInterval = new Integer(tok.nextToken());

                retVal = new CommandFile(path, theOid, aDelay, anInterval);
            }
        }

        return retVal;
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {
        StringBuffer aBuffer = null;

        if ( (!oid.equals(RegisterCommandToExecute.kOid)) && (!oid.equals(UnRegisterCommandToExecute.kOid)) ) {
            throw new InvalidObjectIdException();
        } else {

            try {
                CommandFile cmdFile = (CommandFile) value;
                // Fields are appended in the order getJavaType reads them, each followed by a
                // comma except the last, giving path,event,delay,interval.
                aBuffer = new StringBuffer(cmdFile.getPath() + kDelim);
                aBuffer.append(cmdFile.getEventToExecuteOn().toString() + kDelim);
                aBuffer.append(cmdFile.getInitialDelay() + kDelim);
                aBuffer.append(cmdFile.getPeriodicInterval());
            } catch (ClassCastException anError) {
            }
        }

        return aBuffer.toString();
    }

}
