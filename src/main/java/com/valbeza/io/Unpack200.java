/*
 * Unpacks one Pack200 archive into a jar written next to it, using the Commons Compress unpacker.
 * Start and outcome go to its own log, and failures also go to the shared error log. All the work
 * happens in the constructor, so a caller sees the result only as the jar on disk.
 */
package com.valbeza.io;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;

public class Unpack200 implements Pack200Constants {

    private static final Log log = new Log("unpack200.log");

    public Unpack200(String filename) {
        boolean ok = true;
        File file = new File(filename);
        String jarFilename = getJarFilename(file.getName());
        // A bare file name has a null parent, and the jar then resolves against the working
        // directory.
        File jarFile = new File(file.getParent(), jarFilename);
        log.write("unpacking " + filename + " to " + jarFile.getPath());
        try {
            FileOutputStream fout = new FileOutputStream(jarFile);
            JarOutputStream out = new JarOutputStream(fout);
            Pack200.Unpacker unpacker = Pack200.newUnpacker();
            unpacker.unpack(file, out);
            out.close();
            fout.close();
        } catch (Throwable e) {
            log.write(e);
            ErrorLog.getLog().write(e);
            ok = false;
        }
        // Any failure removes the partly written jar.
        if (!ok) {
            jarFile.delete();
        }
        log.write("unpacked file ok: " + ok);
    }

    /**
     * Example: "app.jex.gz" loses ".jex.gz" and gains ".jar", giving "app.jar", while "lib.jar.gz"
     * only loses ".gz" and becomes "lib.jar".
     */
    private String getJarFilename(String filename) {
        String jarFilename = filename;
        if (jarFilename.endsWith(".jex.gz")) {
            jarFilename = jarFilename.substring(0, jarFilename.indexOf(".jex.gz"));
        } else if (jarFilename.endsWith(".gz")) {
            jarFilename = jarFilename.substring(0, jarFilename.indexOf(".gz"));
        }
        if (!jarFilename.endsWith(".jar")) {
            jarFilename += ".jar";
        }
        return jarFilename;
    }
}
