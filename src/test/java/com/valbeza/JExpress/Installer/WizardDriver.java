package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.fail;

import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Starts JExpressInstaller as the README does (a folder holding jex.control on the class path)
 * and presses the buttons of its wizard. Needs a display (DISPLAY set, e.g. Xvfb).
 */
class WizardDriver
{
    /**
     * Without basedir, the installer folder is looked for two levels above the working directory.
     */
    static final File INSTALLER = new File(System.getProperty("basedir", "../.."), "installer").getAbsoluteFile();

    Wizard wizard;

    /** The panels in the order the wizard entered them, from its own enter messages. */
    final List<String> entered = java.util.Collections.synchronizedList(new ArrayList<>());

    /** A copy of installer/ whose control file gets the extra lines. */
    static File installerWith(String... lines) throws Exception
    {
        File dir = Files.createTempDirectory("i16-control").toFile();
        // Only files are copied, not subfolders.
        for (File f : INSTALLER.listFiles()) {
            if (f.isFile()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        // APPEND puts the extra lines after the shipped ones; with no lines, the control file
        // stays a plain copy.
        Files.write(new File(dir, "jex.control").toPath(), List.of(lines), java.nio.file.StandardOpenOption.APPEND);
        return dir;
    }

    /**
     * This runs c on the event thread and rethrows its exception on the caller's thread. It must
     * not be called from the event thread, where invokeAndWait throws.
     */
    static <T> T onEdt(Callable<T> c) throws Exception
    {
        Object[] r = new Object[1];
        Exception[] e = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception x) { e[0] = x; } });
        if (e[0] != null) throw e[0];
        return (T) r[0];
    }

    /**
     * The search is depth-first. With text null, any instance of the type matches; with text set,
     * only a button with exactly that label matches.
     */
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

    void start(File controlDir, String... args) throws Exception
    {
        // The control folder is appended to the class path property so the installer finds its
        // control file; each start in the same JVM lengthens it.
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + controlDir.getPath());
        JExpressInstaller.main(args);
        // This polls every 200 ms, for up to 30 s, for a showing Installer frame holding a Wizard.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Installer && f.isShowing()) {
                    wizard = find(((Installer) f).getContentPane(), Wizard.class, null);
                    if (wizard != null) {
                        // the first page may have been entered before the listener came (or as it came)
                        wizard.addListener((source, message) -> {
                            if ("enter".equals(message)) enteredOnce(((WizardPanel) source).getName());
                        });
                        WizardPanel first = onEdt(() -> wizard.getCurrentPanel());
                        // enteredOnce prevents a double entry when both the listener and this read
                        // report the first page.
                        if (first != null) enteredOnce(first.getName());
                        return;
                    }
                }
            }
        }
        fail("the installer window did not show");
    }

    /** Records an entered page, once where the same page is told twice in a row. */
    private synchronized void enteredOnce(String name)
    {
        // Only back-to-back repeats are dropped; a page entered again after another page is
        // recorded again.
        if (entered.isEmpty() || !name.equals(entered.get(entered.size() - 1))) entered.add(name);
    }

    String current() throws Exception
    {
        WizardPanel p = onEdt(() -> wizard.getCurrentPanel());
        return p == null ? null : p.getName();
    }

    /** Waits (at most 20 s) for the wizard to show the named panel. */
    void await(String name) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!name.equals(current()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        org.junit.jupiter.api.Assertions.assertEquals(name, current(), "entered so far: " + entered);
        // This pauses after the panel appears, before any further press.
        Thread.sleep(300);
    }

    /** Presses Next without waiting, as a dialog that the press opens would block. */
    void next() throws Exception
    {
        // Each press is followed by 300 ms before the caller goes on.
        SwingUtilities.invokeLater(() -> wizard.getNextButton().doClick());
        Thread.sleep(300);
    }

    void click(String label) throws Exception
    {
        // This waits on the event thread, so it suits only buttons that open no modal dialog.
        onEdt(() -> { find(wizard, AbstractButton.class, label).doClick(); return null; });
    }

    /** Presses the button of the current panel with the given action command. */
    void command(String actionCommand) throws Exception
    {
        // The first button with a matching command is pressed; the rest are ignored.
        SwingUtilities.invokeLater(() -> {
            for (AbstractButton b : all(wizard.getCurrentPanel(), new ArrayList<>())) {
                if (actionCommand.equals(b.getActionCommand())) {
                    b.doClick();
                    return;
                }
            }
        });
        Thread.sleep(300);
    }

    static List<AbstractButton> all(Container c, List<AbstractButton> found)
    {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton) found.add((AbstractButton) k);
            // Buttons are containers too, so the search goes inside them.
            if (k instanceof Container) all((Container) k, found);
        }
        return found;
    }

    /** The dialog showing now (within 10 s), or null. */
    JDialog dialog() throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // This returns the first showing JDialog of any owner.
                if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
            }
            Thread.sleep(200);
        }
        return null;
    }

    /** The text fields of the current panel, in their order. */
    List<javax.swing.JTextField> fields() throws Exception
    {
        return onEdt(() -> {
            List<javax.swing.JTextField> found = new ArrayList<>();
            collect(wizard.getCurrentPanel(), found);
            return found;
        });
    }

    private static void collect(Container c, List<javax.swing.JTextField> found)
    {
        for (Component k : c.getComponents()) {
            // A JPasswordField is a JTextField, so password fields are included in the list.
            if (k instanceof javax.swing.JTextField) found.add((javax.swing.JTextField) k);
            else if (k instanceof Container) collect((Container) k, found);
        }
    }

    void type(javax.swing.JTextField field, String text) throws Exception
    {
        onEdt(() -> { field.setText(text); return null; });
    }

    /** Presses Next and expects the current panel to refuse with a notice, which is closed. */
    void refused() throws Exception
    {
        String panel = current();
        next();
        JDialog notice = dialog();
        org.junit.jupiter.api.Assertions.assertNotNull(notice, panel + " refuses with a notice");
        // After a refusal, the wizard must still be on the same panel.
        org.junit.jupiter.api.Assertions.assertEquals(panel, current());
        onEdt(() -> { find(notice.getContentPane(), AbstractButton.class, "OK").doClick(); return null; });
        Thread.sleep(300);
    }

    /** Starts the sibling product's installer and goes on to its folder page, past the wizard's set to appDir. */
    void startPicard(File appDir) throws Exception
    {
        start(INSTALLER, "-t", "picard.control");
        await("WelcomePanel");
        next();
        // the requirements page finds this machine fit and goes on by itself
        await("LicensePanel");
        click("Agree");
        next();
        await("DirectoryPanel");
        type(fields().get(0), appDir.getPath());
        next();
        await("PicardDirectoryPanel");
    }

    /** Runs JUninstall in the install folder on its record, answers Yes, and expects the folder gone (20 s). */
    void uninstall(File appDir) throws Exception
    {
        File record = new File(appDir, "JExpress/uninstaller/uninstall");
        // JUninstall is run with the install folder as its working directory.
        System.setProperty("user.dir", appDir.getPath());
        // It runs on its own thread so the test can answer its question dialog.
        new Thread(() -> new com.valbeza.JExpress.Uninstaller.JUninstall(record.getPath(), new String[] {""})).start();
        JDialog ask = dialog();
        org.junit.jupiter.api.Assertions.assertNotNull(ask, "the uninstaller asks first");
        onEdt(() -> { find(ask.getContentPane(), AbstractButton.class, "Yes").doClick(); return null; });
        long end = System.currentTimeMillis() + 20000;
        // This polls every 200 ms, for up to 20 s, until the folder is gone.
        while (appDir.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        org.junit.jupiter.api.Assertions.assertFalse(appDir.exists(), "the install folder is gone: " + java.util.Arrays.toString(appDir.list()));
    }

    List<String> panelNames() throws Exception
    {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            // These are all panels the wizard built, in order, whether entered or not.
            for (Object p : wizard.getPanels()) names.add(((WizardPanel) p).getName());
            return names;
        });
    }
}
