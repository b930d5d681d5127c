import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The sibling product's installer started as the README starts it for a silent install
 * (-t picard.control -s FILE, two options on one line): its pages take the answers file's values
 * without a user, the payload goes into the file's folder, m11.cfg gets the answers, and the
 * installer ends. Needs a display (DISPLAY set).
 */
public class PicardSilentInstallTest
{
    @Test
    public void installsFromTheAnswersFile() throws Exception
    {
        File installer = new File(System.getProperty("basedir", "../.."), "installer").getAbsoluteFile();
        File work = Files.createTempDirectory("i16-silent").toFile();
        File target = new File(work, "agent");
        File answers = new File(work, "answers.properties");
        // Each key answers a question a page would ask. applicationDirectory sets where the
        // payload goes.
        Files.writeString(answers.toPath(), "applicationDirectory=" + target.getPath() + "\nUserName=admin\nUserPassword=secret\n"
            + "WebPort=8082\nContactPerson=Jo\nAutoDetect=false\nUpsType=Smart-UPS\nUpsPort=/dev/ttyS0\n");
        String cp = System.getProperty("java.class.path");
        // Surefire may pass a manifest-only jar whose Class-Path lists the real entries as
        // space-separated file: URLs.
        if (cp.contains("surefirebooter")) {
            cp = new java.util.jar.JarFile(cp).getManifest().getMainAttributes().getValue("Class-Path")
                .replace("file:", "").replace(" ", File.pathSeparator);
        }
        // -t and -s are passed as separate arguments, the two options the README writes on one
        // line.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp + File.pathSeparator + installer,
                                       "com.valbeza.JExpress.Installer.JExpressInstaller", "-t", "picard.control", "-s", answers.getPath())
            .directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.txt")).start();
        assertTrue(p.waitFor(90, TimeUnit.SECONDS), "the installer ended");
        assertEquals(0, p.exitValue(), Files.readString(new File(work, "out.txt").toPath()));
        assertTrue(new File(target, "doc/readme.txt").isFile());
        // Whitespace is stripped so the checks do not depend on how the XML is indented.
        String cfg = Files.readString(new File(target, "m11.cfg").toPath()).replaceAll("\\s+", "");
        for (String entry : new String[] {"<Name>ApplicationDirectory</Name><Value>" + target.getPath(), "<Name>WebPort</Name><Value>8082",
                                          "<Name>UpsType</Name><Value>Smart-UPS", "<Name>UpsPort</Name><Value>/dev/ttyS0",
                                          "<Name>ContactPerson</Name><Value>Jo", "<Name>SecurityPasswords.admin</Name>"}) {
            assertTrue(cfg.contains(entry), entry + " in " + cfg);
        }
    }
}
