/*
 * An Operator built with fixed constructor arguments that also carries a data length, which stays
 * zero until setDataLength stores any int unchecked.
 */
package com.meldevo.components.MicrolinkMaster.data;

/**
 * This is used for AtomicData type
 */
public class AtomicDataContainer extends Operator {
	private int theDataLength = 0;
	
	public AtomicDataContainer() { 
		super( "Atomic" , "", "F4" ) ;
	}	
	
	public void setDataLength( int aDataLength ) {
		this.theDataLength = aDataLength ;
	}
	
	public int getDataLength() {
		return this.theDataLength ;
	}
}
