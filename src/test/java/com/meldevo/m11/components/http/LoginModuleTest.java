package com.meldevo.m11.components.http;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.components.http.security.APCLoginModule;
import com.meldevo.util.SecurityProvider;
import java.nio.file.Path;
import java.security.Principal;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.eclipse.jetty.security.jaas.callback.DefaultCallbackHandler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web UI's login realm (AgentLogin): the configured user's password is accepted, other credentials are not. */
class LoginModuleTest
{
    @TempDir Path theDir;
    private String theStoredHash;

    /**
     * The configuration is built in code, so no JAAS file is read. Every name, "AgentLogin"
     * included, gets the one REQUIRED module, so login fails whenever that module refuses.
     */
    private static final Configuration kConfig = new Configuration() {
        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String aName) {
            return new AppConfigurationEntry[] { new AppConfigurationEntry(APCLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
        }
    };

    @BeforeEach
    void configureUser() throws Exception
    {
        // A fresh store in the temporary folder for each test, so no user carries over between
        // tests.
        XmlPermanentStorage store = new XmlPermanentStorage(theDir.resolve("m11.cfg").toString(), theDir.resolve("m11.bak").toString());
        // The provider is initialised on the store first, before any hash or sealed string is made
        // with it.
        SecurityProvider.init(store);
        theStoredHash = SecurityProvider.getHashString("s3cret");
        // Only the hash of the password is stored, sealed under "SecurityPasswords" with the key
        // "admin".
        SecurityProvider.setSealedString(store, "SecurityPasswords", "admin", theStoredHash);
        APCLoginModule.setPermanentStorage(store);
    }

    private Subject login(String aUser, Object aPassword) throws LoginException
    {
        DefaultCallbackHandler handler = new DefaultCallbackHandler();
        handler.setUserName(aUser);
        handler.setCredential(aPassword);
        Subject subject = new Subject();
        new LoginContext("AgentLogin", subject, handler, kConfig).login();
        return subject;
    }

    @Test
    void configuredUserLogsInWithTheUserRole() throws Exception
    {
        Set<String> names = login("admin", "s3cret").getPrincipals().stream().map(Principal::getName).collect(Collectors.toSet());
        assertTrue(names.contains("admin"), names.toString());
        // A successful login adds the "user" role beside the principal named after the user.
        assertTrue(names.contains("user"), names.toString());
    }

    @Test
    void wrongPasswordStoredHashAndUnknownUserAreRefused()
    {
        assertThrows(LoginException.class, () -> login("admin", "wrong"));
        // The stored hash itself is not accepted as the password.
        assertThrows(LoginException.class, () -> login("admin", theStoredHash));
        assertThrows(LoginException.class, () -> login("nobody", "s3cret"));
    }
}
