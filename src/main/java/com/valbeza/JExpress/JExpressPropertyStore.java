package com.valbeza.JExpress;

import com.valbeza.util.PropertyStore;

/**
 * The settings a package's install leaves for its next install (its folder and version), kept in
 * the machine's property store under the package's name.
 */
public class JExpressPropertyStore extends PropertyStore
{
    private String name;

    public JExpressPropertyStore(String name)
    {
        // The same name is used to load here and to store later.
        this.name = name;
        load(name);
    }

    public boolean store()
    {
        return store(name);
    }
}
