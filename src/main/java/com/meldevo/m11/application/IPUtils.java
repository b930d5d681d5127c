package com.meldevo.m11.application;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This machine's names and addresses, as the agent's components (web pages, SNMP traps, e-mail,
 * shutdown) report them, read through java.net.
 */
public class IPUtils
{
   private static final Logger theLogger = LogManager.getLogger( IPUtils.class );

   /**
    * The IPv4 addresses of the interfaces that are up, loopback and wildcard addresses left out.
    */
   public static Vector<InetAddress> getLocalhostAddresses()
   {
      return getLocalhostAddresses( false );
   }

   /**
    * The addresses of the interfaces that are up, loopback and wildcard addresses left out: the
    * IPv4 ones, then, when includeIPv6 is set, the IPv6 ones. Empty when the interfaces can't be
    * listed.
    */
   public static Vector<InetAddress> getLocalhostAddresses( boolean includeIPv6 )
   {
      Vector<InetAddress> theIPv4 = new Vector<InetAddress>();
      Vector<InetAddress> theIPv6 = new Vector<InetAddress>();
      try
      {
         Enumeration<NetworkInterface> theInterfaces = NetworkInterface.getNetworkInterfaces();
         while( theInterfaces != null && theInterfaces.hasMoreElements() )
         {
            NetworkInterface aInterface = theInterfaces.nextElement();
            if( aInterface.isLoopback() || !aInterface.isUp() )
            {
               continue;
            }
            Enumeration<InetAddress> theAddresses = aInterface.getInetAddresses();
            while( theAddresses.hasMoreElements() )
            {
               InetAddress aAddress = theAddresses.nextElement();
               if( aAddress.isLoopbackAddress() || aAddress.isAnyLocalAddress() )
               {
                  continue;
               }
               if( aAddress instanceof Inet4Address )
               {
                  theIPv4.add( aAddress );
               }
               else if( includeIPv6 && aAddress instanceof Inet6Address )
               {
                  theIPv6.add( aAddress );
               }
            }
         }
      }
      catch( SocketException e )
      {
         theLogger.error( "getLocalhostAddresses() - " + e );
      }
      theIPv4.addAll( theIPv6 );
      return theIPv4;
   }

   /**
    * The first IPv4 address of this machine, or the loopback address when it has none.
    */
   public static InetAddress getLocalhostAddress()
   {
      Vector<InetAddress> theAddresses = getLocalhostAddresses( false );
      if( theAddresses.isEmpty() )
      {
         return InetAddress.getLoopbackAddress();
      }
      return theAddresses.firstElement();
   }

   /**
    * This machine's host name (without the domain), or its first address when the name can't
    * be found.
    */
   public static String getHostName()
   {
      String theName = getHostFQDN();
      int aDot = theName.indexOf( '.' );
      if( aDot > 0 && !Character.isDigit( theName.charAt( 0 ) ) )
      {
         theName = theName.substring( 0, aDot );
      }
      return theName;
   }

   /**
    * This machine's fully qualified name, or its first address when the name can't be found.
    */
   public static String getHostFQDN()
   {
      try
      {
         return InetAddress.getLocalHost().getCanonicalHostName();
      }
      catch( UnknownHostException e )
      {
         theLogger.warn( "getHostFQDN() - " + e );
         return getLocalhostAddress().getHostAddress();
      }
   }
}
