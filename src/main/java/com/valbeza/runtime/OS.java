/*
 * Detects the host operating system by substring tests on the lowercased "os.name" system
 * property, and sends path, link and environment queries to UnixCommands or WindowsCommands
 * according to the result. Every predicate reads the property again through getOsName. isUnix
 * combines the specific Unix checks, so Linux and macOS count as Unix. getSystemPath, ln and
 * getEnvironment test for Unix before Windows. Failures inside them are caught and returned as an
 * empty string, false or null.
 */
package com.valbeza.runtime;

import java.io.File;

public class OS
{
    private static final boolean debugging = false;

    public static final String X32Architecture = "-x32";
    public static final String X64Architecture = "-x64";

    private static final String OsName = "os.name";

    public OS()
    {
    }

    public static boolean isWindows()
    {
        // getOsName has already lowercased the name, so "Windows XP" matches "win".
        return getOsName().startsWith("win");
    }

    public static boolean isWindowsVista()
    {
        boolean result = false;
        String osName = getOsName();

        if (isWindows()) {
            // The match must start after index 0, as in "windows vista", where "vista" is at index
            // 8.
            result = osName.indexOf("vista") > 0;
        }

        return result;
    }

    public static boolean isWindows7()
    {
        boolean result = false;
        String osName = getOsName();

        if (isWindows()) {
            // Matches "windows 7", where "7" is at index 8; the Vista fallback below also accepts
            // names containing "vista" whose os.version is exactly "6.1".
            result = osName.indexOf("7") > 0;

            if (!result && isWindowsVista()) {
                result = "6.1".equals(OS.getVersion());
            }
        }

        return result;
    }

    public static boolean isWindows2000()
    {
        boolean result = false;
        String osName = getOsName();

        if (isWindows()) {
            String windowsDir = null;

            // A name containing "2000" is only a candidate; the Windows directory must also
            // contain "winnt" for the result to be true.
            if (osName.indexOf("2000") > 0) {
                windowsDir = WindowsDirs.getWindowsDirectory().toLowerCase();
            }

            if (windowsDir != null && windowsDir.indexOf("winnt") > 0) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isWindowsNT()
    {
        boolean result = false;
        String osName = getOsName();

        if (isWindows()) {
            result = osName.indexOf("nt") > 0;
        }
        return result;
    }

    public static boolean isWindowsXP()
    {
        boolean result = false;
        String osName = getOsName();

        if (isWindows()) {
            String windowsDir = null;
            String osNameLC = osName.toLowerCase();

            if (osNameLC.indexOf("xp") > 0) {
                result = true;

            } else if (osNameLC.indexOf("2000") > 0) {
                windowsDir = WindowsDirs.getWindowsDirectory().toLowerCase();
            }

            if (windowsDir != null && windowsDir.indexOf("windows") > 0) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isWindowsServer2003()
    {
        boolean result = false;
        String osName = getOsName();

        if (isWindows()) {
            String windowsDir = null;
            String osNameLC = osName.toLowerCase();

            // Both words must appear, as in "windows server 2003"; their order is not checked.
            if (osNameLC.indexOf("server") > 0 && osNameLC.indexOf("2003") > 0) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isWindowsServer2008()
    {
        boolean result = false;
        String osName = getOsName();

        if (isWindows()) {
            String windowsDir = null;
            String osNameLC = osName.toLowerCase();

            if (osNameLC.indexOf("server") > 0 && osNameLC.indexOf("2008") > 0) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isWindows98()
    {
        boolean result = false;
        String osName = getOsName();

        if (isWindows()) {
            result = osName.indexOf("98") > 0;
        }
        return result;
    }

    public static boolean isWindows95()
    {
        boolean result = false;
        String osName = getOsName();

        if (isWindows()) {
            result = osName.indexOf("95") > 0;
        }
        return result;
    }

    public static boolean isUnix()
    {
        // Any of the specific checks makes this true, so isMacOsX, isLinux and the others all
        // count as Unix here.
        return (getOsName().indexOf("unix") >= 0 ||
                isLinux() ||
                isAix() ||
                isHpUnix() ||
                isSolaris() ||
                isMpeUnix() ||
                isMacOsX());
    }

    public static boolean isLinux()
    {
        return getOsName().indexOf("linux") >= 0;
    }

    public static boolean isAix()
    {
        return getOsName().indexOf("aix") >= 0;
    }

    public static boolean isHpUnix()
    {
        boolean result = false;
        String osName = getOsName();
        // Names containing "irix" are counted here as well.
        result = (osName.indexOf("hp-ux") >= 0 ||
                osName.indexOf("hpux") >= 0 ||
                osName.indexOf("irix") >= 0);
        return result;
    }

    public static boolean isSolaris()
    {
        boolean result = false;
        String osName = getOsName();
        result = (osName.indexOf("solaris") >= 0 ||
                osName.indexOf("sunos") >= 0);
        return result;
    }

    public static boolean isMacOsX()
    {
        String osName = getOsName();
        // A set "mrj.version" property is enough, whatever the OS name is.
        return (System.getProperty("mrj.version") != null ||
                osName.indexOf("mac os x") >= 0);
    }

    public static boolean isMac()
    {
        String osName = getOsName();
        return (osName.indexOf("mac os") >= 0 ||
                osName.indexOf("macos") >= 0);
    }

    public static boolean isOs2()
    {
        return getOsName().indexOf("os/2") >= 0;
    }

    public static boolean isNetware()
    {
        return getOsName().indexOf("netware") >= 0;
    }

    public static boolean isMpeUnix()
    {
        return getOsName().indexOf("mpe/ix") >= 0;
    }

    public static String getOsName()
    {
        // A missing property becomes "", so every predicate returns false instead of failing on
        // null.
        String result = System.getProperty(OsName, "").toLowerCase();
        log("os name: " + result);
        return result;
    }

    public static String getVersion()
    {
        return System.getProperty("os.version", "");
    }

    /**
     * An interruption is swallowed and the call returns early.
     */
    public static void sleep(long millisec)
    {
        try {
            Thread.sleep(millisec);
        } catch (Exception exc) {
        }
    }

    public static void yield()
    {
        Thread.yield();
    }

    /**
     * Returns null when the OS is neither Unix nor Windows, and "" when the platform call throws.
     */
    public static String getSystemPath()
    {
        String results = null;

        try {
            if (isUnix()) {
                results = UnixCommands.getSystemPath();
            } else if (isWindows()) {
                results = WindowsCommands.getSystemPath();
            }
        } catch (Exception ex) {
            results = "";
        }

        return results;
    }

    public static boolean ln(String source, String target)
    {
        boolean result = false;

        try {
            if (isUnix()) {
                UnixCommands.ln(source, target);
                // On Unix, success is judged by whether the target path exists after the link
                // command has run.
                result = (new File(target)).exists();

            } else if (isWindows()) {
                result = WindowsCommands.createLink(source, target);
            }
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Returns null when the OS is neither Unix nor Windows or when the platform call throws.
     */
    public static String[] getEnvironment()
    {
        String[] environment = null;

        try {
            if (isUnix()) {
                environment = UnixCommands.getEnvironment();
            } else if (isWindows()) {
                environment = WindowsCommands.getEnvironment();
            }
        } catch (Exception ex) {
        }

        return environment;
    }

    /**
     * Returns a new array one longer, with arg at the end; for example {"A=1"} plus "B=2" gives
     * {"A=1","B=2"}. The argument a must not be null.
     */
    public static String[] addArg(String[] a, String arg)
    {
        String[] a2 = new String[a.length + 1];
        System.arraycopy(a, 0, a2, 0, a.length);
        a2[a.length] = arg;
        return a2;
    }

    private static String[] getenv()
    {
        return null;
    }

    private static void log(String message)
    {
    }
}
