package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Every member is static, and the only shared state is the class caches. Each writer takes the
 * PrintWriter and the indent prefix for its own tags.
 */
public class PermanentStorageWriter {

  /**
   * One nesting step of three spaces. Each writer prints its own tags at the prefix it is given
   * and its children at that prefix plus one or more copies of this.
   */
  private final static String kIndentLevel = "   ";


  /**
   * Decides whether an object of clazz can be written as a ReflectedObject. Arrays fail;
   * primitives and the listed directly supported types pass. Any other class passes only if it
   * declares no member classes, is not itself a member class, can be instantiated with no
   * arguments, has only reflectable or Serializable field types, and has a superclass that passes
   * too. The instantiation test really runs the constructor, so that constructor's side effects
   * happen during this check.
   */
  static boolean canReflect(Class clazz) {

    // Each failing branch sets this false, and the later field and superclass tests run only while
    // it is still true.
    boolean reflect = true;

    // arrays can't be reflected
    if (clazz.isArray()) {

      if (M11Debug.Development) {
        M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - array");
      }
      // canSerialize accepts every array type, because arrays implement Serializable, so array
      // values go to the serialized form instead.
      reflect = false;

    } else if (clazz.isPrimitive()) {

      if (M11Debug.Development) {
        M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Reflectable - primitive");
      }
      // A primitive field is written by writePrimitiveField from its boxed value, so it needs no
      // further checks.
      reflect = true;

    }
    else if (clazz != (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))
        && clazz != (booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean")))
        && clazz != (integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer")))
        && clazz != (longClass != null ? longClass : (longClass = loadClass("java.lang.Long")))
        && clazz != (floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float")))
        && clazz != (vectorClass != null ? vectorClass : (vectorClass = loadClass("java.util.Vector")))
        && clazz != (hashtableClass != null ? hashtableClass : (hashtableClass = loadClass("java.util.Hashtable")))
        && clazz != (hashMapClass != null ? hashMapClass : (hashMapClass = loadClass("java.util.HashMap")))
        && clazz != (objectIdClass != null ? objectIdClass : (objectIdClass = loadClass("com.meldevo.m11.arch.ObjectId")))
        && clazz != (variableBindingClass != null ? variableBindingClass : (variableBindingClass = loadClass("com.meldevo.m11.arch.VariableBinding")))) {

      // if this has inner classes then we skip it

      if (clazz.getDeclaredClasses().length > 0) {

        // Any member class declared inside clazz rejects it, even a static one that no field uses.
        if (M11Debug.Development) {
          M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - contains inner classes");
        }
        reflect = false;

      } else if (clazz.getDeclaringClass() == null) {

        // if you won't or can't tell me how to create this class then I can't reflect it
        // I'll use this test as the indicator of whether or not we can reflect the class

        Constructor cxtor;

        try {
          // getDeclaredConstructor finds a no-argument constructor of any visibility; a private
          // one is still usable because it is made accessible next.
          cxtor = clazz.getDeclaredConstructor();
          // isAccessible reports the reflection override flag, not the modifier, so on a freshly
          // fetched Constructor it is false and a test instance is created before the flag is
          // cleared again.
          if (!cxtor.isAccessible()) {
            cxtor.setAccessible(true);
            cxtor.newInstance();
            cxtor.setAccessible(false);
          }
        } catch (NoSuchMethodException nsme) {
          // fall back to Class.newInstance()
          try {

            // Class.newInstance also needs a no-argument constructor, so for a class without one,
            // or for an interface, it throws and the class is rejected.
            clazz.newInstance();
          } catch (Exception ee) {
            if (M11Debug.Development) {
              M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - can't instantiate");
            }
            if (M11Debug.Development) {
              M11Debug.log(M11Debug.kSeverityDevelopment, ee);
            }
            reflect = false;
          }
        } catch (IllegalAccessException iae) {
          if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - can't instantiate");
          }
          if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, iae);
          }
          reflect = false;
        } catch (InstantiationException ie) {
          if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - can't instantiate");
          }
          if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, ie);
          }
          reflect = false;
        } catch (java.lang.reflect.InvocationTargetException te) {
          if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - can't instantiate");
          }
          if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, te);
          }
          reflect = false;
        } catch (RuntimeException re) {
          if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - can't instantiate");
          }
          if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, re);
          }
          reflect = false;
        }

        // pass the test?  check all fields
        if (reflect) {
          // getDeclaredFields includes static fields, and writeReflectedObjectTag writes those
          // too, so they are checked here as well.
          Field[] fields = clazz.getDeclaredFields();

          for (int i = 0; i < fields.length; i++) {
            // A field passes if its type is reflectable in turn or is Serializable, so this
            // recurses through the whole field graph of the class; a field of the class's own type
            // fails, so such a class is written serialized instead of recursing without end.
            if (fields[i].getType() == clazz || !canReflect(fields[i].getType()) && !canSerialize(fields[i].getType())) {
              if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - field not reflectable: " + fields[i].getName());
              }
              reflect = false;
              break;
            }
          }
        }

        // so far so good (keep going)
        if (reflect) {
          // The superclass chain is checked all the way up. Object itself passes because its
          // constructor takes no arguments and it declares no fields, and its null superclass ends
          // the recursion.
          if (clazz.getSuperclass() != null && !canReflect(clazz.getSuperclass())) {
            if (M11Debug.Development) {
              M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - superclass not reflectable: " + clazz.getSuperclass().getName());
            }
            reflect = false;
          }
        }

      } else {
        // I can't reflect an inner class
        if (M11Debug.Development) {
          M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Not reflectable - inner class");
        }
        // getDeclaringClass is non-null for static and non-static member classes alike, so both
        // are rejected here.
        reflect = false;
      }

    } else {
      if (M11Debug.Development) {
        M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Reflectable - directly supported");
      }
      // The listed types have their own tag writers in writeEntry and writeObject, so canReflect
      // passes them without testing their constructors or fields.
      reflect = true;
    }

    // Only a pass is logged here; each failing branch has already logged its own reason.
    if (reflect) {
      if (M11Debug.Development) {
        M11Debug.log(M11Debug.kSeverityDevelopment, clazz, "Reflectable - passes all tests");
      }
    }

    return reflect;
  }

  /**
   * Uses the runtime class, so o must be non-null.
   */
  static boolean canReflect(Object o) {
    return canReflect(o.getClass());
  }

  /**
   * True when clazz is java.io.Serializable or implements it directly, through a superclass or
   * through a superinterface; a primitive class gives false.
   */
  static boolean canSerialize(Class clazz) {
    boolean serialize = false;

    try {
      if (Class.forName("java.io.Serializable").isAssignableFrom(clazz)) {
        serialize = true;
      }
    } catch (Exception e) {
    }

    return serialize;
  }

  /**
   * Tests the value itself, so a subclass instance that implements Serializable passes even when
   * its declared type does not; null gives false.
   */
  static boolean canSerialize(Object o) {

    boolean serialize = false;

    if (o instanceof Serializable) {
      serialize = true;
    }

    return serialize;
  }

  /**
   * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError so the lookup can sit inside
   * the inline cache expressions used throughout this class.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * Cached class lookups
   */
  static Class stringClass;
  /**
   * Each cache starts null and is filled by the first expression of the form x != null ? x : (x =
   * loadClass(...)), after which the stored Class is reused. Class objects compare by identity, so
   * the == tests against them are exact-class tests.
   */
  static Class booleanClass;
  static Class integerClass;
  static Class floatClass;
  static Class objectIdClass;
  static Class variableBindingClass;
  static Class vectorClass;
  static Class hashtableClass;
  static Class hashMapClass;
  static Class longClass;
  /**
   * Used only as the stopping point when walking a superclass chain, so java.lang.Object never
   * gets a Superclass element.
   */
  static Class objectClass;

  /**
   * Replacements used by encode; '>' and quote characters are left as they are.
   */
  static final String kLessThanEscape = "&lt;";
  static final String kAmpersandEscape = "&amp;";

  /**
   * Only '<' and '&' are escaped, which is enough for element text. For example "a<b&c" becomes
   * "a&lt;b&amp;c".
   */
  static String encode(String src) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < src.length(); ++i) {
      switch (src.charAt(i)) {
      case '<':
        buffer.append(kLessThanEscape);
        break;

      case '&':
        buffer.append(kAmpersandEscape);
        break;

      default:
        buffer.append(src.charAt(i));
        break;
      }
    }

    return buffer.toString();
  }


  /**
   * The unnamed overloads, here and for the other tag writers, serve field values, vector
   * elements, map keys and values, and binding values; the named ones serve top-level entries.
   */
  static void writeBooleanTag(PrintWriter output, String indentLevel, Boolean booleanValue) {
    writeBooleanTag(output, indentLevel, null, booleanValue);
  }

  /**
   * The value text comes from string concatenation, so it is true or false.
   */
  static void writeBooleanTag(PrintWriter output, String indentLevel, String name, Boolean booleanValue) {
    output.println(indentLevel + "<Boolean>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    output.println(indentLevel + kIndentLevel + "<Value>" + booleanValue + "</Value>");
    output.println(indentLevel + "</Boolean>");
  }

  /**
   * The group string itself becomes the element name, passed only through encode; for example
   * group Audio gives <Audio> and </Audio>.
   */
  static void writeCloseGroupTag(PrintWriter output, String group) {
    output.println("</" + encode(group) + ">");
  }

  /**
   * Config values are the StorageEntry objects; each is put under an equal key, which keeps the
   * first entry of that name, so the keys are never read. Entries are written grouped by
   * getGroup(). Hashtable enumeration order is unspecified, so neither groups nor entries come out
   * in a fixed order.
   */
  public static void writeConfig(Hashtable config, String pathname, boolean obfuscate) throws StorageEntryException {

    // we do this so that the M11 engine can submit a hashtable of StorageEntries
    // we'll then write them out, grouping them by group

    try {


      // builds a map of vectors
      Hashtable configMap = new Hashtable();
      // elements() walks the values, not the keys, so every value must be a StorageEntry or the
      // cast below throws ClassCastException, which the IOException handler does not catch.
      Enumeration entries = config.elements();

      while (entries.hasMoreElements()) {
        StorageEntry entry = (StorageEntry) entries.nextElement();
        // Entries sharing a group collect in one Vector in enumeration order, and a group's Vector
        // is created with its first entry. getGroup must not return null, because Hashtable
        // rejects null keys.
        Vector entryVector = (Vector) configMap.get(entry.getGroup());
        if (entryVector == null) {
          entryVector = new Vector();
          configMap.put(entry.getGroup(), entryVector);
        }
        entryVector.add(entry);
      }


      // FileWriter creates or truncates the file at pathname and uses the platform default
      // charset.
      Writer w = new FileWriter(pathname);

      if (obfuscate) {
        w = new ObfuscateWriter(w, kCipher);
      }

      PrintWriter output = new PrintWriter(w);

      // The preamble and the opening root tag must come first, then one element per group, then
      // the closing root tag from writeEndTag.
      writeXMLTag(output);
      // Every group key has at least one entry, because a group is only added to configMap
      // together with its first entry.
      Enumeration groups = configMap.keys();
      while (groups.hasMoreElements()) {
        String group = (String) groups.nextElement();
        writeOpenGroupTag(output, group);
        Iterator groupEntries = ((Vector) configMap.get(group)).iterator();
        while (groupEntries.hasNext()) {
          StorageEntry entry = (StorageEntry) groupEntries.next();
          writeEntry(output, entry);
        }
        writeCloseGroupTag(output, group);
      }
      writeEndTag(output);
      // Closing the PrintWriter flushes it and closes the writers it wraps. PrintWriter swallows
      // its own write errors, so printing is not a source of the IOException handled below.
      output.close();

    } catch (IOException ioe) {
      if (M11Debug.Critical) {
        M11Debug.log(ioe);
      }
      // NotSerializableException from writeEntry is an IOException, so a value with no usable form
      // also ends in StorageEntryException, as do failures to open the file or to serialize a
      // value.
      throw new StorageEntryException();
    }
  }

  static void writeEndTag(PrintWriter output) {
    output.println("</M11Cfg>");
  }

  /**
   * Chooses the tag by exact runtime class, so a subclass such as a Stack does not match the
   * Vector branch and goes on to the reflection and serialization tests. Long has no tag of its
   * own here and is written in serialized form.
   */
  static void writeEntry(PrintWriter output, StorageEntry entry) throws IOException {

    Object value = entry.getValue();

    // A null value still gets a named Null element, so the entry's name is kept in the file.
    if (value == null) {
      writeNullTag(output, kIndentLevel, entry.getName(), value);
    } else {

      if (value.getClass() == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))) {
        writeStringTag(output, kIndentLevel, entry.getName(), (String) value);
      } else if (value.getClass() == (booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean")))) {
        writeBooleanTag(output, kIndentLevel, entry.getName(), (Boolean) value);
      } else if (value.getClass() == (integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer")))) {
        writeIntegerTag(output, kIndentLevel, entry.getName(), (Integer) value);
      } else if (value.getClass() == (floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float")))) {
        writeFloatTag(output, kIndentLevel, entry.getName(), (Float) value);
      } else if (value.getClass() == (objectIdClass != null ? objectIdClass : (objectIdClass = loadClass("com.meldevo.m11.arch.ObjectId")))) {
        writeObjectIdTag(output, kIndentLevel, entry.getName(), (ObjectId) value);
      } else if (value.getClass() == (variableBindingClass != null ? variableBindingClass : (variableBindingClass = loadClass("com.meldevo.m11.arch.VariableBinding")))) {
        writeVariableBindingTag(output, kIndentLevel, entry.getName(), (VariableBinding) value);
      } else if (value.getClass() == (vectorClass != null ? vectorClass : (vectorClass = loadClass("java.util.Vector")))) {
        writeVectorTag(output, kIndentLevel, entry.getName(), (java.util.Vector) value);
      } else if (value.getClass() == (hashtableClass != null ? hashtableClass : (hashtableClass = loadClass("java.util.Hashtable")))) {
        writeHashtableTag(output, kIndentLevel, entry.getName(), (java.util.Hashtable) value);
      } else if (value.getClass() == (hashMapClass != null ? hashMapClass : (hashMapClass = loadClass("java.util.HashMap")))) {
        writeHashMapTag(output, kIndentLevel, entry.getName(), (java.util.HashMap) value);
      } else if (value.getClass() == (longClass != null ? longClass : (longClass = loadClass("java.lang.Long")))) {
        writeSerializedObjectTag(output, kIndentLevel, entry.getName(), value);
      } else if (canReflect(value)) {
        writeReflectedObjectTag(output, kIndentLevel, entry.getName(), value);
      } else if (canSerialize(value)) {
        writeSerializedObjectTag(output, kIndentLevel, entry.getName(), value);
      } else {
        // Neither reflectable nor Serializable; writeConfig turns this into a
        // StorageEntryException.
        throw new NotSerializableException();
      }

    }
  }

  /**
   * Picks the branch by the field's declared type, not the runtime class of its value, so a field
   * declared as Object or as an interface is judged by that type. A type matching no branch leaves
   * a Field element holding only its FieldName. Any exception while reading or writing the value
   * is logged and swallowed, so the closing tag is still printed and the caller goes on with the
   * next field.
   */
  static void writeField(PrintWriter output, String indentLevel, Object o, Field field) {
    output.println(indentLevel + "<Field>");
    output.println(indentLevel + kIndentLevel + "<FieldName>" + encode(field.getName()) + "</FieldName>");
    try {
      // Primitive fields are read by Field.get as boxed values and printed from their toString.
      if (field.getType().isPrimitive()) {
        writePrimitiveField(output, indentLevel + kIndentLevel, o, field);
      } else if (field.getType() == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))) {
        writeStringTag(output, indentLevel + kIndentLevel, (String) field.get(o));
      } else if (field.getType() == (booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean")))) {
        writeBooleanTag(output, indentLevel + kIndentLevel, (Boolean) field.get(o));
      } else if (field.getType() == (integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer")))) {
        writeIntegerTag(output, indentLevel + kIndentLevel, (Integer) field.get(o));
      } else if (field.getType() == (floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float")))) {
        writeFloatTag(output, indentLevel + kIndentLevel, (Float) field.get(o));
      } else if (field.getType() == (objectIdClass != null ? objectIdClass : (objectIdClass = loadClass("com.meldevo.m11.arch.ObjectId")))) {
        writeObjectIdTag(output, indentLevel + kIndentLevel, (ObjectId) field.get(o));
      } else if (field.getType() == (variableBindingClass != null ? variableBindingClass : (variableBindingClass = loadClass("com.meldevo.m11.arch.VariableBinding")))) {
        writeVariableBindingTag(output, indentLevel + kIndentLevel, (VariableBinding) field.get(o));
      } else if (field.getType() == (vectorClass != null ? vectorClass : (vectorClass = loadClass("java.util.Vector")))) {
        writeVectorTag(output, indentLevel + kIndentLevel, (java.util.Vector) field.get(o));
      } else if (field.getType() == (hashtableClass != null ? hashtableClass : (hashtableClass = loadClass("java.util.Hashtable")))) {
        writeHashtableTag(output, indentLevel + kIndentLevel, (java.util.Hashtable) field.get(o));
      } else if (field.getType() == (hashMapClass != null ? hashMapClass : (hashMapClass = loadClass("java.util.HashMap")))) {
        writeHashMapTag(output, indentLevel + kIndentLevel, (java.util.HashMap) field.get(o));
      } else if (canReflect(field.getType())) {
        // The value is then reflected by its runtime class, which may be a subclass of the
        // declared type tested here.
        writeReflectedObjectTag(output, indentLevel + kIndentLevel, field.get(o));
      } else if (canSerialize(field.getType())) {
        writeSerializedObjectTag(output, indentLevel + kIndentLevel, field.get(o));
      }
    } catch (Exception e) {
      if (M11Debug.Critical) {
        M11Debug.log(e);
      }
    }
    output.println(indentLevel + "</Field>");
  }


  static void writeFloatTag(PrintWriter output, String indentLevel, Float floatValue) {
    writeFloatTag(output, indentLevel, null, floatValue);
  }

  /**
   * The text comes from Float.toString, so 1.5f gives 1.5; floatValue must be non-null.
   */
  static void writeFloatTag(PrintWriter output, String indentLevel, String name, Float floatValue) {
    output.println(indentLevel + "<Float>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    output.println(indentLevel + kIndentLevel + "<Value>" + floatValue.toString() + "</Value>");
    output.println(indentLevel + "</Float>");
  }

  /**
   * The Name and the entries come from writeMap; only the wrapping element differs from
   * writeHashtableTag.
   */
  static void writeHashMapTag(PrintWriter output, String indentLevel, String name, HashMap hashMap) throws IOException {

    output.println(indentLevel + "<HashMap>");
    writeMap(output, indentLevel, name, hashMap);
    output.println(indentLevel + "</HashMap>");
  }

  static void writeHashMapTag(PrintWriter output, String indentLevel, HashMap hashMap) throws IOException {
    writeHashMapTag(output, indentLevel, null, hashMap);
  }

  static void writeHashtableTag(PrintWriter output, String indentLevel, String name, Hashtable hashtable) throws IOException {

    output.println(indentLevel + "<Hashtable>");
    writeMap(output, indentLevel, name, hashtable);
    output.println(indentLevel + "</Hashtable>");
  }

  static void writeHashtableTag(PrintWriter output, String indentLevel, Hashtable hashTable) throws IOException {
    writeHashtableTag(output, indentLevel, null, hashTable);
  }

  static void writeIntegerTag(PrintWriter output, String indentLevel, Integer integerValue) {
    writeIntegerTag(output, indentLevel, null, integerValue);
  }

  /**
   * The text comes from Integer.toString, so -7 gives <Value>-7</Value>; integerValue must be
   * non-null.
   */
  static void writeIntegerTag(PrintWriter output, String indentLevel, String name, Integer integerValue) {
    output.println(indentLevel + "<Integer>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    output.println(indentLevel + kIndentLevel + "<Value>" + integerValue.toString() + "</Value>");
    output.println(indentLevel + "</Integer>");
  }

  /**
   * Writes the optional Name and a Value holding one Entry per key. Each Entry has a Key and a
   * Value one level deeper, and both go through writeObject, so nested maps, vectors and reflected
   * objects recurse with a growing indent. Entry order follows keySet iteration, which is not
   * fixed for HashMap or Hashtable.
   */
  static void writeMap(PrintWriter output, String indentLevel, String name, Map map) throws IOException {

    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    output.println(indentLevel + kIndentLevel + "<Value>");

    Iterator keys = map.keySet().iterator();
    while (keys.hasNext()) {
      output.println(indentLevel + kIndentLevel + kIndentLevel + "<Entry>");
      Object key = keys.next();
      output.println(indentLevel + kIndentLevel + kIndentLevel + kIndentLevel + "<Key>");
      writeObject(output, indentLevel + kIndentLevel + kIndentLevel + kIndentLevel + kIndentLevel, key);
      output.println(indentLevel + kIndentLevel + kIndentLevel + kIndentLevel + "</Key>");
      // Fetched again by key rather than from an entry set; for these maps that gives the value
      // for the key just written.
      Object value = map.get(key);
      output.println(indentLevel + kIndentLevel + kIndentLevel + kIndentLevel + "<Value>");
      writeObject(output, indentLevel + kIndentLevel + kIndentLevel + kIndentLevel + kIndentLevel, value);
      output.println(indentLevel + kIndentLevel + kIndentLevel + kIndentLevel + "</Value>");
      output.println(indentLevel + kIndentLevel + kIndentLevel + "</Entry>");
    }

    output.println(indentLevel + kIndentLevel + "</Value>");
  }

  static void writeNullTag(PrintWriter output, String indentLevel, Object nullValue) {
    writeNullTag(output, indentLevel, null, nullValue);
  }

  /**
   * An empty Null element, with a Name when one is given, marks a null value.
   */
  static void writeNullTag(PrintWriter output, String indentLevel, String name, Object nullValue) {
    output.println(indentLevel + "<Null>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    output.println(indentLevel + "</Null>");
  }

  /**
   * Dispatcher for unnamed values inside vectors, maps and bindings, using the same exact-class
   * order as writeEntry. A value with no usable form throws NotSerializableException, which
   * propagates up to writeConfig.
   */
  static void writeObject(PrintWriter output, String indentLevel, Object object) throws IOException {

    if (object == null) {
      writeNullTag(output, kIndentLevel, object);
    } else {

      if (object.getClass() == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))) {
        writeStringTag(output, indentLevel, (String) object);
      } else if (object.getClass() == (booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean")))) {
        writeBooleanTag(output, indentLevel, (Boolean) object);
      } else if (object.getClass() == (integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer")))) {
        writeIntegerTag(output, indentLevel, (Integer) object);
      } else if (object.getClass() == (floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float")))) {
        writeFloatTag(output, indentLevel, (Float) object);
      } else if (object.getClass() == (objectIdClass != null ? objectIdClass : (objectIdClass = loadClass("com.meldevo.m11.arch.ObjectId")))) {
        writeObjectIdTag(output, indentLevel, (ObjectId) object);
      } else if (object.getClass() == (variableBindingClass != null ? variableBindingClass : (variableBindingClass = loadClass("com.meldevo.m11.arch.VariableBinding")))) {
        writeVariableBindingTag(output, indentLevel, (VariableBinding) object);
      } else if (object.getClass() == (vectorClass != null ? vectorClass : (vectorClass = loadClass("java.util.Vector")))) {
        writeVectorTag(output, indentLevel, (java.util.Vector) object);
      } else if (object.getClass() == (hashtableClass != null ? hashtableClass : (hashtableClass = loadClass("java.util.Hashtable")))) {
        writeHashtableTag(output, indentLevel, (java.util.Hashtable) object);
      } else if (object.getClass() == (hashMapClass != null ? hashMapClass : (hashMapClass = loadClass("java.util.HashMap")))) {
        writeHashMapTag(output, indentLevel, (java.util.HashMap) object);
      } else if (canReflect(object)) {
        writeReflectedObjectTag(output, indentLevel, object);
      } else if (canSerialize(object)) {
        writeSerializedObjectTag(output, indentLevel, object);
      } else {
        throw new NotSerializableException();
      }

    }
  }

  static void writeObjectIdTag(PrintWriter output, String indentLevel, ObjectId objectIdValue) {
    writeObjectIdTag(output, indentLevel, null, objectIdValue);
  }

  /**
   * The Value text is whatever ObjectId.toString returns; objectIdValue must be non-null.
   */
  static void writeObjectIdTag(PrintWriter output, String indentLevel, String name, ObjectId objectIdValue) {
    output.println(indentLevel + "<ObjectId>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    output.println(indentLevel + kIndentLevel + "<Value>" + objectIdValue.toString() + "</Value>");
    output.println(indentLevel + "</ObjectId>");
  }

  /**
   * Group tags are printed without indentation, around the entries of one group.
   */
  static void writeOpenGroupTag(PrintWriter output, String group) {
    output.println("<" + encode(group) + ">");
  }

  /**
   * A primitive Class prints as its bare name, so an int field holding 5 gives <primitive_int>,
   * then <Value>5</Value>, then </primitive_int>.
   */
  static void writePrimitiveField(PrintWriter output, String indentLevel, Object o, Field field) throws IllegalAccessException {
    output.println(indentLevel + "<primitive_" + field.getType() + ">");
    output.println(indentLevel + kIndentLevel + "<Value>" + encode(field.get(o).toString()) + "</Value>");
    output.println(indentLevel + "</primitive_" + field.getType() + ">");
  }


  static void writeReflectedObjectTag(PrintWriter output, String indentLevel, Object object) {
    writeReflectedObjectTag(output, indentLevel, null, object);
  }

  /**
   * Writes the class name, then the superclass chain stopping before Object, then every field
   * declared on the runtime class, static ones included. For C extends B extends A, the Superclass
   * element for B holds the one for A, A's fields sit inside A's element, B's fields inside B's,
   * and C's fields follow under Fields.
   */
  static void writeReflectedObjectTag(PrintWriter output, String indentLevel, String name, Object object) {
    output.println(indentLevel + "<ReflectedObject>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    output.println(indentLevel + kIndentLevel + "<ClassName>" + encode(object.getClass().getName()) + "</ClassName>");

    // we want to remember all there is to remember about this object
    // don't forget our super classes exist....

    if (object.getClass().getSuperclass() != null && object.getClass().getSuperclass() != (objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")))) {
      writeSuperclass(output, indentLevel + kIndentLevel, object, object.getClass().getSuperclass());
    }

    output.println(indentLevel + kIndentLevel + "<Fields>");

    Field[] fields = object.getClass().getDeclaredFields();
    for (int i = 0; i < fields.length; ++i) {
      // The override flag is set only while the field is read, then cleared, so private fields can
      // be written.
      if (fields[i].isAccessible()) {
        writeField(output, indentLevel + kIndentLevel + kIndentLevel, object, fields[i]);
      } else {
        fields[i].setAccessible(true);
        writeField(output, indentLevel + kIndentLevel + kIndentLevel, object, fields[i]);
        fields[i].setAccessible(false);
      }
    }

    output.println(indentLevel + kIndentLevel + "</Fields>");
    output.println(indentLevel + "</ReflectedObject>");
  }


  static void writeSerializedObjectTag(PrintWriter output, String indentLevel, Object object) throws IOException {
    writeSerializedObjectTag(output, indentLevel, null, object);
  }

  /**
   * Serializes the whole object graph with ObjectOutputStream into memory, Base64-encodes the
   * bytes and puts the text between single spaces inside Value. A non-serializable object anywhere
   * in the graph makes writeObject throw NotSerializableException.
   */
  static void writeSerializedObjectTag(PrintWriter output, String indentLevel, String name, Object object) throws IOException {
    output.println(indentLevel + "<SerializedObject>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream objectOutput = new ObjectOutputStream(baos);
    objectOutput.writeObject(object);

    char[] encoded = Base64.encode(baos.toByteArray());
    String bytes = new String(encoded);

    output.println(indentLevel + kIndentLevel + "<Value> " + bytes + " </Value>");
    output.println(indentLevel + "</SerializedObject>");
  }

  static void writeStringTag(PrintWriter output, String indentLevel, String stringValue) {
    writeStringTag(output, indentLevel, null, stringValue);
  }

  static void writeStringTag(PrintWriter output, String indentLevel, String name, String stringValue) {
    output.println(indentLevel + "<String>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    output.println(indentLevel + kIndentLevel + "<Value>" + encode(stringValue) + "</Value>");
    output.println(indentLevel + "</String>");
  }

  /**
   * Receives the object itself and one class from its chain, and recurses upward before writing
   * fields, so the most distant ancestor's element is nested innermost.
   */
  static void writeSuperclass(PrintWriter output, String indentLevel, Object o, Class superclass) {
    output.println(indentLevel + "<Superclass>");
    output.println(indentLevel + kIndentLevel + "<ClassName>" + encode(superclass.getName()) + "</ClassName>");

    // we want to remember all there is to remember about this object
    // don't forget our super classes exist....

    if (superclass.getSuperclass() != null && superclass.getSuperclass() != (objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")))) {
      writeSuperclass(output, indentLevel + kIndentLevel, o, superclass.getSuperclass());
    }

    output.println(indentLevel + kIndentLevel + "<Fields>");

    // The fields are taken from superclass, not from the object's runtime class.
    Field[] fields = superclass.getDeclaredFields();
    // The same temporary accessibility toggle as in writeReflectedObjectTag, so private superclass
    // fields can be read.
    for (int i = 0; i < fields.length; ++i) {
      if (fields[i].isAccessible()) {
        writeField(output, indentLevel + kIndentLevel + kIndentLevel, o, fields[i]);
      } else {
        fields[i].setAccessible(true);
        writeField(output, indentLevel + kIndentLevel + kIndentLevel, o, fields[i]);
        fields[i].setAccessible(false);
      }
    }

    output.println(indentLevel + kIndentLevel + "</Fields>");
    output.println(indentLevel + "</Superclass>");
  }

  static void writeVariableBindingTag(PrintWriter output, String indentLevel, VariableBinding variableBindingValue) throws IOException {
    writeVariableBindingTag(output, indentLevel, null, variableBindingValue);
  }

  /**
   * Writes the bound ObjectId as an unnamed ObjectId tag, then the bound value inside Value in any
   * form writeObject supports, null included.
   */
  static void writeVariableBindingTag(PrintWriter output, String indentLevel, String name, VariableBinding variableBindingValue) throws IOException {
    output.println(indentLevel + "<VariableBinding>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    writeObjectIdTag(output, indentLevel + kIndentLevel, variableBindingValue.getObjectId());
    output.println(indentLevel + kIndentLevel + "<Value>");
    writeObject(output, indentLevel + kIndentLevel + kIndentLevel, variableBindingValue.getValue());
    output.println(indentLevel + kIndentLevel + "</Value>");
    output.println(indentLevel + "</VariableBinding>");
  }

  /**
   * Elements are written unnamed in the Vector's index order, each through writeObject, so a
   * Vector of Vectors nests one level per element.
   */
  static void writeVectorTag(PrintWriter output, String indentLevel, String name, Vector vector) throws IOException {

    output.println(indentLevel + "<Vector>");
    if (name != null) {
      output.println(indentLevel + kIndentLevel + "<Name>" + encode(name) + "</Name>");
    }
    output.println(indentLevel + kIndentLevel + "<Value>");

    for (Iterator i = vector.iterator(); i.hasNext(); ) {
      writeObject(output, indentLevel + kIndentLevel + kIndentLevel, i.next());
    }

    output.println(indentLevel + kIndentLevel + "</Value>");
    output.println(indentLevel + "</Vector>");
  }

  /**
   * Write tags for a Vector instance
   */
  static void writeVectorTag(PrintWriter output, String indentLevel, Vector vector) throws IOException {
    writeVectorTag(output, indentLevel, null, vector);
  }

  /**
   * Initialize the file with the XML preamble.
   */
  static void writeXMLTag(PrintWriter output) {
    output.println("<?xml version='1.0'?>");
    // The root element, closed by writeEndTag; writeConfig puts the group elements between the
    // two.
    output.println("<M11Cfg>");
  }

  /**
   * Key for our simple-minded obfuscation cipher.
   */

  static final int kCipher = 0x23;

}
