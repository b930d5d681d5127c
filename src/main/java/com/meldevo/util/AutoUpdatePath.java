/*
 * Command-line tool that rewrites one entry in a serialized configuration map. It reads the whole
 * map from the file named by the first argument and turns the second argument, a URL or one of six
 * aliases, into a URL. It stores that URL under the check-path key, removes three related entries
 * if present, and serializes the map back over the same file. Nothing is written unless the file
 * exists, holds a non-empty map, the URL begins with http and the file is writable.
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

public class AutoUpdatePath {
    static final String KEY = "AutoUpdate.ServerUpdateCheckPath";
    static final String KEY_UPDATE_ALREADY_AVAIL = "AutoUpdate.ServerUpdateAvailable";
    static final String KEY_UPDATE_ALREADY_AVAIL2 = "AutoUpdate.ServerUpdatePath";
    static final String KEY_UPDATE_ALREADY_DESC = "AutoUpdate.UpdateDescription";
    /**
     * Each of these is reached by a lowercase alias built from its environment and suffix, such as
     * prod_old.
     */
    static final String DEV_OLD = "https://update-dev-legacy.example/agent/autoupdate.cfm";
    static final String STAGE_OLD = "https://update-stage-legacy.example/agent/autoupdate.cfm";
    static final String PROD_OLD = "https://update-legacy.example/agent/autoupdate.cfm";

    static final String DEV_NEW = "https://updates-dev.example/agent/autoupdate.cfm";
    static final String STAGE_NEW = "https://updates-stage.example/agent/autoupdate.cfm";
    static final String PROD_NEW = "https://updates.example/agent/autoupdate.cfm";

    /**
     * With fewer than two arguments it only prints usage and returns without touching any file;
     * other failures propagate out of main as exceptions.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException {
        if (args.length < 2) {
            System.out.println("Params: <path to m11.cfg> <update url>");
            System.out.println(" An alias can be used instead of URL, :");
            System.out.println(" dev_old   - "+DEV_OLD);
            System.out.println(" stage_old - "+STAGE_OLD);
            System.out.println(" prod_old  - "+PROD_OLD);
            System.out.println(" dev_new   - "+DEV_NEW);
            System.out.println(" stage_new - "+STAGE_NEW);
            System.out.println(" prod_new  - "+PROD_NEW);
            return;
        }
        File cfgFile = new File(args[0]);
        if (!cfgFile.exists()) {
            throw new RuntimeException(cfgFile + " does not exist");
        }
        // The file's first serialized object must be a Map, or this cast throws
        // ClassCastException.
        Map cfg = (Map) new ObjectInputStream(new FileInputStream(cfgFile)).readObject();
        if (cfg == null || cfg.isEmpty()) {
            throw new RuntimeException("Can not read " + cfgFile);
        }
        String url = args[1];
        // Alias matching is exact and case-sensitive, so Prod_New is kept as a literal string and
        // then fails the protocol check below.
        if ("dev_old".equals(url)) {
            url = DEV_OLD;
        }
        if ("stage_old".equals(url)) {
            url = STAGE_OLD;
        }
        if ("prod_old".equals(url)) {
            url = PROD_OLD;
        }
        if ("dev_new".equals(url)) {
            url = DEV_NEW;
        }
        if ("stage_new".equals(url)) {
            url = STAGE_NEW;
        }
        if ("prod_new".equals(url)) {
            url = PROD_NEW;
        }
        if (!url.startsWith("http")) {
            throw new RuntimeException("Ilegal protocol:" + url);
        }
        System.out.println("Writing new URL: " + url);
        cfg.put(KEY, url);
        // Each removal casts the old value to String, so a non-String value under these keys
        // throws before the file is rewritten.
        if(cfg.containsKey(KEY_UPDATE_ALREADY_AVAIL)) {
            String removed = (String) cfg.remove(KEY_UPDATE_ALREADY_AVAIL);
            System.out.println("Removed: " + KEY_UPDATE_ALREADY_AVAIL + " = " + removed);
        }
        if(cfg.containsKey(KEY_UPDATE_ALREADY_AVAIL2)) {
            String removed = (String) cfg.remove(KEY_UPDATE_ALREADY_AVAIL2);
            System.out.println("Removed: " + KEY_UPDATE_ALREADY_AVAIL2 + " = " + removed);
        }
        if(cfg.containsKey(KEY_UPDATE_ALREADY_DESC)) {
            String removed = (String) cfg.remove(KEY_UPDATE_ALREADY_DESC);
            System.out.println("Removed: " + KEY_UPDATE_ALREADY_DESC + " = " + removed);
        }
        if (!cfgFile.canWrite()) {
            throw new RuntimeException("File " + cfgFile + " is not writeable, check permission !");
        }
        ObjectOutputStream writer = new ObjectOutputStream(new FileOutputStream(cfgFile));
        writer.writeObject(cfg);
        writer.close();
        System.out.println("Configuration written to " + cfgFile);
    }
}
