package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.Date;

/**
 * A battery cartridge as seen by the data model: its error and health string lists plus its
 * installation and replacement dates. Setters replace the whole list or date.
 */
public interface IBatteryCartridge{
        /**
        * @return the cartridge errors
        */
       ArrayList<String> getCartridgeErrors();

       /**
        * @param errors the cartridge errors.
        */
       void setCartridgeErrors(ArrayList<String> errors);

       /**
        * @return the cartridge power status.
        */
       ArrayList<String> getCartridgeHealth();

       /**
        * @param health the cartridge power status.
        */
       void setCartridgeHealth(ArrayList<String> health);


       /**
        * @return the cartridge installation date.
        */
       Date getCartridgeInstallationDate();

       /**
        * @param installationDate the cartridge installation date.
        */
       void setCartridgeInstallationDate(Date installationDate);

       /**
        * @return the cartridge replacement date.
        */
       Date getCartridgeReplacementDate();

       /**
        * @param replacementDate the cartridge replacement date.
        */
       void setCartridgeReplacementDate(Date replacementDate);

       boolean isPopulated();
       /**
        * @return whether the device reports the cartridge errors, health, installation and replacement dates.
        */
       boolean isCartridgeErrorsSupported();
       boolean isCartridgeHealthSupported();
       boolean isCartridgeInstallationDateSupported();
       boolean isCartridgeReplacementDateSupported();
}
