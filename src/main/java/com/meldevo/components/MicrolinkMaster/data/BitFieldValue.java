/*
 * Describes one named value of a bit field by its index, name and description. Each field passes a
 * Validator check in its setter, and the constructor goes through those same setters. Equality
 * depends only on the index, and toString renders all three fields.
 */
package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

public class BitFieldValue {

	protected int    theBitFieldIndex ;
	protected String theName          ;
	protected String theDescription   ;
	
	public BitFieldValue( int      aBitFieldIndex
			     ,String aBitFieldName
			     ,String aDescription  ) throws Exception {
		// These asserts fire only when assertions are enabled, but the setters below still pass
		// both strings to Validator either way.
		assert aBitFieldName 		!= null ;
		assert aDescription 		!= null ;
		
		this.setBitFieldIndex ( aBitFieldIndex ) ;
		this.setName          ( aBitFieldName  ) ;
		this.setDesc          ( aDescription   ) ;		
	}
	
	public int getBitFieldIndex() {
		return this.theBitFieldIndex ;
	}

	public String getName() {
		return this.theName ;
	}

	public void setBitFieldIndex( int aBitFieldIndex ) throws Exception {
		Validator.intLessThanZero( "index" , aBitFieldIndex ) ;
		this.theBitFieldIndex = aBitFieldIndex ;
	}
	
	public void setDesc( String aBitFieldValueDescription ) throws Exception {
		Validator.nullObject( "BitFieldValueDescription" , aBitFieldValueDescription ) ;		
		this.theDescription = aBitFieldValueDescription ;
	}
	
	public void setName(String aBitFieldName ) throws Exception {
		Validator.nullOrZeroLengthString( "BitFieldName" , aBitFieldName ) ;
		this.theName = aBitFieldName ;
	}

	
	/**
	 * Two values with the same index are equal even when their names or descriptions differ, and
	 * any object that is not a BitFieldValue, including null, gives false.
	 */
	@Override
	public boolean equals( Object aBitFieldValueObject ) {
		if ( this == aBitFieldValueObject ) 
			return true ;
		
		if ( aBitFieldValueObject instanceof BitFieldValue ) {
			BitFieldValue aBitFieldValue = (BitFieldValue) aBitFieldValueObject ;
			if ( this.theBitFieldIndex == aBitFieldValue.theBitFieldIndex ) 
				return true ;	
		}
		return false;
	}
	
	/**
	 * For index 3, name EN and description enable, this yields 3 - EN [enable].
	 */
	@Override
	public String toString() {
		return new StringBuilder().append( this.theBitFieldIndex ) 
								  .append( " - " )
								  .append( this.theName )
								  .append( " [" )
								  .append( this.theDescription )
								  .append( "]" )
								  .toString();
	}
	
}
