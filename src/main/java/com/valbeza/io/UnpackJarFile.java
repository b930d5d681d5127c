package com.valbeza.io;

import java.io.File;
import java.lang.reflect.Constructor;

public class UnpackJarFile implements Pack200Constants {

    private static final Log log = new Log("unpackjar.log");

    public UnpackJarFile() {
    }

    public boolean unpack(String filename) {
        boolean ok = true;
        String baseFilename = filename;
        // The expected output is the name with ".jex.gz" cut off and ".jar" added where it does not
        // already end so, as Unpack200 names it; a name without that suffix is used as is.
        int i = baseFilename.indexOf(".jex.gz");
        if (i > 0) {
            baseFilename = baseFilename.substring(0, i);
            if (!baseFilename.endsWith(".jar")) {
                baseFilename = baseFilename + ".jar";
            }
        }
        try {
            // Unpack200 is loaded and created by reflection, only when unpacking.
            Class unpack200Class = Class.forName("com.valbeza.io.Unpack200");
            Class[] parameters = new Class[1];
            parameters[0] = String.class;
            Constructor constructor = unpack200Class.getConstructor(parameters);
            Object[] args = new Object[1];
            args[0] = filename;
            constructor.newInstance(args);
            File file = new File(baseFilename);
            // Unpack200 reports no failure, so success is judged only by a non-empty output file
            // at the expected path.
            if (!file.exists() || file.length() <= 0) {
                ok = false;
                log.write("unable to unpack: " + filename + " to " + baseFilename);
                ErrorLog.getLog().write("unable to unpack: " + filename + " to " + baseFilename);
            } else {
                log.write("unpacked file to " + baseFilename);
                // The packed source is deleted only after the unpacked file is confirmed.
                new File(filename).delete();
                log.write("removed " + filename);
            }
        } catch (Exception e) {
            ok = false;
            log.write("unrecoverable error unpacking:  " + baseFilename);
            ErrorLog.getLog().write("unrecoverable error unpacking:  " + baseFilename);
            ErrorLog.getLog().write(e);
        }
        return ok;
    }
}
