/*
 * Overrides the SNMP4J dispatcher's per-message dispatch so that selected failures raise an
 * ExtendedAuthenticationFailureEvent carrying the raw message. The incoming bytes go to the
 * message processing model, which fills a set of empty holders: security model, level and name,
 * version, PDU, maximum size, status information and state reference. A success status turns those
 * holders into a CommandResponderEvent passed to registered responders through fireProcessPdu.
 * Listed error statuses raise the failure event, and every non-success status is logged as a
 * warning.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import java.io.IOException;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MutablePDU;
import org.snmp4j.TransportMapping;
import org.snmp4j.TransportStateReference;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.MutableStateReference;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

public class ExtendedMessageDispatcher extends MessageDispatcherImpl {
    private static final LogAdapter logger =
            LogFactory.getLogger(ExtendedMessageDispatcher.class);

    protected void dispatchMessage(TransportMapping sourceTransport,
                                   MessageProcessingModel messageProcessingModel,
                                   Address incomingAddress,
                                   BERInputStream wholeMessage,
                                   TransportStateReference tmStateReference) throws IOException {
        // These holders are filled in place by prepareDataElements; their values only mean
        // something after it returns.
        MutablePDU pdu = new MutablePDU();
        Integer32 securityModel = new Integer32();
        Integer32 securityLevel = new Integer32();
        OctetString securityName = new OctetString();
        Integer32 mmsVersion = new Integer32();
        PduHandle pduHandle = createPduHandle();
        // Seeded with the transport's maximum inbound message size before the message is parsed.
        Integer32 maxSizeMessage =
                new Integer32(sourceTransport.getMaxInboundMessageSize());
        StatusInformation statusInformation = new StatusInformation();
        MutableStateReference stateReference = new MutableStateReference();

        // A state reference bound to the receiving transport and the sender address is put into
        // the mutable holder before parsing, so the model receives a non-empty reference.
        StateReference stateRef = new StateReference();
        stateRef.setTransportMapping(sourceTransport);
        stateRef.setAddress(incomingAddress);
        stateReference.setStateReference(stateRef);
        int status = messageProcessingModel.prepareDataElements(this,
                incomingAddress,
                wholeMessage,
                tmStateReference,
                securityModel,
                securityLevel,
                securityName,
                mmsVersion,
                pdu,
                pduHandle,
                maxSizeMessage,
                statusInformation,
                stateReference);
        // Re-binds whatever state reference the model left in the holder to the source transport,
        // so a reply can go back over the transport the message came in on; the null check covers
        // a model that left none.
        if ((stateReference.getStateReference() != null)) {
            stateReference.getStateReference().setTransportMapping(sourceTransport);
        }
        if (status == SnmpConstants.SNMP_ERROR_SUCCESS) {
            // The event is built from the values the model parsed, with the unwrapped PDU and the
            // final state reference.
            fireProcessPdu(new CommandResponderEvent(this, sourceTransport,
                    incomingAddress,
                    securityModel.getValue(),
                    securityLevel.getValue(),
                    securityName.getValue(),
                    mmsVersion.getValue(),
                    pduHandle,
                    pdu.getPdu(),
                    maxSizeMessage.getValue(),
                    stateReference.getStateReference()));
        } else {
            // Status codes that are reported as authentication failures
            switch (status) {
                // Only these listed status values raise an authentication failure event; any other
                // non-success status takes the default branch and is only logged below.
                case -1414:
                case -1412:
                case -1402:
                case 1403:
                case 1404:
                case 1407:
                case 1408:
                case 1410:
                case 1411:
                case 1412:
                case 1603: {
                    // The event gets the security name as parsed so far, the status and its
                    // information, and the whole message stream.
                    fireAuthenticationFailure(new ExtendedAuthenticationFailureEvent(this,
                            incomingAddress,
                            securityName,
                            sourceTransport,
                            status,
                            statusInformation,
                            wholeMessage));
                    break;
                }
                default: {
                    break;
                }
            }
            // Runs for every non-success status, including those that also raised a failure event
            // above.
            this.logger.warn("statusInfo=" + statusInformation + ", status=" + status);
        }
    }
}
