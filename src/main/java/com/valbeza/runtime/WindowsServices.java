/*
 * Installs and removes Windows services by running external programs, and does nothing but return
 * false unless OS.isWindows() reports Windows. The four-argument install and the two-argument
 * removal first try a .NET Framework InstallUtil (or AddInUtil) found under the Windows directory.
 * If that fails, they fall back to an invoker executable taken from a temp file, and an invoker
 * install is confirmed through the registry. The invoker's File is cached in a static field shared
 * by all instances, so once found it is reused. Every external step reports failure by returning
 * false and recording the error through WindowsUtils instead of throwing.
 */
package com.valbeza.runtime;

import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.File;

public class WindowsServices implements WindowsConstants {

    /**
     *  Install a service that already exists on the hard drive.
     */
    public boolean installService(String serviceName) {
        // Only the .NET InstallUtil route is tried here, with no invoker fallback, so without the
        // .NET Framework this returns false.
        boolean result = false;
        if (supportsWindowServices()) {
            result = installWithNet(serviceName);
        }
        return result;
    }

    /**
     *  Install a service.
     */
    public boolean installService(String serviceName, String displayName, String executable,
        boolean startAutomatically) {
            
        boolean result = false;
        if (supportsWindowServices()) {
            // The InstallUtil route takes only the executable; displayName and the start type are
            // used only by the invoker fallback.
            result = installWithNet(executable);
            if (!result) {
                String start;
                // startAutomatically maps to the invoker's start-type argument: true gives
                // "automatic", false gives "manual".
                if (startAutomatically) {
                    start = "automatic";
                }
                else {
                    start = "manual";
                }
                result = installWithInvoker(serviceName, displayName, executable, start);
            }
        }
        return result;
    }

    public boolean removeService(String serviceName) {
        boolean result = false;
        if (supportsWindowServices()) {
            // InstallUtil's /u form needs an executable path, which this overload does not have,
            // so only the invoker's remove command is run.
            result = removeWithInvoker(serviceName);
        }
        return result;
    }

    /**
     *  Remove a service. Tries InstallUtil first, then falls back to
     *  the invoker program.
     */
    public boolean removeService(String serviceName, String executable) {

        boolean result = false;
        if (supportsWindowServices()) {
            // Success here means only that runCommand returned without throwing; unlike the
            // invoker install, the service's state is not checked afterwards.
            result = removeWithNet(executable);
            if (!result) {
                result = removeWithInvoker(serviceName);
            }
        }
        return result;
    }

    /**
     * Use installUtil from MicroSoft.NET.
     */
    private boolean installWithNet(String executable) {

        boolean result = false;
        // A null filename means no framework tool was found; the method then returns false without
        // running anything, letting callers fall back.
        String command = getNetUtilFilename();
        if (command != null) {
            String[] cmd = new String[2];
            cmd[0] = command;
            cmd[1] = executable;

            try {
                // Any earlier registration of the same executable is uninstalled first;
                // removeWithNet catches its own errors, so a failure there does not stop the
                // install below, though it still records an error.
                removeWithNet(executable);
                WindowsUtils.runCommand(cmd);
                WindowsUtils.log("installed with microsoft net framework");
                // True means only that runCommand did not throw; the registry is not consulted on
                // this path.
                result = true;
            }
            catch (Exception e) {
                WindowsUtils.rememberError("Unable to register service with '" + cmd + "'", e);
            }
        }
        return result;
    }

    /**
     *  Remove a service that was installed using installUtil program that comes with MicroSoft.NET.
     *  @return true if no error.
     */
    private boolean removeWithNet(String serviceName) {

        boolean result = false;
        String command = getNetUtilFilename();
        if (command != null) {
            String[] cmd = new String[3];
            cmd[0] = command;
            // "/u" makes InstallUtil uninstall; cmd[2] receives whatever the caller passed, which
            // removeService supplies as the executable path.
            cmd[1] = "/u";
            cmd[2] = serviceName;

            try {
                WindowsUtils.runCommand(cmd);
                WindowsUtils.log("removed service with microsoft.net framework");
                result = true;
            }
            catch (Exception e) {
                WindowsUtils.rememberError("Unable to remove service with '" + cmd + "'", e);
            }
        }
        return result;
    }

    /**
     *  Using the 'invoker' program.
     */
    private boolean installWithInvoker(String service, String name, String program, String startType) {

        boolean installed = false;
        // The invoker's arguments are positional: verb, service key name, display name, program
        // path, start type.
        String[] cmd = new String[6];
        cmd[0] = getInvokerFilename();
        cmd[1] = "install";
        cmd[2] = service;
        cmd[3] = name;
        cmd[4] = program;
        cmd[5] = startType;

        try {
            WindowsUtils.runCommand(cmd);

            //  make sure the service was installed
            installed = serviceInstalled(service);
            WindowsUtils.log("service installed: " + installed);
        }
        catch (Exception e) {
            WindowsUtils.rememberError("Unable to register service with '" + cmd + "'", e);
        }
        return installed;
    }

    private boolean removeWithInvoker(String serviceName) {
        boolean result = false;

        String[] cmd = new String[3];
        // getInvokerFilename returns "" when the invoker could not be found or extracted;
        // runCommand is still attempted, and any exception it throws makes this return false.
        cmd[0] = getInvokerFilename();
        cmd[1] = "remove";
        cmd[2] = serviceName;

        try {
            WindowsUtils.runCommand(cmd);
            WindowsUtils.log("removed service with invoker");
            result = true;
        }
        catch (Exception e) {
            WindowsUtils.rememberError("Unable to remove service" + cmd, e);
        }
        return result;
    }

    /**
     *  Checks the registry for the service's Application parameter
     *  to confirm that the service was installed.
     */
    private boolean serviceInstalled(String service) {
        boolean result = false;
        // Example: service "MySvc" is checked through value "Application" under
        // HKEY_LOCAL_MACHINE\System\CurrentControlSet\Services\MySvc\Parameters; a null or empty
        // value counts as not installed.
        String key = "HKEY_LOCAL_MACHINE\\System\\CurrentControlSet\\Services\\" + service + "\\Parameters";
        String strValName = "Application";
        String val = WindowsRegistry.getStringData(key, strValName);
        if ((val != null) && (val.length() > 0)) {
            result = true;
        }

        return result;
    }

    /**
     *  Get the full path to the InstallUtil program that comes with Microsoft.NET Framework.
     */
    private String getNetUtilFilename() {
        String result = null;
        String rel = "Microsoft.NET\\Framework";
        // JRE.is64Bit selects the Framework64 tree, so the tool matches the running JVM's bitness.
        if (JRE.is64Bit()) {
            rel = "Microsoft.NET\\Framework64";
        }
        String filename = getNetUtilFilename(WindowsDirs.getWindowsDirectory(), rel);
        // The hard-coded C:\Windows is tried when the reported Windows directory yields no usable
        // tool.
        if (filename == null) {
            filename = getNetUtilFilename("C:\\Windows", rel);
        }

        if (filename == null) {
            WindowsUtils.log("unable to find microsoft.net framework");
        }
        else {
            result = filename;
        }

        return result;
    }

    private String getNetUtilFilename(String winDir, String rel) {
        String result = null;
        File framework = new File(winDir, rel);
        String[] list = framework.list();
        // Stops at the first version directory, in File.list order (which is unspecified), holding
        // InstallUtil.exe or, failing that, AddInUtil.exe; list is null when the framework
        // directory is missing, giving null.
        for (int ii=0; list != null && ii<list.length && result == null; ii++) {
            String name = list[ii];
            File versionDir = new File(framework, name);
            if (versionDir.isDirectory()) {
                File installUtil = new File(versionDir, "InstallUtil.exe");
                if (installUtil.exists()) {
                    result = installUtil.getPath();
                }
                else {
                    File util = new File(versionDir, "AddInUtil.exe");
                    if (util.exists()) {
                        result = util.getPath();
                    }
                }
            }
        }
        return result;
    }

    /**
     * The invoker program, extracted on demand.
     */
    private static File invokerProgram = null;
    private String getInvokerFilename() {

        String filename = "";
        
        // Extraction is triggered only while nothing is cached; getInvokerProgram stores the
        // result in the shared static field.
        if (invokerProgram == null) {
            getInvokerProgram();
        }

        try {
            // If invokerProgram is still null, the resulting NullPointerException is caught below
            // and the null check leaves filename as "".
            filename = invokerProgram.getCanonicalPath();
        }
        catch (Exception e) {
            if (invokerProgram != null) {
                filename = invokerProgram.getAbsolutePath();
            }
        }

        return filename;
    }

    /**
     * Get the full path filename to the invoker program.
     */
    File getInvokerProgram() {
        // On other systems nothing is extracted and the cached value, normally null, is returned.
        if (OS.isWindows()) {
            if (invokerProgram == null) {
                invokerProgram = getCommandFile();
            }
        }
        return invokerProgram;
    }

    /**
     * Extracts the invoker into a temp file so it can be run.
     */
    private File getCommandFile() {
        File file = null;

        // actually extracts the program from the jar executable and
        // saves it in a temp directory
        File tempFile = TempFiles.getFile("invoker.exe");
        // Extraction is attempted only when no invoker.exe exists there yet. An existing file is
        // returned as is; otherwise only when getResourceAsFile reports success.
        if (tempFile != null) {
            if (tempFile.exists() || LangUtilities.getResourceAsFile(tempFile.getPath())) {
                file = tempFile;
            }
        }
        return file;
    }

    private boolean supportsWindowServices() {
        // Every public method is gated on this OS check alone.
        return OS.isWindows();
    }
}
