/*
 * Creates each missing directory along a path one level at a time and records the ones it actually
 * made. The single-argument mkdirs splits the path on File.separator and rebuilds it from the root
 * or the relative start. It hands each level to createSubdir, which makes the level if absent and
 * appends its path to the shared createdDirs list. The two-argument forms run that walk first and
 * then apply a permission mask, through UnixCommands when OS.isUnix() is true or, on Windows, by
 * turning the mask into read flags for WindowsCommands.
 */
package com.valbeza.io;

import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsCommands;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class MakeDirs {
    
    private Log log = new Log("makedirs");
    
    /**
     * Paths, as strings, of directories this instance made, in creation order and across every
     * mkdirs call; getCreatedDirs returns this same list.
     */
    private List createdDirs = new Vector();

    public MakeDirs() {
    }
    
    public void mkdirs(String pathname) {
        mkdirs(new File(pathname));
    }
    
    public void mkdirs(File path) {

        logMessage("making any missing subdirectories: " + path);

        // walk each directory
        String pathname = path.getPath();
        // Empty tokens are skipped, so "a//b" yields a and b; an empty pathname yields no tokens,
        // and nothing is created.
        StringTokenizer tokens = new StringTokenizer(pathname, File.separator);

        if (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // The tokenizer drops a leading separator, so getDirPrefix puts it back: "/a/b" starts
            // from "/a", while "a/b" starts from "a".
            File currentPath = new File(getDirPrefix(pathname) + token);
            logMessage("initial subdir: " + currentPath.getPath());
            boolean ok = createSubdir(currentPath);
            while (tokens.hasMoreTokens() && ok) {
                token = tokens.nextToken();
                currentPath = new File(currentPath, token);
                ok = createSubdir(currentPath);
            }
        }


        logMessage("   ok: " + path.exists());
    }
    
    
    public void mkdirs(File path, String permissions) {
        mkdirs(path.getAbsolutePath(), permissions);
    }
    
    public boolean mkdirs(String pathname, String permissions) {
        
        mkdirs(pathname);

        boolean ok = false;
        
        // Set permissions
        if (OS.isUnix()) {

            ok = UnixCommands.mkdirs(pathname, permissions);

        } else {
            
            // Since we're not running on *nix, make a reasonable effort to
            // support the chmod mask for Windows
            File file = new File(pathname);
            // The walk above has normally made the path already, and then File.mkdirs returns
            // false; ok is then true only if changePermissions runs and returns true.
            ok = file.mkdirs();
            if (OS.isWindows()) {
                List args = new Vector();
                boolean isWritable = false;
                boolean isDirectory = file.isDirectory();
                boolean maskOk = true;
                // strip the leading digit of a four digit mask
                String masquerade = permissions;
                // "0755" becomes "755"; each remaining digit is checked on its own.
                if (masquerade.length() > 3) {
                    masquerade = masquerade.substring(1);
                }
                // walk the permission string; a digit above 5 means
                // read and write access
                for (int ix = 0; ix < masquerade.length() && maskOk; ++ix) {
                    try {
                        int perm = Integer.valueOf(
                                masquerade.substring(ix, ix + 1) ).intValue();
                        // So "755" or "644" counts as writable and gets -r, while "444" or "555"
                        // gets +r.
                        if (perm > 5) {
                            isWritable = true;
                        }
                    } catch (Exception e) {
                        // A non-digit, as in "7x5", ends the scan and adds no arguments, so
                        // changePermissions is skipped and ok keeps the File.mkdirs result.
                        maskOk = false;
                    }
                }
                if (maskOk) {
                    if (isWritable) {
                        // writable
                        args.add("-r");
                    } else {
                        // read only
                        args.add("+r");
                    }
                    if (isDirectory) {
                        args.add("/s");
                        args.add("/d");
                    }
                }
                if (args.size() > 0) {
                    ok = WindowsCommands.changePermissions(pathname, args);
                }
            }
        }
        
        return ok;
    }
    
    public List getCreatedDirs() {
        return createdDirs;
    }
    
    /**
     * Returns true when the directory exists afterwards, whether it was already there or just
     * made; only levels made here go into createdDirs.
     */
    private boolean createSubdir(File subdir) {
        boolean ok = true;
        if (subdir.exists()) {
            logMessage("exists: " + subdir.getPath());
        } else {
            subdir.mkdir();
            if (subdir.exists()) {
                ok = true;

                // Keep track of created dirs
                createdDirs.add(subdir.getPath());
                
                logMessage("created: " + subdir.getPath());

            } else {
                ok = false;
                logMessage("unable to make " + subdir.getPath());
            }
        }
        return ok;
    }

    private String getDirPrefix(String pathname) {
        String dirPrefix = "";
        if (pathname.startsWith(File.separator)) {
            // prefix absolute path
            dirPrefix = File.separator;
        }
        return dirPrefix;
    }

    private void logMessage(String message) {
        log.write(message);
    }
}
