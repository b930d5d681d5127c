package com.meldevo.m11.components.SMTPMailer;

/**
 * Interface used by the adapter to transmit mail messages
 */
public interface IMailTransport {
    /**
     * Interface fields are implicitly static final, so this is a constant null shared by all
     * implementations, not per-transport state.
     */
    String mailhost = null;

    /**
     * Return the IP address of the sending mailhost.
     * @return  A String containing either the IP address or hostname of the sending mailhost.
     */
    String getMailhost();


    /**
     * Set the IP address of the sending mailhost.
     * @param   mailhost    A String containing either the IP address or hostname of the sending mailhost.
     * @return  true if set, false if not.
     */
    boolean setMailhost(String mailhost);


    /**
     * Used by the adapter as the From address of every message.
     */
    String getOriginatingAddress();

    boolean setOriginatingAddress(String anAddress);

    String getSmtpAuthenticationEnabled();

    boolean setSmtpAuthenticationEnabled(String anAuthenticationEnabled);

    /** "true" when an SSL or STARTTLS server's certificate must name the mail host. */
    String getSmtpCheckServerIdentityEnabled();

    boolean setSmtpCheckServerIdentityEnabled(String aCheckEnabled);

    Integer getSmtpPort();

    boolean setSmtpPort(int anSmtpPort);

    Integer getSmtpProtocol();

    boolean setSmtpProtocol(int anSmtpProtocol);

    String getSmtpServerUsername();

    boolean setSmtpServerUsername(String anUsername);

    String getSmtpServerPassword();

    boolean setSmtpServerPassword(String anPassword);


    /**
     * sendMessage()
     * Send a MailMessage object via this transport.  To and From addresses are taken
     * from the message itself.
     */
    public void sendMessage(MailMessage aMessage) throws SMTPMailConfigException;
}
