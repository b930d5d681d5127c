/*
 * Restricts what passes between the agent and a console on a connection treated as insecure by
 * answering the decision methods of BaseConnectionSecurityPolicy. secureOutgoingTransport screens
 * outgoing transports by request type. A type 8 transport with exactly one request is passed to
 * the event form of determineAction with kToConsole. The object-id form of determineAction returns
 * kFake for a fixed set of ids on type 1 requests from the console. For those, fakeResponse builds
 * a reply whose values come from fakeGetData and fakeSetData rather than from real data.
 */
package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.Servers.Config.ManagerServerList;
import com.meldevo.m11.ds.Consolidator.Servers.NetworkCommStatus;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.GUIUpdateAvailable;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.ConsoleAttached;
import com.meldevo.m11.ds.events.smartEvents.ExtendedOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.ExtendedUndervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentOvervoltage;
import com.meldevo.m11.ds.events.smartEvents.FrequentUndervoltage;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.communication.serial.ProtocolType;
import com.meldevo.m11.ds.powersource.control.ExtendedSleep;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.services.AutoUpdate.CheckNow;
import com.meldevo.m11.ds.services.AutoUpdate.IsUpdateAvailable;
import com.meldevo.m11.ds.services.AutoUpdate.LaunchUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.RetrieveGUIUpdate;
import com.meldevo.m11.ds.services.EventTracker.GetAllEventStates;
import com.meldevo.m11.ds.services.http.PortNumber;
import com.meldevo.m11.ds.services.picard.OSDescription;
import com.meldevo.m11.ds.services.picard.ProductVersion;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Acts as an allow-list: only explicitly matched request types, events and object ids get kAllow
 * or kFake, and every decision method falls back to kDrop.
 */
public class InsecureConnectionSecurityPolicy extends BaseConnectionSecurityPolicy
{
	/**
	 * Constructs an instance of the InsecureConnectionSecurityPolicy class.
	 *
	 * @param aManager An instance of the ConsoleCommunicationManager class.
	 */
	public InsecureConnectionSecurityPolicy (final ConsoleCommunicationManager aManager)
	{
		// The manager is handed to the base class; this class keeps no fields, so each decision
		// depends only on the arguments passed in.
		super(aManager);
	}

	/**
	 * Known request types pass; event transports are judged by the object id of their single request.
	 */
	protected BaseConnectionSecurityPolicy.Action secureOutgoingTransport(final ConsoleTransport aTransport)
	{
		// Types 1 to 7 and 9 to 13 all return kAllow despite being split into separate case
		// groups, so only type 8 and unlisted types are judged differently.
		switch (aTransport.getRequestType())
		{
			case 1:
			case 2:
			case 3:
			case 9:
			case 10:
				return BaseConnectionSecurityPolicy.kAllow;
			case 4:
			case 5:
				return BaseConnectionSecurityPolicy.kAllow;
			case 6:
			case 7:
				return BaseConnectionSecurityPolicy.kAllow;

			case 8:
			{
				final Vector requestList = aTransport.getRequestList();
				// A type 8 transport is judged by exactly one request; an empty list or a batch of
				// two or more is dropped without looking at any object id.
				if (requestList.size() != 1)
					return BaseConnectionSecurityPolicy.kDrop;
				// The list is expected to hold AgentRequest objects; any other element type makes
				// this cast throw ClassCastException.
				final AgentRequest request = (AgentRequest) requestList.elementAt(0);
				// The object id is wrapped in a new Event so the event rule decides; with
				// kToConsole only GUIUpdateAvailable.kOid gets kAllow, so a single request for
				// ConsoleAttached.kOid is dropped here.
				return this.determineAction(new Event(request.getObjectId()), BaseConnectionSecurityPolicy.kToConsole);
			}

			case 11:
			case 12:
				return BaseConnectionSecurityPolicy.kAllow;
			case 13:
				return BaseConnectionSecurityPolicy.kAllow;

			// Any request type outside 1 to 13, including zero and negative values, is dropped.
			default:
				return BaseConnectionSecurityPolicy.kDrop;
		}
	}

	/**
	 * Event rule: only ConsoleAttached coming from the console and GUIUpdateAvailable going to the
	 * console are allowed; any other object id, or any other direction value, falls through to
	 * kDrop.
	 */
	protected BaseConnectionSecurityPolicy.Action determineAction(final Event aEvent,
																  final BaseConnectionSecurityPolicy.Direction aDirection)
	{
		// The event and its object id must be non-null, since equals is called on the id.
		final ObjectId objectId = aEvent.getObjectId();

		if (aDirection == BaseConnectionSecurityPolicy.kFromConsole)
		{
			if (objectId.equals(ConsoleAttached.kOid))
				return BaseConnectionSecurityPolicy.kAllow;
		}
		else if (aDirection == BaseConnectionSecurityPolicy.kToConsole)
		{
			if (objectId.equals(GUIUpdateAvailable.kOid))
				return BaseConnectionSecurityPolicy.kAllow;
		}
		return BaseConnectionSecurityPolicy.kDrop;
	}

	/**
	 * Request rule, applied per object id: only requests from the console can pass. Type 1
	 * requests for the listed ids get kFake, and a type 1 request for IsUpdateAvailable.kOid is
	 * allowed. A type 2 request is allowed only for RetrieveGUIUpdate.kOid. Every other
	 * combination, including any request going to the console, is dropped.
	 */
	protected BaseConnectionSecurityPolicy.Action determineAction(final int aRequestType,
																  final BaseConnectionSecurityPolicy.Direction aDirection,
																  final ObjectId aObjectId)
	{
		if ((aDirection == BaseConnectionSecurityPolicy.kFromConsole) && (aRequestType == 1))
		{
			// Placeholder values for these ids are produced by fakeGetData, which has a branch for
			// most of them; an id with no branch there gets a GetResult with no value set.
			if (aObjectId.equals(CheckNow.kOid) ||
				aObjectId.equals(LaunchUpdate.kOid) ||
				aObjectId.equals(ManagerServerList.kOid) ||
				aObjectId.equals(NetworkCommStatus.kOid) ||
				aObjectId.equals(FrequentOvervoltage.kOid) ||
				aObjectId.equals(FrequentUndervoltage.kOid) ||
				aObjectId.equals(ExtendedOvervoltage.kOid) ||
				aObjectId.equals(ExtendedUndervoltage.kOid) ||
				aObjectId.equals(ProtocolType.kOid) ||
				aObjectId.equals(CommunicationType.kOid) ||
				aObjectId.equals(ModelName.kOid) ||
				aObjectId.equals(SerialNumber.kOid) ||
				aObjectId.equals(FirmwareRevision.kOid) ||
				aObjectId.equals(LastBatteryReplacementDate.kOid) ||
				aObjectId.equals(ManufactureDate.kOid) ||
				aObjectId.equals(Location.kOid) ||
				aObjectId.equals(ContactPerson.kOid) ||
				aObjectId.equals(ProductVersion.kOid) ||
				aObjectId.equals(OSDescription.kOid) ||
				aObjectId.equals(OSShutdownType.kOid) ||
				aObjectId.equals(ExtendedSleep.kOid) ||
				aObjectId.equals(PortNumber.kOid) ||
				aObjectId.equals(GetAllEventStates.kOid))
				return BaseConnectionSecurityPolicy.kFake;
			else if (aObjectId.equals(IsUpdateAvailable.kOid))
				return BaseConnectionSecurityPolicy.kAllow;
		}
		else if ((aDirection == BaseConnectionSecurityPolicy.kFromConsole) && (aRequestType == 2) &&
				(aObjectId.equals(RetrieveGUIUpdate.kOid)))
			return BaseConnectionSecurityPolicy.kAllow;

		// Unmatched ids, other request types and the kToConsole direction all end here.
		return BaseConnectionSecurityPolicy.kDrop;
	}

	/**
	 * Builds the reply to a faked request without reading real data. The response copies the
	 * request's source address, source port and destination address, maps request type 1 to 4 and
	 * 2 to 5, and carries the agent requests with their values replaced. For example, a type 1
	 * transport holding a type 1 request for ModelName.kOid yields a type 4 response whose request
	 * holds a GetResult with an empty string.
	 */
	protected void fakeResponse(final ConsoleTransport aRequest)
	{
		if (M11Debug.IO)
			M11Debug.log(M11Debug.kSeverityIO, aRequest, "Creating fake response to request");

		final ConsoleTransport aResponse = new ConsoleTransport();

		aResponse.setSourceAddress(aRequest.getSourceAddress());
		aResponse.setSourcePort(aRequest.getSourcePort());
		aResponse.setDestinationAddress(aRequest.getDestinationAddress());

		System.out.println("aRequest.getRequestTYpe(): " + aRequest.getRequestType());
		// Request types other than 1 and 2 leave the response type unset.
		if (aRequest.getRequestType() == 1)
			aResponse.setRequestType(4);
		else if (aRequest.getRequestType() == 2)
			aResponse.setRequestType(5);
		System.out.println("aResponse.getRequestTYpe(): " + aResponse.getRequestType());


		// The list taken from the request is edited in place through the iterator and then set on
		// the response. Agent requests of any type other than 1 or 2 are removed, so a list
		// holding only such requests produces a response with an empty list.
		final Vector requestList = aRequest.getRequestList();
		for (Iterator requestIt = requestList.iterator(); requestIt.hasNext();)
		{
			final AgentRequest agentRequest = (AgentRequest) requestIt.next();
			// The original value is passed along, but neither fake method reads it.
			if (agentRequest.getRequestType() == 1)
				agentRequest.setValue(this.fakeGetData(agentRequest.getObjectId(), agentRequest.getValue()));
			else if (agentRequest.getRequestType() == 2)
				agentRequest.setValue(this.fakeSetData(agentRequest.getObjectId(), agentRequest.getValue()));
			else
				requestIt.remove();
		}

		aResponse.setRequestList(requestList);

		// writeFakeResponse is inherited from the base class, since this class does not declare
		// it.
		this.writeFakeResponse(aResponse);
	}

	/**
	 * Returns a fixed placeholder for each object id and ignores the original value: a zero
	 * address string, compound address-and-flag strings, fixed integers, empty strings, or the
	 * current time for the two date ids. An id with no branch gets a GetResult whose value was
	 * never set.
	 */
	protected GetResult fakeGetData(final ObjectId aObjectId, final Object aOriginalValue)
	{
		final GetResult result = new GetResult();

		final String zeroIP = "0.0.0.0";
		if (aObjectId.equals(ManagerServerList.kOid))
			result.setValue(zeroIP);
		else if (aObjectId.equals(NetworkCommStatus.kOid))
			result.setValue(new String(zeroIP+"|"+ Boolean.TRUE));
		else if (aObjectId.equals(FrequentOvervoltage.kOid))
			result.setValue(new String(zeroIP+"|"+ Boolean.FALSE));
		else if (aObjectId.equals(FrequentUndervoltage.kOid))
			result.setValue(new String(zeroIP+"|"+ Boolean.FALSE));
		else if (aObjectId.equals(ExtendedOvervoltage.kOid))
			result.setValue(new String(zeroIP+"|"+ Boolean.FALSE));
		else if (aObjectId.equals(ExtendedUndervoltage.kOid))
			result.setValue(new String(zeroIP+"|"+ Boolean.FALSE));
		else if (aObjectId.equals(ProtocolType.kOid))
			result.setValue(new Integer(1));
		else if (aObjectId.equals(CommunicationType.kOid))
			result.setValue(new Integer(1));
		else if (aObjectId.equals(ModelName.kOid))
			result.setValue(new String(""));
		else if (aObjectId.equals(SerialNumber.kOid))
			result.setValue(new String(""));
		else if (aObjectId.equals(FirmwareRevision.kOid))
			result.setValue(new String(""));
		else if (aObjectId.equals(LastBatteryReplacementDate.kOid))
			result.setValue(new Date());
		else if (aObjectId.equals(ManufactureDate.kOid))
			result.setValue(new Date());
		else if (aObjectId.equals(Location.kOid))
			result.setValue(new String(""));
		else if (aObjectId.equals(ContactPerson.kOid))
			result.setValue(new String(""));
		else if (aObjectId.equals(ProductVersion.kOid))
			result.setValue(new String(""));
		else if (aObjectId.equals(OSDescription.kOid))
			result.setValue(new String(""));
		else if (aObjectId.equals(OSShutdownType.kOid))
			result.setValue(new Integer(0));
		else if (aObjectId.equals(ExtendedSleep.kOid))
			result.setValue(new Integer(0));
		else if (aObjectId.equals(PortNumber.kOid))
			result.setValue(new Integer(3052));
		else if (aObjectId.equals(GetAllEventStates.kOid))
		{
			// The event-state answer is one fixed string of semicolon-separated id=flag pairs. The
			// append calls split it mid-token only for line length, so the pieces must stay in
			// this order.
			final StringBuffer value = new StringBuffer();
			value.append(".3.5.1.7.19=false;.3.5.1.7.18=false;.3.5.1.7.17=true;.3.5.1.7.16=false;.3.5.1.5.");
			value.append("5.9=false;.3.5.1.5.6.3=false;.3.5.1.7.15=false;.3.5.1.5.5.8=false;.3.5.1.5.6.2=f");
			value.append("alse;.3.5.1.7.14=true;.3.5.1.5.5.7=false;.3.5.1.5.6.1=true;.3.5.1.7.13=true;.3.5");
			value.append(".1.5.5.6=true;.3.5.1.7.12=false;.3.5.1.5.5.5=false;.3.5.1.7.11=false;.3.5.1.5.5.");
			value.append("4=true;.3.5.1.7.10=true;.3.5.1.5.5.3=false;.3.5.1.5.4.8=true;.3.5.1.5.5.2=true;.");
			value.append("3.5.1.5.4.7=false;.3.5.1.5.5.1=false;.3.5.1.4.5=false;.3.5.1.5.4.6=true;.3.5.1.4");
			value.append(".4=false;.3.5.1.5.4.5=false;.3.5.1.4.3=false;.3.5.1.5.4.4=false;.3.5.1.4.2=false");
			value.append(";.3.5.1.5.4.3=false;.3.5.1.5.3.9=false;.3.5.1.4.1=false;.3.5.1.5.4.2=true;.3.5.1");
			value.append(".5.3.8=false;.3.5.1.5.4.1=false;.3.5.1.5.3.5=true;.3.5.1.5.3.4=false;.3.5.1.5.3.");
			value.append("3=false;.3.5.1.5.3.2=false;.3.5.1.5.3.1=false;.3.5.1.5.13.9=false;.3.5.1.5.13.8=");
			value.append("true;.3.5.1.5.13.7=false;.3.5.1.5.13.6=true;.3.5.1.5.13.5=false;.3.5.1.5.13.4=tr");
			value.append("ue;.3.5.1.5.13.3=false;.3.5.1.5.1.2=true;.3.5.1.5.13.2=true;.3.5.1.5.1.1=false;.");
			value.append("3.5.1.5.13.1=false;.3.5.1.5.13.10=true;.3.5.1.5.2.2.3=false;.3.5.1.5.2.2.2=false");
			value.append(";.3.5.1.5.2.2.1=false;.3.5.1.5.2.1.3=false;.3.5.1.5.2.1.2=false;.3.5.1.5.2.1.1=f");
			value.append("alse;.3.5.1.5.3.18=false;.3.5.1.5.3.17=true;.3.5.1.5.3.16=false;.3.5.1.5.3.15=fa");
			value.append("lse;.3.5.1.5.3.14=true;.3.5.1.5.3.13=false;.3.5.1.5.3.12=false;.3.5.1.5.3.11=fal");
			value.append("se;.3.5.1.5.3.10=false;.3.5.1.7.9=true;.3.5.1.7.8=true;.3.5.1.5.5.12=false;.3.5.");
			value.append("2.2.1=true;.3.5.1.5.7.8=true;.3.5.1.7.7=true;.3.5.1.5.5.11=false;.3.5.1.5.7.7=fa");
			value.append("lse;.3.5.1.7.6=true;.3.5.1.5.5.10=false;.3.5.1.5.7.6=true;.3.5.1.7.5=true;.3.5.1");
			value.append(".5.7.5=false;.3.5.1.7.4=false;.3.5.1.7.3=false;.3.5.1.5.7.4=true;.3.5.1.7.2=fals");
			value.append("e;.3.5.1.5.6.9=false;.3.5.1.5.7.3=false;.3.5.1.5.7.2=true;.3.5.1.5.6.10=true;.3.");
			value.append("5.1.7.1=false;.3.5.1.5.6.8=false;.3.5.1.5.7.1=false");

			result.setValue(value.toString());
		}

		return result;
	}

	protected SetResult fakeSetData(final ObjectId aObjectId, final Object aOriginalValue)
	{
		final SetResult result = new SetResult();

		// Every faked set reports failure, whatever the object id or value, so the reply records
		// that nothing was written.
		result.setSuccessful(false);

		return result;
	}
}
