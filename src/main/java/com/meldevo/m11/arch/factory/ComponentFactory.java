/*
 * Builds components from a list of class names and caches them by name. createAll reads the whole
 * list file, which defaults to "comps.m11", splits it into whitespace-separated names, and loads
 * each one through load. load returns the cached instance when the name is already known;
 * otherwise it asks ComponentLoader for a new instance and caches it. release removes a name from
 * the cache. setComponentFile must be called before createAll to read a different file.
 */
package com.meldevo.m11.arch.factory;

import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class ComponentFactory {

    private ComponentLoader     theLoader;
    private Hashtable           theLoadedComponents;
    /**
     * A relative name such as the default is resolved against the process working directory.
     */
    private String              theComponentsFile;
 
    public ComponentFactory() {

        theLoader = new ComponentLoader();
        theLoadedComponents = new Hashtable();
        theComponentsFile = new String("comps.m11");
    }

    /**
     * Reads whitespace-separated class names from the component file
     * and loads each of them.
     */
    public Vector createAll() {

        Vector createdComponents = new Vector();
        List components = new Vector();

        InputStreamReader ir = null;
        try {
            // FileReader decodes using the platform default charset.
            ir = new FileReader(new File(theComponentsFile));
            StringBuffer sbuf = new StringBuffer();

            int temp;
            // The whole file is read one character at a time into memory before any name is
            // parsed.
            while((temp = ir.read()) != -1)
                sbuf.append((char)temp);

            // The default delimiters are space, tab, newline, carriage return and form feed, so
            // "a.B\n  c.D" yields two names.
            StringTokenizer tokens = new StringTokenizer(sbuf.toString());
            while (tokens.hasMoreTokens()) {
                components.add(tokens.nextToken());
            }
            ir.close();
        }
        catch (FileNotFoundException fnfe) {
            // Errors are only printed. Because tokenizing happens after a full read, a missing or
            // unreadable file leaves the list empty, and an empty Vector is returned.
            System.out.println("Component-list file not found: " +
                theComponentsFile);
        }
        catch (IOException ioe) {
            System.out.println("Error reading file: " + theComponentsFile);
        }
        finally {
            try {
                if (ir != null) {
                    ir.close();
                }
            }
            catch(IOException ioe) {}
        }

        if(components == null) {
            return createdComponents;
        }

        // Names are taken from the front, in file order. Names that fail to load are skipped. A
        // name listed twice resolves to the same cached instance, which then appears twice in the
        // result.
        while(components.size() != 0) {
            String compName = (String)components.remove(0);

            IM11Component aComponent = load(compName);

            if(aComponent != null) {
                createdComponents.addElement(aComponent);
                if(M11Debug.Development) {
                    M11Debug.log(M11Debug.kSeverityDevelopment, 
                                 new StringBuffer("Loaded Component: " +
                                 compName).toString());
                }
            }
        }
        return createdComponents;
    }

    public IM11Component load(String compName) {

        IM11Component loadedComponent;

        // A cached name returns the same instance on every call until release removes it.
        if(theLoadedComponents.containsKey(compName)) {
            loadedComponent =
                (((ComponentDescriptor)
                 theLoadedComponents.get(compName)).Component);
        }else {
            IM11Component newComp = theLoader.load(compName);
            // Failed loads are not cached, so the next call for that name tries the loader again.
            if(newComp != null) {
                ComponentDescriptor descriptor =
                    new ComponentDescriptor();
                descriptor.Name = new String(compName);
                descriptor.Component = newComp;
                theLoadedComponents.put(compName, descriptor);
            }
            loadedComponent = newComp;
        }
        return loadedComponent;
    }

    /**
     * Returns false for a name that is not cached. The descriptor's fields are nulled, but callers
     * that still hold the component keep a working reference.
     */
    public boolean release(String theLoadedTokenName) {

        boolean wasReleased = false;

        if(theLoadedComponents.containsKey(theLoadedTokenName)) {
            ComponentDescriptor descriptor = (ComponentDescriptor)
                (theLoadedComponents.get(theLoadedTokenName));

            theLoadedComponents.remove(theLoadedTokenName);
            descriptor.Name = null;
            descriptor.Component = null;
            wasReleased = true;
        }
        return wasReleased;
    }

    public void setComponentFile( String aFileName) {
        
        // The String constructor throws NullPointerException when aFileName is null.
        theComponentsFile = new String(aFileName);
    }
}
