package serialupsstandin;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * STAND-IN for a device: the UPS on a serial line. It opens a pseudo-terminal (through the C
 * library, by JNA), links its port side to a path, and plays the UPS side of the serial command
 * set there: each command character gets its value from the state ("Q" the status register, "f"
 * the battery charge, "\u0001" the model, ...) followed by CR LF, and "NA" when the state has none.
 * It also does the UPS's work for the commands that change it: "W" (self-test) answers "OK" on
 * line and "NO" on battery; "K" twice, 1.5 s or more apart, turns the UPS off ("OK"); "U", "U",
 * "S" turns it off on battery; "-" after a command of the allowed-values table (the "\u001A"
 * answer: a lead character, then blocks of command, compatibility, count, size and values) steps
 * that value to the next allowed one, and after any other command takes that many characters as
 * its new value; a double-byte command (0x82, function byte, text up to CR) answers the state of
 * its two bytes. "present=false" leaves every command unanswered, as an unplugged cable does.
 * The state is a properties file, read again whenever it changes, so a run can put the UPS on
 * battery ("Q=10") or take it off the line by editing the file.
 *
 * Start: java serialupsstandin.SerialUpsStandIn STATEFILE LINK [MAINCLASS ARGS...]; with a main
 * class it runs it (the host) in this JVM with gnu.io.rxtx.SerialPorts naming LINK, else it serves
 * until stopped, and the host is given -Dgnu.io.rxtx.SerialPorts=LINK.
 */
public class SerialUpsStandIn implements Runnable
{
    /** The calls of the C library that make and serve a pseudo-terminal. */
    public interface CLibrary extends Library
    {
        CLibrary C = Native.load("c", CLibrary.class);
        int posix_openpt(int flags);
        int grantpt(int fd);
        int unlockpt(int fd);
        String ptsname(int fd);
        long read(int fd, byte[] buf, long count);
        long write(int fd, byte[] buf, long count);
    }

    private static final int kOpenFlags = 02 | 0400;    // O_RDWR | O_NOCTTY
    private final Properties theState = new Properties();
    private final Vector<String> theCommands = new Vector<String>();
    private final int theMaster;
    private String theLastCommand = "";
    private long theLastTurnOff;

    private SerialUpsStandIn(Properties aState, Path aLink) throws IOException
    {
        theState.putAll(aState);
        theMaster = CLibrary.C.posix_openpt(kOpenFlags);
        if (theMaster < 0 || CLibrary.C.grantpt(theMaster) != 0 || CLibrary.C.unlockpt(theMaster) != 0)
        {
            throw new IOException("no pseudo-terminal");
        }
        Files.deleteIfExists(aLink);
        Files.createSymbolicLink(aLink, Paths.get(CLibrary.C.ptsname(theMaster)));
        String thePorts = System.getProperty("gnu.io.rxtx.SerialPorts");
        System.setProperty("gnu.io.rxtx.SerialPorts", thePorts == null ? aLink.toString() : thePorts + File.pathSeparator + aLink);
        Thread theThread = new Thread(this, "serial UPS stand-in");
        theThread.setDaemon(true);
        theThread.start();
    }

    /** Opens the UPS's line at aLink, with the given state, and serves it. */
    public static SerialUpsStandIn open(Properties aState, Path aLink) throws IOException
    {
        return new SerialUpsStandIn(aState, aLink);
    }

    /** Sets one value of the UPS state (a command character, or "present"). */
    public synchronized void put(String aKey, String aValue)
    {
        theState.setProperty(aKey, aValue);
    }

    public synchronized String get(String aKey)
    {
        return theState.getProperty(aKey);
    }

    /** The commands the UPS acted on ("W", "K", "p=180", ...), oldest first. */
    public Vector<String> getCommands()
    {
        return theCommands;
    }

    private void acted(String aCommand)
    {
        theCommands.add(aCommand);
        System.out.println("serial UPS: " + aCommand);
    }

    private int next() throws InterruptedException
    {
        byte[] theByte = new byte[1];
        // with the port side closed the read fails at once: wait for the host to open it
        while (CLibrary.C.read(theMaster, theByte, 1) != 1)
        {
            Thread.sleep(50);
        }
        return theByte[0] & 0xFF;
    }

    private void answer(String aValue)
    {
        byte[] theBytes = (aValue + "\r\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        CLibrary.C.write(theMaster, theBytes, theBytes.length);
    }

    public void run()
    {
        try
        {
            while (true)
            {
                String theCommand = String.valueOf((char) next());
                String theAnswer;
                synchronized (this)
                {
                    if (!Boolean.parseBoolean(theState.getProperty("present", "true")))
                    {
                        continue;
                    }
                    theAnswer = execute(theCommand);
                }
                if (theAnswer != null)
                {
                    answer(theAnswer);
                }
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /** The UPS's answer to one command, or null where it gives none. */
    private String execute(String aCommand) throws InterruptedException
    {
        boolean theOnLine = (Integer.parseInt(theState.getProperty("Q", "08"), 16) & 0x08) != 0;
        String theAnswer;
        if (aCommand.equals("\u0082"))
        {
            aCommand += (char) next();
            while (next() != '\r')
            {
            }
            theAnswer = theState.getProperty(aCommand, "NA");
        }
        else if (aCommand.equals("W"))
        {
            theAnswer = theOnLine ? "OK" : "NO";
            acted("W " + theAnswer);
        }
        else if (aCommand.equals("K"))
        {
            long theNow = System.currentTimeMillis();
            theAnswer = theNow - theLastTurnOff >= 1500 && theNow - theLastTurnOff < 5000 ? "OK" : null;
            theLastTurnOff = theAnswer == null ? theNow : 0;
            if (theAnswer != null)
            {
                acted("K turned off");
            }
        }
        else if (aCommand.equals("S"))
        {
            theAnswer = !theOnLine && theLastCommand.equals("U") ? "OK" : "NO";
            acted("S " + theAnswer);
        }
        else if (aCommand.equals("-"))
        {
            theAnswer = step(theLastCommand);
        }
        else
        {
            theAnswer = theState.getProperty(aCommand, "NA");
        }
        theLastCommand = aCommand;
        return theAnswer;
    }

    /** "-": the next allowed value of a table command, or the new text of any other. */
    private String step(String aCommand) throws InterruptedException
    {
        String theValue = theState.getProperty(aCommand);
        if (theValue == null)
        {
            return "NA";
        }
        Vector<String> theAllowed = allowed(aCommand);
        String theNew;
        if (theAllowed.isEmpty())
        {
            StringBuilder theText = new StringBuilder();
            for (int i = 0; i < theValue.length(); i++)
            {
                theText.append((char) next());
            }
            theNew = theText.toString();
        }
        else
        {
            theNew = theAllowed.get((theAllowed.indexOf(theValue) + 1) % theAllowed.size());
        }
        theState.setProperty(aCommand, theNew);
        acted(aCommand + "=" + theNew);
        return "OK";
    }

    /** The allowed values of a command for this UPS's compatibility letter (the third field of "b"). */
    private Vector<String> allowed(String aCommand)
    {
        Vector<String> theValues = new Vector<String>();
        String theTable = theState.getProperty("\u001A", " ");
        String[] theFirmware = theState.getProperty("b", "").split("\\.");
        char theCompatibility = theFirmware.length == 3 && theFirmware[2].length() > 0 ? theFirmware[2].charAt(0) : ' ';
        for (int i = 1; i + 4 <= theTable.length(); )
        {
            int theCount = Character.digit(theTable.charAt(i + 2), 10);
            int theSize = Character.digit(theTable.charAt(i + 3), 10);
            int theEnd = Math.min(theTable.length(), i + 4 + theCount * theSize);
            if (theTable.charAt(i) == aCommand.charAt(0)
                && (theTable.charAt(i + 1) == theCompatibility || theTable.charAt(i + 1) == '4') && theSize > 0)
            {
                for (int j = i + 4; j + theSize <= theEnd; j += theSize)
                {
                    theValues.add(theTable.substring(j, j + theSize));
                }
                break;
            }
            i = theEnd;
        }
        return theValues;
    }

    public static Properties load(File aFile) throws IOException
    {
        Properties theState = new Properties();
        try (InputStream theIn = new FileInputStream(aFile))
        {
            theState.load(theIn);
        }
        return theState;
    }

    public static void main(String[] args) throws Exception
    {
        File theFile = new File(args[0]);
        final SerialUpsStandIn theStandIn = open(load(theFile), Paths.get(args[1]));
        Thread theWatcher = new Thread(() -> {
            long theStamp = theFile.lastModified();
            while (true)
            {
                try
                {
                    Thread.sleep(500);
                    if (theFile.lastModified() != theStamp)
                    {
                        theStamp = theFile.lastModified();
                        Properties theState = load(theFile);
                        for (String theKey : theState.stringPropertyNames())
                        {
                            theStandIn.put(theKey, theState.getProperty(theKey));
                        }
                    }
                }
                catch (Exception e)
                {
                    return;
                }
            }
        }, "serial UPS state file");
        theWatcher.setDaemon(true);
        theWatcher.start();
        if (args.length > 2)
        {
            Method theMain = Class.forName(args[2]).getMethod("main", String[].class);
            theMain.invoke(null, (Object) Arrays.copyOfRange(args, 3, args.length));
        }
        else
        {
            Thread.currentThread().join();
        }
    }
}
