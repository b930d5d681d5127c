/*
 * Command-line tool that sets the web-service URL entry in a serialized configuration map. It
 * reads the map from the file in the first argument and turns dev, stage or prod, in any letter
 * case, into a fixed URL; any other argument is kept as given. It then checks that the URL starts
 * with http and serializes the whole map back over the same file, leaving every other entry
 * untouched.
 */
package com.meldevo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Usage: EnergyUsageUpdatePath &lt;path to m11.cfg&gt; &lt;url or alias&gt;
 * 
 * (an alias such as dev, stage or prod is translated to its URL)
 */
public class EnergyUsageUpdatePath {
    static final String KEY = "EnergyUsage.WebServiceURL";

    public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException {
        if (args.length < 2) {
            System.out.println("Params: <path to m11.cfg> <update url>");
            System.out.println(" An alias can be used instead of URL, :");
            System.out.println(" dev   - http://updates-dev.example/agent/energyusage/GetAgentInfo.cfm?Country=");
            System.out.println(" stage - http://updates-stage.example/agent/energyusage/GetAgentInfo.cfm?Country=");
            System.out.println(" prod  - http://updates.example/agent/energyusage/GetAgentInfo.cfm?Country=");
            return;
        }
        File cfgFile = new File(args[0]);
        if (!cfgFile.exists()) {
            throw new RuntimeException(cfgFile + " does not exist");
        }
        Map cfg = (Map) new ObjectInputStream(new FileInputStream(cfgFile)).readObject();
        if (cfg == null || cfg.isEmpty()) {
            throw new RuntimeException("Can not read " + cfgFile);
        }
        String url = args[1];
        // Aliases are compared ignoring case, so PROD and Prod both map to the prod URL.
        if("dev".equalsIgnoreCase(url)) {
            url = "http://updates-dev.example/agent/energyusage/GetAgentInfo.cfm?Country=";
        }
        if("stage".equalsIgnoreCase(url)) {
            url = "http://updates-stage.example/agent/energyusage/GetAgentInfo.cfm?Country=";
        }
        if("prod".equalsIgnoreCase(url)) {
            url = "http://updates.example/agent/energyusage/GetAgentInfo.cfm?Country=";
        }

        // The check runs after alias translation, so an unknown alias such as test is rejected
        // here rather than stored.
        if(!url.startsWith("http")) {
            throw new RuntimeException("Ilegal protocol:" + url);
        }
        System.out.println("Writing new URL: " + url);
        cfg.put(KEY, url);
        // This check runs after the in-memory map is changed; the file stays unchanged until the
        // stream below opens and truncates it.
        if (!cfgFile.canWrite()) {
            throw new RuntimeException("File " + cfgFile + " is not writeable, check permission !");
        }
        ObjectOutputStream writer = new ObjectOutputStream(new FileOutputStream(cfgFile));
        writer.writeObject(cfg);
        writer.close();
        System.out.println("Configuration written to " + cfgFile);
    }
}
