package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.*;

import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The installer started as its README command starts it (installer/ on the class path, which is
 * where it finds jex.control, its texts and the payload), driven through its own wizard buttons.
 * Needs a display (DISPLAY set, e.g. Xvfb).
 */
public class JExpressInstallerTest
{
    static final File INSTALLER = new File(System.getProperty("basedir", "../.."), "installer").getAbsoluteFile();

    static Wizard theWizard;

    static <T> T onEdt(Callable<T> c) throws Exception
    {
        Object[] r = new Object[1];
        Exception[] e = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception x) { e[0] = x; } });
        if (e[0] != null) throw e[0];
        return (T) r[0];
    }

    static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The name of the panel shown once the wizard has settled, waiting at most a few seconds. */
    static String panelAfter(String previous) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        String name = null;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            WizardPanel p = onEdt(() -> theWizard.getCurrentPanel());
            name = p == null ? null : p.getName();
            if (name != null && !name.equals(previous) && onEdt(() -> theWizard.getNextButton().isEnabled() || true)) {
                return name;
            }
        }
        return name;
    }

    static Wizard startInstaller() throws Exception
    {
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + INSTALLER.getPath());
        JExpressInstaller.main(new String[0]);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Installer && f.isShowing()) {
                    Wizard w = find(((Installer) f).getContentPane(), Wizard.class, null);
                    if (w != null) return w;
                }
            }
        }
        fail("the installer window did not show");
        return null;
    }

    @Test
    public void installsThePayloadIntoTheChosenFolder() throws Exception
    {
        File target = Files.createTempDirectory("i16-install").toFile();
        File appDir = new File(target, "Demo Agent");
        theWizard = startInstaller();
        List<String> seen = new ArrayList<>();
        String name = panelAfter(null);
        for (int i = 0; i < 20 && name != null; i++) {
            seen.add(name);
            System.out.println("panel " + name);
            if (name.equals("LicensePanel")) {
                onEdt(() -> { find(theWizard, AbstractButton.class, "Agree").doClick(); return null; });
            }
            if (name.equals("DirectoryPanel")) {
                onEdt(() -> { find(theWizard.getCurrentPanel(), JTextField.class, null).setText(appDir.getPath()); return null; });
            }
            if (name.equals("FinalPanel")) break;
            onEdt(() -> { theWizard.getNextButton().doClick(); return null; });
            name = panelAfter(name);
        }
        System.out.println(seen);
        assertTrue(new File(appDir, "doc/readme.txt").isFile(), "payload installed");
    }
}
