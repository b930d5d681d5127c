/*
 * Creates a component from a fully qualified class name by reflection, using the class's
 * no-argument constructor. It returns null for a null name, a missing class, a failed
 * construction, or an object that does not implement IM11Component; the first three cases also
 * print a message.
 */
package com.meldevo.m11.arch.factory;

import com.meldevo.m11.arch.m11component.IM11Component;

public class ComponentLoader {

    public ComponentLoader() {
    }

    public IM11Component load(String fullyQualifiedName) {

        IM11Component loadedComponent = null;

        try {
            if (fullyQualifiedName != null) {
                Class myclass = null;
                Object comp = null;
                myclass = Class.forName(fullyQualifiedName);
                // newInstance needs an accessible no-argument constructor; failures here and
                // exceptions thrown by the constructor are caught by the generic handler below.
                comp = myclass.newInstance();
                // An instance of any other type is discarded and null is returned, with no
                // message.
                if (comp instanceof IM11Component) {
                    loadedComponent = (IM11Component) comp;
                }
            }
        }
        catch (ClassNotFoundException cne) {
            System.out.println("Class not found: " + fullyQualifiedName);
        }
        catch (Exception extra) {
            System.out.print("Load Error:");
            extra.printStackTrace();
        }
        return loadedComponent;
    }
}
