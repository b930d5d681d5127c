package com.valbeza.io;

import com.valbeza.lang.LangUtilities;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.OS;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.util.DataFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * File system utilities.
 *
 */
public class FileSystem {

	static boolean debugging = false;
	static Log fileSystemLog = null;
	static JProgressBar progressBar;
	static JLabel progressStatus;

	static String hostUrl;
	static TextDisplayable textDisplay;

	/**
	 * Find <code>filename</code> in the path.
	 * @return the full pathname
	 */
	public static String findFileInPath ( String filename ) {
		String pathList = "";
		String result = "";

		pathList = OS.getSystemPath();
		if ( pathList != null && pathList.length() > 0 ) {
			StringTokenizer st = new StringTokenizer ( pathList, File.pathSeparator );
			while ( st.hasMoreTokens() && result.length() <= 0 ) {
				String pathname = st.nextToken();
				File file = new File ( pathname, filename );
				if ( file.exists() && !file.isDirectory() ) {
					result = file.getPath();
				}
			}
		}

		return result;
	}

	/**
	 * Remove this file.
	 */
	public static boolean removeFile ( String filename ) {
		boolean result = false;

		try {
			File file = new File ( filename );
			result = file.delete();
		} catch ( Exception ignore ) {
		}

		return result;
	}

	/**
	 * Remove this directory.
	 * @return true if this directory was removed
	 */
	public static boolean removeDirectory ( String pathname ) {
		boolean result = false;

		if ( pathname != null ) {
			result = removeDirectory ( new File ( pathname ) );
		}

		return result;
	}

	/**
	 * Remove this directory.
	 * @return true if this directory was removed
	 */
	public static boolean removeDirectory ( File dir ) {
		boolean result = true;

		// Returns true without deleting anything when the target is not a directory or is a root
		// directory.
		if (
			dir.isDirectory() &&
			! isRootDirectory ( dir )
		) {
			result = removeDirectoryContents ( dir );
			// The directory is deleted only after its contents are gone, because delete() fails on
			// a non-empty directory.
			if ( dir.exists() ) {
				result = dir.delete();
			}
		}

		return result;
	}

	/**
	 * Remove the contents inside this directory.
	 * @return true if all of the contents were removed
	 */
	public static boolean removeDirectoryContents ( String pathname ) {
		boolean result = false;

		if ( pathname != null ) {
			result = removeDirectoryContents ( new File ( pathname ) );
		}

		return result;
	}

	/**
	 * Remove the contents inside this directory.
	 * @return true if all of the contents were removed
	 */
	public static boolean removeDirectoryContents ( File dir ) {
		boolean result = false;

		if (
			dir.isDirectory() &&
			! isRootDirectory ( dir )
		) {
			// Subdirectories are removed only if every plain file was deleted first.
			result = removeFiles ( dir );
			if ( result ) {
				result = removeSubdirectories ( dir );
			}
		}

		return result;
	}

	/**
	 * Copy a file from source to destination.
	 */
	public static void copyFile ( String source, String dest ) throws Exception {
		copyFile ( new File ( source ), new File ( dest ) );
	}

	/**
	 * Copy a file from source to destination.
	 */
	public static void copyFile ( File source, String dest ) throws Exception {
		copyFile ( source, new File ( dest ) );
	}

	/**
	 * Copy a file from source to destination.
	 */
	public static void copyFile ( String source, File dest ) throws Exception {
		copyFile ( new File ( source ), dest );
	}

	/**
	 * Copy a file from source to destination.
	 */
	public static void copyFile ( File source, File dest ) throws Exception {
		File newDest = null;
		FileOutputStream fos = null;

		newDest = new File ( dest.getPath() );
		if ( newDest.isDirectory() ) {
			newDest = new File ( newDest, source.getName() );
		}

		// The self-copy guard compares path text only, after a directory destination has been
		// expanded to the file inside it.
		if ( newDest.getPath().equals ( source.getPath() ) ) {
			log ( "Unable to copy " + newDest.getPath() + " to itself" );
		} else {
			fos = new FileOutputStream ( newDest );
			copyFileToStream ( source, fos );
			fos.close();
		}
	}

	/**
	 * Copy the specified file to the stream.
	 */
	public static void copyFileToStream ( String source, OutputStream out ) throws Exception {
		copyFileToStream ( new File ( source ), out );
	}

	/**
	 * Copy the contents of the specified file to <code>out</code>.
	 */
	public static void copyFileToStream ( File source, OutputStream out ) throws Exception {
		// Read or write errors during the copy are passed to the caller after the source is
		// closed.
		InputStream in = null;
		in = new FileInputStream ( source );
		try {
			copyStreams ( in, out );
		} finally {
			if ( in != null ) {
				in.close();
			}
		}
	}

	/**
	 * Copy the contents of <code>in</code> to <code>dest</code> as a file.
	 */
	public static void copyStreamToFile ( InputStream in, String dest ) throws Exception {
		File destFile = new File ( dest );
		copyStreamToFile ( in, destFile );
	}

	/**
	 * Copy the contents of <code>in</code> to <code>dest</code> as a file.
	 */
	public static void copyStreamToFile ( InputStream in, File dest ) throws Exception {
		FileOutputStream out = new FileOutputStream ( dest );
		copyStreams ( in, out );
		out.close();
	}

	/**
	 * Copy the contents of the specified file into the zip stream.
	 */
	public static void copyFileToZipStream ( String source, ZipOutputStream out ) throws Exception {
		File inFile = new File ( source );
		copyFileToZipStream ( inFile, inFile.getPath(), out );
	}

	/**
	 * Copy the contents of the specified file into the zip stream.
	 */
	public static void copyFileToZipStream ( File source, String dest, ZipOutputStream out ) throws Exception {
		copyFileToZipStream ( source, dest, null, out );
	}

	/**
	 * Copy the contents of the specified file into the zip stream, storing each file as a relative path from
	 * the base directory <code>alreadyZippedDir</code>.
	 */
	public static void copyFileToZipStream ( File source, String dest, File alreadyZippedDir, ZipOutputStream out ) throws Exception {
		InputStream in = null;
		ZipEntry ze = null;
		String filename = null;
		String pathProperSeparator = null;
		File newDir = null;
		File newFile = null;
		String[] filenames = null;

		if ( source.isDirectory() ) {
			newDir = source;
			filenames = newDir.list();
			for ( int i = 0; i < filenames.length; i++ ) {
				filename = filenames[i];
				newFile = new File ( newDir, filename );
				// With a null alreadyZippedDir the full path of each child becomes the entry name.
				// Otherwise the base prefix is stripped, so for base "/a/b", "/a/b/c/d.txt"
				// becomes "c/d.txt".
				filename = getRelativePathname ( alreadyZippedDir, newFile );
				copyFileToZipStream ( newFile, filename, alreadyZippedDir, out );
			}
		} else if ( source.isFile() && source.canRead() ) {
			in = new FileInputStream ( source );
			try {
				// Zip entry names use '/' whatever the platform separator is.
				pathProperSeparator = dest.replace ( File.separatorChar, '/' );
				debug ( "com.valbeza.io.FileSystem.copyFileToZipStream: zipping " + source.getPath() + " to " + pathProperSeparator );
				ze = new ZipEntry ( pathProperSeparator );
				ze.setSize ( source.length() );
				out.putNextEntry ( ze );
				copyStreams ( in, out );
				out.closeEntry();
			} catch ( Exception e ) {
				debug ( "unexpected exception copyFileToZipStream: " + source.getPath() );
				in.close();
				throw e;
			}
			if ( in != null ) {
				in.close();
			}
		} else {
			debug ( "com.valbeza.io.FileSystem.copyFileToZipStream: unable to read " + source.getPath() );
		}
	}

	/**
	 * Append file <code>source</code> to <code>dest</code>; if <code>dest</code> is a directory,
	 * append to the file of the same name inside it.
	 */
	public static void appendFile ( File source, File dest ) throws Exception {
		FileOutputStream fos = null;

		if ( dest.isDirectory() ) {
			dest = new File ( dest.getPath(), source.getName() );
		}

		if ( dest.getPath().equals ( source.getPath() ) ) {
			log ( "Unable to append " + dest.getPath() + " to itself" );
		} else {
			// Opening in append mode keeps the existing content of dest.
			fos = new FileOutputStream ( dest.getPath(), true );
			copyFileToStream ( source, fos );
			fos.close();
		}
	}

	/**
	 * Create the file, or overwrite if it exists.
	 */
	public static void createEmptyFile ( File newFile ) throws Exception {
		FileOutputStream ostream = null;

		// If the path is a directory it is left untouched. Otherwise any existing file is
		// truncated to zero length.
		if ( ! newFile.isDirectory() ) {
			ostream = new FileOutputStream ( newFile );
			ostream.close();
		}
	}

	/**
	 * Return the pathname of <code>thisDir</code> relative to <code>origDir</code>.
	 */
	public static String getRelativePathname ( File origDir, File thisDir ) throws Exception {
		String result;
		String origDirPathname;
		String thisDirPathname;

		result = thisDir.getPath();
		if ( origDir != null ) {
			origDirPathname = origDir.getPath();
			thisDirPathname = thisDir.getPath();
			result = thisDirPathname;
			// The prefix match is on the path text. If thisDir does not start with origDir, the
			// whole path is kept, minus any leading separator.
			if ( thisDirPathname.startsWith ( origDirPathname ) ) {
				// get rid of that part which was already zipped
				result = thisDirPathname.substring ( origDirPathname.length() );
			}

			if ( result.startsWith ( File.separator ) ) {
				// get rid of the leading separator
				result = result.substring ( File.separator.length() );
			}
		}

		debug ( "com.valbeza.io.FileSystem.getRelativePathname:" + result + " is from " + origDir + " and " + thisDir );

		return result;
	}

	/**
	 * Copy the contents of the source directory into <code>dest</code>.
	 */
	public static void copyDirectory ( String source, String dest ) throws Exception {
		copyDirectory ( new File ( source ), new File ( dest ) );
	}

	/**
	 * Copy the contents of the source directory into <code>dest</code>.
	 */
	public static void copyDirectory ( File source, String dest ) throws Exception {
		copyDirectory ( source, new File ( dest ) );
	}

	/**
	 * Copy the contents of the source directory into <code>dest</code>.
	 */
	public static void copyDirectory ( String source, File dest ) throws Exception {
		copyDirectory ( new File ( source ), dest );
	}

	/**
	 * Copy the contents of the source directory into <code>dest</code>.
	 */
	public static void copyDirectory ( File source, File dest ) throws Exception {
		String[] filenames = null;
		File fileToCopy = null;
		File destSubdir = null;
		boolean mkdirSuccess = true;

		// Nothing is copied unless dest already exists. Subdirectories below it are created as
		// needed.
		if ( source.exists() && source.isDirectory() && dest.exists() ) {
			filenames = source.list();
			for ( int i = 0; i < filenames.length; i++ ) {
				fileToCopy = new File ( source, filenames[i] );
				destSubdir = new File ( dest, filenames[i] );
				if ( fileToCopy.isDirectory() ) {
					// create the destination subdirectory if needed
					if ( destSubdir.exists() && destSubdir.isDirectory() ) {
						mkdirSuccess = true;
					} else {
						mkdirSuccess = destSubdir.mkdirs();
					}
					// If a destination subdirectory can't be created, that subtree is skipped
					// without an error.
					if ( mkdirSuccess ) {
						copyDirectory ( fileToCopy, destSubdir );
					}
				} else {
					copyFile ( fileToCopy.getPath(), destSubdir.getPath() );
				}
			}
		}
	}

	/**
	 * Copy the contents of the input stream to the output stream.
	 */
	public static void copyStreams ( InputStream in, OutputStream out ) throws Exception {
		byte[] buf = new byte[50000];
		int numBytesRead = read ( in, buf );
		// The copy ends on the first read that returns 0 or -1, not only at end of stream.
		while ( numBytesRead > 0 ) {
			setProgressBar ( numBytesRead );
			out.write ( buf, 0, numBytesRead );
			numBytesRead = read ( in, buf );
			TimeSharer.yield();
		}
		// The bar is set to 100 on completion even if no bytes were copied.
		setProgressBar ( 100 );
		setProgressStatus ( "100%" );
	}

	/**
	 * Copy the contents of the input stream to the output stream.
	 */
	public static void copyStreams ( InputStream in, OutputStream out, long bytesToRead ) throws Exception {
		byte[] buf = new byte[50000];
		int numBytesRead;
		// Each chunk is capped at the buffer size, and the loop stops once the count reaches 0.
		// For 120000 the reads are 50000, 50000 and 20000, and then a read of length 0 returns 0.
		int bytesLeft = (int)bytesToRead;
		int len = bytesLeft;
		if ( len > 50000 ) {
			len = 50000;
		}
		numBytesRead = read ( in, buf, len );
		while ( numBytesRead > 0 ) {
			setProgressBar ( numBytesRead );
			out.write ( buf, 0, numBytesRead );
			bytesLeft = bytesLeft - numBytesRead;
			len = bytesLeft;
			if ( len > 50000 ) {
				len = 50000;
			}
			numBytesRead = read ( in, buf, len );
			TimeSharer.yield();
		}
		setProgressBar ( 100 );
		setProgressStatus ( "100%" );
	}

	/**
	 * Save the resource to a file with the same name found in the classpath.
	 */
	public static boolean getResourceAsFile ( String filename ) throws Exception {
		return getResourceAsFile ( filename, null );
	}

	/**
	 * Save the resource to <code>pathname</code>.
	 */
	public static boolean getResourceAsFile ( String filename, String pathname ) throws Exception {
		boolean result = false;
		InputStream in = null;
		File file = null;
		String pathTo = pathname;

		// With no target path, an existing file of that name in the current directory counts as
		// success and nothing is extracted.
		if ( pathTo == null ) {
			file = new File ( filename );
			if ( file.exists() ) {
				result = true;
				log ( "got " + filename + " from current directory" );
			}
			pathTo = filename;
		}

		if ( ! result ) {
			in = FileSystem.getResourceAsStream ( filename );
			file = new File ( pathTo );
			// If the target is a directory, the resource is saved inside it under its own name.
			if ( file.isDirectory() ) {
				file = new File ( pathTo, filename );
			}
			result = ( in != null ) && getFile ( file.getPath(), in );
			if ( in != null ) {
				in.close();
			}
		}

		return result;
	}

	/**
	 * Find and return <code>filename</code> as an input stream.
	 */
	public static InputStream getResourceAsStream ( String filename ) {
		InputStream in = null;

		// Try a couple of ways to get this resource.

		log ( "searching for " + filename + " via DataFinder" );
		in = DataFinder.getStream ( filename );

		if ( in == null ) {
			log ( "searching for " + filename + " via LangUtilities" );
			in = LangUtilities.getResourceAsStream ( filename );
		}

		if ( in == null ) {
			log ( LangUtilities.getLastException() );
		}

		return in;
	}

	/**
	 * @return An <code>URL</code> for the specified resource, or null if not found.
	 */
	public static URL getResource ( String filename ) {
		URL result = null;

		result = LangUtilities.getResource ( filename );

		if ( result == null ) {
			log ( LangUtilities.getLastException() );
		}

		return result;
	}

	/**
	 * Save the named file, found as a resource or on the host url, to a file
	 * with the same pathname.
	 */
	public static boolean getFile ( String filename ) throws Exception {
		boolean result = false;
		InputStream in = null;

		in = getFileStream ( filename );
		if ( in != null ) {
			result = getFile ( filename, in );
			in.close();
		}

		return result;
	}

	/**
	 * Save this input stream to a file with the specified name.
	 */
	public static boolean getFile ( String filename, InputStream in ) throws Exception {
		boolean result = false;
		FileOutputStream out = null;
		int numBytesRead = 0;
		byte[] buf = null;

		// A null stream throws instead of returning false. On success both the output file and the
		// input stream are closed.
		if ( in != null ) {
			buf = new byte[50000];
			debug ( "Saving input stream as " + filename );
			out = new FileOutputStream ( filename );
			numBytesRead = in.read ( buf );
			while ( numBytesRead > 0 ) {
				setProgressBar ( numBytesRead );
				out.write ( buf, 0, numBytesRead );
				numBytesRead = in.read ( buf );
				TimeSharer.yield();
			}
			out.close();

			in.close();
			result = true;
		} else {
			throw new NullPointerException();
		}

		return result;
	}

	/**
	 * Get this file as an input stream. This will find files stored as resources within a JAR or a ZIP file.
	 */
	public static InputStream getFileStream ( String filename ) throws Exception {
		InputStream in = null;
		InputStream origIn = null;
		boolean foundInput = false;
		int tries = 1;

		// The resource search comes first. The host URL is tried only when hostUrl is set and no
		// resource stream was found.
		while ( ! foundInput ) {
			try {
				origIn = getResourceAsStream ( filename );
				if ( origIn != null ) {
					in = new LineEndingInputFilter ( filename, origIn );
					foundInput = true;
				}
			} catch ( Exception ignore ) {
				log ( "getFileStream: File not found: " + filename, ignore );
			}

			if (
				hostUrl != null && hostUrl.length() > 0 &&
				( in == null || ! foundInput )
			) {
				try {
					in = getFileStreamFromUrl ( filename );
					foundInput = true;
				} catch ( FileNotFoundException e ) {
					log ( e );

					// Try once more as a resource.
					try {
						in = getResourceAsStream ( filename );
					} catch ( Exception ignore ) {
						log ( "getFileStream: Resource not found: " + filename, ignore );
					}

					foundInput = true;
				} catch ( UnknownHostException e ) {
					logError ( "getFileStream: Host not found: " + hostUrl );
					foundInput = true;
				} catch ( Exception e ) {
					log ( "getFileStream: filename: " + filename + ", host url: " + hostUrl, e );
					// Other failures are retried. Attempts 1 to 4 log and loop again, and the
					// fifth rethrows the exception.
					if ( tries < 5 ) {
						logError ( "Trying again to get " + filename + ": " + e );
					} else {
						logError ( "Unable to load " + filename + ": " + e );
						foundInput = true;
						throw e;
					}
					tries++;
				}
			} else {
				foundInput = true;
			}

			TimeSharer.yield();

		}

		return in;
	}

	private static InputStream getFileStreamFromUrl ( String filename ) throws Exception {
		InputStream in = null;

		URL host = null;
		URL fileUrl = null;
		URLConnection connection = null;
		LineEndingInputFilter lif = null;

		// With no host URL set this returns null instead of throwing.
		if ( hostUrl != null && hostUrl.length() > 0 ) {
			try {
				host = new URL ( hostUrl );

				fileUrl = new URL ( host, filename );
				log ( "Getting file stream from url " + fileUrl );

				connection = fileUrl.openConnection();

				connection.connect();
				in = connection.getInputStream();
				lif = new LineEndingInputFilter ( in, false );

			} catch ( Exception e ) {
				// FileNotFoundException, UnknownHostException, or other IOException
				throw e;
			}
		}

		return lif;
	}

	/**
	 * Read a byte from the input stream. This will not block.
	 * If no bytes are available, it will return <code>-1</code>.
	 */
	public static int read ( InputStream in ) throws IOException {
		int result = -1;

		// A result of -1 here only means nothing is buffered right now. More data may still
		// arrive.
		if ( in.available() > 0 ) {
			result = in.read();
		}

		return result;
	}

	/**
	 * Read enough bytes from the input stream to fill <code>buffer</code> of bytes.
	 */
	public static int read ( InputStream in, byte[] buffer ) throws IOException {
		return in.read ( buffer );
	}

	/**
	 * Read bytes into <code>buffer</code>, up to <code>bytesToRead</code> number of bytes.
	 */
	public static int read ( InputStream in, byte[] buffer, int bytesToRead ) throws IOException {
		return in.read ( buffer, 0, bytesToRead );
	}

	/**
	 * @return true is <code>pathname</code> is the root directory
	 */
	public static boolean isRootDirectory ( String pathname ) {
		// Starts as true so that a failure, such as a null path, counts as root and blocks any
		// removal.
		boolean result = true;

		try {
			// Matches "/" on Unix-like systems and drive roots such as "C:\" on Windows.
			result = ( File.separator.equals ( pathname ) ||
				( OS.isWindows() && pathname.endsWith ( ":\\" ) ) );
		} catch ( Exception ignore ) {
		}

		return result;
	}

	/**
	 * @return true is <code>file</code> is the root directory
	 */
	public static boolean isRootDirectory ( File file ) {
		return isRootDirectory ( file.getPath() );
	}

	/**
	 * Get a crc value for a file.
	 */
	public static long getCrc ( File file ) throws Exception {
		CRC32 crc = new CRC32();
		FileInputStream in = new FileInputStream ( file );
		byte[] buf = new byte[50000];
		int numBytesRead = 0;
		int bytesToRead = 0;
		long originalBytesToRead = 0;
		int len = 0;
		int progress = 0;

		try {
			originalBytesToRead = file.length();
			bytesToRead = (int)originalBytesToRead;
			len = bytesToRead;
			if ( len > 50000 ) {
				len = 50000;
			}
			numBytesRead = read ( in, buf, len );
			// An empty file reads 0 bytes and never enters the loop, so the percentage never
			// divides by zero.
			while ( numBytesRead > 0 ) {
				crc.update ( buf, 0, numBytesRead );
				// Progress is the share read before this chunk. For 120000 bytes the steps are 0,
				// 41 and 83, then 100 after the loop.
				progress = (int)( ( originalBytesToRead - bytesToRead ) * 100L / originalBytesToRead );
				setProgressBar ( progress );
				setProgressStatus ( String.valueOf ( progress ) );
				bytesToRead = bytesToRead - numBytesRead;
				len = bytesToRead;
				if ( len > 50000 ) {
					len = 50000;
				}
				numBytesRead = read ( in, buf, len );
				TimeSharer.yield();
			}
			setProgressBar ( 100 );
			setProgressStatus ( "100%" );
		} catch ( Exception ignore ) {
		}

		if ( in != null ) {
			in.close();
		}

		return crc.getValue();
	}

	public static void setHostUrl ( String newHostUrl ) {
		hostUrl = newHostUrl;
	}

	public static void setProgressBar ( JProgressBar newProgressBar ) {
		progressBar = newProgressBar;
	}

	public static JProgressBar getProgressBar() {
		return progressBar;
	}

	public static void setProgressStatus ( JLabel newProgressStatus ) {
		progressStatus = newProgressStatus;
	}

	public static JLabel getProgressStatus() {
		return progressStatus;
	}

	/**
	 * Return <code>true</code> if this directory is write protected.
	 */
	public static boolean isDirWriteProtected ( String dirPath ) {
		boolean result = false;
		PrintWriter pw = null;
		FileOutputStream fos = null;

		// A file of this name already in the directory is overwritten and then deleted.
		File file = new File ( dirPath, "__jextest.zos" );
		try {
			fos = new FileOutputStream ( file.getPath() );
			pw = new PrintWriter ( fos );
			pw.println ( "ok" );
			pw.close();
			fos.close();
			// Any exception while writing the probe file counts as write-protected.
			result = ! file.exists();
			file.delete();
		} catch ( Exception e ) {
			result = true;
			log ( dirPath + " is write protected?", e );
		}

		return result;
	}

	/**
	 * Remove the files in this directory.
	 * @return true if all of the files were removed
	 */
	private static boolean removeFiles ( File dir ) {
		boolean result = true;
		String[] filenames = null;
		File file = null;

		filenames = dir.list();
		for ( int i = 0; i < filenames.length; i++ ) {
			file = new File ( dir, filenames[i] );
			if ( ! file.isDirectory() ) {
				if ( ! file.delete() ) {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Remove the subdirectories in this directory.
	 * @return true if all of the subdirectories were removed
	 */
	public static boolean removeSubdirectories ( File dir ) {
		boolean result = true;
		String[] filenames = null;
		File file = null;

		filenames = dir.list();
		// A null listing, as from an unreadable directory, removes nothing and reports success.
		if ( filenames != null ) {
			for ( int i = 0; i < filenames.length; i++ ) {
				if ( filenames[i].equals ( "." ) || filenames[i].equals ( ".." ) ) {
					continue;
				}
				file = new File ( dir, filenames[i] );
				if ( file.isDirectory() ) {
					// Goes through removeDirectory, so root directories are never removed. Each
					// removed subdirectory reports 1 unit of progress to the text display.
					if ( removeDirectory ( file.getAbsolutePath() ) ) {
						if ( textDisplay != null ) {
							textDisplay.displayProgress ( 1 );
						}
					} else {
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Receives both byte counts from the copy loops and percentages from the CRC and completion
	 * steps.
	 */
	static void setProgressBar ( int progress ) {
		if ( progressBar != null ) {
			UiLayoutUtilities.update ( progressBar, progress );
		}
		if ( textDisplay != null ) {
			textDisplay.displayProgress ( progress );
		}
	}

	static void setProgressStatus ( String newProgressStatus ) {
		if ( progressStatus != null ) {
			UiLayoutUtilities.update ( progressStatus, newProgressStatus );
		}
	}

	/**
	 * The log is created on first use. Messages also go to stdout when debugging is on.
	 */
	static void log ( String logEntry ) {
		logEntry = "FileSystem: " + logEntry;
		startLogging();
		fileSystemLog.write ( logEntry );
		debug ( logEntry );
	}

	static void log ( Exception e ) {
		startLogging();
		fileSystemLog.write ( e );
		if ( debugging ) {
			e.printStackTrace();
		}
	}

	static void log ( String one, Exception two ) {
		log ( one );
		log ( two );
	}

	static void logError ( String message ) {
		String header = "FileSystem: ";

		message = header + message;
		startLogging();
		fileSystemLog.write ( message );
		debug ( message );
	}

	static void startLogging() {
		if ( fileSystemLog == null ) {
			fileSystemLog = new Log ( "filesystem" );
		}
	}

	private static void debug ( String message ) {
		if ( debugging ) {
			System.out.println ( message );
		}
	}

	public static void setTextDisplay ( TextDisplayable newTextDisplay ) {
		textDisplay = newTextDisplay;
	}

	public static TextDisplayable getTextDisplay() {
		return textDisplay;
	}
}
