package com.meldevo.m11.components.http.html.apc;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ApcServerName {

    private String theName;

    public static String GetName() {
        return (new ApcServerName()).toString();
    }

    public ApcServerName() {
        theName = "*";
        getName();
    }

    public String toString() {
        return theName;
    }

    public void getName() {
        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            int dotIndex = hostName.indexOf('.');
            if (dotIndex != -1)
                hostName = hostName.substring(0, dotIndex);
            theName = hostName;
        }

        catch(UnknownHostException e) { }
    }
}
