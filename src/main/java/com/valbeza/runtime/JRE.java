/*
 * Builds and launches Java command lines for the JVM found under a Java home directory, with paths
 * handled per platform. Java home and version are cached in static fields, set either lazily from
 * the running JVM's system properties or by setJavaHome. The launch methods call getCommandPrefix,
 * which resolves the executable under bin and appends JVM options, the classpath switch and a
 * quoted classpath; they then append the class name. When a working directory is given,
 * adjustJreClasspath re-parses that command and rewrites relative classpath entries against the
 * directory before Exec runs it. Output goes through a Log created on first use.
 */
package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;

/**
 Runs a Java Virtual Machine in a platform independent way.
 */
public class JRE {

    private static final String Quote       = "\"";
    private static final String Dot         = ".";
    private static final String Space       = " ";
    private static final String JavaCommand = "java";

    /**
     * A compile-time constant false, so debug never prints; only the Log receives messages.
     */
    private static final boolean debugging  = false;

    private static Log jreLog               = null;
    /**
     * Cached Java home, always ending in File.separator once set; null or empty means getJavaHome
     * fills it from the running JVM.
     */
    private static String javaHome          = null;
    /**
     * Cached version string; empty means getJavaVersion reloads it from the running JVM's
     * java.version property.
     */
    private static String javaVersion       = null;
    /**
     * Shared by command building (getCommandPrefix) and parsing (getClasspath,
     * adjustJreClasspath), so a new value must be set before both or the classpath token will not
     * be found again.
     */
    private static String classpathSwitch   = "-cp";

    public static String getClasspathSwitch() {
        return classpathSwitch;
    }
    public static void setClasspathSwitch(String classpathSwitch) {
        JRE.classpathSwitch = classpathSwitch;
        log( "set classpath switch: " + JRE.classpathSwitch );
    }

    public JRE() {
    }

    public static String getActiveJavaHome() {

        // An unset property gives "", which resolves to the process's current directory in the
        // steps below.
        String activeJavaHome = System.getProperty( "java.home", "" ); // NOI18N

        try {
            File f = new File( activeJavaHome );
            // Canonical form resolves links and relative parts; if that throws, the absolute path
            // is used instead.
            activeJavaHome = f.getCanonicalPath();
        } catch( Exception ex ) {
            File f = new File( activeJavaHome );
            activeJavaHome = f.getAbsolutePath();
        }
        // A trailing separator lets callers append "bin" directly, as getNativeExecBaseName does.
        if( !activeJavaHome.endsWith( File.separator ) ) {
            activeJavaHome = activeJavaHome + File.separator;
        }

        return activeJavaHome;
    }

    public static String getJavaHome() {
        // Also reloads javaVersion, replacing any version given by setJavaHome(path, version) that
        // was paired with an empty home.
        if( javaHome == null || javaHome.length() <= 0 ) {
            javaHome = getActiveJavaHome();
            javaVersion = System.getProperty( "java.version", "" );
            log( "javaHome: " + javaHome  ); // NOI18N
            log( "javaVersion: " + javaVersion  ); // NOI18N
        }
        return javaHome;
    }

    public static String getJavaVersion() {
        if( javaVersion == null || javaVersion.length() <= 0 ) {
            javaVersion = System.getProperty( "java.version", "" );
            log( "javaVersion: " + javaVersion  ); // NOI18N
        }
        return javaVersion;
    }

    /**
     * Silently ignored when the path is not an existing directory, leaving the previous home in
     * place.
     */
    public static void setJavaHome( String path ) {
        File file = new File( path );

        if( file.exists() && file.isDirectory() ) {
            javaHome = path;
            if( !javaHome.endsWith( File.separator ) ) {
                javaHome = javaHome + File.separator;
            }
            // Clearing the version makes getJavaVersion later read java.version from the running
            // JVM, not from the JVM at this path.
            javaVersion = "";
        }
    }

    public static void setJavaHome( String path, String version ) {
        File file = new File( path );

        if( file.exists() && file.isDirectory() ) {
            javaHome = path;
            javaVersion = version;
            if( !javaHome.endsWith( File.separator ) ) {
                javaHome = javaHome + File.separator;
            }
        }
    }

    public static boolean is32Bit() {
        // A substring test on os.arch, so a value such as "x86_64" is not 32-bit here while "i386"
        // is not 32-bit either, since neither contains "32".
        if( System.getProperty( "os.arch", "" ).indexOf( "32" ) < 0 ) { // NOI18N
            return false;
        }
        return true;
    }

    public static boolean is64Bit() {
        if( System.getProperty( "os.arch", "" ).indexOf( "64" ) < 0 ) { // NOI18N
            return false;
        }
        return true;
    }

    public static String getNativeExecutable( final String baseName ) {
        return getNativeExecutable(baseName, false);
    }
    /**
     * Returns the full path of the launcher under bin, or "" with only suffixes added when none of
     * the candidate files exist.
     */
    public static String getNativeExecutable( final String base_name,
                                               final boolean useWrapper ) {
        String natExec = "";
        String baseName = base_name;

        log( "getting native executable for: " + baseName);

        // A null, empty or "jre" name falls back to the plain "java" launcher.
        if( baseName == null || baseName.length() <= 0 || baseName.equalsIgnoreCase( "jre" ) ) { // NOI18N
            baseName = JRE.JavaCommand; // NOI18N
            log( "set base name: " + baseName );
        }

        natExec = getNativeExecBaseName( baseName );

        // On Windows without useWrapper, a windowless variant is chosen when "<path>w.exe" exists,
        // so "java" becomes "javaw.exe"; useWrapper keeps the console launcher.
        if ( OS.isWindows() && !useWrapper ) {
            String wrapperExe = natExec + "w.exe"; //NOI18N
            File wrapper = new File( wrapperExe );
            if( wrapper != null && wrapper.exists() ) {
                natExec += "w"; //NOI18N
            }
        }
        if ( OS.isWindows() ) {
            if ( !natExec.endsWith( ".exe" ) ) { // NOI18N
                natExec += ".exe"; // NOI18N
            }
        }

        return natExec;
    }
    /**
     * Probes bin/<name>, then bin/<name>.exe, then bin/<name>.bin. The returned path never carries
     * the suffix that matched; getNativeExecutable adds ".exe" on Windows.
     */
    public static String getNativeExecBaseName( final String baseName ) {
        String natExec = null;
        String name = baseName;

        if( name == null || name.length() <= 0 || name.equalsIgnoreCase( "jre" ) ) { // NOI18N
            name = JRE.JavaCommand; // NOI18N
            log( "using default exec base name: " + name );
        }

        natExec = getJavaHome() + "bin" + File.separator + name; // NOI18N

        File f = new File( natExec );

        if( !f.exists() ) {
            log( "executable doesn't exist: " + f.getPath()); 
            f = new File( natExec + ".exe" ); // NOI18N
        }
        if( !f.exists() ) {
            log( "executable doesn't exist: " + f.getPath()); 
            f = new File( natExec + ".bin" ); // NOI18N
        }

        // After all three probes fail the result is "", which callers treat as "not found" rather
        // than as an error.
        if( !f.exists() ) {
            log( "executable doesn't exist: " + f.getPath()); 
            natExec = ""; // NOI18N
        }

        return natExec;
    }

    public static String getCommandPrefix( String execBaseName ) {
        return getCommandPrefix(execBaseName, null);
    }
    public static String getCommandPrefix( String execBaseName, String localClasspath ) {
        return getCommandPrefix(execBaseName, localClasspath, false);
    }
    public static String getCommandPrefix( String execBaseName,
                                           String localClasspath,
                                           boolean useWrapper ) {
        return getCommandPrefix(execBaseName, localClasspath, null, useWrapper);
    }
    /**
     * Produces "<quoted exec> [jvmArgs] <switch> <quoted classpath> " with a trailing space so the
     * caller can append the class name directly. For example, jvmArgs " -Xmx1g " and classpath
     * "a.jar" give the quoted launcher path followed by " -Xmx1g -cp a.jar ".
     */
    public static String getCommandPrefix( String execBaseName,
                                           String localClasspath,
                                           String jvmArgs,
                                           boolean useWrapper ) {

        String exec = getNativeExecutable( execBaseName, useWrapper );
        log( "executable: " + exec );

        String command = Exec.quoteArg( exec );

        if ( jvmArgs != null && jvmArgs.length()>0 ) {
            command = command + Space;
            command = command + jvmArgs.trim();
        }
        // The switch is emitted even when no classpath is given, leaving "-cp" followed by two
        // spaces.
        command += Space;

        command = command + getClasspathSwitch();
        command = command + Space;
        if( localClasspath != null && localClasspath.length() > 0 ) {
            String quotedClasspath = getQuotedClasspath(localClasspath);
            command = command + quotedClasspath;
        }
        command += Space;

        log( "command prefix: " + command );
        return command;
    }

    /**
     * Starts the class through Exec.startAppWithoutWaiting. The working directory is used only to
     * rewrite relative classpath entries; it is not passed to Exec here.
     */
    public static void execJRE( String className,
                                String localClasspath,
                                String jvmArgs,
                                File workingDirectory,
                                boolean useWrapper )
                throws Exception {

        log( "Classname: " + className ); // NOI18N

        if ( localClasspath != null ) {
            log( "Local classpath: " + localClasspath ); // NOI18N
        }

        String jreCommand = getCommandPrefix( JRE.JavaCommand, localClasspath, jvmArgs, useWrapper );

        jreCommand = jreCommand + className;
        log( "Command: " + jreCommand ); // NOI18N

        if ( workingDirectory == null ) {
            Exec.startAppWithoutWaiting( jreCommand );
        }
        else {
            log( "Directory: " + workingDirectory.getPath() );

            String command = adjustJreClasspath( jreCommand, workingDirectory.getPath(), true );
            log( "Command after classpath adjustment: " + command );

            Exec.startAppWithoutWaiting( command );
        }
    }

    /**
     * Same as the five-argument execJRE, except that on Mac OS X the dock name and icon are first
     * merged into the JVM arguments.
     */
    public static void execJRE( String dockName,
                                String iconPath,
                                String className,
                                String localClasspath,
                                String jvmArgs,
                                File workingDirectory,
                                boolean useWrapper )
                throws Exception {

        log( "Classname: " + className ); // NOI18N

        if ( localClasspath != null ) {
            log( "Local classpath: " + localClasspath ); // NOI18N
        }

        // jvmArgs may still be null after addMacParams when both the dock name and icon are empty;
        // getCommandPrefix then adds no options.
        if( OS.isMacOsX() ) {
            jvmArgs = addMacParams( dockName, iconPath, jvmArgs );
        }
        String jreCommand = getCommandPrefix( JRE.JavaCommand, localClasspath, jvmArgs, useWrapper );

        jreCommand = jreCommand + className;
        log( "Command: " + jreCommand ); // NOI18N

        if ( workingDirectory == null ) {
            Exec.startAppWithoutWaiting( jreCommand );
        }
        else {
            log( "Directory: " + workingDirectory.getPath() );

            String command = adjustJreClasspath( jreCommand, workingDirectory.getPath(), true );
            log( "Command after classpath adjustment: " + command );

            Exec.startAppWithoutWaiting( command );
        }
    }

    /**
     * Builds the command as execJRE does but runs it with Exec.execCommand and returns that call's
     * int result; 0 is also what is returned if the command yields 0.
     */
    public static int execApp( String dockName,
                               String iconPath,
                               String className,
                               String localClasspath,
                               String jvmArgs,
                               File workingDirectory,
                               boolean useWrapper )
                throws Exception {

        log( "Classname: " + className ); // NOI18N

        if ( localClasspath != null ) {
            log( "Local classpath: " + localClasspath ); // NOI18N
        }

        if( OS.isMacOsX() ) {
            jvmArgs = addMacParams( dockName, iconPath, jvmArgs );
        }
        String jreCommand = getCommandPrefix( JRE.JavaCommand, localClasspath, jvmArgs, useWrapper );

        jreCommand = jreCommand + className;
        log( "Command: " + jreCommand ); // NOI18N

        int err = 0;

        if ( workingDirectory == null ) {
            err = Exec.execCommand( jreCommand );
        }
        else {
            log( "Directory: " + workingDirectory.getPath() );

            String command = adjustJreClasspath( jreCommand, workingDirectory.getPath(), true );
            log( "Command after classpath adjustment: " + command );

            err = Exec.execCommand( command );
        }

        return err;
    }

    /**
     * Returns the token after the classpath switch, or "" when the switch is missing, is the last
     * token, or parsing throws.
     */
    static public String getClasspath( String command ) {
        String cp = "";

        try {
            String[] splitCommand = Exec.getCommandAsStringArray( command );
            if( splitCommand != null && splitCommand.length > 0 ) {
                int i = 0;
                boolean found = false;
                // The loop's i++ still runs on the iteration that sets found, so i ends one past
                // the switch. For ["java","-cp","a.jar","Main"], found is set at i=1, i becomes 2,
                // and cp is "a.jar".
                for( ; i < splitCommand.length && !found; i++ ) {
                    if( splitCommand[i].equals( getClasspathSwitch() ) ) {
                        found = true;
                    }
                }
                if( found && i < splitCommand.length ) {
                    cp = splitCommand[ i ];
                }
            }
        } catch( Exception e ) {
            log( e );
        }

        log( "getClasspath() = " + cp );

        return cp;
    }


    /**
     * Only commands whose executable file name, lowercased, starts with "java" are rewritten; any
     * other command, or one that fails to parse, is returned unchanged.
     */
    public static String adjustJreClasspath( final String command_line, final String directory, final boolean quoteEm ) {
        String command = "";
        String executable = null;

        String commandLine = command_line;

        log( "command before adjustment: " + Exec.quoteArg( commandLine ) );

        try {
            String[] splitCommand = Exec.getCommandAsStringArray( commandLine );

            if( splitCommand != null && splitCommand.length > 0 ) {
                executable = splitCommand[ 0 ];
                File exec = new File(executable);
                String exeName = "";

                if (exec != null) {
                    exeName = exec.getName().toLowerCase();

                    if (exeName.startsWith(JavaCommand)) {

                        commandLine = adjustJreClasspath(splitCommand, exeName, directory, quoteEm);
                    }
                }
            }
        } catch( Exception e ) {
            log( e );
        }

        log("command after adjustment: " + Exec.quoteArg(commandLine));

        return commandLine;
    }

    /**
     * Splits the tokens into prefix (up to and including the classpath switch), the classpath
     * token, and suffix (the rest). It then rewrites the classpath for the platform and rejoins
     * them with single spaces.
     */
    public static String adjustJreClasspath( final String[] splitCommand,
                                      final String exeName, // Note: This parameter is no longer used.
                                      final String directory,
                                      final boolean quoteEm ) {
        String command = "";
        String prefix = "";
        String cp = ""; //classpath
        String suffix = "";

        boolean isJavaCommand = exeName.startsWith(JavaCommand);

        int ic = 0;
        boolean isCP = false;
        // Copies tokens into the prefix until the switch has been copied; ic then points at the
        // classpath. For ["java","-cp","a.jar:.","Main"], prefix is "java -cp", cp is "a.jar:."
        // and suffix is "Main". Without a switch, every token goes into the prefix and cp stays
        // "".
        for( ; ic < splitCommand.length && !isCP; ic++ ) {
            String arg = splitCommand[ ic ];

            if( arg.equals( getClasspathSwitch() ) ) {

                isCP = true;

                log( "index of classpath switch (" + getClasspathSwitch() + "): " + ic );
            }

            String sc = splitCommand[ ic ];

            // -- Quote every argument with spaces that isn't already quoted.
            if( sc.indexOf(Space) != -1 && 
                !sc.startsWith(Quote) && !sc.endsWith(Quote) ) {
                sc = Quote + sc + Quote;
            }

            prefix = prefix + sc;

            if ( ic+1 < splitCommand.length ) {
                prefix = prefix + Space;   // add the space that was originally there
            }
        }

        // Separate the classpath from the other arguments, adjust it, and keep the other arguments.
        if( ic < splitCommand.length ) {

            if( isCP ) {

                // The current argument should be the classpath.
                cp = splitCommand[ ic ];  // classpath (not yet trimmed)
                log( "initial classpath: " + cp );
                ic++;
            }

            // All the rest of the arguments need to be after the classpath.
            for( ; ic < splitCommand.length; ic++ ) {
                // Suffix tokens are joined as they are, without the space quoting applied to
                // prefix tokens.
                suffix = suffix + Space;
                suffix = suffix + splitCommand[ ic ];
            }
        }

        prefix = prefix.trim();
        suffix = suffix.trim();

        log( "initial prefix: " + prefix );
        log( "initial remainder: " + suffix );

        if ( quoteEm ) {

            // -- Change . in the Classpath arg to $CURRENT_DIRECTORY
            cp = changeDotsToCurrentDirectory( cp, directory );
        }

        // On Windows each entry is replaced by its quoted short name. If getWindowsClasspath
        // returns "" (no separator in cp), the classpath from the previous step is kept.
        if( OS.isWindows() ) { // NOI18N

            String wincp = getWindowsClasspath(cp);

            if (wincp.length()>0) {
                cp = wincp;
            }
        }
        else {
           cp = Exec.quoteArg( cp );
        }

        // Now put it back together.
        command = prefix + Space + cp + Space + suffix;

        // The converted result is not used; only the logging happens.
        convertOnlyFileSeparators( command );

        // Runs after the rejoin, so escaped slashes anywhere in the command, not just in the
        // classpath, lose their backslash.
        command = adjustEscapedCharacters(command);

        return command;
    }

    /**
     * Splits on File.pathSeparatorChar and maps each entry through getWinShortName. For "a;b;c"
     * the loop handles "a" and "b" and the tail block handles "c". A classpath with no separator
     * yields "", and a trailing separator adds no empty entry.
     */
    private static String getWindowsClasspath(String initialClasspath) {
        String wincp = "";

        int previous_path_sep = 0;

        int path_sep = initialClasspath.indexOf(File.pathSeparatorChar);

        while (   path_sep != -1
               && previous_path_sep >= 0
               && previous_path_sep < initialClasspath.length()
               && path_sep         < initialClasspath.length()) {

            String subpath = initialClasspath.substring(previous_path_sep, path_sep);

            String winSubPath = getWinShortName(subpath);

            if (wincp.length()>0) {
                wincp = wincp + File.pathSeparator + winSubPath;
            }
            else {
                wincp = winSubPath;
            }

            // Moves past the separator; when that reaches the end of the string, path_sep becomes
            // -1 to stop the loop without searching beyond the text.
            previous_path_sep = 1 + path_sep;

            path_sep = previous_path_sep< initialClasspath.length()
                       ? initialClasspath.indexOf(File.pathSeparatorChar, previous_path_sep)
                       : -1;
        }

        // previous_path_sep is still 0 only if the loop never ran, so a single-entry classpath is
        // not converted here.
        if (previous_path_sep>0 && previous_path_sep < initialClasspath.length()) {

            String subpath = initialClasspath.substring(previous_path_sep);

            String winSubPath = getWinShortName(subpath);

            if (wincp.length()>0) {
                wincp = wincp + File.pathSeparator + winSubPath;
            }
            else {
                wincp = winSubPath;
            }
        }

        return wincp;
    }

    /**
     Converts / and \ to the platform's file separator and : and ; to the
     platform's path separator. A \ before / or : keeps that character as is.
     */
    public static String convertOnlyFileSeparators( String str ) {
        String result = str;
        StringBuffer newBuf = new StringBuffer();

        log("command before convertOnlyFileSeparators: " + Exec.quoteArg(str));

        // On Windows, "a/b:c" becomes "a\b;c", while "a\:b" keeps its colon as "a:b" because the
        // backslash is dropped and the next character is copied as is.
        for (int i=0; i<result.length(); i++) {

            if( result.charAt(i) == '\\' ) {

                if( i+1<result.length() ) {
                    char next = result.charAt(i+1);
                    if(next == '/' || next == ':') {
                        // The pre-increment consumes the escaped character so the loop does not
                        // convert it again.
                        newBuf.append(result.charAt(++i));
                    }
                    else {
                        newBuf.append(File.separatorChar);
                    }
                }
                else {
                    newBuf.append(File.separatorChar);
                }
            }
            else if( result.charAt(i) == '/' ) {
                newBuf.append(File.separatorChar);
            }
            else if( result.charAt(i) == ':' ) {
                newBuf.append(File.pathSeparatorChar);
            }
            else if( result.charAt(i) == ';' ) {
                newBuf.append(File.pathSeparatorChar);
            }
            else {
                newBuf.append(result.charAt(i));
            }
        }

        if(newBuf.length() > 0) {
            result = newBuf.toString();
        }

        log("command after convertOnlyFileSeparators: " + Exec.quoteArg(result));

        return result;
    }

    /**
     * Removes a backslash only when it precedes '/', so "a\/b" becomes "a/b", while "a\b" is left
     * as it is.
     */
    public static String adjustEscapedCharacters(String str) {
        String result = str;
        StringBuffer newBuf = new StringBuffer();

        log("command before adjustEscapedCharacters: " + Exec.quoteArg(str));

        for (int i=0; i<result.length(); i++) {

            if( result.charAt(i) == '\\' ) {
                if ((i+1)<result.length() && result.charAt(i+1)=='/') {
                    // Skips the backslash so that the '/' after it is appended in its place.
                    i++;
                }
                newBuf.append(result.charAt(i));
            }
            else {
                newBuf.append(result.charAt(i));
            }
        }

        if(newBuf.length() > 0) {
            result = newBuf.toString();
        }

        log("command after adjustEscapedCharacters: " + Exec.quoteArg(result));

        return result;
    }

    /**
     * Rewrites entries that begin with a dot against the given directory. For directory "/home/u",
     * "./lib/x.jar:../y.jar" becomes "/home/u/lib/x.jar:/home/u/../y.jar". The result then goes
     * through getQuotedClasspath.
     */
    static String changeDotsToCurrentDirectory( String classPath, String currentDirectory ) {
        String cp = classPath;
        String cdir = currentDirectory;
        String newCp = "";

        log("changeDotsToCurrentDirectory before: " + Exec.quoteArg(cp));

        if(OS.isWindows()) {

            //Always use ancient Windows short names
            String newCdir = WindowsCommands.getAncientShortPath(cdir);
            // The short path is used only when the lookup returns text; otherwise the directory is
            // used unchanged.
            if (newCdir != null && newCdir.length()>0) {

                cdir = newCdir;
            }
        }

        log("currentDirectory: " + cdir);

        if( newCp != null && newCp.length() >= 0 ) {
            int start = 0;
            int end = 0;

            // Outer quotes around the whole classpath are removed first so the separators inside
            // can be found.
            cp = stripClasspathQuotes(cp);

            end = cp.indexOf( File.pathSeparator );

            while( end != -1 ) {
                String u = cp.substring( 0, end );

                u = stripClasspathQuotes(u);

                // ".." entries keep their dots and get a separator in front; "." entries have only
                // the first dot replaced by the directory, so "./lib" becomes "<dir>/lib".
                if( u.startsWith( Dot + Dot ) ) {
                    u = cdir + File.separator + u;
                } else if( u.startsWith( Dot ) ) {
                    u = cdir + u.substring( 1 );
                }
                if( newCp.length() > 0 ) {
                    newCp += File.pathSeparator;
                }
                newCp += u;
                // The remainder after the separator becomes the new cp, so the next indexOf starts
                // from its beginning.
                start = end + 1;
                if( start < cp.length() ) {
                    cp = cp.substring( start );
                    end = cp.indexOf( File.pathSeparator );
                } else {
                    end = -1;
                }
            }
            // The text after the last separator, or the whole classpath when there is none, still
            // needs the same rewrite.
            String u = cp; //One more cp
            u = stripClasspathQuotes(u);
            if( u.startsWith( Dot + Dot ) ) {
                    u = cdir + File.separator + u;
            } else if( u.startsWith( Dot ) ) {
                    u = cdir + u.substring( 1 );
            }
            if( newCp.length() > 0 ) {
                newCp += File.pathSeparator;
            }
            newCp += u;
        }
        else {
            newCp = classPath;
        }

        newCp = getQuotedClasspath(newCp);

        log("changeDotsToCurrentDirectory after: " + Exec.quoteArg(newCp));
        return newCp;
    }

    /**
     * On Unix the whole classpath is wrapped in quotes only if it has a space and is not already
     * quoted. On other systems each entry is quoted separately with Exec.quoteArg after the outer
     * quotes are removed. A null input is returned as null.
     */
    public static String getQuotedClasspath(String in) {
        String newCp = "";
        String cp = in;

        if(cp!=null && cp.length() >=0) {

            if (OS.isUnix()) {

                //classpath if already containing quotes shouldn't also be further quoted.
                if ( cp.startsWith(Quote) && cp.endsWith(Quote) ) {

                    newCp = cp;
                }
                else if(cp.indexOf(Space)>=0) {

                    newCp = Quote + cp + Quote;
                }
                else {

                    newCp = cp;
                }
            }
            else {

                cp = stripClasspathQuotes(cp);

                int start = 0;
                int end = 0;

                end = cp.indexOf( File.pathSeparator );

                // Walks the classpath as changeDotsToCurrentDirectory does, consuming cp from the
                // front after each separator.
                while( end != -1 ) {
                    String u = cp.substring( 0, end );

                    u = Exec.quoteArg( u );

                    if( newCp.length() > 0 ) {
                        newCp += File.pathSeparator;
                    }
                    newCp += u;
                    start = end + 1;
                    if( start < cp.length() ) {
                        cp = cp.substring( start );
                        end = cp.indexOf( File.pathSeparator );
                    } else {
                        end = -1;
                    }
                }
                String u = cp; //One more cp
                u = Exec.quoteArg( u );
                if( newCp.length() > 0 ) {
                    newCp += File.pathSeparator;
                }
                newCp += u;
            }
        }
        else {
            newCp = in;
        }

        log("quoted classpath: " + newCp);

        return newCp;
    }

    /**
     * Removes one pair of enclosing quotes, so "\"a b\"" becomes "a b". Text that is not both
     * opened and closed by a quote is returned as is.
     */
    public static String stripClasspathQuotes( String in ) {
        String cp = in;

        //classpath if already containing quotes shouldn't be quoted.
        if ( cp.startsWith(Quote) && cp.endsWith(Quote) ) {
            String tempStr = cp;
            int iLen = cp.lastIndexOf(Quote);
            cp = tempStr.substring(1, iLen);
        }

        return cp;
    }

    /**
     * Entries starting with a dot are not shortened, since the lookup needs a real path. Every
     * entry, shortened or not, leaves through Exec.quoteArg.
     */
    private static String getWinShortName( String origSubPath ) {
        String winSubPath = origSubPath;

        if ( winSubPath.length() >0
             && !winSubPath.startsWith(Dot) ) {

            // Quotes are removed before the lookup so the bare path is resolved; quoteArg adds
            // quoting again at the end.
            if ( winSubPath.startsWith(Quote)
                 && winSubPath.endsWith(Quote) ) {
                int iLen = winSubPath.length()-1;
                if ((iLen < winSubPath.length()) && (iLen >= 0) ) {

                    winSubPath = winSubPath.substring(1, iLen);
                }
            }

            if ( winSubPath.length()>0 && !winSubPath.startsWith(Quote) ) {

                // Look up the old 8.3 short name for the whole path.
                String shortName = WindowsCommands.getAncientShortPath( winSubPath );

                // An empty or null lookup result keeps the long path.
                if (shortName != null && shortName.length() >0) {

                    winSubPath = shortName;
                }
            }
        }

        winSubPath = Exec.quoteArg(winSubPath);

        return winSubPath;
    }

    /**
     * Appends -Xdock:name and -Xdock:icon options to the JVM arguments. For dockName "My App" and
     * jvmArgs "-Xmx1g" the result is "-Xmx1g \"-Xdock:name=My App\"". With both names empty,
     * jvmArgs comes back trimmed or null.
     */
    public static String addMacParams( String dockName, String iconPath, String jvmArgs ) {

        String newArgs = jvmArgs;

        if ( newArgs != null ) {
            newArgs = newArgs.trim();
        }

        if( (dockName!=null && dockName.length()>0) ||
            (iconPath!=null && iconPath.length()>0) ) {

            // Turns a null argument string into "" so the appends below can test its length.
            if(newArgs == null) {
                newArgs = "";
            }
        }

        if( dockName!=null && dockName.length()>0 ) {

            if(newArgs.length()>0) {
                newArgs = newArgs + Space;
            }

            boolean wrapped = false;
            // The quote wraps the whole option, not just the value, so the shell sees
            // "-Xdock:name=My App" as one argument.
            if( dockName.indexOf(Space) != -1
                &&
                !dockName.startsWith(Quote) ) {

                newArgs = newArgs + Quote;
                wrapped = true;
            }

            newArgs = newArgs + "-Xdock:name=";
            newArgs = newArgs + dockName;

            if(wrapped) {
                newArgs = newArgs + Quote;
            }
            log("added dock's name: " + newArgs);

        }

        if( iconPath!=null && iconPath.length()>0 ) {

            // The ".icns" suffix is added before the existence check, so "app" is looked up as
            // "app.icns".
            if (!iconPath.endsWith(".icns")) {
                iconPath = iconPath + ".icns";
            }

            File f = new File(iconPath);
            // A missing icon file is only logged; the dock name added above is kept.
            if ( f != null && f.exists() ) {

                if(newArgs.length()>0) {
                    newArgs = newArgs + Space;
                }

                boolean wrapped = false;
                if( iconPath.indexOf(Space) >= 0
                    &&
                    !iconPath.startsWith(Quote) ) {

                    newArgs = newArgs + Quote;
                    wrapped = true;
                }

                newArgs = newArgs + "-Xdock:icon=";
                newArgs = newArgs + iconPath;

                if(wrapped) {
                    newArgs = newArgs + Quote;
                }
                log("added dock's icon");
            }
            else {
                log("icon file doesn't exist: " + iconPath);
            }
        }

        log("mac's params: " + newArgs);

        return newArgs;
    }


    /**
     * Every message is prefixed with "JRE: " and written to the lazily created Log before the
     * debug echo.
     */
    static void log( final String x ) {
        String y = "JRE: " + x;

        startLogging();
        jreLog.write( y );
        debug( y );
    }

    static void log( final Exception x ) {
        startLogging();
        jreLog.write( x );
    }

    /**
     * Creates the log on first use, so any static method may log without an explicit setup call.
     */
    static void startLogging() {
        if( jreLog == null ) {
            jreLog = new Log( "jre" );
        }
    }

    static void debug( String message ) {
        if( debugging ) {
            System.err.println( message );
        }
    }

}
