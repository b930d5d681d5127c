package com.meldevo.m11.components.MicroLinkPowerSource.Device;

import java.util.ArrayList;

/*****************************************************************************
 * This class is responsible for containing an FQUN mapping that is associated
 * with an OID.
 *
 *****************************************************************************/
public class FQUNMapping
{
    //List of FQUNs that map to an OID.
    private ArrayList<String> fquns = new ArrayList<String>();

    //FQUN mappings need to know if they where checked on the UPS for validity.
    private boolean isOnUPS = false;

    //Default constructor
    public FQUNMapping() {}

    //Sets an initial FQUN in the list.
    public FQUNMapping(String pFqun)
    {
        // The list keeps order and allows duplicates; callers rely on this order when reading or
        // writing.
        fquns.add(pFqun);
    }

    //Returns a list of FQUNs
    public String[] getFquns()
    {
        // Returns a new array each time, so changes to it never reach this mapping.
        return(fquns.toArray(new String[fquns.size()]));
    }


    /*******************************
     * Adds an fqun to the FQUNList.
     *
     * Can be strung togeather:
     *     ex) FQUNMapping x = new FQUNMapping().addFqun("2:4.A").addFqun("1:4.B").
     * This is a good way to use a one-to-many FQUN-OID relationship-
     *******************************/
    public FQUNMapping addFqun(String pFqun)
    {
        fquns.add(pFqun);
        return(this);
    }

    //Removes an fqun from the FQUNList.
    public FQUNMapping removeFqun(String pFqun)
    {
        // Removes only the first matching entry; duplicates beyond it stay.
        fquns.remove(pFqun);
        return(this);
    }

    //Returns true if the OID-FQUN mapping is checked to be on UPS.
    public boolean isCheckedOnUPS()
    {
        return(isOnUPS);
    }

    //Sets the OnUPS variable to a value.
    public FQUNMapping setCheckedOnUPS(boolean pOnUPS)
    {
        // Only oidToFqun sets this, once the FQUNs have been checked against the UPS.
        isOnUPS = pOnUPS;
        return(this);
    }

    @Override
    public String toString()
    {
        return "FQUNS: " + fquns + ", isOnUPS: " + isOnUPS;
    }

}
