/*
 * Posts a string body to a URL on its own thread and records whether the post succeeded in a
 * SetResult. The constructor only stores the target, body, result holder and certificate
 * collaborators, and run reads them once the thread starts. run calls postData, which builds a new
 * pooled Apache HttpClient on every call, using an SSL context from the trust store manager,
 * lenient header parsing and UTF-8 coding, and then executes one POST. A status of exactly 200
 * marks success; any other status, a null response, a null URL or an I/O failure marks failure. If
 * a TLS failure carries an untrusted certificate chain, that chain is handed to the unverified
 * certificate manager under the URL's host before the exception goes back to run.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.meldevo.pcns.trustmanagement.UntrustedCertificateException;
import com.meldevo.pcns.trustmanagement.UnverifiedCertificateManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.hc.client5.http.ContextBuilder;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.config.TlsConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.ManagedHttpClientConnectionFactory;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.config.CharCodingConfig;
import org.apache.hc.core5.http.config.Http1Config;
import org.apache.hc.core5.http.impl.io.DefaultClassicHttpResponseFactory;
import org.apache.hc.core5.http.impl.io.DefaultHttpRequestWriterFactory;
import org.apache.hc.core5.http.impl.io.DefaultHttpResponseParser;
import org.apache.hc.core5.http.impl.io.DefaultHttpResponseParserFactory;
import org.apache.hc.core5.http.io.HttpMessageParser;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.BasicLineParser;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.util.CharArrayBuffer;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpFormPoster extends Thread {

  private static final Logger logger = LogManager.getLogger(HttpFormPoster.class);
  /**
   * Two minutes converted to milliseconds gives 120000; postData uses this value for both the
   * connect timeout and the socket timeout.
   */
  private long timeoutMs = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
  private URL theURL;
  private String thePostData;
  private SetResult theSetResult;
  private TrustStoreManager trustStoreManager;
  private UnverifiedCertificateManager unverifiedCertificateManager;

  /**
   * Only stores references, so no network work happens until start() runs the thread.
   */
  public HttpFormPoster(final URL theURL, final String thePostData,
      final SetResult theSetResult, final ApplicationErrorHandler theErrorHandler,
      final TrustStoreManager trustStoreManager,
      final UnverifiedCertificateManager unverifiedCertificateManager)
      {
    logger.trace("Entering HttpFormPoster constructor");
    this.unverifiedCertificateManager = unverifiedCertificateManager;
    this.trustStoreManager = trustStoreManager;
    this.thePostData = thePostData;
    this.theSetResult = theSetResult;
    this.theURL = theURL;
    logger.trace("Leaving HttpFormPoster constructor");
  }

  /**
   * Returns the response from execute, or throws an IOException that run handles; every call
   * builds its own connection manager and client instead of sharing a pool.
   */
  private CloseableHttpResponse postData(final URL url, final String postData) throws IOException {
    CloseableHttpResponse response = null;
    try {
      logger.info("handler.pkgs:" + System.getProperty("java.protocol.handler.pkgs"));
      // Allows up to 200 headers per response; the same config is passed to the lenient parser and
      // to the connection factory.
      final Http1Config h1Config = Http1Config.custom().setMaxHeaderCount(200).build();

      final DefaultHttpResponseParserFactory responseParserFactory =
          new DefaultHttpResponseParserFactory() {
            @Override
            public HttpMessageParser<ClassicHttpResponse> create() {
              // Tolerate malformed response headers instead of failing the request
              final BasicLineParser lineParser = new BasicLineParser() {
                @Override
                public Header parseHeader(final CharArrayBuffer buffer) {
                  try {
                    return super.parseHeader(buffer);
                  } catch (final ParseException ex) {
                    return new BasicHeader(buffer.toString(), null);
                  }
                }
              };
              return new DefaultHttpResponseParser(h1Config, lineParser,
                  DefaultClassicHttpResponseFactory.INSTANCE);
            }
          };

      final DefaultHttpRequestWriterFactory requestWriterFactory =
          new DefaultHttpRequestWriterFactory();

      // With IGNORE, bytes that are malformed or unmappable in UTF-8 are dropped instead of
      // raising a coding error.
      final CharCodingConfig charCodingConfig = CharCodingConfig.custom()
          .setMalformedInputAction(CodingErrorAction.IGNORE)
          .setUnmappableInputAction(CodingErrorAction.IGNORE).setCharset(StandardCharsets.UTF_8)
          .build();

      final ManagedHttpClientConnectionFactory connFactory =
          new ManagedHttpClientConnectionFactory(h1Config, charCodingConfig, requestWriterFactory,
              responseParserFactory);

      // Which server certificates are accepted is decided by the context the trust store manager
      // builds, not by anything in this class.
      final SSLContext sslContext = trustStoreManager.makeSSLContext();

      final DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext,
              new AgentCertificateHostnameVerifier(true));

      // STRICT concurrency and LIFO reuse apply to the pool, which is capped further down at 100
      // connections in total and 10 per route.
      final PoolingHttpClientConnectionManager connectionManager =
          PoolingHttpClientConnectionManagerBuilder.create().setTlsSocketStrategy(tlsStrategy)
              .setConnectionFactory(connFactory)
              .setPoolConcurrencyPolicy(PoolConcurrencyPolicy.STRICT)
              .setConnPoolPolicy(PoolReusePolicy.LIFO).build();
      connectionManager.setDefaultSocketConfig(SocketConfig.custom()
          .setTcpNoDelay(true).build());
      // An idle connection is revalidated after 10 seconds before reuse and is retired after one
      // hour; TLS handshakes get their own 30-second limit.
      connectionManager
          .setDefaultConnectionConfig(ConnectionConfig.custom()
              .setConnectTimeout(Timeout.ofMilliseconds(timeoutMs))
              .setSocketTimeout(Timeout.ofMilliseconds(timeoutMs))
              .setValidateAfterInactivity(
                  Timeout.ofSeconds(10))
              .setTimeToLive(Timeout.ofHours(1)).build());

      connectionManager.setDefaultTlsConfig(TlsConfig.custom()
          .setHandshakeTimeout(Timeout.ofSeconds(30)).build());

      connectionManager.setMaxTotal(100);
      connectionManager.setDefaultMaxPerRoute(10);

      // With expect-continue on, the client sends an Expect: 100-continue header and waits for the
      // server's go-ahead before sending the body.
      final RequestConfig defaultRequestConfig = RequestConfig.custom().setExpectContinueEnabled(true).build();

      // The client is closed when this try block exits, together with its connection manager.
      try (final CloseableHttpClient httpclient = HttpClients.custom()
              .setConnectionManager(connectionManager).setDefaultRequestConfig(defaultRequestConfig).build()) {

        final HttpPost request = new HttpPost(url.toString());
        request.setConfig(defaultRequestConfig);

        // The body is sent exactly as given, with no form encoding applied here, so callers must
        // pass data that is already encoded.
        final StringEntity params = new StringEntity(postData);
        request.setEntity(params);
        ContextBuilder.create().build();

        response = httpclient.execute(request);
      }
    } catch (final javax.net.ssl.SSLException e) {
      // Remember an untrusted server chain so it can be reviewed later
      X509Certificate[] badCerts = null;
      // Only a cause of type UntrustedCertificateException supplies a chain; any other SSL failure
      // is rethrown without recording anything.
      if (e.getCause() instanceof UntrustedCertificateException) {
        badCerts = ((UntrustedCertificateException) e.getCause()).getChain();
      }
      if (badCerts != null) {
        unverifiedCertificateManager.addCertificateChain(url.getHost(), Arrays.asList(badCerts));
      }
      // The rethrow keeps the failure visible: SSLException is an IOException, so run's general
      // IOException handler marks the result failed.
      throw e;
    }
    return response;
  }

  /**
   * Sets the result exactly once on every path: a null URL, an exception or a non-200 status gives
   * false, and only a 200 gives true.
   */
  @Override
  public void run() {
    logger.trace("Entering HttpFormPoster.run()");
    if (theURL != null) {
      CloseableHttpResponse response = null;
      try {
        response = postData(theURL, thePostData);
        if (response != null) {
          // Only exactly 200 counts as success, so a 201 or 204 response is recorded as a failure.
          if (response.getCode() == 200) {
            theSetResult.setSuccessful(true);
          } else {
            theSetResult.setSuccessful(false);
          }
        } else {
          logger.debug("Got wrong thing back from the server");
          theSetResult.setSuccessful(false);
        }
      } catch (final MalformedURLException e) {
        // This catch must come before the IOException catch, because MalformedURLException is a
        // subclass of IOException and would otherwise be unreachable.
        logger.error("Error connecting to {}, {}", theURL, e);
        theSetResult.setSuccessful(false);
      } catch (final SocketException e) {
        // SocketException is also an IOException subclass, so it needs its own catch ahead of the
        // general one to get this more specific log message.
        logger.error(
            "SocketException connecting to " + theURL + " maybe because of wrong protocol:"
                + e.getClass() + "," + e.getCause());
        theSetResult.setSuccessful(false);
      } catch (final IOException e) {
        // This handler catches every other I/O failure, including rethrown SSL errors, and logs it
        // only at warn level.
        logger.warn(
            "Error reading URL " + theURL + ". This does not always mean there was an issue.");
        theSetResult.setSuccessful(false);
      } finally {
        try {
          // The response is closed in finally so that it is released whether the status check
          // succeeded or an exception was thrown; a failure while closing is only logged.
          if (response != null) {
            response.close();
            response = null;
          }
        } catch (final IOException e) {
          logger.warn(e);
        }

      }
    } else {
      // A null URL marks the result as failed without making any network call.
      theSetResult.setSuccessful(false);
    }
    logger.trace("Leaving HttpFormPoster.run()");
  }

}
