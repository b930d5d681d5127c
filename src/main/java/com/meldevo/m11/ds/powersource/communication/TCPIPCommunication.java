/*
 * Maps each TCP/IP communication setting to an ObjectId, built once per constant from a shared
 * prefix plus that constant's suffix, and defines two int protocol codes.
 */
package com.meldevo.m11.ds.powersource.communication;

import com.meldevo.m11.arch.ObjectId;

public enum TCPIPCommunication
{
   CommunicationStatus             ("1"),
   IpAddress                       ("2"),
   AuthUserName                    ("3"),
   AuthKey                         ("4"),
   PollInterval                    ("5"),
   EventReceiverPort               ("6"),
   PasswordPhrase                  ("7"),
   DataRequestPort                 ("8"),
   LocalhostAddress                ("9"),
   Protocol                        ("10"),
   OutletGroup                     ("11"),
   OutletGroupList                 ("12"),
   ESXiHost                        ("17"),
   ESXiDataCenter                  ("18"),
   ESXiCluster                     ("19"),
   ESXiConfiguration               ("20"),
   IPv6Configuration               ("24"),
   MulticastAddress                ("25"),
   UnicastAddress                  ("26"),
   AcceptCerts                     ("27");
  
   /**
    * Ends with a dot, so the constructor appends the suffix directly: AcceptCerts yields
    * "3.1.2.20.27". Suffixes skip numbers, so ESXiHost has ordinal 12 but suffix 17.
    */
   private static final String GROUP = "3.1.2.20.";
   
   private final ObjectId objectId;
   
   private TCPIPCommunication (String suffix)
   {
      objectId = new ObjectId (GROUP + suffix); 
   }
   
   public ObjectId getObjectId ()
   {
      return objectId;
   }
	
	//TCPIP Protocol
   public static final int HTTP  = 0;
   /**
    * HTTP is 0 and HTTPS is 1. They are plain ints, not enum constants, so they carry no ObjectId
    * and nothing restricts a protocol value to these two.
    */
   public static final int HTTPS = 1;
}
