package com.meldevo.m11.components.EnergyUsage;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Description: <br>
 * Class and methods used for handling maintenance of .log files. This class will delete .log files that exceed 50MB based on a sliding window
 * of 1,2,3, etc months until below the required size. Hard coded value of 51,200 KiloBytes.
 * 
 */
public class PurgeLogFiles {

    //  Transient instance variables
    // ==============================
    private static Logger logger =	Logger.getLogger( PurgeLogFiles.class );

    /**
     * The limit is in KB: 51200 KB, i.e. 50 MiB.
     */
    private static final long kDefaultLogSizeKB				= 50l * 1024l;   // Maximum 50MB
    
    private static final long kByteToKB						= 1024l;
    private long theMaxLogSize             					= kDefaultLogSizeKB;   
    private File theLogFolder               				=	null							;
    /**
     * The scan window runs from 2000-01 to the current month; files outside it are neither counted
     * nor deleted.
     */
    private GregorianCalendar theStartDate 					= new GregorianCalendar(2000,0,1);
    private GregorianCalendar theEndDate 					= new GregorianCalendar();
    private List<String> theEnergyLogFiles                  = null; 

	/**
	 * Constructor
	 * @param theLogFolder File
	 */
	public PurgeLogFiles(final File theLogFolder ) {

		// A missing folder leaves theEnergyLogFiles null, so the total size is 0 and execute()
		// deletes nothing.
		if(theLogFolder.exists() ) {
			
			this.theLogFolder = theLogFolder;
	    	// Only files in the yyyy-MM.log format (e.g 1990-01.log) are returned
	    	final DateRangeFileNameFilter eDataLogFilter	=	new DateRangeFileNameFilter( theStartDate.getTime() , theEndDate.getTime()   );		   
	    	
	    	// Get array of list of files in the Log-Folder
	    	final String filesStrArray[]					=	this.theLogFolder.list( eDataLogFilter );
	    		    	
	    	// The file list is taken once here; files created later are not considered by
	    	// execute().
	    	theEnergyLogFiles = Arrays.asList( filesStrArray ) ;
			
		}
		else {
			
			logger.error( "can't find log folder " + theLogFolder.toString() );
			
		}

	    
		
	} // end PurgeLogFiles()
    
    // =========================    
    // Delete files if needed
    // =========================   
    
	public void setMaxLogFileSizeKB(	final long aMaximumSizeKB		) {
		// Takes KB, the same unit used by getTotalLogFilesSize.
		this.theMaxLogSize = aMaximumSizeKB;
	    
	}
	
    /**
     * Will only delete .log files that exceed 50MB based on a sliding window
     * of 1,2,3, etc months until below the required size. Hard coded value of 51,200 KiloBytes. 
     */
    public void execute() {

    	long currentSize  =	0		                  	;
    	long totalDeleted = 0;
    	final long println_size	    					= getTotalLogFilesSize()	;
    	int totalDeletions = 0;
    	// Sizes are summed as whole KB per file, so files under 1 KB count as 0.
    	final long overrunSize = println_size - theMaxLogSize;
        
    	
    	logger.debug("Exceeded size " + overrunSize );

    	if ( overrunSize > 0 ){	//Files exceed max size 

    	    final GregorianCalendar window = new GregorianCalendar();
            window.setTime( theStartDate.getTime() );
    	    	    	    	   	    	        	       
            // Deletes the oldest months first until the freed KB reach the overrun, e.g. 60000 KB
            // total removes files from 2000-01 on until at least 8800 KB is freed.
            while (currentSize < overrunSize) {

            	final String sF		= getLogFileName( window );
            	
                // potentially there could be gaps in the logs.  if there is no log file of that name, it's not a problem
                if ( theEnergyLogFiles.contains(sF) ) { 
                	
                	final File targetLogFile 	= new File( theLogFolder , sF );

                	if ( targetLogFile.exists() && targetLogFile.isFile() ) {
                		final long eSize = targetLogFile.length() / kByteToKB;
                		if (targetLogFile.delete()) {
                			// Only a successful delete counts toward the freed size; a failed one
                			// moves on to the next month.
                			currentSize += eSize;
	                		totalDeleted += eSize;
	                		totalDeletions++;
	                		logger.debug("Deleted " + sF );
                		}
                		else {
                    		logger.warn("failed to delete " + sF );	                		
                		}
                	}
                	else {
                		logger.debug("Not exist " + sF);
                	}	                	
	                
                }
                
                window.add( Calendar.MONTH , 1 );
                
                // Ends at the current month even if not enough was freed.
                if (window.after(theEndDate)) {
                	break;
                }
                
            } // end while()
            
            logger.warn("Deleted " + totalDeleted + " (" + totalDeletions + ")"); 
            final long check = getTotalLogFilesSize();
        	       
    	}
    	else {
    		logger.debug("No need to delete");
    	}
        
        return;
        
    } // end execute()

	/**
	 * Must produce the same "yyyy-MM.log" form as EnergyUsageLogger.getLogFile so the names match
	 * the listed files.
	 */
	private String getLogFileName(final GregorianCalendar calendar) {
	final int year		=	calendar.get( Calendar.YEAR ) ;
	String month		=	( calendar.get( Calendar.MONTH ) + 1 ) + "" ;
	if ( month.length() < 2 ) {
		month			=	"0" + month ;
	}
	
	return year + "-" + month + ".log"; 
}

	/**
	 * Get total size of the log files in KB
	 * @return total size in KB
	 */
    private long getTotalLogFilesSize() {
    	
    	long currentSize  =	0		                  	;
    	
    	int files = 0; 
    	
            		    
    	if(theEnergyLogFiles != null) {
    		for ( final String sF		:	theEnergyLogFiles ) {
    			
    			final File file = new File( theLogFolder , sF ); 
    			
    			if(file.exists() && file.isFile()) {	    				
    				// Whole KB per file, truncated, matching the unit of the limit.
    				final long eSize = file.length() / kByteToKB;    			
    				currentSize += eSize;
    				files++;
    			}

    		}
    		
    	}

    	logger.warn("total size: " + currentSize + " in " + files + " files");

        return currentSize;
    	
    }
    
    
    
    /**
     * Calling from command line will peform the file purge routine on the given folder. <br>
     * The oldest monthly log files are deleted until the deleted size covers the amount above the maximum log size.
     * @param args
     */
    public static void main (  final String[] args ) {
    	
    	// Expects the folder as the first argument; with no argument this throws
    	// ArrayIndexOutOfBoundsException.
    	File theRootFolder = new File(args[0]);
    	
    	final PurgeLogFiles plf          =	new PurgeLogFiles(theRootFolder);
    	plf.execute();
    	
    } // end main()
    
} // end PurgeLogFiles.java
