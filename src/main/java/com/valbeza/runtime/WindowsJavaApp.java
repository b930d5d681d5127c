package com.valbeza.runtime;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.lang.LangUtilities;

import java.io.File;

public class WindowsJavaApp implements WindowsConstants {
	
    private final static Log log = new Log("javaapp.log");

	////////////////////////////////////////////////////////////
	// Regular Java App
	//
	
	public static File getRegularFile() {

		File javaAppFile = null;

		try {

			String javaAppName = getRegularName();

			javaAppFile = getJavaAppFile(javaAppName);

			if (javaAppFile == null || !javaAppFile.exists()) {

				// If app name is JavaApp-x64,
				// then try JavaApp-x32
				if (javaAppName.equals(getX64RegularName())) {
					javaAppFile = getJavaAppFile(getX32RegularName());
				}

				// if we can't find the latest
				// for some reason, then just look for the
				// old JavaApp.exe
				if (javaAppFile == null || !javaAppFile.exists()) {
					javaAppFile = getJavaAppFile("JavaApp.exe");
				}
			}

			// The legacy lookup may yield a file that does not exist; callers get null instead.
			if (javaAppFile != null &&
			    !javaAppFile.exists()) {
				javaAppFile = null;
			}
		} catch (Exception e) {
            log.write(e);
		}

		return javaAppFile;
	}


	////////////////////////////////////////////////////////////
	// Admin Java App
	//

	public static File getAdminFile() {

		File javaAppFile = null;

		try {

			String javaAppName = getAdminName();

			javaAppFile = getJavaAppFile(javaAppName);

			if (javaAppFile == null || !javaAppFile.exists()) {

				// If app name is JavaAdminApp-x64,
				// then try JavaAdminApp-x32
				if (javaAppName.equals(getX64AdminName())) {
					javaAppFile = getJavaAppFile(getX32AdminName());
				}

				// if we can't find the latest
				// for some reason, then just look for the
				// old JavaAdminApp.exe
				if (javaAppFile == null || !javaAppFile.exists()) {
					javaAppFile = getJavaAppFile("JavaAdminApp.exe");
				}
			}

			if (javaAppFile != null &&
			    !javaAppFile.exists()) {
				javaAppFile = null;
			}
		} catch (Exception e) {
            log.write(e);
		}

		return javaAppFile;
	}


	////////////////////////////////////////////////////////////
	// Utilities
	//
	
    public static String getRegularName() {
		String name = getX32RegularName();
		// Use the 64 bit version if appropriate
		if (OS.isWindows() &&
			WindowsCommands.is64BitProcessorArchitecture() &&
			!WindowsCommands.isWow64Process()) {
			name = getX64RegularName();
		}

        log.write("regular name: " + name);

		return name;
	}

    public static String getAdminName() {
		String name = getX32AdminName();
		// Use the 64 bit version if appropriate
		if (OS.isWindows() &&
			WindowsCommands.is64BitProcessorArchitecture() &&
			!WindowsCommands.isWow64Process()) {
			name = getX64AdminName();
		}

        log.write("admin name: " + name);

		return name;
	}

    public static String getX32RegularName() {
        return "JavaApp-x32.exe";
    }

    public static String getX64RegularName() {
        return "JavaApp-x64.exe";
    }

    public static String getX32AdminName() {
        return "JavaAdminApp-x32.exe";
    }

    public static String getX64AdminName() {
        return "JavaAdminApp-x64.exe";
    }

	////////////////////////////////////////////////////////////
	// Implementation
	//

    // Returns the file if it exists or can be extracted
    // from the resources, otherwise null.
	private static File getJavaAppFile(String fileName) {
		// The name is relative, so it resolves against the current working directory before
		// resource extraction is tried.
		File javaAppFile = null;

			try {
				javaAppFile = new File(fileName);
				if (!javaAppFile.exists()) {

					LangUtilities.getResourceAsFile(javaAppFile.getPath());

					if (!javaAppFile.exists()) {

						log.write("unable to use lang utilities to get " + fileName);

						if (!FileSystem.getResourceAsFile(fileName, null)) {
                            log.write("unable to use file system to get " + fileName);
						}
					}
				}

				// If the file doesn't exist,
				// then come back with
				// no file name.
				if (!javaAppFile.exists()) {
					javaAppFile = null;
				}
			} catch (Exception e) {
				javaAppFile = null;
                log.write(e);
			}

		return javaAppFile;
	}
}
