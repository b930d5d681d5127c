/*
 * Runs MicroLink data objects, data models and a filter module against dynamic proxies built by
 * standIn, so each test decides only the few device answers it needs and reads back what the code
 * under test computed or wrote. The device translator proxies feed the FirmwareRevision and
 * OutputVoltageSelection objects; the slave proxies feed the manufacturer data, internal network
 * and minimum return capacity module. The cloud test registers its models in the static
 * DataModelRegistry, so those registrations stay visible to later code in the same JVM. The last
 * test keeps a mutable map of values that the proxy's setData writes and getData reads, so a set
 * and the following get meet in the same place.
 */
package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkInternalNetwork;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkManufacturerData;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.FirmwareRevision;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputVoltageSelection;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBinaryPointIntegerUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.MinimumReturnCapacityFilterModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The MicroLink power source's data objects, models and modules on plain stand-ins for the
 * configuration, the device translator and the MicroLink slave (the agent-started tests share one
 * data model registry and component manager, which these cases fill with stand-ins).
 */
class MicroLinkDataObjectsTest
{
    /** A stand-in of anInterface: the named methods answer as given, the others false, 0 or null. */
    @SuppressWarnings("unchecked")
    static <T> T standIn(Class<T> anInterface, Map<String, Function<Object[], Object>> theAnswers)
    {
        // The handler picks its answer by method name alone, so overloads share one answer, and
        // toString, equals and hashCode also pass through it. For a method without parameters the
        // answer function is given null rather than an empty array, so only answers for methods
        // that take arguments may index into it.
        return (T) Proxy.newProxyInstance(anInterface.getClassLoader(), new Class<?>[] {anInterface}, (proxy, method, args) -> {
            if (theAnswers.containsKey(method.getName())) return theAnswers.get(method.getName()).apply(args);
            Class<?> type = method.getReturnType();
            // Any other primitive return type, such as long or double, gets null, which the proxy
            // cannot unbox and so throws NullPointerException; such methods must be named in
            // theAnswers.
            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
        });
    }

    @Test
    void theUsbFirmwareRevisionIsReadAfterAnUpdate() throws Exception
    {
        // With no answers, every translator query returns null, so the two revisions compared
        // below come from the same default state.
        FirmwareRevision revision = new FirmwareRevision(standIn(IDeviceTranslator.class, Map.of()));
        // updateData has to run before getData, because the reads below only see what an update
        // has stored.
        revision.updateData();
        assertEquals(revision.getData(com.meldevo.m11.ds.powersource.identification.FirmwareRevision.kOid, 0).getValue(),
            revision.getData(USBFirmwareRevision.kOid, 0).getValue());
    }

    @Test
    void aDualOutputVoltageWrittenBackKeepsItsFlag() throws Exception
    {
        // the UPS reports 220/380 V (flag 128), read as "220" like the single 220 V flag 16
        List<Object> written = new ArrayList<>();
        // The usage data answers isDataPresent with true and gives 128 as its string form; every
        // other method returns false, 0 or null.
        IUsageData reported = standIn(IUsageData.class, Map.of("isDataPresent", a -> true, "toString", a -> "128"));
        // Each query returns the same reported usage data, and each write records its second
        // argument, the value sent to the device.
        OutputVoltageSelection selection = new OutputVoltageSelection(standIn(IDeviceTranslator.class, Map.of(
            "queryDevice", a -> reported, "writeToDevice", a -> written.add(a[1]))));
        selection.updateData();
        // The value just read, which is "220", is written back unchanged.
        selection.setData(com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid,
            selection.getData(com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid, 0).getValue(), new SetResult());
        // Exactly one write is expected, and it carries the original flag: reading 128 as "220"
        // must not turn it into 16, the single 220 V flag, on the way back.
        assertEquals(List.of(128L), written);
    }

    @Test
    void aBlacklistedSeriesIsNotCloudEnabledThoughItsCloudBitsAreSet()
    {
        new PCBE_M11ComponentManager(null, null);
        // series file info "(1001 - 7)": series 1001 is on the blacklist
        IMicroLinkSlave slave = standIn(IMicroLinkSlave.class, Map.of("getMicrolinkSeriesID", a -> 1001, "getMicrolinkSeriesDataVersion", a -> 7));
        // The manufacturer data is built on the same slave proxy, so series 1001 and data version
        // 7 reach whatever the network model looks up through the registry.
        DataModelRegistry.addDataModel(IManufacturerData.class, new MicroLinkManufacturerData(slave));
        // Only isCommunicationEstablished answers true; every other status method gives false, 0
        // or null.
        DataModelRegistry.addDataModel(IUPSStatus.class, standIn(IUPSStatus.class, Map.of("isCommunicationEstablished", a -> true)));
        // Overriding getCloudCommunicationStatus makes the cloud status read as "Enabled" without
        // any device query, so only the series check can decide the result.
        MicroLinkInternalNetwork network = new MicroLinkInternalNetwork(slave)
        {
            @Override
            public ArrayList<String> getCloudCommunicationStatus()
            {
                return new ArrayList<>(List.of("Enabled"));
            }
        };
        // The result is false even though the status says "Enabled".
        assertFalse(network.isCloudEnabledUPS());
    }

    @Test
    void aMinimumReturnCapacitySetOnAnOutletGroupReadsBack() throws Exception
    {
        // a UPS whose outlet group and output system both have a minimum return runtime (600 s)
        Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream((
            "<root><namespace name='Power1'><collection name='UPSSystem'>"
            + "<collection name='SwitchedOutletGroup' index='0'><usage name='MinimumReturnRuntimeSetting'><fqun>sog0.mrr</fqun></usage></collection>"
            + "<collection name='OutputSystem'><usage name='MinimumReturnRuntimeSetting'><fqun>out.mrr</fqun></usage></collection>"
            + "</collection></namespace></root>").getBytes(StandardCharsets.UTF_8)));
        // The map is a mutable HashMap because the proxy's setData puts into it; both entries
        // start at 600 under the fquns named in the document.
        Map<String, Object> values = new HashMap<>(Map.of("sog0.mrr", 600, "out.mrr", 600));
        // The descriptor has no answers, so all of its methods return false, 0 or null.
        IBinaryPointIntegerDescriptor descriptor = standIn(IBinaryPointIntegerDescriptor.class, Map.of());
        IMicroLinkSlave slave = standIn(IMicroLinkSlave.class, Map.of(
            "getFQUN", a -> {
                try
                {
                    // The first argument is evaluated as an XPath expression over the document
                    // above, and each matching node's text is returned as one fqun.
                    NodeList found = (NodeList) XPathFactory.newInstance().newXPath().evaluate((String) a[0], dom, XPathConstants.NODESET);
                    String[] fquns = new String[found.getLength()];
                    for (int i = 0; i < fquns.length; i++) fquns[i] = found.item(i).getTextContent();
                    return fquns;
                }
                catch (Exception e)
                {
                    // A Function lambda cannot throw checked XPath exceptions, so they are
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            },
            "getData", a -> new MicroLinkBinaryPointIntegerUsageData(values.get(a[0]), descriptor),
            "getUsageDescriptor", a -> descriptor,
            "setData", a -> values.put((String) a[0], a[1])));
        MinimumReturnCapacityFilterModule module = new MinimumReturnCapacityFilterModule(slave);
        // The set reaches the values map only through the proxy's setData, under the fquns that
        // the module's XPath queries resolve.
        module.delegateSet(MinimumReturnCapacity.kOid.toString(), 15);
        // getData builds new usage data from whatever is stored in the map, so 15 comes back only
        // if the module's set and get convert the value consistently through those entries.
        assertEquals(15, module.delegateGetData(MinimumReturnCapacity.kOid.toString()).toInteger());
    }
}
