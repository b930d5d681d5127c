package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

public interface ICommParameters
{
	/**
	 * Property names accepted by getCommProperty and setCommProperty.
	 */
	public static final String kSerialPortPropertyName = "SerialPort";
	public static final String kProtocolIdPropertyName = "ProtocolId";

	//
	// *  ProtocolID values that are defined by the component.  Must begin at 0
	// *  and must increase by 1 with no gaps.  Must match same ordering of the
	// *  contract id's
	public static final int kProtocolNoOp                      =  -1;
	/**
	 * Ids from here on begin at 0 and rise by 1 with no gaps, so they can index arrays sized
	 * kNumberOfProtocols.
	 */
	public static final int kProtocolUnknown                   =   0;
	public static final int kProtocolSerialMultiLink           =   1;
	public static final int kProtocolSerialSimple              =   2;
	public static final int kProtocolSerialSimpleShareUps      =   3;
	public static final int kProtocolUSB                       =   4;
	/**
	 * Counts the protocol ids from kProtocolUnknown through kProtocolUSB (0 to 4); kProtocolNoOp
	 * is outside this count, so a new protocol needs the next id and this value raised by one.
	 */
	public static final int kNumberOfProtocols                 =   5;  // includes the unknown protocol


	public int getProtocolId();
    public String[] getSupportedCommProperties();
	public String getCommProperty( String name );
	public void setCommProperty( String name, String value);
	public int[] getSupportedProtocols();

	/**
	 * Queries the connection whether it is simple signaling connection
	 * @return true - it simple signaling connction
	 *         false - smart (default) signaling
	 */
	public boolean isSimpleSignaling();
	/**
	 *
	 * @return true - it smart (default) signaling connction
	 *         false - simpleSignaling
	 */
	public boolean isSmartSignaling();

}
