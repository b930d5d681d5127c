package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.ObjectId;

public class ds {

	public static class identification {
	    public static class ModelName {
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
			public static final ObjectId kOid = new ObjectId("3.1.1");
		}
	}
	
	public static class communication {
		public static class Group {
			public static final ObjectId kOid = new ObjectId("3.1.2");
		}

		public static class CommunicationState {
			private static final String kUniqueOid = "1";
			public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
			/**
			 * State codes and no-comm reason codes are separate sets. Both start at 0, so the same
			 * number has different meanings in each set.
			 */
			public static final int kEstablished						= 0;
			public static final int kUnknown							= 1;
			public static final int kNotPresent 						= 2;
			public static final int kNoComm 							= 3;
			public static final int kLostWhileOnBattery 				= 4;	
			public static final int kNoCommReasonUnknown				= 0;
			public static final int kNoCommReasonTimeout				= 1;
			public static final int kNoCommReasonBadPortId				= 2;
			public static final int kNoCommReasonLockedPort				= 3;
			public static final int kNoCommReasonFailedPortOpen			= 4;
			public static final int kNoCommReasonFailedPortCfg			= 5;
			public static final int kNoCommReasonFailedAuth				= 6;
			public static final int kNoCommReasonNoNativeLibrary		= 7;
			public static final int kNoCommReasonUnsupportedDevice		= 8;
			public static final int kNoCommReasonUnsupportedVersion		= 9;
			public static final int kNoCommReasonNoPT					= 10;	
		}
	}
	
	/**
	 * Set errors are negative, and kNoError is 0. kNoErrorNoChange is also negative even though it
	 * reports no error.
	 */
	public interface SetValueErrorCodes {
		/*
		 * Set Value Error Code Definitions.
		 */
		public static final int kNoError					    	= 0;
		public static final int kMonitoringInactive 				= -10;
		public static final int kNoDevice 							= -11;
		public static final int kNoAccessDefined 					= -12;
		public static final int kNonWritable 						= -13;
		public static final int kNoProtocolActive 					= -14;
		public static final int kValueNotAvaliable 					= -15;
		public static final int kInvalidOid 						= -16;
		public static final int kInvalidValueType 					= -17;
		public static final int kInvalidValue 						= -18;
		public static final int kIOError 							= -19;
		public static final int kNoErrorNoChange 					= -20;
	
	
	}

}
