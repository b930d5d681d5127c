/*
 * Holds the product, device and server details that an update check reports, and the update URL,
 * description, version and status code that a concrete checker fills in. Callers set the details,
 * run checkForUpdate on a subclass, then read the getters. The subclass reads the protected fields
 * directly when it builds its request.
 */
package com.meldevo.m11.components.autoupdate;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

/**
 * Specifies API to be implemented by classes that check for software updates.
 */
public abstract class SoftwareUpdateChecker 
{
	protected String serverURL;
	
	protected String updateURL;
	protected String updateDesc;
	protected String updateVersion;
	/**
	 * Numeric result code of the last check, written only by subclasses; it is 0 until a check
	 * assigns a value.
	 */
	protected int 	 status;
	
	protected final static String kUnknown = "Unknown";
	/**
	 * These fields start as kUnknown so a request can be built even when no setter was called. The
	 * null-checking setters below restore kUnknown instead of storing null.
	 */
	protected String product_name = kUnknown;
	protected String	product_version = kUnknown;
	protected String dev_build =  "0";
	protected String ups_model = kUnknown;
	protected String ups_serial_no = kUnknown;
	protected String ups_fw = kUnknown;
	protected String uniqueid = kUnknown;
	protected String skuName = kUnknown;
	
	@Getter
	@Setter
	protected String tags = "";
	
	protected ResourceBundleWrapper resources;
	
	public SoftwareUpdateChecker(String serverName)
	{
		serverURL = serverName;
		// The default locale is read once here, so a later change to the default locale does not
		// change the bundle held.
		resources = Utils.getWebServerResourceBundle(Locale.getDefault());
	}
	
	public void setUps_model(String ups_model) 
	{
		if (ups_model != null)
			this.ups_model = ups_model;  
		else
			this.ups_model = kUnknown;
	}

	public void setUps_serial_no(String ups_serial_no) 
	{
		if (ups_serial_no != null)
			this.ups_serial_no = ups_serial_no;  
		else
			this.ups_serial_no = kUnknown;
	}

	public void setUps_fw(String ups_fw) 
	{
		if (ups_fw != null)
			this.ups_fw = ups_fw;  
		else
			this.ups_fw = kUnknown;
	}
	
	public void setProduct_name(String product_name) 
	{
		if (product_name != null)
			this.product_name = product_name;  
		else
			this.product_name = kUnknown;
	}
	
	public void setProduct_version(String product_version) 
	{ 
		if (product_version != null) 
			this.product_version = product_version;  
		else
			this.product_version = kUnknown;
	}

	public void setDev_build(String dev_flag) 
	{ 
		// Unlike the setters above, this one and the next two store the argument as given, null
		// included, with no fallback to kUnknown.
		dev_build = dev_flag; 
	}
	
	public void setSkuName(String skuName)
	{
		this.skuName = skuName;
	}
	
	public void setUniqueid(String uniqueid)  
	{ 
		this.uniqueid  = uniqueid; 
	}

	
	protected void setUpdateURL( String anUpdateURL )
	{
		updateURL=anUpdateURL;
	}
	protected void setUpdateDesc(String anUpdateDesc)
	{
		updateDesc=anUpdateDesc;
	}
	protected void setUpdateVersion( String anUpdateVersion )
	{
		updateVersion=anUpdateVersion;
	}
	public String getUpdateURL()
	{
		return(updateURL);
	}
	public String getUpdateDesc()
	{
		return(updateDesc);
	}
	public String getUpdateVersion()
	{
		return(updateVersion);
	}
	
	/**
	 * Retrieves the a code indicating update status
	 * @return integer code indicating update status
	 */
	public int getStatus()
	{ 
		return(status);
	}
	
	/**
	 * Sets URL for Server
	 * @param anURL fully formed URL - must contain http or https
	 */
	public void setServerURL(String anURL)
	{
		serverURL=anURL;
	}
	
	/**
	 * Runs software update checker
	 * @return true if an update is available
	 */
	public abstract Boolean checkForUpdate();

	
}
