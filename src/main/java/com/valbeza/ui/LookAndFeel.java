/*
 * Chooses and installs a Swing look and feel by a short name. changeLF turns the name into a class
 * name and installs it through UIManager, reporting whether that worked. Native means the Windows
 * look and feel on Windows and the platform's system look and feel otherwise. The no-argument set
 * tries Native first and then the cross-platform look and feel, showing a startup error popup if
 * that also fails; the two-argument form tries a preferred name and then a default name, with no
 * popup.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;

import javax.swing.UIManager;

/**
 * Sets the look and feel to use for the GUI.
 *
 */
public class LookAndFeel {

    /**
     * Names that changeLF recognizes; any other non-empty name selects the cross-platform look and
     * feel.
     */
    public final static String Metal = "Metal";
    public final static String Native = "Native";

    private final static Log log = new Log("lf.log");

    //--------------------------------------------------------------
    public static boolean set() {
        boolean changed = false;
        try {
            // Exceptions from changeLF are caught here so the cross-platform fallback still runs.
            try {
                // Windows look and feel on Windows, otherwise the system look and feel
                changed = changeLF(Native);
            } catch (Exception e) {
                changed = false;
                log.write(e);
            }
            if (!changed) {
                try {
                    // Fallback for when Native could not be applied; if this also fails, the user
                    // sees a startup error.
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                    changed = true;
                    log.write("setting cross platform look and feel");
                } catch (Exception e) {
                    changed = false;
                    unexpectedStartupError();
                    log.write(e);
                }
            }
        } catch (Exception e) {
            changed = false;
            unexpectedStartupError();
            log.write(e);
        }
        return changed;
    }

    //--------------------------------------------------------------
    public static boolean set(String preferred, String defaultLF) {
        boolean changed = false;
        // A null or empty preferred name goes straight to the default, and false is returned when
        // neither name can be applied.
        if ((preferred != null) &&
            (preferred.length() > 0)) {
            changed = changeLF(preferred);
        }
        if (!changed) {
            if ((defaultLF != null) &&
                (defaultLF.length() > 0)) {
                log.write("setting look and feel to default: " + defaultLF);
                changed = changeLF(defaultLF);
            } else {
                log.write("no default look and feel defined");
            }
        }
        return changed;
    }

    //--------------------------------------------------------------
    private static boolean changeLF(String lf) {

        boolean changed = false;

        // A null or empty name changes nothing and returns false.
        if ((lf != null) &&
            (lf.length() > 0)) {

            String className = null;

            if (lf.equals("Native")) {

                if (OS.isWindows()) {
                    className = "javax.swing.plaf.windows.WindowsLookAndFeel";
                    try {
                        if (className != UIManager.getLookAndFeel().getName()) {
                            UIManager.setLookAndFeel(className);
                            log.write("look and feel changed to " + className);
                        }
                    } catch (Exception e) {
                        className = null;
                    }
                }

                // Reached off Windows, or when installing the Windows class threw; the platform's
                // system look and feel class is used instead.
                if (className == null) {
                    try {
                        className = UIManager.getSystemLookAndFeelClassName();
                        log.write("system look and feel: " + className);
                    } catch (Exception e) {
                        log.write(e);
                    }
                }
            } else if (lf.indexOf("Motif") >= 0) {
                // Any name containing Motif, such as "MotifLF", picks the Motif class; all other
                // names must match exactly, including case, so "metal" falls through to the
                // cross-platform class.
                className = "javax.swing.plaf.motif.MotifLookAndFeel";
            } else if (lf.equals("Metal")) {
                className = "javax.swing.plaf.metal.MetalLookAndFeel";
            } else {
                className = UIManager.getCrossPlatformLookAndFeelClassName();
            }

            if (className != null) {
                String currentLF = null;
                try {
                    currentLF = UIManager.getLookAndFeel().getName();
                } catch (Exception e) {
                    log.write(e);
                }

                if (currentLF == className) {
                     log.write("look and feel already set to " + currentLF);
                     changed = true;
                } else {
                    // A failed install is logged and reported as false.
                    try {
                        UIManager.setLookAndFeel(className);
                        changed = true;
                        log.write("look and feel changed to " + className);
                    } catch (Exception e) {
                        changed = false;
                        log.write("unable to use " + className + " look and feel");
                        log.write(e);
                    }
                }
            }
        }
        return changed;
    }

    //--------------------------------------------------------------
    private static void unexpectedStartupError() {
        UiPopups.unexpectedStartupError();
    }

}
