package com.meldevo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

	/**
	 * Copy a file to another location.
	 * 
	 * @param pInFile
	 *            Source file
	 * @param pOutFile
	 *            Destination file
	 * @throws IOException
	 *             An I/O error occurred
	 */
	public static void copyFile(File pInFile, File pOutFile) throws IOException {

		// If opening the output fails, the input stream is not closed, because the try block has
		// not started yet.
		FileInputStream aFis = new FileInputStream(pInFile);
		FileOutputStream aFos = new FileOutputStream(pOutFile);
		FileChannel aSrc = aFis.getChannel();
		FileChannel aDest = aFos.getChannel();

		try {
			// transferTo is called repeatedly from the current position until the whole source
			// size has been copied, or until it copies nothing because the source has shrunk.
			long aSize = aSrc.size();
			for (long aPos = 0, aDone = 1; aPos < aSize && aDone > 0; aPos += aDone) {
				aDone = aSrc.transferTo(aPos, aSize - aPos, aDest);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			// The channels cannot be null at this point. Closing a channel also closes its stream.
			// If closing the source throws, the destination is not closed.
			if (aSrc != null)
				aSrc.close();
			if (aDest != null)
				aDest.close();
		}
	}


	/**
	 * Copy a file to another location.
	 * 
	 * @param pInFile
	 *            Source file
	 * @param pOutFile
	 *            Destination file
	 * @throws IOException
	 *             An I/O error occurred
	 */
	public static void copyFile(String pInFile, String pOutFile) throws IOException {

		copyFile(new File(pInFile), new File(pOutFile));
	}

	/**
	   * Sets the owner's or everybody's read permission for this
	   * abstract pathname. On UNIX systems, if the 
	   * <code>ownerOnly</code> parameter is <code>true</code>, then this
	   * operation sets the protection bits so that 
	   * read
	   * permission is either owner-only or allowed for 
	   * everybody.  The operation will fail if the user does not have
	   * permission to change the access permissions of this abstract pathname.
	   *
	   * @param   readable
	   *          If <code>true</code>, sets the access permission to allow
	   *          read operations; if <code>false</code> to disallow
	   *          read operations.
	   *
	   * @param   ownerOnly
	   *          If <code>true</code>, the read permission applies only to
	   *          the owner's read permission; otherwise, it applies to
	   *          everybody.  If the underlying file system can not distinguish
	   *          the owner's read permission from that of others, then the 
	   *          permission will apply to everybody, regardless of
	   *          this value.
	   *
	   * @return  <code>true</code> if and only if the operation succeeded.
	   *          The operation will fail if the user does not have permission
	   *          to change the access permissions of this abstract pathname.
	   */
	public static boolean setReadable(String pPath, boolean readable, boolean ownerOnly) {
		// The return value is false when the permission could not be changed, for example when the
		// path does not exist.
		return new File(pPath).setReadable(readable, ownerOnly);
	}

	  /**
	   * Sets the owner's or everybody's write permission for this
	   * abstract pathname. On UNIX systems, if the 
	   * <code>ownerOnly</code> parameter is <code>true</code>, then this
	   * operation sets the protection bits so that 
	   * write
	   * permission is either owner-only or allowed for 
	   * everybody.  The operation will fail if the user does not have
	   * permission to change the access permissions of this abstract pathname.
	   *
	   * @param   writable
	   *          If <code>true</code>, sets the access permission to allow
	   *          write operations; if <code>false</code> to disallow
	   *          write operations.
	   *
	   * @param   ownerOnly
	   *          If <code>true</code>, the write permission applies only to
	   *          the owner's write permission; otherwise, it applies to
	   *          everybody.  If the underlying file system can not distinguish
	   *          the owner's write permission from that of others, then the 
	   *          permission will apply to everybody, regardless of
	   *          this value.
	   *
	   * @return  <code>true</code> if and only if the operation succeeded.
	   *          The operation will fail if the user does not have permission
	   *          to change the access permissions of this abstract pathname.
	   */
    public static boolean setWritable(String pPath, boolean writable, boolean ownerOnly) {
        return new File(pPath).setWritable(writable, ownerOnly);
     }
 
    /**
     * Sets the owner's or everybody's execute permission for this
     * abstract pathname. On UNIX systems, if the 
     * <code>ownerOnly</code> parameter is <code>true</code>, then this operation 
     * sets the protection bits so that 
     * execute permission is either owner-only or allowed for 
     * everybody.  The operation will fail if the user does not have 
     * permission to change the access permissions of this abstract
     * pathname.
     *
     * @param   executable
     *          If <code>true</code>, sets the access permission to allow execute
     *          operations; if <code>false</code> to disallow execute operations.
     *
     * @param   ownerOnly
     *          If <code>true</code>, the execute permission applies only to the 
     *          owner's execute permission; otherwise, it applies to everybody.
     *          If the underlying file system can not distinguish the owner's 
     *          execute permission from that of others, then the permission will apply to 
     *          everybody, regardless of this value.
     *
     * @return  <code>true</code> if and only if the operation succeeded.
     *          The operation will fail if the user does not have permission to 
     *          change the access permissions of this abstract pathname.
     */
    public static boolean setExecutable(String pPath, boolean executable, boolean ownerOnly) {
        return new File(pPath).setExecutable(executable, ownerOnly);
    }

    /**
     * @param pAbsolutePath ...absolute pathname string
     * @return true if the file at pAbsolutePath exists, is readable and is not a
     * directory; false otherwise, including when the string is null
     */
	public static boolean isReadable(String pAbsolutePath) {
		boolean aRet = false;
		if (pAbsolutePath!=null) {
	        File aFile = new File(pAbsolutePath);
	    	// A nonexistent path gives false, because exists is checked first.
	    	aRet = aFile.exists() && aFile.canRead() && !aFile.isDirectory();
		}
		return aRet;
    }

	/**
     * @param pAbsolutePath ...absolute pathname string
     * @return true if the file at pAbsolutePath is not a directory && is executable
     */	
    public static boolean isExecutable(String pAbsolutePath) {
		boolean aRet = false;
		if (pAbsolutePath!=null) {
	        File aFile = new File(pAbsolutePath);
	    	// A nonexistent path gives false, because canExecute is false for a missing file.
	    	aRet = !aFile.isDirectory() && aFile.canExecute();
		}
		return aRet;
    }

    /**
     * Deletes a directory even when it is not empty.
     * 
     * @param pDir
     *            the directory to be deleted.
     */
    public static void deleteDir(File pDir) {
	    // listFiles returns null for a plain file or on an I/O error, so the recursion ends at
	    // files.
	    File[] aFiles = pDir.listFiles();
	    
	    if (aFiles != null && aFiles.length > 0) {
	        for (File aFile : aFiles) {
	        	deleteDir(aFile);
	        }
	    }
	    // A failed delete is ignored; a directory that still has entries stays in place silently.
	    pDir.delete();
    }
}
