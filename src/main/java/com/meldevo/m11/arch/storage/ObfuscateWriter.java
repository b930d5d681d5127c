package com.meldevo.m11.arch.storage;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writer that shifts each character by a cipher offset, modulo 128.
 */
class ObfuscateWriter extends FilterWriter {
    int theCipherOffset;

public ObfuscateWriter(Writer writer, int cipherOffset) {
    super(writer);
    theCipherOffset = cipherOffset;
}
public void write(int c) throws IOException {
    c = (c + theCipherOffset) % 128 ;
    super.write((char)c);
}
public void write (String str, int off, int len) throws IOException {
    char [] buf = str.toCharArray();
    for (int i = off; i < off+len; i++) {        
        buf[i] = (char) ((buf[i] + theCipherOffset) % 128) ;
    }
    super.write(buf, off, len);
}
public void write(char[] buf, int off, int len) throws IOException {
    // The shift goes into a copy, so the caller's array is unchanged; super.write hands the copy
    // straight to the wrapped writer without shifting it again.
    char [] aBuffer = buf.clone();
    for (int i = off; i < off+len; i++) {        
        aBuffer[i] = (char) ((aBuffer[i] + theCipherOffset) % 128) ;
    }
    super.write(aBuffer, off, len);
}
}
