package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.ObjectId;

/**
 * Constants for the MicroLink power source: error codes returned when setting values, and object
 * ids grouped by area, each nested class holding the id of one object.
 */
public class ds {

	/**
	 * Object ids under the identification group. Each child is "3.1.1." followed by its own unique
	 * id.
	 */
	public static class identification {
	    public static class ModelName {
			/**
			 * The unique ids are not contiguous (1, 3, 4, 5, 6, 7, 11, 12, 14, 17, 18, 19). The
			 * gaps come from the numbering itself; do not renumber them to close the gaps.
			 */
	        private static final String kUniqueOid = "1";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }
	    
	    public static class SerialNumber {
	        private static final String kUniqueOid = "3";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }
	    
	    public static class ManufactureDate {
	        private static final String kUniqueOid = "4";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }
	    
	    public static class FirmwareRevision {
	        private static final String kUniqueOid = "5";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }
	    
	    public static class Location {
	        private static final String kUniqueOid = "6";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }

	    public static class ContactPerson {
	        private static final String kUniqueOid = "7";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }
	    
	    public static class DecimalFirmwareRevision {
	        private static final String kUniqueOid = "11";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }
	    
	    public static class LegacyFirmwareRevision {
	        private static final String kUniqueOid = "12";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }
	    
	    public static class Manufacturer {
	        private static final String kUniqueOid = "14";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }
	    
	    public static class Notes {
	        private static final String kUniqueOid = "17";
	        public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
	    }

		public static class DeviceIdentityBundle {
			private static final String kUniqueOid = "18";
			public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
		}

		public static class USBFirmwareRevision {
			private static final String kUniqueOid = "19";
			public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
		}
		
		public static class Group {
			/**
			 * Leaf kOid fields read Group.kOid when their own class initializes. The nested Group
			 * class initializes first on that access, so declaring it after the leaves is fine.
			 */
			/**
			 * Parent of every identification id; changing it moves all the ids below it.
			 */
			public static final ObjectId kOid = new ObjectId("3.1.1");
		}
	}
	
	/**
	 * Object ids under the communication group, "3.1.2".
	 */
	public static class communication {
		public static class Group {
			/** Reference Group ID for Communication. */
			public static final ObjectId kOid = new ObjectId("3.1.2");
		}

		/**
		 * Holds two separate sets of values that overlap numerically. The state values 0 to 4 and
		 * the no-comm reason values 0x00 to 0x0A share numbers, so a value only has meaning
		 * together with the object it was read from.
		 */
		public static class CommunicationState {
			/** Object ID for Communication State. */
			private static final String kUniqueOid = "1";
			public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
			/**
			 * State codes and no-comm reason codes are separate sets. Both start at 0, so the same
			 * number has different meanings in each set.
			 */
			/** Object for Interface Communication State: Communication established. */
			public static final int kEstablished						= 0;
			/** Object for Interface Communication State: Unknown Communication State. */
			public static final int kUnknown							= 1;
			/** Object for Interface Communication State: Unavailable. */
			public static final int kNotPresent 						= 2;
			/** Object for Interface Communication State: No Communication (Generic). */
			public static final int kNoComm 							= 3;
			/** Object for Interface Communication State: No Communication with UPS (Critical Event). */
			public static final int kLostWhileOnBattery 				= 4;	
			/** Object Value for No Communication reason Unknown. */
			public static final int kNoCommReasonUnknown				= 0;
			/** Object Value for No Communication reason Timeout.  */
			public static final int kNoCommReasonTimeout				= 1;
			/** Object Value for No Communication reason Invalid Port ID. */
			public static final int kNoCommReasonBadPortId				= 2;
			/** Object Value for No Communication reason Port Locked by another process. */
			public static final int kNoCommReasonLockedPort				= 3;
			/** Object Value for No Communication reason Failure opening port. */
			public static final int kNoCommReasonFailedPortOpen			= 4;
			/** Object Value for No Communication reason Failure configuring port. */
			public static final int kNoCommReasonFailedPortCfg			= 5;
			/** Object Value for No Communication reason Failed Authentication. */
			public static final int kNoCommReasonFailedAuth				= 6;
			/** Object Value for No Communication reason No Native Library present. */
			public static final int kNoCommReasonNoNativeLibrary		= 7;
			/** Object Value for No Communication reason Unsupported Device found. */
			public static final int kNoCommReasonUnsupportedDevice		= 8;
			/** Object Value for No Communication reason Unsupported Kernel Version found. */
			public static final int kNoCommReasonUnsupportedVersion		= 9;
			/** Object Value for No Communication reason Power Service Not Started. */
			public static final int kNoCommReasonNoPT					= 10;	
		}
	}
	
	/**
	 * Set errors are negative, and kNoError is 0. kNoErrorNoChange is also negative even though it
	 * reports no error.
	 *
	 * Every error code is zero or negative. Only kNoError is zero; kNoErrorNoChange is negative
	 * even though the write itself succeeded, so checking "less than zero" also treats that case
	 * as a failure.
	 */
	public interface SetValueErrorCodes {
		/*
		 * Set Value Error Code Definitions.
		 */
		/** No error, device communicated OK */
		public static final int kNoError					    	= 0;
		/** No device or device not monitoring */
		public static final int kMonitoringInactive 				= -10;
		/** No device detected */
		public static final int kNoDevice 							= -11;
		/** Monitoring available, but access not defined for this node */
		public static final int kNoAccessDefined 					= -12;
		/** Access defined, but reg. is not writable */
		public static final int kNonWritable 						= -13;
		/** No protocol has been presented */
		public static final int kNoProtocolActive 					= -14;
		/** Value not returned or set in response to device coms */
		public static final int kValueNotAvailable 					= -15;
		/** Failed validation of the OID parameter sent to the device */
		public static final int kInvalidOid 						= -16;
		/** Failed validation of the data type of the object in the value parameter (non-monitoring) */
		public static final int kInvalidValueType 					= -17;
		/** Failed validation of the data in the value parameter */
		public static final int kInvalidValue 						= -18;
		/** Communication error occured during the transaction */
		public static final int kIOError 							= -19;
		/** The write was made, but no value was changed as a result **/
		public static final int kNoErrorNoChange 					= -20;
	
	
	}

}
