/*
 * Copies the serialized configuration map from a fixed absolute install path to a fixed relative
 * destination. Before copying, it sets the application and component directory entries to relative
 * paths, the current directory and its comp subfolder. It prints every entry, writes only if the
 * destination already exists and is writable, and reports any failure only as a printed stack
 * trace.
 */
package com.meldevo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/*
 *  This program copy real server config file back to SVN
 */
public class CopyConfigFromServer {
    static final String AGENT_CFG = "C:\\Program Files\\Vendor\\Agent\\server\\m11.cfg";
    static final String DEBUG_CFG = "prod/m11.cfg";
    static final String APP_DIRECTORY_KEY="host.ApplicationDirectory";
    static final String COMPONENT_DIRECTORY_KEY="host.ComponentDirectory";
    
    public static void main(String[] args) {
        try {
        File cfgFile = new File(AGENT_CFG);
        if(!cfgFile.exists()) {
            throw new RuntimeException("File "+cfgFile + " does not exist, install agent to provide this file");
        }
        Map map = (Map)new ObjectInputStream(new FileInputStream(cfgFile)).readObject();
        if(map == null || map.isEmpty()) {
            throw new RuntimeException("Can not read " + cfgFile);
        }
        map.put(APP_DIRECTORY_KEY, ".");
        map.put(COMPONENT_DIRECTORY_KEY, ".\\comp");
        for(Object key : map.keySet()) {
            System.out.println(key+"-"+map.get(key));
        }
        // The destination is resolved against the working directory and must already exist, so
        // this never creates a new file.
        File dest = new File(DEBUG_CFG).getCanonicalFile();
        if(!dest.exists()) {
            throw new RuntimeException("File " + dest + " does not exists, wrong SVN checkout?");
        }
        if (!dest.canWrite()) {
            throw new RuntimeException("File " + dest + " is not writeable, check permission !");
        }
        ObjectOutputStream writer = new ObjectOutputStream(new FileOutputStream(dest));
        writer.writeObject(map);
        writer.close();
        System.out.println("Configuration written to " + dest);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
