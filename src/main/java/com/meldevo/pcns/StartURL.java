package com.meldevo.pcns;

import java.awt.Desktop;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Properties;

public class StartURL {
	
	public static void main(String[] args) throws IOException {
		try {
			log("StartURL");
			
			String host = "localhost";
			String protocol = "https";
			String port = "6547";
			
			
			// open ini file to get port number for protocol used
			Properties iniProp = new Properties();
			
			String iniFile = System.getProperty("iniFile", "pcnsconfig.ini");
			// The path is relative to the working directory, so the launcher must start in the
			// folder that contains group1.
			String iniFilePath = "group1/" + iniFile;
			
			try(FileInputStream iniStream = new FileInputStream(iniFilePath)) {
				

				iniProp.load(iniStream);
				
				// Runs only after the ini file loaded; if the file is missing, host stays
				// "localhost" and the https default port 6547 is used.
				host = InetAddress.getLocalHost().getCanonicalHostName();
				
				String networkConfig = iniProp.getProperty("NetworkConfig");
				log("networkConfig:" + networkConfig);
				
				// Checks the ini file's NetworkConfig setting === IPV4/IPV6
				// if ipv6, gets IPV6 address of the machine
				if (networkConfig.equalsIgnoreCase("IPV4")) {
					log("IPv4");
					
				} else if (networkConfig.equalsIgnoreCase("IPV6")) {
					log("IPv6");
					// IPV6 address
														
					// check the OS type; on Mac use the local host name
					if (System.getProperty("os.name").contains("Mac")) {
					    host = InetAddress.getLocalHost().getHostName();
					}
					else {
						try {
							Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
							NetworkInterface netinst;
							InetAddress found = null;
							// Found is never assigned, so the outer loop checks every non-loopback
							// interface and a later address with a resolvable name overwrites
							// host; the break only leaves the current interface's address list.
							while (nets.hasMoreElements() && (found == null)) {
								netinst = nets.nextElement();
								if (!netinst.isLoopback()) {
									Enumeration<InetAddress> addrs = netinst.getInetAddresses();
									
									
									while (addrs.hasMoreElements()) {
										
										InetAddress addr = addrs.nextElement();
										
										// first check if canonical hostname is same as hostAddress. this will return true for IPv6 because
										// hostName will be empty so canonical will be same as hostaddress. 
										if (!addr.getCanonicalHostName().equalsIgnoreCase(addr.getHostAddress())) {
											host = addr.getCanonicalHostName();
											break;
										}
										
									}
								}
							}
						} catch (SocketException e) {
							log("SocketException:" + e.getMessage());
							
						}
					}					
				}
				
				
				// If the ini file has no protocol or NetworkConfig key these calls throw
				// NullPointerException, which the outer catch only logs, so the browser is never
				// opened.
				protocol = iniProp.getProperty("protocol");
				if (protocol.equals("https"))
				{
					port = iniProp.getProperty("httpsPort");
				}
				else {
					port = iniProp.getProperty("httpPort");
				}
				
				
			} catch (FileNotFoundException ex) {
				log("FileNotFoundException:" + ex.getMessage());
			} catch (IOException ex) {
				log("IOException:" + ex.getMessage());
			}
			
			
			// An IPv6 literal in host is not wrapped in brackets here, so only a resolved host
			// name gives a valid URL on that path.
			String URL = protocol + "://" + host + ":" + port;

			try {
				log("Opening:" + URL);
				// With no desktop to open a browser on, the address is printed for the user
				if (!Desktop.isDesktopSupported()) {
					System.out.println(URL);
					return;
				}
				Desktop.getDesktop().browse(URI.create(URL));
			} catch (IOException ex) {
				log("IOException:" + ex.getMessage());
			}
		} catch (Exception ex) {
			// log anything else
			log("Exception:" + ex.getMessage());
		}
	}
	
	static void log(String text)
	{
		// logging is disabled
	}
	
}
