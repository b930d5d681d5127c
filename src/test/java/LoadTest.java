import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * load, as the README starts it (installer/ on the class path), hands its silent-install folder
 * through JExpressLoader to JExpressInstaller, which installs the payload there and ends.
 * Needs a display (DISPLAY set).
 */
public class LoadTest
{
    @Test
    public void loadStartsTheInstallerSilently() throws Exception
    {
        // Without a basedir property, the installer folder is looked for two levels above the
        // working directory.
        File installer = new File(System.getProperty("basedir", "../.."), "installer").getAbsoluteFile();
        File target = new File(Files.createTempDirectory("i16-load").toFile(), "Demo Agent");
        File work = Files.createTempDirectory("i16-load-run").toFile();
        String cp = System.getProperty("java.class.path");
        // Surefire may start the JVM with one manifest-only jar. That jar's Class-Path holds the
        // real entries as space-separated file: URLs, which are turned here into a path.
        if (cp.contains("surefirebooter")) {
            cp = new java.util.jar.JarFile(cp).getManifest().getMainAttributes().getValue("Class-Path")
                .replace("file:", "").replace(" ", File.pathSeparator);
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp + File.pathSeparator + installer,
                                       "load", "-q", target.getPath())
            .directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.txt")).start();
        // A run that hangs, such as a dialog waiting for input, fails after 60 seconds instead of
        // blocking the build.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "load ended");
        // The process output becomes the failure message.
        assertEquals(0, p.exitValue(), Files.readString(new File(work, "out.txt").toPath()));
        assertTrue(new File(target, "doc/readme.txt").isFile());
        assertTrue(new File(target, "JExpress/uninstaller/uninstall").isFile());
    }
}
