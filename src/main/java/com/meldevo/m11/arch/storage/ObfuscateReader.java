package com.meldevo.m11.arch.storage;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Read in an encrypted file.
 */
 
class ObfuscateReader extends FilterReader {
    int theCipherOffset;
    /**
     * ObfuscateReader constructor.
     * @param theSubordinateReader A Reader to read text from.
     */
    public ObfuscateReader(Reader theSubordinateReader, int theCipherOffset) {
        super(theSubordinateReader);
        this.theCipherOffset = theCipherOffset;
    }
    /**
     * Read a single character.
     * @exception IOException If the subordinate reader throws it.
     */
    public int read() throws IOException {
        int aChar = super.read();
        
        // End of stream (-1) is passed through unshifted so callers still see the end.
        if (aChar != -1) {
            // Undoes a shift of theCipherOffset modulo 128. For example, with offset 3, 68 becomes
            // 65 and 1 becomes 126.
            aChar = (aChar + (128 - theCipherOffset)) % 128;
        }
        return aChar;

    }
    /**
     * Read characters into a portion of an array.
     * @exception IOException If the subordinate reader throws it.
     */
    public int read(char[] theBuffer, int theOffset, int theLength) throws IOException {
        int size = super.read(theBuffer, theOffset, theLength);
        
        for (int i=theOffset; i < (theOffset+theLength); i++) {
            theBuffer[i] = (char) ( (theBuffer[i] + 128 - theCipherOffset) % 128);
        }
        return size;
    }
    /**
     * Set the cipher offset for this encryption scheme.
     */
    public void setCipher(int theCipherOffset) {
        // A new offset applies only to characters read after the call.
        this.theCipherOffset = theCipherOffset;
    }
}
