package com.meldevo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ObjectOutputStream which allows adding replacement serialVersionUIDs so
 * that objects of modified/recompiled classes can still be deserialized by
 * the older versions of those classes.
 * 
 * For each class, register the serialVersionUID that the older class expects;
 * when the class descriptor is written, its current serialVersionUID is
 * replaced by the registered one.
 * 
 * The current serialVersionUID can be retrieved with serialver or with:
 *      ObjectStreamClass.lookup(YourClass.class).getSerialVersionUID()
 */

public class ObjectOutputStreamUIDReplace extends ObjectOutputStream {

    /** Map of class names to the serialVersionUID to write in place of the
     * class's own serialVersionUID.
     */
    protected final Map<String, Long> replace = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    /* the serialVersionUID expected next in the stream and the value to write instead of it */
    private Long nextUIDExpected = null;
    private Long nextUIDReplacement = null;

    public ObjectOutputStreamUIDReplace(OutputStream out) throws IOException {
        super(out);
    }


    /**
     * Maps a class to the serialVersionUID that will be written for it when serializing.
     */
    public void addSerialVersionUIDReplacement(Class cls, long serialVersionUIDToSet) {
        replace.put(cls.getName(), Long.valueOf(serialVersionUIDToSet));
    }

    @Override
    protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
        // Only the descriptor's name is used to look up the replacement, so a class is matched by
        // its fully qualified name.
        if (replace.containsKey(desc.getName())) {
            // Remembers which long to swap, because the UID is written later through writeLong by
            // the superclass.
            nextUIDExpected = desc.getSerialVersionUID();
            nextUIDReplacement = replace.get(desc.getName());
        }

        super.writeClassDescriptor(desc);
    }

    @Override
    public void writeLong(long val) throws IOException {
        // Replaces the first long equal to the class's real UID after its descriptor; a user value
        // written with the same number before that point would be replaced instead.
        if (nextUIDExpected != null && nextUIDExpected.longValue() == val) {
            super.writeLong(nextUIDReplacement);
            // Cleared after one use so later longs pass through unchanged.
            nextUIDExpected = null;
            nextUIDReplacement = null;
        } else {
            super.writeLong(val);
        }
    }

    /**
     * Writes an empty ArrayList under a substitute UID, then reads it back through the matching
     * input stream.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream oos = new ByteArrayOutputStream();
        ObjectOutputStreamUIDReplace oosr = new ObjectOutputStreamUIDReplace(oos);
        oosr.addSerialVersionUIDReplacement(java.util.ArrayList.class, 123456789L);
        ArrayList emptyList = new ArrayList();
        oosr.writeObject(emptyList);
        oosr.close();
        
        ObjectInputStreamUIDReplace ois = new ObjectInputStreamUIDReplace(new ByteArrayInputStream(oos.toByteArray()));        
        ois.addSerialVersionUIDReplacement(java.util.ArrayList.class, 123456789L);
        
        ArrayList parsedObject = (ArrayList) ois.readObject();
        System.out.println("found object: " + String.valueOf(parsedObject.getClass()));
    }
}
