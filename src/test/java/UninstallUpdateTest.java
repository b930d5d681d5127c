import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** UninstallUpdate on an autoexec file made for it, in the working folder where it looks. */
public class UninstallUpdateTest
{
    @Test
    public void removesTheAgentLinesAndKeepsABackup() throws Exception
    {
        // Where there is no SYS: volume, this is a file with that name in the working folder.
        File autoexec = new File("SYS:\\System\\Autoexec.ncf");
        File backup = new File("SYS:\\System\\Autoexec.bak");
        // A backup left by an earlier run would hide a missing one.
        backup.delete();
        // The marker is read from the class, so the test follows whatever value it has.
        java.lang.reflect.Field marker = UninstallUpdate.class.getDeclaredField("theStartString");
        marker.setAccessible(true);
        String start = (String) marker.get(null);
        // Two markers appear, but only the first is followed by the startup line. The second
        // marker goes while "load other" stays.
        String original = "load tcpip\n" + start + "\nsys:\\pcbe\\bin\\startup\n" + start + "\nload other\nload monitor\n";
        Files.writeString(autoexec.toPath(), original);
        UninstallUpdate.main(new String[0]);
        // the line after a marker goes only when it starts the agent
        assertEquals("load tcpip\nload other\nload monitor\n", Files.readString(autoexec.toPath()));
        assertEquals(original, Files.readString(backup.toPath()));
    }
}
