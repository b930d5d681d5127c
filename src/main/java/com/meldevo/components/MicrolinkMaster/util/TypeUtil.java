package com.meldevo.components.MicrolinkMaster.util;

import java.math.BigInteger;

/**
 * This is used to make conversions between data type formats.  
 *  
 */
public class TypeUtil
{
    /**
     * extract the decimal long value from a byte
     *    
     * @param theOctet the byte to search and extract the long value from
     * @return long the corresponding value of the specified byte
     */
    public static long unsignedByteToLong( byte theOctet ) 
    {
        // make sure sign-extension doesn't bite us
        return (long) (theOctet & 0xFF);
    }

    /**
     * extract the decimal long value from a big-endian byte array
     *    
     * @param theBytes the byte[] to search and extract the long value from
     * @return long the corresponding value of the specified bytes
     */
    public static long unsignedBytesToLong( byte[] theBytes ) 
    {
        // Big-endian: the first byte shifts furthest, so {0x01,0x02} gives 0x0102 = 258; an empty
        // array gives 0.
        long tempLongValue = 0;
        // j starts at the shift of the first byte and drops 8 each step; above 8 bytes the shift
        // exceeds 63 and Java masks it, so high bytes wrap around instead of failing.
        for (int i = 0, j = (theBytes.length-1)*8; i < theBytes.length; i++, j-=8) 
        {
            // Going through unsignedByteToLong keeps byte 0xFF as 255 instead of a sign-extended
            // -1.
            tempLongValue = tempLongValue + (unsignedByteToLong( theBytes[ i ] ) << j);
        }

        return tempLongValue;
    }

    /**
     * extract a short as a ubyte
     * 
     * @param theShort the short to search and extract the byte value from
     * @return byte the corresponding value of the specified short
     */
    public static byte shortToUnsignedByte(short theShort)
    {
        // make sure sign extension doesn't bite us
        return (byte) (theShort & 0xFF); 
    }  

    /**
     * Converts an integer to an order 2 unsigned byte array
     * 
     * @param theInteger the int to convert into an order 2 unsigned byte array
     * @return an order 2 unsigned byte array representation of the parameter 
     * integer
     */
    public static byte[] intToTwoByteArray( int theInteger )
    {
        // Only the low 16 bits survive, high byte first, so 0x12345 becomes {0x23,0x45}.
        byte[] tempByteArray = new byte[ 2 ];
        
        int i = 0;
        // j is 8 for the first byte and 0 for the second.
        for( int j = 8; i < 2; i++, j -= 8 )
        {
            tempByteArray[ i ] = (byte)(0xFF & ( theInteger >>> j ));
        }
        return tempByteArray;
    }

    /**
     * Converts a hex string to a byte array.
     * In the event of an odd number of characters, the string is zero-padded.
     * 
     * @param theStringInput
     *         The string to be converted into a byte array.
     * @return byte[] 
     *         A byte array containing values of value pairs specified in the 
     *         parameter String.  The value of the even numbered index will 
     *         be matched with the value of the odd numbered index for each 
     *         value within the byte array.
     */
    public static byte[] getByteArrayFromHexString( String theStringInput )
    {
        // Null input gives null, not an exception.
        if( theStringInput == null )
        {
            return null;
        }
    
        boolean bOddNumberOfValues = false;
        int  iStringLength = theStringInput.length();
        // Redundant with the odd-length check below; length 1 is already odd.
        if ( iStringLength == 1 )
        {
            bOddNumberOfValues = true;
        }
        
        //Check if theStringInput value is odd length.
        if( ( iStringLength % 2 ) != 0 )
        {
            bOddNumberOfValues = true;
        }
            
        if ( bOddNumberOfValues == true )
        {
            // The pad goes in front so "ABC" reads as 0x0A,0xBC and the value is kept.
            theStringInput = "0" + theStringInput;
            iStringLength = theStringInput.length();  //increment by 1    
        }
        
        // An empty string gives an empty array.
        byte[] abOutputBytes = new byte[ iStringLength/2 ];
        
        //Iterate through each characters
        //Take 2 substrings: one is even location (high nibble)
        //other is odd location (low nibble)  
        for( int i = 0, j = 0; i < iStringLength; i += 2, j++ )
        {
            int temp = 0;
            // Any non-hex character throws IllegalArgumentException from charToNibble.
            temp = ( charToNibble( theStringInput.charAt( i ) ) << 4 ) | 
                    charToNibble( theStringInput.charAt( i + 1 ) );
            
            abOutputBytes[ j ] = (byte)temp;
        }
    
        return abOutputBytes;
    }

    
    /**
     * Helper for convertToHexString() to append a hex value onto a
     * buffer.  This method ensures the hex has an even number of
     * characters by padding a leading zero.
     * 
     * @param theBuffer   The buffer the converted value is appended to.
     * @param theValue    Source to convert.
     */
    private static void convertToHexStringHelper( StringBuffer theBuffer, int theValue )
    {
        // Negative values give eight hex digits in two's complement, so -1 becomes "FFFFFFFF".
        String tempString = Integer.toHexString( theValue ).toUpperCase();

        assert( tempString != null );
        assert( tempString.length() > 0 );
        
        // Pad leading zero.
        if( tempString.length() % 2 != 0 )
        {
            // Pads only to an even count, not a fixed width: 0x5 becomes "05" and 0x123 becomes
            // "0123".
            theBuffer.append( "0" );
        }
        theBuffer.append( tempString );
    }
    
    /**
     * Creates a hex string from value.  This method ensures the hex string
     * has an even number of characters by padding a leading zero.
     * 
     * @param theValue    The integer to convert to a hex string.
     * @return            A hex string from the integer.
     */
    public static String convertToHexString( int theValue )
    {
        // Capacity 8 covers the longest hex form of an int.
        StringBuffer tempBuffer = new StringBuffer( 8 );
        convertToHexStringHelper( tempBuffer, theValue );
        
        return tempBuffer.toString();
    }
    
    /**             
     * A helper method to return the hex nibble of an ASCII character.
     * 
     * @param toConvert
     *         A char to convert. The char must be within 0 - 9, a - f, A - F
     * @return int
     *         An int with the converted hex nibble value.
     */
    public static int charToNibble( char toConvert )
    {
        int returnValue;
        
        // Accepts upper and lower case; the range checks lean on the ASCII order of digits and
        // letters.
        if( ( '0' <= toConvert ) && ( toConvert <= '9' ) )
        {
            returnValue = toConvert - '0';
        }
        else
        if( ( 'a' <= toConvert ) && ( toConvert <= 'f' ) )
        {
            returnValue = ( toConvert - 'a' ) + 10;
        }
        else
        if( ( 'A' <= toConvert ) && ( toConvert <= 'F' ) )
        {
            returnValue = ( toConvert - 'A' ) + 10;
        }
        else // not a hex digit
        {
            throw new IllegalArgumentException( "Invalid hex character: " + toConvert );
        }
        
        return returnValue;
    }

    /**
     * Creates a hex string from a byte array.
     *  
     * @param theBytes
     *         The byte array to convert.
     * @return String
     *         The generated output string containing the hex value of the 
     *         byte array, or null if the array is empty.           
     */
    public static String byteArrayToHexString ( byte[] theBytes )
    {
        if ( theBytes == null )
        {
            throw new NullPointerException( "Parameter bytes is null" );
        }
        else if (theBytes.length <= 0)
        {
            // An empty array returns null, not "", so callers must check for null.
            return null;
        }
        else
        {
            String[] astrHexTable =
            {
                "0", "1", "2", "3", "4", "5", "6", "7",
                "8", "9", "A", "B", "C", "D", "E", "F",
            };
           
            StringBuffer outputString = new StringBuffer( theBytes.length * 2 );
            
            for ( int i = 0; i < theBytes.length; i++ )
            {
                byte bLoNibble = 0;
                
                //Retrieve high nibble
                byte bHiNibble = (byte)((byte)( (byte)(theBytes[ i ] & 0xF0 ) >>> 4) & 0x0F);

                //Retrieve low nibble
                bLoNibble = (byte)( theBytes[ i ] & 0x0F );
            
                //Select matched string from the constant string array       
                outputString.append( astrHexTable[ bHiNibble ] );
                // Each byte always yields two characters, with a leading zero kept, so 0x0A gives
                // "0A".
                outputString.append( astrHexTable[ bLoNibble ] );
            }
            
            return outputString.toString();
        }
    }
    
    /**
     * Takes in a bytearray and returns the bitstring.
     * @param theBytes
     * @return String
     * @throws Exception if theBytes is empty.
     */
    public static String getBitString( byte[] theBytes ) throws Exception
    {
        // BigInteger reads the bytes as signed two's complement, so a leading 0xFF yields a "-"
        // prefixed string, and an empty array throws NumberFormatException.
        return new BigInteger( theBytes ).toString( 2 );
    }
}
