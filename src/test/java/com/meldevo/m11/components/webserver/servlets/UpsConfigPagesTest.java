package com.meldevo.m11.components.webserver.servlets;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.components.powersourceproxy.PowerSourceProxy;
import com.meldevo.m11.components.webserver.WebUi;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import java.net.InetAddress;
import java.net.http.HttpResponse;
import nmcstandin.NmcStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The card configuration pages against the card stand-in: the card's page shows it and an unknown
 * card is refused, the credentials check passes.
 */
class UpsConfigPagesTest
{
    /** Listed before the proxy: keeps the user, the card's user too, in m11.cfg as the wizard or silent configuration does. */
    public static class Credentials implements IM11Component
    {
        public String getComponentVersion() { return "1"; }
        public ComponentID getComponentID() { return new ComponentID("Credentials"); }
        public String getComponentName() { return "Credentials"; }
        public void init(IPermanentStorage aStorage)
        {
            AuthHelper auth = ServiceManager.getInstance().getAuthHelper();
            auth.setPermanentStorage(aStorage);
            auth.setPowerChuteUsername("apc");
            auth.setPowerChutePassword("Web-pass1");
            auth.setAuthenticationPhrase("authPhrase1");
        }
        public void start() {}
        public void stop() {}
        public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
        {
            // Only the component interface is served; any other id is refused.
            if (anOid.equals(M11Component.kOid)) return this;
            throw new InvalidObjectIdException();
        }
    }

    NmcStandIn theCard;
    WebUi theUi;

    /** Starts the card and the host with the card, its credentials and one group in the ini, in that mode. */
    void start(String aMode) throws Exception
    {
        // The card expects the same user and phrase that Credentials stores.
        theCard = new NmcStandIn(InetAddress.getLoopbackAddress(), 0, false, 3052, "apc", "authPhrase1");
        theCard.start();
        // Sets the mode, puts the card's HTTP port in place of the first "port = 80", and inserts
        // group A's section just before [EventLog].
        theUi = new WebUi(new String[] {"mode = single", "mode = " + aMode,
            "port = 80\n", "port = " + theCard.getHttpPort() + "\n",
            "\\[EventLog\\]", "[advanced_ups_setup_0]\nsetup_name = GroupA\nip_addresses = 127.0.0.1\nups_required_for_load = 1\n\n[EventLog]"},
            Credentials.class.getName(), PowerSourceProxy.class.getName());
        // Logs in with the user and password that Credentials stored.
        theUi.login("apc", "Web-pass1");
    }

    @AfterEach
    void stop() throws Exception
    {
        theUi.stop();
        theCard.stop();
    }

    @Test
    void theCardsPageShowsItAndItsCredentialsCheckPasses() throws Exception
    {
        start("single");
        HttpResponse<String> page = theUi.get("/upsconfig?nmcip=127.0.0.1");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("127.0.0.1") && page.body().contains(theCard.getState().model), page.body());
        assertFalse(page.body().contains("MISSING RESOURCE STRING"), page.body());
        // The credentials check is posted with no fields.
        assertTrue(theUi.post("/CheckNMCDetails").body().contains("id=\"checkDetails\">Success Text</div>"));
        // An address that is not a configured card is answered 400.
        assertEquals(400, theUi.get("/upsconfig?nmcip=127.0.0.9").statusCode());
    }
}
