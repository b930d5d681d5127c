/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. Each call goes to the server that com.apc.rms.api.server names (RMSClient). */
package com.apc.rms.api.registration;

import com.apc.rms.api.RMSClient;
import com.apc.rms.webservice.*;
import java.util.Properties;

public class RMSRegistration {
	private final String theEmail;
	private final String thePassword;

	public RMSRegistration(String anEmail, String aPassword) { theEmail = anEmail; thePassword = aPassword; }

	public static WSRegisterData registerProfile(CompanyData aCompany, LocationData aLocation, ContactData aContact, LoginData aLogin) {
		Properties p = RMSClient.call("registerProfile", "companyName", aCompany.getCompanyName(), "companyPhone", aCompany.getCompanyPhone(),
			"location", aLocation.getLocationName(), "address1", aLocation.getAddress1(), "address2", aLocation.getAddress2(),
			"municipality", aLocation.getMunicipality(), "region", aLocation.getRegion(),
			"postalCode", aLocation.getPostalCode(), "countryCode", aLocation.getCountryCode(), "timezone", aLocation.getTimezone(),
			"firstName", aContact.getFirstName(), "lastName", aContact.getLastName(), "title", aContact.getTitle(),
			"email", aLogin.getEmailAddress(), "password", aLogin.getPassword(), "hint", aLogin.getHint());
		aContact.setGuid(p.getProperty("contactGuid"));
		return new WSRegisterData(p.getProperty("companyGuid"), p.getProperty("locationGuid"), p.getProperty("contactGuid"), p.getProperty("loginGuid"));
	}

	private Properties call(String op, String... nameValues) {
		String[] all = new String[nameValues.length + 4];
		all[0] = "email"; all[1] = theEmail; all[2] = "password"; all[3] = thePassword;
		System.arraycopy(nameValues, 0, all, 4, nameValues.length);
		return RMSClient.call(op, all);
	}

	public PhoneData addContactPhone(String aContactGuid, PhoneData aPhone) {
		aPhone.setGuid(call("addContactPhone", "contactGuid", aContactGuid, "number", aPhone.getPhoneNumber(), "type", aPhone.getPhoneType()).getProperty("guid"));
		return aPhone;
	}

	public void submitProfile(String aCompanyGuid) { call("submitProfile", "companyGuid", aCompanyGuid); }

	public void addAsset(String aModel, String anIdentifier, String aLocationGuid) {
		call("addAsset", "model", aModel, "identifier", anIdentifier, "locationGuid", aLocationGuid);
	}

	public void addChildAsset(String aModel, String anIdentifier, String aParent, String aLocationGuid) {
		call("addChildAsset", "model", aModel, "identifier", anIdentifier, "parent", aParent, "locationGuid", aLocationGuid);
	}

	public void addAssetContact(String anIdentifier, String aContactEmail, int aRole) {
		call("addAssetContact", "identifier", anIdentifier, "contact", aContactEmail, "role", String.valueOf(aRole));
	}

	public LoginData getLogin() {
		Properties p = call("getLogin");
		LoginData l = new LoginData(p.getProperty("email"), p.getProperty("password"), p.getProperty("hint"));
		l.setGuid(p.getProperty("guid"));
		return l;
	}

	public CompanyData getLoginCompany() {
		Properties p = call("getLoginCompany");
		CompanyData c = new CompanyData(p.getProperty("companyName"), p.getProperty("companyPhone"));
		c.setGuid(p.getProperty("guid"));
		return c;
	}

	public ContactData getLoginContact() {
		Properties p = call("getLoginContact");
		ContactData c = new ContactData(p.getProperty("firstName"), p.getProperty("lastName"), p.getProperty("email"));
		c.setTitle(p.getProperty("title"));
		c.setGuid(p.getProperty("guid"));
		return c;
	}

	public LocationData getLoginLocation() { return location(call("getLoginLocation"), ""); }

	public Object[] getCompanyLocations(String aCompanyGuid) {
		Properties p = call("getCompanyLocations", "companyGuid", aCompanyGuid);
		Object[] all = new Object[Integer.parseInt(p.getProperty("count", "0"))];
		for (int i = 0; i < all.length; i++) all[i] = location(p, i + ".");
		return all;
	}

	private static LocationData location(Properties p, String pre) {
		LocationData l = new LocationData(p.getProperty(pre + "location"), p.getProperty(pre + "address1"), p.getProperty(pre + "address2"), p.getProperty(pre + "municipality"),
			p.getProperty(pre + "region"), p.getProperty(pre + "postalCode"), p.getProperty(pre + "countryCode"), null);
		l.setTimezone(p.getProperty(pre + "timezone"));
		l.setGuid(p.getProperty(pre + "guid"));
		return l;
	}

	public PhoneData getPhone(String aGuid) { return phone(call("getPhone", "guid", aGuid), ""); }

	public Object[] getContactPhones(String aContactGuid) {
		Properties p = call("getContactPhones", "contactGuid", aContactGuid);
		Object[] all = new Object[Integer.parseInt(p.getProperty("count", "0"))];
		for (int i = 0; i < all.length; i++) all[i] = phone(p, i + ".");
		return all;
	}

	private static PhoneData phone(Properties p, String pre) {
		PhoneData ph = new PhoneData(p.getProperty(pre + "number"), p.getProperty(pre + "type"));
		ph.setGuid(p.getProperty(pre + "guid"));
		return ph;
	}

	public AssetData getAssetByIdentifier(String anIdentifier) {
		return new AssetData(call("getAssetByIdentifier", "identifier", anIdentifier).getProperty("guid"));
	}

	public void updateContact(ContactData c) {
		call("updateContact", "guid", c.getGuid(), "firstName", c.getFirstName(), "lastName", c.getLastName(), "email", c.getEmailAddress(), "title", c.getTitle());
	}

	public void updateLogin(LoginData l) {
		call("updateLogin", "guid", l.getGuid(), "newEmail", l.getEmailAddress(), "newPassword", l.getPassword(), "hint", l.getHint());
	}

	public void updateCompany(CompanyData c) {
		call("updateCompany", "guid", c.getGuid(), "companyName", c.getCompanyName(), "companyPhone", c.getCompanyPhone());
	}

	public void updateLocation(LocationData l) {
		call("updateLocation", "guid", l.getGuid(), "location", l.getLocationName(), "address1", l.getAddress1(), "address2", l.getAddress2(),
			"municipality", l.getMunicipality(), "region", l.getRegion(),
			"postalCode", l.getPostalCode(), "countryCode", l.getCountryCode(), "timezone", l.getTimezone());
	}

	public void updateContactLocation(ContactData c, String aLocationGuid) { call("updateContactLocation", "guid", c.getGuid(), "locationGuid", aLocationGuid); }

	public void updateAssetLocation(String aLocationGuid, String anAssetGuid) { call("updateAssetLocation", "locationGuid", aLocationGuid, "assetGuid", anAssetGuid); }

	public void updatePhone(PhoneData ph) { call("updatePhone", "guid", ph.getGuid(), "number", ph.getPhoneNumber(), "type", ph.getPhoneType()); }
}
