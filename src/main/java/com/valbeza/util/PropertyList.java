/*
 * Extends Properties with typed getters and setters, file loading and saving, and nested property
 * lists encoded as strings through StringArrayString. It also binds properties to GUI components
 * held in fields: setProperties(Container, FieldAccess) reads each component field's value into a
 * property named after the field, and setContainer pushes stored values back into the same-named
 * fields by running run() on the Swing event thread. Field lookup in both directions goes through
 * a FieldAccess, and values travel as strings, with booleans as "true"/"false" and list contents
 * encoded by StringArrayString. Failures are caught, logged to a shared lazily created log, and
 * kept in lastError instead of being thrown.
 */
package com.valbeza.util;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.lang.FieldAccess;
import com.valbeza.ui.UiLayoutUtilities;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A property list stores a list of names and values.  Loading
 * a property list first removes all existing properties, then reads
 * the new ones.
 * This class can be used to load properties and set the values in
 * GUI components.
 */
public class PropertyList extends Properties implements Runnable
{
    /**
     * Used as the default for text components, so a name with no stored value sets the component
     * to an empty string.
     */
    private static final String Blank = "";

    private static final boolean debugging = false;

    /**
     * Shared by every instance and created on first use by startLog, so a list that never logs
     * opens no log.
     */
    private static Log propLog;

    private String title = "Property List";
    /**
     * Holds the most recent exception caught by any load, save or binding method; it stays until
     * clearLastError or until a later failure replaces it.
     */
    private Exception lastError;

    /**
     * Carries run()'s result back to setContainer, because Runnable.run can neither take arguments
     * nor return a value.
     */
    private boolean setContainerOk;

    /**
     * Set by setContainer just before run() executes; run() dereferences it, so calling run()
     * before any setContainer call fails into the catch and records the error.
     */
    private FieldAccess setContainerFieldAccess;


    /**
     * Keys of the defaults table are returned by propertyNames, so toString, propertyNamesList,
     * addProperties and run all include defaulted values.
     */
    public PropertyList(Properties defaults)
    {
        super(defaults);
    }

    public PropertyList()
    {
    }

    private static void log(String msg)
    {
        startLog();
        propLog.write(msg);
    }

    private static void log(Exception e)
    {
        startLog();
        propLog.write(e);
    }

    /**
     * Lazily creates the shared log the first time either log method is called.
     */
    private static void startLog()
    {
        if (propLog == null)
            propLog = new Log("properties");
    }

    /**
     * Small manual check that a set value can be read back.
     */
    public static void main(String[] args)
    {
        PropertyList p = new PropertyList();
        p.setProperty("test", "test value");
        System.out.println(p.getProperty("test"));
    }

    /**
     * Populates the property list with the contents
     * of a file.
     */
    public synchronized boolean load(String filename)
    {
        return load(new File(filename));
    }

    public synchronized boolean load(File file)
    {
        // The stream is wrapped in a LineEndingInputFilter named after the file and parsed by
        // load(InputStream); the stream is closed afterward whether or not parsing succeeded. A
        // file that cannot be opened returns false and sets lastError.
        boolean loaded = false;

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            load(new LineEndingInputFilter(file.getName(), in));
            loaded = true;
            log("loaded properties from " + file.getPath());
        } catch (Exception e) {
            log(e);
            lastError = e;
            loaded = false;
            log("unable to load properties from " + file.getPath());
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                // ignore
            }
        }

        return loaded;
    }

    public synchronized void load(InputStream in) throws IOException
    {
        // Every existing key is removed first, so the loaded file replaces the list's contents
        // instead of merging into them. Parse errors are logged and stored in lastError but not
        // rethrown, so callers see them only through getLastError.
        try {
            log("removing old properties");
            Enumeration en = propertyNames();
            while (en.hasMoreElements()) {
                remove((String)en.nextElement());
            }



            log("loading new properties");
            super.load(in);
            log("properties loaded");
        } catch (Exception e) {
            lastError = e;
            log(e);
        }

    }

    public synchronized boolean save(String file)
    {
        return save(new File(file));
    }

    public synchronized boolean save(File file)
    {
        // Writes the list with the title field as the header comment; returns false and sets
        // lastError on any failure.
        boolean saved;
        try {
            log("Saving properties to " + file.getPath());


            FileOutputStream out = new FileOutputStream(file);
            save(out, title);
            out.close();
            saved = true;
        } catch (Exception e) {
            log(e);
            lastError = e;
            saved = false;
        }
        return saved;
    }

    public synchronized void save(OutputStream out, String aTitle)
    {
        // Errors are caught and kept in lastError, so this overload never reports failure to its
        // caller directly.
        try {
            log("saving properties");


            // Only a version string starting with "1.1" uses the older save call; for example
            // "1.1.8" uses save, while "1.8.0_202" and "11.0.2" use store.
            String javaVer = System.getProperty("java.version");
            if (javaVer != null && javaVer.startsWith("1.1"))
                super.save(out, aTitle);
            else
                super.store(out, aTitle);
            log("saved properties");
        } catch (Exception e) {
            log(e);
            lastError = e;
        }


    }

    public synchronized void setTitle(String newTitle)
    {
        title = newTitle;
    }

    public Object setProperty(String key, String value)
    {
        // Every typed and component setter ends here, so each stored value is written to the log
        // with its key.
        log(" set: " + key + " = " + value);
        return put(key, value);
    }

    /**
     * Stores the given properties, encoded as a string, under the key.
     */
    public Object setProperty(String key, Properties value)
    {
        // Wrapping value as the defaults of a new list lets toString, which enumerates defaults
        // too, encode all of value's keys as name=value items.
        log(" set: " + key + " to a new properties");
        return put(key, new PropertyList(value).toString());
    }

    /**
     * Finds the value of the given component and stores it
     * in the property list.
     */
    public Object setProperty(String name, Component c)
    {
        // When the component type isn't handled, or a combo box selection isn't a String,
        // getValueAsString yields null; the property is then left unchanged and null is returned.
        log("setProperty for ");
        Object old = null;
        String value = getValueAsString(c);
        log(" named: " + name);
        log(" value: " + value);
        if (value != null)
            old = setProperty(name, value);
        return old;
    }

    public Object setProperty(String key, int value)
    {
        return setProperty(key, new Integer(value).toString());
    }

    public Object setProperty(String key, long value)
    {
        return setProperty(key, new Long(value).toString());
    }

    public void setBooleanProperty(String key, boolean value)
    {
        setProperty(key, getBooleanString(value));
    }

    public void setIntProperty(String key, int value)
    {
        setProperty(key, new Integer(value).toString());
    }

    public void setLongProperty(String key, long value)
    {
        setProperty(key, new Long(value).toString());
    }

    public int getIntProperty(String key)
    {
        // Returns 0 when the key is missing, because of the "0" default, and -1 when the stored
        // text isn't an integer; for example "42" gives 42 and "abc" gives -1, which cannot be
        // told apart from a stored "-1".
        int i = -1;
        try {
            i = new Integer(getProperty(key, "0")).intValue();
        } catch (Exception e) {
            // ignore
        }
        return i;
    }

    public long getLongProperty(String key)
    {
        // Same rule as getIntProperty: 0 for a missing key and -1 for unparsable text.
        long i = -1;
        try {
            i = new Long(getProperty(key, "0")).longValue();
        } catch (Exception e) {
            // ignore
        }
        return i;
    }

    public boolean getBooleanProperty(String key)
    {
        return getBooleanProperty(key, false);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
        // The default is turned into "true" or "false" so that a missing key yields defaultValue;
        // any stored text other than a case-insensitive "true" yields false.
        return getBoolean(getProperty(key, getBooleanString(defaultValue)));
    }

    public PropertyList getPropertyListProperty(String key)
    {
        // A fresh empty list is made on each call, so a missing key never returns a shared object.
        return getPropertyListProperty(key, new PropertyList());
    }

    public PropertyList getPropertyListProperty(String key,
                                                PropertyList defaultPL)
    {
        // A missing key returns defaultPL itself, not a copy; a present value is decoded into a
        // new list by fromString, whose success result is ignored here.
        PropertyList pl;
        String value = getProperty(key);
        if (value == null) {
            pl = defaultPL;
        } else {
            pl = new PropertyList();
            pl.fromString(value);
        }

        return pl;
    }

    public void setPropertyListProperty(String key, PropertyList pl)
    {
        setProperty(key, pl.toString());
    }

    public Object removeProperty(String key)
    {
        return remove(key);
    }

    public void clear()
    {
        // Removes keys one at a time through removeProperty; keys that exist only in the defaults
        // table stay readable through getProperty.
        Enumeration en = propertyNames();
        while (en.hasMoreElements())
            removeProperty((String)en.nextElement());
    }

    public void setPropertyList(PropertyList pl)
    {
        setProperties(pl);
    }

    public void setProperties(Properties properties)
    {
        // Replaces the contents: clears first, then copies every name the source reports,
        // including the source's own defaults.
        clear();
        addProperties(properties);
    }

    public boolean setProperties(Container container, FieldAccess fieldAccess)
    {
        // The container is used only to log its class name; the fields come from fieldAccess. The
        // list is cleared first, so only fields holding components of a handled type end up as
        // properties, each under its field name. Any exception stops the scan, returns false and
        // sets lastError.
        boolean ok;
        clear();
        try {
            Class objClass = container.getClass();
            log("class name is " + objClass.getName());
            Field fields[] = fieldAccess.getDeclaredFields();
            int numFields = fields.length;
            log("# of fields is " + numFields);
            for (int i = 0; i < numFields; i++) {
                Field f = fields[i];
                Object object = fieldAccess.getFieldObject(f);
                if (object instanceof Component) {
                    Component c = (Component)object;
                    log("  field " + f.getName());
                    setProperty(f.getName(), c);
                    Thread.yield();
                }
            }
            ok = true;
        } catch (Exception e) {
            log(e);
            lastError = e;
            ok = false;
        }
        return ok;
    }

    public boolean setContainer(FieldAccess fieldAccess)
    {
        // run() touches Swing components, so it must run on the event dispatch thread: directly
        // when already there, otherwise through invokeAndWait, which blocks until run() finishes
        // so setContainerOk is set before it is read.
        setContainerFieldAccess = fieldAccess;
        if (SwingUtilities.isEventDispatchThread()) {
            run();
        } else {
            try {
                SwingUtilities.invokeAndWait(this);
            } catch (Exception e) {
                log(e);
            }
        }
        return setContainerOk;
    }

    public void addPropertyList(PropertyList pl)
    {
        addProperties(pl);
    }

    public void addProperties(Properties properties)
    {
        Enumeration e = properties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            setProperty(key, properties.getProperty(key));
            Thread.yield();
        }
    }

    public Properties getPropertyList()
    {
        return this;
    }

    public Properties getProperties()
    {
        return this;
    }

    public void run()
    {
        // For each property name, finds the field of the same name through setContainerFieldAccess
        // and writes the value into it according to the component type; fields of other types are
        // left alone. A name with no matching field is logged and skipped, while any other
        // exception ends the loop and makes setContainer return false.
        boolean ok;
        try {

            Properties props = getProperties();
            for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
                String name = (String)en.nextElement();
                log("getting value for " + name);
                try {
                    Field field = setContainerFieldAccess.getDeclaredField(name);
                    Object value = setContainerFieldAccess.getFieldObject(field);
                    if (value instanceof TextField) {
                        ((TextField)value).setText(getProperty(name, Blank));
                    } else if (value instanceof JTextField) {
                        JTextField textField = (JTextField)value;
                        UiLayoutUtilities.update(textField, getProperty(name, Blank));
                    } else if (value instanceof TextArea) {
                        ((TextArea)value).setText(getProperty(name, Blank));
                    } else if (value instanceof JTextArea) {
                        JTextArea textArea = (JTextArea)value;
                        UiLayoutUtilities.update(textArea, getProperty(name, Blank));
                    } else if (value instanceof Checkbox) {
                        ((Checkbox)value).setState(getBooleanProperty(name));
                    } else if (value instanceof JCheckBox) {
                        JCheckBox checkBox = (JCheckBox)value;
                        UiLayoutUtilities.update(checkBox, getBooleanProperty(name));
                    } else if (value instanceof java.awt.List) {
                        // Lists use the same StringArrayString encoding that getValueAsString
                        // produces, so reading and then restoring a list gives back its items.
                        StringArrayString items = new StringArrayString();
                        items.fromString(getProperty(name, Blank));
                        items.showList((java.awt.List)value);
                    } else if (value instanceof JList) {
                        StringArrayString items = new StringArrayString();
                        items.fromString(getProperty(name, Blank));
                        items.showList((JList)value);
                    } else if (value instanceof JRadioButton) {
                        JRadioButton radioButton = (JRadioButton)value;
                        UiLayoutUtilities.update(radioButton, getBooleanProperty(name));
                    } else if (value instanceof JComboBox) {
                        JComboBox comboBox = (JComboBox)value;
                        // Only String selections are read back by getValueAsString, so this
                        // matches items by their string value.
                        comboBox.setSelectedItem(getProperty(name, Blank));
                    }
                } catch (NoSuchFieldException nsfe) {
                    log("No such field found for " + name);
                    log(nsfe);
                }
                Thread.yield();
            }
            ok = true;
        } catch (Exception e) {
            log(e);
            lastError = e;
            ok = false;
        }
        setContainerOk = ok;
    }

    public String toString()
    {
        // Each entry, including defaulted ones, becomes one "name=value" item, and the whole set
        // is encoded as a single StringArrayString; the item order follows propertyNames, which is
        // not sorted.
        StringArrayString pairs = new StringArrayString();
        Enumeration enumeration = propertyNames();
        while (enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            String value = getProperty(key);
            pairs.addItem(key + "=" + value);
        }

        return pairs.toString();
    }

    /**
     * Clears the property list and loads it with the
     * name/value pairs encoded in the given string.
     *
     * @param str the List encoded in a String
     * @return true if the string was loaded successfully
     * false for an invalid format.
     */
    public boolean fromString(String str)
    {
        // Each item is split at its first '=', so values may contain '='; for example "a=b=c"
        // stores key "a" with value "b=c". An item with no '=' or with '=' first, such as "=x",
        // stops the loop and returns false, keeping the pairs already loaded.
        boolean loadOk = true;
        StringArrayString pairs = new StringArrayString();
        clear();

        pairs.fromString(str);
        int i = 0;
        while (i < pairs.getCount() && loadOk) {
            String pair = pairs.getItem(i);
            int end = pair.indexOf("=");
            if (end > 0) {
                setProperty(pair.substring(0, end), pair.substring(end+1, pair.length()));
                Thread.yield();
            } else {
                loadOk = false;
            }
            i++;
        }

        return loadOk;
    }

    public Exception getLastError()
    {
        return lastError;
    }

    public void clearLastError()
    {
        lastError = null;
    }

    private String getValueAsString(Component c)
    {
        // Maps each handled component type to the string that run() can later write back: text as
        // is, check states as "true"/"false", lists as a StringArrayString encoding, and combo
        // boxes as their selected String. Any other type yields null.
        String value = null;
        if (c instanceof TextField) {
            TextField tf = (TextField)c;
            value = tf.getText();
        } else if (c instanceof JTextField) {
            JTextField tf = (JTextField)c;
            value = tf.getText();
            log(" a JTextField");
        } else if (c instanceof TextArea) {
            TextArea ta = (TextArea)c;
            value = ta.getText();
        } else if (c instanceof JTextArea) {
            JTextArea ta = (JTextArea)c;
            value = ta.getText();
            log(" a JTextArea");
        } else if (c instanceof Checkbox) {
            Checkbox cb = (Checkbox)c;
            value = getBooleanString(cb.getState());
        } else if (c instanceof JCheckBox) {
            JCheckBox cb = (JCheckBox)c;
            value = getBooleanString(cb.isSelected());
        } else if (c instanceof java.awt.List) {
            java.awt.List li = (java.awt.List)c;
            StringArrayString items = new StringArrayString();
            items.setItems(li);
            value = items.toString();
        } else if (c instanceof JList) {
            JList li = (JList)c;
            StringArrayString items = new StringArrayString();
            items.setItems(li);
            value = items.toString();
        } else if (c instanceof JRadioButton) {
            JRadioButton rb = (JRadioButton)c;
            value = getBooleanString(rb.isSelected());
        } else if (c instanceof JComboBox) {
            JComboBox cb = (JComboBox)c;
            Object item = cb.getSelectedItem();
            if (item != null && item instanceof String)
                value = (String)item;
        }


        return value;
    }

    private boolean getBoolean(String value)
    {
        // Boolean.valueOf gives true only for a case-insensitive "true", and false for null or any
        // other text.
        boolean boolValue = false;
        try {
            boolValue =  Boolean.valueOf(value).booleanValue();
        } catch (Exception e) {
            if (value.equalsIgnoreCase("true"))
                boolValue = true;
        }
        return boolValue;
    }

    private String getBooleanString(boolean value)
    {
        // Yields "true" or "false", the same text that getBoolean accepts.
        String strValue = "false";
        try {
            strValue =  Boolean.valueOf(value).toString();
        } catch (Exception e) {
            if (value)
                strValue = "true";
        }
        return strValue;
    }

    public Vector propertyNamesList()
    {
        // Names are copied into a new Vector, defaults included, so callers can change the result
        // without affecting the list.
        Vector namesList = new Vector();
        for (Enumeration names = propertyNames(); names.hasMoreElements(); ) {
            Object nameObj = names.nextElement();
            namesList.add(nameObj.toString());
        }
        return (Vector)namesList.clone();
    }
}
