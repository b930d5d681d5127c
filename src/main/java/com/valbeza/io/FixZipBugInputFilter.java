package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filters the input stream from a ZIP file so that reads only take what is
 * available and return <code>-1</code> when nothing more is available.
 *
 */
public class FixZipBugInputFilter extends FilterInputStream {

    public FixZipBugInputFilter ( InputStream in ) {
	super ( in );
    }

    /**
     * Read a byte from the zip file's input stream. If no bytes are
     * available, this will return <code>-1</code>.
     */
    public int read() throws IOException {
	int result = -1;

	// Returns -1 whenever nothing is available, even if the stream is not at its end.
	if ( available() > 0 ) {
	    result = super.read();
	}

	return result;
    }

    /**
     * Read the available bytes from the zip file's input stream, up to
     * <code>len</code> bytes. If nothing was read and no bytes are
     * available, this will return <code>-1</code>.
     */
    public int read ( byte[] b, int off, int len ) throws IOException {
	int bytesSoFar = 0;
	int bytesRead = -1;
	int bytesLeft = len;
	int bytesAvailable = 0;

	// only read what is available
	while ( bytesLeft > 0 && available() > 0 ) {
	    bytesAvailable = available();
	    if ( bytesAvailable > bytesLeft ) {
		bytesAvailable = bytesLeft;
	    }
	    bytesRead = super.read ( b, off, bytesAvailable );
	    if ( bytesRead < 0 ) {
		break;
	    }
	    bytesSoFar += bytesRead;
	    off += bytesRead;
	    bytesLeft -= bytesRead;
	}

	// A call with len 0 returns 0 while bytes remain and -1 once none are available.
	if (
	    bytesSoFar <= 0 &&
	    available() <= 0
	) {
	    // didn't read anything, and no more to read
	    bytesSoFar = -1;
	}

	return bytesSoFar;
    }
}
