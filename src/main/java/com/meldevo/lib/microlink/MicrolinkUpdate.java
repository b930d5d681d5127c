package com.meldevo.lib.microlink;

import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.lib.microlink.xml.IMicrolinkValue;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds a snapshot of the values read from a Microlink device together
 * with the usages map used to look them up.
 * 
 */
public class MicrolinkUpdate implements IMicrolinkUpdate {
 /**
  * Get a Logger instance.
  **/
  static private final Logger theLogger = LogManager.getLogger(MicrolinkUpdate.class);
  /**
   * This map is shared by reference with the caller of setUsagesMap.
   */
  private Map<String,Usage> theUsagesMap;//<usage name>,<usage info object>
  private Blob theValuesSnapshot;//just copies of values from the Blob
  private int theCommState;

	/**
	 * Gets the serial number of the device from the blob.
	 *
	 * @return the serial number, or an empty string if not available
	 */
	public String getSerialNumber() {	
		String serialNo = "";
		// The key is looked up in the usages map, and null means the usage is absent.
		char[] values = getSnapshotValue("2:4.9.40");
		if (values != null)
			serialNo = new String(values);
		return serialNo;
	}	

	/**
	 * Gets the model name of the device from the blob.
	 *
	 * @return the model name, or an empty string if not available
	 */
	public String getModelName() {
    String modelName = "";
    char[] values = getSnapshotValue("2:4.9.44");
    
    if (values != null)
      modelName = new String(values);		
		return modelName;
	}



	/**
	   * Get the blob containing the entire tree.
     *
     * @return the blob
	 */
	public Blob getBlob() {	   		
	  return theValuesSnapshot;	  	    
	}

	/**
	 * Gets the information for usageName.
	 *
	 * @param usageName
	 * @return Value referred to from this usageName
	 */
	public IMicrolinkValue getUpdateValue(String usageName){
		IMicrolinkValue value = null;
		// This always returns null, whatever the lookup finds.
		if(getSnapshotValue(usageName) != null){
			
		}
		return value;
	}		
	/**
	 * From the info blob record the value of this usage.
	 *@param usageName
	 *@return the value of the usage, or null if the usage is unknown
	 */
	public char[] getSnapshotValue(String usageName){
		Usage usage = null;
	  if (theUsagesMap != null)
      usage = theUsagesMap.get(usageName);
	  char[] value = null;
		if(usage != null){
			// This throws NullPointerException if a usage is found but no snapshot has been set.
			value = theValuesSnapshot.copyDeviceDescriptorCharArray(
	                    usage.getOffset(),
	                    usage.getSize());

		} else {
		  if(theLogger.isDebugEnabled()) {	
				theLogger.debug("null usage=" + usageName);
			}
		} 
		return value;
	}
	
  /**
   * Set the blob with the raw data from microlink
   * 
   * @param theValues
   */  
  public void setValueSnapshot(Blob theValues) {    
    theValuesSnapshot = theValues;    
  }

  /**
   * Give this MicrolinkEvent the UsagesMap created from the descriptor file so we can grab the correct data from the blob
   * 
   * @param usagesMap
   */

  public void setUsagesMap(Map<String, Usage> usagesMap){
		theUsagesMap = usagesMap;
   }

  public Set<String> getUsageMapKeys() {

    // This throws if setUsagesMap has not been called, unlike getSnapshotValue, which checks for a
    // null map.
    return theUsagesMap.keySet(); 
  }

  public int getCommState() {
    return theCommState;     
  }

  public void setCommState(int commState) {
    theCommState = commState;     
  } 
	
  public Usage getUsage(String usageName){
		return theUsagesMap.get(usageName);
  }

}
