package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static holder for what the UPS reports about its own command set; all state is static, so every
 * caller shares the last values set.
 */
public class UPSSupportedCommandsUtil {

    private static final Logger logger = LogManager.getLogger(UPSSupportedCommandsUtil.class);

    private UPSSupportedCommandsUtil() {

    }

    public static void setSupportedCommands(String commands) {
        logger.debug("Setting supported commands {}", commands);
        UPSSupportedCommandsUtil.supportedCommands = commands;
    }

    /**
     * Constants to return support inquiry
     *
     * SUPPORTED     : Device supports the command.
     *
     * UNSUPPORTED   : Device does not list the command as supported.
     *
     * NOT_SELF_DESCRIBING : The device did not provide a valid list of supported commands.
     */

    public enum Command { SUPPORTED, UNSUPPORTED, NOT_SELF_DESCRIBING };

    /**
     * @param requestedCommand
     * @return Command
     *         SUPPORTED - supported by the UPS
     *         UNSUPPORTED - unsupported
     *         NOT_SELF_DESCRIBING - supported:Unknown
     */
    public static Command checkDynamicCommandSupport(String requestedCommand){
        logger.debug("Checking if command '{}' is supported", requestedCommand);

        // An empty, null or "NA"/"NO"-style list means the device gave no usable list, so support
        // is unknown rather than denied.
        if (!isValidValue(supportedCommands)) {
            return Command.NOT_SELF_DESCRIBING;
        }

        // Plain substring search: a single-char command matches if that char appears anywhere in
        // the list string.
        return (supportedCommands.contains(requestedCommand)) ? Command.SUPPORTED : Command.UNSUPPORTED;
    }

    /**
     * @param value
     * @return boolean - true if the device returned a valid value
     */
    public static boolean isValidValue(String value){
        // Any value containing "NA" anywhere is rejected, not only an exact "NA"; "NO" and "NONO"
        // must match exactly.
        if(value == null || value.equals("") || value.contains("NA") || value.equals("NO") || value.equals("NONO")){
            logger.debug("Invalid or unsupported value returned from the device: " + value);
            return false;
        }
        logger.debug("Valid value returned from the device: " + value);
        return true;

    }
    private static char compatibility;


    // the compatibility char is the first char of the third token of the
    // long version, otherwise the third char of the simple version
    public static void setCompatibility(String simpleVersion, String longVersion){

        // Reset to a space first; if the long version is present but has other than three
        // dot-separated tokens, the space stays.
        compatibility = 0x20;
        if(longVersion != null && !longVersion.equals("")){

            StringTokenizer tok = new StringTokenizer(longVersion, ".");
            if(tok.countTokens() == 3){
                tok.nextToken();
                tok.nextToken();
                String temp = tok.nextToken();
                if(temp.length() >= 1)
                    compatibility = temp.charAt(0);
            }

        } else  if(simpleVersion != null && simpleVersion.length() >= 3){
            compatibility = simpleVersion.charAt(2);
        } else{
            // Neither version usable, so fall back to 'D'.
            compatibility = 0x44; //default to 'D'
        }
    }

    private static Vector<Character> theCommandVector = null;
    private static Vector<Character> theCompatibilityVector = null;
    private static Vector<Vector<String>> theValuesVector = null;
    private static String theAllowedParamsString = null;
    /**
     * Starts empty, which isValidValue rejects, so support checks report NOT_SELF_DESCRIBING until
     * a list is set.
     */
    private static String supportedCommands = new String();

    public static void setAvailableString(String fromUPSString){
        // Null or empty input clears all parsed tables, so getAvailableCommands then returns an
        // empty vector.
        if(fromUPSString == null || fromUPSString.length() < 1){
            theCommandVector = null;
            theCompatibilityVector = null;
            theValuesVector = null;
            theAllowedParamsString = null;

        } else{

            // The first char of the reply is dropped; parsing is skipped when the rest equals the
            // cached string, so repeated identical replies keep the existing tables.
            if(theAllowedParamsString == null || !(theAllowedParamsString.equals(fromUPSString.substring(1)))){
                theCommandVector = new Vector<Character>();
                theCompatibilityVector = new Vector<Character>();
                theValuesVector = new Vector<Vector<String>>();

                theAllowedParamsString = new String(fromUPSString.substring(1));

                // A "##" anywhere selects the delimited format; otherwise records are packed back
                // to back.
                if(theAllowedParamsString.indexOf("##") != -1)
                    parseAvailableCommandsRev1();
                else
                    parseAvailableCommandsRev2();
            }

        }
    }
    // returns cloned vector
    public static Vector<String> getAvailableCommands(char command)
    {
        int index = 0;
        Vector<String> retval = new Vector<String>();
        Character theCommand = Character.valueOf(command);

        // Several entries can share a command char; the first one whose compatibility char matches
        // the current one, or is '4', wins.
        while ((index != -1) && (theCommandVector != null))
        {
            // Get the index where the command was found.
            index = theCommandVector.indexOf(theCommand, index);

            if (index != -1)
            {
                // Check to see if the command is of the correct version.
                Character commandCompatibility = theCompatibilityVector.elementAt(index);

                if ((commandCompatibility.charValue() == compatibility) ||
                    (commandCompatibility.charValue() == '4'))
                {
                    retval = theValuesVector.elementAt(index);
                    break;
                }
                else
                {
                    ++index;
                }
            }
        }

        // A clone is returned so callers cannot alter the stored table; no match yields an empty
        // vector.
        return (Vector<String>)(retval.clone());
    }

    private static void parseAvailableCommandsRev1()
    {
        int index = 0;
        char theCommandChar;
        char theCompatibilityChar;
        int theValuesType;
        int theValuesLength;

        // Skip the leading '#' chars.
        while (index < theAllowedParamsString.length() && theAllowedParamsString.charAt(index) == '#')
        {
            ++index;
        }

        try
        {

        // Any malformed or truncated record ends parsing through the catch, keeping the entries
        // already added.
        while (index < theAllowedParamsString.length())
        {
            theCommandChar = theAllowedParamsString.charAt(index);
            theCompatibilityChar = theAllowedParamsString.charAt(index + 1);

            // Format of values type and length is ascii digits indicating decimal.
            theValuesType = Character.digit(theAllowedParamsString.charAt(index + 2), 10);
            theValuesLength = Character.digit(theAllowedParamsString.charAt(index + 3), 10);

            if ((theValuesType != -1) && (theValuesLength != -1))
            {
                // From the first char there should be 1 cmd char,
                // 1 compatibility char, 2 values type/length chars,
                // values string (type * length) and 2 delimiter chars.
                int theValuesStringLen = 6 + (theValuesType * theValuesLength);
                int closingIndex = index + theValuesStringLen - 2;

                Vector<String> theValues = processValues(theAllowedParamsString.substring(index + 4, closingIndex), theValuesLength);
                theCommandVector.addElement(theCommandChar);
                theCompatibilityVector.addElement(theCompatibilityChar);
                theValuesVector.addElement(theValues);

                // Index of next command-values sequence
                index += theValuesStringLen;
            }
            else
            {
                break;
            }
        }

        }
        catch (Exception exc){ return; }
    }

    private static void parseAvailableCommandsRev2()
    {
        int index = 0;
        char theCommandChar;
        char theCompatibilityChar;
        int theValuesType;
        int theValuesLength;

        try
        {

        while (index < theAllowedParamsString.length())
        {
            theCommandChar = theAllowedParamsString.charAt(index);
            theCompatibilityChar = theAllowedParamsString.charAt(index + 1);

            // Format of values type and length is ascii digits indicating decimal.
            theValuesType = Character.digit(theAllowedParamsString.charAt(index + 2), 10);
            theValuesLength = Character.digit(theAllowedParamsString.charAt(index + 3), 10);

            if ((theValuesType != -1) && (theValuesLength != -1))
            {
                // From the first char there should be 1 cmd char,
                // 1 compatibility char, 2 values type/length chars
                // and values string (type * length).
                int theValuesStringLen = 4 + (theValuesType * theValuesLength);

                Vector<String> theValues = processValues(theAllowedParamsString.substring(index + 4, index + theValuesStringLen), theValuesLength);
                theCommandVector.addElement(theCommandChar);
                theCompatibilityVector.addElement(theCompatibilityChar);
                theValuesVector.addElement(theValues);

                // Index of next command-values sequence
                index += theValuesStringLen;
            }
            else
            {
                break;
            }
        }

        }
        catch (Exception exc){ return; }
    }

    private static Vector<String> processValues(String theValuesString, int theValuesLength)
    {
        String tmpString = null;
        Vector<String> returnVector = new Vector<String>();
        int index = 0;

        try
        {

        // Splits into fixed-width pieces of theValuesLength chars, dropping duplicates but keeping
        // first-seen order; a short trailing piece throws and is discarded.
        while (index < theValuesString.length())
        {
            tmpString = theValuesString.substring(index, index + theValuesLength);

            if (!returnVector.contains(tmpString))
            {
                returnVector.addElement(tmpString);
            }

            index += theValuesLength;
        }

        }
        catch (Exception exc){}

        return returnVector;
    }


}
