/*
 * Routes each incoming SNMP message through a processing model and acts on the result.
 * dispatchMessage creates empty holders, lets prepareDataElements fill them from the raw buffer,
 * and then reads them back. A status of 0 hands the decoded PDU to command responders. A fixed set
 * of nonzero statuses raises an extended authentication-failure event carrying the status, status
 * information and raw buffer, and every nonzero status is logged as a warning.
 */
package com.meldevo.pcns.snmp.utils;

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
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * Message dispatcher that reports authentication failures as
 * {@link ExtendedAuthenticationFailureEvent}s.
 *
 */
public class ExtendedMessageDispatcher extends MessageDispatcherImpl {
  
   private static final LogAdapter logger = LogFactory.getLogger(ExtendedMessageDispatcher.class);

   protected void dispatchMessage(TransportMapping transportMapping,
         MessageProcessingModel messageProcessingModel, Address senderAddress,
         BERInputStream messageBuffer, TransportStateReference transportStateReference)
         throws IOException {
      MutablePDU pdu = new MutablePDU();
      Integer32 messageProcessingModelID = new Integer32();
      Integer32 securityModelID = new Integer32();
      OctetString securityName = new OctetString();
      Integer32 securityLevel = new Integer32();
      PduHandle pduHandle = createPduHandle();
      // Starts at the transport's largest inbound message size and is passed to the model as a
      // mutable holder, so the value read after the call is the one put into the responder event.
      Integer32 maxSizeResponsePDU = new Integer32(transportMapping.getMaxInboundMessageSize());
      StatusInformation statusInformation = new StatusInformation();
      MutableStateReference sr = new MutableStateReference();
      // Prefilled with the transport mapping and sender address so the model receives a state
      // reference that already identifies where the message came from.
      StateReference state = new StateReference();
      state.setTransportMapping(transportMapping);
      state.setAddress(senderAddress);
      sr.setStateReference(state);
      // Decodes the raw message and fills the mutable holders above; a status of 0 means the PDU
      // and its security values were extracted.
      int status = messageProcessingModel.prepareDataElements(this, senderAddress,
                     messageBuffer, transportStateReference,
                     messageProcessingModelID, securityModelID, securityName,
                     securityLevel, pdu, pduHandle, maxSizeResponsePDU,
                     statusInformation, sr);
      
      // The model may replace the state reference, so the transport mapping is set again on
      // whichever one it holds.
      if (sr.getStateReference() != null) {
         sr.getStateReference().setTransportMapping(transportMapping);
      }
      
      // Only a zero status reaches command responders; the event is built from the holders' values
      // as they stand after decoding.
      if (status == 0) {
         fireProcessPdu(new CommandResponderEvent(this, transportMapping,
                        senderAddress, messageProcessingModelID.getValue(),
                        securityModelID.getValue(), securityName.getValue(),
                        securityLevel.getValue(),
                        pduHandle, pdu.getPdu(), maxSizeResponsePDU.getValue(),
                        sr.getStateReference()));
      } else {
         // status codes that are reported as authentication failures
         switch (status) {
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
            case 1603:
               // The event gets the securityName holder itself rather than its byte value,
               // together with the undecoded message buffer.
               fireAuthenticationFailure(new ExtendedAuthenticationFailureEvent(this,
                           senderAddress,
                           securityName, transportMapping, status, statusInformation,
                           messageBuffer));
               break;
            // Any other nonzero status fires no event, but it still reaches the warning log below.
            default:
               break;
         }
         // Logged for every nonzero status, whether or not a failure event was fired.
         logger.warn("statusInfo="+statusInformation+", status="+status);
      }
   }
}
