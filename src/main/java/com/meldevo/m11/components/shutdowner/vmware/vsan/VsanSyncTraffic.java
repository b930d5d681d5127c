/*
 * Decides whether a vSAN host is resynchronizing objects by querying its internal vSAN system and
 * parsing the JSON text it returns. isSyncTrafficActiveForHost fetches the text through
 * getSyncTrafficForHost, deserializes it with json-simple, and hands the object to
 * isSyncTrafficActive. That method reports true when any of three known sections is present and
 * non-empty. A null host, a failed query, unparsable text or a result that is not an object all
 * give false. The class keeps no state besides its logger.
 */
package com.meldevo.m11.components.shutdowner.vmware.vsan;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.vmware.vim25.mo.HostSystem;

import java.rmi.RemoteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsanSyncTraffic {
    private static Logger logger = LogManager.getLogger(VsanSyncTraffic.class);

    public static final String VSAN_SYNC_TRAFFIC_LSOM_OBJECTS = "lsom_objects";
    public static final String VSAN_SYNC_TRAFFIC_DISK_OBJECTS = "disk_objects";
    public static final String VSAN_SYNC_TRAFFIC_DOM_OBJECTS = "dom_objects";

    public VsanSyncTraffic() {}

    public boolean isSyncTrafficActiveForHost(HostSystem hostSystem) {
        logger.debug("isSyncTrafficActiveForHost() - start");

        if (hostSystem == null) {
            logger.debug("isSyncTrafficActiveForHost() - hostSystem is null");
            return false;
        }

        String syncTraffic = getSyncTrafficForHost(hostSystem);

        if (syncTraffic == null) {
            logger.debug("isSyncTrafficActiveForHost() - result is null");
            return false;
        }

        JsonObject jsonObject = null;
        try {
            // Valid JSON that is not an object makes this cast throw ClassCastException; the
            // generic catch below turns that into false as well.
            jsonObject = (JsonObject)Jsoner.deserialize(syncTraffic);

        } catch (JsonException ex) {
            logger.debug("isSyncTrafficActiveForHost() - JsonException: ", ex);
        } catch (Exception ex) {
            logger.error("isSyncTrafficActiveForHost() - Exception: ", ex);
        }

        if (jsonObject == null) {
            logger.debug("isSyncTrafficActiveForHost() - parsed result is null");
            return false;
        }

        logger.debug("isSyncTrafficActiveForHost() - end");
        return isSyncTrafficActive(jsonObject);
    }

    private String getSyncTrafficForHost(HostSystem hostSystem) {
        logger.debug("getSyncTrafficForHost() - start");

        String result = null;
        String[] object_types = new String[] {};

        try {
            // If the internal system is null, the result stays null, which the caller treats as no
            // traffic. Remote and other failures are logged and also leave null.
            if (hostSystem.getHostVsanInternalSystem() != null) {
                result = hostSystem.getHostVsanInternalSystem().querySyncingVsanObjects(object_types);
            }

        } catch (RemoteException ex) {
            logger.error("getSyncTrafficForHost() - RemoteException: ", ex);
        } catch (Exception ex) {
            logger.error("getSyncTrafficForHost() - Exception: ", ex);
        }

        logger.debug("getSyncTrafficForHost() - end");
        return result;
    }

    /**
     * Each section is checked without returning early, so all three are logged, and a missing
     * section counts as inactive. Example: {"lsom_objects":{}, "dom_objects":{"x":{}}} gives
     * inactive, then active, so the result is true. A section whose value is not a JSON object
     * makes its cast throw ClassCastException, which is not caught here.
     */
    private boolean isSyncTrafficActive(JsonObject jsonObject) {
        logger.debug("isSyncTrafficActive() - start");
        boolean result = false;

        JsonObject objects = (JsonObject)jsonObject.get(VSAN_SYNC_TRAFFIC_LSOM_OBJECTS);
        if (objects != null) {
            if (objects.isEmpty()) {
                logger.debug("isSyncTrafficActive() - {} empty, sync traffic not active",
                        VSAN_SYNC_TRAFFIC_LSOM_OBJECTS);
            } else {
                logger.debug("isSyncTrafficActive() - {} not empty, sync traffic active",
                        VSAN_SYNC_TRAFFIC_LSOM_OBJECTS);
                result = true;
            }
        }

        JsonObject disks = (JsonObject)jsonObject.get(VSAN_SYNC_TRAFFIC_DISK_OBJECTS);
        if (disks != null) {
            if (disks.isEmpty()) {
                logger.debug("isSyncTrafficActive() - {} empty, sync traffic not active",
                        VSAN_SYNC_TRAFFIC_DISK_OBJECTS);
            } else {
                logger.debug("isSyncTrafficActive() - {} not empty, sync traffic active",
                        VSAN_SYNC_TRAFFIC_DISK_OBJECTS);
                result = true;
            }
        }

        JsonObject dom = (JsonObject)jsonObject.get(VSAN_SYNC_TRAFFIC_DOM_OBJECTS);
        if (dom != null) {
            if (dom.isEmpty()) {
                logger.debug("isSyncTrafficActive() - {} empty, sync traffic not active",
                        VSAN_SYNC_TRAFFIC_DOM_OBJECTS);
            } else {
                logger.debug("isSyncTrafficActive() - {} not empty, sync traffic active",
                        VSAN_SYNC_TRAFFIC_DOM_OBJECTS);
                result = true;
            }
        }

        logger.debug("isSyncTrafficActive() - end, result: {}", result);
        return result;
    }
}
