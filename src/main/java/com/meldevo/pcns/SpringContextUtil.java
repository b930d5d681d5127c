/*
 * Gives code that Spring does not create a way to reach Spring-managed beans. Spring calls
 * setApplicationContext once this object is registered as a bean, and the context it passes is
 * stored in one field. Each getter then looks up one bean by a fixed name and a required class, on
 * every call and with no caching here. Whether repeated calls return the same instance therefore
 * depends on the bean's scope in the context. No getter may be called before Spring has set the
 * context.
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

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Provides the functionality of beans to the classes which are not initialized with spring beans,
 * from Spring context Spring Beans can be referred across the application through this utility methods.
 * Every new class added into the application should register here with respective method to get the instance reference.
 *
 */
public class SpringContextUtil implements ApplicationContextAware {
    
    /**
     * Null until Spring calls setApplicationContext. Every getter dereferences it, so a getter
     * called before that throws NullPointerException instead of a Spring exception.
     */
    private ApplicationContext context;

    /**
     * Initialized internal Spring context instance.
     *
     * @param context - The Spring applicationContext
     */
    @Override
    public void setApplicationContext(final ApplicationContext context) throws BeansException {
        // Spring calls this during initialization because the class implements
        // ApplicationContextAware. A later call replaces the context, and every getter reads
        // whichever context was stored last.
        this.context = context;
    }

    public SshService getSshService() {
        // Every getter follows this pattern. getBean(name, type) matches the literal name exactly,
        // including case. If the bean definition is renamed, only this call fails, at runtime,
        // with NoSuchBeanDefinitionException. If a bean under that name is not an instance of the
        // class, it fails with BeanNotOfRequiredTypeException.
        return context.getBean("sshService", SshService.class);
    }

    public ConfigurationStartupActions getConfigurationStartupActions() {
        // The bean name is a shortened form of the type name, so searching for the class name will
        // not find its definition. The same is true for several getters below.
        return context.getBean("configStartupActions", ConfigurationStartupActions.class);
    }

    public VirtualConfigurationManager getVirtualConfigurationManager() {
        // The bean is looked up as virtualConfigManager, not as a name spelled out from the class.
        return context.getBean("virtualConfigManager", VirtualConfigurationManager.class);
    }

    public AdvancedSetupHelper getAdvancedSetupHelper() {
        return context.getBean("advancedSetupHelper", AdvancedSetupHelper.class);
    }

    public HostSystemUtils getHostSystemUtils() {
        return context.getBean("hostSystemUtils", HostSystemUtils.class);
    }

    public ClusterUtils getClusterUtils() {
        return context.getBean("clusterUtils", ClusterUtils.class);
    }

    public VsanUtils getVsanUtils() {
        return context.getBean("vsanUtils", VsanUtils.class);
    }

    public VMShutdownUtils getVmShutdownUtils() {
        return context.getBean("vmShutdownUtils", VMShutdownUtils.class);
    }

    public VirtualizationLoggingUtils getVirtualLoggingUtils() {
        return context.getBean("virtualLoggingUtils", VirtualizationLoggingUtils.class);
    }

    public VAppShutdownUtils getVAppShutdownUtils() {
        return context.getBean("vappShutdownUtils", VAppShutdownUtils.class);
    }

    public VirtualApplianceUtils getVirtualApplianceUtils() {
        // The bean is named vappUtils, which is separate from vappShutdownUtils above. The two
        // getters reach different beans of different classes.
        return context.getBean("vappUtils", VirtualApplianceUtils.class);
    }

    public NutanixUtils getNutanixUtils() {
        return context.getBean("nutanixUtils", NutanixUtils.class);
    }

    public VirtualMachineUtils getVirtualMachineUtils() {
        // The bean is named vmUtils, not vmShutdownUtils, so this getter and getVmShutdownUtils
        // return different objects.
        return context.getBean("vmUtils", VirtualMachineUtils.class);
    }

    public HyperVUtils getHyperVUtils() {
        return context.getBean("hyperVUtils", HyperVUtils.class);
    }

    public ThreadService getThreadService() {
        // The ThreadService is registered as threadPool. The string follows the bean definition,
        // not the returned type.
        return context.getBean("threadPool", ThreadService.class);
    }

    public VMPrioritizationUtils getVMPrioritizationUtils() {
        return context.getBean("vmPrioritizationUtils", VMPrioritizationUtils.class);
    }

    public Utils getWebServerUtils() {
        // The bean is named webServerUtils, but its type is the plain Utils class from the
        // webserver util package imported above. Callers get that class, not any other class named
        // Utils.
        return context.getBean("webServerUtils", Utils.class);
    }

    public SimplivityConnectionManager getSimplivityConnectionManager() {
        return context.getBean("simplivityConnectionManager", SimplivityConnectionManager.class);
    }

    public SimplivityUtils getSimplivityUtils() {
        return context.getBean("simplivityUtils", SimplivityUtils.class);
    }

    public AuthHelper getAuthHelper() {
        return context.getBean("authHelper", AuthHelper.class);
    }

    public HyperflexConnectionManager getHyperflexConnectionManager() {
        return context.getBean("hyperflexConnectionManager", HyperflexConnectionManager.class);
    }

    public HyperflexUtils getHyperflexUtils() {
        return context.getBean("hyperflexUtils", HyperflexUtils.class);
    }

    public VxRailUtils getVxRailUtils() {
        return context.getBean("vxRailUtils", VxRailUtils.class);
    }

    public VxRailConnectionManager getVxRailConnectionManager() {
        return context.getBean("vxRailConnectionManager", VxRailConnectionManager.class);
    }

    public NmcConnectionManager getNmcConnectionManager() {
        return context.getBean("nmcConnectionManager", NmcConnectionManager.class);
    }

    public ProductVersion getProductVersion() {
        return context.getBean("productVersion", ProductVersion.class);
    }

    public DeadlockDetectionService getDeadlockDetectionService() {
        // The string is deadlockDetectorService, which does not match the getter's wording. It
        // must stay equal to the bean definition, or this call fails at runtime.
        return context.getBean("deadlockDetectorService", DeadlockDetectionService.class);
    }

    public AnalyticsService getAnalyticsService() {
        return context.getBean("analyticsService", AnalyticsService.class);
    }

    public VirtualisationStatusStore getVirtualisationStatusStore() {
        return context.getBean("virtualisationStatusStore", VirtualisationStatusStore.class);
    }

    public VMWareConnection getVmWareConnection() {
        // The name vmwareConnection has a lower-case w, unlike the getter and the class. Changing
        // its case breaks the lookup.
        return context.getBean("vmwareConnection", VMWareConnection.class);
    }

    public DatagramManager getDatagramManager() {
        // The required type is the implementation class, while the return type is the interface.
        // So the bean named datagramManager must be a DatagramManagerImpl or a subclass of it. Any
        // other DatagramManager implementation under this name fails the type check.
        return context.getBean("datagramManager", DatagramManagerImpl.class);
    }

    public ILicensingManager getLicensingManager() {
        // This getter and the two licensing getters below it ask for the interface type. Any
        // implementation registered under the given name is accepted here, unlike the getters that
        // name an Impl class.
        return context.getBean("licensingManager", ILicensingManager.class);
    }

    public ILicensingConfigManager getLicensingConfigManager() {
        return context.getBean("licensingConfigManager", ILicensingConfigManager.class);
    }

    public ILicensingUtils getLicensingUtils() {
        return context.getBean("licensingUtils", ILicensingUtils.class);
    }

    public LoginHelper getLoginHelper() {
        return context.getBean("loginHelper", LoginHelper.class);
    }

    public UnverifiedCertificateManager getUnverifiedCertificateManager() {
        return context.getBean("unverifiedCertificateManager", UnverifiedCertificateManager.class);
    }

    public CertificateUtils getCertificateUtils() {
        return context.getBean("certificateUtils", CertificateUtils.class);
    }

    public DateTimeFormatUtils getDateTimeFormatUtils() {
        return context.getBean("dateTimeFormatUtils", DateTimeFormatUtils.class);
    }

    public TrustStoreManager getTrustStoreManager() {
        return context.getBean("trustStoreManager", TrustStoreManager.class);
    }

    public OperatingSystemEventLogger getOperatingSystemEventLogger() {
        return context.getBean("operatingSystemEventLogger", OperatingSystemEventLogger.class);
    }

    public ShutdownLogger getShutdownLogger() {
        return context.getBean("shutdownLogger", ShutdownLogger.class);
    }

    public ApplicationSettings getApplicationSettings() {
        return context.getBean("applicationSettings", ApplicationSettings.class);
    }

    public LogBundleUtils getLogBundleUtils() {
        return context.getBean("logBundleUtils", LogBundleUtils.class);
    }

    public VMPriorityTreeHelper getVMPriorityTreeHelper() {
        return context.getBean("vmPriorityTreeHelper", VMPriorityTreeHelper.class);
    }

    public ApplicationErrorHandler getApplicationErrorHandler() {
        // Like the datagram manager, this getter accepts only an ApplicationErrorHandlerImpl or a
        // subclass, even though callers see only the ApplicationErrorHandler interface.
        return context.getBean("applicationErrorHandler", ApplicationErrorHandlerImpl.class);
    }

    public ConfigurationManager getConfigurationManager() {
        // The main configuration bean is named mainConfig, and its lookup also requires the
        // ConfigurationManagerImpl class. A different ConfigurationManager implementation
        // registered as mainConfig would be rejected here with BeanNotOfRequiredTypeException.
        return context.getBean("mainConfig", ConfigurationManagerImpl.class);
    }

}
