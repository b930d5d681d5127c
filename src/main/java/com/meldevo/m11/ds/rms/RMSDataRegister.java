/*
 * Holds registration details as mutable string fields plus two boolean flags, filled either
 * through the full constructor or field by field through setters, and read back through matching
 * getters. No method checks or transforms a value, so each getter returns exactly what was last
 * stored, including null if a caller passed one. The four guid fields and both flags are not
 * constructor parameters and change only through their own setters.
 */
package com.meldevo.m11.ds.rms;

public class RMSDataRegister
{	
	/**
	 * Every string field starts as an empty string, so an object built with the no-argument
	 * constructor returns "" rather than null from each string getter until a setter runs.
	 */
	private String theCompanyName     = "";
	private String theCompanyLocation = "";
	private String theCompanyPhone    = "";
	private String theCompanyAddress1 = "";
	private String theCompanyAddress2 = "";
	private String theCompanyCity     = "";	
	private String theCompanyState    = "";
	private String theCompanyZip      = "";
	private String theCompanyCountry  = "";	
	private String theTimeZone        = "";
	private String theFirstname       = "";
	private String theLastname        = "";
	private String theTitle           = "";
	private String theEmail           = "";
	private String thePhone           = "";
	private String thePhoneType       = "";
	private String thePassword        = "";
	private String theHint            = "";	
	/**
	 * The guid fields are absent from the constructor's parameter list, so they stay "" until
	 * setLoginGuid, setLocationGuid, setContactGuid or setPhoneGuid is called.
	 */
	private String theLoginGuid       = "";
	private String theLocationGuid    = "";
	private String theContactGuid     = "";
	private String thePhoneGuid       = "";
	/**
	 * Both flags start false and change only through setEnabled and setSubmit.
	 */
	private boolean theEnabled        = false;
	private boolean theSubmit         = false;


	/**
	 * Leaves every field at its declared default: 22 empty strings and two false flags.
	 */
	public RMSDataRegister()
	{
	}
	
	/**
	 * All 18 parameters are Strings passed by position, so swapping two arguments still compiles;
	 * passing a city in the state slot, for example, stores it in theCompanyState. The order runs
	 * company fields, then time zone, then contact fields, then password and hint.
	 */
	public RMSDataRegister(
		String company,
		String location,
		String companyPhone,
		String address1,
		String address2,
		String city,
		String state,
		String zip,
		String country,
		String timezone, 
		String firstname, 
		String lastname, 
		String title, 
		String email,
		String phone,
		String phoneType,
		String password,
		String hint)
	{	
		// Each assignment replaces the empty-string default unconditionally, so a null argument
		// leaves that field null rather than "".
		theCompanyName = company;
		theCompanyLocation = location;
		theCompanyPhone = companyPhone;
		theCompanyAddress1 = address1;
		theCompanyAddress2 = address2;
		theCompanyCity = city;
		theCompanyState = state;
		theCompanyZip = zip;
		theCompanyCountry = country;
		theTimeZone = timezone;
		theFirstname = firstname;
		theLastname = lastname;
		theTitle = title;
		theEmail = email;
		thePhone = phone;
		thePhoneType = phoneType;
		thePassword = password;
		theHint = hint;
	}
	
	static final private String kDelimiter = ";";	
	

	public String getCompanyName()
    {
    	return theCompanyName;
    }

	public String getCompanyLocation()
    {
    	return theCompanyLocation;
    }
	
	public String getCompanyPhone()
    {
    	return theCompanyPhone;
    }
	
	public String getCompanyAddress1()
    {
    	return theCompanyAddress1;
    }
	
	public String getCompanyAddress2()
    {    	
    	return theCompanyAddress2;
    }
	
	public String getCompanyCity()
    {
    	return theCompanyCity;
    }
	
	public String getCompanyState()
    {
    	return theCompanyState;
    }
	
	public String getCompanyZip()
    {
    	return theCompanyZip;
    }
	
	public String getCompanyCountry()
    {
    	return theCompanyCountry;
    }
	
	public String getTimeZone()
    {
    	return theTimeZone;
    }
	
	/**
	 * The contact getters and setters use fields without the contact prefix; getContactFirstName,
	 * for example, reads theFirstname.
	 */
	public String getContactFirstName()
    {
    	return theFirstname;
    }
	
	public String getContactLastName()
    {
    	return theLastname;
    }
	
	public String getContactTitle()
    {
    	return theTitle;
    }
	
	public String getContactEmail()
    {
    	return theEmail;
    }
	
	public String getContactPhone()
    {
    	return thePhone;
    }
	
	public String getContactPhoneType()
    {
    	return thePhoneType;
    }

	
	public String getPassword()
    {
    	return thePassword;
    }
	
	public String getHint()
    {
    	return theHint;
    }
		
	public String getLoginGuid()
    {
    	return theLoginGuid;
    }
	
	public String getLocationGuid()
    {
    	return theLocationGuid;
    }
	
	public String getContactGuid()
    {
    	return theContactGuid;
    }

	public String getPhoneGuid()
    {
    	return thePhoneGuid;
    }
	
	public boolean getEnabled()
    {
    	return theEnabled;
    }
	
	public boolean getSubmit()
    {
    	return theSubmit;
    }
	
    /**
     * Each setter stores its argument as given, with no trimming or validation, and overwrites any
     * value the constructor or an earlier call stored.
     */
    public void setCompanyName(String inCompanyName)
    {
    	theCompanyName = inCompanyName;
    }
    
    public void setCompanyLocation(String inCompanyLocation)
    {
    	theCompanyLocation = inCompanyLocation;
    }
    
    public void setCompanyPhone(String inCompanyPhone)
    {
    	theCompanyPhone = inCompanyPhone;
    }
    
    public void setCompanyAddress1(String inCompanyAddress1)
    {
    	theCompanyAddress1 = inCompanyAddress1;
    }
    
    public void setCompanyAddress2(String inCompanyAddress2)
    {
    	theCompanyAddress2 = inCompanyAddress2;
    }
    
    public void setCompanyCity(String inCompanyCity)
    {
    	theCompanyCity = inCompanyCity;
    }
    
    public void setCompanyState(String inCompanyState)
    {
    	theCompanyState = inCompanyState;
    }
    
    public void setCompanyZip(String inCompanyZip)
    {
    	theCompanyZip = inCompanyZip;
    }
    
    public void setCompanyCountry(String inCompanyCountry)
    {
    	theCompanyCountry = inCompanyCountry;
    }
    
    public void setTimeZone(String inTimeZone)
    {
    	theTimeZone = inTimeZone;
    }
    
    public void setContactFirstName(String inFirstname)
    {
    	theFirstname = inFirstname;
    }
    
    public void setContactLastName(String inLastname)
    {
    	theLastname = inLastname;
    }
    
    public void setContactTitle(String inTitle)
    {
    	theTitle = inTitle;
    }
       
    public void setContactEmail(String inEmail)
    {
    	theEmail = inEmail;
    }
    
    public void setContactPhone(String inPhone)
    {
    	thePhone = inPhone;
    }
    
    public void setContactPhoneType(String inPhoneType)
    {
    	thePhoneType = inPhoneType;
    }
    
    public void setPassword(String inPassword)
    {
    	thePassword = inPassword;
    }
    
    public void setHint(String inHint)
    {
    	theHint = inHint;
    }

    public void setLoginGuid(String inLoginGuid)
    {
    	theLoginGuid = inLoginGuid;
    }
    
    public void setLocationGuid(String inLocationGuid)
    {
    	theLocationGuid = inLocationGuid;
    }
    
    public void setContactGuid(String inContactGuid)
    {
    	theContactGuid = inContactGuid;
    }
    
    public void setPhoneGuid(String inPhoneGuid)
    {
    	thePhoneGuid = inPhoneGuid;
    }
    
    public void setEnabled(boolean inEnabled)
    {
    	theEnabled = inEnabled;
    }
    
    public void setSubmit(boolean inSubmit)
    {
    	theSubmit = inSubmit;
    }
}
