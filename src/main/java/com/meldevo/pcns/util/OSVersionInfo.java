/*
 * Builds the operating system's name, edition and version once and then reuses them. The first
 * call starts from the SystemUtils values. On Windows it runs SYSTEMINFO through cmd and parses
 * the OS Name and OS Version lines; on Linux it reads ID and VERSION_ID from /etc/os-release. Any
 * failure leaves the starting values, and the trimmed result is cached in a static field for later
 * calls.
 */
package com.meldevo.pcns.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Only getters are generated, so the fields stay fixed after construction.
 */
@Getter
public class OSVersionInfo {

	private static final Logger logger = LogManager.getLogger(OSVersionInfo.class);

	private String name;
	private String version;
	private String edition;

	private static OSVersionInfo instance = null;

	// don't expose a mutator
	protected OSVersionInfo(String name, String edition, String version) {
		this.name = name;
		this.edition = edition;
		this.version = version;
	}

	public static OSVersionInfo getOSVersionInfo() {
		if (instance != null) {
			return instance;
		}
		logger.debug("OSVersionInfo");
		String name = SystemUtils.OS_NAME;
		// Edition stays empty on systems other than Windows and Linux, or when parsing finds no
		// edition.
		String edition = "";
		String version = SystemUtils.OS_VERSION;
		if (SystemUtils.IS_OS_WINDOWS) {
			name = "Windows";
			logger.debug("OSVersionInfo: is windows");
			String line = "";
			try {
				String codePage = "437"; // switch the console to code page 437
				// /c makes cmd run the command and then terminate.
				String command[] = {"cmd", "/c", "chcp " + codePage + " & SYSTEMINFO "};
				ProcessBuilder processBuilder = new ProcessBuilder(command);
				Process Process = processBuilder.start();
				InputStream s = Process.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(s));
				int i = 0;
				// Reads at most six lines, and i < 6 is tested before readLine, so a seventh line
				// is never consumed. A line such as "OS Version:   10.0" yields "   10.0", trimmed
				// at the end.
				while (i < 6 && (line = reader.readLine()) != null) {
					i++;
					logger.debug("OSVersionInfo: line:" + line);
					if (line.startsWith("OS Name:")) {
						edition = line.substring(line.lastIndexOf("OS Name:") + "OS Name:".length(), line.length());
					}
					else if (line.startsWith("OS Version:")) {
						version = line.substring(line.lastIndexOf("OS Version:") + "OS Version:".length(), line.length());
					}
				}
			}
			catch (Exception e) {
				// we use the information in system.properties if any exceptions are thrown.
				logger.info("Unable to get windows OS version, using system.properties:", e);
			}
		}

		if (SystemUtils.IS_OS_LINUX) {
			logger.debug("getting Linux Version Info");
			Path path = Paths.get("/etc/os-release");
			if (Files.isReadable(path)) {

				try (Stream<String> lines = java.nio.file.Files.lines(path)) {
					// Lines are kept only when splitting on "=" gives exactly two parts, so "A="
					// and values containing "=" are dropped. Keys are uppercased and quotes are
					// removed: VERSION_ID="22.04" becomes VERSION_ID -> 22.04. A repeated key
					// makes toMap throw IllegalStateException, which the catch below handles by
					// keeping the starting values.
					Map<String, String> result =
							lines.map((String line) -> line.split("="))
							.filter((String[] keyValue) -> keyValue.length == 2)
							.collect(Collectors.toMap((String[] i) -> i[0].toUpperCase(), (String[] i) -> i[1].replaceAll("\"", "")));
					logger.debug("data:" + result);
					if (result.containsKey("ID")) {
						edition = result.get("ID");
					}
					if (result.containsKey("VERSION_ID")) {
						version = result.get("VERSION_ID");
					}
				}
				catch (IOException e) {
					// we use the information in system.properties if any exceptions are thrown.
					logger.debug("Unable to read os-release, using system.properties:", e);
				}
				catch (Exception e) {
					// we use the information in system.properties if any exceptions are thrown.
					logger.info("Unable to get linux OS version, using system.properties:", e);
				}
			}
			else {
				logger.debug("Unable to read from os-release.  File does not exist or is not readable.");
			}
		}

		instance = new OSVersionInfo(name.trim(), edition.trim(), version.trim());
		logger.debug("OSVersionInfo done:" + name.trim() + edition.trim() + " " + version.trim());
		return instance;
	}


}
