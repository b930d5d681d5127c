/*
 * Sends one form POST on its own thread and reports the outcome through a SetResult. The
 * constructor opens the HTTP connection and sets it up for POST. run, once the thread is started,
 * writes the post data, reads the reply and marks the result as successful or not. If the
 * connection could not be set up, run reports failure without sending anything.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.DEBUG;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpFormPoster extends Thread
{
    /**
     * Sent as the request body through DataOutputStream.writeBytes, which keeps only the low 8
     * bits of each char.
     */
    private String thePostData;
    /**
     * Set on the poster's thread near the end of run, so whoever holds it sees the outcome
     * asynchronously.
     */
    private SetResult theSetResult;
    private HttpURLConnection theConnection;
    private static String kPostMethod = "POST";

    /**
     * Constructor class
     *
     * @param connectToUrl
     * @param postData
     * @param setResult
     * @exception MalformedURLException
     */
    public HttpFormPoster( URL connectToUrl, String postData,
                             SetResult setResult )
        throws MalformedURLException
    {
        DEBUG.Trace("Entering HttpFormPoster constructor");
        thePostData = postData;
        theSetResult = setResult;
        try
        {
            // openConnection does not contact the server yet; the request goes out when run asks
            // for the output stream.
            URLConnection connection = connectToUrl.openConnection();
            DEBUG.Trace("HttpFormPoster constructor - opening connection");
            // A non-HTTP URL and an IOException both leave theConnection null, which run reports
            // as a failure.
            if (connection instanceof HttpURLConnection)
            {
                theConnection = ((HttpURLConnection)connection);
                theConnection.setDoOutput(true);
                theConnection.setDoInput(true);
                theConnection.setUseCaches(false);
                theConnection.setRequestMethod(kPostMethod);
            }
            else
            {
                theConnection = null;
            }
        }
        catch (IOException e)
        {
            theConnection = null;
        }
        DEBUG.Trace("Leaving HttpFormPoster constructor");
    }
    /**
     * Method run
     *
     */
    public void run()
    {
        DEBUG.Trace("Entering HttpFormPoster.run()");
        if (theConnection != null)
        {
            DataOutputStream out = null;
            BufferedReader   br  = null;
            InputStream      is  = null;
            try
            {
                out = new DataOutputStream(theConnection.getOutputStream());
                DEBUG.Trace("HttpFormPoster.run() created output stream");
                out.writeBytes(thePostData);
                out.flush();
                // The body is closed before the input stream is requested, because reading the
                // response is what completes the request.
                out.close();
                DEBUG.Trace("HttpFormPoster.run() wrote to output stream");
                is = theConnection.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                DEBUG.Trace("HttpFormPoster.run() created input stream");
                // Only the first line is read, and its content is never inspected; only whether it
                // exists matters.
                String retVal = br.readLine();
                // Success needs a 200 response status code and a non-empty response body; an
                // empty body counts as a failure.
                if (retVal != null)
                {
                    if (theConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        theSetResult.setSuccessful(true);
                    }
                    else
                    {
                        theSetResult.setSuccessful(false);
                    }
                }
                else
                {
                    theSetResult.setSuccessful (false);
                }
                DEBUG.Trace("HttpFormPoster.run() read from input stream");
            }
            catch (IOException ioe)
            {
                DEBUG.Trace("Error reading URL");
                theSetResult.setSuccessful(false);
            }
            catch (Exception f)
            {
                // Catches runtime errors too.
                theSetResult.setSuccessful(false);
            }
            // If an exception came before getInputStream, is is still null and this close throws,
            // which the empty catch absorbs.
            try
            {
              is.close();
            }
            catch (Exception f)
            {
            }
            try
            {
              // Runs whether or not the exchange succeeded.
              theConnection.disconnect();
            }
            catch (Exception g)
            {
            }
        }
        else
        {
            theSetResult.setSuccessful(false);
        }
        DEBUG.Trace("Leaving HttpFormPoster.run()");
    }
}
