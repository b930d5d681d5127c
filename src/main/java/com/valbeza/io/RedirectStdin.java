package com.valbeza.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This class copies lines read from System.in to an output stream. It is
 * intended to be used with external process streams, so you can send those
 * processes input via this class.
 */
public class RedirectStdin extends Thread {

    OutputStream outputStream;

    /**
     * The stream is usually the input stream of a started Process.
     */
    public RedirectStdin(OutputStream os) {
        outputStream = os;
    }

    @Override
    public void run() {
        try {
            InputStreamReader isr = new InputStreamReader(System.in);
            BufferedReader br = new BufferedReader(isr);
            PrintWriter pw = new PrintWriter(outputStream);
            BufferedWriter bw = new BufferedWriter(pw);

            String line = br.readLine();
            while (line != null) {
                bw.write(line);
                // Lines are ended with this platform's line separator, not the one read.
                bw.newLine();
                bw.flush();
                line = br.readLine();
            }
            // Closing at end of System.in closes the child's input, which signals end of file to
            // the process.
            bw.close();
            pw.close();
            br.close();
            isr.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
