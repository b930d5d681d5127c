/*
 * Builds Spring RestTemplate objects on Apache HttpClient 5 connection pools and runs GET, POST
 * and PUT calls through them. The templates differ only in TLS trust: the TrustStoreManager's SSL
 * context, a VxRail intercepting trust manager built around the store's saving trust manager, or a
 * strategy that accepts any chain. Host names are never verified. Basic auth variants add an
 * interceptor to a freshly built template, and every template gets
 * RestTemplateResponseErrorHandler. executeRequest sends the request model's entity to its
 * endpoint, maps failures to ConnectionFailException or RequestFailException, and lets the model
 * parse the String response.
 */
package com.meldevo.pcns.restservice;

import com.meldevo.pcns.hyperflex.request.AuthTokenData;
import com.meldevo.pcns.trustmanagement.SavingTrustManager;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.meldevo.pcns.trustmanagement.UnverifiedCertificateManager;
import com.meldevo.pcns.vxrail.VxRailInterceptingCertificateTrustManager;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import lombok.NonNull;
import lombok.Setter;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.TrustStrategy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.client.UnknownHttpStatusCodeException;

public class RestService {

    private static final Logger logger = LogManager.getLogger(RestService.class);
    @NonNull
    @Setter
    private TrustStoreManager certManager;
    /**
     * Only passed to the VxRail intercepting trust manager; the plain and trust-all templates
     * never read it, so it need only be set before a VxRail template is built.
     */
    @NonNull
    private @Setter UnverifiedCertificateManager unverifiedCertificateManager;

    /**
     * Each call builds a new SSL context, connection pool and HTTP client, so templates share no
     * connections. The certificate chain is judged by the trust store's context, while host names
     * are not checked against certificates.
     */
    public RestTemplate getTemplate(Integer timeOutSec) {
        logger.debug("getTemplate() - start, returning common Rest template");
        SSLContext sslContext = certManager.makeSSLContext();
        final DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext,
                NoopHostnameVerifier.INSTANCE);
        final PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(tlsStrategy).build();
        final CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(cm).build();
        final HttpComponentsClientHttpRequestFactory reqFactory = new HttpComponentsClientHttpRequestFactory();
        reqFactory.setHttpClient(httpClient);

        // A null timeout leaves the request factory's default connect timeout. Only the connect
        // timeout is set, not the read timeout; for example, 30 seconds becomes 30000 ms, cast to
        // int for the setter.
        if (timeOutSec != null) {
            logger.debug("getTemplate() - setting timeout: {} seconds", timeOutSec);
            reqFactory.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeOutSec));
        }

        RestTemplate template = new RestTemplate(reqFactory);
        // Every template returned by this class gets RestTemplateResponseErrorHandler in place of
        // Spring's default handler.
        return addResponseErrorHandler(template);
    }

    /**
     * Same as getTemplate(timeOutSec) with no explicit connect timeout.
     */
    public RestTemplate getTemplate() {
        return getTemplate(null);
    }

    /**
     * Same steps as getTemplate, but the SSL context comes from the VxRail intercepting trust
     * manager, so both injected managers must be set first.
     */
    public RestTemplate getVxRailCertificateInterceptingTemplate(Integer timeOutSec) {
        logger.debug("getVxRailInterceptingCertificateTemplate() - start, returning common Rest template");
        SSLContext sslContext = makeVxRailCertificateInterceptingSSLContext();
        final DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext,
                NoopHostnameVerifier.INSTANCE);
        final PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(tlsStrategy).build();
        final CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(cm).build();
        final HttpComponentsClientHttpRequestFactory reqFactory = new HttpComponentsClientHttpRequestFactory();
        reqFactory.setHttpClient(httpClient);

        if (timeOutSec != null) {
            logger.debug("getVxRailInterceptingCertificateTemplate() - setting timeout: {} seconds", timeOutSec);
            reqFactory.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeOutSec));
        }

        RestTemplate template = new RestTemplate(reqFactory);
        return addResponseErrorHandler(template);
    }

    private SSLSocketFactory makeVxRailCertificateInterceptingSSLSocketFactory() {
        logger.debug("makeVxRailCertificateInterceptingSSLSocketFactory() - start");
        SSLSocketFactory sslSocketFactory = null;
        SSLContext sslContext = makeVxRailCertificateInterceptingSSLContext();
        if (sslContext != null) {
            sslSocketFactory = sslContext.getSocketFactory();
        }
        logger.debug("makeVxRailCertificateInterceptingSSLSocketFactory() - end. Result: {}", sslSocketFactory);
        return sslSocketFactory;
    }

    /**
     * Wraps the trust store's saving trust manager in a VxRailInterceptingCertificateTrustManager
     * and makes it the only trust manager of a new TLS context. If any of the three checked setup
     * exceptions occurs, it is logged and null is returned instead of throwing.
     */
    private SSLContext makeVxRailCertificateInterceptingSSLContext() {
        SSLContext sslContext = null;
        try {
            SavingTrustManager savingTrustManager = certManager.makeSavingTrustManager();
            TrustManager tm = new VxRailInterceptingCertificateTrustManager(savingTrustManager, certManager,
                    unverifiedCertificateManager);
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the JDK choose its default source.
            sslContext.init(null, new TrustManager[]{tm}, null);
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            logger.error("makeVxRailCertificateInterceptingSSLContext() - Exception when constructing SSLSocketFactory: ", e);
        }

        logger.debug("makeVxRailCertificateInterceptingSSLContext() - end. Result: {}", sslContext);
        return sslContext;
    }

    /**
     * Builds a template whose TLS layer accepts any server certificate chain and skips host name
     * checks, so it needs neither injected manager. Failures while building the context are
     * rethrown as TemplateCreateFailException with the original cause.
     */
    public RestTemplate getTemplateUntrustedCerts(Integer timeOutSec) throws TemplateCreateFailException {
        logger.debug("getTemplateUntrustedCerts() - start");
        final SSLContextBuilder builder = new SSLContextBuilder();
        DefaultClientTlsStrategy tlsStrategy;

        try {
            logger.debug("getTemplateUntrustedCerts() - adding custom TrusStrategy");
            // This strategy returns true for every chain and auth type, so the built context
            // accepts any server certificate, self-signed ones included.
            builder.loadTrustMaterial(null, new TrustStrategy() {
                @Override
                public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                    return true;
                }
            });
            SSLContext sslContext = builder.build();
            tlsStrategy = new DefaultClientTlsStrategy(sslContext, NoopHostnameVerifier.INSTANCE);
        } catch (final NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            logger.error("getTemplateUntrustedCerts() - failed to create trust strategy, error {}", e);
            throw new TemplateCreateFailException("Failed to create trust strategy", e);
        }

        // From here on the steps match getTemplate; only the TLS strategy differs.
        final PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(tlsStrategy).build();
        logger.debug("getTemplateUntrustedCerts() - building HTTP client");
        final CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(cm).build();
        final HttpComponentsClientHttpRequestFactory reqFactory = new HttpComponentsClientHttpRequestFactory();
        reqFactory.setHttpClient(httpClient);

        if (timeOutSec != null) {
            logger.debug("getTemplateUntrustedCerts() - setting timeout:{} seconds", timeOutSec);
            reqFactory.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeOutSec));
        }

        RestTemplate template = new RestTemplate(reqFactory);
        logger.debug("getTemplateUntrustedCerts() - end");
        return addResponseErrorHandler(template);
    }

    /**
     * Trust-all template with no explicit connect timeout.
     */
    public RestTemplate getTemplateUntrustedCerts() throws TemplateCreateFailException {
        return getTemplateUntrustedCerts(null);
    }

    /**
     * Builds the matching template first, then appends a BasicAuthenticationInterceptor that adds
     * an Authorization header to every request sent through it.
     */
    public RestTemplate getTemplateBasicAuth(String appUsername, String appPassword, Integer timeOutSec) {
        logger.debug("getTemplateBasicAuth() - start");
        RestTemplate restTemplate = null;
        restTemplate = getTemplate(timeOutSec);
        logger.debug("getTemplateBasicAuth() - adding BasicAuth interceptor");
        return addBasicAuthInterceptor(restTemplate, appUsername, appPassword);

    }

    /**
     * Basic auth on top of the VxRail intercepting template, so the same preconditions as
     * getVxRailCertificateInterceptingTemplate apply.
     */
    public RestTemplate getVxRailCertificateInterceptingTemplateBasicAuth(String appUsername, String appPassword, Integer timeOutSec) {
        logger.debug("getTemplateBasicAuth() - start");
        RestTemplate restTemplate = null;
        restTemplate = getVxRailCertificateInterceptingTemplate(timeOutSec);
        logger.debug("getTemplateBasicAuth() - adding BasicAuth interceptor");
        return addBasicAuthInterceptor(restTemplate, appUsername, appPassword);

    }

    public RestTemplate getTemplateBasicAuth(String appUsername, String appPassword) {
        return getTemplateBasicAuth(appUsername, appPassword, null);
    }

    /**
     * A TemplateCreateFailException from the trust-all template step propagates before any
     * interceptor is added.
     */
    public RestTemplate getTemplateUntrustedCertsBasicAuth(String appUsername, String appPassword, Integer timeOutSec)
            throws TemplateCreateFailException {
        logger.debug("getTemplateUntrustedCertsBasicAuth() - start");
        RestTemplate restTemplate = null;
        restTemplate = getTemplateUntrustedCerts(timeOutSec);
        logger.debug("getTemplateUntrustedCertsBasicAuth() - adding BasicAuth interceptor");
        return addBasicAuthInterceptor(restTemplate, appUsername, appPassword);
    }

    public RestTemplate getTemplateUntrustedCertsBasicAuth(String appUsername, String appPassword)
            throws TemplateCreateFailException {
        return getTemplateUntrustedCertsBasicAuth(appUsername, appPassword, null);
    }

    /**
     * Appends to the template's live interceptor list rather than replacing it and returns the
     * same instance, so calling it twice on one template adds two interceptors.
     */
    private RestTemplate addBasicAuthInterceptor(RestTemplate restTemplate, String appUsername, String appPassword) {
        logger.debug("addBasicAuthInterceptor() - adding interceptor for username {} and given password", appUsername);
        restTemplate.getInterceptors().add(new BasicAuthenticationInterceptor(appUsername, appPassword));
        return restTemplate;
    }

    /**
     * Replaces the given template's response error handler in place and returns the template for
     * chaining.
     */
    private RestTemplate addResponseErrorHandler(RestTemplate restTemplate) {
        restTemplate.setErrorHandler(new RestTemplateResponseErrorHandler());
        return restTemplate;
    }

    /**
     * The token-taking overloads forward authToken to executeRequest; the token-less ones further
     * down pass null instead.
     */
    public RestResponse executeGetRequest(@NonNull RestTemplate restTemplate,
                                          @NonNull AuthTokenData authToken, @NonNull RequestModel requestModel, @NonNull Object... requestParams) {
        logger.debug("executeGetRequest() - start");
        return executeRequest(HttpMethod.GET, restTemplate, authToken, requestModel, requestParams);
    }

    public RestResponse executePostRequest(@NonNull RestTemplate restTemplate,
                                           @NonNull AuthTokenData authToken, @NonNull RequestModel requestModel, @NonNull Object... requestParams) {
        logger.debug("executePostRequest() - start");
        return executeRequest(HttpMethod.POST, restTemplate, authToken, requestModel, requestParams);
    }

    /**
     * Sends one request and returns the parsed result from requestModel. requestParams fill the
     * endpoint's URI template variables in order: if the endpoint were "/hosts/{id}" and the
     * params were ("42"), the request would go to "/hosts/42".
     */
    private RestResponse executeRequest(@NonNull HttpMethod httpMethod,
                                        @NonNull RestTemplate restTemplate, AuthTokenData authToken,
                                        @NonNull RequestModel requestModel, @NonNull Object... requestParams) {
        logger.debug("executeRequest() - start, executing a {} request", httpMethod.toString());
        RestResponse parsedResponse = null;

        // Callers must pass at least one URI variable; an empty varargs array is rejected here,
        // before any network call.
        if (requestParams.length < 1) {
            @SuppressWarnings("squid:S3252")
            String exceptionMessage = "Invalid empty parameters list received";
            logger.error("executeRequest() - no request parameters provided");
            throw new IllegalArgumentException(exceptionMessage);
        }

        // Body and headers come from the request model, and the same entity is used for GET, POST
        // and PUT.
        HttpEntity<?> requestEntity = requestModel.getHttpEntity();
        ResponseEntity<String> exchange = null;

        try {
            // Object... e ends up getting passed into Spring Rest exchange as NOT an array, but rather an aggregate
            // of arguments of type Object, which can be passed into the T... urlVariables param. At runtime the results
            // are wrapped in an array at URI creation
            exchange = restTemplate.exchange(requestModel.getEndpoint(), httpMethod, requestEntity, String.class,
                    requestParams); // NOSONAR - false positive for this line, see comment above
        } catch (HttpClientErrorException.Unauthorized ex) {
            // This branch sits before the general HttpStatusCodeException branch because
            // Unauthorized is a subclass of it; a 401 becomes ConnectionFailException with
            // UNAUTHORIZED and the server's status text.
            logger.error("executeRequest() - failed to connect to service with given token, response was {}",
                    ex.getResponseBodyAsString());
            if (authToken != null) {
                logger.debug("executeRequest() - invalidating used token as it is not authorized anymore");
                authToken = null;
            }
            throw new ConnectionFailException(HttpStatus.UNAUTHORIZED, ex.getStatusText());

        } catch (ResourceAccessException e) {
            // I/O failures such as refused connections or timeouts arrive as
            // ResourceAccessException and are reported as SERVICE_UNAVAILABLE with the underlying
            // cause.
            logger.error("executeRequest() - cannot connect to service, error", e);
            throw new ConnectionFailException(HttpStatus.SERVICE_UNAVAILABLE, e.getCause());
        } catch (ConnectionFailException e) {
            // Rethrown unchanged so that the catch-all Exception branch below does not turn it
            // into a new SERVICE_UNAVAILABLE exception.
            logger.error("executeRequest() - cannot connect to service, error", e);
            throw e;
        } catch (HttpStatusCodeException | UnknownHttpStatusCodeException e) {
            // Any other status error, including codes outside the HttpStatus enum, becomes a
            // RequestFailException that carries the original exception.
            logger.error(
                    "executeRequest() - request failed with error,  response status code {} and body: {}",
                    e.getStatusCode(), e.getResponseBodyAsString());
            ResponseEntity.status(e.getStatusCode()).headers(e.getResponseHeaders())
                    .body(e.getResponseBodyAsString());
            throw new RequestFailException("Unable to retrieve response", e);
        } catch (Exception e) {
            // Anything else thrown during the exchange is reported as SERVICE_UNAVAILABLE; the
            // original exception appears only in the log.
            logger.error("executeRequest() - unexpected exception when sending request, error: {}", e);
            throw new ConnectionFailException(HttpStatus.SERVICE_UNAVAILABLE);
        }

        // Null guard before parsing, so requestModel.getResult always receives a response entity.
        if (exchange == null) {
            logger.error("executeRequest() - request failed, response is NULL");
            throw new RequestFailException("Request Response is NULL");
        }
        logger.debug("executeRequest() - end, calling response parser");

        // The whole ResponseEntity<String> (status, headers and body) goes to the request model,
        // which builds the returned RestResponse.
        parsedResponse = requestModel.getResult(exchange);

        return parsedResponse;
    }

    /**
     * The token-less overloads hand executeRequest a null token, and only this group offers PUT.
     */
    public RestResponse executeGetRequest(@NonNull RestTemplate restTemplate,
                                          @NonNull RequestModel requestModel, @NonNull Object... requestParams) {
        logger.debug("executeGetRequest() - start");
        return executeRequest(HttpMethod.GET, restTemplate, null, requestModel, requestParams);
    }

    public RestResponse executePostRequest(@NonNull RestTemplate restTemplate,
                                           @NonNull RequestModel requestModel, @NonNull Object... requestParams) {
        logger.debug("executePostRequest() - start");
        return executeRequest(HttpMethod.POST, restTemplate, null, requestModel, requestParams);
    }

    public RestResponse executePutRequest(@NonNull RestTemplate restTemplate,
                                          @NonNull RequestModel requestModel, @NonNull Object... requestParams) {
        logger.debug("executePutRequest() - start");
        return executeRequest(HttpMethod.PUT, restTemplate, null, requestModel, requestParams);
    }

}
