import static org.junit.jupiter.api.Assertions.*;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The old configuration utility on a display of its own (an Xvfb the test starts), on an m11.cfg
 * made for it: it shows the settings, keeps the file read as m11.bak and writes a change to a new
 * m11.cfg; the check refuses an empty field, a short phrase and a port out of range, and
 * leaves the m11.cfg it read as it was then.
 */
class PCNSUtilAppTest
{
    @Test
    void showsTheSettingsSavesAChangeAndRefusesWhatTheCheckRefuses() throws Exception
    {
        // The utility runs in a child process on this display. The test JVM itself shows nothing.
        startDisplay();
        Hashtable<String, Object> settings = new Hashtable<>();
        // The types count, because assertEquals compares whole Hashtables: the address is an
        // InetAddress, ports are Integers, and secrets are Base64 text.
        settings.put("StdPowerSource.PowerSourceHostAddress", InetAddress.getByName("127.0.0.1"));
        settings.put("StdPowerSource.PowerSourcePortNumber", 80);
        settings.put("httpcomp.PortNumber", 3052);
        settings.put("StdPowerSource.UPSTurnOffPoint", encoded("apc"));
        settings.put("StdPowerSource.PowerSourceUPSSerialNumber", encoded("secret"));
        settings.put("StdPowerSource.PowerSourceUPSId", encoded("an authentication phrase"));
        // An entry the utility does not show, there to prove that a save keeps it.
        settings.put("Other.Entry", "kept");

        Path dir = folderWith(settings, "save");
        // One attempt that the check passes, so the process is expected to end with 0.
        List<String> out = run(dir, 0, "httpPort=3053,password=changed");
        assertEquals("shown 127.0.0.1 80 3052 apc secret an authentication phrase", out.get(0), out.toString());
        // The backup must hold the file as it was read, before the change.
        assertEquals(settings, read(dir.resolve("m11.bak")));
        Hashtable<String, Object> saved = read(dir.resolve("m11.cfg"));
        assertEquals(3053, saved.get("httpcomp.PortNumber"));
        assertEquals(encoded("changed"), saved.get("StdPowerSource.PowerSourceUPSSerialNumber"));
        assertEquals("kept", saved.get("Other.Entry"));
        assertEquals(encoded("apc"), saved.get("StdPowerSource.UPSTurnOffPoint"));

        dir = folderWith(settings, "refuse");
        // Every attempt is refused, so the driver exits with 3. Each attempt types over the
        // previous one's values, so the second attempt refills username and the third restores the
        // phrase.
        out = run(dir, 3, "username=", "username=apc,MD5phrase=too short", "MD5phrase=an authentication phrase,cardPort=70000");
        assertEquals(List.of("refused: You must fill in all fields on the previous panel. | ",
            "refused: MD5 Password Phrase is invalid. | Phrase must contain at least 15 characters.",
            "refused: 70000 is not a valid Port Number. | Please re-enter a valid Port Number."),
            out.stream().filter(l -> l.startsWith("refused: ")).toList());
        // A refused save writes nothing, so both files still equal the settings given.
        assertEquals(settings, read(dir.resolve("m11.cfg")));
        assertEquals(settings, read(dir.resolve("m11.bak")));
    }

    static Process theXvfb;
    static String theDisplay;

    /** An X server on the first free display number from 90, for the utility's process alone. */
    static void startDisplay() throws Exception
    {
        // Numbers held by another X server have a lock file and are skipped. Searching stops once
        // 110 is reached.
        for (int n = 90; theXvfb == null; n++)
        {
            if (Files.exists(Paths.get("/tmp/.X" + n + "-lock"))) continue;
            theDisplay = ":" + n;
            theXvfb = new ProcessBuilder("Xvfb", theDisplay, "-nolisten", "tcp").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Path socket = Paths.get("/tmp/.X11-unix/X" + n);
            // Waits up to 100 × 50 ms = 5 s for the socket to appear.
            for (int i = 0; i < 100 && theXvfb.isAlive() && !Files.exists(socket); i++) Thread.sleep(50);
            // A server that died, for example on a number taken meanwhile, is dropped and the next
            // number is tried.
            if (!theXvfb.isAlive()) theXvfb = null;
            assertTrue(n < 110, "no display for the utility: is Xvfb installed?");
        }
    }

    @AfterAll
    static void stopDisplay()
    {
        // Stops only the server this class started, and does nothing if none was started.
        if (theXvfb != null) theXvfb.destroy();
    }

    static String encoded(String aText)
    {
        // Uses the platform default charset. The test values are ASCII, so the result is the same
        // everywhere.
        return Base64.getEncoder().encodeToString(aText.getBytes());
    }

    static Path folderWith(Hashtable<String, Object> aSettings, String aName) throws Exception
    {
        // The folder is reused across runs. The old m11.bak is deleted so a stale backup cannot
        // pass the check.
        Path dir = Paths.get("pcnsutil", aName).toAbsolutePath();
        Files.createDirectories(dir);
        Files.deleteIfExists(dir.resolve("m11.bak"));
        try (ObjectOutputStream o = new ObjectOutputStream(Files.newOutputStream(dir.resolve("m11.cfg"))))
        {
            o.writeObject(aSettings);
        }
        return dir;
    }

    @SuppressWarnings("unchecked")
    static Hashtable<String, Object> read(Path aFile) throws Exception
    {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(aFile)))
        {
            return (Hashtable<String, Object>) in.readObject();
        }
    }

    static List<String> run(Path aDir, int anExitCode, String... anAttempts) throws Exception
    {
        List<String> cmd = new java.util.ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "PCNSUtilAppDriver"));
        cmd.addAll(List.of(anAttempts));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(aDir.toFile()).redirectErrorStream(true);
        // DISPLAY is set only for the child process, so the test JVM needs no display of its own.
        pb.environment().put("DISPLAY", theDisplay);
        Process p = pb.start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the utility did not end");
        List<String> out = new String(p.getInputStream().readAllBytes()).lines().toList();
        // The output becomes the failure message when the exit code differs.
        assertEquals(anExitCode, p.exitValue(), out.toString());
        return out;
    }
}
