/*
 * Makes every missing directory along a path when constructed, remembers exactly those it made,
 * and can later remove them. The constructor splits the path on File.separator and walks it level
 * by level, and makeDir pushes each level it makes onto the createdDirs stack. The permissions
 * constructor then applies a mask to the stacked directories only. delete() pops them so the
 * deepest comes off first.
 */
package com.valbeza.io;

import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.runtime.WindowsCommands;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class TempDirs {
    
    private Log log = new Log("tempdirs");
    
    // Use a Stack, so we can delete the list of subdirectories in the
    // opposite order from when they were created.
    private Stack createdDirs = new Stack();

    public TempDirs(String pathname) {
        this(new File(pathname));
    }
    
    public TempDirs(File path) {

        logMessage("making any missing subdirectories: " + path);

        // walk each directory
        String pathname = path.getPath();
        StringTokenizer tokens = new StringTokenizer(pathname, File.separator);

        if (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            // The tokenizer drops a leading separator, so getDirPrefix restores it: "/opt/x"
            // starts at "/opt". An empty path creates nothing.
            File currentPath = new File(getDirPrefix(pathname) + token);
            
            logMessage("initial subdir: " + currentPath.getPath());
            
            if (!currentPath.exists()) {
                makeDir(currentPath);
            }
            
            // Every remaining level is attempted, whatever happened to the previous one.
            while (tokens.hasMoreTokens()) {
                token = tokens.nextToken();
                currentPath = new File(currentPath, token);
                if (currentPath.exists()) {
                    logMessage("exists: " + currentPath.getPath());
                } else {
                    makeDir(currentPath);
                }
            }
        }
    }
    
    public TempDirs(File path, String perms) {
        this (path.getAbsolutePath(), perms);
    }
    
    public TempDirs(String pathname, String permissions) {
        // Only directories this instance just made get the mask; levels that already existed keep
        // their permissions.
        this(pathname);
        // A Stack iterates bottom to top, so the mask is applied in creation order, outermost
        // directory first.
        Iterator it = createdDirs.iterator();
        while (it.hasNext()) {
            String filePathname = (String) it.next();

            // Set permissions
            if (OS.isUnix()) {
                UnixCommands.chmod(filePathname, permissions);
            } else {
                File file = new File(filePathname);
                // Since we're not running on *nix, make a reasonable effort to
                // support the chmod mask for Windows
                if (OS.isWindows()) {
                    List args = new Vector();
                    boolean isWritable = false;
                    boolean isDirectory = file.isDirectory();
                    boolean maskOk = true;
                    // strip the leading digit of a four digit mask
                    String masquerade = permissions;
                    // "0755" becomes "755". A 6 or 7 anywhere marks the directory writable (-r);
                    // otherwise it is set read-only (+r). A non-digit, as in "7a5", leaves args
                    // empty, so nothing is changed.
                    if (masquerade.length() > 3) {
                        masquerade = masquerade.substring(1);
                    }
                    // walk the permission string; a digit above 5 means
                    // read and write access
                    for (int ix = 0; ix < masquerade.length() && maskOk; ++ix) {
                        try {
                            int perm = Integer.valueOf(
                                    masquerade.substring(ix, ix + 1) ).intValue();
                            if (perm > 5) {
                                isWritable = true;
                            }
                        } catch (Exception e) {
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
                        // For a directory the WindowsCommands call then gets, for example, [-r,
                        // /s, /d].
                        if (isDirectory) {
                            args.add("/s");
                            args.add("/d");
                        }
                    }
                    if (args.size() > 0) {
                        WindowsCommands.changePermissions(filePathname, args);
                    }
                }
            }
        }
    }
    
    public List getCreatedDirs() {
        return createdDirs;
    }
    
    public void delete() {
        // Popping reverses creation order, so a "/a/b/c" made from scratch is removed as c, b,
        // then a. File.delete only removes empty directories, so any that still hold content stay,
        // and the stack ends empty either way.
        while (!createdDirs.empty()) {
            String pathname = (String) createdDirs.pop();
            File file = new File(pathname);
            if (file.exists()) {
                if (file.isDirectory()) {
                    file.delete();
                } else {
                    logMessage(pathname + " is not a directory");
                }
            } else {
                logMessage(pathname + " does not exist");
            }
        }
    }
    
    private String getDirPrefix(String pathname) {
        String dirPrefix = "";
        if (pathname.startsWith(File.separator)) {
            // prefix absolute path
            dirPrefix = File.separator;
        }
        return dirPrefix;
    }

    private void makeDir(File subdir) {
        // Push order matches walk order, parent before child, which is what lets delete() remove
        // children first.
        subdir.mkdir();

        // Keep track of created dirs, so delete() can remove them.
        createdDirs.push(subdir.getPath());

        logMessage("created: " + subdir.getPath());
    }

    private void logMessage(String message) {
        log.write(message);
    }
}
