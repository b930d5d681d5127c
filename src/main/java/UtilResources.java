/*
 * Holds the text and values for a configuration screen as static strings and moves the values to
 * and from a serialized Hashtable file. ReadConfigFile or ReadFlexEvents replaces the shared table
 * from disk, and ReadConfigFile also copies an address, two ports and three Base64-decoded strings
 * into the value fields. changeConfigData writes the current values back into that same table, so
 * entries it does not set survive. It then serializes the whole table to m11.cfg.
 * useConfigFileValues records which of the two readers ran last.
 */
import com.meldevo.m11.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Hashtable;

public class UtilResources {

    //-----------------------------------------------------------------------------
    //  Resource Definitions
    //-----------------------------------------------------------------------------

    //  DEFAULT CONFIGURATION PANEL


    public static String DefaultPanelTitle;

    //  SETUP PANEL 1, first half

    public static String CardIPFieldLabel;
    /**
     * Filled by ReadConfigFile with the dotted address text of the stored InetAddress, and turned
     * back into an InetAddress by changeConfigData through InetAddress.getByName.
     */
    public static String CardIPFieldValue;
    public static String CardIPFieldHelp;

    public static String CardPortNumFieldLabel;
    /**
     * Kept as text though the table stores a number; changeConfigData parses it, so "3052" becomes
     * Integer 3052 and a value with non-digits throws NumberFormatException.
     */
    public static String CardPortNumDefaultValue;
    public static String CardPortNumFieldHelp;

    public static String PowerChutePortNumFieldLabel;

    public static String PowerChutePortNumDefaultValue;

    public static String PowerChutePortNumFieldHelp;

    //  SETUP PANEL 1, second half

    public static String SecurityPanelTitle;


    public static String UserNameFieldLabel;
    public static String UserNameFieldDefault;
    public static String UserNameFieldHelp;

    public static String PasswordFieldLabel;
    public static String PasswordFieldDefault;
    public static String PasswordFieldHelp;

    public static String SecurityPhraseFieldLabel;
    public static String SecurityPhraseFieldDefault;
    public static String SecurityPhraseFieldHelp;


    //-----------------------------------------------------------------------------
    //  Get the configuration file and use the values contained within for the
    //  text fields.
    //-----------------------------------------------------------------------------

    public static void ReadConfigFile(String InputFile) throws Exception {

        Base64 Decoder = new Base64();

        String toDecode;
        FileInputStream ConfigFile = new FileInputStream(InputFile);
        ObjectInputStream Lookup = new ObjectInputStream(ConfigFile);

        // Replaces the shared table. Each get below throws NullPointerException if its key is
        // absent, and the next line's cast fails if the stored value is not an InetAddress.
        theStorageEntries = (Hashtable) Lookup.readObject();
        CardIPFieldValue = (((InetAddress) theStorageEntries.get("StdPowerSource.PowerSourceHostAddress")).getHostAddress());
        CardPortNumDefaultValue = theStorageEntries.get("StdPowerSource.PowerSourcePortNumber").toString();
        PowerChutePortNumDefaultValue = theStorageEntries.get("httpcomp.PortNumber").toString();


        toDecode = theStorageEntries.get("StdPowerSource.UPSTurnOffPoint").toString();

        // The user name is kept Base64-encoded under this key, and decoding uses the platform
        // default charset to match getBytes in changeConfigData.
        UserNameFieldDefault = new String(Base64.decode(toDecode.toCharArray()));

        toDecode = theStorageEntries.get("StdPowerSource.PowerSourceUPSSerialNumber").toString();

        PasswordFieldDefault = new String(Base64.decode(toDecode.toCharArray()));

        toDecode = theStorageEntries.get("StdPowerSource.PowerSourceUPSId").toString();

        SecurityPhraseFieldDefault = new String(Base64.decode(toDecode.toCharArray()));

        useConfigFileValues = true;


    }


    public static void ReadFlexEvents(String InputFlexFile) {

        try {
            FileInputStream ConfigFile2 = new FileInputStream(InputFlexFile);
            ObjectInputStream Event = new ObjectInputStream(ConfigFile2);
            theStorageEntries = (Hashtable) Event.readObject();
            // Only the table is loaded and the value fields are left as they were, so the flag is
            // cleared. A failure is just printed, and the previous table stays in place.
            useConfigFileValues = false;

        } catch (Exception err) {
            System.out.println("ReadFlexEvents:" + "Can't open config file" + InputFlexFile);
            System.out.println("Error:" + err);

        }

    }

    //-----------------------------------------------------------------------------
    //  Write the configuration file.
    //-----------------------------------------------------------------------------

    public static void changeConfigData() throws Exception {

        Base64 Decoder = new Base64();
        String toDecode;

        // Every put runs before the file is opened, so a bad address or port throws here with the
        // table partly updated and m11.cfg left unchanged.
        theStorageEntries.put(new String("StdPowerSource.PowerSourceHostAddress"),
                InetAddress.getByName(CardIPFieldValue));

        theStorageEntries.put(new String("StdPowerSource.PowerSourcePortNumber"), new Integer(CardPortNumDefaultValue));
        toDecode = UserNameFieldDefault;
        theStorageEntries.put(new String("StdPowerSource.UPSTurnOffPoint"), new String(Base64.encode(toDecode.getBytes())));
        toDecode = PasswordFieldDefault;
        theStorageEntries.put(new String("StdPowerSource.PowerSourceUPSSerialNumber"), new String(Base64.encode(toDecode.getBytes())));
        theStorageEntries.put(new String("httpcomp.PortNumber"), new Integer(PowerChutePortNumDefaultValue));

        toDecode = SecurityPhraseFieldDefault;
        theStorageEntries.put(new String("StdPowerSource.PowerSourceUPSId"), new String(Base64.encode(toDecode.getBytes())));

        // Written to the working directory under this fixed name, whichever file was read.
        FileOutputStream ConfigFile = new FileOutputStream("m11.cfg");
        ObjectOutputStream Store = new ObjectOutputStream(ConfigFile);
        Store.writeObject(theStorageEntries);
        Store.close();

    }

    //-----------------------------------------------------------------------------
    //  Variables to track content.
    //-----------------------------------------------------------------------------

    public static boolean useConfigFileValues = false;

    /**
     * Shared by all three methods, so changeConfigData writes into whichever table was loaded
     * last.
     */
    static Hashtable theStorageEntries = new Hashtable();


}
