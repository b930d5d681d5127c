/*
 * Writes Java-serialized objects while swapping the serialVersionUID stored for chosen classes.
 * writeClassDescriptor notes the class's real UID and its replacement from the map, and the next
 * writeLong call carrying that real UID writes the replacement instead, once. main round-trips a
 * list through this stream and ObjectInputStreamUIDReplace using the same replacement value.
 */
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

public class ObjectOutputStreamUIDReplace extends ObjectOutputStream
{
    /**
     * Maps a class name to the UID written in place of that class's own UID.
     */
    protected final Map<String, Long> replace = Collections.synchronizedMap(new LinkedHashMap<String, Long>());
    /**
     * Pending pair, set per matching descriptor and cleared after one matching write.
     */
    private Long nextUIDExpected = null;
    private Long nextUIDReplacement = null;

    public void addSerialVersionUIDReplacement(Class clazz, long expected)
    {
        replace.put(clazz.getName(), expected);
    }

    public ObjectOutputStreamUIDReplace(OutputStream out) throws IOException
    {
        super(out);
    }

    protected void writeClassDescriptor(ObjectStreamClass desc)
            throws IOException
    {
        if (replace.containsKey(desc.getName()))
        {
            nextUIDExpected = desc.getSerialVersionUID();
            nextUIDReplacement = replace.get(desc.getName());
        }
        super.writeClassDescriptor(desc);
    }

    @Override
    public void writeLong(long val) throws IOException
    {
        // Any other long value passes through unchanged, and the pending pair stays set until a
        // matching value arrives.
        if ((nextUIDExpected != null) &&(nextUIDExpected == val))
        {
            super.writeLong(nextUIDReplacement);
            nextUIDExpected = null;
            nextUIDReplacement=null;
        }
        else
        {
            super.writeLong(val);
        }
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStreamUIDReplace out = new ObjectOutputStreamUIDReplace(buffer);
        out.addSerialVersionUIDReplacement(ArrayList.class, 123456789L);
        out.writeObject(new ArrayList<String>());
        out.close();
        ObjectInputStreamUIDReplace in = new ObjectInputStreamUIDReplace(new ByteArrayInputStream(buffer.toByteArray()));
        // The reader must register the same value, so that it matches the stream and is mapped
        // back to the local class's UID.
        in.addSerialVersionUIDReplacement(ArrayList.class, 123456789L);
        ArrayList l = (ArrayList) in.readObject();
        System.out.println("found object: " + l.getClass());
    }
}
