/*
 * Sends a description of this installation (product, build, SKU, OS, JVM, locale, UPS details and
 * a server id) as an ampersand-joined form body over HTTPS, and turns the first line of the reply
 * into an update URL, description and version. TLS trust comes from a "cacerts" key store in the
 * working directory, loaded into one shared socket factory when the class loads and loaded again
 * on the next check if that failed. The proxy host and port come from the SoftwareUpdate
 * configuration section. The proxy user name and password are kept encrypted in permanent storage,
 * and values found in the configuration are moved into storage and removed from the configuration
 * the first time they are read.
 */
package com.meldevo.m11.components.AutoUpdate;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.Omaha.LogUtils;
import com.meldevo.m11.components.StdPowerSource.PowerSourceComponent;
import com.meldevo.m11.util.Base64;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.Encryptor;
import com.meldevo.pcns.configservice.validation.SecretKeyEncryptor;
import com.meldevo.pcns.util.OSVersionInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.crypto.KeyGenerator;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class checks the network for any software updates.
 * 
 */
public class SoftwareUpdateChecker_HTTPS extends SoftwareUpdateChecker  {

    private static final Logger logger = LogManager.getLogger(SoftwareUpdateChecker_HTTPS.class );

    /**
     * Holds both the stored encryption key and the encrypted proxy credentials; when null, the
     * encryptor is never built and the credential setters log and return.
     */
    private IPermanentStorage thePermanentStorage;
    private static final String kEncodingParam = "UTF-8";
    public static final Class KEEP_ME = java.security.Security.class;
    /**
     * Shared by every instance; stays null when the key store could not be loaded, and
     * checkForUpdate then tries to load it again.
     */
    private static SSLSocketFactory theSSLSocketFactory;
    
    //Request Config
    private static final String kUpdateDelimiter = "&";
    private static final String kValueDelimiter = "=";
    //Server return Strings
    private static final String kURL = "URL";
    private static final String kDesc = "DESC";
    private static final String kVer = "VER";
    /**
     * Compared case-insensitively against the trimmed first reply line; a match means no update
     * and clears the URL and description.
     */
    private String kNoUpdateAvailable = "OK";
    /**
     * Matched as a prefix of the trimmed reply, so any text after it still counts as a rejected
     * request.
     */
    private String kMalformedRequest = "Malformed Request";
    
    //Data Strings
    private static final String  kProductNameField = "ProductName";
    private static final String  kProductVersionField = "ProductVersion";
    private static final String  kDevBuildField = "DevBuild";
    private static final String  kSkuName = "SKUName";      
    private static final String  kOSNameField = "OSName";
    private static final String  kOSVersionField = "OSVersion";
    private static final String  kJVMVersionField = "JVMVersion";
    private static final String  kLanguageField = "Language";
    private static final String  kCountryField = "Country";
    private static final String  kServerUID = "ServerID";
    private static final String  kUPSModelField = "UPSModel";
    private static final String  kUPSSerialNoField = "UPSSerialNo";
    private static final String  kUPSFWField = "UPSFWRev";

    
    /**
     * Used only to encrypt and decrypt the stored key itself; the credentials go through the
     * encryptor below.
     */
    private SecretKeyEncryptor secretKeyEncryptor = new SecretKeyEncryptor();
    /**
     * Stays null until initializeEncryptor finds permanent storage; the getters then read no
     * stored credentials and the setters store nothing.
     */
    private Encryptor encryptor = null;

    static {
        // Runs once when the class loads; because initHTTPS catches every exception, a missing or
        // bad key store only leaves the factory null and never stops the class from loading.
        initHTTPS();
    }

    
    private static void initHTTPS() {
    	// Create and init a custom SSLContext
        InputStream in = null;  	            
    	try {
            in = new FileInputStream("cacerts");
    	    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    	    // A null password loads the store without checking its integrity, which is enough for
    	    // a trust-only store of CA certificates.
    	    keystore.load(in, null);
    	    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
    	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
    	    tmf.init(keystore);
    	    SSLContext context = SSLContext.getInstance("TLS");
    	    // No key managers are given, so no client certificate is offered; only the loaded CA
    	    // certificates decide which servers are trusted.
    	    context.init(null, tmf.getTrustManagers(), null);
    	    theSSLSocketFactory = context.getSocketFactory();
                	    
    	} catch (Exception e) {
    	    logger.error("Unable to initialise Software Update checker", e);
    	} finally {
            if ( in != null )
            {
                try
                {
                    in.close();
                } 
                catch (IOException e)
                {
                    logger.trace("close stream failed", e);
                }
            }
        }            	
    }    

    /**
     * Storage must be assigned before initializeEncryptor runs, since that method reads and writes
     * the key through it.
     */
    public SoftwareUpdateChecker_HTTPS(String aServerURL, IPermanentStorage theM11Storage){
        super(aServerURL);  
        thePermanentStorage = theM11Storage;
        initializeEncryptor();
    }

    @Override
    public Boolean checkForUpdate() {
        logger.info( "checkForUpdate ->" );
        
        Boolean result = Boolean.FALSE;
        
        // Retries the key store load so a "cacerts" file added after class loading is picked up
        // without a restart.
        if ( theSSLSocketFactory == null )
        {
            initHTTPS();
        }
        
        
        HttpsURLConnection http = null;
        PrintStream post_out = null;
        try
        {
            URL url;
            url = new URL(serverURL);  
            // Null when no proxy is configured or the configured value is blank, in which case the
            // connection goes direct.
            String proxyURL = getHTTPSProxy();
            
            // Need a proxy port
            if ( proxyURL != null )
            { 
                Integer proxyPort = getHTTPSProxyPort();
                logger.debug("Using proxy:" + proxyURL + ":" + proxyPort);
                String user     = getHTTPSProxyUsername();
                final String pass = getHTTPSProxyPassword();
                // Credentials are installed only when a user name is stored; a stored password
                // with no user name is not used, and a missing password becomes an empty char
                // array.
                if(user != null){
                    Authenticator authenticator = new Authenticator() {
                        public PasswordAuthentication getPasswordAuthentication() {
                            if (getRequestorType() != RequestorType.PROXY) {
                                return null;
                            }
                            return (new PasswordAuthentication(user, pass != null ? pass.toCharArray() : new char[0]));
                        }
                    };
                    // Installs a JVM-wide default Authenticator; it answers only proxy challenges,
                    // so other servers in the process get no credentials.
                    Authenticator.setDefault(authenticator);
                }
                // A configured port outside 0 to 65535 makes InetSocketAddress throw
                // IllegalArgumentException, which the catch below turns into status 3.
                InetSocketAddress proxyInet = new InetSocketAddress(proxyURL, proxyPort );
                Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInet);
                http = (HttpsURLConnection) url.openConnection(proxy);
            }else{
                logger.debug("No Proxy Configured");
                http = (HttpsURLConnection) url.openConnection();  
            }
            // Each read from the server may wait up to 10 seconds before a SocketTimeoutException,
            // an IOException that ends as status 3.
            http.setReadTimeout(10000);
            http.setRequestMethod("GET");
            http.setDoOutput(true);
            http.setDoInput(true);
            // If the key store never loaded, the factory is null and this call throws
            // IllegalArgumentException, giving status 3 and a false result.
            http.setSSLSocketFactory(theSSLSocketFactory);
            // Getting the output stream opens the connection, so the body is written here and the
            // later connect() call has nothing left to do.
            OutputStream out = http.getOutputStream();
            post_out = new PrintStream(out);
            
            //Build request
            String product_name_enc = URLEncoder.encode(product_name, kEncodingParam);
            String product_version_enc = URLEncoder.encode(product_version, kEncodingParam);
            String dev_build_enc = URLEncoder.encode(dev_build, kEncodingParam);
            String skuname_enc = URLEncoder.encode(skuName, kEncodingParam);
            String ups_model_enc = URLEncoder.encode(ups_model, kEncodingParam);
            String ups_serial_no_enc = URLEncoder.encode(ups_serial_no, kEncodingParam);
            String ups_fw_enc = URLEncoder.encode(ups_fw, kEncodingParam);
            String uniqueid_enc = URLEncoder.encode(uniqueid, kEncodingParam);
            OSVersionInfo os = OSVersionInfo.getOSVersionInfo();
            String os_name = os.getOSname();
            String os_name_enc = URLEncoder.encode(os_name, kEncodingParam);
            String os_ver = os.getOSversion();
            String os_ver_enc = URLEncoder.encode(os_ver, kEncodingParam);
            // Version and vendor are joined with a space, which URLEncoder turns into "+", so
            // "17.0.2 Acme" is sent as "17.0.2+Acme".
            String jvm_ver = System.getProperty("java.version") + " " + System.getProperty("java.vendor");
            String jvm_ver_enc = URLEncoder.encode(jvm_ver, kEncodingParam);
            String language = Locale.getDefault().getLanguage();
            String language_enc = URLEncoder.encode(language, kEncodingParam);
            String country = Locale.getDefault().getCountry();
            String country_enc = URLEncoder.encode(country, kEncodingParam);
            StringBuilder args = new StringBuilder();
            // Builds a body such as "ProductName=X&ProductVersion=1.0&SKUName=S&...&ServerID=abc",
            // with each value URL-encoded in UTF-8.
            args.append(kProductNameField+kValueDelimiter+product_name_enc+kUpdateDelimiter);
            args.append(kProductVersionField+kValueDelimiter+product_version_enc+kUpdateDelimiter);
            // The DevBuild field is sent only when the flag is exactly "1"; any other value leaves
            // the field out.
            if(dev_build.equals("1")) {
                args.append(kDevBuildField+kValueDelimiter+dev_build_enc+kUpdateDelimiter);
            }
            args.append(kSkuName+kValueDelimiter+skuname_enc+kUpdateDelimiter);
            args.append(kOSNameField+kValueDelimiter+os_name_enc+kUpdateDelimiter);
            args.append(kOSVersionField+kValueDelimiter+os_ver_enc+kUpdateDelimiter);
            args.append(kJVMVersionField+kValueDelimiter+jvm_ver_enc+kUpdateDelimiter);
            args.append(kLanguageField+kValueDelimiter+language_enc+kUpdateDelimiter);
            args.append(kCountryField+kValueDelimiter+country_enc+kUpdateDelimiter);
            args.append(kUPSModelField+kValueDelimiter+ups_model_enc+kUpdateDelimiter);
            args.append(kUPSSerialNoField+kValueDelimiter+ups_serial_no_enc+kUpdateDelimiter);
            args.append(kUPSFWField+kValueDelimiter+ups_fw_enc+kUpdateDelimiter);
            // The last pair has no trailing "&" so the body ends with the server id value.
            args.append(kServerUID+kValueDelimiter+uniqueid_enc);
            logger.debug("Request: " + args.toString());
            // println appends a line separator after the body.
            post_out.println(args.toString());
            
            //SEND Request
            http.connect();  
       
            // Marks that the request was sent; a failed response read or a non-200 code later
            // replaces it with 3 or 4.
            status = 1;
            
            // Only a 200 reply is parsed; any other code skips parsing and leaves the earlier
            // update fields as they were.
            if (http.getResponseCode() == 200) {
                InputStream HTTP_in = null;
                BufferedReader response_in = null;
                InputStreamReader inputStreamReader = null;
                try 
                {
                    HTTP_in = http.getInputStream();
                    inputStreamReader = new InputStreamReader(HTTP_in);
                    response_in = new BufferedReader(inputStreamReader);
                    // DO update check
                    String reply =response_in.readLine();
                    // Parse reply
                    if(reply != null){
                        reply = reply.trim();                        
                        if(reply.equalsIgnoreCase(kNoUpdateAvailable)){
                            logger.debug("No update available");
                            updateURL = null;
                            updateDesc = null;
                        }else if(reply.startsWith(kMalformedRequest)){
                            logger.error("Malformed Request:" + args.toString());
                            updateURL = null;
                            updateDesc = null;
                        }else{
                            logger.debug("Reply:"+reply);
                            // The result is true for any reply that is neither "OK" nor a
                            // rejection, even when it holds no recognised name/value pair.
                            parseUpdatePath(reply);
                            result = true;
                        }   
                    }           
                }
                finally
                {
                    // Closing the raw stream first and then the readers is harmless, because each
                    // close runs only on a stream that was opened and repeat closes do nothing.
                    if (HTTP_in != null)
                    {
                        HTTP_in.close();
                        HTTP_in = null;
                    }
                    if (response_in != null)
                    {
                        response_in.close();
                        response_in = null;
                    }
                    if (inputStreamReader != null)
                    {
                        inputStreamReader.close();
                        inputStreamReader = null;
                    }
                }
            } else {
                // The second getResponseCode call returns the code already read, so no new request
                // is made.
                logger.error("http " + http.getResponseCode());
                status = 4;
            }
        }
        catch (MalformedURLException e)
        {
            // MalformedURLException extends IOException, so it must be caught first to give the
            // bad server URL its own status 2.
            logger.error(e);
            status = 2;
        }
        catch (IOException e)
        {
            logger.error(e);
            status = 3;
        }
        catch (java.lang.IllegalArgumentException e){
            logger.error(e);
            status = 3;
        }
        finally
        {
            // Runs on success and on every caught failure, so the request stream is closed and the
            // connection released each time.
            if ( post_out != null)
            {
                post_out.close();
            }
            if ( http != null)
            {
                http.disconnect();
            }
        }          
        
        logger.info( "checkForUpdate <-" );
        return result;
        
    }

    
    /**
     * Splits the reply on "&" and each pair on "=" with the delimiters kept, so "DESC=ab==" yields
     * DESC, =, ab, =, = (five tokens) and is rebuilt as "ab==". Pairs with fewer than three
     * tokens, such as "URL=" or "DESC", are skipped, and unknown names are ignored. Values are
     * Base64-decoded through the project's Base64 class and made into Strings with the platform
     * default charset.
     */
    private void parseUpdatePath(String aValue){
            
        if(aValue != null){
            StringTokenizer tokenizer = new StringTokenizer(aValue, kUpdateDelimiter);
            while(tokenizer.hasMoreTokens()){
                String name_value_pair = tokenizer.nextToken();
                StringTokenizer name_tok = new StringTokenizer(name_value_pair,kValueDelimiter, true);
                // At least a name, the "=" and one value token are needed; empty pairs from "&&"
                // never appear because StringTokenizer skips empty tokens.
                if(name_tok.countTokens() >=3){
                    String name = name_tok.nextToken();
                    // skip the '=' delimiter
                    name_tok.nextToken();
                    StringBuilder encoded_str = new StringBuilder(name_tok.nextToken()); 
                    //Rejoin any '=' characters from the base64 padding
                    while(name_tok.hasMoreTokens()){
                        encoded_str.append(name_tok.nextToken());
                    } 
                    if(name.equals(kURL)){
                        // The decoded URL is kept only if java.net.URL accepts it; otherwise it is
                        // cleared and status becomes 4, yet checkForUpdate still returns true.
                        updateURL = new String(Base64.decode(encoded_str.toString().toCharArray()));
                        try{
                            new URL(updateURL);
                        }catch(MalformedURLException e){
                            updateURL = null;
                            status = 4;
                        }                       
                    }else if(name.equals(kDesc)){
                        updateDesc = new String(Base64.decode(encoded_str.toString().toCharArray()));
                    } else if(name.equals(kVer)){
                        updateVersion = new String(Base64.decode(encoded_str.toString().toCharArray()));
                    }                    
                }
            }            
        }        
    }

    // Encryption methods

    /**
     * This method is used to create the objects related to authentication
     * data storage, encryption and decryption.
     */
    private void initializeEncryptor()
    {
        // Without storage the key cannot be kept or recovered, so the encryptor is left null.
        if ( thePermanentStorage != null )
        {
            String keyValue;
            try
            {
                // The key is stored encrypted under the shared component id, so every part of the
                // program reading that entry decrypts with the same key.
                Object value = thePermanentStorage.readData( PowerSourceComponent.kSharedComponentId, "JasyptRandomNumber" );
                
                keyValue = secretKeyEncryptor.getDecryptedValue( (String) value );
            }
            catch (StorageEntryException e)
            {
                // Any storage failure, including a missing entry, leads to a new key; a failed
                // write is dropped, so the new key lasts only for this instance and a later
                // construction makes another.
                keyValue = GetRandomNumber();
                if ( keyValue == null ){
                    logger.error("Unable to initialise Encryptor");
                }else{
                    try
                    {
                        // Save the random number key generator for an identification key used by encryptor
                        String requiredValue = secretKeyEncryptor.getEncryptedValue( keyValue );
                        thePermanentStorage.writeData( PowerSourceComponent.kSharedComponentId, "JasyptRandomNumber", requiredValue );
                    }
                    catch (StorageEntryException e1) {}
                }
            }
            // Built from the recovered or new key, or from null when key generation failed.
            encryptor = new Encryptor( keyValue );
        }
    }

    /**
     * Makes a random DES key from a fresh SecureRandom and returns its 8 encoded bytes in standard
     * Base64, a 12-character string ending in one "=". Returns null only when the DES algorithm is
     * not available.
     */
    public String GetRandomNumber()
    {
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance("DES");
            generator.init(new SecureRandom());

            Key key = generator.generateKey();
           
            return java.util.Base64.getEncoder().encodeToString(key.getEncoded());
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(e);
            return null;
        }
    }

    
    /**
     * This method sets the Proxy authorisation user name into the permanent storage
     * after encrypting it.
     * 
     * @param aUserName the user name to set
     */
    public synchronized void setHTTPProxyUser( String aUserName)
    {
        if (thePermanentStorage == null)
        {
             logger.error("Permanent Storage is not set");
             return;
        }
        // Reading the current name may also move a user name from the configuration into storage
        // before the comparison.
        String theCurrentUserName = getHTTPSProxyUsername();
        //NOTE: The proxy user name is stored under the UpdateFrequency permanent storage key.
        try
        {
            if (encryptor != null)
            {
               // A null name never clears the stored one, and a name equal to the stored value is
               // not written again.
               if (aUserName != null && !aUserName.equals(theCurrentUserName))
               {
                   String encrypted = encryptor.getEncryptedValue( aUserName );
                   thePermanentStorage.writeData( AutoUpdateComponent.kComponentId, "UpdateFrequency", encrypted );
               }
            }
        }
        catch (StorageEntryException e)
        {
            logger.error("setHTTPProxyAuthDetails: " + e.getMessage());
        }
    }

    
    /**
     * This method sets the proxy authorisation password into the permanent storage
     * after encrypting it.
     * 
     * @param aPassword the password to set
     */
    public synchronized void setHTTPProxyPassword( String aPassword)
    {
        if (thePermanentStorage == null)
        {
             logger.error("Permanent Storage is not set");
             return;
        }
        // Like the user name getter, this read may first move a configured password into storage.
        String theCurrentPassword = getHTTPSProxyPassword();
        //NOTE: The proxy password is stored under the UpdateNumber permanent storage key.
        try
        {
            if (encryptor != null)
            {
                // A null password leaves the stored one in place; an unchanged password causes no
                // write.
                if (aPassword != null && !aPassword.equals(theCurrentPassword))
                {
                    String encrypted = encryptor.getEncryptedValue( aPassword );
                    thePermanentStorage.writeData( AutoUpdateComponent.kComponentId, "UpdateNumber", encrypted );
                }
            }
        }
        catch (StorageEntryException e)
        {
            logger.error("setHTTPProxyPassword: " + e.getMessage());
        }
    }

    /**
     * This method returns the Proxy User Name from the permanent storage.
     * 
     * @return The decrypted Proxy User Name; null if the proxy user name
     *         is not found.
     */
    public synchronized String getHTTPSProxyUsername()
    {
        //NOTE: If a user name is set in the INI config, store it in the permanent storage
        //as UpdateFrequency and clear it from the config.
        
        
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        // A user name found in the configuration replaces the stored one: its trimmed value is
        // encrypted and written, and the change is logged with the old and new names.
        if (config.containsKey("SoftwareUpdate", "username"))
        {   
            try
            {
                String ini = config.getString("SoftwareUpdate", "username");      
                ini=ini.trim();
                if (!ini.isEmpty())
                {
                    logger.debug("Got User from INI: " + ini);
                    // Logged as the old name when nothing readable is stored yet.
                    String old = "blank";
                    try
                    {
                        Object username = thePermanentStorage.readData( AutoUpdateComponent.kComponentId, "UpdateFrequency" );
                        if (username instanceof String)
                        {
                            old = encryptor.getDecryptedValue( (String) username );
                        }
                    }
                    catch (StorageEntryException e)
                    {
                        logger.debug("getHTTPSProxyUsername: ", e);
                    }
                    LogUtils.logMessage("ProxyUserNameChangedIni", old, ini);
                    String encrypted = encryptor.getEncryptedValue( ini );
                    thePermanentStorage.writeData( AutoUpdateComponent.kComponentId, "UpdateFrequency", encrypted );
                }
            }
            catch (ConversionException e)
            {
                logger.error(e);
            }
            catch (StorageEntryException e)
            {
                logger.error(e);
            }
            // The configuration entry is cleared even when it was blank or the move failed, so it
            // is handled on one call only.
            config.setProperty("SoftwareUpdate", "username", null);
        }
        String Username = null;
        // After any move, the name is read back from storage; the result is null when no entry is
        // stored or the read fails.
        if (thePermanentStorage != null && encryptor != null)
        {
            Object username;
            try
            {
                username = thePermanentStorage.readData( AutoUpdateComponent.kComponentId, "UpdateFrequency" );
                if (username instanceof String)
                {
                    Username = encryptor.getDecryptedValue( (String)username );
                }
            }
            catch (StorageEntryException e)
            {
                logger.debug("getHTTPSProxyUsername: ", e);
            }
        }
        else
        {
            logger.error("Permanent storage is not set");
        }
        
        return Username;
    }

    /**
     * This method returns the Proxy password from the permanent storage.
     * 
     * @return The decrypted proxy password; null if the proxy password
     *         is not found.
     */
    public synchronized String getHTTPSProxyPassword()
    {
        String vPassword = null;
        //Override INI config for password if set
        
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        // A configured password replaces the stored one the same way as the user name, but the log
        // records only that it changed, not its value.
        if (config.containsKey( "SoftwareUpdate", "password"))
        {
            try
            {
                String iniPass = config.getString("SoftwareUpdate", "password");
                
                iniPass = iniPass.trim();
                if (!iniPass.isEmpty())
                {
                    LogUtils.logMessage("ProxyPasswordChangedIni");
                    String encrypted = encryptor.getEncryptedValue( iniPass );
                    thePermanentStorage.writeData( AutoUpdateComponent.kComponentId, "UpdateNumber", encrypted );
                }
            }
            catch (ConversionException e)
            {
                logger.error(e);
            }
            catch (StorageEntryException e)
            {
                logger.error(e);
            }
            
            // Cleared whether or not the value was blank or stored, so a later call sees no
            // configured password.
            config.setProperty("SoftwareUpdate", "password", null);
        }
        
        if (thePermanentStorage != null && encryptor != null)
        {
            Object password;
            try
            {
                password = thePermanentStorage.readData( AutoUpdateComponent.kComponentId, "UpdateNumber" );
                if (password instanceof String)
                {
                    vPassword = encryptor.getDecryptedValue( (String)password );
                }
            }
            catch (StorageEntryException e)
            {
                logger.debug("getHTTPSProxyPassword: ", e);
            }
        }
        else
        {
            logger.error("Permanent storage is not set");
        }
        
        return vPassword;
    }

    /**
     * A null host clears the setting only when one is set, writing "" which getHTTPSProxy reads as
     * no proxy. A host equal to the current one writes nothing, and any other value is stored as
     * given, untrimmed.
     */
    public static synchronized void setHTTPProxy( String aIp)
    {
        String theCurrentIp = getHTTPSProxy();
        if (aIp == null)
        {
            if (theCurrentIp != null)
            {
                ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
                config.setProperty( "SoftwareUpdate", "updateProxy", "");
            }
        }
        else if (!aIp.equals(theCurrentIp))
        {
            ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
            config.setProperty( "SoftwareUpdate", "updateProxy",aIp);
        }
    }
    
    public static synchronized void setHTTPProxyPort( String aPort)
    {
        Integer theCurrentPort = getHTTPSProxyPort();
        // An unset port reads as 80, so a null argument with no port configured changes nothing.
        if (aPort == null && theCurrentPort == 80)
            return;
        else if (aPort == null || "".equals(aPort))
        {
            ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
            config.setProperty( "SoftwareUpdate", "updateProxyPort", null);
        }
        else if (theCurrentPort != null && aPort.equals(theCurrentPort.toString()))
        {
            return;
        }
        else
        {
            ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
            // A non-numeric value such as "80a" or one with spaces makes Integer.valueOf throw
            // NumberFormatException to the caller, and nothing is stored.
            config.setProperty( "SoftwareUpdate", "updateProxyPort", Integer.valueOf(aPort));
        }
    }
    
    /**
     * Returns the configured proxy host as stored, or null when the key is absent, blank or cannot
     * be read as a string.
     */
    public static String getHTTPSProxy()
    {
        String serverIP = null;
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

        try
        {
            if (config.containsKey("SoftwareUpdate", "updateProxy") )
            {
                serverIP = config.getString("SoftwareUpdate", "updateProxy");
    
                if (serverIP.trim().equals(""))
                    serverIP = null;
    
            }
        }
        catch (ConversionException e) {
            logger.error(e);
        }
        
        return serverIP;
    }
    
    /**
     * Starts from 80 and replaces it only when a non-blank value converts to an int; a blank
     * value, a failed conversion or any other exception is logged and leaves 80.
     */
    public static Integer getHTTPSProxyPort()
    {
        Integer port = Integer.valueOf(80); // default proxy port
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        try
        {
            if (config.containsKey("SoftwareUpdate", "updateProxyPort"))
            {
                String theAnswer = config.getString("SoftwareUpdate", "updateProxyPort");
                if (theAnswer != null && !( theAnswer.trim().equals("")))
                {
                    logger.debug("Converting to int port value:" + theAnswer);
                    port = config.getInt("SoftwareUpdate", "updateProxyPort");
                }
                else
                {
                    logger.debug("Using default update proxy port 80");
                }
            }
        }
        // trap should the user set the Proxy off to blank
        catch (ConversionException e)
        {
            logger.error(e);
        }
        catch( NoSuchElementException e1)
        {
            logger.debug("Update Proxy Port missing.  Probably blank");            
        }
        catch( Exception e2)
        {
            logger.error(e2);
        }

        return port;
    }


    
}
