/*
 * Builds gzip-compressed tar archives from a directory or a list of paths, gzips single files, and
 * reads such archives back to extract everything or one entry, count entries, total their sizes or
 * list their names. One archive field is shared by the writing and reading paths: archiveFiles or
 * openGzipFile replaces it, and the read methods act only while it is non-null. The overloads that
 * take a gzip filename open the archive, query it and close it in one call. Messages go to a log
 * file and, while debugging, to standard output.
 */
package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.TextDisplayable;
import com.ice.tar.TarArchive;
import com.ice.tar.TarEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipper
{
	// log all debug messages
	private static final String LogName = "gzipper.log"; //$NON-NLS-1$
	/**
	 * Static, so every GZipper instance writes to the same log.
	 */
	private static final Log gzipLog = new Log( LogName );

	/**
	 * Holds the tar archive currently being written or read, and is replaced on each archiveFiles
	 * or openGzipFile call.
	 */
	private TarArchive archive = null;

	private Hashtable gzipFileCache = new Hashtable();
	private List badTarFileCache = new Vector();
	/**
	 * Kept so that unarchiveFile can reopen the same archive from the start.
	 */
	private String inputGzipFilename = null;

	private List files = new Vector();

	private TextDisplayable textDisplay = null;
	private String textExtensions = null;
	private boolean debugging = false;

	/**
	 * When totalFiles is above zero, getCount and getTotalFilesizes return these cached values
	 * instead of reading the archive.
	 */
	private int totalFiles = 0;
	private long uncompressedTotalFilesize = 0L;

	public GZipper()
	{
		archive = null;
		totalFiles = 0;
		uncompressedTotalFilesize = 0L;
		logMsg( "debugging "+debugging ); //$NON-NLS-1$
	}

	/*
	**
	** Archive directory
	**
	*/
	public void archiveDirectory( File dir, File archiveFile )
		throws Exception
	{
		archiveDirectory( dir.getPath(), archiveFile.getPath() );
	}

	public void archiveDirectory( String directoryToArchive, String archiveFilename )
		throws Exception
	{
		archiveDirectory( directoryToArchive, new FileOutputStream( archiveFilename ) );
	}

	public void archiveDirectory( String directoryToArchive, OutputStream out )
		throws Exception
	{
		logMsg( "archiveDirectory: "+directoryToArchive ); //$NON-NLS-1$
		File directory = new File( directoryToArchive );
		// Names from list() are bare entry names, so each is joined to the directory to give a
		// full path for archiveFiles.
		String files[] = directory.list();
		List paths = new Vector();
		for ( int i = 0 ; i < files.length ; i++ )
		{
			TimeSharer.yield();
			String file = files[i];
			paths.add( new File( directory, file ).getPath() );
		}
		// An empty directory produces no archive data at all.
		if ( paths.size() > 0 )
		{
			archiveFiles( directoryToArchive, paths, out );
		}
	}

	/*
	**
	** Archive file
	**
	*/
	public void archiveFile( String fileToArchive, String archiveFilename )
		throws Exception
	{
		archiveFile( new File( fileToArchive ), new File( archiveFilename ) );
	}

	public void archiveFile( String fileToArchive, File archiveFile )
		throws Exception
	{
		archiveFile( new File( fileToArchive ), archiveFile );
	}

	public void archiveFile( File fileToArchive, String archiveFilename )
		throws Exception
	{
		archiveFile( fileToArchive, new File( archiveFilename ) );
	}

	public void archiveFile( File fileToArchive, File archiveFile )
		throws Exception
	{
		// The result is a plain gzip of one file, not a tar archive.
		InputStream in = new FileInputStream( fileToArchive );
		OutputStream out = new GZIPOutputStream( new FileOutputStream( archiveFile ) );
		FileSystem.copyStreams( in, out );
		in.close();
		// Closing the gzip stream writes its trailer, so the output is incomplete until this runs.
		out.close();
	}

	/*
	**
	** Archive files
	**
	*/
	public void archiveFiles( File rootPath, List filesToArchive, File archiveFile )
		throws Exception
	{
		archiveFiles( rootPath.getPath(), filesToArchive, archiveFile.getPath() );
	}

	public void archiveFiles( String rootPath, List filesToArchive, String archiveFilename )
		throws Exception
	{
		archiveFiles( rootPath, filesToArchive, new FileOutputStream( archiveFilename ) );
	}

	public void archiveFiles( String rootPath, List filesToArchive, OutputStream out )
		throws Exception
	{
		logMsg( "archiveFiles" ); //$NON-NLS-1$
		// The tar stream is layered over gzip so each entry is compressed as it is written, and
		// closeArchive at the end finishes both layers.
		archive = new TarArchive( new GZIPOutputStream( out ) );
		if ( archive != null )
		{
			// To change behaviour on error and show progress
			archive.setDebug( debugging );
			archive.setVerbose( debugging );

			// no progress display
			archive.setTarProgressDisplay( null );

			// set text file extensions, if the user set them
			archive.setAsciiFileExtensions( textExtensions );

			archive.setRootPath( rootPath );

			for ( int i = 0 ; i < filesToArchive.size() ; i++ )
			{
				TimeSharer.yield();

				String filename  = (String)filesToArchive.get( i );
				File file = new File( filename );

				TarEntry entry = new TarEntry( file );

				entry.setUSTarFormat();

				// write entry and data to archive
				archive.writeEntry( entry, true );
				logMsg( "   "+filename ); //$NON-NLS-1$
			}
			archive.closeArchive();
			logMsg( "   files zipped: "+filesToArchive.size() ); //$NON-NLS-1$
		}
	}

	/*
	**
	** Open gzip file
	**
	*/
	public boolean openGzipFile( String gzipFilename )
		throws Exception
	{
		boolean status = true;

		inputGzipFilename = gzipFilename;
		logMsg( "opening: "+inputGzipFilename ); //$NON-NLS-1$

		FileInputStream zin = new FileInputStream(inputGzipFilename);
		archive = new TarArchive( new GZIPInputStream( zin ), 10240 );

		if ( archive != null )
		{
			// to change behaviour on error and show progress
			archive.setDebug( debugging );
			archive.setVerbose( debugging );

			// no progress display
			archive.setTarProgressDisplay( null );

			// set text file extensions, if the user set them
			archive.setAsciiFileExtensions( textExtensions );

			archive.setKeepOldFiles( false );

			if ( textDisplay != null )
				archive.setTextDisplay( textDisplay );
		}
		else
			status = false;
		// Opening failures surface as exceptions, not as a false status.
		return status;
	}

	/*
	**
	** Close gzip file
	**
	*/
	public void closeGzipFile()
		throws Exception
	{
		// tar needs to close the file in order to find entries in the file
		int cacheLevel = 1;
		logMsg( "closing archive" ); //$NON-NLS-1$
		archive.closeArchive();
	}

	/*
	**
	** Unzip all files in gzip file
	**
	*/
	public void unarchiveAllFiles( String gzipFilename, File dest )
		throws Exception
	{
		// mustClose makes sure only an archive this method opened itself is closed and reset to
		// null. An archive the caller already opened is used as it is, and gzipFilename is then
		// ignored.
		boolean mustClose = false;

		// open gzip file
		if ( archive == null )
		{
			openGzipFile( gzipFilename );
			mustClose = true;
		}

		// unzip all gzip files
		if ( archive != null )
		{
			// extract all files
			unarchiveAllFiles( dest );
		}

		// close gzip file
		if ( mustClose )
		{
			closeGzipFile();
			archive = null;
		}
	}

	public void unarchiveAllFiles( String gzipFilename, String destination )
		throws Exception
	{
		unarchiveAllFiles( gzipFilename, new File( destination ) );
	}

	public void unarchiveAllFiles( File dest )
		throws Exception
	{
		logMsg( "unarchiveAllFiles to: "+dest.getPath() ); //$NON-NLS-1$
		if ( archive != null )
		{
			archive.extractContents( dest );
		}
		else
		{
			logMsg( "archive null" ); //$NON-NLS-1$
		}
	}

	/*
	**
	** Unzip one file in gzip file
	**
	*/
	public void unarchiveFile( String entryName, String dest )
		throws Exception
	{
		unarchiveFile( entryName, new File( dest ) );
	}

	public void unarchiveFile( String entryName, File dest )
		throws Exception
	{
		logMsg( "unarchiveFile "+entryName ); //$NON-NLS-1$

		// find target file in gzip file
		if ( archive != null )
		{
			// The gzip stream can only be read forwards, so an entry that lies before the current
			// position is missed. On a miss the archive is reopened from inputGzipFilename and
			// searched once more, and the second result is not checked.
			boolean found = archive.extractEntry( dest, entryName );
			if ( !found )
			{
				closeGzipFile();
				openGzipFile( inputGzipFilename );
				logMsg( "restarting search for "+entryName ); //$NON-NLS-1$

				// find target file in gzip file
				archive.extractEntry( dest, entryName );
			}
		}
	}

	/*
	**
	** Get uncompressed filesize
	**
	*/
	public long getTotalFilesizes( String gzipFilename )
	{
		long totalFilesize = 0L;

		try
		{
			// Any failure while opening, reading or closing is logged, and 0 is returned.
			openGzipFile( gzipFilename );

			totalFilesize = getTotalFilesizes();

			// close gzip file
			closeGzipFile();
		}
		catch ( Exception e )
		{
			log( e );
		}

		return totalFilesize;
	}

	public long getTotalFilesizes()
	{
		long totalFilesize = 0L;

		try
		{
			// if archive method, or open archive
			if (  totalFiles > 0 )
			{
				totalFilesize = uncompressedTotalFilesize;
			}
			else if ( archive != null )
			{
				totalFilesize = archive.getTotalFilesizes();
			}
		}
		catch ( Exception e )
		{
			log( e );
		}

		// The log shows 0 both for an empty archive and for a failed read.
		logMsg( "total uncompressed file size for all files: "+new Long(totalFilesize).toString() ); //$NON-NLS-1$

		return totalFilesize;
	}

	/*
	**
	** Get filecount
	**
	*/
	public int getCount( String gzipFilename )
	{
		int fileCount = 0;

		try
		{
			// On any exception the count falls back to 0 after logging.
			openGzipFile( gzipFilename );

			fileCount = getCount();

			// close gzip file
			closeGzipFile();
		}
		catch ( Exception e )
		{
			log( e );
		}

		return fileCount;
	}

	public int getCount()
	{
		int fileCount = 0;

		try
		{
			// if archive method, or open archive
			if ( totalFiles > 0 )
			{
				fileCount = totalFiles;
			}
			else if ( archive != null )
			{
				fileCount = archive.getCount();
			}
		}
		catch ( Exception e )
		{
			log( e );
		}

		logMsg( "file count: "+(String.valueOf( fileCount )) ); //$NON-NLS-1$

		return fileCount;
	}

	/*
	**
	** Get filenames in tarfile
	**
	*/
	public List getFilenames()
	{
		// Returns null, not an empty list, when no archive is open or the read fails, so callers
		// must check for null.
		List filenames = null;
		try
		{
			if ( archive != null )
			{
				filenames = archive.getFilenames();
			}
		}
		catch ( Exception e )
		{
			log( e );
		}
		if ( filenames != null )
			logMsg( "# of files in archive: "+(String.valueOf( filenames.size() )) ); //$NON-NLS-1$
		else
			logMsg( "no filenames in gzip file" ); //$NON-NLS-1$
		return filenames;
	}

	/*
	**
	** TextDisplayable
	**
	*/
	public void setTextDisplay( TextDisplayable display )
	{
		textDisplay = display;
		logMsg( "set textDisplay in gzipper" ); //$NON-NLS-1$
		// The display is also pushed into an open archive, and openGzipFile applies it to archives
		// opened later.
		if ( archive != null )
		{
			archive.setTextDisplay( textDisplay );
			logMsg( "set textDisplay in archive" ); //$NON-NLS-1$
		}
	}

	public TextDisplayable getTextDisplay()
	{
		TextDisplayable display = textDisplay;
		// While an archive is open, its display wins over the one stored here.
		if ( archive != null )
			display = archive.getTextDisplay();
		return display;
	}

	/*
	**
	** Text Extensions
	**
	*/
	public void setTextExtensions( String textExtensions )
	{
		// Only archives created after this call pick up the extensions.
		this.textExtensions = textExtensions;
	}

	/*
	**
	** Debugging
	**
	*/
	private void logMsg( String msg )
	{
		gzipLog.write( msg );
		if ( debugging )
			System.out.println( msg );
	}

	private void log( String msg )
	{
		logMsg( msg );
		// Unlike logMsg, this also shows the message to the user.
		if ( textDisplay != null )
		{
			textDisplay.displayText( msg );
		}
	}

	private void log( Exception e )
	{
		// Exceptions go only to the log file, never to the text display or the console.
		gzipLog.write( e );
	}
}
