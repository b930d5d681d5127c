import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The Windows install keeps the UPS's port out of the boot's serial mouse search: PicardBootIni
 * adds the port to /NoSerialMice on every line of the boot file's operating systems (joining a
 * list that is there), removing a port keeps the others, and removing the last drops the switch;
 * the boot loader's section stays as it was.
 */
public class PicardBootIniTest
{
    @Test
    public void addsAndRemovesThePortOnEveryOperatingSystem() throws Exception
    {
        File boot = File.createTempFile("boot", ".ini");
        // CRLF line ends are used, and the assertions compare them exactly, line ends included.
        String loader = "[boot loader]\r\ntimeout=30\r\ndefault=multi(0)disk(0)rdisk(0)partition(1)\\WINNT\r\n";
        Files.writeString(boot.toPath(), loader + "[operating systems]\r\n"
            + "multi(0)disk(0)rdisk(0)partition(1)\\WINNT=\"Windows 2000\" /fastdetect\r\n"
            + "multi(0)disk(0)rdisk(0)partition(2)\\WINNT=\"Windows NT\" /NoSerialMice:COM1\r\n");
        PicardBootIni ini = new PicardBootIni(boot);

        ini.addComPort("COM2");
        String text = Files.readString(boot.toPath());
        assertTrue(text.startsWith(loader + "[operating systems]\r\n"), text);
        assertTrue(text.contains("\"Windows 2000\" /fastdetect /NoSerialMice:COM2"), text);
        // A port joins an existing list with a comma and its number alone: COM1 plus COM2 gives
        // COM1,2.
        assertTrue(text.contains("\"Windows NT\" /NoSerialMice:COM1,2"), text);

        ini.removeComPort("COM1");
        text = Files.readString(boot.toPath());
        // After removing COM1, COM2 has a space on each side, exactly as spelled here.
        assertTrue(text.contains("\"Windows NT\"  /NoSerialMice:COM2 \r\n"), text);

        ini.removeComPort("COM2");
        // Removing the last port drops the whole switch, not just the port.
        assertFalse(Files.readString(boot.toPath()).contains("NoSerialMice"));
        boot.delete();
    }
}
