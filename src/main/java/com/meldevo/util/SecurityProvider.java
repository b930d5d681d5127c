package com.meldevo.util;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.ValidationSettings;
import com.meldevo.util.configservice.ConfigurationService;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The agent's secrets in its permanent storage (m11.cfg): values sealed with a random key that is
 * made once and kept in the same storage (the main version's scheme, ValidationSettings), and
 * password hashes salted with a random salt kept there too.
 */
public class SecurityProvider
{
   private static final Logger theLogger = LogManager.getLogger( SecurityProvider.class );

   public static final ComponentID kComponentId = new ComponentID( "SecurityProvider" );

   private static final String kKeyEntry = "Validation";
   private static final String kSaltEntry = "HashSalt";
   private static final int kHashIterations = ValidationSettings.KEY_ITERATIONS;

   // The storage last handed in; getHashString reads its salt from there.
   private static IPermanentStorage thePermanentStorage = null;

   /**
    * Makes the storage's key and salt if they are not there yet.
    *
    * @return false when the storage is missing or can't be written
    */
   public static synchronized boolean init( IPermanentStorage aStorage )
   {
      if( aStorage == null )
      {
         return false;
      }
      thePermanentStorage = aStorage;
      return readOrCreate( aStorage, kKeyEntry ) != null && readOrCreate( aStorage, kSaltEntry ) != null;
   }

   /**
    * A random number, as hex text (used where a fresh credential is needed).
    */
   public static String getRandomNumber()
   {
      try
      {
         KeyGenerator aGenerator = KeyGenerator.getInstance( "AES" );
         aGenerator.init( new SecureRandom() );
         return Hex.encodeHexString( aGenerator.generateKey().getEncoded() );
      }
      catch( NoSuchAlgorithmException e )
      {
         theLogger.error( "getRandomNumber() - " + e );
         return null;
      }
   }

   /**
    * Seals the value and writes it to the storage under section and name.
    */
   public static synchronized void setSealedString( IPermanentStorage aStorage, String aSection, String aName, String aValue )
   {
      ValidationSettings theSealer = getSealer( aStorage );
      if( theSealer == null )
      {
         return;
      }
      try
      {
         aStorage.writeData( kComponentId, getEntryName( aSection, aName ), theSealer.encrypt( aValue ) );
      }
      catch( StorageEntryException e )
      {
         theLogger.error( "setSealedString() - " + e );
      }
   }

   /**
    * The unsealed value the storage keeps under section and name, or null.
    */
   private static synchronized String getSealedString( IPermanentStorage aStorage, String aSection, String aName )
   {
      ValidationSettings theSealer = getSealer( aStorage );
      if( theSealer == null )
      {
         return null;
      }
      try
      {
         Object theData = aStorage.readData( kComponentId, getEntryName( aSection, aName ) );
         return ( theData instanceof String ) ? theSealer.decrypt( (String) theData ) : null;
      }
      catch( StorageEntryException e )
      {
         return null;
      }
   }

   /**
    * The password hash the storage keeps sealed for a user in the given section, or null.
    */
   public static String getSealedHashsetString( IPermanentStorage aStorage, String aSection, String aUser )
   {
      return getSealedString( aStorage, aSection, aUser );
   }

   /**
    * Reads a secret from the settings file: a value found there is moved into the storage
    * (sealed) and cleared from the file; else the sealed value of the storage is returned.
    */
   public static synchronized String getStringAndMoveFromIni( IPermanentStorage aStorage, String aSection, String aName )
   {
      ConfigurationManager theCM = ConfigurationService.getInstance().getConfigurationManager();
      if( theCM != null && theCM.containsKey( aSection, aName ) )
      {
         try
         {
            String theValue = theCM.getString( aSection, aName );
            if( theValue != null && theValue.trim().length() > 0 )
            {
               setSealedString( aStorage, aSection, aName, theValue.trim() );
            }
         }
         finally
         {
            theCM.clearProperty( aSection, aName );
         }
      }
      return getSealedString( aStorage, aSection, aName );
   }

   /**
    * The hash of a password (PBKDF2 with the storage's salt), as hex text.
    */
   public static String getHashString( String aPassword ) throws NoSuchAlgorithmException, InvalidKeySpecException, DecoderException
   {
      String theSalt;
      synchronized( SecurityProvider.class )
      {
         theSalt = ( thePermanentStorage == null ) ? null : readOrCreate( thePermanentStorage, kSaltEntry );
      }
      if( theSalt == null )
      {
         throw new InvalidKeySpecException( "no salt: the permanent storage is not set" );
      }
      PBEKeySpec theSpec = new PBEKeySpec( aPassword.toCharArray(), Hex.decodeHex( theSalt ), kHashIterations, 256 );
      return Hex.encodeHexString( SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( theSpec ).getEncoded() );
   }

   private static ValidationSettings getSealer( IPermanentStorage aStorage )
   {
      if( aStorage == null )
      {
         theLogger.error( "no permanent storage" );
         return null;
      }
      thePermanentStorage = aStorage;
      String theKey = readOrCreate( aStorage, kKeyEntry );
      return ( theKey == null ) ? null : new ValidationSettings( theKey );
   }

   // Reads a random entry of the storage, making and writing it the first time.
   private static String readOrCreate( IPermanentStorage aStorage, String aEntry )
   {
      try
      {
         Object theData = aStorage.readData( kComponentId, aEntry );
         if( theData instanceof String && ( (String) theData ).length() > 0 )
         {
            return (String) theData;
         }
      }
      catch( StorageEntryException e )
      {
         theLogger.debug( "no " + aEntry + " yet, making one" );
      }
      String theValue = getRandomNumber();
      try
      {
         aStorage.writeData( kComponentId, aEntry, theValue );
         return theValue;
      }
      catch( StorageEntryException e )
      {
         theLogger.error( "can't write " + aEntry + ": " + e );
         return null;
      }
   }

   private static String getEntryName( String aSection, String aName )
   {
      return aSection + "." + aName;
   }
}
