/*
 * Delivers a Row inside a QEvent built from the given sig.
 */
package com.meldevo.lib.microlink;

import com.melrerio.qf.QEvent;

public class ReceiveRowEvent extends QEvent {
	private Row theRow;

	public ReceiveRowEvent( int sig, Row row ) 
	{
		super( sig );
		theRow = row;
	}
	
	public Row getRow() {
		return theRow;
	}
}
