package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.trustmanagement.SavingTrustManager;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.ws.CustomSSLTrustContextCreator;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class should be used to get a ServiceInstance object, based on the connection to an ESXiServer
 */
public class ESXiConnectionCallable implements Callable<ServiceInstanceResult>
{

	private static final Logger logger = LogManager.getLogger(ESXiConnectionCallable.class);
	
	String url = null;
	String hostIp = null;
	String username = null;
	String password = null;
	boolean skipCertCheck = false;

	/**
	 * Creates a ServiceInstance object based on the connection to an ESXiServer
	 * @param url - String containing url address to ESXi server
	 * @param hostIp - String containing ESXi server IP
	 * @param username - String containing username
	 * @param password - String containing password for given username
	 * @param skipCertCheck - boolean, 'true' to skip certificate check
	 */
	public ESXiConnectionCallable(String url, String hostIp, String username, String password,
			boolean skipCertCheck)
	{
		this.url = url;
		this.hostIp = hostIp;
		this.username = username;
		this.password = password;
		this.skipCertCheck = skipCertCheck;
	}
	
	/**
	 * Call method implemented from Callable<ServiceInstanceResult>
	 */
	@Override
	public ServiceInstanceResult call()
	{
		// call() never throws: each failure is recorded in the result with its exception and a
		// matching result code.
		logger.debug("call() - start, host: {}", hostIp);

		ServiceInstanceResult serviceInstanceResult = new ServiceInstanceResult();
		// Starts as SUCCESS and only the catch blocks overwrite it, so SUCCESS means a
		// ServiceInstance was set.
		serviceInstanceResult.setServiceInstanceConnectionResult(ServiceInstanceConnectionResult.SUCCESS);
						
		try
		{
			serviceInstanceResult.setServiceInstance(makeServiceInstance(new URL(this.url), this.username, this.password, this.skipCertCheck));
		}
		catch (NoPermission e)
		{
			// NoPermission and InvalidLogin are matched ahead of the general RemoteException catch
			// so each gets its own result code.
			logger.error("call() - failed connecting to: {}, NoPermission: {} "
					+ "Steps for creating shared accounts are included in PCNS documentation", 
					this.hostIp, e.getMessage());
			
			serviceInstanceResult.setServiceInstanceConnectionResult(ServiceInstanceConnectionResult.NO_PERMISSION);
			serviceInstanceResult.setException(e);
		}
		catch (InvalidLogin e)
		{
			logger.error("call() - failed connecting to: {}, InvalidLogin: {}. "
					+ "Steps for creating shared accounts are included in PCNS documentation", 
					this.hostIp, e.getMessage());
			
			serviceInstanceResult.setServiceInstanceConnectionResult(ServiceInstanceConnectionResult.INVALID_LOGIN);
			serviceInstanceResult.setException(e);
		}
		catch (RemoteException e)
		{
			logger.error("call() - failed connecting to: {}, RemoteException: {}", this.hostIp, e);

			// The root cause is taken from the end of the cause chain. The checks below are
			// independent, so one failure can record more than one reason for the host.
			if (ExceptionUtils.getRootCause(e) instanceof UnknownHostException)
			{
				ServiceManager.getInstance().getShutdownLogger().logShutdownReason(this.hostIp,
						228);
			}

			// String.valueOf turns a null message into the text "null", so contains() cannot
			// throw.
			String msg = String.valueOf(e.getMessage());
			if(msg.contains("InvalidLogin"))
			{
				ServiceManager.getInstance().getShutdownLogger().logShutdownReason(this.hostIp,
						224);
			}
			if(msg.contains("NoPermission") || msg.contains("Permission denied"))
			{
				ServiceManager.getInstance().getShutdownLogger().logShutdownReason(this.hostIp,
						226);
			}

			serviceInstanceResult.setServiceInstanceConnectionResult(ServiceInstanceConnectionResult.REMOTE_EXCEPTION);
			serviceInstanceResult.setException(e);
		}
		catch (MalformedURLException e)
		{
			logger.error("call() - failed connecting to: {}, MalformedURLException: {}", this.hostIp, e);
			
			serviceInstanceResult.setServiceInstanceConnectionResult(ServiceInstanceConnectionResult.MALFORMED_URL_EXCEPTION);
			serviceInstanceResult.setException(e);
		}
		catch (Exception e)
		{
			// Catches everything else, including runtime exceptions, so call() returns a result
			// instead of throwing.
			logger.error("call() - failed connecting to: {}, Exception: {}", this.hostIp, e);
			
			serviceInstanceResult.setServiceInstanceConnectionResult(ServiceInstanceConnectionResult.EXCEPTION);
			serviceInstanceResult.setException(e);
		}
		
		logger.debug("call() - end, result: {}", serviceInstanceResult.getServiceInstanceConnectionResult());
		
		return serviceInstanceResult;
	}
	
	/**
	 * Creates a ServiceInstance object
	 * 
	 * @param url - URL object to ESXi server
	 * @param username - String containing username to ESXi server
	 * @param password - String containing password to connect to ESXi server
	 * @param skipCertCheck - boolean, 'true' to skip Certificate check
	 * @return A new ServiceInstance object for the given ESXi connection properties
	 * @throws RemoteException, MalformedURLException
	 */
	private ServiceInstance makeServiceInstance(URL url, String username, String password, boolean skipCertCheck) throws RemoteException, MalformedURLException
	{
		ServiceInstance si;
		
		if(skipCertCheck)
		{
			// skipCertCheck is true here and is passed straight through.
			si = new ServiceInstance(url, username, password, skipCertCheck);
		}
		else
		{
			TrustManager[] trustManagerStorage = null;

			// Cleared before each certificate-checked connection so a context made earlier is not
			// taken as already created.
			CustomSSLTrustContextCreator.setContextAlreadyCreated(false);
			
			try
			{
				SavingTrustManager stm = ServiceManager.getInstance().getTrustStoreManager()
						.makeSavingTrustManager();
				si = new ServiceInstance(url, username, password, stm);
			}
			catch(NoSuchAlgorithmException | KeyStoreException nsae)
			{
				// Falls back to the plain constructor with skipCertCheck, which is false on this
				// path, without the saving trust manager.
				logger.error("makeServiceInstance() Error getting Saving Trust "
						+ "Manager, just using certCheck instead", nsae);
				si = new ServiceInstance(url, username, password, skipCertCheck);
			}
		}
		
		return si;
	}

}
