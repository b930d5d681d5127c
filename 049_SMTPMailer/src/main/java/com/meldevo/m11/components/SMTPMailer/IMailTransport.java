/*
 * Declares how mail is sent: getter and setter pairs for SMTP host, sender address, authentication
 * flag and credentials, plus sendMessage, which the event consumer calls after taking the From
 * address from getOriginatingAddress.
 */
package com.meldevo.m11.components.SMTPMailer;

public interface IMailTransport {
    public final static String mailhost = null;

    public String getMailhost();
    public boolean setMailhost(String host);        

    public String getOriginatingAddress();
    public boolean setOriginatingAddress(String newAddr);

    public String getSmtpAuthenticationEnabled();
    public boolean setSmtpAuthenticationEnabled(String newVal);    

    public String getSmtpServerUsername();
    public boolean setSmtpServerUsername(String newUser);
    
    public String getSmtpServerPassword();
    public boolean setSmtpServerPassword(String newPass);
        
    /**
     * The event consumer catches any exception thrown here and only traces it, so a failed send is
     * dropped without a retry.
     */
    public void sendMessage(MailMessage m) throws SMTPMailConfigException;
}
// end IMailTransport.java
