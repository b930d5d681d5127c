/*
 * Reads one zip entry as a stream capped at the entry's declared uncompressed size. It counts down
 * the bytes left, so reads stop at that size and available() reports exactly what remains.
 */
package com.valbeza.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A ZipInputStream reads and unzips all entries in a zip file.
 * This class only reads and unzips a single entry in a zip file.
 */
public class ZipEntryInputStream
        extends InputStream {

    InputStream in = null;

    /**
     * Bytes still allowed; each read lowers it, and at zero or below reads return -1.
     */
    int available = 0;

    public ZipEntryInputStream(ZipFile zipFile, ZipEntry zipEntry)
            throws IOException {
        this.in = zipFile.getInputStream(zipEntry);
        // An entry of unknown size reports -1, so available starts negative and the stream reads
        // as empty.
        this.available = (int) zipEntry.getSize();
    }

    @Override
    public int available()
            throws IOException {
        return available;
    }

    @Override
    public int read()
            throws IOException {
        int result = -1;
        if (available > 0) {
            available--;
            result = in.read();
        }
        return result;
    }

    @Override
    public int read(byte[] b, int offset, int len)
            throws IOException {
        if (available <= 0 && len > 0) {
            return -1;
        }
        int num2read = len;
        // The request is clamped so reading never passes the entry size, e.g. len 100 with 30 left
        // reads at most 30.
        if (num2read > available) {
            num2read = available;
        }
        int read = in.read(b, offset, num2read);
        if (read > 0) {
            available -= read;
        }
        return read;
    }
}
