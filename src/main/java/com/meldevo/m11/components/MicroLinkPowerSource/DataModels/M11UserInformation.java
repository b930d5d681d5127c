package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IUserInformation;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * General user information that is MicroLink M11 specific.
 */
public class M11UserInformation implements IUserInformation {
	private static Logger logger = LogManager.getLogger(M11UserInformation.class);
	
	IPermanentStorage thePermanentStorage = null;
	
	// constants used by the login lockout methods
	private static final int maxFailedLogin = 2;
	/**
	 * Two minutes expressed in milliseconds (120000), so it can be added directly to
	 * Date.getTime() values.
	 */
	private static final long loginLockedDuration = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

	// initialized to zero to indicate the system doesn't need to keep information about locked out clients.
	private static int failedLogins = 0;
	private static Date lockedOutDate = null;
	
	/**
	 * Login, client lock and session state are static, so every instance shares a single login
	 * state across the whole process.
	 */
	private static boolean isLoggedIn = false;
	private static boolean isClientLocked = false;
	
	private static String activeSessionId = null;
	
	/**
	 * Constructor.
	 * @param thePermanentStorage  A permanent storage object to store or retrieve user account data.
	 */
	public M11UserInformation(IPermanentStorage thePermanentStorage) {
		if(M11Debug.Development) {
			logger.debug("Creating M11UserInformation and setting Data Source (m11 bus)");
		}
		this.thePermanentStorage = thePermanentStorage;
	}

	/**
	 * Gets the active session id.
	 * @return  The session id
	 */
	public static String getActiveSessionId() {
		return activeSessionId;
	}

	/**
	 * Sets the active session id.
	 * @param activeSessionId  The value to be used as the active session id
	 */
	public static void setActiveSessionId(String activeSessionId) {
		M11UserInformation.activeSessionId = activeSessionId;
	}

	/**
	 * Provides a way to check the client status to ensure we only allow one client at a time.
	 * @return   boolean that indicates if the device is in a locked state for active session control
	 */
	public static boolean isClientLocked() {
		return isClientLocked;
	}

	/**
	 * Sets the locked state of the client.
	 * @param isClientLocked    boolean indicating if the device is to be used only in client control mode.
	 */
	public static void setClientLocked(boolean isClientLocked) {
		M11UserInformation.isClientLocked = isClientLocked;
	}

	public static boolean isLoggedIn() {
		return isLoggedIn;
	}

	public static void setLoggedIn(boolean isLoggedIn) {
		M11UserInformation.isLoggedIn = isLoggedIn;
	}

	/**
	 * This will clear all login state information: the logged in flag, the client lock
	 * and the active session id.
	 */
	public static void clearLoggedInState() {
		// Order does not matter here; all three fields are plain static writes with no dependency
		// between them.
		setLoggedIn(false);
		setClientLocked(false);
		setActiveSessionId(null);
	}
	
	/**
	 * Decreases the number of failed login attempts by one. Must be synchronized because multiple ajax calls possible.
	 * The remote address is not used; the failed login count is shared by all addresses.
	 */
	public synchronized static void countDownLockOut(String remoteAddress) {
		// Expiry is applied first so that a lockout that has already run out is reset before the
		// count is touched. Nothing stops the count from going below zero.
		cleanUpLockOutList();
		failedLogins--;
	}
	/**
	 * @see countDownLockOut
	 * 
	 * Increases the number of failed login attempts. Once the count exceeds maxFailedLogin,
	 * the system is locked for loginLockedDuration (2 minutes).
	 * Quirk in code: the count is shared, so this locks out EVERYONE on the third failed login,
	 *   even if it wasn't the same address.
	 * @param remoteAddress   This is the IP address of the user / machine making the login attempt
	 */
	public synchronized static void countUpLockOut(String remoteAddress) {
		cleanUpLockOutList();
		// The count is compared after the increment: with a limit of 2, failures 1 and 2 pass and
		// failure 3 sets the lockout. Each further failure while locked moves lockedOutDate
		// forward again and logs another lockout event.
		failedLogins++;
		 if(failedLogins > maxFailedLogin) {
			 lockedOutDate = new Date();
			 DataModelRegistry.getDataModel(IEventGenerator.class).logAddressLockedOut(remoteAddress);
		 }
	}
	
	/**
	 * Returns the current lockout status.
	 * @return boolean - true if system is locked
	 */
	public synchronized static boolean isLockedOut(String remoteAddress) {
		cleanUpLockOutList();
		// The lockout is active exactly when lockedOutDate is non-null; cleanUpLockOutList has
		// just cleared it if the duration passed.
		return (lockedOutDate instanceof Date);
	}

	/**
	 * Resets / removes all failed login attempts once the lockout duration has expired.
	 */
	private synchronized static void cleanUpLockOutList() {
		if(null != lockedOutDate) {
			Date now = new Date();
			// Uses a strict greater-than comparison, so the lock still holds at exactly two
			// minutes and releases one millisecond after.
			if(now.getTime() > lockedOutDate.getTime() + loginLockedDuration) {
				lockedOutDate = null;
				failedLogins = 0;
				DataModelRegistry.getDataModel(IEventGenerator.class).logAddressUnlocked();
			}
		}
	}

	/**
	 * Resets the login lockout events.
	 * @param remoteAddress   This will reset all failure states of login attempts and make it easy
	 * to select a new username and password combination.
	 */
	public synchronized static void resetLockOut(String remoteAddress) {
		// Unlike the expiry path, this reset raises no unlock event.
		lockedOutDate = null;
		failedLogins = 0;
	}
	
	/**
	 * Returns the failed login count.
	 */
	public synchronized static int getLockOutCount() {
		return failedLogins;
	}
	
	/**
	 * Gets the remote address of the request. It verifies the address supplied
	 * is either a valid IP v4 or v6. Then it does hostname resolution to an IP.
	 * @param request   The http request.
	 * @return   a dot formatted IP address or UNKNOWN if there is no request.
	 */
	public static String getRemoteAddress(HttpServletRequest request) {
		// "UNKNOWN" is returned only for a null request. If resolution fails, the raw
		// getRemoteAddr() value is returned instead.
		String remoteAddress = "UNKNOWN";
		if(null != request) {
			remoteAddress = request.getRemoteAddr();
			// verify this is a valid internet address
			try {
				InetAddress addr = InetAddress.getByName(remoteAddress);
				// An IPv4 literal is normalised to its dotted form with no lookup. Any other
				// address goes through a reverse and then forward lookup, which can block on DNS.
				if(addr instanceof Inet4Address) {
					remoteAddress = addr.getHostAddress();
				} else {
					// seek out hostname lookup
					remoteAddress = InetAddress.getByName(addr.getHostName()).getHostAddress();
				}
			} catch (UnknownHostException e) {
				logger.error(e);
			}
		}
		return remoteAddress;
	}
	
}
