/*
 * Owns the program's Spring application context and hands out its beans. It is a singleton through
 * the holder idiom: getInstance loads SingletonHolder, whose initializer runs the constructor
 * once. The constructor loads two XML bean files into one ClassPathXmlApplicationContext, caches
 * the mainConfig bean as configurationManager, and passes itself to the analytics service. Every
 * other getter is a thin lookup that asks the context for a bean by id and type on each call.
 * Callers therefore share whatever instances the context holds, and a wrong id or type surfaces
 * only when that getter runs.
 */
package com.meldevo.pcns;

import com.meldevo.m11.components.shutdowner.vmware.vappshutdown.VAppShutdownUtils;
import com.meldevo.m11.components.shutdowner.vmware.vmshutdown.VMShutdownUtils;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.servlets.LoginHelper;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.ApplicationSettings;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.VMPriorityTreeHelper;
import com.meldevo.m11.components.webserver.util.virtualization.VMPrioritizationUtils;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.hyperflex.HyperflexUtils;
import com.meldevo.m11.components.webserver.util.virtualization.hyperv.HyperVUtils;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.m11.components.webserver.util.virtualization.simplivity.SimplivityUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.ClusterUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VirtualApplianceUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VirtualMachineUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vxrail.VxRailUtils;
import com.meldevo.pcns.analytics.AnalyticsService;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.ConfigurationStartupActions;
import com.meldevo.pcns.configservice.ProductVersion;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.datagramservice.DatagramManager;
import com.meldevo.pcns.datagramservice.DatagramManagerImpl;
import com.meldevo.pcns.deadlock.DeadlockDetectionService;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.errorservice.ApplicationErrorHandlerImpl;
import com.meldevo.pcns.hyperflex.HyperflexConnectionManager;
import com.meldevo.pcns.licensing.ILicensingConfigManager;
import com.meldevo.pcns.licensing.ILicensingManager;
import com.meldevo.pcns.licensing.ILicensingUtils;
import com.meldevo.pcns.logbundle.LogBundleUtils;
import com.meldevo.pcns.nmc.NmcConnectionManager;
import com.meldevo.pcns.oslogger.OperatingSystemEventLogger;
import com.meldevo.pcns.simplivity.SimplivityConnectionManager;
import com.meldevo.pcns.sshservice.SshService;
import com.meldevo.pcns.threadpool.ThreadService;
import com.meldevo.pcns.trustmanagement.CertificateUtils;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.meldevo.pcns.trustmanagement.UnverifiedCertificateManager;
import com.meldevo.pcns.util.DateTimeFormatUtils;
import com.meldevo.pcns.util.ShutdownLogger;
import com.meldevo.pcns.vxrail.VxRailConnectionManager;

import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ServiceManager
{
   private static final Logger logger = LogManager.getLogger(ServiceManager.class);
   
   /**
    * Both files load into one context, so any bean id used by the getters below may be defined in
    * either file.
    */
   private static final String CONTEXT_GENERAL_LOCATION = "com/meldevo/pcns/spring-beans.xml";
   private static final String CONTEXT_LICENSING_LOCATION = "com/meldevo/pcns/spring-beans-licensing.xml";

   /**
    * Created once in the constructor and never replaced. Every getter except
    * getConfigurationManager queries it on each call.
    */
   private ApplicationContext context;

   /**
    * Cached from the context at construction. The Lombok setter can replace it, after which the
    * getter no longer returns the context's mainConfig bean.
    */
   @Getter
   @Setter
   private ConfigurationManager configurationManager;

   public ServiceManager()
   {
      logger.info("ServiceManager()  start services");   
      
      // The varargs constructor refreshes the context at once, so non-lazy singleton beans from
      // both files are created here. Any bean creation failure propagates out of this constructor.
      context = new ClassPathXmlApplicationContext(CONTEXT_GENERAL_LOCATION, CONTEXT_LICENSING_LOCATION);

      // The lookup uses the implementation class, so the mainConfig bean must be a
      // ConfigurationManagerImpl or a subclass; otherwise Spring throws
      // BeanNotOfRequiredTypeException.
      configurationManager = context.getBean("mainConfig", ConfigurationManagerImpl.class);
      // Runs after context and configurationManager are set, so the analytics service can reach
      // both. It receives this while the constructor is still running, before
      // SingletonHolder.instance is assigned.
      getAnalyticsService().setServices(this);
   }

   /**
    * The first call triggers SingletonHolder's class initialization. The JVM runs that once, and
    * threads calling concurrently wait for it to finish.
    */
   public static ServiceManager getInstance()
   {
      return ServiceManager.SingletonHolder.instance;
   }

   /**
    * If the constructor throws, this class stays uninitialized: the first getInstance call gets
    * ExceptionInInitializerError and later calls get NoClassDefFoundError. The constructor is
    * public, so other code can still build a separate instance with its own context.
    */
   private static class SingletonHolder
   {
      static ServiceManager instance = new ServiceManager();
   }

   /**
    * A missing bean id throws NoSuchBeanDefinitionException when this getter is called, not at
    * startup. Here the required type is the implementation class, so the bean must be an
    * ApplicationErrorHandlerImpl.
    */
   public ApplicationErrorHandler getApplicationErrorHandler()
   {
      return context.getBean("applicationErrorHandler", ApplicationErrorHandlerImpl.class);
   }

   /**
    * Under Spring's default singleton scope, each call returns the same object. The XML bean
    * definition decides the actual scope.
    */
   public SshService getSshService()
   {
      return context.getBean("sshService", SshService.class);
   }

   /**
    * Bean ids do not always follow the method names (configStartupActions, virtualConfigManager).
    * Renaming an id in the XML breaks only the matching getter, and only when that getter is first
    * called.
    */
   public ConfigurationStartupActions getConfigurationStartupActions()
   {
      return context.getBean("configStartupActions", ConfigurationStartupActions.class);
   }

   public VirtualConfigurationManager getVirtualConfigurationManager()
   {
      return context.getBean("virtualConfigManager", VirtualConfigurationManager.class);
   }

   public AdvancedSetupHelper getAdvancedSetupHelper()
   {
      return context.getBean("advancedSetupHelper", AdvancedSetupHelper.class);
   }

   public HostSystemUtils getHostSystemUtils()
   {
      return context.getBean("hostSystemUtils", HostSystemUtils.class);
   }
   
   public ClusterUtils getClusterUtils()
   {
      return context.getBean("clusterUtils", ClusterUtils.class);
   }

   public VsanUtils getVsanUtils()
   {
      return context.getBean("vsanUtils", VsanUtils.class);
   }

   public VMShutdownUtils getVmShutdownUtils()
   {
      return context.getBean("vmShutdownUtils", VMShutdownUtils.class);
   }

   public VirtualizationLoggingUtils getVirtualLoggingUtils()
   {
      return context.getBean("virtualLoggingUtils", VirtualizationLoggingUtils.class);
   }

   public VAppShutdownUtils getVAppShutdownUtils()
   {
      return context.getBean("vappShutdownUtils", VAppShutdownUtils.class);
   }

   /**
    * The id vappUtils is distinct from vappShutdownUtils above. Each id is checked against a
    * different type, so swapping them makes both lookups throw.
    */
   public VirtualApplianceUtils getVirtualApplianceUtils()
   {
      return context.getBean("vappUtils", VirtualApplianceUtils.class);
   }

   public NutanixUtils getNutanixUtils()
   {
      return context.getBean("nutanixUtils", NutanixUtils.class);
   }

   public VirtualMachineUtils getVirtualMachineUtils()
   {
      return context.getBean("vmUtils", VirtualMachineUtils.class);
   }
   
   public HyperVUtils getHyperVUtils()
   {
      return context.getBean("hyperVUtils", HyperVUtils.class);
   }

   /**
    * The bean id is threadPool, while the requested type is ThreadService.
    */
   public ThreadService getThreadService()
   {
      return context.getBean("threadPool", ThreadService.class);
   }

   public VMPrioritizationUtils getVMPrioritizationUtils()
   {
      return context.getBean("vmPrioritizationUtils", VMPrioritizationUtils.class);
   }

   public Utils getWebServerUtils()
   {
      return context.getBean("webServerUtils", Utils.class);
   }

   public SimplivityConnectionManager getSimplivityConnectionManager()
   {
      return context.getBean("simplivityConnectionManager", SimplivityConnectionManager.class);
   }

   public SimplivityUtils getSimplivityUtils()
   {
      return context.getBean("simplivityUtils", SimplivityUtils.class);
   }

   public AuthHelper getAuthHelper()
   {
      return context.getBean("authHelper", AuthHelper.class);
   }

   public HyperflexConnectionManager getHyperflexConnectionManager()
   {
      return context.getBean("hyperflexConnectionManager", HyperflexConnectionManager.class);
   }

   public HyperflexUtils getHyperflexUtils()
   {
      return context.getBean("hyperflexUtils", HyperflexUtils.class);
   }

   public VxRailUtils getVxRailUtils()
   {
      return context.getBean("vxRailUtils", VxRailUtils.class);
   }

   public VxRailConnectionManager getVxRailConnectionManager()
   {
      return context.getBean("vxRailConnectionManager", VxRailConnectionManager.class);
   }

   public NmcConnectionManager getNmcConnectionManager()
   {
      return context.getBean("nmcConnectionManager", NmcConnectionManager.class);
   }
   
   public ProductVersion getProductVersion()
   {
      return context.getBean("productVersion", ProductVersion.class);
   }

   /**
    * The id deadlockDetectorService does not match the method's wording. The string must match the
    * XML exactly, including case.
    */
   public DeadlockDetectionService getDeadlockDetectionService()
   {
      return context.getBean("deadlockDetectorService", DeadlockDetectionService.class);
   }

   /**
    * The constructor also calls this, so the bean is resolved during singleton creation as well as
    * on later calls.
    */
   public AnalyticsService getAnalyticsService()
   {
      return context.getBean("analyticsService", AnalyticsService.class);
   }

   public VirtualisationStatusStore getVirtualisationStatusStore()
   {
      return context.getBean("virtualisationStatusStore", VirtualisationStatusStore.class);
   }

   public VMWareConnection getVmWareConnection()
   {
      return context.getBean("vmwareConnection", VMWareConnection.class);
   }

   /**
    * The method returns the DatagramManager interface but requires DatagramManagerImpl as the bean
    * type. A different implementation registered as datagramManager would therefore fail this
    * lookup.
    */
   public DatagramManager getDatagramManager()
   {
      return context.getBean("datagramManager", DatagramManagerImpl.class);
   }

   /**
    * The licensing getters request interface types, so any implementation registered under these
    * ids is accepted.
    */
   public ILicensingManager getLicensingManager()
   {
      return context.getBean("licensingManager", ILicensingManager.class);
   }

   public ILicensingConfigManager getLicensingConfigManager()
   {
      return context.getBean("licensingConfigManager", ILicensingConfigManager.class);
   }

   public ILicensingUtils getLicensingUtils()
   {
      return context.getBean("licensingUtils", ILicensingUtils.class);
   }
   
   public LoginHelper getLoginHelper()
   {
      return context.getBean("loginHelper", LoginHelper.class);
   }

   public UnverifiedCertificateManager getUnverifiedCertificateManager()
   {
      return context.getBean("unverifiedCertificateManager", UnverifiedCertificateManager.class);
   }

   public CertificateUtils getCertificateUtils()
   {
      return context.getBean("certificateUtils", CertificateUtils.class);
   }

   public DateTimeFormatUtils getDateTimeFormatUtils()
   {
      return context.getBean("dateTimeFormatUtils", DateTimeFormatUtils.class);
   }

   public TrustStoreManager getTrustStoreManager()
   {
      return context.getBean("trustStoreManager", TrustStoreManager.class);
   }

   public OperatingSystemEventLogger getOperatingSystemEventLogger()
   {
      return context.getBean("operatingSystemEventLogger", OperatingSystemEventLogger.class);
   }

   public ApplicationSettings getApplicationSettings()
   {
      return context.getBean("applicationSettings", ApplicationSettings.class);
   }

   public LogBundleUtils getLogBundleUtils()
   {
      return context.getBean("logBundleUtils", LogBundleUtils.class);
   }

   public VMPriorityTreeHelper getVMPriorityTreeHelper()
   {
      return context.getBean("vmPriorityTreeHelper", VMPriorityTreeHelper.class);
   }

   public ShutdownLogger getShutdownLogger()
   {
      return context.getBean("shutdownLogger", ShutdownLogger.class);
   }
}
