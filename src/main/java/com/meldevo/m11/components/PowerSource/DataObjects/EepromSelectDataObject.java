/*
 * Static helpers for device parameters that are set by stepping through a list of values on the
 * device, plus a parser for the values each parameter allows. eepromSelectSetCommon holds the
 * device lock while it sends an edit command and re-reads the parameter, repeating until the
 * wanted value appears. setAvailableValues parses an allowed-parameters string into three parallel
 * static vectors and keeps the parsed text, so the same string is not parsed twice;
 * getAvailableCommands and processValues serve that lookup. The parsed vectors are static and
 * shared by every caller.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

public class EepromSelectDataObject
{
    private static final String kEditCommand = "-";
    /**
     * Parallel vectors: entry i of each holds the command character, the compatibility character
     * and the value list of one parsed entry.
     */
    private static Vector theCommandVector = null;
    private static Vector theCompatibilityVector = null;
    private static Vector theValuesVector = null;
    /**
     * Allowed-parameters text without its first character, compared on each call to skip parsing
     * when the same string arrives again.
     */
    private static String theAllowedParamsString = null;
    private static final int kMaxIterations = 2;

    public static String selectGetNonCached(IDeviceTranslator translator, String command)
        throws CommunicationException
    {
        return InquiryDataObject.inquiryGetNonCached(translator, command);
    }

    public static String eepromSelectSet(IDeviceTranslator translator, Object value, String command)
        throws CommunicationException
    {
        // Uses the default edit command "-".
        return eepromSelectSetCommon(translator, value, command, "-");
    }

    public static String eepromSelectSetCommon(IDeviceTranslator translator, Object value, String command, String editCommand)
        throws CommunicationException
    {
        String response = null;
        try
        {
            // The lock is taken inside the try, so the finally block unlocks on every path,
            // including each exception handled below.
            translator.lockDevice();
            response = translator.queryDevice(command);
            response = BaseDataObject.cleanResponse(response);
            // The first reading is kept to detect when the device has cycled back to where it
            // started.
            String firstResponse = response;
            int repeats = 0;
            if (OEMDebug.OEM)
                OEMDebug.log(command + ":" + firstResponse + ":" + (String)value);
            // step through the values with the edit command until the wanted one shows up
            while ((response != null) && (!response.equals(value)))
            {
                // The loop ends when the reading equals value, which has to be a String to match
                // because String.equals is used, or when the reading is null; an edit reply other
                // than OK leaves it null, and the method then returns null.
                response = null;
                String editResponse = translator.queryDevice(editCommand);
                editResponse = BaseDataObject.cleanResponse(editResponse);
                if ((editResponse != null) && (editResponse.equals("OK")))
                {
                    response = translator.queryDevice(command);
                    response = BaseDataObject.cleanResponse(response);
                }
                // Each return to the first reading counts as one full cycle. Example: with values
                // A, B, C on the device, starting at A and asking for D, the readings run B, C, A
                // (1), B, C, A (2), B, C, A (3), and the third return makes repeats 3 and throws.
                if (firstResponse.equals(response))
                    repeats++;
                if (repeats > 2)
                {
                    if (OEMDebug.OEM)
                        OEMDebug.log("Can't find value " + value);
                    throw new CommunicationException("Can't find value " + value);
                }
            }
        }
        catch (TimeoutException e)
        {
            // Only a timeout is rethrown as CommunicationException; the three handlers below only
            // log, and the method then returns whatever reading response held when the failure
            // occurred, possibly null.
            throw new CommunicationException();
        }
        catch (DeviceClosedException e)
        {
            if (OEMDebug.OEM)
                OEMDebug.log("EEprom Select: A read was attempted while the device was closed");
        }
        catch (DeviceLockException e)
        {
            if (OEMDebug.OEM)
                OEMDebug.log("EEprom Select: An attempt to read from the device was made when the lock was not owned");
        }
        catch (InterruptException e)
        {
            if (OEMDebug.OEM)
                OEMDebug.log("EEprom Select: A read was attempted while the device was closed");
        }
        finally
        {
            translator.unlockDevice();
        }
        return response;
    }

    public static Vector setAvailableValues(String allowedParams, char command, char compatibility)
    {
        // A null or empty string clears every cached vector, so the lookup below then returns an
        // empty vector.
        if ((allowedParams == null) || (allowedParams.length() < 1))
        {
            theCommandVector = null;
            theCompatibilityVector = null;
            theValuesVector = null;
            theAllowedParamsString = null;
        }
        else if ((theAllowedParamsString == null) || (!theAllowedParamsString.equals(allowedParams.substring(1))))
        {
            // The string's first character is ignored both in the comparison and in parsing, and a
            // new string replaces all three vectors.
            theCommandVector = new Vector();
            theCompatibilityVector = new Vector();
            theValuesVector = new Vector();
            theAllowedParamsString = new String(allowedParams.substring(1));
            // A "##" anywhere in the text selects the layout with two trailing characters per
            // entry; otherwise entries have no trailer.
            if (theAllowedParamsString.indexOf("##") != -1)
                parseAvailableCommandsRev1();
            else
                parseAvailableCommandsRev2();
        }
        // The result is cloned, so a caller who changes it cannot alter the cached list.
        Vector values = (Vector)getAvailableCommands(command, compatibility).clone();
        if ((values.isEmpty()) && (OEMDebug.OEM))
            OEMDebug.log("0x" + Integer.toHexString(command) + ":" + command + ":" + values.size());
        return values;
    }

    private static void parseAvailableCommandsRev1()
    {
        int pos = 0;
        // Leading '#' characters are skipped before the first entry.
        while (theAllowedParamsString.charAt(pos) == '#')
            pos++;
        try
        {
            // each entry: command, compatibility, value count, value width, values and two trailing characters
            while (pos < theAllowedParamsString.length())
            {
                char command = theAllowedParamsString.charAt(pos);
                char compatibility = theAllowedParamsString.charAt(pos + 1);
                int count = Character.digit(theAllowedParamsString.charAt(pos + 2), 10);
                int width = Character.digit(theAllowedParamsString.charAt(pos + 3), 10);
                // A non-digit count or width stops parsing, as does any exception from a truncated
                // entry, which the catch below swallows; entries parsed before either stay in the
                // vectors.
                if ((count == -1) || (width == -1))
                    break;
                // Example: an entry "uA23abcdef" followed by two more characters has count 2 and
                // width 3, so entryLength is 6 + 6 = 12 and the values are the six characters from
                // offset 4 to offset 10, split into "abc" and "def".
                int entryLength = 6 + count * width;
                int valuesEnd = pos + entryLength - 2;
                theCommandVector.addElement(new Character(command));
                theCompatibilityVector.addElement(new Character(compatibility));
                theValuesVector.addElement(processValues(theAllowedParamsString.substring(pos + 4, valuesEnd), width));
                pos += entryLength;
            }
        }
        catch (Exception e)
        {
        }
    }

    private static void parseAvailableCommandsRev2()
    {
        int pos = 0;
        try
        {
            // each entry: command, compatibility, value count, value width, values
            while (pos < theAllowedParamsString.length())
            {
                char command = theAllowedParamsString.charAt(pos);
                char compatibility = theAllowedParamsString.charAt(pos + 1);
                int count = Character.digit(theAllowedParamsString.charAt(pos + 2), 10);
                int width = Character.digit(theAllowedParamsString.charAt(pos + 3), 10);
                if ((count == -1) || (width == -1))
                    break;
                // The same example without the trailer: "uA23abcdef" is 4 + 2 × 3 = 10 characters
                // long.
                int entryLength = 4 + count * width;
                theCommandVector.addElement(new Character(command));
                theCompatibilityVector.addElement(new Character(compatibility));
                theValuesVector.addElement(processValues(theAllowedParamsString.substring(pos + 4, pos + entryLength), width));
                pos += entryLength;
            }
        }
        catch (Exception e)
        {
        }
    }

    private static Vector getAvailableCommands(char command, char compatibility)
    {
        int index = 0;
        Vector values = new Vector();
        Character commandCharacter = new Character(command);
        while ((index != -1) && (theCommandVector != null))
        {
            // The search resumes after each rejected match, so the first entry whose command and
            // compatibility both fit wins; if none fits, an empty vector is returned.
            index = theCommandVector.indexOf(commandCharacter, index);
            if (index != -1)
            {
                Character entryCompatibility = (Character)theCompatibilityVector.elementAt(index);
                // '4' marks an entry valid for every compatibility code
                if ((entryCompatibility.charValue() == compatibility) || (entryCompatibility.charValue() == '4'))
                {
                    // The cached vector itself is returned here; setAvailableValues clones it
                    // before handing it out.
                    values = (Vector)theValuesVector.elementAt(index);
                    break;
                }
                index++;
            }
        }
        return values;
    }

    private static Vector processValues(String valuesString, int width)
    {
        Vector values = new Vector();
        int pos = 0;
        try
        {
            String value = null;
            while (pos < valuesString.length())
            {
                // A final chunk shorter than width makes substring throw, which ends the split and
                // drops that chunk.
                value = valuesString.substring(pos, pos + width);
                // Duplicates are dropped and the order of first appearance is kept: "abcabc" with
                // width 3 gives just "abc".
                if (!values.contains(value))
                    values.addElement(value);
                pos += width;
            }
        }
        catch (Exception e)
        {
        }
        return values;
    }
}
