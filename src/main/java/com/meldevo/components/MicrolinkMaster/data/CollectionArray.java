/*
 * Extends Collection with an array size parsed from text and two DataElement vectors: the array's
 * elements and, for arrays flagged by the two-argument constructor, a separate set of
 * conditional-size elements. Sizes outside 1 to 255 and unparsable text are logged and stored as 0
 * rather than rejected. Setters swap each vector in whole and ignore null, and the formatted name
 * drops one more trailing character than Collection's does.
 */
package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This defines the UL Fixed Array Node object.
 */
public class CollectionArray
        extends Collection {
    
    private static final Logger Logger = LogManager.getLogger( CollectionArray.class );
    
    /**
     * Holds 1 to 255 for a valid size and 0 when setSize rejected the input; it need not match the
     * number of elements actually held.
     */
    private short              theSize                   ;
    private Vector<DataElement>  theDataElementVector = new Vector<DataElement>() ;
    private boolean            isCondDescSize = false ;
    private Vector<DataElement>  condDescSizeElementsVector
                                      = new Vector<DataElement>();
 	                                         
    /**
	 * Creates an array of the given size.
	 */
    public CollectionArray( String aCollectionSize ) throws Exception {
        // Name, description and id stay null here, since the inherited no-argument constructor
        // sets nothing.
        setSize ( aCollectionSize ) ;
    }

    public CollectionArray( String aCollectionSize ,
                            boolean isCondDescSize ) throws Exception {
        setSize ( aCollectionSize ) ;
        this.isCondDescSize = isCondDescSize ;
    }
    /**
	 * The overloaded constructor which sets the name etc. aCollectionSize is
	 * the number of data elements in the array.
	 */
    public CollectionArray( String aCollectionName
                          , String aCollectionDesc
                          , String anId
                          , String aCollectionSize ) throws Exception {
        Validator.nullOrZeroLengthString( "CollectionArrayName" , aCollectionName ) ;
        // Unlike Collection's own constructor, this one also requires a non-empty description.
        Validator.nullOrZeroLengthString( "CollectionArrayDesc" , aCollectionDesc ) ;
        Validator.nullOrZeroLengthString( "CollectionArrayId"   , anId            ) ;
        Validator.nullOrZeroLengthString( "CollectionArraySize" , aCollectionSize ) ;

        this.setName        ( aCollectionName ) ;
        this.setDescription ( aCollectionDesc ) ;
        this.setId          ( anId            ) ;

        try {
            this.setSize ( aCollectionSize ) ;
        } catch ( Exception anException ){
            throw new Exception( "size is invalid" ) ;        
        }
    }

    /**
	 * Returns the name of this Node object for display.
	 *
	 * @return the name of this Node object for display.
	 */
    @Override
	public String toString(){
        return this.getName() ;
    }

    /**
	 *
	 * @return the size.
	 */
    public short getSize() {
        return this.theSize ;
    }

    /**
	 *
	 * @return the number of data elements.
	 */
    public int getElementCount() {
        // Counts the elements actually stored, which is independent of theSize.
        return theDataElementVector.size();
    }

    public DataElement getElementAtIndex( final int anIndex )
            throws ArrayIndexOutOfBoundsException {
        // Vector.get throws ArrayIndexOutOfBoundsException for an index below 0 or at or past
        // getElementCount.
        return theDataElementVector.get( anIndex);
    }

    /**
	 * Sets the size of the array; an invalid size sets it to 0.
	 *
	 * @param aCollectionSize
	 *            the size.
	 */
    private void setSize( String aCollectionSize ) throws Exception {
        try{
            // Text such as abc, or 70000 which does not fit a short, fails here with
            // NumberFormatException and lands in the catch below.
            this.theSize = Short.parseShort( aCollectionSize );
            // Range failures are thrown only to reach the catch below, so a size of 300 is logged
            // twice and leaves theSize at 0 instead of propagating.
            if( this.theSize > 255 ){
                Logger.error("CollectionArray: setSize: Size is > 255");
                throw new Exception("CollectionArray: setSize: Size is > 255");
            }

            if( this.theSize < 1 ){
                Logger.error("CollectionArray: setSize: Size is < 1");
                throw new Exception("CollectionArray: setSize: Size is < 1");
            }
        }catch( Exception anException ) {
            Logger.error( "CollectionArray: invalid size entered: " + aCollectionSize );
            this.theSize = 0;
        }
    }

    public void setDataElements( Vector<DataElement> aVector ) { 
        if( null != aVector ){
            // The caller's vector is kept by reference, so later changes made through either side
            // are shared; a null keeps the previous vector.
            this.theDataElementVector = aVector ;
        } else {
            Logger.error( "CollectionArray: setDataElements: vector is null" );
        }
    }

    public Vector<DataElement> getDataElements() {
        return this.theDataElementVector ;
    }
 
    @Override
    public String getFormattedFqn() {
        // strip off the last character
        String lInFqn = super.getFormattedFqn();
        // Drops the final character of the parent's result: ab.cd[2] becomes b_cd_2_ in Collection
        // and b_cd_2 here, and an empty parent result makes substring throw.
        return lInFqn.substring(0, lInFqn.length() -1);
    }
        
    public boolean getisCondDescSize() {
        return this.isCondDescSize ;

    }

    public Vector<DataElement> getCondDescSizeElements() {
        return this.condDescSizeElementsVector ;
    }

    public void setCondDescSizeElements( Vector<DataElement> aVector ) {
        if( null != aVector ){
            this.condDescSizeElementsVector = aVector ;
        } else {
            Logger.error( "CollectionArray: setCondDescSizeElements: vector is null" );
        }
    }

}
