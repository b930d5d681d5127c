/*
 * Holds HTML alignment attribute values as string constants, three horizontal and three vertical,
 * for use in tag options.
 */
package com.meldevo.m11.components.webserver.html;

public class Alignment {
    public static final String kLeft = "left";
    public static final String kCenter = "center";
    public static final String kRight = "right";
    public static final String kTop = "top";
    public static final String kMiddle = "middle";
    public static final String kBottom = "bottom";
}
