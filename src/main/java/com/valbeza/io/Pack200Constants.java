package com.valbeza.io;

/**
 * Constants used by classes that work with the java pack200 and unpack200
 * utilities.
 */
public interface Pack200Constants {

    // Jex files are jar files that have been run through pack200 and gzipped.
    public static final String JexGzipFileExtension = ".jex.gz";
    
    /**
     * Extension of an ordinary jar file.
     */
    public static final String JarFileExtension = ".jar";
    
    /**
     * Extension added by gzip.
     */
    public static final String GzipFileExtension = ".gz";

    // JVM minimum needed is 1.5, for pack200 utilities availability.
    public static final String MinJvmVersion = "1.5";

    /**
     * Name of the optional packer settings file read from the configuration directory.
     */
    public static final String Pack200Properties = "pack200.properties";

    public static final String Pack200Class = "com.valbeza.io.Pack200";

    public static final String Unpack200Class = "com.valbeza.io.Unpack200";

}
