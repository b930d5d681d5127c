package com.valbeza.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class redirects a reader's stdout output to System.out. It is
 * intended to be used with external process streams, so you can see
 * the contents of that stream.
 */
public class RedirectStdout extends Thread {

    InputStream inputStream;

    /**
     * The stream is usually the output stream of a started Process.
     */
    public RedirectStdout(InputStream is) {
        inputStream = is;
    }

    @Override
    public void run() {
        try {
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();
            while (line != null) {
                System.out.println(line);
                line = br.readLine();
            }
            br.close();
            isr.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
