package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.PageContext;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A set of helper methods useful for Forms
 */
public class SecurityUtils
{
    public static final String                   NO_SESSION_ERROR = "No valid session found";

    public static final String                   CONTEXT_PARAM_TOKEN_PER_REQUEST = "FormTokenPerRequest";

    // logging support
    private static final Logger logger             = LogManager.getLogger(SecurityUtils.class);

    /**
     * Generate a random token using {@link SecureRandom#nextLong()}
     * 
     * @return the hexadecimal value of a long, formatted in a string
     * 
     * @throws NoSuchAlgorithmException
     */
    public static String generateRandomToken() throws NoSuchAlgorithmException
    {
        // A fresh generator is created on every call; getInstance throws NoSuchAlgorithmException
        // when the runtime has no provider for this algorithm.
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        // The token is 16 hex digits at most, with no leading zeros, so a value like 0x00ab...
        // yields a shorter string; negative longs give the full 16 digits in two's complement.
        return (Long.toHexString(sr.nextLong()));
    }

    /**
     * Read a random token value from storage in the current session.  If one
     * cannot be found, a new token is generated and stored.
     *
     * @param session The HttpSession object to be used to find the token
     *
     * @param sessionAttrKey key to a session attribute to store/read the random token.
     * @return a String containing the token
     *
     * @throws ServletException
     *             if no <code>HttpSession</code> object can be found
     * @throws NoSuchAlgorithmException 
     */
    public static String getRandomToken(HttpSession session, String sessionAttrKey)
            throws ServletException, NoSuchAlgorithmException
    {
        if (session == null)
        {
            throw new ServletException(NO_SESSION_ERROR);
        }

        // A non-String value under this key makes the cast throw ClassCastException.
        String tokenValue = (String)session.getAttribute(sessionAttrKey);
        // The first call for a key creates and stores the token, so later calls within the same
        // session return the same value until it is removed.
        if (tokenValue == null)
        {
            tokenValue = SecurityUtils.generateRandomToken();
            session.setAttribute(sessionAttrKey, tokenValue);
        }

        return(tokenValue);
    } /* getRandomToken */



    /**
     * Verifies whether the request token matches the session token.  The two
     * tokens must be exactly identical for this to return <code>true</code>.
     * If requested, the token is then removed from the session.
     * 
     * @param ctx A <code>PageContext</code> object to get access to the
     *        session and request
     * @param requestTokenKey name of the request parameter to read the token value from.
     * @param sessionTokenKey name of the session parameter to read the token value from.
     * @param removeToken true, if the token shall be removed from session after comparison.
     * 
     * @return boolean result of the verification
     * 
     * @throws ServletException
     *             if a <code>HttpSession</code> cannot be obtained
     * @throws NoSuchAlgorithmException 
     */
    public static boolean verifyRandomToken(PageContext ctx, String requestTokenKey, String sessionTokenKey, boolean removeToken)
            throws ServletException, NoSuchAlgorithmException
    {
        boolean result = false;

        HttpSession session = ctx.getSession();
        if (session == null)
        {
            throw new ServletException(NO_SESSION_ERROR);
        }

        // This creates and stores a session token when none exists, so a request that arrives
        // before any token was issued still fails the comparison below rather than matching null.
        String sessionToken = SecurityUtils.getRandomToken(session, sessionTokenKey);

        // get the request parameter key that contains the submitted token

        String requestToken = ctx.getPostQueryValue(requestTokenKey);

        // compare the tokens
        result = sessionToken.equals(requestToken);

        if (!result)
        {
            logger.warn("invalid form token detected; possible csrf attack! key=" + sessionTokenKey);
        }

        // delete the session attribute
        if (removeToken)
        {
            session.removeAttribute(sessionTokenKey);
        }
        return (result);
    }

    /**
     * Get X509 certificate thumb print. 
     * 
     * @param cert X509 certificate
     * @return  thumb print
     */
    public static String getX509CertificateThumbPrint(X509Certificate cert)
    {
        String result = null;

        if (cert != null)
        {
            try
            {
                StringBuffer thumbprint = new StringBuffer();
                // SHA-1 of the DER encoding gives 20 bytes, printed as 20 colon-separated
                // uppercase hex pairs, e.g. "0A:1B:...".
                for (byte b : DigestUtils.sha1(cert.getEncoded()))
                {
                    if (thumbprint.length() > 0)
                    {
                        thumbprint.append(":");
                    }
                    thumbprint.append(String.format("%02X", b));
                }
                logger.debug("certificate thumbprint=" + thumbprint);
                result = thumbprint.toString();
            }
            catch (CertificateEncodingException e)
            {
                logger.error(e);
                // A certificate that cannot be encoded yields null, the same result as a null
                // certificate.
                result = null;
            }
        }
        return (result);
    } /* getX509CertificateThumbPrint */
} /* SecurityUtils */
