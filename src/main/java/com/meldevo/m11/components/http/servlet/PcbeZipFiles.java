/*
 * Bundles diagnostic files into a ZIP named with a millisecond timestamp in the working directory.
 * createZip first regenerates three files: the Event Log text export through the data source, an
 * English copy of that log when the configured locale is not English, and the summary JSON. While
 * doing this it temporarily switches the shared settings locale to English. It then walks a fixed
 * list of relative names, adding each file or whole directory tree. Missing or hidden entries are
 * skipped with a warning, failures while writing the archive are logged rather than thrown, and
 * the English copy is deleted afterwards.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.services.eventLoggingGroup.ExportLogFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PcbeZipFiles {

	private static final Logger logger = LogManager.getLogger(PcbeZipFiles.class);

	/**
	 * Relative names resolved against the working directory. Both also appear in the zip list, so
	 * they are regenerated before zipping.
	 */
	private static final String EVENT_LOG_EXPORT_FILE_NAME = "EventLog.txt";
	private static final String EVENT_LOG_EXPORT_ENGLISH_FILE_NAME = "EventLog_Eng.txt";
	private static final ObjectId kExportLogFileOid = ExportLogFile.kOid;

	/**
	 * Prefix of the archive name; the current time in milliseconds and ".zip" are appended to it.
	 */
	private static final String zipFile = "PcssFiles-";
	/**
	 * Each name may be a file or a directory. A directory is added recursively, with entry names
	 * starting with the listed name.
	 */
	private static final List<String> pcbeFilesAndDirsToZip = Arrays.asList("critical.cfg", "data.dat",
			"pcssconfig.ini", "comps.m11", "development.txt", "proclog.txt", "PCSS-Summary.json", "DataLog",
			EVENT_LOG_EXPORT_FILE_NAME, EVENT_LOG_EXPORT_ENGLISH_FILE_NAME, "cmdfile.log", "log", "etc", "energylog");

	/**
	 * This method creates a ZIP file that contains specific configuration and log
	 * files, the Event Log text file and, if the current locale is not English,
	 * an English-only Event Log text file. The Event Log text file and the PCBE
	 * summary file are recreated before zipping.
	 */
	public static void createZip(LocaleData ld, IDataSource dataSourceProvider) {

		logger.traceEntry();

		IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);

		// Create the exploded Event Log File
		PcbeZipFiles.createEventLogTextFile(dataSourceProvider, PcbeZipFiles.EVENT_LOG_EXPORT_FILE_NAME);

		// Remember the current locale and switch to English
		Locale langLocale = pcbeSettings.getLocale();
		// The English export and the summary file below are produced while this locale is in
		// effect; the saved locale is restored afterwards.
		pcbeSettings.setLocale(Locale.ENGLISH);

		// Create the English-only Event Log File since current locale is not English
		if (!langLocale.equals(Locale.ENGLISH)) {
			logger.info("Creating English only Event Log Text File: {}", PcbeZipFiles.EVENT_LOG_EXPORT_ENGLISH_FILE_NAME);
			PcbeZipFiles.createEventLogTextFile(dataSourceProvider, PcbeZipFiles.EVENT_LOG_EXPORT_ENGLISH_FILE_NAME);
		}
		// Recreate the PCBE summary file
		PcbeZipFiles.createPcbeSummaryFile(ld);

		// Restore the original locale
		pcbeSettings.setLocale(langLocale);

		// Resolved against the working directory, the same as the listed source names.
		File zipSourceFile = new File(zipFile + (new Date().getTime()) + ".zip");



		logger.trace("Opening File OutputStreams");
		// Resources close in reverse order, so the ZipOutputStream finishes the archive before the
		// file stream is closed.
		try (FileOutputStream fos = new FileOutputStream(zipSourceFile);
				ZipOutputStream zos = new ZipOutputStream(fos);) {

			logger.info("Creating ZIP File: {}", zipSourceFile.getAbsoluteFile());
			// Entry names equal the listed names, so the archive mirrors the working-directory
			// layout.
			for (String file : pcbeFilesAndDirsToZip) {
				zipFile(new File(file), file, zos);
			}
			logger.info("Sucessfully Created ZIP File: {}", zipSourceFile.getAbsoluteFile());

		} catch (FileNotFoundException | SecurityException e) {

			// If the archive cannot be opened, nothing is zipped. The short message goes to warn
			// and the cause to debug.
			logger.warn("Error accessing File: {} ", zipSourceFile);
			logger.debug("Error accessing File: {} [Error: {}]", zipSourceFile, e.toString());

		} catch (IOException e) {

			logger.warn(e);

		} finally {

			// Delete the English file if created
			File engFile = new File(EVENT_LOG_EXPORT_ENGLISH_FILE_NAME);
			// Runs after both success and failure, so the English copy is removed even when
			// zipping fails.
			if (engFile.exists() && !engFile.isDirectory()) {
				engFile.delete();
				logger.info("Deleted English only Event Log Text File: {}", engFile.getAbsoluteFile());
			}
		}

		logger.traceExit();
	}

	private static void zipFile(File fileToZip, String fileName, ZipOutputStream zos) throws IOException {

		// The hidden check runs before the existence check, so a hidden entry is always reported
		// as hidden.
		if (fileToZip.isHidden()) {
			logger.warn("Not Zipping Hidden Directory: {}", fileName);
			return;
		}

		if (!fileToZip.exists()) {
			logger.warn("Expected File Does Not Exist: {}", fileName);
			return;
		}

		if (fileToZip.isDirectory()) {

			logger.debug("Zipping Directory: {}", fileName);
			// Child entry names extend the parent's (for example log/a.txt); an empty directory
			// adds no entry.
			for (File childFile : fileToZip.listFiles()) {
				zipFile(childFile, fileName + "/" + childFile.getName(), zos);
			}
			logger.debug("Directory Successfully Zipped: {}", fileName);
			return;
		}

		logger.debug("Zipping File: {}", fileName);
		try (FileInputStream fis = new FileInputStream(fileToZip);) {

			// putNextEntry closes any previous entry, so each file's bytes go into its own entry.
			ZipEntry zipEntry = new ZipEntry(fileName);
			zos.putNextEntry(zipEntry);

			byte[] bytes = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while ((length = fis.read(bytes)) >= 0) {
				zos.write(bytes, 0, length);
			}

		}
		logger.debug("File Successfully Zipped: {}", fileName);
	}

	/**
	 * Creates the summary of PCBE information summary for conversion
	 * to JSON format. The data model interface will do all the work
	 * for this method.
	 * 
	 */
	private static void createPcbeSummaryFile(LocaleData ld) {

		// Any old summary is deleted before the summary data model writes a new one using the
		// given locale data.
		File jsonFile = new File("PCSS-Summary.json");
		if (jsonFile.exists() && !jsonFile.isDirectory()) {
			jsonFile.delete();
			logger.info("Deleted PCBE Summary Json File: {}", jsonFile.getAbsoluteFile());
		}

		IPCBESummary pcbeSummary=DataModelRegistry.getDataModel(IPCBESummary.class);
		assert pcbeSummary != null;
		
		pcbeSummary.writePcbeSummaryToFile(ld);
		
	}

	private static void createEventLogTextFile(IDataSource dataSourceProvider, String filepathName) {

		int saved = 0;

		// Any earlier export at this name is deleted before the data source writes the file at its
		// absolute path.
		File eventLogFile = new File(filepathName);
		if (eventLogFile.exists() && !eventLogFile.isDirectory()) {
			eventLogFile.delete();
			logger.info("Deleted Event Log Text File: {}", eventLogFile.getAbsoluteFile());
		}

		try {
			// The export is triggered by setting the export-log object id to the target path.
			boolean success = set(kExportLogFileOid, eventLogFile.getAbsolutePath(), dataSourceProvider);
			logger.info("Created Event Log Text File: {}", eventLogFile.getAbsoluteFile());

			if (!success) {
				logger.warn("Could not create Event Log Text File: {}", eventLogFile.getAbsolutePath());
			}

		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Returns the data source's wasSuccessful() result, or false for a null oid or for any
	 * exception, which is logged together with the oid.
	 */
	private static boolean set(final ObjectId oid, final Object obj, final IDataSource dataSourceProvider) {

		boolean successful = false;
		if (null == oid) {
			return successful;
		}

		try {
			successful = dataSourceProvider.set(oid, obj).wasSuccessful();

		} catch (InvalidValueException ive) {
			String errorMessage = "setObject: InvalidValueException - " + oid.toString();
			logger.error(errorMessage);

		} catch (InvalidObjectIdException oie) {
			String errorMessage = "setObject: InvalidObjectIdException - " + oid.toString();
			logger.error(errorMessage);

		} catch (CommunicationException ce) {
			String errorMessage = "setObject: CommunicationException - " + oid.toString();
			logger.error(errorMessage);

		} catch (Exception e) {

		String errorMessage = "setObject: " + e.toString() +
				" " + "OID: " + oid.toString() +
				" " + ",VALUE: " + obj.toString();
			logger.error(errorMessage);
		}

		return successful;
	}

}
