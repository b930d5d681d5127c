package com.valbeza.io;

import java.io.RandomAccessFile;

/**
 * Replaces one string with another, writing directly into the file.
 * The new string has to be the same length or shorter than the old one;
 * any remaining bytes are overwritten with spaces.
 *
 * The file is read in chunks of 50,000 bytes. A string may be split across
 * buffer reads. To handle this, System.arraycopy is used to shift the
 * unscanned bytes to the beginning of the buffer, and the next chunk of
 * bytes is read in after them and then processed.
 */
public class StringOverwriter {
    /**
     * Optional; with no log set, errors are silently dropped.
     */
    Log errorLog;
    String fromString;
    String toString;
    String filename;
    
    public StringOverwriter() { }
    
    public void setErrorLog(Log logFile) {
        errorLog = logFile;
    }
    
    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    public void setFromString (String fromString) {
        this.fromString = fromString;
    }
    public void setToString   (String toString) {
        this.toString = toString;
    }
    
    // Read in chunks of bytes from the (binary) file, looking for the "before"
    // string.  When a match is found, overwrite it with the "after" string.
    //
    // For each match:
    //    save the file position
    //    seek back to the place where the before string starts
    //    write out the "after" string
    //    seek back to the original position
    //
    public boolean change() {
        // True means no error occurred, not that a match was found.
        boolean changed = true;
        
        if (parametersOk()) {
            try {
                
                int BufferSize = 50000;
                RandomAccessFile is = new RandomAccessFile(filename, "rw");
                byte [] buff = new byte[BufferSize];
                
                int availBytes;
                int numBytes;
                int bufferPos = 0;
                int streamPos = 0;
                
                availBytes = (int) is.length();
                bufferPos = 0;
                
                // Stops once too few bytes are left, buffered plus unread, to hold another "from"
                // string.
                while (availBytes > 0 && bufferPos + availBytes >= fromString.length()) {
                    
                    // Reads only into the space after the bytes carried over from the previous
                    // chunk.
                    int nextBufferReadSize = BufferSize - bufferPos;
                    if ( nextBufferReadSize > availBytes ) {
                        nextBufferReadSize = availBytes;
                    }
                    int bufferAvail;
                    numBytes = is.read(buff, bufferPos, nextBufferReadSize);
                    
                    if (numBytes >= 0) {
                        
                        availBytes -= numBytes;
                        bufferAvail = bufferPos + numBytes;
                        
                        // A match may start at bufferPos only when the whole "from" string fits in
                        // the filled part of the buffer.
                        while (bufferPos + fromString.length() <= bufferAvail) {
                            if ( match(buff, bufferPos) ) {
                                replace (buff, bufferPos);
                                long savePos = is.getFilePointer();
                                // streamPos is the file offset of buff[0], so this is the file
                                // offset of the match.
                                is.seek(streamPos + bufferPos);
                                is.write(buff, bufferPos, fromString.length());
                                // Restores the read position so the next chunk continues where the
                                // last read ended.
                                is.seek(savePos);
                                // Skipping past the replaced bytes keeps a match from overlapping
                                // one already written.
                                bufferPos += fromString.length();
                            } else {
                                ++ bufferPos;
                            }
                        }
                        
                        // Shift the last few unscanned bytes to the
                        // beginning of the buffer.
                        System.arraycopy(buff, bufferPos,
                                         buff, 0, bufferAvail - bufferPos);
                        
                        // The shifted bytes now start at buff[0], so the file offset of buff[0]
                        // moves forward by the bytes dropped.
                        streamPos += bufferPos;
                        
                        // Now adjust the positions for reading in the next chunk.
                        bufferPos = bufferAvail - bufferPos;
                    }
                }
                // close the file
                is.close();
            } catch (Exception e) {
                logError(e.getMessage());
                changed = false;
            }
        } else {
            changed = false;
        }
        return changed;
    }
    
    // Check the object to make sure all the required fields have been set.
    // Then return true if OK, otherwise false.
    public boolean parametersOk() {
        boolean ok = true;
        
        if (filename != null) {
            if (fromString != null) {
                if (toString != null) {
                    if (fromString.length() >= toString.length()) {
                        ok = true;
                    } else {
                        ok = false;
                        logError("\"To\" string is too long in StringOverwriter");
                    }
                } else {
                    ok = false;
                    logError("No \"to\" string specified in StringOverwriter");
                }
            } else {
                ok = false;
                logError("No \"from\" string specified in StringOverwriter");
            }
        } else {
            ok = false;
            logError("No filename specified in StringOverwriter");
        }
        
        return ok;
    }
    
    // Check whether the "from" string starts at the given offset in the array.
    boolean match(byte [] buff, int offset) {
        boolean match = true;
        int ix = 0;
        while ( match && ix < fromString.length() ) {
            // Compares chars to single bytes, so only strings with characters in the 0 to 127
            // range can match.
            match = (fromString.charAt(ix) == buff[offset + ix]);
            ++ix;
        }
        return match;
    }
    
    // Replace the bytes at the given offset in the array with the "to"
    // string, padded with spaces.
    void replace(byte [] buff, int offset) {
        for ( int ix = 0; ix < fromString.length(); ++ix ) {
            if (ix < toString.length()) {
                // Each char is cut to its low byte, so the written text is only exact for
                // single-byte characters.
                buff[offset + ix] = (byte) toString.charAt(ix);
            } else {
                // Pads with spaces so the file length stays the same; e.g. "abcdef" to "xyz"
                // writes "xyz   ".
                buff[offset + ix] = (byte) 0x20;
            }
        }
    }

    void logError(String message) {
        if ( errorLog != null ) {
            errorLog.write(message);
        }
    }
    
    void logError(Exception e) {
        if ( errorLog != null ) {
            errorLog.write(e);
        }
    }
    
    /**
     * Usage: file, from string, to string; fewer than three arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String args[]) {
        StringOverwriter overwriter = new StringOverwriter();
        overwriter.setFilename(args[0]);
        overwriter.setFromString(args[1]);
        overwriter.setToString(args[2]);
        overwriter.change();
    }
    
}
