package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.Base64;
import com.valbeza.util.Cancelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

/**
 * This is called JarFile, but it also handles plain zip files.
 * <p>
 * When writing, SHA and MD5 digests of every entry are
 * recorded in the manifest.
 */
public class JarFile implements Cancelable {

	static final boolean debugging = false;

	static final String MainClassAttribute = "Main-Class";

	static com.valbeza.io.Log jarLog;

	static TextDisplayable textDisplay;

	File jarFile;
	List files;

	// used to read from the jar file
    ZipFile zFile;

    // used to write to the jar file
    ZipOutputStream zOut;
    FileOutputStream fOut;

    JarManifest manifest;

    String entryPathname;

    static String UnarchivingText = "Unarchiving";

    static boolean canceled = false;

    // two enclosed digest output streams
    DigestOutputStream shaOut;
    DigestOutputStream entryOut;

	public JarFile(String filename) throws Exception {
		this(new File(filename));
	}

	public JarFile(File parentDir, String filename) throws Exception {
		this(new File(parentDir, filename));
	}

	/**
	 * Construct with a zip file. Prepare to create or use this file.
	 *
	 * @param jarFile the File to use
	 */
	public JarFile(File jarFile) throws Exception {
		try {
	        this.jarFile = jarFile;     // get file for this jar
	        this.zFile = null;                 // don't try to read it yet
	        this.zOut = null;                  // don't open output stream yet
	        this.manifest = null;
	        this.files = new Vector();
	        // The cancel flag is static, so constructing any JarFile clears a cancel set on
	        // another instance.
	        canceled = false;

	        // A file that exists but can't be opened as a zip is deleted. The object then starts
	        // as if the file were new, with a manifest built from a null ZipFile.
	        if (this.jarFile.exists()) {
				try {
					this.zFile = new ZipFile(this.jarFile);
				}
				catch (ZipException x) {
					log(x);
					if (this.zFile != null) {
						try { this.zFile.close(); }
						catch (Exception x2) { log(x2); }
						this.zFile = null;
					}

					// delete this bad jar file and rebuild it
					String pathname = this.jarFile.getPath();
					this.jarFile.delete();
					this.jarFile = new File(pathname);
				}
			}

	        /*
	         * This is a JarManifest object that handles everything
	         * dealing with the manifest and jar files and their
	         * entries.
	         */
	        this.manifest = new JarManifest(this.zFile);
		}
		catch (Exception x) {
			log(x);
			throw x;
		}
	}

	public static JarFile create(String filename) throws Exception {
		return JarFile.create(new File(filename));
	}

	public static JarFile create(File parentDir, String filename) throws Exception {
		return JarFile.create(new File(parentDir, filename));
	}

	public static JarFile create(File file) throws Exception {
		// Deleting first makes the constructor start without a ZipFile, which yields an empty
		// archive.
		String path = new String(file.getPath());
		if (file.exists()) {
 			file.delete();
 		}
		return new JarFile(path);
	}

	public File getFile() {
		return this.jarFile;
	}

    // Don't forget to call this when done creating (or reading) an archive!
    public void close() throws Exception {
        if (this.zOut != null) {
        	// The manifest is written as the last entry, and it must be written while zOut is
        	// still open. Closing the zip stream before fOut lets the zip directory be flushed to
        	// the file.
        	this.manifest.write(zOut);
            this.zOut.close();      // close stream
            this.zOut = null;
            this.fOut.close();
            this.fOut = null;
        }

        if (this.zFile != null) {
        	this.zFile.close();
        	this.zFile = null;
        }
    }

    public void setMainClass(String mainClass) {
        // A null or empty main class adds no header.
        if (mainClass != null && mainClass.length() > 0) {
            addManifestHeaderItem(MainClassAttribute, mainClass);
        }
    }

    public void addManifestHeaderItem(String name, String value) {
        // Calls with a null name or value, or before a manifest exists, are ignored without
        // notice.
        if (manifest != null && name != null && value != null) {
            manifest.addHeader(name, value);
        }
    }

	/**
	 * Unarchive files in this JarFile to the given directory,
	 * and log the current file being unarchived.
	 */
	public void unarchive(String directory) throws Exception {
		unarchive(new File(directory));
	}

	/**
	 * Unarchive files in this JarFile to the given directory,
	 * and log the current file being unarchived.
	 */
	public void unarchive(File directory) throws Exception {
		try {
			// first, just try it
			if (!canceled) {
				extractFilesToDirectory(directory);
			}

			// Verification only checks that a file exists for every pathname, not its size or
			// content. Extraction runs at most twice before the dialog is shown and the exception
			// is thrown.
			if (!canceled && !filesActuallyExtracted(directory)) {
				// second try, once
				if (!canceled) {
					extractFilesToDirectory(directory);
				}

				if (!canceled && !filesActuallyExtracted(directory)) {
					String message = "Unable to unarchive all files";

					String infoMessage1 = " from " + this.jarFile.getPath();
					String infoMessage2 = " to " + directory.getPath();

					String[] messages = new String[] {
						message,
						infoMessage1,
						infoMessage2,
						"",
						"Out of system resources. Please reboot and try again."
					};
					JOptionPane.showMessageDialog(null, messages, "Error", JOptionPane.ERROR_MESSAGE);

					throw new Exception(message + infoMessage1 + infoMessage2);
				}
			}
		}
		catch (Exception x) {
			log(x);
			throw x;
		}
	}

	public void unarchiveManifest(String directory) throws Exception {
		if (!canceled) {
			unarchiveManifest(new File(directory));
		}
	}

	public void unarchiveManifest(File directory) throws Exception {
		if (!canceled) {
			unarchiveFileToDirectory(JarManifest.getManifestPathname(), directory);
		}
	}

	public int getCount() {
		return getPathnames().size();
	}

	/**
	 * Get all the pathnames in this jar file.
	 * For a jar file they come from the manifest sections,
	 * otherwise from the zip entries.
	 */
	public List getPathnames() {
		List pathnames = new Vector();

		List entries = new Vector();
        Iterator iterator = null;
        // A jar lists its pathnames from the manifest "Name" sections, and a plain zip lists its
        // entry names. Zip entries are copied to a list first so that one iterator serves both
        // cases.
        if (manifest.isJar()) {
            List sections = manifest.getItems();
            if (sections != null) {
                iterator = sections.iterator();
            }
        }
        else if (this.zFile != null){
        	for (Enumeration e = this.zFile.entries(); e.hasMoreElements(); ) {
        		Object entry = e.nextElement();
        		entries.add(entry);
        	}
        	iterator = entries.iterator();
        }

        if (iterator != null) {
            // Canceling stops the loop early, so callers may receive a partial list.
            while (iterator.hasNext() && !canceled) {
                String pathname;
                if (manifest.isJar()) {
                    Properties section = (Properties) iterator.next();
                    pathname = section.getProperty("Name");
                }
                else {
                    ZipEntry entry = (ZipEntry) iterator.next();
                    pathname = entry.getName();
                }
	            if (!canceled) {
	                pathnames.add(pathname);
	            }
                TimeSharer.yield();
            }
        }

		return pathnames;
	}

	/**
	 * Add the manifest, its directory and the files named in the
	 * manifest of an unarchived jar to the temporary files.
	 */
	public static void addUnarchiveToTempFiles(String filename) {
		if (!canceled) {
			addUnarchiveToTempFiles(new File(filename));
		}
	}

	/**
	 * Add the manifest, its directory and the files named in the
	 * manifest of an unarchived jar to the temporary files.
	 */
	public static void addUnarchiveToTempFiles(File directory) {
		try {
			// The directory holding the manifest is registered before the manifest, and then each
			// file that a section names is registered under directory.
			File manifestFile = new File(directory, JarManifest.getManifestPathname());
			if (manifestFile.exists()) {
				if (!canceled) {
					TempFiles.add(manifestFile.getParent());
				}
				if (!canceled) {
					TempFiles.add(manifestFile);
				}
				JarManifest manifest = new JarManifest(manifestFile);
				Iterator iterator = manifest.getItems().iterator();
				while (iterator.hasNext() && !canceled) {
					Properties section = (Properties) iterator.next();
					String name = section.getProperty("Name");
					TempFiles.add(new File(directory, name));
					TimeSharer.yield();
				}
			}
		}
		catch (Exception x) {
			log(x);
		}
	}

	void extractFilesToDirectory(File directory) throws Exception {
		// getCount builds the whole pathname list, and the loop below builds it again.
		if (getCount() > 0) {
			if (!canceled) {
				directory.mkdirs();
			}
			Runtime.getRuntime().gc();

			Iterator iterator = getPathnames().iterator();
			while (iterator.hasNext() && !canceled) {
				String filepath = (String) iterator.next();
				this.unarchiveFileToDirectory(filepath, directory);
			}
		}
	}

	boolean filesActuallyExtracted(File directory) throws Exception {
		boolean extracted = true;

		Iterator iterator = getPathnames().iterator();
		while (extracted && iterator.hasNext() && !canceled) {
			String filepath = (String) iterator.next();
			File extractedFile = new File(directory, filepath);
			extracted = extractedFile.exists();
			TimeSharer.yield();
		}

		return extracted;
	}

	/**
	 * Return the zip entry for a given filename in this jar file.
	 */
	public ZipEntry getZipEntry(String filepath) throws Exception {
		ZipEntry entry = null;
		if (this.zFile != null) {
			try {
				if (!canceled) {
					entry = this.zFile.getEntry(filepath);
				}
			}
			catch (Exception x) {
				log(x);
				// The lookup error is wrapped with the entry and jar names, and the original text
				// is appended.
				throw new Exception("Unable to find " + filepath + " in " + jarFile.getPath() + ": " + x);
			}
		}
		return entry;
	}

	public InputStream getInputStream(String filepath) throws Exception {
		InputStream inputStream = null;
		ZipEntry entry = getZipEntry(filepath);
		inputStream = JarFile.this.getInputStream(entry);
		return inputStream;
	}

	public InputStream getInputStream(ZipEntry entry) throws Exception {
		InputStream inputStream = null;

		if (entry == null) {
			throw new Exception("Unable to get input stream from null ZipEntry ");
		}

		if (this.zFile == null) {
			throw new Exception("Unable to get input stream for " + entry.getName() + " from null ZipFile ");
		}

		inputStream = new ZipEntryInputStream(this.zFile, entry);
		if (inputStream == null) {
			throw new Exception("Unable to get input stream for " + entry.getName() + " in " + this.zFile.getName());
		}

		return inputStream;
	}

	public long getFileSize(String filepath) throws Exception {
		ZipEntry entry = getZipEntry(filepath);
		return entry.getSize();
	}

	/**
	 * Unarchive the given file (within this jar file) to the given directory.
	 */
	public void unarchiveFileToDirectory(String filepath, String toPathname) throws Exception {
		if (!canceled) {
			unarchiveFileToDirectory(filepath, new File(toPathname));
		}
	}

	/**
	 * Unarchive the given file (within this jar file) to the given directory.
	 * A null filepath throws an exception.
	 *
	 * The contents of filepath are copied to the file $targetdir/$filepath,
	 * which has the same name, inside of targetdir.
	 */
	public void unarchiveFileToDirectory(String filepath, File directory) throws Exception {
		if (filepath == null) {
			throw new Exception("Unable to unarchive null pathname to " + directory.getPath());
		}

		logMsg("starting unarchiveFileToDirectory()");

		// send a "unarchiving" message to the display here, once
		if (getUnarchivingText().length() > 0) {
			log(getUnarchivingText() + ": " + filepath);
		}
		else {
			// We don't have the overall message, so we'll show
			// the base filename instead of the full string
			// in the jar, since that can be quite long and
			// would cause the message panel to grow larger
			// than the screen. We take java.io.File.seperatorChar
			// into account in case we're running on a different
			// platform than the one the jarfile was created on.
			String stringAsFilename = filepath.replace('\\', File.separatorChar);
			stringAsFilename = stringAsFilename.replace('/', File.separatorChar);
			File file = new File(stringAsFilename);
			if (file != null && file.getName().length() > 0) {
				log(file.getName());
			}
			else {
				log(stringAsFilename);
			}
		}

		InputStream inputStream = null;
		LineEndingInputFilter inFilter = null;
		FileOutputStream outputStream = null;

		try {
			logMsg("filepath is " + filepath);

			// make sure we're using forward slashes inside the jar pathname,
			// not back slashes, which would be the native format on windows
			filepath = filepath.replace('\\', '/');

			ZipEntry entry = getZipEntry(filepath);
			if (entry == null) {
				throw new Exception("unable to get " + filepath);
			}

			inputStream = getInputStream(entry);

			inFilter = new LineEndingInputFilter(filepath, inputStream);
			logMsg("instantiated LineEndingInputFilter");

			// make sure we're using the proper file separator char
			// when creating files:
			// use / since that's what they've got in the jar
			// use java.io.File.separatorChar, the native char
			// of the current file system, since that's what we need
			String stringAsFilename = filepath.replace('/', File.separatorChar);
			File toFile = new File(directory, stringAsFilename);
			// Reject any entry whose resolved target falls outside the target directory, such as
			// "../x" or an absolute name. Canonical paths resolve ".." and links before the
			// comparison.
			if (!isWithinDirectory(directory, toFile)) {
				throw new Exception(filepath + " is outside of " + directory.getPath());
			}

			logMsg("adding file: " + toFile.getPath());
			// Every target is recorded before its copy is attempted, so getFiles also lists files
			// whose copy failed or was canceled.
			this.files.add(toFile);

			File newDirectory = new File(toFile.getParent());
			if (!canceled) {
				newDirectory.mkdirs();
			}

			outputStream = new FileOutputStream(toFile);

			if (!canceled) {
				logMsg("starting to copy stream");
				FileSystem.setTextDisplay(textDisplay);
				FileSystem.copyStreams(inFilter, outputStream);
				logMsg("finished copying stream");
			}

			// Close the output first so the extracted file is complete. Then close the filter, and
			// then the entry stream beneath it.
			outputStream.close();
            outputStream = null;
            inFilter.close();
            inFilter = null;
			inputStream.close();
			inputStream = null;

			logMsg("finished unarchiveFileToDirectory()");
		}
		catch (Exception x) {
			log(x);
			throw new Exception("Unable to copy " + filepath + " from " + jarFile.getPath() + " to " + directory.getPath() + ": " + x);
		}
	}

	private static boolean isWithinDirectory(File directory, File file) throws Exception {
		String dirPath = directory.getCanonicalPath();
		// Add a trailing separator so a sibling with the same prefix doesn't pass. For example,
		// "/tmp/out/" rejects "/tmp/outside/x", while a bare "/tmp/out" would accept it.
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Output a file to a filepath to this jar file. Filepath may be null, which means use the filename.
	 */
    public void archiveAs(String filename, String filepath) throws Exception {
    	if (!canceled) {
    		archiveAs(new File(filename), filepath);
    	}
    }

	/**
	 * Output a file to a filepath to this jar file. Filepath may be null, which means use the filename.
	 */
    public void archiveAs(File file, String filepath) throws Exception {
    	if (!canceled) {
    		archiveAs(file, filepath, (File)null);
    	}
    }

	/**
	 * Output a file to a filepath to this jar file. Filepath may be null, which means use the filename.
	 */
    public void archiveAs(File file, String filepath, File basedir) throws Exception {
    	if (!canceled) {
    		addFile(file, filepath, basedir);
    	}
    }

	/**
	 * Archive a file without knowing whether it's a file or directory.
	 * Use another method when you need to know the basedir,
	 * for creating relative jar entries.
	 */
    public void archive(String filename) throws Exception {
    	if (!canceled) {
    		archive((File)null, filename);
    	}
    }

	/**
	 * Archive a file without knowing whether it's a file or directory.
	 * Use another method when you need to know the basedir,
	 * for creating relative jar entries.
	 */
    public void archive(File file) throws Exception {
    	if (!canceled) {
    		archive(file, (File)null, (String)null);
    	}
    }

	/**
	 * Archive a file without knowing whether it's a file or directory.
	 * Use another method when you need to know the basedir,
	 * for creating relative jar entries.
	 */
    public void archive(File file, String filepath) throws Exception {
    	if (!canceled) {
    		archive((File)null, file, filepath);
    	}
    }

	/**
	 * Archive a file relative to the given basedir
	 * without knowing whether it's a file or directory.
	 * The zip filepath may be given or left null as required,
	 * in which case it will be calculated.
	 * For example:
	 * 		Archiving "/java/foo/classes/com/example/resources/"
	 * 		relative to basedir "/java/foo/classes/com/example/resources/"
	 * 		using no zip filepath, will result in entries for the
	 * 		files inside that directory.
	 * 		Notice there is no "resources" entry itself.
	 */
    public void archive(File basedir, File file, String filepath) throws Exception {
		// A null file is built from filepath, so at least one of file and filepath must be
		// non-null.
		if (file == null) {
			file = new File(filepath);
		}

		// Throw before anything is written, so a missing input doesn't truncate the jar.
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		}

		// With no basedir, a directory is archived relative to itself, so its name isn't in the
		// entries. A file is archived relative to its parent, so "/x/y/z.txt" becomes "z.txt".
		if (basedir == null) {
			if (file.isDirectory()) {
				basedir = file;
			}
			else {
				basedir = new File(file.getParent());
			}
		}

		String relativeFilename = baseFilename(basedir, file, filepath);

    	if (!canceled) {
    		addFile(file, relativeFilename, basedir);
    	}
    }

	/**
	 * Archive a file (recursively, for a directory) with a given zip filepath.
	 */
    void addFile(File file, String filepath, File basedir) throws Exception {
		log("Archiving to " + jarFile.getName() + ": " + file.getName());

		// Only regular files get entries. An empty directory adds nothing, and directories get no
		// entries of their own.
		if (file.isDirectory()) {
			// recursively add this sub directory
			File dir = file;
			String[] children = dir.list();
			for (int i = 0; i < children.length && !canceled; i++) {
				String filename = children[i];
				File childFile = new File(dir, filename);
				String childpath = (filepath == null || filepath.length() == 0) ?
					filename : new File(filepath, filename).getPath();
				String relativeFilename = baseFilename(basedir, childFile, childpath);
	            if (!canceled) {
	            	addFile(childFile, relativeFilename, basedir);
	            }
			}
		}
		else {
			filepath = (filepath == null) ? baseFilename(basedir, file, file.getName()) : filepath;

			// since many files we put in jars will already be compressed,
			// we need them to go into the jar as stored, uncompressed and unpacked,
			// because packing and then unpacking again for each run costs more time
			boolean storedEntry = false;

			/**
			 * To store a file, we need to know the size and crc of the file beforehand.
			 * There's no way to do that simply, so we'll just hardcode the known file types
			 * which we want to store and use for the default.
			 */
			FileInputStream inputStream = new FileInputStream(file);

			// Matching uses the entry path, not the file's name on disk, and it ignores case, so
			// "PIC.JPG" is stored too.
			String name = filepath.toLowerCase();
			if (name.endsWith(".jar")
				|| name.endsWith(".zip")
				|| name.endsWith(".gz")
				|| name.endsWith(".taz")
				|| name.endsWith(".lzh")
				|| name.endsWith(".gif")
				|| name.endsWith(".jpeg")
				|| name.endsWith(".jpg"))
			{
				storedEntry = true;
			}

			// A STORED entry needs its size and CRC before putNextEntry. The file is read once to
			// compute the CRC, and then read again to copy it.
			if (storedEntry) {
				// use no compression, store the file unmodified
		        getOutputStream().setMethod(ZipOutputStream.STORED);
				openStoredEntry(filepath, file.length(), FileSystem.getCrc(file));
			}
			else {
				// use deflated compression, which is the default
				openEntry(filepath, file.length());
			}

	        if (!canceled) {
	        	archiveStream(filepath, inputStream);
	        }
			else {
	        	inputStream.close();
	        	inputStream = null;
			}

	        closeEntry();

	        // revert back to deflating compression
	        getOutputStream().setMethod(ZipOutputStream.DEFLATED);
		}
	}

	/**
	 * Get the base filename, which is either a relative or full reference to filepath.
	 */
	String baseFilename(File basedir, File file, String filepath) throws Exception {
		// by default, use the filepath itself
		String relativeFilename = filepath;

		if (basedir != null) {
			String basedirName = basedir.getCanonicalPath();
			relativeFilename = file.getCanonicalPath();

			// Example: basedir "/a/b" and file "/a/b/c/d.txt" give "c/d.txt". The "+ 1" skips the
			// separator that follows basedir.
			if (relativeFilename.startsWith(basedirName) && !relativeFilename.equals(basedirName)) {
				// use the relative filename instead of the filepath itself
				int len = basedirName.length() + 1; // go past separator
				relativeFilename = relativeFilename.substring(len, relativeFilename.length());
			}

			// When file equals basedir, the full canonical path is kept and only its leading
			// separator is dropped, so "/a/b" becomes "a/b". A lone separator is left as it is.
			if (relativeFilename.startsWith(File.separator)) {
				int len = File.separator.length();
				if (relativeFilename.length() > len) {
					// don't keep separators at the start of the entry
					relativeFilename = relativeFilename.substring(len, relativeFilename.length());
				}
			}
		}

		return relativeFilename;
	}

	public void archiveStream(String filepath, InputStream inputStream) throws Exception {
		// Copy in 30000-byte chunks until a read returns zero or less. Canceling mid-stream leaves
		// the entry holding only the bytes written so far.
		byte[] buf = new byte[30000];
		int len = FileSystem.read(inputStream, buf);
		while (len > 0 && !canceled) {
            if (!canceled) {
            	getEntryOutputStream().write(buf, 0, len);
            }

            TimeSharer.yield();

            if (!canceled) {
            	len = FileSystem.read(inputStream, buf);
            }
		}

		inputStream.close();
        inputStream = null;
	}

	/**
	 * Base64 encode the digest of a DigestOutputStream
	 */
	String base64(DigestOutputStream out) {
		// digest() also resets the digest. This doesn't matter here because each entry gets new
		// digests.
		return Base64.toString(out.getMessageDigest().digest());
	}

    /**
     * The first write call switches this object from reading to writing. It closes the reading
     * ZipFile before truncating the same file, and it clears the manifest, so earlier content is
     * discarded and reads through zFile stop working.
     */
    ZipOutputStream getOutputStream() throws Exception {
        if (this.zOut == null) {
        	if (this.zFile != null) {
        		this.zFile.close();
        		this.zFile = null;
        	}

        	if (this.fOut != null) {
        		this.fOut.close();
        		this.fOut = null;
        	}
            this.fOut = new FileOutputStream(this.jarFile);
            this.zOut = new ZipOutputStream(this.fOut);

            this.manifest.clear();
        }
        return this.zOut;
    }

    public void openEntry(String filepath) throws Exception {
    	openEntry(filepath, -1);
    }

    public void openEntry(String filepath, long length) throws Exception {
    	// Entry names always use '/'. On Windows, "a\b" becomes "a/b".
    	entryPathname = filepath.replace(File.separatorChar, '/');

        ZipEntry e = new ZipEntry(entryPathname);

        // A negative length means the size is unknown and is left unset on the entry.
        if (length >= 0) {
			e.setSize(length);
        }

        getOutputStream().putNextEntry(e);
        setEntryOut();
    }

    public void openStoredEntry(String filepath, long length, long crc) throws Exception {
    	entryPathname = filepath.replace(File.separatorChar, '/');

        ZipEntry e = new ZipEntry(entryPathname);

        e.setSize(length);
        e.setCrc(crc);
        e.setMethod(ZipEntry.STORED);

        getOutputStream().putNextEntry(e);
        setEntryOut();
    }

    void setEntryOut() throws Exception {
        MessageDigest shaDigest = MessageDigest.getInstance("SHA");
        MessageDigest md5Digest = MessageDigest.getInstance("MD5");

        // The streams are chained entryOut -> shaOut -> zOut. Bytes written through
        // getEntryOutputStream() update MD5, then SHA, then go to the zip, so both digests cover
        // the uncompressed content. New digest instances are created for every entry.
        shaOut = new DigestOutputStream(getOutputStream(), shaDigest);
        entryOut = new DigestOutputStream(shaOut, md5Digest);
    }

    /**
     * The entry must already have been opened with openEntry or openStoredEntry. Its digests and
     * entryPathname are taken from that open, and the manifest section is named after the
     * forward-slash entry name.
     */
    public void closeEntry() throws Exception {
      	ZipOutputStream out = getOutputStream();
    	out.closeEntry();

        // Save message digests in manifest entry
        Properties p = new Properties();
        p.put("Name", entryPathname);
        p.put("Digest-Algorithms", "SHA MD5");
        p.put("SHA-Digest", base64(shaOut));
        p.put("MD5-Digest", base64(entryOut));

        manifest.addSection(p);
    }

    /**
     * This sets the static flag that is shared by every JarFile instance and by the static
     * methods.
     */
    public void setCancel(boolean canceled) {
    	this.canceled = canceled;
    	if (this.manifest != null) {
    		this.manifest.setCancel(this.canceled);
    	}
    }

    public boolean isCanceled() {
    	return this.canceled;
    }

    public static void setTextDisplay(TextDisplayable textDisplay) {
    	JarFile.textDisplay = textDisplay;
    }

    public static TextDisplayable getTextDisplay() {
    	return JarFile.textDisplay;
    }

	public OutputStream getEntryOutputStream() {
		return this.entryOut;
	}

	public List getFiles() {
		return this.files;
	}

	public void setUnarchivingText(String text) {
		// UnarchivingText is static, so setting it changes the text for all instances.
		this.UnarchivingText = text;
	}

	public String getUnarchivingText() {
		return this.UnarchivingText;
	}

	//
	// log stuff with static methods
	//
    private static void logMsg(String message) {
    	startLog();
    	jarLog.write(message);
    }

    private static void log(String message) {
    	logMsg(message);
    	// Messages are always written to the log, but they reach the display only while not
    	// canceled.
    	if (textDisplay != null && !canceled) {
    		textDisplay.displayText(message);
    	}
    }

    private static void log(Exception x) {
    	startLog();
    	jarLog.write(x);
    }

    private static void startLog() {
    	// The log is created on first use and shared by all instances.
    	if (jarLog == null) {
    		jarLog = new com.valbeza.io.Log("jarfile");
    	}
    }
}
