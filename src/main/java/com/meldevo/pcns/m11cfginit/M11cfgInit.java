/*
 * Edits a serialized Hashtable of string settings in place: it reads the file named by the first
 * argument, applies each later key=value argument, and writes the table back.
 */
package com.meldevo.pcns.m11cfginit;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class M11cfgInit {
   public static void main(String[] args) {
      System.out.println("M11cfgInit Starting");
      int rc=setValues(args);
      System.out.println("M11cfgInit Done:"+rc);
      // The exit status is the result of setValues: 0 for success, 1 for an I/O failure, 2 when
      // the stored class cannot be resolved.
      System.exit(rc);
   }

    @SuppressWarnings("unchecked")
   public static int setValues(String[] args) {
      int rc=0;
      ObjectInputStream in = null;
      ObjectOutputStream out = null;
      // With no arguments this throws before any file is opened.
      String fn = args[0];

      System.out.println("Modyfying "+fn);
      Hashtable<String,String> m11cfg=new Hashtable<String,String>();
      try {
         // Reading finishes and the input stream closes before the output opens, because
         // FileOutputStream truncates the same file.
         in=new ObjectInputStream(new FileInputStream(fn));
         m11cfg=(Hashtable<String,String>)in.readObject();
         in.close();
         for(int i=1;i<args.length;i++) {
            String[] kv_pair = null;
            // Trailing empty parts are dropped, so " port = 8443 " sets port to 8443, while "key="
            // and "a=b=c" are rejected.
            kv_pair = args[i].split("=");
            if (kv_pair.length==2) {
               String key=kv_pair[0];
               String value=kv_pair[1];
               m11cfg.put(key.trim(), value.trim());
               System.out.println("setting "+key.trim()+" = "+value.trim());
            } else {
               System.out.println("invalid parameter "+args[i]);
            }
         }
         out=new ObjectOutputStream(new FileOutputStream(fn));
         out.writeObject(m11cfg);
         out.close();
      } catch(IOException e) {
         System.out.println("IOException:"+e);
         rc=1;
      } catch(ClassNotFoundException e) {
         System.out.println("ClassNotFoundExcetion:"+e);
         rc=2;
      }finally {
         if (in!=null) try {
            in.close();
         } catch(IOException e) {
            System.out.println("unable to close in:"+e);
         }
         if (out!=null) try {
            out.close();
         } catch(IOException e) {
            System.out.println("unable to close out:"+e);
         }
      }
      return rc;
   }

}
