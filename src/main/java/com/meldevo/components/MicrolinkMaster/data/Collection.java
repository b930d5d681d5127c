package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

public class Collection {
	
	private String theName			= null;
	private String theDescription	        = null;	
	private String theId 			= null;
    private String theFullyQualName         = null;
    private String theFquid                 = null;

	/**
	 * The default constructor.
	 */
	public Collection() {
    }

	/**
	 * The overloaded constructor to set the 3 properties.
	 */
	public Collection(	String aCollectionName
					 ,  String aCollectionDesc
					 ,  String aCollectionId)
        throws Exception {
        
		Validator.nullOrZeroLengthString( "CollectionName" , aCollectionName ) ;
		Validator.nullOrZeroLengthString( "CollectionId"   , aCollectionId   ) ;
        
		this.theName        = aCollectionName ;
		this.theDescription = aCollectionDesc ;
		this.theId          = aCollectionId   ;
	}

 	/**
	 * Returns the name of this Node object for display.
	 *
	 * @return  the name for display.
	 *
	 */
    @Override
	public String toString(){
		return this.theName ;
	}

   	/**
	 * Returns the theDescription of this Node object.
	 *
	 * @return  the theDescription of this Node object.
	 *
	 */
	public String getDescription(){
		return this.theDescription ;
	}

   	/**
	 * Returns the id of this object.
	 *
	 * @return  the id of this object.
	 *
	 */
	public String getId() {
	  return this.theId ;
	}

   	/**
	 * Returns the label of this Node object.
	 *
	 * @return  the label of this Node object.
	 *
	 */
	public String getName(){
		return this.theName ;
	}

	/**
	 * Sets the description of this collection.
	 *
	 * @param   aCollectionDesc  description of the collection.
	 *
	 */
	public void setDescription( String    aCollectionDesc ){
		this.theDescription = aCollectionDesc ;
	}

   	/**
	 * Sets the id of this collection.
	 *
	 * @param   arCollectionId  id of the collection.
	 *
	 */
	public void setId( String  arCollectionId ) {
		this.theId = arCollectionId ;
	}

	/**
	 * Sets the name of this collection.
	 *
	 * @param   aCollectionName  name of the node.
	 *
	 */
	public void setName( String    aCollectionName ){
		this.theName = aCollectionName ;
	}

    public void setFqn ( String aFullyQualName ) {
        this.theFullyQualName = aFullyQualName ;
    }
    
    /**
     * The fquid is stored but nothing in this class reads it.
     */
    public void setFquid ( String aFquid ){
        this.theFquid = aFquid;
    }
    
    /**
     * Replaces ':', '.', '[' and ']' with '_', removes the lowercase vowels a, e, i, o and u, then
     * collapses "__" to "_" in a single pass, so three underscores in a row become two. For
     * example "ab.ce" becomes "b_c". Throws NullPointerException if setFqn was never called.
     */
    public String getFormattedFqn(){
        return theFullyQualName.replace( ':' , '_' )
                                  .replace( '.' , '_' )
                                  .replace( '[' , '_' )
                                  .replace( ']' , '_' )
                                  .replaceAll("a", "")
                                  .replaceAll("e", "")
                                  .replaceAll("i", "")
                                  .replaceAll("o", "")
                                  .replaceAll("u", "")
                                  .replaceAll("__","_");
    }
    
}
