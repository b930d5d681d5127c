/*
 * Prints every key and value of a serialized Hashtable, read from the file given as the first
 * argument, between start and end banner lines.
 */
package com.meldevo.util;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class DumpConfig {
    static final String CFG_FILE = "C:\\Program Files\\Vendor\\Agent\\server\\m11.cfg";
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("usage: DumpConfig <configfile>");

            System.exit(0);
        }
        String sFilePath = args[0];
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(sFilePath));
            // A non-String key raises ClassCastException, which, like any read error, is caught
            // and printed; the entries come out in the Hashtable's enumeration order, not
            // insertion order.
            Hashtable settings = (Hashtable) in.readObject();
            Enumeration keys = settings.keys();
            System.out.println("===================Config Entries Start==========================================");
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                System.out.println(">> " + key + ": " + settings.get(key).toString());
            }
            System.out.println("===================Config Entries End============================================");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
