/*
 * Creates and removes menu shortcuts by writing a one-field-per-line parameter file into the temp
 * directory under randomName. It then runs the helper program with runMenuCmd and the quoted path
 * of that file. The constructor sets a static log that every instance shares, and log falls back
 * to WindowsUtils.log when none was given. The parameter file is deleted afterwards unless
 * WindowsUtils logging is on.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class WindowsLinks {

	private static final String Quote = "\"";

    /**
     * Static, so constructing another WindowsLinks replaces the log used by every instance.
     */
    private static Log menuLog;

    public WindowsLinks(Log log) {
        menuLog = log;
    }

	public boolean add(String runMenuCmd, String apptitle, String randomName, String dir, String name, String shortname, String user, String description, String workingDir, String args, String iconFile, String iconIndex) {

		boolean success = false;

		try {
            String fileName = WindowsUtils.tempFilename(randomName);

            File file = new File(fileName);
            FileOutputStream fos = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(fos);
            // The helper reads the fields by position in this order: title, name, short name,
            // description, working dir, user, args, icon file, icon index, dir. A null field is
            // printed as the text null.
            pw.println(apptitle);
            pw.println(name);
            pw.println(shortname);
            pw.println(description);
            pw.println(workingDir);
            pw.println(user);
            pw.println(args);
            pw.println(iconFile);
            pw.println(iconIndex);
            pw.println(dir);
            pw.close();
            fos.close();

            String command = WindowsUtils.getCommandProgramFilename();
            if (command != null && command.length() > 0) {
                String[] commands =
                    {
                        command, runMenuCmd,
                        Quote + fileName + Quote
                    };

				log("starting to add menu: " + runMenuCmd);
				Exec.runCommand(commands);

                // Success means only that Exec.runCommand returned without throwing.
                success = true;
				log("added menu successfully");
			} else {
				WindowsUtils.rememberError("Unable to create menu because WinCmds.exe not found.");
			}

            // With logging on, the parameter file stays in the temp directory after the call.
            if (!WindowsUtils.getLogging()) {
                file.delete();
            }

        } catch (Exception e) {
            success = false;
            WindowsUtils.rememberError("Unable to create menu for " + shortname);
            WindowsUtils.log(e);
        }

		return success;
	}

	public boolean remove(String runMenuCmd, String deleteCmd, String randomName, String dir, String name, String shortname, String user) {

		boolean success = false;

		try {
			log("deleting " + runMenuCmd);

			String fileName = WindowsUtils.tempFilename(randomName);
			log("cmdFilename " + fileName);

			File file = new File(fileName);

			FileOutputStream fos = new FileOutputStream(file);
			PrintWriter pw = new PrintWriter(fos);

			// write an empty line rather than "null" when there is no menu
			String str = name;
			if (name == null) {
				str = "";
			}

			// The removal file has five positional lines: delete command, menu name, short name,
			// user, menu dir.
			pw.println(deleteCmd);
			log("  deleteCommand: " + deleteCmd);

			// Forward slashes in the menu name are converted to the platform separator before
			// writing.
			pw.println(str.replace('/', File.separatorChar));
			log("  menu: " + str);

			pw.println(shortname);
			log("  shortcutName: " + shortname);

			pw.println(user);
			log("  user: " + user);

			pw.println(dir);
			log("  menu dir: " + dir);

			pw.close();
			fos.close();

			String command = WindowsUtils.getCommandProgramFilename();
			if (command != null && command.length() > 0) {
				String[] commands =
					{
						command, runMenuCmd,
						Quote + fileName + Quote
					};
				WindowsUtils.runCommand(commands);
				success = true;
			} else {
				success = false;
				log("Unable to delete menu because JExpressWinAPI.exe not found");
				WindowsUtils.rememberError("Unable to delete menu because JExpressWinAPI.exe not found.");
			}

			if (!WindowsUtils.getLogging()) {
				file.delete();
			}

		} catch (Exception e) {
			log("Unable to delete menu because of an exception");
			WindowsUtils.rememberError("Unable to delete menu", e);
		}

		return success;
	}
	
	/**
	 * Writes to the shared menu log when one was supplied, otherwise to WindowsUtils.log.
	 */
	private static void log(String msg) {
	    if (menuLog == null) {
	        WindowsUtils.log(msg);
	    } else {
                menuLog.write(msg);
	    }
	}
}
