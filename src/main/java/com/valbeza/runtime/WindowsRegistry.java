/*
 * Reads and writes the Windows registry by writing a one-line, tab-separated command spec to a
 * temporary file, running an external helper program on it, and parsing the results file the
 * helper writes back. Each read, write, existence test, delete and enumeration goes through
 * runCommand and then at most one reader (getQueryResults, getEnumerateResults or resultsOk). The
 * reader takes the second tab field of the first results line as the status and deletes the file.
 * Both temp file names are fixed, so one command's run and read must finish before the next
 * command starts. Bulk import and export instead run Regedit directly through Exec.
 */
package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Windows registry
 */
public class WindowsRegistry {

    public static final String HKeyClassesRoot = "HKEY_CLASSES_ROOT";
    public static final String HKeyCurrentUser = "HKEY_CURRENT_USER";
    public static final String HKeyLocalMachine = "HKEY_LOCAL_MACHINE";
    public static final String HKeyUsers = "HKEY_USERS";
    public static final String HKeyCurrentConfig = "HKEY_CURRENT_CONFIG";
    public static final String HKeyDynData = "HKEY_DYN_DATA";

    // constants for registry editor
    private static final String AddKey = "add";
    private static final String ReplaceRegistryEntry = "replace";
    private static final String AppendRegistryEntry = "append";
    private static final String PrependRegistryEntry = "prepend";
    private static final String DeleteRegistryEntry = "delete";
    private static final String DeleteAttribute = "delattrib";
    private static final String ExistsRegistryEntry = "exists";
    private static final String ExistsAttribute = "existsattrib";
    private static final String QueryRegistryEntry = "query";
    private static final String EnumKeyRegistryEntry = "enumkey";
    private static final String EnumValueRegistryEntry = "enumvalue";
    /**
     * Passed to the helper program just before the spec file name; both temp file names are
     * resolved through WindowsUtils.tempFilename.
     */
    private static final String WindowsRegistryEditorCommand = "registry";
    private static final String RegistryResultsFilename = "regstats.txt";
    private static final String RegistrySpecFilename = "specreg";

    // registry attribute type names
    private static final String StringType = "String";
    /**
     * These names are written as the type field of replace specs, and they are the only types
     * getQueryResults accepts from a successful query (matched case-insensitively).
     */
    private static final String ExpandedStringType = "ExString";
    private static final String DWordType = "DWord";
    private static final String BinaryType = "Binary";

    /**
     * Nothing in this class changes this flag, so debug() stays silent unless it is edited to
     * true.
     */
    private static boolean debugging = false;

    /**
     * Tries the lookup as a string, an expanded string, an int and finally raw bytes shown as hex,
     * stopping at the first non-null. All four getters send the same query command. Returns null,
     * and logs an error, only when the byte lookup also returns null.
     */
    public static String getData(String key, String attribute) {
        String val = null;

        val = getStringData(key, attribute);
        if (val == null) {
            val = getExpandedData(key, attribute);
            if (val == null) {
                int i = getIntData(key, attribute);
                if (i == -1) {
                    byte[] b = getBinaryData(key, attribute, 10000);
                    if (b == null) {
                        WindowsUtils.log("Error getting data from " + key + " attribute: " + attribute);
                    }
                    else {
                        val = toHex(b);
                    }
                }
                else {
                    val = new Integer(i).toString();
                }
            }
        }
        return val;
    }

    /**
     * Runs a query and parses the results file. Returns null when the helper could not be started,
     * the results file is missing or unreadable, or the status is not ok.
     */
    public static String getStringData(String key, String attribute) {
        String val = null;

        if (runCommand(QueryRegistryEntry, key, attribute)) {
            val = getQueryResults();
        }
        boolean goodResults = (val != null);
        if (goodResults) {
            debug("results: " + val);
        }
        WindowsUtils.log("got good results: " + goodResults);
        return val;
    }

    /**
     * Sends the same query as getStringData; getQueryResults accepts the ExString type exactly
     * like String, so expanded values come back as their stored text.
     */
    public static String getExpandedData(String key, String attribute) {
        String val = null;

        val = getStringData(key, attribute);

        return val;
    }

    /**
     * Parses the query text with Integer.valueOf, so "42" gives 42 while "0x2a" or "" throws and
     * is logged. -1 is returned both for that failure and for a missing value.
     */
    public static int getIntData(String key, String attribute) {
        int i = -1;
        String s;

        try {
            s = getStringData(key, attribute);
            if (s != null) {
                i = Integer.valueOf(s).intValue();
            }
        }
        catch (Exception e) {
            i = -1;
            WindowsUtils.log("Error getting integer data from " + key + " attribute: " + attribute);
            WindowsUtils.log(e);
        }
        return i;
    }

    /**
     * Returns the query text encoded with the platform default charset, so a result "ab" becomes
     * the bytes 0x61 0x62. Returns null when the query gives nothing.
     */
    public static byte[] getBinaryData(String key, String attribute, int maxSize) {
        byte[] b = null;
        String s;

        try {
            s = getStringData(key, attribute);
            if (s != null) {
                b = s.getBytes();
            }
        }
        catch (Exception e) {
            WindowsUtils.log("Error getting binary data from " + key + " attribute: " + attribute);
            WindowsUtils.log(e);
        }
        return b;
    }

    /**
     * True only when the helper started and its results file reports ok for the exists command; a
     * missing results file reads as false.
     */
    public static boolean exists(String key) {
        boolean yes = false;

        if (runCommand(ExistsRegistryEntry, key, null)) {
            yes = resultsOk(ExistsRegistryEntry);
        }
        return yes;
    }

    /**
     * Same pattern as exists, but asks whether attribute exists under key.
     */
    public static boolean attributeExists(String key, String attribute) {
        boolean yes = false;

        if (runCommand(ExistsAttribute, key, attribute)) {
            yes = resultsOk(ExistsAttribute);
        }
        return yes;
    }

    /**
     * The result is the helper's reported status, not just whether the helper was started.
     */
    public static boolean addKey(String fullKey, String newKey) {
        return runSimpleCommand(AddKey, fullKey, newKey);
    }

    /**
     * With a non-empty value, writes value to attribute under key through replaceData, but only if
     * key\attribute is not already a key; replaceData also requires key itself to exist. A null or
     * empty value just creates attribute as a subkey of key.
     */
    public static boolean addSubkey(String key, String attribute, String value) {
        boolean ok = false;

        if (value != null && value.length() > 0) {
            if (!exists(getFullKey(key, attribute))) {
                ok = replaceData(key, attribute, value);
            } else {
                WindowsUtils.log("Unable to add subkey because it already exists: " + key);
            }
        } else {
            ok = addKey(key, attribute);
        }
        return ok;
    }

    /**
     * Non-empty text is written only into an existing key. It is typed ExString when it holds two
     * or more percent signs (for example "%SystemRoot%\bin") and String otherwise (for example
     * "50%"). Null or empty text writes nothing and instead makes sure key\attribute exists as a
     * subkey, creating it when absent. Exceptions are recorded via WindowsUtils.rememberError and
     * give false.
     */
    public static boolean replaceData(String key, String attribute, String str) {
        boolean ok = false;

        try {
            if (str != null && str.length() > 0) {
                if (exists(key)) {
                    if (isExpandingString(str)) {
                        ok = runSimpleCommand(ReplaceRegistryEntry, key, attribute, ExpandedStringType, str);
                    } else {
                        ok = runSimpleCommand(ReplaceRegistryEntry, key, attribute, StringType, str);
                    }
                } else {
                    ok = false;
                    WindowsUtils.log("Unable to replace data because key doesn't exist (" + key + ")");
                }
            }
            else {
                if (exists(getFullKey(key, attribute))) {
                    ok = true;
                }
                else {
                    WindowsUtils.log("Creating key (" + key + "\\" + attribute + ")");
                    ok = addKey(key, attribute);
                }
                WindowsUtils.log("Key (" + key + "\\" + attribute + ") exists: " + ok);
            }

            WindowsUtils.log("Replaced data (" + key + "\\" + attribute + ") ok: " + ok);
        } catch (Exception e) {
            ok = false;
            WindowsUtils.rememberError("Unable to replace data for " + key, e);
        }
        return ok;
    }

    /**
     * Writes the number with the String type; runCommand turns it into text with String.valueOf,
     * so 42 is sent as "42", and a null Integer sends no data field. There is no empty-value
     * branch, so a missing key always gives false.
     */
    public static boolean replaceData(String key, String attribute, Integer integer) {
        boolean ok = false;

        try {
            if (exists(key)) {
                ok = runSimpleCommand(ReplaceRegistryEntry, key, attribute, StringType, integer);
            } else {
                ok = false;
                WindowsUtils.log("Unable to replace integer data because key doesn't exist (" + key + ")");
            }
            WindowsUtils.log("Replaced integer data (" + key + "\\" + attribute + ") ok: " + ok);
        } catch (Exception e) {
            ok = false;
            WindowsUtils.log(e);
        }
        WindowsUtils.log("Replaced integer data (" + key + "\\" + attribute + ") ok: " + ok);
        return ok;
    }

    /**
     * Encodes str with the platform default charset before delegating. A null str throws
     * NullPointerException here, outside the other overload's exception handling.
     */
    public static boolean replaceBinaryData(String key, String attribute, String str) {
        return replaceBinaryData(key, attribute, str.getBytes());
    }

    /**
     * Non-empty bytes are written to an existing key with the Binary type, and runCommand sends
     * them as lowercase hex, so {0x01, 0xff} becomes "01ff". Null or empty bytes only make sure
     * key\attribute exists as a subkey, as in the String overload.
     */
    public static boolean replaceBinaryData(String key, String attribute, byte[] b) {
        boolean ok = false;
        String keyStr = getFullKey(key, attribute);

        try {
            if (b != null && b.length > 0) {
                if (exists(key)) {
                    ok = runSimpleCommand(ReplaceRegistryEntry, key, attribute, BinaryType, b);
                } else {
                    ok = false;
                    WindowsUtils.log("Unable to replace binary data because key doesn't exist (" + key + ")");
                }
            }
            else {
                if (exists(keyStr)) {
                    ok = true;
                }
                else {
                    WindowsUtils.log("Creating key (" + key + "\\" + attribute + ")");
                    ok = addKey(key, attribute);
                }
                WindowsUtils.log("Key (" + key + "\\" + attribute + ") exists: " + ok);
            }
            WindowsUtils.log("Replaced binary data (" + key + "\\" + attribute + ") ok: " + ok);
        } catch (Exception e) {
            ok = false;
            WindowsUtils.log(e);
        }
        WindowsUtils.log("Replaced binary data (" + keyStr + ") ok: " + ok);
        return ok;
    }

    /**
     * Reads the current string, treating a missing value as empty, and writes back old + str
     * through replaceData, so "C:\a;" plus "C:\b" becomes "C:\a;C:\b". The value type is chosen
     * again from the combined text, and the read and the write are two separate helper runs.
     */
    public static boolean appendData(String key, String attribute, String str) {
        boolean ok = false;
        String oldVal = getStringData(key, attribute);
        if (oldVal == null) {
            oldVal = "";
        }
        ok = replaceData(key, attribute, oldVal + str);
        WindowsUtils.log("Append new data (" + key + "\\" + attribute + ") ok: " + ok);
        return ok;
    }

    /**
     * Mirror of appendData with str placed in front: old "b" and str "a;" give "a;b".
     */
    public static boolean prependData(String key, String attribute, String str) {
        boolean ok = false;
        String oldVal = getStringData(key, attribute);
        if (oldVal == null) {
            oldVal = "";
        }
        ok = replaceData(key, attribute, str + oldVal);
        WindowsUtils.log("Prepended new data (" + key + "\\" + attribute + ") ok: " + ok);
        return ok;
    }

    /**
     * Chooses by whether key\attribute exists as a key: if it does, that key is deleted; otherwise
     * attribute is deleted as an attribute of key. Returns false unless the chosen command reports
     * ok.
     */
    public static boolean deleteSubkey(String key, String attribute) {
        boolean ok = false;
        String fullKey = getFullKey(key, attribute);

        try {
            if (exists(fullKey)) {
                ok = deleteKey(key, attribute);
            } else {
                ok = deleteAttribute(key, attribute);
            }
        }
        catch (Exception e) {
            WindowsUtils.log(e);
        }
        WindowsUtils.log("Deleted subkey (" + fullKey + ") ok: " + ok);
        return ok;
    }

    /**
     * Sends key and attribute as separate spec fields; the helper's reported status decides the
     * result.
     */
    public static boolean deleteKey(String key, String attribute) {
        boolean ok = false;

        try {
            ok = runSimpleCommand(DeleteRegistryEntry, key, attribute);
        }
        catch (Exception e) {
            WindowsUtils.log(e);
        }
        WindowsUtils.log("Key deleted (" + key + "\\" + attribute + ") ok: " + ok);
        return ok;
    }

    /**
     * Exceptions are logged and give false; otherwise the helper's delattrib status decides the
     * result.
     */
    public static boolean deleteAttribute(String key, String attribute) {
        boolean ok = false;

        try {
            ok = runSimpleCommand(DeleteAttribute, key, attribute);
            WindowsUtils.log("Deleted attribute (" + key + "\\" + attribute + ") ok: " + ok);
        }
        catch (Exception e) {
            WindowsUtils.log(e);
        }
        return ok;
    }

    /**
     * Runs enumkey and returns each results line after the status line as one entry. Returns null
     * when the helper could not start or the status is not ok, and an empty list when an ok status
     * has no further lines.
     */
    public static List enumerate(String key, String attribute) {
        List lst = null;

        if (runCommand(EnumKeyRegistryEntry, key, attribute)) {
            lst = getEnumerateResults();
        }
        return lst;
    }

    /**
     * Same as enumerate, but sends the enumvalue command.
     */
    public static List enumerateData(String key, String attribute) {
        List lst = null;

        if (runCommand(EnumValueRegistryEntry, key, attribute)) {
            lst = getEnumerateResults();
        }
        return lst;
    }
    
    // imports silently with: regedit /s file
    public static boolean importEntries(String filename) {
        boolean ok = false;
        
        // Does nothing and returns false unless running on Windows and the file to import exists.
        if (OS.isWindows() && new File(filename).exists()) {
            String windowsDir = WindowsDirs.getWindowsDirectory();
            File regedit32 = new File(windowsDir, "Regedit.exe");
            // Looks for Regedit.exe and then Regedit32.exe in the Windows directory, then
            // Regedit32.exe in System32; if none of them exists the method returns false.
            if (!regedit32.exists()) {
                regedit32 = new File(windowsDir, "Regedit32.exe");
            }
            if (!regedit32.exists()) {
                File systemDir = new File(windowsDir, "System32");
                regedit32 = new File(systemDir, "Regedit32.exe");
            }
            if (regedit32.exists()) {
                try {
                    String[] command = new String[3];
                    command[0] = regedit32.getPath();
                    command[1] = "/s";
                    command[2] = filename;
                    WindowsUtils.log("starting to import: " + filename);
                    Exec.runCommand(command);
                    WindowsUtils.log("finished importing");
                    // Success only means Exec.runCommand returned without throwing; Regedit's own
                    // outcome is not checked.
                    ok = true;
                }
                catch (Exception e) {
                    WindowsUtils.rememberError("Unable to import registry entries", e);
                }
            }
        }
        
        return ok;
    }
    
    /**
     * Deletes any existing output file first, then runs Regedit with /e, the file name and the
     * key. Returns false off Windows, when no Regedit file exists, or when anything throws. When
     * the Windows directory is unknown, getRegEditFile returns null and the resulting exception
     * lands in the catch.
     */
    public static boolean exportEntries(String filename, String key) {
        boolean ok = false;
        
        if (OS.isWindows()) {
            File file = new File(filename);
            if (file.exists()) {
                file.delete();
            }
            
            try {
                File regedit32 = getRegEditFile();
                if (regedit32.exists()) {
                    // the quotes are necessary for keys with embedded spaces
                    if (key.indexOf(" ") != -1 && !key.startsWith("\"") && !key.endsWith("\"")) {
                        // Wraps only when the key has a space and neither starts nor ends with a
                        // quote: My App\Key becomes "My App\Key".
                        key = "\"" + key + "\"";
                    }
                    String[] command = new String[4];
                    command[0] = regedit32.getPath();
                    command[1] = "/e";
                    command[2] = filename;
                    command[3] = key;
                    WindowsUtils.log("exporting: " + key + " to " + filename);
                    Exec.runCommand(command);
                    WindowsUtils.log("finished exporting");
                    // As with import, ok only means the Regedit run returned without an exception.
                    ok = true;
                }
            }
            catch (Exception e) {
                WindowsUtils.rememberError("Unable to export registry entries", e);
            }
        }
        
        return ok;
    }
    
    /**
     * Output is hex in which each platform-default byte is followed by a 00 byte, for example "AB"
     * gives "410042000000". Null or empty input is returned unchanged, and an exception leaves str
     * unchanged and is only logged.
     */
    public static String toUnicode(String str) {
        // the registry uses 2 byte representations of characters
        // so we need to add 00 to a one byte character
        // terminate with 0000
        if (str != null && str.length() > 0) {
            WindowsUtils.log("input: \"" + str + "\"");
            try {
                byte[] b = str.getBytes();
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < b.length; i++) {
                    // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff;
                    // the padding loop turns 0x0a into 0a.
                    String c = Integer.toHexString(b[i] & 0xff);
                    while (c.length() < 2) {
                        c = "0" + c;
                    }
                    buf.append(c);
                    buf.append("00");
                }
                buf.append("0000");
                str = buf.toString();
            }
            catch (Exception e) {
                WindowsUtils.log(e);
            }
            WindowsUtils.log("output: \"" + str + "\"");
        }
        
        return str;
    }
    
    /**
     * Two lowercase hex digits per byte with no separator, so {0x0a, 0xff} gives "0aff"; null or
     * empty input gives "". getData uses it to show byte results, and runCommand uses it to send
     * byte data.
     */
    public static String toHex(byte[] input) {
        String hex = "";
        if (input != null && input.length > 0) {
            try {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < input.length; i++) {
                    String c = Integer.toHexString(input[i] & 0xff);
                    while (c.length() < 2) {
                        c = "0" + c;
                    }
                    buf.append(c);
                }
                hex = buf.toString();
            }
            catch (Exception e) {
                WindowsUtils.log(e);
            }
        }
        
        return hex;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // private methods

    private static String getFullKey(String mainKey, String subKey) {
        // Joins with exactly one backslash: ("HKEY_CURRENT_USER\Software", "App") and
        // ("HKEY_CURRENT_USER\Software\", "App") both give "HKEY_CURRENT_USER\Software\App". A
        // null or empty subKey returns mainKey unchanged.
        String fullName = mainKey;
        if (subKey != null && subKey.length() > 0) {
            if (!fullName.endsWith("\\")) {
                fullName = fullName + "\\";
            }
            fullName = fullName + subKey;
        }
        return fullName;
    }

    // if the string contains more than one % sign, then it is an expanding string
    private static boolean isExpandingString(String str) {
        boolean yes = false;
        int i;

        // For "%A%" the first % is at index 0 and the rest "A%" holds another, so the string
        // expands; for "50%" the rest is empty, so it does not.
        i = str.indexOf("%");
        if (i >= 0) {
            yes = (str.substring(i + 1).indexOf("%") >= 0);
        }
        return yes;
    }

    /**
     * Reads only the first line of the shared results file and deletes the file afterwards
     * whatever happened, so each query result is parsed once.
     */
    private static String getQueryResults() {
        String queryResult = null;
        String filename = WindowsUtils.tempFilename(RegistryResultsFilename);
        File file = new File(filename);
        try {
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line;
            String val = "";
            int i;
            String data = "";
            String status = "";
            StringTokenizer st;

            // A missing results file, or an empty one (readLine returns null and the tokenizer
            // throws), ends in the catch, which records the error and returns null.
            line = br.readLine();

            // the second token is the status, the last token is the value
            // and the one before it is the type
            i = 0;
            // Each token shifts the previous one into data, so for "query\tok\tString\tC:\x" the
            // status is ok, data is String and val is C:\x. StringTokenizer drops empty fields, so
            // "query\tok\tString\t" leaves data as ok and the result is "".
            st = new StringTokenizer(line, "\t");
            while (st.hasMoreTokens()) {
                data = val;
                val = st.nextToken();
                if (i == 1) {
                    status = val;
                }
                i++;
            }

            // Any other status leaves the result null, which callers read as "not found". An ok
            // status with an unlisted type yields an empty string, not null,
            // so getData stops at the first lookup.
            if (status.equalsIgnoreCase("ok")) {
                // data is the type, val is the value
                if (data.equalsIgnoreCase(StringType)
                    || data.equalsIgnoreCase(ExpandedStringType)
                    || data.equalsIgnoreCase(DWordType)
                    || data.equalsIgnoreCase(BinaryType)) {
                    queryResult = val;
                }
                else {
                    queryResult = "";
                }
            }

            br.close();
            fr.close();
        }
        catch (Exception e) {
            WindowsUtils.rememberError("Unable to query registry entries", e);
        }
        // delete results file
        file.delete();
        return queryResult;
    }

    /**
     * Uses the same first-line status check as getQueryResults, but on ok each remaining line,
     * taken whole, becomes a list entry in file order. Failures are only logged, not passed to
     * rememberError, and give null.
     */
    private static List getEnumerateResults() {

        List vec = null;
        String filename = WindowsUtils.tempFilename(RegistryResultsFilename);
        File file = new File(filename);

        try {

            FileReader fr = new FileReader(file);

            BufferedReader br = new BufferedReader(fr);

            String line;

            Vector QueryResultsList = new Vector();

            String val = "";
            int i;
            String data = "";
            String status = "";
            StringTokenizer st;

            line = br.readLine();

            i = 0;
            st = new StringTokenizer(line, "\t");
            while (st.hasMoreTokens()) {
                data = st.nextToken();
                if (i == 0) {
                } else if (i == 1) {
                    status = data;
                }
                i++;
            }

            if (status.equalsIgnoreCase("ok")) {
                vec = new Vector();
                line = br.readLine();
                while (line != null) {
                    vec.add(line);
                    line = br.readLine();
                }
            }

            br.close();
            fr.close();
        }
        catch (Exception e) {
            WindowsUtils.log("Unable to query registry entries");
            WindowsUtils.log(e);
        }
        // delete results file
        file.delete();
        return vec;
    }

    private static boolean runSimpleCommand(String command, String key) {
        return runSimpleCommand(command, key, null, null, null);
    }

    private static boolean runSimpleCommand(String command, String key, String attribute) {
        return runSimpleCommand(command, key, attribute, null, null);
    }

    /**
     * The simple variants also require the helper's ok status, whereas runCommand only reports
     * whether the helper was started. When runCommand fails, resultsOk is skipped and the results
     * file is left for the next run to delete.
     */
    private static boolean runSimpleCommand(String command, String key, String attribute, String type, Object data) {
        boolean ok = runCommand(command, key, attribute, type, data);
        if (ok) {
            ok = resultsOk(command);
        }

        return ok;
    }

    private static boolean runCommand(String command, String key, String attribute) {
        return runCommand(command, key, attribute, null, null);
    }

    /**
     * Writes a tab separated command spec file and runs the registry editor on it.
     * The editor writes its results to the results file.
     */
    private static boolean runCommand(String command, String key, String attribute, String type, Object data) {
        // ok stays true unless writing the spec or launching the helper throws; it says nothing
        // about the registry outcome, which only the results file carries.
        boolean ok = true;

        WindowsUtils.log(command + ": " + key);
        WindowsUtils.log("  subkey: " + attribute);
        WindowsUtils.log("  type: " + type);
        WindowsUtils.log("  data: " + String.valueOf(data));

        String filename = WindowsUtils.tempFilename(RegistryResultsFilename);
        // Removing earlier results first means a reader that finds no file fails instead of
        // parsing an older command's output.
        new File(filename).delete();

        String specFilename = WindowsUtils.tempFilename(RegistrySpecFilename);
        File file = new File(specFilename);
        try {
            FileOutputStream fo = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(fo);
            // The line is command and key, then attribute and type only when non-null, and data
            // only when a type is given, for example
            // "replace\tHKEY_CURRENT_USER\Software\tApp\tString\tvalue". A null attribute with a
            // type moves the type into the third field.
            String text = command + "\t" + key;
            if (attribute != null) {
                text = text + "\t" + attribute;
            }

            if (type != null) {
                text = text + "\t" + type;
                if (data != null) {
                    // Byte arrays are written as a hex dump (toHex); Integers go through
                    // String.valueOf.
                    text = text + "\t" + (data instanceof byte[] ? toHex((byte[]) data) : String.valueOf(data));
                }
            }
            pw.println(text);
            pw.close();
            fo.close();

            String registryCommand = WindowsUtils.getCommandProgramFilename();
            String[] commands;
            int i = 0;

            commands = new String[3];

            commands[i++] = registryCommand;
            commands[i++] = WindowsRegistryEditorCommand;
            commands[i++] = specFilename;

            // start registry editor
            WindowsUtils.runCommand(commands);

            // delete registry spec file
            file.delete();
            // don't delete results files here, do it where you understand the contents
        }
        catch (Exception e) {
            ok = false;
            WindowsUtils.log("Unable to " + command);
            WindowsUtils.log(e);
        }
        WindowsUtils.log(command + " started ok: " + ok);

        return ok;
    }

    /**
     * Compares the second tab field of the first results line, so "exists\tok" gives true and
     * "exists\tfailed" gives false. A missing or empty file is logged and gives false.
     */
    private static boolean resultsOk(String command) {
        boolean yes = false;
        String filename = WindowsUtils.tempFilename(RegistryResultsFilename);
        File file = new File(filename);

        try {
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);

            String line = br.readLine();
            debug("results: " + line);
            String status = "";
            int i = 0;
            StringTokenizer st = new StringTokenizer(line, "\t");
            while (st.hasMoreTokens() && i < 2) {
                status = st.nextToken();
                i++;
            }

            yes = status.equalsIgnoreCase("ok");
            br.close();
            fr.close();
        }
        catch (Exception e) {
            WindowsUtils.log(e);
        }
        // delete results file
        file.delete();

        WindowsUtils.log(command + " finished ok: " + yes);
        return yes;
    }

    /**
     * Returns the Windows-directory candidate if it exists, otherwise the System32 candidate
     * whether or not that exists, and null when the Windows directory is unknown. Callers must
     * check exists().
     */
    private static File getRegEditFile() {
        File regedit32 = null;
        String windowsDir = WindowsDirs.getWindowsDirectory();
        if (windowsDir != null) {
            regedit32 = getRegEditFile(new File(windowsDir));
            if (!regedit32.exists()) {
                File systemDir = new File(windowsDir, "System32");
                regedit32 = getRegEditFile(systemDir);
            }
        }
        return regedit32;
    }

    /**
     * Prefers Regedit.exe and falls back to Regedit32.exe in dir, returning the fallback even when
     * neither file exists.
     */
    private static File getRegEditFile(File dir) {
        File file = new File(dir, "Regedit.exe");
        if (!file.exists()) {
            file = new File(dir, "Regedit32.exe");
        }
        return file;
    }

    private static void debug(String str) {
        if (debugging) {
            WindowsUtils.log(str);
        }
    }
}
