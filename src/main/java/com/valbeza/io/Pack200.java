package com.valbeza.io;

import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Map;

/**
 * Packs a jar archive file, so that it doesn't take up as much space.
 * Run in Java 5 (or above).
 */
public class Pack200 implements Pack200Constants {
    
    private static final Log log = new Log("pack200");
    

    /** Creates a new instance of Pack200 */
    public Pack200(String srcPathname, File cfgDir) {
        
        // Calculate output filename
        File packedFile = null;
        File srcFile = new File(srcPathname);
        // For "lib/app.jar" the output is "lib/app.jar.jex.gz", written next to the source.
        String packedFilename = srcFile.getName() + JexGzipFileExtension;
        packedFile = new File(srcFile.getParent(), packedFilename);
        
        boolean fileOk = true;
        try {
            log.write("packing " + srcPathname + " to " + packedFile.getPath());

            org.apache.commons.compress.java.util.jar.Pack200.Packer packer = org.apache.commons.compress.java.util.jar.Pack200.newPacker();
            // Settings from the configuration file must be in the packer's properties before
            // pack() is called.
            getProperties(cfgDir, packer.properties());
            java.util.jar.JarFile jf = new java.util.jar.JarFile(srcPathname);
            
            // Only a plain pack200 stream is written here; the name ends in ".gz" but nothing in
            // this method compresses it.
            FileOutputStream outstream = new FileOutputStream(packedFile);
            packer.pack(jf, outstream);
            
            jf.close();
            outstream.close();

        } catch (Exception e) {
            log.write(e);
            ErrorLog.getLog().write(e);
            fileOk = false;
        }
        
        // Removes a partly written output file so a failed pack leaves no file behind.
        if (!fileOk) {
            packedFile.delete();
        }
        
        log.write("packed file ok: " + fileOk);
    }
    
    
    /**
     * Read in the Pack properties found in cfgDir, as specified in
     * Pack200Properties.
     *
     * Save the properties to propertyMap, for input to the Packer.
     *
     * @param cfgDir Directory, where Pack200Properties is found.
     * @param propertyMap Map to save the properties in for input to Packer.
     */
    private void getProperties(File cfgDir, Map propertyMap) {
        
        // A missing configuration directory leaves the packer's defaults in place.
        if (cfgDir != null) {
            
            File propsFile = new File(cfgDir, Pack200Properties);
            
            if (propsFile.exists()) {
                try {
                    
                    PropertyList props = new PropertyList();
                    props.load(propsFile);
                    
                    for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
                        // Keys and values are passed to the packer as written in the file.
                        String key = (String) en.nextElement();
                        String value = props.getProperty(key, "");
                        // Properties with empty values are skipped, leaving the packer's default
                        // for that key.
                        if (value.length() > 0) {
                            propertyMap.put(key, value);
                        }
                    }
                } catch (Exception e) {
                    ErrorLog.getLog().write(e);
                }
            }
        }
    }

}
