/*
 * Holds settings for dictionary files, link parameters and flags, starting from defaults that name
 * ulSimConfig.xml and the working directory. toString walks the fields through toStringHelper,
 * which prints one name : value line per non-null value. A static helper resolves file names
 * relative to another file's folder.
 */
package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class Config {
	
	private String  masterDictFilename = "" ;
	/**
	 * seriesFilename starts null, so toString leaves it out until it is set, while the other
	 * strings start empty and always print.
	 */
	private String  seriesFilename	    ;
	
	private static String classificationName;
	
	/**
	 * A raw vector whose entries dumpFactoryDicts casts to String, so an entry of any other type
	 * fails there with ClassCastException.
	 */
	private Vector   factoryDicts      	= new Vector(); // String name

	private String linkMode            	= "";
	private String baudRate                 = "";
	private String port               	= "";  
	private String dll                  	= "";
	private String configPath               = "";
	private boolean development;
	private boolean usagesOnly                   ;
    
    private static String defaultConfigFile = "ulSimConfig.xml";
    protected String configFilename      = ""   ;
    
    private static final String kNEWLINE  = System.getProperty("line.separator" );
    
    /* two-method combination to support toString() implementation */
    
    private void toStringHelper( StringBuilder    aStringBuilder
    		                   , String           anAttrName  
    		                   , String       anAttrValue ) {

        assert aStringBuilder != null ;
        assert anAttrName     != null ;
        
    	// Only a null value is skipped; an empty string still prints a line with nothing after the
    	// colon.
    	if( null != anAttrValue ) {
    		aStringBuilder.append ( anAttrName  )
			              .append ( " : "       )
			              .append ( anAttrValue )
			              .append ( kNEWLINE    ) ;
     	}
    }

    @Override
	public String toString(){
        StringBuilder stringBuilderTmp = new StringBuilder() ;
        
        stringBuilderTmp.append( "=== Config ==================================" )
        				.append( kNEWLINE ) ;
        
        this.toStringHelper( stringBuilderTmp, "seriesFilename"     , this.seriesFilename     );
        this.toStringHelper( stringBuilderTmp, "masterDictFilename" , this.masterDictFilename );
        this.toStringHelper( stringBuilderTmp, "factoryDicts"       , this.dumpFactoryDicts() );
        this.toStringHelper( stringBuilderTmp, "linkMode"           , this.linkMode           );
        this.toStringHelper( stringBuilderTmp, "baudRate"           , this.baudRate           );
        this.toStringHelper( stringBuilderTmp, "port"          , this.port          );
        this.toStringHelper( stringBuilderTmp, "dll"       	    , this.dll  	  		);
        this.toStringHelper( stringBuilderTmp, "configPath"         , this.configPath    	);
        // The booleans are turned into text first, so these two lines always appear.
        this.toStringHelper( stringBuilderTmp, "usagesOnly"    	    , Boolean.valueOf( this.usagesOnly 	  ).toString() );
        this.toStringHelper( stringBuilderTmp, "development"    	, Boolean.valueOf( this.development   ).toString() );
 
        return stringBuilderTmp.toString() ;
    }
    
    public String dumpFactoryDicts() {
	    StringBuffer result = new StringBuffer();
	    // Each entry is followed by a line separator and four spaces, which indents the next entry
	    // under the factoryDicts line; with no entries the result is an empty string.
	    for( int i = 0; i < factoryDicts.size(); i++) {
		    result.append(( String )( factoryDicts.get( i )));
		    result.append( kNEWLINE ).append( "    " );
	    }
	    return result.toString();
    }
    

	/**
	 * The default constructor. It uses the default config filename
	 */
    public Config( )throws Exception {        
        configFilename       = defaultConfigFile ;
        development          = false;        

        // default to the current working directory.
        configPath     = System.getProperty("user.dir");    
    }

    

    public static String getAbsolutePathnameRelativeToGivenPathName( String aPathname
                                                                   , String aGivenPathName ) throws Exception {
        String result = "";

        Validator.nullOrZeroLengthString( "aGivenPathName" , aGivenPathName ) ;

        // Only the folder of the given path is used: resolving dicts/a.xml against
        // /opt/sim/cfg.xml yields /opt/sim/dicts/a.xml, while an absolute pathname is kept as it
        // is.
        File dir = ( new File( aGivenPathName ) ).getParentFile();
        
        // A given path with no parent folder, such as cfg.xml alone, skips resolution and returns
        // the empty string.
        if ( null != dir ) {
            try {
                File file = new File( aPathname ) ;
                if ( ! file.isAbsolute() )             
                    file = new File( dir , aPathname ) ;

                // getCanonicalPath removes . and .. parts, and any IOException it raises is
                // rewrapped with the offending name.
                result = file.getCanonicalPath();

            } catch ( IOException anIoException ) {
                throw new Exception( "Cannot resolve file name " + aPathname + ". Please correct XML file entry." , anIoException ) ;
            }
        }        
        return result;
    }

    public static String getClassificationModel(){
        return classificationName;
    }
}
