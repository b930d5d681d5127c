/*
 * Reads and writes jar archives and keeps SHA and MD5 digests for each stored entry in a
 * JarManifest. The constructor opens an existing file as a ZipFile, deleting it if it is not a
 * valid zip, and builds the manifest from that reader. The first write goes through
 * getOutputStream, which closes the reader, truncates the file, clears the manifest and starts a
 * ZipOutputStream. Each written entry goes through openEntry or openStoredEntry, then
 * archiveStream, then closeEntry, which adds a digest section; close() writes the manifest last.
 * The static canceled flag is shared by every instance and stops loops between steps.
 */
package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.Base64;
import com.valbeza.util.Cancelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

/**
 * Jar file implementation. Though similar to the ZIP format,
 * extensions have been added for storing digests for all files
 * contained within the archive.
 *
 * @see ZipEntryInputStream
 * @see JarManifest
 */
public
class JarFile
	implements Cancelable {

	/**
	 * Created lazily by startLog and shared by all instances; log(Exception) also switches it into
	 * logging mode.
	 */
	static Log jarLog;

	/**
	 * When set, log(String) also shows each message here, so archive and extract progress can be
	 * displayed.
	 */
	static TextDisplayable textDisplay;

	/**
	 * Static, so setUnarchivingText on any instance changes the prefix for all of them; when it is
	 * empty, unarchiveFileToDirectory shows only the entry's file name.
	 */
	static String UnarchivingText = "Unarchiving";

	/**
	 * Static, so setCancel on one instance stops work in all of them, and each constructor resets
	 * it to false.
	 */
	static boolean canceled = false;

	boolean debugging;
	
	String MainClassAttribute;
	
	File jarFile;
	/**
	 * Each file written by unarchiveFileToDirectory is appended here in extraction order; getFiles
	 * returns this same Vector.
	 */
	Vector files;
	/**
	 * Reader for an existing archive; it is null when the file did not exist or was not a valid
	 * zip, and it is closed once writing starts.
	 */
	ZipFile zFile;
	ZipOutputStream zOut;
	FileOutputStream fOut;
	JarManifest manifest;
	String entryPathname;
	/**
	 * entryOut wraps shaOut, so bytes written to entryOut update MD5, then SHA, then reach the zip
	 * stream; setEntryOut replaces both for each entry.
	 */
	DigestOutputStream shaOut, entryOut;

	public
	static
	JarFile create(String pathname)
		throws Exception {
	 	return create(new File(pathname));
	}

	public
	static
	JarFile create(File dir, String filename)
		throws Exception {
	 	return create(new File(dir, filename));
	}

	public
	static
	JarFile create(File f)
		throws Exception {
	 	// Any existing file is deleted first, so the constructor finds nothing to read and the new
	 	// archive starts empty.
	 	String path = new String(f.getPath());
	 	if (f.exists())
	 		f.delete();
	 	return new JarFile(path);
	}

	public
	File getFile() {
	 	return jarFile;
	}

	public
	void close()
		throws Exception {

		// The manifest is written as the final entry only in write mode; closed streams are
		// nulled, so a second close does nothing.
		if (zOut != null) {
			manifest.write(zOut);
			zOut.close();
			zOut = null;
			fOut.close();
			fOut = null;
		}
		if (zFile != null) {
			zFile.close();
			zFile = null;
		}
	}

	public
	void setMainClass(String mainClass) {
		if (mainClass != null &&
			mainClass.length() > 0) {
			// MainClassAttribute is set to "Main-Class" by initFields; a null or empty class name
			// is ignored.
			addManifestHeaderItem(MainClassAttribute, mainClass);
		}
	}

	public
	void addManifestHeaderItem(String attribute, String value) {
	 	if (manifest != null && attribute != null && value != null)
			manifest.addHeader(attribute, value);
	}

	public
	void unarchive(String dirpath)
		throws Exception {
	 	unarchive(new File(dirpath));
	}

	public
	void unarchive(File dir)
		throws Exception {

		// Extracts, then checks that every listed path exists; on a miss, one full re-extraction
		// runs before an error dialog and a JarException. A cancel skips the remaining steps
		// without raising an error.
		try {

			// first attempt
			if (!canceled)
				extractFilesToDirectory(dir);
			if (!canceled) {
				if (!filesActuallyExtracted(dir)) {
					// second attempt
					if (!canceled)
						extractFilesToDirectory(dir);
					if (!canceled)
							if (!filesActuallyExtracted(dir)) {
							String message1 = "Unable to unarchive all files";
							String message2 = new StringBuffer(" from ").append(jarFile.getPath()).toString();
							String message3 = new StringBuffer(" to ").append(dir.getPath()).toString();
							String message4 = "";
							String message5 = "Out of system resources. Please reboot and try again.";
							String[] messages = {message1, message2, message3, message4, message5};
							JOptionPane.showMessageDialog(null, messages, "Error", JOptionPane.ERROR_MESSAGE);
							throw new JarException(new StringBuffer().append(message1).append(message2).append(message3).toString());
						}
					}
				}
		} catch (Exception e) {
			// Exceptions are logged and then rethrown unchanged.
			log(e);
			throw e;
		}
	}

	public
	void unarchiveManifest(String dirpath)
		throws Exception {
		if (!canceled)
			unarchiveManifest(new File(dirpath));
	}

	public
	void unarchiveManifest(File dir)
		throws Exception {
		if (!canceled)
			unarchiveFileToDirectory(JarManifest.getManifestPathname(), dir);
	}

	public
	int getCount() {
	 	return getPathnames().size();
	}

	public
	Vector getPathnames() {
		Vector pathnames = new Vector();
		Enumeration enumeration = null;

		// For a jar, names come from each manifest section's Name property; otherwise they come
		// from the zip directory. For example, sections with Name=a/b.txt and Name=c.txt give
		// [a/b.txt, c.txt].
		if (manifest.isJar())
			enumeration = manifest.getItems().elements();
		else if (zFile != null)
			enumeration = zFile.entries();

		if (enumeration != null) {
			String filepath;
			while (enumeration.hasMoreElements() && !canceled) {
				if (manifest.isJar()) {
					Properties section = (Properties)enumeration.nextElement();
					filepath = section.getProperty("Name");
				} else {
					ZipEntry entry = (ZipEntry)enumeration.nextElement();
					filepath = entry.getName();
				}
				if (!canceled)
					pathnames.addElement(filepath);
				TimeSharer.yield();
			}
		}
		return pathnames;
	}

	public
	static
	void addUnarchiveToTempFiles(String dir) {
		if (!canceled) {
			addUnarchiveToTempFiles(new File(dir));
		}
	}

	public
	static
	void addUnarchiveToTempFiles(File dir) {
		// Registers the manifest's parent directory, the manifest itself and each file it lists
		// with TempFiles. It does nothing if dir has no manifest, and errors are only logged.
		try {
			File manifestFile = new File(dir, JarManifest.getManifestPathname());
			if (manifestFile.exists()) {
				if (!canceled)
					TempFiles.add(manifestFile.getParent());
				if (!canceled)
					TempFiles.add(manifestFile);
				JarManifest manifest = new JarManifest(manifestFile);
				Properties section;
				Enumeration enumeration = manifest.getItems().elements();
				String filepath;
				while (enumeration.hasMoreElements() && !canceled) {
					section = (Properties)enumeration.nextElement();
					filepath = section.getProperty("Name");
					TempFiles.add(new File(dir, filepath));
					TimeSharer.yield();
				}
			}
		} catch (Exception e) {
			log(e);
		}
	}

	void extractFilesToDirectory(File dir)
		throws Exception {
		// getCount and getPathnames each walk the whole entry list, so the names are listed twice
		// per extraction.
		if (getCount() > 0) {
			// make all the necessary directories
			if (!canceled)
				dir.mkdirs();
			Runtime.getRuntime().gc();
			String filepath;
			Enumeration enumeration = getPathnames().elements();
			while (enumeration.hasMoreElements() && !canceled) {
				filepath = (String)enumeration.nextElement();
				unarchiveFileToDirectory(filepath, dir);
			}
		}
	}

	boolean filesActuallyExtracted(File dir)
		throws Exception {
		File f;
		boolean ok = true;
		String filepath;
		Enumeration enumeration = getPathnames().elements();
		// Stops at the first missing file. A cancel also ends the loop with the result so far,
		// which is true unless a missing file was already found; an empty list returns true.
		while (ok && enumeration.hasMoreElements() && !canceled) {
			filepath = (String)enumeration.nextElement();
			f = new File(dir, filepath);
			ok = f.exists();
			TimeSharer.yield();
		}
		return ok;
	}

	public
	ZipEntry getZipEntry(String filepath)
		throws Exception {

		// Returns null when no reader is open or the name is absent; a failed lookup becomes a
		// JarException that names the path and the archive.
		ZipEntry z = null;
		if (zFile != null) {
			try {
				if (!canceled) {
					z = zFile.getEntry(filepath);
				}
			} catch (Exception e) {
				log(e);
			 	throw new JarException(
			 			new StringBuffer("Unable to find ").
								append(filepath).
								append(" in ").
								append(jarFile.getPath()).
								append(": ").
								append(e).
								toString());
			}
		}
		return z;
	}

	public
	InputStream getInputStream(String filepath)
		throws Exception {
		return getInputStream(getZipEntry(filepath));
	}

	public
	InputStream getInputStream(ZipEntry entry)
		throws Exception {

		InputStream in = null;

		// A missing path gives a null entry from getZipEntry, so getInputStream(String) throws
		// here rather than returning null.
		if (entry == null) {
			throw new JarException("Unable to get input stream from null ZipEntry ");
		} else if (zFile == null) {
		 	throw new JarException(
		 			new StringBuffer("Unable to get input stream for ").
							append(entry.getName()).
							append(" from null ZipFile ").
							toString());
		} else {
			in = new ZipEntryInputStream(zFile, entry);
			if (in == null) {
				throw new JarException(
			 			new StringBuffer("Unable to get input stream for ").
								append(entry.getName()).
								append(" in ").
								append(zFile.getName()).
								toString());
			}
		}
		return in;
	}

	public
	long getFileSize(String filepath)
		throws Exception {
	 	return getZipEntry(filepath).getSize();
	}

	public
	void unarchiveFileToDirectory(String filepath, String dirpath)
		throws Exception {
	 	if (!canceled)
	 		unarchiveFileToDirectory(filepath, new File(dirpath));
	}

	public
	void unarchiveFileToDirectory(String filepath, File dir)
		throws Exception {

		if (filepath != null) {
			logMsg("starting unarchiveFileToDirectory()");
			// check for a different message for unarchiver display
			if (getUnarchivingText().length() > 0) {
				log(new StringBuffer().append(getUnarchivingText()).append(':').append(filepath).toString());
			} else { // display just the filename

				// use the local path separator
				String filename = filepath;
				// Both separators are normalized so File.getName finds the last component; for
				// example, "lib\\sub/app.jar" displays "app.jar" on any platform.
				filename = filename.replace('\\', File.separatorChar);
				filename = filename.replace('/', File.separatorChar);

				File f = new File(filename);
				if (f != null && f.getName().length() > 0)
					log(f.getName());
				else
					log(filename);
			}

			try {
				logMsg(new StringBuffer("filepath is ").append(filepath).toString());
				// Zip lookups use forward slashes, so a name such as "a\\b.txt" becomes "a/b.txt"
				// before getEntry.
				filepath = filepath.replace('\\', '/');
				ZipEntry entry = getZipEntry(filepath);
				InputStream zin = getInputStream(entry);
				LineEndingInputFilter in = new LineEndingInputFilter(filepath, zin);
				logMsg("instantiated LineEndingInputFilter");
				String localPath = filepath.replace('/', File.separatorChar);
				File f = new File(dir, localPath);
				// The canonical-path check rejects entries such as "../x" that would resolve
				// outside dir, before any file is created.
				if (!isInsideDirectory(dir, f)) {
					throw new JarException(
						new StringBuffer("Entry is outside of target directory: ").
								append(filepath).
								toString());
				}
				logMsg(new StringBuffer("adding file: ").append(f.getPath()).toString());
				// Remember each file written.
				files.addElement(f);
				File parent = new File(f.getParent());
				if (!canceled)
					parent.mkdirs();
				// When canceled, the output file is still created but left empty.
				FileOutputStream out = new FileOutputStream(f);
				// Now copy the file from Jar
				if (!canceled) {
					logMsg("starting to copy stream");
					FileSystem.copyStreams(in, out);
					logMsg("finished copying stream");
				}
				out.close();
				in.close();
				zin.close();
				logMsg("finished unarchiveFileToDirectory()");
			} catch (Exception e) {
				// Any failure, including the outside-directory check, is logged and rewrapped as a
				// JarException that names the source and the destination.
				log(e);
				throw new JarException(
		 			new StringBuffer("Unable to copy ").
							append(filepath).
							append(" from ").
							append(jarFile.getPath()).
							append(" to ").
							append(dir.getPath()).
							append(": ").
							append(e).
							toString());
			}
		} else {
		 	throw new JarException(
		 			new StringBuffer("Unable to unarchive null pathname to ").
							append(dir.getPath()).
							toString());
		}
	}

	public
	void archiveAs(String pathname, String newname)
		throws Exception {
	 	if (!canceled)
	 		archiveAs(new File(pathname), newname);
	}

	public
	void archiveAs(File f, String newname)
		throws Exception {
	 	if (!canceled)
	 		archiveAs(f, newname, null);
	}

	public
	void archiveAs(File f, String newname, File baseDir)
		throws Exception {
		if (!canceled)
			addFile(f, newname, baseDir);
	}

	public
	void archive(String pathname)
		throws Exception {
	 	if (!canceled)
	 		archive(null, pathname);
	}

	public
	void archive(File f)
		throws Exception {
	 	if (!canceled) {
			archive(f, null, null);
		}
	}

	public
	void archive(File baseDir, String pathname)
		throws Exception {
		if (!canceled)
			archive(null, baseDir, pathname);
	}

	public
	void archive(File f, File baseDir, String pathname)
		throws Exception {

		// if there is no file, then pathname should be a path
		if (f == null)
			f = new File(pathname);

		if (!f.exists()) {
			throw new FileNotFoundException(f.getPath());
		}

		// If no baseDir specified and the file is a directory, use it as the base.
		if (f.isDirectory() && baseDir == null) {
			baseDir = f;
		}

		// Strip the base directory from the pathname for local access.
		// Strip the initial path separator character for jar access.
		String jarname = baseFilename(baseDir, f, pathname);
		if (jarname == null)
			jarname = f.getName();

		if (!canceled)
			addFile(f, jarname, baseDir);
	}

	/**
	 * Store a given file to the archive. Directories are stored
	 * recursively. Already compressed formats are stored uncompressed.
	 *
	 * @param fromFile Physical file to be stored.
	 * @param toFilename Jar filename for this file.
	 * @param baseDir Base directory stripped from stored pathnames.
	 */
	void addFile(File fromFile, String toFilename, File baseDir)
		throws Exception {
		log(new StringBuffer("Archiving to ").append(jarFile.getName()).append(": ").append(fromFile.getName()).toString());
		// Only regular files become entries; a directory recurses into its children.
		if (fromFile.isDirectory()) {
			File dir = fromFile;
			String[] filenames = dir.list();
			for (int i = 0; i < filenames.length && !canceled; i++) {
				String filename = filenames[i];
				File f = new File(dir, filename);

				// Strip the base directory from the pathname.
				String childname = (toFilename == null || toFilename.length() == 0) ?
					filename : new File(toFilename, filename).getPath();
				String zipname = baseFilename(baseDir, f, childname);
				if (!canceled)
					addFile(f, zipname, baseDir);
			}
		} else {
			String zipname = baseFilename(baseDir, fromFile, toFilename);
			FileInputStream fIn = new FileInputStream(fromFile);
			String name = toFilename.toLowerCase();
			// Already-compressed extensions are stored without deflating; STORED needs the size
			// and CRC before any data, so FileSystem.getCrc reads the file once beforehand.
			if (name.endsWith(".jar") ||
				name.endsWith(".zip") ||
				name.endsWith(".gz") ||
				name.endsWith(".taz") ||
				name.endsWith(".lzh") ||
				name.endsWith(".gif") ||
				name.endsWith(".jpeg") ||
				name.endsWith(".jpg")) {
				getOutputStream().setMethod(ZipOutputStream.STORED);
				openStoredEntry(toFilename, fromFile.length(), FileSystem.getCrc(fromFile));
			} else {
				openEntry(toFilename, fromFile.length());
			}
			// Don't archive if the user canceled it.
			if (!canceled)
				archiveStream(toFilename, fIn);
			else
				fIn.close();
			// The entry is closed and its digest section recorded even when the copy was skipped
			// by a cancel.
			closeEntry();
			// Reset after every file so the next entry is compressed by default.
			getOutputStream().setMethod(ZipOutputStream.DEFLATED);
		}
	}

	String baseFilename(File baseDir, File f, String pathname)
		throws Exception {

		// With baseDir, replaces pathname with f's canonical path relative to the base; for
		// example, base /src and file /src/a/b.txt give "a/b.txt". If f is the base itself, its
		// full path is kept.
		if (baseDir != null) {
			String basePath = baseDir.getCanonicalPath();
			pathname = f.getCanonicalPath();

			if (pathname.startsWith(basePath) && !pathname.equals(basePath)) {
				pathname = pathname.substring(basePath.length()+1, pathname.length());
			}

			// Strip a leading separator.
			if (pathname.startsWith(File.separator) &&
				pathname.length() > File.separator.length()) {
				pathname = pathname.substring(File.separator.length()+1, pathname.length());
			}
		}

		return pathname;
	}

	/**
	 * Write an InputStream to the current entry.
	 */
	public
	void archiveStream(String pathname, InputStream in)
		throws Exception {

		// Copies in chunks of up to 30000 bytes through entryOut, so both digests see every byte;
		// in is closed after the loop, including after a cancel.
		final int MaxBytes = 30000;
		byte[] bytes = new byte[MaxBytes];
		int bytesRead = FileSystem.read(in, bytes);
		while (bytesRead > 0 && !canceled) {
			if (!canceled)
				getEntryOutputStream().write(bytes, 0, bytesRead);
			TimeSharer.yield();
			if (!canceled)
				bytesRead = FileSystem.read(in, bytes);
		}
		in.close();
	}

	String base64(DigestOutputStream out) {
		return Base64.toString(out.getMessageDigest().digest());
	}

	ZipOutputStream getOutputStream()
		throws Exception {

		// Switches lazily from read mode to write mode. It closes the reader, truncates the file
		// and clears the manifest, so only entries written from here on are recorded.
		if (zOut == null) {
			if (zFile != null) {
				zFile.close();
				zFile = null;
			}
			fOut = new FileOutputStream(jarFile);
			zOut = new ZipOutputStream(fOut);
			manifest.clear();
		}
		return zOut;
	}

	public
	void openEntry(String pathname)
		throws Exception {
		openEntry(pathname, -1);
	}

	public
	void openEntry(String pathname, long size)
		throws Exception {
		// Entry names always use '/'; a size of -1 leaves the size unset, which a deflated entry
		// allows.
		entryPathname = pathname.replace(File.separatorChar, '/');
		ZipEntry zEntry = new ZipEntry(entryPathname);
		if (size >= 0)
			zEntry.setSize(size);
		getOutputStream().putNextEntry(zEntry);
		setEntryOut();
	}

	public
	void openStoredEntry(String pathname, long size, long crc)
		throws Exception {
		// A STORED entry needs its size and CRC before any data; ZipOutputStream rejects the entry
		// if either is missing and fails at closeEntry if the written bytes do not match them.
		entryPathname = pathname.replace(File.separatorChar, '/');
		ZipEntry zEntry = new ZipEntry(entryPathname);
		zEntry.setSize(size);
		zEntry.setCrc(crc);
		zEntry.setMethod(ZipOutputStream.STORED);
		getOutputStream().putNextEntry(zEntry);
		setEntryOut();
	}

	void setEntryOut()
		throws Exception {
		// New digests for each entry, so each manifest section covers only that entry's bytes.
		MessageDigest sha = MessageDigest.getInstance("SHA");
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		shaOut = new DigestOutputStream(getOutputStream(), sha);
		entryOut = new DigestOutputStream(shaOut, md5);
	}

	public
	void closeEntry()
		throws Exception {

		// base64 calls digest(), which finishes each digest, so closeEntry must run once per
		// opened entry after all its data is written.
		getOutputStream().closeEntry();

		// Record the entry's SHA and MD5 digests in the manifest.

		Properties section = new Properties();

		section.put("Name", entryPathname);
		section.put("Digest-Algorithms", "SHA MD5");
		section.put("SHA-Digest", base64(shaOut));
		section.put("MD5-Digest", base64(entryOut));

		manifest.addSection(section);
	}

	public
	void setCancel(boolean c) {
		// Forwarded to the manifest so its own loops stop as well.
		canceled = c;
		if (manifest != null)
			manifest.setCancel(canceled);
	}

	public
	boolean isCanceled() {
	 	return canceled;
	}

	public
	static
	void setTextDisplay(TextDisplayable td) {
	 	textDisplay = td;
	}

	public
	static
	TextDisplayable getTextDisplay() {
	 	return textDisplay;
	}

	public
	OutputStream getEntryOutputStream() {
		return entryOut;
	}

	public
	Vector getFiles() {
		return files;
	}

	public
	void setUnarchivingText(String newText) {
		UnarchivingText = newText;
	}

	public
	String getUnarchivingText() {
		return UnarchivingText;
	}

	private
	static
	boolean isInsideDirectory(File dir, File f)
		throws IOException {
		String basePath = dir.getCanonicalPath();
		// A trailing separator is added so that base "/out" becomes "/out/" and rejects
		// "/output/x", which a plain prefix test would accept.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

	private
	static
	final
	void logMsg(String s) {
		startLog();
		jarLog.write(s);
	}

	private
	static
	final
	void log(String s) {
		// Always written to the log, but shown on textDisplay only while not canceled.
		logMsg(s);
		if (textDisplay != null && !canceled)
			textDisplay.displayText(s);
	}

	private
	static
	final
	void log(Exception e) {
		// Exceptions turn logging on before writing and are never shown on textDisplay.
		startLog();
		jarLog.setLogging(true);
		jarLog.write(e);
	}

	private
	static
	final
	void startLog() {
		if (jarLog == null) {
			jarLog = new Log("jarFile");
		}
	}

	private
	final
	void initFields() {
		debugging = false;
		MainClassAttribute = "Main-Class";
	}

	public
	JarFile(String pathname)
		throws Exception {
		this(new File(pathname));
	}

	public
	JarFile(File dir, String filename)
		throws Exception {
		this(new File(dir, filename));
	}

	/**
	 * Open an existing jar file.
	 *
	 * @param f Jar file.
	 */
	public
	JarFile(File f)
		throws Exception {

		initFields();

		try {

			this.jarFile = f;

			this.zFile = null;
			this.zOut = null;
			this.manifest = null;

			files = new Vector();
			// Resetting the static flag here also clears a cancel set through any other instance.
			canceled = false;

			// if the file exists, try a basic check on its readability
			if (jarFile.exists()) {
				// An existing file that is not a valid zip is deleted, and jarFile is replaced by
				// a fresh File for the same path, so the archive is rebuilt on first write.
				try {
					zFile = new ZipFile(jarFile);
				} catch (ZipException ze) {
					// could not create zipfile correctly
					log(ze);
					if (zFile != null) {
						try {
			 				// attempt to make sure this is closed
							zFile.close();
						} catch (Exception zfe) {
							log(zfe);
						}
						zFile = null;
					}

					// Get rid of this corrupt jar.
					String path = jarFile.getPath();
					jarFile.delete();
					jarFile = new File(path);
				}
			}

			// Built from zFile even when it is null, as it is for a new or deleted file; every
			// later call relies on manifest being set.
			this.manifest = new JarManifest(zFile);

		} catch (Exception e) {
			log(e);
			throw e;
		}
	}
}
