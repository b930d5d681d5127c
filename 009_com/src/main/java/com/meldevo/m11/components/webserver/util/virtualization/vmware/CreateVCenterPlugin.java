/*
 * Generates the files and vCenter extension records that install a vSphere client plug-in for this
 * server, and removes them again. createVCenterPluginAndAlarm is the entry point. It reads the
 * plug-in type and host address from configuration, then calls initPluginData to fill the static
 * text fields that every builder reads. It then writes either the legacy plugin.xml or the
 * web-client set (plugin-package.xml, plugin.xml and MANIFEST.MF), which is folded into a
 * per-server copy of a template ZIP. It registers an Extension pointing at the generated file
 * unless the key already exists, saves the key in configuration and can create the alarm;
 * removeVCenterPluginAndAlarm reads that saved key back to unregister, and removes the shared
 * alarm only when no key with the common prefix remains.
 */
package com.meldevo.m11.components.WebServer.util.virtualization.VMware;

import com.meldevo.m11.components.WebServer.html.apc.ApcServerName;
import com.meldevo.m11.components.WebServer.util.ApplicationSettings;
import com.meldevo.m11.components.WebServer.util.Utils;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualizationUtils;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.AlarmManager;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateVCenterPlugin {

  private static final Logger logger = LogManager
      .getLogger(CreateVCenterPlugin.class);
  /**
   * Base name of the UTF-8 resource bundle that supplies every plug-in text and, during removal,
   * the alarm name; initPluginData and removeVCenterPluginAndAlarm both load it with the JVM
   * default locale.
   */
  private static final String kWebServerProperties = "com.meldevo.m11.components.WebServer.I18n.VCenterPlugin";

  /* Use this prefix in properties file before every plugin phrase */
  public static final String pluginPrefix = "CreateVCenterPlugin";
  /**
   * Prefix of every extension key this class registers, with the server name appended, so server
   * ups1 gets com.meldevo.pcns.PowerChutePlugin.ups1. The removal path counts keys that start with
   * this prefix to decide whether other servers still share the alarm.
   */
  public static final String PLUGIN_EXTENSION_KEY = "com.meldevo.pcns.PowerChutePlugin.";
  /**
   * Each suffix is appended to pluginPrefix to form a bundle key, for example
   * CreateVCenterPlugin.PluginVersion. The paired static field holds the looked-up value and stays
   * null until initPluginData runs; the builders below all read these fields.
   */
  private static final String kPluginVersion = ".PluginVersion";
  private static String thePluginVersion;
  private static final String kPluginDescription = ".PluginDescription";
  private static String thePluginDescription;
  private static final String kPluginVendor = ".PluginVendor";
  private static String thePluginVendor;
  private static final String kPluginName = ".PluginName";
  private static String thePluginName;
  private static final String kPluginEmail = ".PluginEmail";
  private static String thePluginEmail;
  private static final String kPluginPCNSLabel = ".PluginPCNSLabel";
  private static String thePluginPCNSLabel;
  private static final String kPluginSummary = ".PluginSummary";
  private static String thePluginSummary;
  private static final String kPluginSubjectName = ".PluginSubjectName";
  private static String thePluginSubjectName;
  /**
   * Language code written into the legacy plugin.xml title elements; it is English unless the
   * default locale is supported.
   */
  private static String thePluginLocale;
  /**
   * URL defines address of xml file which contains all necessary informations
   * about installed items; added plugins; etc;
   */
  private static final String PLUGIN_KEY_NAME = "PowerChute Network Shutdown";
  private static final String PLUGIN_URL = "https://{0}:6547";
  private static final String PLUGIN_URL_IPV6 = "https://[{0}]:6547";
  private static final String ICON_URL = "/pwrchute.ico";
  private static final String PLUGIN_FILE = "plugin.xml";
  /**
   * Web root relative to the application directory; the legacy plugin.xml and the vsphere folder
   * are written below it, and the registered URLs use the same file names.
   */
  private static final String WEB_ROOT_DIR = "comp" + File.separator + "http" + File.separator + "html";
  private static final String PLUGIN_EXTENSION_TYPE = "com.vmware.vim.viClientScripts";
  private static final String PLUGIN_EXTENSION_SUBJECT_NAME = "PowerChuteClientPlugin";

  /* Web Client plug-in constants */
  private static final String WEB_PLUGIN_ORG_ZIP_FILE = "web-client-plugin.zip";
  /**
   * Per-server ZIP name with {0} as the server name, so ups1 gives web-client-plugin_ups1.zip.
   * updateWebPluginZipFile writes this file and createWebExtension builds the download URL from
   * the same pattern, so the two must stay in step.
   */
  private static final String WEB_PLUGIN_ZIP_FILE = "web-client-plugin_{0}.zip";
  private static final String WEB_PLUGIN_EXTENSION_TYPE = "vsphere-client-serenity";
  private static final String WEB_PLUGIN_SERVER_EXTENSION_TYPE = "HTTPS";
  /**
   * With the server name appended, this prefix and the suffixes below form the per-server plug-in,
   * shortcut and view IDs, so several servers' entries stay distinct on one vCenter.
   */
  private static final String WEB_PLUGIN_ID_PREFIX = "com.meldevo.pcns.vsphere.htmlplugin.";
  private static final String WEB_PLUGIN_ID_SUFFIX = "pcns-html-plugin_";
  private static final String WEB_PLUGIN_HOME_SHORTCUT_SUFFIX = "homeShortcut_";
  private static final String WEB_PLUGIN_MAIN_VIEW_SUFFIX = "mainView_";
  private static final String WEB_PLUGIN_DEFAULT_BUNDLE = "com_meldevo_pcns_vsphere_htmlplugin";
  private static final String VSPHERE_DIR = "vsphere";
  private static final String PLUGINS_DIR = "plugins";
  private static final String PLUGIN_WAR_FILE = "pcns-html-plugin.war";
  private static final String WEB_PLUGIN_PACKAGE_XML_FILE = "plugin-package.xml";
  private static final String VSPHERE_CLIENT_ID = "com.vmware.vsphere.client";
  private static final String VSPHERE_CLIENT_VERSION = "5.5.1";
  /**
   * This value is written with writeAttribute rather than passed through MessageFormat, so the
   * {locale} placeholder reaches the generated XML unchanged.
   */
  private static final String WEB_PLUGIN_RESOURCE_LOCALE = "{locale}";
  private static final String WEB_PLUGIN_RESOURCE_URI = "locales/pcns-html-plugin-{locale}.swf";
  private static final String WEB_PLUGIN_HOME_SHORTCUT_EXT_POINT = "vise.home.shortcuts";
  private static final String WEB_PLUGIN_MAIN_VIEW_EXT_POINT = "vise.global.views";
  private static final String WEB_PLUGIN_HOME_SHORTCUT_CAT_UID = "vsphere.core.controlcenter.monitoringCategory";
  private static final String WEB_PLUGIN_ICON = "#{pcns.icon}";
  private static final String WEB_PLUGIN_MAIN_VIEW_CLASS = "com.vmware.vsphere.client.htmlbridge.HtmlView";
  private static final String WEB_PLUGIN_SCROLL_POLICY_AUTO = "auto";
  private static final String WEB_PLUGIN_XML_ENCODING = "utf-8";
  /**
   * createManifest also reuses this value as the Manifest-Version header, since both are 1.0.
   */
  private static final String WEB_PLUGIN_XML_VERSION = "1.0";
  private static final String WEB_PLUGIN_CONTEXT_PATH_PREFIX = "vsphere-client/pcns-html-plugin_";
  private static final String WEB_PLUGIN_MANIFEST_FILE = "MANIFEST.MF";
  private static final String WEB_PLUGIN_META_INF_DIR = "META-INF";

  /* Common tags for plugin.xml, plugin-package.xml and MANIFEST.MF */
  /** XML element. */
  private static final String ELEM_PLUGIN = "plugin";
  private static final String ELEM_PLUGIN_PACKAGE = "pluginPackage";
  private static final String ELEM_DEPENDENCIES = "dependencies";
  private static final String ELEM_BUNDLES_ORDER = "bundlesOrder";
  private static final String ELEM_RESOURCES = "resources";
  private static final String ELEM_RESOURCE = "resource";
  private static final String ELEM_MODULE = "module";
  private static final String ELEM_EXTENSION = "extension";
  private static final String ELEM_EXTENDED_POINT = "extendedPoint";
  private static final String ELEM_OBJECT = "object";
  private static final String ELEM_CATEGORY_UID = "categoryUid";
  private static final String ELEM_TARGET_VIEW_UID = "targetViewUid";
  private static final String ELEM_NAME = "name";
  private static final String ELEM_ICON = "icon";
  private static final String ELEM_COMPONENT_CLASS = "componentClass";
  private static final String ELEM_ROOT = "root";
  private static final String ELEM_URL = "url";
  private static final String ELEM_SCROLL_POLICY = "scrollPolicy";

  private static final String ATTR_ID = "id";
  private static final String ATTR_VERSION = "version";
  private static final String ATTR_NAME = "name";
  private static final String ATTR_DESCRIPTION = "description";
  private static final String ATTR_VENDOR = "vendor";
  private static final String ATTR_DEFAULT_BUNDLE = "defaultBundle";
  private static final String ATTR_LOCALE = "locale";
  private static final String ATTR_URI = "uri";
  private static final String ATTR_CLASS_NAME = "className";

  /**
   * Element names and fixed values for the legacy plugin.xml built by createPluginXML, where
   * ATTR_NAME also serves as an element name.
   */
  private static final String ELEM_SCRIPT_CONFIGURATION = "scriptConfiguration";
  private static final String ELEM_PLUGIN_KEY = "key";
  private static final String VALUE_PLUGIN_KEY = "com.meldevo.PCNSPlugin";
  private static final String ELEM_PLUGIN_DESCRIPTION = "description";
  private static final String ELEM_VENDOR = "vendor";
  private static final String ATTR_PARENT = "parent";
  private static final String VALUE_INVENTORY_EXT = "InventoryView.RootFolder";
  private static final String VALUE_HOME_EXT = "HomeView.Management";
  private static final String ELEM_TITLE = "title";

  /**
   * This function finds the VCenter Plugin Extensionkey and return matched
   * extension objects.
   * 
   * @param serviceInstance
   * @param extensionKey
   */
  public static Extension findPluginExtension(
      com.vmware.vim25.mo.ServiceInstance serviceInstance, String extensionKey) {
    // Null means both "not registered" and "lookup failed", because the RemoteException is only
    // logged. createVCenterPluginAndAlarm treats either case as absent and tries to register.
    Extension pluginExtensionKey = null;
    ExtensionManager extensionManager = serviceInstance.getExtensionManager();
    try {
      pluginExtensionKey = extensionManager.findExtension(extensionKey);
    } catch (RemoteException e) {
      logger.error(e);
    }
    return pluginExtensionKey;
  }

  /**
   * This function builds the extension descriptor of the legacy VCenter Plugin.
   * 
   * @param extensionKey
   * @param hostIP
   */
  public static Extension createExtension(String extensionKey, String hostIP) {
    boolean isIPv6 = StringUtils.countMatches(hostIP, ":") > 1;
    // Reads the static plug-in fields, so initPluginData must run first or these values are null.
    // One Description object is shared by the server record, the client record and the extension.
    String email[] = { thePluginEmail };
    Description description = new Description();
    description.setLabel(thePluginPCNSLabel);
    description.setSummary(thePluginSummary);
    ExtensionServerInfo esi = new ExtensionServerInfo();
    String hostIPExtensionURL = null;
    logger.debug("Going to create extension for plugin");
    logger.debug("network config --->" + VirtualizationUtils.getNetworkConfig());
    if (isIPv6)
      hostIPExtensionURL = MessageFormat.format(PLUGIN_URL_IPV6, hostIP);
    else
      hostIPExtensionURL = MessageFormat.format(PLUGIN_URL, hostIP);
    hostIPExtensionURL += "/" + PLUGIN_FILE;
    logger.debug("extension URL" + hostIPExtensionURL);
    esi.setUrl(hostIPExtensionURL);
    esi.setDescription(description);
    esi.setCompany(thePluginVendor);
    esi.setType(PLUGIN_EXTENSION_TYPE);
    esi.setAdminEmail(email);
    ExtensionClientInfo eci = new ExtensionClientInfo();
    eci.setVersion(thePluginVersion);
    eci.setDescription(description);
    eci.setCompany(thePluginVendor);
    eci.setType(PLUGIN_EXTENSION_TYPE);
    // The client entry gets an empty URL, so the file is located only through the server entry.
    eci.setUrl("");
    Extension ext = new Extension();
    ext.setDescription(description);
    ext.setKey(extensionKey);
    ext.setVersion(thePluginVersion);
    ext.setSubjectName(PLUGIN_EXTENSION_SUBJECT_NAME);
    ext.setServer(new ExtensionServerInfo[] { esi });
    ext.setClient(new ExtensionClientInfo[] { eci });
    // The heartbeat time is set to the moment the descriptor is built.
    ext.setLastHeartbeatTime(Calendar.getInstance());
    return ext;
  }

  /**
   * Builds the descriptor for the web-client plug-in. Unlike createExtension, both the server and
   * the client entries carry the per-server ZIP URL, the server type is HTTPS with this server's
   * web certificate thumbprint attached, and no subject name is set.
   */
  private static Extension createWebExtension(String extensionKey, String hostIP) {
    boolean isIPv6 = StringUtils.countMatches(hostIP, ":") > 1;
    String email[] = { thePluginEmail };
    Description description = new Description();
    description.setLabel(thePluginPCNSLabel);
    description.setSummary(thePluginSummary);
    ExtensionServerInfo esi = new ExtensionServerInfo();
    String hostIPExtensionURL = null;
    if (isIPv6)
      hostIPExtensionURL = MessageFormat.format(PLUGIN_URL_IPV6, hostIP);
    else
      hostIPExtensionURL = MessageFormat.format(PLUGIN_URL, hostIP);
    String zipURL = new StringBuilder().append(hostIPExtensionURL).append("/").append(VSPHERE_DIR).append("/")
        .append(MessageFormat.format(WEB_PLUGIN_ZIP_FILE, ApcServerName.getInstance().getName())).toString();
    logger.debug("extension URL" + zipURL);
    esi.setUrl(zipURL);
    esi.setDescription(description);
    esi.setCompany(thePluginVendor);
    esi.setType(WEB_PLUGIN_SERVER_EXTENSION_TYPE);
    esi.setAdminEmail(email);
    esi.setServerThumbprint(ApplicationSettings.getInstance().getWebCertificateThumbPrint());

    ExtensionClientInfo eci = new ExtensionClientInfo();
    eci.setVersion(thePluginVersion);
    eci.setDescription(description);
    eci.setCompany(thePluginVendor);
    eci.setType(WEB_PLUGIN_EXTENSION_TYPE);
    eci.setUrl(zipURL);

    Extension ext = new Extension();
    ext.setDescription(description);
    ext.setKey(extensionKey);
    ext.setVersion(thePluginVersion);
    ext.setServer(new ExtensionServerInfo[] { esi });
    ext.setClient(new ExtensionClientInfo[] { eci });
    ext.setLastHeartbeatTime(Calendar.getInstance());
    return ext;
  }

  /**
   * Writes plugin-package.xml into vSphereDirectory, creating that folder if it is absent;
   * updateWebPluginZipFile later moves the file to the ZIP root. Any write or path failure is
   * logged and turns the result to false, and a partly written file can be left behind.
   */
  public static boolean createWebPackagePluginXML(String extensionKey, String vSphereDirectory) {

    boolean success = true;
    String thePackageXMLFile = vSphereDirectory + File.separator + WEB_PLUGIN_PACKAGE_XML_FILE;
    XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
    XMLStreamWriter writer = null;
    FileOutputStream fos = null;

    try {
      Path vSphereDir = Paths.get(vSphereDirectory);
      // createDirectory makes only the last folder level, so the web root above it must already
      // exist; otherwise the IOException makes the result false.
      if (!Files.exists(vSphereDir)) {
        Files.createDirectory(vSphereDir);
      }
      // Opening the stream replaces any plugin-package.xml left by an earlier run.
      fos = new FileOutputStream(thePackageXMLFile);
      writer = outputFactory.createXMLStreamWriter(fos, WEB_PLUGIN_XML_ENCODING);
      writer.writeStartDocument(WEB_PLUGIN_XML_ENCODING, WEB_PLUGIN_XML_VERSION);
      writer.writeStartElement(ELEM_PLUGIN_PACKAGE);
      writer.writeAttribute(ATTR_ID, extensionKey);
      writer.writeAttribute(ATTR_VERSION, thePluginVersion);
      // The display name joins the fixed product name and the server name with a space, for
      // example "PowerChute Network Shutdown ups1".
      writer.writeAttribute(ATTR_NAME, PLUGIN_KEY_NAME + " " + ApcServerName.getInstance().getName());
      writer.writeAttribute(ATTR_DESCRIPTION, thePluginDescription);
      writer.writeAttribute(ATTR_VENDOR, thePluginVendor);
      // The dependency on the vSphere client package goes inside dependencies. The empty
      // bundlesOrder element is also written there, before dependencies and then the root close.
      writer.writeStartElement(ELEM_DEPENDENCIES);
      writer.writeStartElement(ELEM_PLUGIN_PACKAGE);
      writer.writeAttribute(ATTR_ID, VSPHERE_CLIENT_ID);
      writer.writeAttribute(ATTR_VERSION, VSPHERE_CLIENT_VERSION);
      writer.writeEndElement();
      writer.writeStartElement(ELEM_BUNDLES_ORDER);
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndDocument();
      // Flushed before the finally block closes the writer and then the stream. Closing an
      // XMLStreamWriter does not close its underlying stream, so both closes are needed.
      writer.flush();
    } catch (XMLStreamException | IOException | InvalidPathException e) {
      success = false;
      logger.error(e);
    } finally {
      if (writer != null)
        try {
          writer.close();
        } catch (XMLStreamException e) {
          logger.error(e);
        }
      if (fos != null)
        try {
          fos.close();
        } catch (IOException e) {
          logger.error(e);
        }
    }

    return success;
  }

  /**
   * Writes an OSGi-style MANIFEST.MF into vSphereDirectory, which updateWebPluginZipFile later
   * places in the war's META-INF. Any path or I/O failure is logged and returns false.
   */
  public static boolean createManifest(String vSphereDirectory) {

    boolean success = true;
    OutputStream os = null;
    String serverName = ApcServerName.getInstance().getName();
    String bundleName= WEB_PLUGIN_ID_SUFFIX + serverName;
    // For server "ups1", the bundle name is pcns-html-plugin_ups1, the symbolic name is
    // com.meldevo.pcns.vsphere.htmlplugin.pcns-html-plugin_ups1, and the context path is
    // vsphere-client/pcns-html-plugin_ups1. Making these names per server keeps several servers'
    // plug-ins apart on one vCenter.
    String bundleSymbolicName= WEB_PLUGIN_ID_PREFIX + bundleName;
    String webContextPath=WEB_PLUGIN_CONTEXT_PATH_PREFIX + serverName;
    
    try {
      Path vSphereDir = Paths.get(vSphereDirectory);
      if (!Files.exists(vSphereDir)) {
        Files.createDirectory(vSphereDir);
      }
      os = Files.newOutputStream(Paths.get(vSphereDirectory, WEB_PLUGIN_MANIFEST_FILE));
      Manifest manifest = new Manifest();
      Attributes attributes = manifest.getMainAttributes();
      // Manifest.write emits Manifest-Version first; the 1.0 value is taken from the XML version
      // constant.
      attributes.put(Attributes.Name.MANIFEST_VERSION, WEB_PLUGIN_XML_VERSION);
      // These two build headers are fixed text, not read from the running JVM or the build.
      attributes.putValue("Ant-Version", "Apache Ant 1.8.4");
      attributes.putValue("Created-By", "1.7.0_51-b13 (Oracle Corporation)");
      attributes.putValue("Bundle-ManifestVersion", "2");
      attributes.putValue("Bundle-Name", bundleName);
      attributes.putValue("Bundle-SymbolicName", bundleSymbolicName);
      // Bundle-Version uses the same bundle text as plugin-package.xml and the registered
      // extension, so initPluginData must have run already.
      attributes.putValue("Bundle-Version", thePluginVersion);
      attributes.putValue("Bundle-Vendor", "VMware");
      attributes.putValue("Web-ContextPath", webContextPath);
      manifest.write(os);
    } catch (IOException | InvalidPathException e) {
      success = false;
      logger.error(e);
    } finally {
      if (os != null)
        try {
          os.close();
        } catch (IOException e) {
          logger.error(e);
        }
    }
    return success;
  }

  /**
   * Writes the web-client plugin.xml into vSphereDirectory. It holds a resource entry, a
   * home-screen shortcut extension and a global view extension whose HTML bridge view loads this
   * server's base URL. updateWebPluginZipFile later moves the file into the war; any failure
   * returns false.
   */
  public static boolean createWebPluginXML(String vSphereDirectory, String hostIP) {

    boolean success = true;
    boolean isIPv6 = StringUtils.countMatches(hostIP, ":") > 1;
    String serverName = ApcServerName.getInstance().getName();
    // The display name joins the bundle text and the server name with no separator.
    String pluginName = thePluginName + serverName;
    String pluginURL = "";
    if (isIPv6) {
      pluginURL = MessageFormat.format(PLUGIN_URL_IPV6, hostIP);
    } else {
      pluginURL = MessageFormat.format(PLUGIN_URL, hostIP);
    }

    String pluginXMLFile = vSphereDirectory + File.separator + PLUGIN_FILE;
    // The main view ID is written both as the second extension's id and as the shortcut's
    // targetViewUid, which ties the shortcut to the view. For ups1 it is
    // com.meldevo.pcns.vsphere.htmlplugin.mainView_ups1.
    String mainViewId = WEB_PLUGIN_ID_PREFIX + WEB_PLUGIN_MAIN_VIEW_SUFFIX + serverName;
    XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
    XMLStreamWriter writer = null;
    FileOutputStream fos = null;

    try {
      Path vSphereDir = Paths.get(vSphereDirectory);
      if (!Files.exists(vSphereDir)) {
        Files.createDirectory(vSphereDir);
      }
      // Opening the stream replaces any plugin.xml already in this folder.
      fos = new FileOutputStream(pluginXMLFile);
      writer = outputFactory.createXMLStreamWriter(fos, WEB_PLUGIN_XML_ENCODING);
      writer.writeStartDocument(WEB_PLUGIN_XML_ENCODING, WEB_PLUGIN_XML_VERSION);
      writer.writeStartElement(ELEM_PLUGIN);
      // For ups1 the plugin id is com.meldevo.pcns.vsphere.htmlplugin.pcns-html-plugin_ups1, the
      // same string that createManifest writes as Bundle-SymbolicName.
      writer.writeAttribute(ATTR_ID, WEB_PLUGIN_ID_PREFIX + WEB_PLUGIN_ID_SUFFIX + serverName);
      writer.writeAttribute(ATTR_DEFAULT_BUNDLE, WEB_PLUGIN_DEFAULT_BUNDLE);
      writer.writeStartElement(ELEM_RESOURCES);
      writer.writeStartElement(ELEM_RESOURCE);
      writer.writeAttribute(ATTR_LOCALE, WEB_PLUGIN_RESOURCE_LOCALE);
      writer.writeStartElement(ELEM_MODULE);
      writer.writeAttribute(ATTR_URI, WEB_PLUGIN_RESOURCE_URI);
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndElement();
      
      // First extension: the home shortcut, filed under the monitoring category, with the shared
      // name and icon.
      writer.writeStartElement(ELEM_EXTENSION);
      writer.writeAttribute(ATTR_ID, WEB_PLUGIN_ID_PREFIX + WEB_PLUGIN_HOME_SHORTCUT_SUFFIX + serverName);
      writer.writeStartElement(ELEM_EXTENDED_POINT);
      writer.writeCharacters(WEB_PLUGIN_HOME_SHORTCUT_EXT_POINT);
      writer.writeEndElement();
      writer.writeStartElement(ELEM_OBJECT);
      writer.writeStartElement(ELEM_NAME);
      writer.writeCharacters(pluginName);
      writer.writeEndElement();
      writer.writeStartElement(ELEM_CATEGORY_UID);
      writer.writeCharacters(WEB_PLUGIN_HOME_SHORTCUT_CAT_UID);
      writer.writeEndElement();
      writer.writeStartElement(ELEM_TARGET_VIEW_UID);
      writer.writeCharacters(mainViewId);
      writer.writeEndElement();
      writer.writeStartElement(ELEM_ICON);
      writer.writeCharacters(WEB_PLUGIN_ICON);
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndElement();

      // Second extension: the global view. The six end calls after scrollPolicy close, in order,
      // root, the inner object, componentClass, the outer object, this extension and finally
      // plugin.
      writer.writeStartElement(ELEM_EXTENSION);
      writer.writeAttribute(ATTR_ID, mainViewId);
      writer.writeStartElement(ELEM_EXTENDED_POINT);
      writer.writeCharacters(WEB_PLUGIN_MAIN_VIEW_EXT_POINT);
      writer.writeEndElement();
      writer.writeStartElement(ELEM_OBJECT);
      writer.writeStartElement(ELEM_NAME);
      writer.writeCharacters(pluginName);
      writer.writeEndElement();
      writer.writeStartElement(ELEM_COMPONENT_CLASS);
      writer.writeAttribute(ATTR_CLASS_NAME, WEB_PLUGIN_MAIN_VIEW_CLASS);
      writer.writeStartElement(ELEM_OBJECT);
      writer.writeStartElement(ELEM_ROOT);
      writer.writeStartElement(ELEM_URL);
      writer.writeCharacters(pluginURL);
      writer.writeEndElement();
      writer.writeStartElement(ELEM_SCROLL_POLICY);
      writer.writeCharacters(WEB_PLUGIN_SCROLL_POLICY_AUTO);
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndElement();
      writer.writeEndDocument();
      writer.flush();
    } catch (XMLStreamException | IOException | InvalidPathException e) {
      success = false;
      logger.error(e);
    } finally {
      if (writer != null)
        try {
          writer.close();
        } catch (XMLStreamException e) {
          logger.error(e);
        }
      if (fos != null)
        try {
          fos.close();
        } catch (IOException e) {
          logger.error(e);
        }
    }

    return success;
  }

  /**
   * Builds the per-server ZIP from the template ZIP in the application's vsphere folder. It copies
   * the template, moves plugin-package.xml into the copy, pulls out the bundled war, moves
   * plugin.xml and MANIFEST.MF into the war, and puts the war back under a per-server name. It
   * must run after the three writers, whose files it consumes by moving them, so a second call
   * without rewriting them fails. Any failure is logged and returns false.
   */
  public static boolean updateWebPluginZipFile(String vSphereDirectory) {

    boolean success = true;
    String serverName = ApcServerName.getInstance().getName();
    String pluginXMLFile = vSphereDirectory + File.separator + PLUGIN_FILE;
    String pluginPackageXMLFile = vSphereDirectory + File.separator + WEB_PLUGIN_PACKAGE_XML_FILE;
    String pluginManifestFile = vSphereDirectory + File.separator + WEB_PLUGIN_MANIFEST_FILE;
    String pluginZipFile = vSphereDirectory + File.separator
        + MessageFormat.format(WEB_PLUGIN_ZIP_FILE, serverName);
    // An empty application directory gives the relative path vsphere/web-client-plugin.zip;
    // otherwise a separator is inserted between the directory and that path.
    String originalPluginZipFile = ApplicationSettings.getInstance().getApplicationDirectory();
    if (!originalPluginZipFile.isEmpty())
      originalPluginZipFile = originalPluginZipFile + File.separator;
    originalPluginZipFile = originalPluginZipFile + VSPHERE_DIR + File.separator + WEB_PLUGIN_ORG_ZIP_FILE;
    
    // The war is renamed from pcns-html-plugin.war to pcns-html-plugin_ups1.war for server ups1,
    // matching the bundle name written by createManifest.
    String newWarFileName = WEB_PLUGIN_ID_SUFFIX + serverName + ".war";
    String tempPluginWarFile = vSphereDirectory + File.separator + newWarFileName;

    FileSystem zipFileSystem = null;
    FileSystem warFileSystem = null;
    try {
      Path orgZipFile;
      orgZipFile = Paths.get(originalPluginZipFile);
      /* Update original ZIP file */
      Path zipFile = Paths.get(pluginZipFile);
      /*
       * Make a copy of the original ZIP file - this copy will contain the
       * updated plugin.xml and plugin-package.xml
       */
      Files.copy(orgZipFile, zipFile, StandardCopyOption.REPLACE_EXISTING);
      // A null class loader selects the installed ZIP provider, and ProviderNotFoundException is
      // caught if none applies. Changes are written to the ZIP file only when this file system is
      // closed in finally.
      zipFileSystem = FileSystems.newFileSystem(zipFile, null);
      /* Replace plugin-package.xml inside the ZIP */
      Path zipPluginPackageFile = zipFileSystem.getPath(WEB_PLUGIN_PACKAGE_XML_FILE);
      Path pluginPackageFile = Paths.get(pluginPackageXMLFile);
      /* Move the local plugin-package.xml file into the ZIP folder */
      Files.move(pluginPackageFile, zipPluginPackageFile, StandardCopyOption.REPLACE_EXISTING);

      /*
       * Get war file from the ZIP - this is the file where plugin.xml and
       * MANIFEST.MF will be updated
       */
      Path warFile = zipFileSystem.getPath(PLUGINS_DIR, PLUGIN_WAR_FILE);
      /*
       * Change war file name inside ZIP to reflect current server name as part
       * of the war/bundle name
       */
      Path newWarFile = zipFileSystem.getPath(PLUGINS_DIR, newWarFileName);
      /* Local path of the temporary war file */
      Path tmpWarFile = Paths.get(tempPluginWarFile);
      /*
       * Move the war file onto local disk (outside of the ZIP). We need to open
       * as a file system.
       */
      Files.move(warFile, tmpWarFile, StandardCopyOption.REPLACE_EXISTING);
      // The extracted war is opened as its own ZIP file system; the local temporary copy already
      // carries the per-server war name.
      warFileSystem = FileSystems.newFileSystem(tmpWarFile, null);
      /* Copy updated plugin.xml inside the war file */
      Path warPluginFile = warFileSystem.getPath(PLUGIN_FILE);
      Path theTmpPlugin = Paths.get(pluginXMLFile);
      /* Move plugin.xml into the war file. */
      Files.move(theTmpPlugin, warPluginFile, StandardCopyOption.REPLACE_EXISTING);
      /* Replace the MANIFEST.MF */
      Path warManifestFile = warFileSystem.getPath(WEB_PLUGIN_META_INF_DIR, WEB_PLUGIN_MANIFEST_FILE);
      Path theTmpManifest = Paths.get(pluginManifestFile);
      /* Move MANIFEST.MF into the war file */
      Files.move(theTmpManifest, warManifestFile, StandardCopyOption.REPLACE_EXISTING);

      /* Close war file system to flush and unlock the file */
      warFileSystem.close();
      /* Move updated war file into the ZIP. */
      Files.move(tmpWarFile, newWarFile, StandardCopyOption.REPLACE_EXISTING);
    } catch (InvalidPathException | IOException | SecurityException | ProviderNotFoundException e) {
      success = false;
      logger.error(e);
    } finally {
      // On success the war file system is already closed, so the isOpen check skips a second
      // close. After a failure, this close and the ZIP close below still write whatever moves had
      // completed.
      if (warFileSystem != null && warFileSystem.isOpen()) {
        try {
          warFileSystem.close();
        } catch (IOException e) {
          logger.error(e);
        }
      }
      // The outer ZIP is closed last, after the updated war has been moved back into it.
      if (zipFileSystem != null && zipFileSystem.isOpen()) {
        try {
          zipFileSystem.close();
        } catch (IOException e) {
          logger.error(e);
        }
      }
    }

    return success;
  }

  /**
   * Builds the legacy scriptConfiguration document with DOM and writes it as plugin.xml in the web
   * root, where the URL from createExtension points. It holds two extensions, one for the
   * inventory root folder and one for the home management view, each with a localized title, the
   * server base URL and the icon URL. Only parser and transformer failures are caught and turned
   * into false.
   */
  public static boolean createPluginXML(com.vmware.vim25.mo.ServiceInstance serviceInstance, String hostIP) {
    boolean success = true;
    boolean isIPv6 = StringUtils.countMatches(hostIP, ":") > 1;

    try {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      // root elements
      Document doc = docBuilder.newDocument();
      Element rootElement = doc.createElement(ELEM_SCRIPT_CONFIGURATION);
      doc.appendChild(rootElement);
      Attr version = doc.createAttribute(ATTR_VERSION);
      version.setValue(thePluginVersion);
      rootElement.setAttributeNode(version);
      // parent elements
      Element key = doc.createElement(ELEM_PLUGIN_KEY);
      key.appendChild(doc.createTextNode(VALUE_PLUGIN_KEY));
      rootElement.appendChild(key);
      Element name = doc.createElement(ATTR_NAME);
      name.appendChild(doc.createTextNode(PLUGIN_KEY_NAME));
      rootElement.appendChild(name);
      Element description = doc.createElement(ELEM_PLUGIN_DESCRIPTION);
      description.appendChild(doc.createTextNode(thePluginDescription));
      rootElement.appendChild(description);
      Element vendor = doc.createElement(ELEM_VENDOR);
      vendor.appendChild(doc.createTextNode(thePluginVendor));
      rootElement.appendChild(vendor);
      // Inventory view parent elements
      Element inventoryViewExtension = doc.createElement(ELEM_EXTENSION);
      rootElement.appendChild(inventoryViewExtension);
      Attr attr1 = doc.createAttribute(ATTR_PARENT);
      attr1.setValue(VALUE_INVENTORY_EXT);
      inventoryViewExtension.setAttributeNode(attr1);

      // plugin name element
      Element title = doc.createElement(ELEM_TITLE);
      // The title joins the bundle name and the server name with no separator. Its locale
      // attribute is the language that initPluginData chose.
      title.appendChild(doc.createTextNode(thePluginName + ApcServerName.getInstance().getName()));
      inventoryViewExtension.appendChild(title);
      Attr locale = doc.createAttribute(ATTR_LOCALE);
      locale.setValue(thePluginLocale);
      title.setAttributeNode(locale);
      // end plugin name element
      // plugin url element
      Element url = doc.createElement(ELEM_URL);
      String pluginURL = null;
      if (isIPv6)
        pluginURL = MessageFormat.format(PLUGIN_URL_IPV6, hostIP);
      else
        pluginURL = MessageFormat.format(PLUGIN_URL, hostIP);

      url.appendChild(doc.createTextNode(pluginURL));
      inventoryViewExtension.appendChild(url);
      // end plugin url element
      // plugin icon element
      Element iconSmaller = doc.createElement(ELEM_ICON);
      String iconSmallerText = null;
      String iconSmallerFormatText = PLUGIN_URL + ICON_URL;
      if (isIPv6)
        iconSmallerFormatText = PLUGIN_URL_IPV6 + ICON_URL;
      iconSmallerText = MessageFormat.format(iconSmallerFormatText, hostIP);
      iconSmaller.appendChild(doc.createTextNode(iconSmallerText));
      inventoryViewExtension.appendChild(iconSmaller);
      // end plugin icon element

      // Home view parent elements
      Element homeViewExtension = doc.createElement(ELEM_EXTENSION);
      rootElement.appendChild(homeViewExtension);
      Attr homeAttr = doc.createAttribute(ATTR_PARENT);
      homeAttr.setValue(VALUE_HOME_EXT);
      homeViewExtension.setAttributeNode(homeAttr);
      // plugin name element
      Element homeTitle = doc.createElement(ELEM_TITLE);
      homeTitle.appendChild(doc.createTextNode(thePluginName + ApcServerName.getInstance().getName()));
      homeViewExtension.appendChild(homeTitle);
      Attr homeLocale = doc.createAttribute(ATTR_LOCALE);
      homeLocale.setValue(thePluginLocale);
      homeTitle.setAttributeNode(homeLocale);
      // end plugin name element
      // plugin url element
      Element homeUrl = doc.createElement(ELEM_URL);
      String homePluginURL = null;
      if (isIPv6)
        homePluginURL = MessageFormat.format(PLUGIN_URL_IPV6, hostIP);
      else
        homePluginURL = MessageFormat.format(PLUGIN_URL, hostIP);
      homeUrl.appendChild(doc.createTextNode(homePluginURL));
      homeViewExtension.appendChild(homeUrl);
      // end plugin url element
      // plugin icon element
      Element homeIconSmaller = doc.createElement(ELEM_ICON);
      String homeIconSmallerText = MessageFormat.format(iconSmallerFormatText, hostIP);
      homeIconSmaller.appendChild(doc.createTextNode(homeIconSmallerText));
      homeViewExtension.appendChild(homeIconSmaller);

      // end plugin icon element
      // write the content into xml file
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      DOMSource source = new DOMSource(doc);
      // An empty application directory leaves the relative path comp/http/html/plugin.xml. Nothing
      // here creates the web root, so it must already exist for the transform to succeed.
      String pluginXMLFile = ApplicationSettings.getInstance().getApplicationDirectory();
      if (!pluginXMLFile.isEmpty())
        pluginXMLFile += File.separator;
      pluginXMLFile += WEB_ROOT_DIR + File.separator + PLUGIN_FILE;
      StreamResult result = new StreamResult(new File(pluginXMLFile));
      transformer.transform(source, result);
    } catch (ParserConfigurationException pce) {
      success = false;
      logger.error("createPluginXML", pce);
    } catch (TransformerException tfe) {
      success = false;
      logger.error("createPluginXML", tfe);
    }
    return success;
  }

  /**
   * function will initialize the plugin data
   */
  public static void initPluginData() {
    // The language written to plugin.xml falls back to English when the default locale is
    // unsupported. The resource bundle itself is still requested with the default locale.
    Locale locale = Locale.getDefault();
    thePluginLocale = Locale.ENGLISH.getLanguage();
    if (Utils.isSupportedLocale(locale))
      thePluginLocale = locale.getLanguage();
    ResourceBundleWrapper bundle = Utils.getUTF8ResourceBundle(kWebServerProperties, locale);
    // Each value is read from the key pluginPrefix plus suffix, for example
    // CreateVCenterPlugin.PluginVersion. Every call refreshes these shared static fields.
    thePluginVersion = Utils.getResourceString(bundle, pluginPrefix + kPluginVersion);
    thePluginDescription = Utils.getResourceString(bundle, pluginPrefix + kPluginDescription);
    thePluginVendor = Utils.getResourceString(bundle, pluginPrefix + kPluginVendor);
    thePluginName = Utils.getResourceString(bundle, pluginPrefix + kPluginName);
    thePluginEmail = Utils.getResourceString(bundle, pluginPrefix + kPluginEmail);
    thePluginPCNSLabel = Utils.getResourceString(bundle, pluginPrefix + kPluginPCNSLabel);
    thePluginSummary = Utils.getResourceString(bundle, pluginPrefix + kPluginSummary);
  }

  /**
   * This function registers the VCenter Plugin and Alarm.
   * 
   * @param serviceInstance
   * @param createAlarm
   */
  public static void createVCenterPluginAndAlarm(com.vmware.vim25.mo.ServiceInstance serviceInstance,
      boolean createAlarm) {

    logger.debug("createVCenterPluginAndAlarm - start");
    String pluginType = null;
    // pluginType stays null when the key is missing or cannot be converted. Both equalsIgnoreCase
    // checks below then fail, and nothing is installed.
    if (ConfigurationService.getInstance().getConfigurationManager().containsKey("HostConfigSettings",
        ConfigurationKeys.PLUGIN_TYPE))
      try {
        pluginType = ConfigurationService.getInstance().getConfigurationManager()
            .getString("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE);
      } catch (ConversionException e) {
        logger.error("createVCenterPluginAndAlarm - " + e);
      }

    String hostIP = null;
    try {
      hostIP = ConfigurationService.getInstance().getConfigurationManager()
          .getString("Networking", "localHostAddress");
    } catch (ConversionException e1) {
      logger.error("createVCenterPluginAndAlarm - " + e1);
    }
    // The configured address is passed through Utils.getFQDNForLocalHostAddress, and work
    // continues only when the result is non-null.
    hostIP = Utils.getFQDNForLocalHostAddress(hostIP);
    if (hostIP != null
        && (ConfigurationKeys.WEB_CLIENT_PLUGIN.equalsIgnoreCase(pluginType)
            || ConfigurationKeys.LEGACY_PLUGIN.equalsIgnoreCase(pluginType))) {
      // Loads the static texts before any file or descriptor is built.
      initPluginData();
      // For server ups1 the key is com.meldevo.pcns.PowerChutePlugin.ups1; this same key is
      // written to plugin-package.xml, looked up, registered and saved below.
      String extensionKey = PLUGIN_EXTENSION_KEY + ApcServerName.getInstance().getName();
      
      // create plugin XML file
      boolean pluginCreationSuccess = true;
      // Calling equalsIgnoreCase on pluginType cannot meet null here, because the outer condition
      // proved it matches one of the two types.
      if (pluginType.equalsIgnoreCase(ConfigurationKeys.LEGACY_PLUGIN)){
      pluginCreationSuccess = createPluginXML(serviceInstance, hostIP);
      }else{
        // vSphereDirectory is the vsphere folder under the web root, where the web-client files
        // and the per-server ZIP are built.
        String vSphereDirectory = ApplicationSettings.getInstance().getApplicationDirectory();
        if (!vSphereDirectory.isEmpty())
          vSphereDirectory += File.separator;
        vSphereDirectory += WEB_ROOT_DIR + File.separator + VSPHERE_DIR;
        // The non-short-circuit &= runs all four steps even after one fails. Their order matters,
        // because updateWebPluginZipFile moves the three files written just before it.
        pluginCreationSuccess = createWebPackagePluginXML(extensionKey, vSphereDirectory);
        pluginCreationSuccess &= createWebPluginXML(vSphereDirectory, hostIP);
        pluginCreationSuccess &= createManifest(vSphereDirectory);
        pluginCreationSuccess &= updateWebPluginZipFile(vSphereDirectory);
      }

       // check plugin if found
      Extension pluginExtensionKey = findPluginExtension(serviceInstance, extensionKey);
      // register plugin
      if (pluginExtensionKey == null) {
        // The files above are regenerated even when the key is already registered. Registration
        // happens only when the key is absent and every file step succeeded.
        if (pluginCreationSuccess) {
          try {
            ExtensionManager extensionManager = serviceInstance.getExtensionManager();
            if (pluginType.equalsIgnoreCase(ConfigurationKeys.LEGACY_PLUGIN))
              extensionManager.registerExtension(createExtension(extensionKey, hostIP));
            else
              extensionManager.registerExtension(createWebExtension(extensionKey, hostIP));
            // save plugin key name into configuration file
            ConfigurationService.getInstance().getConfigurationManager().setProperty(
                "HostConfigSettings", ConfigurationKeys.PLUGIN_EXTENSION_KEY, extensionKey);
            // The key is saved only after registerExtension returns, so
            // removeVCenterPluginAndAlarm can find it later. The alarm follows only when
            // requested, and a RemoteException from either call skips the remaining steps and is
            // logged.
            if (createAlarm)
              CreateVCenterAlarm.getInstance().createAlarm(serviceInstance);
          } catch (RemoteException e) {
            logger.error("createVCenterPluginAndAlarm - vSphere client plugin and alarm installation failed: " + e);
            logger.debug("createVCenterPluginAndAlarm - plugin and alarm creation failed", e);
          }
        } else {
          logger.error(
              "createVCenterPluginAndAlarm - vSphere client plugin file(s) creation failed. The plugin will not be installed.");

        }
      } else {
        // An existing registration is left as it is, so its URL and version are not updated.
        logger.warn("createVCenterPluginAndAlarm - PowerChute web client plugin already registered: " + extensionKey);
      }
    }
    logger.debug("createVCenterPluginAndAlarm - end");
  }

  /**
   * Undoes createVCenterPluginAndAlarm. It unregisters the extension whose key was saved in
   * configuration and clears that key. When removePluginAlarm is set, it removes the named alarm
   * from the root folder only if no extension key with the common prefix remains. Any Exception is
   * caught and logged, so callers see no failure.
   */
  public static void removeVCenterPluginAndAlarm(com.vmware.vim25.mo.ServiceInstance serviceInstance,
      boolean removePluginAlarm) {
    logger.debug("removeVCenterPluginAndAlarm - start");
    try {
      ExtensionManager extensionManager = serviceInstance.getExtensionManager();
      String pluginExtensionKey = null;
      String thePluginExtensionKey = null;
      String theAlarmName = null;

      if (ConfigurationService.getInstance().getConfigurationManager().containsKey("HostConfigSettings",
          ConfigurationKeys.PLUGIN_EXTENSION_KEY)) {
        pluginExtensionKey = ConfigurationService.getInstance().getConfigurationManager()
            .getString("HostConfigSettings", ConfigurationKeys.PLUGIN_EXTENSION_KEY);
        logger.debug("removeVCenterPluginAndAlarm - pluginExtensionKey - >" + pluginExtensionKey);
      }
      /* Unregister the plugin if plugin is found */
      if (pluginExtensionKey != null && extensionManager.findExtension(pluginExtensionKey) != null) {
        extensionManager.unregisterExtension(pluginExtensionKey);
        /* Clean plugin key from configuration file */
        ConfigurationService.getInstance().getConfigurationManager()
            .clearProperty("HostConfigSettings", ConfigurationKeys.PLUGIN_EXTENSION_KEY);
        logger.debug("removeVCenterPluginAndAlarm - plugin Removed " + pluginExtensionKey);
      }
      if (removePluginAlarm) {

        boolean removeAlarm = true;
        int pluginCounter = 0;
        Extension[] extensions = extensionManager.getExtensionList();
        ResourceBundleWrapper bundle = Utils.getUTF8ResourceBundle(kWebServerProperties, Locale.getDefault());
        // If the bundle is null, theAlarmName stays null, equalsIgnoreCase never matches, and no
        // alarm is removed.
        if (bundle != null) {
          theAlarmName = Utils.getResourceString(bundle, "CreateVCenterAlarm.AlarmName");
        }
        String extensionKey = PLUGIN_EXTENSION_KEY;
        // The first remaining key with the prefix makes the counter 1, which sets removeAlarm to
        // false and stops the loop. So one other server's plug-in, such as
        // com.meldevo.pcns.PowerChutePlugin.ups2, keeps the shared alarm in place.
        for (Extension extension : extensions)
          if (extension.getKey().startsWith(extensionKey))
            /* There is another plugin on the vCenter */
            if (++pluginCounter > 0) {
              removeAlarm = false;
              break;
            }
        if (removeAlarm) {
          AlarmManager alarmMgr = serviceInstance.getAlarmManager();
          // Alarms are read from the root folder. Each alarm whose name matches, ignoring case, is
          // removed after unregisterExtensionForUPSCriticalEvent runs.
          Alarm alarms[] = alarmMgr.getAlarm(serviceInstance.getRootFolder());
          for (Alarm alarm : alarms) {
            if (alarm.getAlarmInfo().getName().equalsIgnoreCase(theAlarmName)) {
              CreateVCenterAlarm.getInstance().unregisterExtensionForUPSCriticalEvent(serviceInstance);
              alarm.removeAlarm();
            }
          }
        }

      }
    } catch (RuntimeFault e) {
      logger.error("removeVCenterPluginAndAlarm - failed: " + e);
      logger.debug("removeVCenterPluginAndAlarm - failed", e);
    } catch (RemoteException e) {
      logger.error("removeVCenterPluginAndAlarm - failed: " + e);
      logger.debug("removeVCenterPluginAndAlarm - failed", e);
    } catch (ConversionException e) {
      logger.error("removeVCenterPluginAndAlarm - failed: " + e);
      logger.debug("removeVCenterPluginAndAlarm - failed", e);
    } catch (Exception e) {
      logger.error("removeVCenterPluginAndAlarm - failed: " + e);
      logger.debug("removeVCenterPluginAndAlarm - failed", e);
    }
    logger.debug("removeVCenterPluginAndAlarm - end");
  }

}
