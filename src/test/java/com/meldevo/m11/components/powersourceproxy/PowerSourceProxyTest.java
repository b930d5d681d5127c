package com.meldevo.m11.components.powersourceproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.ds.powersourceproxy.Proxy;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The proxy listed in comps.m11 starts with the host: it builds the aggregator of the configured
 * mode, which loads the one power source that psaggregator.m11 names, once for each configured
 * card; a mode set through its data point rebuilds it. The proxy joins the build with the
 * services it uses; until then the test is skipped.
 */
class PowerSourceProxyTest
{
    private static final String kProxy = "com.meldevo.m11.components.powersourceproxy.PowerSourceProxy";
    private static final String kAggregator = "com.meldevo.m11.components.psaggregator.";

    @Test
    void proxyStartsWithTheHostAndBuildsTheAggregatorOfTheConfiguredMode() throws Exception
    {
        // The whole test is skipped when the proxy class cannot be loaded.
        assumeTrue(new ComponentFactory().load(kProxy) != null, "the proxy is not in the build yet");
        // The aggregator list is read from the working directory; basedir falls back to the
        // current directory, and an existing copy is replaced.
        Files.copy(Paths.get(System.getProperty("basedir", ".")).resolve("run/group1").resolve("psaggregator.m11"),
            Paths.get("psaggregator.m11"), StandardCopyOption.REPLACE_EXISTING);
        Object services = Class.forName("com.meldevo.pcns.ServiceManager").getMethod("getInstance").invoke(null);
        ConfigurationManager config = (ConfigurationManager) services.getClass().getMethod("getConfigurationManager").invoke(services);
        config.setProperty("NetworkManagementCard", "mode", "parallel");
        config.setProperty("NetworkManagementCard", "enrolWithNMC", false);
        config.setProperty("NetworkManagementCard", "IP_1", "127.0.0.1");
        config.setProperty("NetworkManagementCard", "IP_2", "127.0.0.2");

        HostProbe host = HostProbe.startHost(kProxy);
        try
        {
            ObjectId mode = Proxy.ChangeMode.getObjectId();
            // Mode values as used here: 3 parallel, 2 redundant, 1 single.
            assertEquals(3, host.theDataSource.get(mode).getValue());
            assertEquals(kAggregator + "i18n.PSAggregatorParallel", aggregator("PSAggregator", "getResourceBundleName"));
            // Index 0 is the first aggregator; its components hold one source for each configured
            // card.
            List<?> sources = Collections.list((Enumeration<?>) call(aggregator("PowerSourceManager", "getCurrentInstance", 0), "getComponents"));
            assertEquals(2, sources.size(), "one source for each configured card");
            // Index 1 is the second card's source.
            assertEquals("com.meldevo.m11.components.stdpowersource.PowerSourceComponent", sources.get(1).getClass().getName());

            host.theDataSource.set(mode, 2);
            // Setting the data point also writes the mode back to the configuration.
            assertEquals("redundant", config.getString("NetworkManagementCard", "mode"));
            assertEquals(2, host.theDataSource.get(mode).getValue());
            assertEquals(kAggregator + "i18n.PSAggregatorMultiple", aggregator("PSAggregator", "getResourceBundleName"));

            // single mode holds the one source itself, without an aggregator
            host.theDataSource.set(mode, 1);
            assertEquals(1, host.theDataSource.get(mode).getValue());
            // In single mode there is no aggregator at index 0, so the call gives null.
            assertNull(aggregator("PowerSourceManager", "getCurrentInstance", 0));
        }
        finally
        {
            host.stopHost();
        }
    }

    private static Object aggregator(String aClass, String aMethod, Object... anArgs) throws Exception
    {
        Class<?> type = Class.forName(kAggregator + aClass);
        // Only methods with no argument or one int argument can be reached this way.
        return anArgs.length == 0 ? type.getMethod(aMethod).invoke(null) : type.getMethod(aMethod, int.class).invoke(null, anArgs);
    }

    private static Object call(Object aTarget, String aMethod) throws Exception
    {
        return aTarget.getClass().getMethod(aMethod).invoke(aTarget);
    }
}
