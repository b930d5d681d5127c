package com.meldevo.pcns.configservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Provides some basic file utilities required by the PCNSConfigService
 */
public class FileUtils {

	/**
	 * Copies contents of sourcePath file to targetPath file
	 * @param sourcePath
	 * @param targetPath
	 * @throws IOException
	 */
	public static void copyFile(String sourcePath, String targetPath) throws IOException {
		File sourceFile = new File(sourcePath);
		File targetFile = new File(targetPath);
		// Both paths are resolved as given, relative to the working directory when not absolute;
		// no existence check is made before opening.
		copyFile(sourceFile, targetFile);
	}
	
	/**
	 * Overwrites targetFile if it exists, creating it otherwise. A missing source throws before
	 * the target is opened, so the target is left untouched.
	 */
	public static void copyFile(File sourceFile, File targetFile) throws IOException {		
		FileInputStream fis = new FileInputStream(sourceFile);
		FileChannel source = fis.getChannel();
		FileOutputStream fos = new FileOutputStream(targetFile);
		FileChannel target = fos.getChannel();
		try {
		      // Copies from position 0 up to the size taken at this moment, in as many transfers as
		      // that takes; bytes appended to the source during the copy are not included.
		      long size = source.size();
		      for (long position = 0, count = 1; position < size && count > 0; position += count) {
		        count = source.transferTo(position, size - position, target);
		      }
		    } catch (IOException e) {
		      throw e;
		    } finally {
		      // Closing the channels also closes the streams they came from. If source.close()
		      // throws, target is never closed.
		      if (source != null) {
		        source.close();
		      }
		      if (target != null) {
		        target.close();
		      }
		    }
	}
	
	/**
	 * Sets the readable state of file pointed to by path
	 * @param path The path to the file
	 * @param readable The readable state to set for the file
	 * @param ownerOnly If true, then only the owner of the file is affected
	 */
	public static boolean setReadable(String path, boolean readable, boolean ownerOnly) {
		File f = new File(path);
		// Returns false when the permission could not be changed, for example on a file system
		// that lacks separate owner and other bits.
		return f.setReadable(readable, ownerOnly);
	}
	
	/**
	 * Sets the writable state of file pointed to by path
	 * @param path The path to the file
	 * @param writable The writable state to set for the file
	 * @param ownerOnly If true, then only the owner of the file is affected
	 */
	public static boolean setWritable(String path, boolean writable, boolean ownerOnly) {
		File f = new File(path);
		return f.setWritable(writable, ownerOnly);
	}
	
	/**
	 * Sets the executable state of file pointed to by path
	 * @param path The path to the file
	 * @param executable The executable state to set for the file
	 * @param ownerOnly If true, then only the owner of the file is affected
	 */
	public static boolean setExecutable(String path, boolean executable, boolean ownerOnly) {
		File f = new File(path);
		return f.setExecutable(executable, ownerOnly);
	}
	
	/**
	 * @param path The path to the file
	 * @return true if the file is executable, false otherwise.
	 */
	public static boolean isExecutable(String path) {
		// A null path yields false instead of throwing.
		boolean result = false;
		if (path != null) {
			File f = new File(path);
			result = f.canExecute();
		}
		return result;
	}
}
