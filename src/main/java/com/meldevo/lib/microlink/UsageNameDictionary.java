/*
 * Looks up display names for usages, collections and namespaces in a string map. Each lookup turns
 * its input into an upper-cased key of zero-padded IDs plus a type suffix, built by
 * createNamespaceUsageIDPairFromFQUN for usages and collections. Each lookup returns "unknown"
 * when the input is empty or the key is absent.
 */
package com.meldevo.lib.microlink;

import java.util.Hashtable;
import java.util.Map;

public class UsageNameDictionary
{
    private static final String kUnknown = "unknown";
    private static final String kColon = ":";

    private Map<String, String> theUsageNameMap;

     /**
      * Constructor.
      * @param map The properties as a map of property names to property values.
      */
     public UsageNameDictionary (Map<String, String> map)
     {
       // A null map is replaced by an empty table, so every lookup then returns "unknown".
       if (map == null)
       {
         theUsageNameMap = new Hashtable<String, String>();
       }
       else
       {
         theUsageNameMap = map;
       }
     }

     /**
      * The key is the namespace and usage ID with suffix ":U": "2:4.8.5" looks up "02:05:U".
      */
     public String getUsageName (String fullyQualifiedUsageName)
     {
       String result = kUnknown;

       if (fullyQualifiedUsageName != null && fullyQualifiedUsageName.length() != 0)
       {
         String namespaceUsageID = createNamespaceUsageIDPairFromFQUN (fullyQualifiedUsageName, ":U");
         String usageName = theUsageNameMap.get (namespaceUsageID);
         if (usageName != null)
         {
             result = usageName;
         }
       }
       return result;
     }

     /**
      * Builds the same namespace and usage key as getUsageName but with suffix ":C", so the
      * collection part of the FQUN plays no part in the key.
      */
     public String getCollectionName (String fullyQualifiedUsageName)
     {
       String result = kUnknown;

       if (fullyQualifiedUsageName != null && fullyQualifiedUsageName.length() != 0)
       {
         String namespaceUsageID = createNamespaceUsageIDPairFromFQUN (fullyQualifiedUsageName, ":C");
         String usageName = theUsageNameMap.get (namespaceUsageID);
         if (usageName != null)
         {
             result = usageName;
         }
       }
       return result;
     }

     /**
      * A one-character ID is zero-padded, so "2" looks up "02:__:NS"; longer IDs are used as given
      * and are not upper-cased.
      */
     public String getNamespaceName (String namespaceId)
     {
       String result = kUnknown;

       if (namespaceId != null && namespaceId.length() != 0)
       {
         if (namespaceId.length() == 1)
         {
             namespaceId = "0" + namespaceId;
         }
         String namespaceUsageID = namespaceId + ":__:NS";
         String namespaceName = theUsageNameMap.get (namespaceUsageID);
         if (namespaceName != null)
         {
             result = namespaceName;
         }
       }
       return result;
     }


     /**
      * Splits at the last colon into namespace and collection.usage, takes the part after the last
      * dot of each, pads single-character parts with a leading zero, and joins them with a colon
      * plus the suffix, all upper-cased. Tracing "2:4.8.5" with ":U": namespace "2" and rest
      * "4.8.5" give "02:05:U". Input with no colon, or with an empty side, returns an empty
      * string.
      */
     public static String createNamespaceUsageIDPairFromFQUN (String fullyQualifiedUsageName, String specialSuffix)
     {
       final String kDefaultString = "";
       String result = kDefaultString;
       String namespaceID = kDefaultString;
       String collectionID = kDefaultString;
       String usageID = kDefaultString;
       if (fullyQualifiedUsageName == null)
       {
         result = kDefaultString;
       }
       else
       {
         try
         {
           int findIndex = fullyQualifiedUsageName.lastIndexOf (':');
           if (findIndex < 0)
           {
            return kDefaultString;
           }
           String namespace = fullyQualifiedUsageName.substring (0, findIndex);
           String collectionAndUsage = fullyQualifiedUsageName.substring (findIndex+1);
           if (namespace.length() == 0 || collectionAndUsage.length() == 0)
           {
            return kDefaultString;
           }
           findIndex = collectionAndUsage.lastIndexOf ('.');
           // With no dot, findIndex stays -1 and the substring below takes the whole part as the
           // usage ID, so "3:7" yields "03:07".
           if (findIndex == -1)  // no collection
           {
             if (collectionAndUsage.length() > 0)
             {
                 // no collection
             }
             else
             {
               return kDefaultString;
             }
           }
           usageID = collectionAndUsage.substring (findIndex+1);
           
           findIndex = namespace.lastIndexOf ('.');
           if (findIndex == -1)  // no class
           {
             if (namespace.length() > 0)
             {
                 namespaceID = namespace;
             }
             else
             {
               return kDefaultString;
             }
           }
           else
           {
             namespaceID = namespace.substring (findIndex+1);
           }
           if (namespaceID.length() == 1)
           {
             namespaceID = "0" + namespaceID;
           }
           if (usageID.length() == 1)
           {
             usageID = "0" + usageID;
           }
         }
         catch (Exception ex)
         {
           result = kDefaultString;
           return result;
         }

         // A null suffix leaves just namespace:usage.
         if (specialSuffix != null)
         {
         result = (namespaceID + kColon + usageID + specialSuffix).toUpperCase();
         }
         else
         {
           result = (namespaceID + kColon + usageID).toUpperCase();
         }
       }
       return result;
     }
  
}
