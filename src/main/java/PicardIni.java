import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * An ini file (such as the Windows boot file) read and written in place. Sections are named with
 * their brackets ("[operating systems]"). An entry is found by its index among the section's
 * key=value lines and its key, so one index walks all the keys of a section in file order.
 * Lines that are not key=value are kept as they are.
 */
class PicardIni
{
    private File theFile;

    PicardIni(File aFile)
    {
        theFile = aFile;
    }

    /** The distinct keys of the section, in file order. */
    public Vector GetKeys(String aSection) throws IOException
    {
        Vector keys = new Vector();
        Vector lines = read();
        // A missing section gives -1, which the i >= 0 test stops at once, and the section ends at
        // the next line starting with "[". Keys are compared exactly here, so "Timeout" and
        // "timeout" are both listed.
        for (int i = sectionStart(lines, aSection); i >= 0 && i < lines.size() && !isSection((String) lines.get(i)); i++)
        {
            String key = keyOf((String) lines.get(i));
            if (key != null && !keys.contains(key))
                keys.add(key);
        }
        return keys;
    }

    /** The value of the section's index-th entry when its key is the given one, or null. */
    public String GetKeyValue(String aSection, String aKey, int anIndex) throws IOException
    {
        Vector lines = read();
        int line = find(lines, aSection, aKey, anIndex);
        if (line < 0)
            return null;
        String text = (String) lines.get(line);
        // The value is everything after the first '=', untrimmed; "a = b" gives " b".
        return text.substring(text.indexOf('=') + 1);
    }

    /** Replaces the value of the section's index-th entry (of the given key) and writes the file. */
    public void SetKeyValue(String aSection, String aKey, int anIndex, String aValue) throws IOException
    {
        Vector lines = read();
        int line = find(lines, aSection, aKey, anIndex);
        // Only an existing entry can be changed; nothing is ever added.
        if (line < 0)
            throw new IOException("No " + aKey + " (" + anIndex + ") in " + aSection + " of " + theFile);
        String text = (String) lines.get(line);
        // The key text, up to and including the first '=', is kept as written.
        lines.set(line, text.substring(0, text.indexOf('=') + 1) + aValue);
        PrintWriter out = new PrintWriter(new FileWriter(theFile));
        for (int i = 0; i < lines.size(); i++)
            out.print(lines.get(i) + "\r\n");
        out.close();
    }

    private Vector read() throws IOException
    {
        Vector lines = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(theFile));
        for (String line = in.readLine(); line != null; line = in.readLine())
            lines.add(line);
        in.close();
        return lines;
    }

    private int find(Vector aLines, String aSection, String aKey, int anIndex)
    {
        int count = 0;
        for (int i = sectionStart(aLines, aSection); i >= 0 && i < aLines.size() && !isSection((String) aLines.get(i)); i++)
        {
            String key = keyOf((String) aLines.get(i));
            // Only key=value lines are counted, and an index whose entry has another key gives -1
            // with no further search. With "a=1" then "b=2", ("b", 1) finds the second line and
            // ("a", 1) finds nothing.
            if (key != null && count++ == anIndex)
                return aKey.equalsIgnoreCase(key) ? i : -1;
        }
        return -1;
    }

    /** The line after the section's header, or -1. */
    private static int sectionStart(Vector aLines, String aSection)
    {
        for (int i = 0; i < aLines.size(); i++)
        {
            // Headers are compared trimmed and ignoring case, and the first match wins.
            if (((String) aLines.get(i)).trim().equalsIgnoreCase(aSection))
                return i + 1;
        }
        return -1;
    }

    private static boolean isSection(String aLine)
    {
        return aLine.trim().startsWith("[");
    }

    private static String keyOf(String aLine)
    {
        int eq = aLine.indexOf('=');
        // A line with no '=', one starting with '=', or one starting with ';' is not an entry.
        return (eq <= 0 || aLine.trim().startsWith(";")) ? null : aLine.substring(0, eq).trim();
    }
}
