/*
 * Finds a named data file and returns an open stream to it, trying sources in a fixed order. The
 * order is: directories registered with addDirectory, a class resource lookup relative to this
 * class, each entry of java.class.path (directory or archive), and finally the name as a plain
 * file path. The first source that yields a stream wins, and null comes back when none does. All
 * state is static and shared by every caller, and each source except the plain-file one can be
 * switched off through its flag. Failures while opening are swallowed and reported only through
 * debug.
 */
package com.valbeza.util;

import com.valbeza.io.FixZipBugInputFilter;
import com.valbeza.io.ZipEntryInputStream;
import com.valbeza.io.Zipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DataFinder {
   private static final boolean debugging = false;

   /**
    * Directories are searched in the order they were added. The same directory added twice is
    * searched twice.
    */
   static List datapath = new Vector();
   static boolean getResourceEnabled = true;
   static boolean datapathEnabled = true;
   static boolean classpathEnabled = true;

   /** This is the method you should use to find files. */
   public static InputStream getStream(String filename) {
      InputStream in;
      in = null;
      debug ("Getting stream for " + filename);
      // Each stage runs only while nothing has been found. For example, with /data registered,
      // "img/a.gif" is first tried as /data/img/a.gif. The caller owns the returned stream and
      // must close it.
      if (in == null && datapathEnabled) in = findInDatapath (filename);
      if (in == null && getResourceEnabled) in = findAsResource (filename);
      if (in == null && classpathEnabled) in = findInClasspath (filename);
      // The plain-file lookup has no flag and is always tried last. A relative name resolves
      // against the process working directory.
      if (in == null) in = findAsFile (filename);
      if (in == null) {
         debug ("Unable to find stream for resource: " + filename);
      } else {
         debug ("Got stream for resource: " + filename);
      }
      return in;
   }

   public synchronized static void addDirectory (String directory) {
      addDirectory (new File (directory));
   }

   public synchronized static void addDirectory (File directory) {
      // Paths that do not exist or are not directories are silently dropped, so they never enter
      // the search.
      if (directory.isDirectory ()) {
         datapath.add (directory);
      }
   }

   public static boolean isGetResourceEnabled() {
      return getResourceEnabled;
   }

   public static void setGetResourceEnabled(boolean enabled) {
      getResourceEnabled = enabled;
   }

   public static boolean isDatapathEnabled() {
      return datapathEnabled;
   }

   public static void setDatapathEnabled(boolean enabled) {
      datapathEnabled = enabled;
   }

   public static boolean isClasspathEnabled() {
      return classpathEnabled;
   }

   public static void setClasspathEnabled(boolean enabled) {
      classpathEnabled = enabled;
   }

   private static InputStream findInDatapath(String filename) {
      FileInputStream in;
      File directory;

      in = null;

      debug ("Searching for resource in data path");

      // The loop stops at the first directory where the file opens.
      for (Iterator i = datapath.iterator (); i.hasNext () && in == null; ) {
         directory = (File)i.next ();
         in = getFileStream (directory, filename);
         debug ("   " + directory.getPath ());
         // Yields between entries so other threads can run during a long search.
         Thread.yield ();
      }

      if (in == null) debug ("Not in datapath");

      return in;
   }

   private static InputStream findAsFile(String filename) {
      FileInputStream in;

      in = null;

      debug ("Searching for resource as a file");

      try {
         in = new FileInputStream (new File (filename));
         if (in == null) debug ("Not an ordinary file");
      } catch (Exception e) {
         debug (e);
      }

      return in;
   }

   private static InputStream findAsResource (String filename) {
      debug ("Searching for resource as a resourceStream");
      
      // Resolved relative to this class, so a name without a leading "/" is looked up under the
      // com/valbeza/util package.
      InputStream resourceStream = new DataFinder().getClass().getResourceAsStream (filename);
      // For a name without a leading "/", for example "x.txt", this looks for
      // com/valbeza/util/x.txt on the class path.
      if (resourceStream == null) {
      	debug(filename + " not found by getResourceAsStream");
      }
      
      // Second attempt through the resource URL. If getResource returns null, the resulting
      // exception is caught and logged, and the result stays null.
      if (resourceStream == null) {
      	try {
      		resourceStream = new DataFinder().getClass().getResource (filename).openStream ();
      	} catch (Exception e) {
      		debug (e);
      	}
      }

      return resourceStream;
   }

   private static InputStream findInClasspath(String filename) {
      InputStream in;
      String pathentry;
      File directory;
      ZipFile zipfile;
      ZipEntry zipentry;
      ZipEntryInputStream zipin;
      PathIterator i;

      in = null;

      debug ("Searching for resource in classpath");

      // The class path defaults to an empty string when the property is unset. Searching stops at
      // the first entry that produces a stream.
      for (i = new PathIterator (System.getProperty ("java.class.path", "")); i.hasNext () && in == null; ) {
         pathentry = (String)i.next ();
         debug ("   " + pathentry);
         directory = new File (pathentry);
         // Directory entries are searched just like data-path directories.
         if (directory.isDirectory ()) {
            in = getFileStream (directory, filename);
         } else {
            zipfile = Zipper.getZipFile (pathentry);
            // A null ZipFile or ZipEntry means this entry is skipped and the search moves to the
            // next one.
            if (zipfile != null) {
               zipentry = Zipper.getZipEntry (zipfile, filename);
               if (zipentry != null) {
                  try {
                     // The entry stream is wrapped in FixZipBugInputFilter before it is returned.
                     // If either constructor throws, in stays null and the search continues.
                     zipin = new ZipEntryInputStream (zipfile, zipentry);
                     in = new FixZipBugInputFilter (zipin);
                  } catch (Exception e) {
                     debug (e);
                  }
               }
            }
         }
         Thread.yield ();
      }

      if (in == null) debug ("Not in classpath");

      return in;
   }

   /**
    * Joins directory and filename with File's parent/child constructor. It returns null on any
    * exception, including a file that does not exist.
    */
   private static FileInputStream getFileStream(File directory, String filename) {
      File file;
      FileInputStream in;

      in = null;

      try {
         debug ("Getting " + filename + " from " + directory.getPath ());
         file = new File (directory, filename);
         in = new FileInputStream (file);
      } catch (Exception e) {
         debug (e);
      }

      return in;
   }

   private static void debug (String message) {
      if (debugging) {
         System.out.println ("DataFinder: " + message);
      }
   }

   /**
    * Stack traces are printed only when debugging is on, which it is not.
    */
   private static void debug (Exception e) {
      if (debugging) {
         e.printStackTrace ();
      }
   }

}
