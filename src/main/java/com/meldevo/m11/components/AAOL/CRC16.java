package com.meldevo.m11.components.AAOL;

//=======================================================================
//
//         filename: CRC16.java
//
//      description: The CRC-16 that the AAOL packet carries over its MPA
//		data. The call names no polynomial, seed or table, so it is the
//		plain CRC-16 (the IBM/ARC one): polynomial 0x8005 taken bit-reversed
//		(0xA001), low bit first, seed 0, no final xor. "123456789" gives 0xBB3D.
//=======================================================================
public class CRC16 {

	private static final int kPolynomial = 0xA001;

	//=======================================================================================
	// Returns the CRC-16 of the bytes, 0 to 0xFFFF.
	//---------------------------------------------------------------------------------------
	public static int computeCRC16(byte[] data) {

		// An empty array gives 0.
		int crc = 0;

		for (int i = 0; i < data.length; i++) {
			// The mask makes a negative byte count as 0..255 instead of sign-extending, so -1
			// counts as 0xFF.
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 1) != 0)
					crc = (crc >>> 1) ^ kPolynomial;
				else
					crc = crc >>> 1;
			}
		}

		return crc;
	}
}
