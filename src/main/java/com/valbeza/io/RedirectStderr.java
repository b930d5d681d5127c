package com.valbeza.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class redirects a reader's stderr output to System.err. It is
 * intended to be used with external process streams, so you can see if
 * that process put anything on its stderr stream.
 */
public class RedirectStderr extends Thread {

    InputStream inputStream;

    /**
     * The stream is usually the error stream of a started Process.
     */
    public RedirectStderr(InputStream is) {
        inputStream = is;
    }

    @Override
    public void run() {
        try {
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();
            while (line != null) {
                System.err.println(line);
                line = br.readLine();
            }
            br.close();
            isr.close();
        } catch (IOException ioe) {
            // A read error ends the copying; the trace goes to this JVM's stderr.
            ioe.printStackTrace();
        }
    }
}
