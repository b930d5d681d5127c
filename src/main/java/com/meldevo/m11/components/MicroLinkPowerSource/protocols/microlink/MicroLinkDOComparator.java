package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink;

import com.meldevo.m11.arch.ObjectId;

import java.util.Comparator;

public class MicroLinkDOComparator implements Comparator
{
    private ObjectId[] theDependentList;
    
    public MicroLinkDOComparator (ObjectId[] theDependentListToSortOn)
    {
        theDependentList = theDependentListToSortOn;
    }

    @Override
    public int compare(Object theFirstObject, Object theSecondObject)
    {
        int theResult = 0;
        
        ObjectId theFirstOID = ((IDataObject) theFirstObject).getObjectId();
        ObjectId theSecondOID = ((IDataObject) theSecondObject).getObjectId();
        
        for (int i = 0; i < theDependentList.length; i++)
        {
            if (theFirstOID.toString ().equals (theDependentList[i].toString ()))
            {
                // theFirstOID is the one that depends on the other.  "Greater" than == "dependent on"
                theResult = 1;
                break;
            }
            else if (theSecondOID.toString ().equals (theDependentList[i].toString ()))
            {
                // theSecondOID is the one that depends on the other.  "Lesser" than == "not dependent on"
                theResult = -1;
                break;
            }
        }
        
        return theResult;
    }
}
