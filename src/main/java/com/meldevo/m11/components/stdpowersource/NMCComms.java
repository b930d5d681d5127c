/*
 * Registers this client with a network management card over HTTP(S). Each public operation first
 * resets the shared registrationResult to 0 and reloads the connection settings from the
 * PowerSourceComponent. It then fetches a one-time challenge from the card and posts a form
 * request signed with an MD5 digest of the request, challenge, username and authentication phrase.
 * Finally it polls the power source's communication status until the card confirms. Every step
 * after the challenge runs only while registrationResult is still 0, so the first failure code
 * stops the rest of the chain. The address sent is chosen from the IPv6 settings, multicast first,
 * then unicast, otherwise the local IPv4 address.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.virtualization.vxrail.VxRailUtils;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.util.MD5;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.nmc.request.NmcDetails;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NMCComms {
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * Appended after the client address in enrolment requests, where outlet-group requests put the
     * outlet number instead.
     */
    private static final String MESSAGE_POSTFIX = ",FFFF";
    /** Times the card is asked for its challenge before the connection counts as failed. */
    private static final int kMaxChallengeTries = 20;
    private static final Logger logger = LogManager.getLogger(NMCComms.class);
    public static final String UTF8 = "UTF-8";
    private PowerSourceComponent powersource;
    /**
     * Outcome of the last operation: 0 while in progress, 1 success, 2 no host or connection
     * failure, 3 certificate or other TLS error, 4 other handshake error, 5 request could not be
     * built, 6 security error, 7 not listening or no confirmation, 8 invalid outlet group, 9
     * outlet group turning off, 10 HCI shutdown support missing.
     */
    private int registrationResult;
    private InetAddress localhost;
    private InetAddress nmcHost;
    private int nmcPort;
    private String nmcProtocol;
    /**
     * Outlet group used in requests; prepareVariables loads it from the power source, and
     * registerWithOutletGroup then overrides it with its argument.
     */
    private Integer outlet;
    private String username;
    private String authPhrase;
    /**
     * Challenge for the current operation, mixed into the digest in sendRequestToAdapter; it is
     * null when getChallenge failed.
     */
    private String challenge;
    private VirtualConfigurationManager config;
    private String multicastAddress;
    private String unicastAddress;
    private ServiceManager services;

    public NMCComms(PowerSourceComponent powersource, @NonNull ServiceManager sm) {
        if (powersource == null) {
            throw new IllegalArgumentException("PowerSource can't be null");
        }
        this.services = sm;
        this.config = sm.getVirtualConfigurationManager();
        this.powersource = powersource;
    }

    /**
     * Enrols this client with the card as a configuration client. The challenge is fetched before
     * any request because the digest needs it; if getChallenge fails it leaves a non-zero code and
     * the send and listen steps do nothing. A ConversionException from the configuration getters
     * is only logged, and registrationResult keeps whatever value it had at that point.
     */
    public void enrolWithNMC() {

        logStart();
        prepareVariables();

        try {
            boolean ipv6 = config.isIPv6();
            boolean unicast = config.isIPv6Unicast();
            boolean multicast = config.isIPv6Multicast();
            challenge = getChallenge();

            if (ipv6 && multicast) {
                sendRequestforIPv6Multicast("macontrol1_config_client_1=", multicastAddress + MESSAGE_POSTFIX);
            } else if (ipv6 && unicast) {
                sendRequestforIPv6Unicast("macontrol1_config_client_1=", unicastAddress + MESSAGE_POSTFIX);
            } else {
                sendRequest("macontrol1_config_client_1=", localhost.getHostAddress() + MESSAGE_POSTFIX);
            }

            processResponses();

        } catch (ConversionException ce) {
            logger.error(ce);
        }
    }

    /**
     * Checks whether the NMC supports VxRail HCI shutdown and logs the result.
     * Sets the registration result to 10 when support is missing.
     */
    public void checkNmcShutdownSupport() {

        // Certificate validation is not relaxed for this check.
        boolean ignoreCertValidation = false;

        //check shutdown support for vxRail
        if (services.getVirtualConfigurationManager().isVxRail() && registrationResult == 1) {

            // Reached only after a successful registration (result 1) with the configuration flag
            // above set; the card is queried with the same host, port and credentials used for
            // registration.
            String errMessageIden = "VxRail";
            VxRailUtils vxRailUtils = services.getVxRailUtils();

            NmcDetails details = new NmcDetails();
            details.setNmcIp(nmcHost.getHostAddress());
            details.setPort(nmcPort);
            details.setUsername(username);
            details.setPassword(authPhrase);
            details.setAcceptUntrustedCerts(ignoreCertValidation);
            details.setConnectionTimeout(vxRailUtils.getNMCConnectionTimeout());

            boolean isHciShutdownSupported = vxRailUtils.checkNmcShutdownSupport(details);

            List<Object> vals = new ArrayList<>();
            vals.add(errMessageIden);

            // A missing feature replaces the success code 1 with 10, so getRegistrationResult no
            // longer reports success.
            if (!isHciShutdownSupported) {
                registrationResult = 10;
                powersource.logCommunicationStatusError("RegStatus.ConnectingDoneHCIShutdownSupportNotPresent", vals);
            } else {
                powersource.logCommunicationStatusEntry("RegStatus.ConnectingDoneHCIShutdownSupportPresent", vals);
            }
        }
    }

    /**
     * Registers this client for the given outlet group, then checks that group's outlet state
     * through the power source. The argument is stored after prepareVariables, which would
     * otherwise reset outlet to the power source's current group. The outlet check runs whatever
     * the registration outcome, so it can replace an earlier failure code. The group becomes the
     * power source's selected group on outlet state 3 or on a final result of 1.
     */
    public void registerWithOutletGroup(Integer outlet) {

        logStart();
        prepareVariables();

        this.outlet = outlet;

        try {

            boolean ipv6 = config.isIPv6();
            boolean unicast = config.isIPv6Unicast();
            boolean multicast = config.isIPv6Multicast();
            challenge = getChallenge();

            if (ipv6 && multicast) {
                sendRequestforIPv6Multicast("macontrol1_client_registersog=", multicastAddress + "," + outlet);
            } else if (ipv6 && unicast) {
                sendRequestforIPv6Unicast("macontrol1_client_registersog=", unicastAddress + "," + outlet);
            } else {
                String ipAndOutlet = localhost.getHostAddress() + "," + outlet;
                logger.debug("registerWithOutletGroup() - Challenge: {} ", challenge);
                sendRequest("macontrol1_client_registersog=", ipAndOutlet);
            }

            processResponses();

        } catch (ConversionException ce) {
            logger.error(ce);
        }

        Integer outletState = powersource.getOutletState(outlet);

        // A null state is treated like 0 and takes the else branch (8); state 3 gives 9; states 1,
        // 2 or 4 skip both branches and keep the registration code.
        if (outletState != null && outletState != 0) {
            if (outletState != null && outletState.equals(3)) {
                registrationResult = 9;
                List<Object> vals = new ArrayList<>();
                powersource.setOutletGroup(outlet);
                String errMessageIden;
                if (powersource.isAdvancedMode()) {
                    errMessageIden = "RegStatus.OutletTurningOffAdv";
                    vals.add(StringEscapeUtils.escapeHtml4(powersource.getAdvancedUpsSetupName()));
                    vals.add(powersource.getOutletName(outlet));
                    if (nmcHost != null) {
                        vals.add(nmcHost.getHostAddress());
                    } else {
                        vals.add(UNKNOWN); // localize me?
                    }
                    powersource.logCommunicationStatusError(errMessageIden, vals);
                } else {
                    errMessageIden = "RegStatus.OutletTurningOff";
                    vals.add(powersource.getOutletName(outlet));
                    if (nmcHost != null) {
                        vals.add(nmcHost.getHostAddress());
                    } else {
                        vals.add(UNKNOWN); // localize me?
                    }
                    powersource.logCommunicationStatusError(errMessageIden, vals);
                }
            }
        } else {
            registrationResult = 8;
            List<Object> vals = new ArrayList<>();
            String errMessageIden;
            if (powersource.isAdvancedMode()) {
                errMessageIden = "RegStatus.InvalidOutletAdv";
                vals.add(StringEscapeUtils.escapeHtml4(powersource.getAdvancedUpsSetupName()));
                vals.add(powersource.getOutletName(outlet));
                if (nmcHost != null) {
                    vals.add(nmcHost.getHostAddress());
                } else {
                    vals.add(UNKNOWN); // localize me?
                }
                powersource.logCommunicationStatusError(errMessageIden, vals);

            } else {
                errMessageIden = "RegStatus.InvalidOutlet";
                vals.add(powersource.getOutletName(outlet));
                if (nmcHost != null) {
                    vals.add(nmcHost.getHostAddress());
                } else {
                    vals.add(UNKNOWN); // localize me?
                }
                powersource.logCommunicationStatusError(errMessageIden, vals);

            }
            powersource.getNMCAddress();
            if (powersource.getOutletMap().isEmpty()) {
                // set group to null if group list is empty
                powersource.setOutletGroup(null);
            }
        }

        // Still 1 here only when listening succeeded and the outlet state was neither null, 0 nor
        // 3.
        if (registrationResult == 1) {
            List<Object> vals = new ArrayList<>();
            if (nmcHost != null) {
                vals.add(nmcHost.getHostAddress());
            } else {
                vals.add(UNKNOWN); // localize me?
            }
            vals.add(Integer.toString(nmcPort));
            vals.add(nmcProtocol);
            vals.add(powersource.getOutletName(outlet));
            powersource.setOutletGroup(outlet);
            powersource.logCommunicationStatusEntry("RegStatus.ListenSOGDone", vals);
        }
    }

    /**
     * Sends the unregister request for the outlet group the power source currently holds, as
     * loaded by prepareVariables. Unlike registration it takes no argument and does no outlet
     * state check afterwards. Success still depends on the power source reporting the
     * communication status as connected.
     */
    public void unregisterWithOutletGroup() {

        logStart();
        prepareVariables();

        try {
            boolean ipv6 = config.isIPv6();
            boolean unicast = config.isIPv6Unicast();
            boolean multicast = config.isIPv6Multicast();
            challenge = getChallenge();

            if (ipv6 && multicast) {
                sendRequestforIPv6Multicast("macontrol1_client_unregistersog=", multicastAddress + "," + outlet);
            } else if (ipv6 && unicast) {
                sendRequestforIPv6Unicast("macontrol1_client_unregistersog=", unicastAddress + "," + outlet);
            } else {
                sendRequest("macontrol1_client_unregistersog=", localhost.getHostAddress() + "," + outlet);
            }
            processResponses();
        } catch (ConversionException ce) {
            logger.error(ce);
        }

    }

    public int getRegistrationResult() {
        return registrationResult;
    }

    /**
     * Listening starts only when no earlier step set a failure code.
     */
    private void processResponses() {
        if (registrationResult == 0) {
            listenForResponses();
        }
    }

    /**
     * IPv4 path: logs the card and local addresses, then sends. It does nothing when
     * registrationResult is already non-zero, for example after getChallenge failed, and sets 5
     * when the request cannot be built.
     */
    private void sendRequest(String request, String value) {

        if (registrationResult == 0) {
            List<Object> vals = new ArrayList<>();
            vals.add(nmcHost.getHostAddress());
            vals.add(Integer.toString(nmcPort));
            vals.add(nmcProtocol);
            vals.add(localhost.getHostAddress());
            powersource.logCommunicationStatusEntry("RegStatus.Registering", vals);

            if (!sendRequestToAdapter(request, value)) {
                registrationResult = 5;
                powersource.logCommunicationStatusError("RegStatus.RegisteringFail", vals);
            }
        }
    }

    /**
     * Like sendRequest, but brackets the card's address for the log and reports the configured
     * unicast address as the local one. Brackets are added only when the text neither starts with
     * '[' nor ends with ']', so 'fe80::1' becomes '[fe80::1]' and '[fe80::1]' stays as is.
     */
    private void sendRequestforIPv6Unicast(String request, String value) {

        if (registrationResult == 0) {
            List<Object> vals = new ArrayList<>();
            String nmcAddress = nmcHost.getHostAddress();
            if (!nmcAddress.startsWith("[") && !nmcAddress.endsWith("]")) {
                nmcAddress = "[" + nmcAddress + "]";
            }
            vals.add(nmcAddress);
            vals.add(Integer.toString(nmcPort));
            vals.add(nmcProtocol);
            vals.add(unicastAddress);
            powersource.logCommunicationStatusEntry("RegStatus.Registering", vals);

            if (!sendRequestToAdapter(request, value)) {
                registrationResult = 5;
                powersource.logCommunicationStatusError("RegStatus.RegisteringFail", vals);
            }
        }
    }

    /**
     * Same as sendRequestforIPv6Unicast, except the multicast address is reported as the local
     * one.
     */
    private void sendRequestforIPv6Multicast(String request, String value) {

        if (registrationResult == 0) {
            List<Object> vals = new ArrayList<>();
            String nmcAddress = nmcHost.getHostAddress();
            if (!nmcAddress.startsWith("[") && !nmcAddress.endsWith("]")) {
                nmcAddress = "[" + nmcAddress + "]";
            }
            vals.add(nmcAddress);
            vals.add(Integer.toString(nmcPort));
            vals.add(nmcProtocol);
            vals.add(multicastAddress);

            powersource.logCommunicationStatusEntry("RegStatus.Registering", vals);

            if (!sendRequestToAdapter(request, value)) {
                registrationResult = 5;
                powersource.logCommunicationStatusError("RegStatus.RegisteringFail", vals);
            }
        }
    }

    /**
     * Must run first in each public operation: every later step checks for 0, so a code left from
     * the previous operation would otherwise skip the whole exchange.
     */
    private void logStart() {
        registrationResult = 0;

    }

    /**
     * Reloads every connection setting from the power source on each operation, so changes between
     * calls take effect; registerWithOutletGroup overwrites outlet after this call.
     */
    private void prepareVariables() {
        unicastAddress = powersource.getUnicastAddress();
        multicastAddress = powersource.getMulticastAddress();
        localhost = powersource.getLocalhostAddress();
        nmcHost = powersource.getNMCAddress();
        nmcPort = powersource.getNMCPort();
        nmcProtocol = powersource.getNMCProtocol();
        outlet = powersource.getOutletGroup();
        username = powersource.getUsername();
        authPhrase = powersource.getAuthenticationPhrase();

    }

    /**
     * Returns the card's challenge string, or null if there is no NMC host, the connection
     * failed or the card handed out no challenge. On failure registrationResult is set to 2, 3, 4 or 6.
     */
    private String getChallenge() {
        logger.debug("stdpowersource - getChallenge()");
        String ret = null;

        // Without a host, 2 is set and nothing is logged, and the following send and listen steps
        // are skipped.
        if (nmcHost == null) {
            registrationResult = 2;
            return ret;
        }
        // The same vals list is reused for every status message below; the certificate branches
        // append a help link to it.
        List<Object> vals = logConnectionAttempt();

        try {
            SecureHttpTransportAdapter secureHttpTransportAdapter =
                new SecureHttpTransportAdapter(
                    nmcProtocol, nmcHost, nmcPort, username, authPhrase, services.getApplicationErrorHandler(),
                    services.getTrustStoreManager(),
                    services.getUnverifiedCertificateManager());

            // The adapter may store the card's certificate while it is being built, and that is
            // reported as its own status entry.
            if (secureHttpTransportAdapter.addedCertToKeystore()) {
                powersource.logCommunicationStatusEntry("RegStatus.AddedCert", vals);
            }

            // Keep asking until the card hands out a challenge string, at most kMaxChallengeTries times
            int aTries = 0;
            // A reply with CI equal to 1 is logged as the challenge being in use, so the loop
            // waits 500 ms and asks again. Any other reply takes CS, which may be null and then
            // triggers another try at once. If the card is busy on every try, the loop gives up
            // after 20 tries and about 10 seconds of waiting.
            while (ret == null && aTries++ < kMaxChallengeTries) {
                Hashtable<String, String> reply = secureHttpTransportAdapter.getControlSet();

                String key = "CI";
                String value = reply.get(key);
                logger.trace("{} = {}", key, value);

                if ("1".equals(reply.get("CI"))) {
                    logger.error("Challenge is in use.  Backing off...");
                    CountdownTimer backoffTimer = new CountdownTimer(500, TimeUnit.MILLISECONDS);
                    backoffTimer.sleep();
                } else {
                    ret = reply.get("CS");
                    reply.clear();
                    logger.trace("Got challenge string of: {}", ret);
                }
            }
            if (ret == null) {
                // Thrown inside the try so that the TransportCommException handler below reports
                // it as a connection failure with code 2.
                throw new TransportCommException("The card handed out no challenge string");
            }

            powersource.logCommunicationStatusEntry("RegStatus.ConnectingDone", vals);
        } catch (TransportCommException tce) {
            logger.error(tce);
            // A disabled-communications cause logs its own message as well as the general
            // connection failure below.
            if (tce.getCause() instanceof PCNSCommsDisabledException) {
                powersource.logCommunicationStatusError("RegStatus.ConnectingFailedDisabled", vals);
            }
            registrationResult = 2;
            String errMessageIden;
            if (powersource.isAdvancedMode()) {
                errMessageIden = "RegStatus.ConnectingFailedAdv";
                powersource.logCommunicationStatusError(errMessageIden, vals);
            } else {
                errMessageIden = "RegStatus.ConnectingFailed";
                powersource.logCommunicationStatusError(errMessageIden, vals);
            }
        } catch (SecurityException se) {
            logger.error(se);
            registrationResult = 6;
            String errMessageIden;
            if (powersource.isAdvancedMode()) {
                errMessageIden = "RegStatus.ConnectingFailedSecurityAdv";
                powersource.logCommunicationStatusError(errMessageIden, vals);
            } else {
                errMessageIden = "RegStatus.ConnectingFailedSecurity";
                powersource.logCommunicationStatusError(errMessageIden, vals);
            }
        } catch (SSLHandshakeException e) {
            // This handler must come before the SSLException one, because SSLHandshakeException is
            // its subclass and Java rejects an unreachable handler. A CertificateException cause
            // gives 3 with the connection help link; any other handshake failure gives 4.
            logger.error("SSLHandshakeException:", e);
            logger.error("Caused by: ", e.getCause());
            if (e.getCause() instanceof CertificateException) {
                vals.add(ApcHelp.getOnClick(ApcHelp.NETWORK_MANAGEMENT_CARD_CONNECTION));
                registrationResult = 3;
                if (powersource.isAdvancedMode()) {
                    powersource.logCommunicationStatusError("RegStatus.ErrorCertAdv", vals);
                } else {
                    powersource.logCommunicationStatusError("RegStatus.ErrorCert", vals);
                }
            } else {
                registrationResult = 4;
                if (powersource.isAdvancedMode()) {
                    powersource.logCommunicationStatusError("RegStatus.ErrorSslAdv", vals);
                } else {
                    powersource.logCommunicationStatusError("RegStatus.ErrorSsl", vals);
                }
            }
        } catch (SSLException e) {
            // Other TLS errors are also reported as certificate errors (3), but with the
            // troubleshooting help link.
            logger.error("CERTIFICATE ERROR SSLException:", e);
            registrationResult = 3;
            vals.add(ApcHelp.getOnClick(ApcHelp.NETWORK_MANAGEMENT_CARD_TROUBLESHOOTING));
            if (powersource.isAdvancedMode()) {
                powersource.logCommunicationStatusError("RegStatus.ErrorCertAdv", vals);
            } else {
                powersource.logCommunicationStatusError("RegStatus.ErrorCert", vals);
            }
        } catch (Exception e) {
            // Any other exception, including runtime exceptions from the adapter, counts as a
            // connection failure (2).
            logger.error("Unknown Exception:", e);
            registrationResult = 2;
            String errMessageIden;
            if (powersource.isAdvancedMode()) {
                errMessageIden = "RegStatus.ConnectingFailedAdv";
                powersource.logCommunicationStatusError(errMessageIden, vals);
            } else {
                errMessageIden = "RegStatus.ConnectingFailed";
                powersource.logCommunicationStatusError(errMessageIden, vals);
            }
        }
        return ret;
    }

    /**
     * Builds the address, port and protocol values shared by the connection status messages and
     * logs the Connecting entry. IPv6 addresses are bracketed, and the escaped setup name is added
     * in advanced mode. Callers must have checked nmcHost for null first.
     */
    private List<Object> logConnectionAttempt() {
        List<Object> vals = new ArrayList<>();
        if (nmcHost instanceof Inet6Address) {
            vals.add("[" + nmcHost.getHostAddress() + "]");
        } else {
            vals.add(nmcHost.getHostAddress());
        }
        vals.add(Integer.toString(nmcPort));
        vals.add(nmcProtocol);
        if (powersource.isAdvancedMode()) {
            vals.add(StringEscapeUtils.escapeHtml4(powersource.getAdvancedUpsSetupName()));
        }
        powersource.logCommunicationStatusEntry("RegStatus.Connecting", vals);
        return vals;
    }

    private boolean sendRequestToAdapter(String request, String value) {

        boolean retval = true;

        try {
            URL url = new URL(nmcProtocol, nmcHost.getHostAddress(), nmcPort, "/Forms/macontrol1");
            String resp = request + value + ",";

            MD5 m = new MD5();
            m.Init();
            // The comma is added to value after resp was built from the original, so both the
            // hashed text and the posted text end with exactly one comma.
            value += ",";
            m.Update(resp + challenge + username + authPhrase);

            String respText =
                request
                    + URLEncoder.encode(value, UTF8)
                    + m.asHex();
            SetResult results = new SetResult();
            HttpFormPoster poster =
                new HttpFormPoster(
                    url, respText, results, services.getApplicationErrorHandler(),
                    services.getTrustStoreManager(),
                    services.getUnverifiedCertificateManager());
            poster.start();

        } catch (MalformedURLException mue) {
            List<Object> vs = new ArrayList<>();
            vs.add(nmcProtocol);
            vs.add("/Forms/macontrol1");
            powersource.logCommunicationStatusError("RegStatus.RegisteringFailUrl", vs);
            retval = false;
        } catch (UnsupportedEncodingException uee) {
            powersource.logCommunicationStatusError("RegStatus.RegisteringFailEncoding");
            retval = false;
        }
        return retval;
    }

    /**
     * Confirms enrolment by polling the power source's communication status, not by reading the
     * card's reply. If the power source is not listening for events, 7 is set at once with the UDP
     * port, or MISSING when the port cannot be read. Otherwise it polls up to 130 times, each
     * after a CountdownTimer(1) wait. An Integer status of 1 gives result 1, and running out of
     * polls gives 7 with a troubleshooting link.
     */
    private void listenForResponses() {

        String errMessageIden;
        if (!powersource.isListening()) {
            List<Object> vals = new ArrayList<>();
            vals.add("UDP"); // Localize me?
            try {
                vals.add(Integer.toString(powersource.getEventPort()));
            } catch (CommunicationException ce) {
                vals.add("MISSING"); // Localize me?
            }
            registrationResult = 7;
            powersource.logCommunicationStatusEntry("RegStatus.PowerChuteError", vals);
        } else {

            powersource.logCommunicationStatusEntry("RegStatus.Listen");

            boolean gotEnrollment = false;
            int irrelevantMessageCount = 0;

            try {
                DataSourceAdapter datasourceAdapter = (DataSourceAdapter) powersource.getInterface(DataSource.kOid);

                // Poll the communication status until the card reports it is connected
                do {
                    irrelevantMessageCount++;
                    CountdownTimer timer = new CountdownTimer(1);
                    timer.sleep();
                    try {
                        GetResult results = datasourceAdapter.get(Communication.CommunicationStatus.getObjectId());

                        if (results != null) {
                            Object value = results.getValue();
                            if (value instanceof Integer && ((Integer) value) == 1) {
                                gotEnrollment = true;
                            }
                        }
                    } catch (CommunicationException ce) {
                        // A status that cannot be read yet just uses up one of the 130 polls.
                        logger.debug("listenForResponses(): Response not received yet...");
                    }
                } while (!gotEnrollment && irrelevantMessageCount < 130);

                if (gotEnrollment) {
                    powersource.logCommunicationStatusEntry("RegStatus.ListenDone");
                    registrationResult = 1;

                } else {
                    List<Object> vals = new ArrayList<>();
                    vals.add(ApcHelp.getOnClick(ApcHelp.NETWORK_MANAGEMENT_CARD_TROUBLESHOOTING));
                    if (powersource.isAdvancedMode()) {
                        vals.add(StringEscapeUtils.escapeHtml4(powersource.getAdvancedUpsSetupName()));
                        // nmcHost is non-null here, because getChallenge sets 2 without one and
                        // listening is then skipped.
                        if (nmcHost instanceof Inet4Address) {
                            vals.add(nmcHost.getHostAddress());
                        } else if (nmcHost instanceof Inet6Address) {
                            vals.add("[" + nmcHost.getHostAddress() + "]");
                        }
                        errMessageIden = "RegStatus.ListenFailAdv";
                        powersource.logCommunicationStatusError(errMessageIden, vals);
                    } else {
                        errMessageIden = "RegStatus.ListenFail";
                        powersource.logCommunicationStatusError(errMessageIden, vals);
                    }
                    registrationResult = 7;

                }
            } catch (InvalidObjectIdException ioe) {
                // An unknown data source object id leaves registrationResult at 0.
                logger.error("NMCComms - listenForResponse() InvalidObjectError: {}", ioe);
            }
        }
    }
}
