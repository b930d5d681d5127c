package com.meldevo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** ObjectInputStream that replaces SerialVersionUIDs on the fly.<br>
 * 
 * Sometimes when attempting to de-serialize objects that were serialized on
 * different systems, object versions may differ, leading to errors like below.
 * This class does replace the SerialVersionUID on the fly.
 * <p>
 * {@code java.io.InvalidClassException: com.myPackage.MyClass; local class
 *         incompatible: stream classdesc serialVersionUID = 123456789, local
 *         class serialVersionUID = 987654321 }
 * </p>
 */
public class ObjectInputStreamUIDReplace extends ObjectInputStream
{
    /**
     * map from class name to SerialVersionUID to check and we replace with.
     */
    protected final Map<String, Long> replace = Collections.synchronizedMap(new LinkedHashMap<String, Long>());

    /** if we overwrite on next read. */
    private boolean readClassDesc = false;

    /** SerialVersionUID (optional) to check. */
    private Long UIDexpected;

    /** SerialVersionUID (mandatory) to replace with. */
    private Long UIDreplace;

    /**
     * Add a SerialVersionUID to replace.
     * 
     * @param clazz
     *            to process.
     * @param expected
     *            SerialVersionUID to check for replacement (optional/nullable.
     *            if it's null, then no checked is done, but the replacement is
     *            done.
     */
    public void addSerialVersionUIDReplacement(final Class clazz, final Long expected)
    {
        this.replace.put(clazz.getName(), expected);
    }

    /** constructor, delegation. */
    public ObjectInputStreamUIDReplace(final InputStream in)
            throws IOException
    {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor()
            throws IOException, ClassNotFoundException
    {
        // Arms the check so the class name read next through readUTF can be matched against the
        // replacement map.
        this.readClassDesc = true;
        return super.readClassDescriptor();
    }

    @Override
    public String readUTF() throws IOException
    {
        final String utf = super.readUTF();
        // This relies on the class descriptor giving the class name through readUTF, followed by
        // its UID through readLong.
        if (this.readClassDesc && this.replace.containsKey(utf))
        {
            this.readClassDesc = false;
            this.UIDexpected = this.replace.get(utf);
            try
            {
                // The replacement is the local class's own UID, so the stream UID check passes.
                this.UIDreplace = ObjectStreamClass.lookup(Class.forName(utf)).getSerialVersionUID();
            }
            catch (final ClassNotFoundException e)
            {
                // A mapped class that is missing locally cannot supply a UID, so it is reported as
                // an IOException.
                throw new IOException("Class not found", e);
            }
        }
        return utf;
    }

    @Override
    public long readLong() throws IOException
    {
        long UID = super.readLong();
        if (this.UIDreplace != null)
        { // only non-null if replaced

            // The Long is unboxed here, so values are compared, not references.
            if (this.UIDexpected == null || this.UIDexpected == UID)
            {
                UID = this.UIDreplace;
            }
            // Cleared after one use, so later readLong calls return stream values unchanged.
            this.UIDreplace = null;
            this.UIDexpected = null;
        }
        return UID;
    }
}
