/*
 * Holds component settings in one Hashtable keyed by "componentId.item" and stores the whole table
 * as a single serialized Java object. The storage-interface methods build that key from a
 * ComponentID. The String overloads use the caller's key as is, so both kinds of method reach the
 * same entries only when the caller writes the full key. loadFromFile replaces the table with one
 * read from a file, and saveToFile writes it back, so a saved file can be loaded again by the File
 * constructor or by loadFromFile.
 */
package com.meldevo.pcns.configservice.configurationmanagers;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M11ConfigurationManager implements IPermanentStorage {
   private static final Logger logger = LogManager.getLogger(M11ConfigurationManager.class);

   /**
    * Hashtable rejects null keys and values, so writing a null value throws NullPointerException.
    */
   private Hashtable<String, Object> config;

   public M11ConfigurationManager() {
      config = new Hashtable<String, Object>();
   }

   /**
    * The table is set only by loadFromFile here; if reading fails, the constructor throws and no
    * instance is created.
    */
   public M11ConfigurationManager(@NonNull File source) throws ClassNotFoundException, IOException {
      super();
      loadFromFile(source);
   }

   @Override
   public boolean getObfuscate() {
      return false;
   }

   @Override
   public Object readData(@NonNull ComponentID component, @NonNull String item) throws StorageEntryException {
      String key = component.getID() + "." + item;
      Object value = null;

      // A missing key is reported as StorageEntryException, unlike the String overload, which
      // returns null for a missing key.
      if (config.containsKey(key)) {
         value = config.get(key);
      } else {
         throw new StorageEntryException("Value not found for key:: " + key);
      }

      return value;
   }

   public Object readData(@NonNull String key) {
      return config.get(key);
   }

   @Override
   public void removeData(@NonNull ComponentID component, @NonNull String item) throws StorageEntryException {
      String key = component.getID() + "." + item;

      // Removing an absent key changes nothing and throws nothing.
      config.remove(key);
   }

   @Override
   public void setObfuscate(boolean newObfuscate) throws StorageEntryException {
      // Note: This doesn't do anything
   }

   @Override
   public void writeData(@NonNull ComponentID component, @NonNull String item, Object value)
         throws StorageEntryException {
      String key = component.getID() + "." + item;

      config.put(key, value);
   }

   public void writeData(@NonNull String key, Object value) {
      config.put(key, value);
   }

   public void loadFromFile(@NonNull File source) throws IOException, ClassNotFoundException {
      logger.debug("loadFromFile() - File: {}", source);
      if (!source.exists() || !source.canRead()) {
         throw new IllegalArgumentException("Source M11 file doesn't exist, or can't be read");
      }
      try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(source))) {
         // The field is reassigned only after readObject returns, so a failed read leaves the
         // previous table in place.
         config = (Hashtable<String, Object>)ois.readObject();
         logger.debug("loadFromFile() - Read contents of m11 file.");
      } catch (IOException | ClassNotFoundException e) {
         logger.error("loadFromFile() - Exception: ", e);
         throw e;
      }
      logger.debug("loadFromFile() - end");
   }

   public void saveToFile(@NonNull File destination) throws IOException {
      logger.debug("saveToFile() - File: {}", destination);
      // A destination that does not exist passes this check; FileOutputStream then creates it, and
      // an existing file is overwritten.
      if (destination.exists() && !destination.canWrite()) {
         throw new IllegalArgumentException("Destination m11 file can not be written to.");
      }
      try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(destination))) {
         oos.writeObject(config);
      } catch (IOException e) {
         logger.error("saveToFile() - Exception: ", e);
         throw e;
      }
   }
}
