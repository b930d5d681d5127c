/*
 * Builds a PowerChute client plugin for a vCenter server, registers it through the vim25 extension
 * manager, and later removes it together with its alarm. initPluginData loads the plugin text into
 * shared static fields. It must run before any XML or Extension builder, because those builders
 * read the fields directly. For the legacy type, a single plugin.xml is written under the web
 * root. For the web-client type, a package XML, a plugin.xml and a manifest are written to a
 * vsphere directory and then moved into a per-server copy of a template zip and its inner war.
 * Once the files succeed, an Extension pointing at them is registered and its key is stored in
 * configuration, and removal reads that key back.
 */
package com.meldevo.m11.components.WebServer.util.virtualization;

import com.meldevo.m11.components.WebServer.html.apc.ApcServerName;
import com.meldevo.m11.components.WebServer.util.ApplicationSettings;
import com.meldevo.m11.components.WebServer.util.Utils;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.vmware.vim25.AlarmInfo;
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
import java.nio.file.CopyOption;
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

/**
 * Every member is static, so each call sees whatever the most recent initPluginData loaded, and
 * concurrent calls share those fields.
 */
public class CreateVCenterPlugin {

    private static final Logger logger = LogManager.getLogger(CreateVCenterPlugin.class);

    /**
     * Base name of the localized resource bundle. Both initPluginData and the alarm-name lookup
     * during removal load it with the JVM default locale.
     */
    private static final String kWebServerProperties = "com.meldevo.m11.components.WebServer.I18n.VCenterPlugin";
    /**
     * Joined with the k* suffixes below to form bundle keys; for example, this prefix plus
     * .PluginVersion gives CreateVCenterPlugin.PluginVersion.
     */
    public static final String pluginPrefix = "CreateVCenterPlugin";
    /**
     * The server name is appended to form the per-server extension key, so srv1 gives
     * com.meldevo.pcns.PowerChutePlugin.srv1. Removal also treats any registered key with this
     * prefix as a PowerChute plugin still in place.
     */
    public static final String PLUGIN_EXTENSION_KEY = "com.meldevo.pcns.PowerChutePlugin.";
    private static final String kPluginVersion = ".PluginVersion";

    /**
     * These static text fields stay null until initPluginData fills them, and every builder below
     * reads them directly.
     */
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
     * Language code written into the title locale attribute of the legacy plugin.xml; it is
     * English unless the default locale is supported.
     */
    private static String thePluginLocale;

    private static final String PLUGIN_KEY_NAME = "PowerChute Network Shutdown";
    private static final String PLUGIN_URL = "https://{0}:6547";
    private static final String PLUGIN_URL_IPV6 = "https://[{0}]:6547";
    private static final String ICON_URL = "/pwrchute.ico";
    /**
     * The same file name is used for the legacy plugin.xml under the web root and for the
     * web-client plugin.xml placed inside the war.
     */
    private static final String PLUGIN_FILE = "plugin.xml";

    // Base directory where the plugin.xml file will be located.
    private static final String WEB_ROOT_DIR = "comp" + File.separator + "http" + File.separator + "html";

    // Extension type set on the server and client info of the legacy vSphere client plugin.
    private static final String PLUGIN_EXTENSION_TYPE = "com.vmware.vim.viClientScripts";

    private static final String PLUGIN_EXTENSION_SUBJECT_NAME = "PowerChuteClientPlugin";

    /**
     * The template zip is read from the application's vsphere directory. Each server gets a copy
     * named by the next pattern, so srv1 yields web-client-plugin_srv1.zip.
     */
    private static final String WEB_PLUGIN_ORG_ZIP_FILE = "web-client-plugin.zip";
    private static final String WEB_PLUGIN_ZIP_FILE = "web-client-plugin_{0}.zip";
    private static final String WEB_PLUGIN_EXTENSION_TYPE = "vsphere-client-serenity";
    private static final String WEB_PLUGIN_SERVER_EXTENSION_TYPE = "HTTPS";
    /**
     * This prefix, one of the suffixes below and the server name build the IDs. For srv1 they are
     * com.meldevo.pcns.vsphere.htmlplugin.pcns-html-plugin_srv1 for the plugin, the same prefix
     * with homeShortcut_srv1 for the shortcut, and with mainView_srv1 for the main view.
     */
    private static final String WEB_PLUGIN_ID_PREFIX = "com.meldevo.pcns.vsphere.htmlplugin.";
    private static final String WEB_PLUGIN_ID_SUFFIX = "pcns-html-plugin_";
    private static final String WEB_PLUGIN_HOME_SHORTCUT_SUFFIX = "homeShortcut_";
    private static final String WEB_PLUGIN_MAIN_VIEW_SUFFIX = "mainView_";
    private static final String WEB_PLUGIN_DEFAULT_BUNDLE = "com_meldevo_pcns_vsphere_htmlplugin";
    private static final String VSPHERE_DIR = "vsphere";
    private static final String PLUGINS_DIR = "plugins";
    /**
     * Name of the war inside the template zip's plugins folder. updateWebPluginZipFile moves it
     * out and stores it back under a per-server name.
     */
    private static final String PLUGIN_WAR_FILE = "pcns-html-plugin.war";
    private static final String WEB_PLUGIN_PACKAGE_XML_FILE = "plugin-package.xml";
    private static final String VSPHERE_CLIENT_ID = "com.vmware.vsphere.client";
    private static final String VSPHERE_CLIENT_VERSION = "5.5.1";
    /**
     * The {locale} text is written literally into plugin.xml. Nothing here replaces it, unlike the
     * {0} templates that go through MessageFormat.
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
    private static final String WEB_PLUGIN_XML_VERSION = "1.0";
    /**
     * With the server name appended this gives the manifest's Web-ContextPath, for example
     * vsphere-client/pcns-html-plugin_srv1.
     */
    private static final String WEB_PLUGIN_CONTEXT_PATH_PREFIX = "vsphere-client/pcns-html-plugin_";
    private static final String WEB_PLUGIN_MANIFEST_FILE = "MANIFEST.MF";
    private static final String WEB_PLUGIN_META_INF_DIR = "META-INF"; // This is a fixed name used to identify META-INF dir inside the zip file/directory.

    // plug-in.xml file names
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

    // plug-in.xml attribute names
    private static final String ATTR_ID = "id";
    private static final String ATTR_VERSION = "version";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_VENDOR = "vendor";
    private static final String ATTR_DEFAULT_BUNDLE = "defaultBundle";
    private static final String ATTR_LOCALE = "locale";
    private static final String ATTR_URI = "uri";
    private static final String ATTR_CLASS_NAME = "className";

    private static final String ELEM_SCRIPT_CONFIGURATION = "scriptConfiguration";

    private static final String ELEM_PLUGIN_KEY = "key";

    /**
     * Fixed key written into the legacy plugin.xml; it differs from the per-server extension key
     * registered with vCenter.
     */
    private static final String VALUE_PLUGIN_KEY = "com.meldevo.PCNSPlugin";

    private static final String ELEM_PLUGIN_DESCRIPTION = "description";

    private static final String ELEM_VENDOR = "vendor";

    private static final String ATTR_PARENT = "parent";

    /**
     * Parent values of the two extension elements in the legacy plugin.xml, which otherwise carry
     * identical content.
     */
    private static final String VALUE_INVENTORY_EXT = "InventoryView.RootFolder";

    private static final String VALUE_HOME_EXT = "HomeView.Management";

    private static final String ELEM_TITLE = "title";

    /**
     * Returns the extension registered under pluginKey, or null. Null comes back both when vCenter
     * has no such extension and when the lookup throws RemoteException, which is only logged, so
     * callers treat a failed lookup like an absent extension.
     */
    public static Extension findPluginExtension(ServiceInstance si, final String pluginKey) {

        Extension plugin = null;

        ExtensionManager extensionManager = si.getExtensionManager();

        try {
            plugin = extensionManager.findExtension(pluginKey);
        } catch (RemoteException e) {
            logger.error(e);
        }

        return plugin;
    }

    /**
     * Builds the legacy-client Extension. Its server info points at plugin.xml on this host, and
     * its client info has an empty URL; both carry the vendor and the legacy type. It reads the
     * static plugin fields, so initPluginData must have run first or those values are null. The
     * heartbeat time is the moment of the call.
     */
    public static Extension createExtension(String pluginKey, String localHostAddress) {
        Extension pluginExt = null;
        // An address with more than one colon is treated as IPv6
        boolean isIPv6 = StringUtils.countMatches(localHostAddress, ":") > 1;

        // Single-element admin address list taken from the resource bundle.
        String[] adminEmails = new String[] { thePluginEmail };

        // One Description instance is shared by the server info, the client info and the extension
        // itself, so all three carry the same label and summary.
        Description description = new Description();
        description.setLabel(thePluginPCNSLabel);
        description.setSummary(thePluginSummary);

        ExtensionClientInfo extClientInfo = null;
        ExtensionServerInfo extServerInfo = new ExtensionServerInfo();
        String url = null;

        // Create the server info object corresponding to the extension being
        // registered
        logger.debug("Going to create extension for plugin");
        logger.debug("network config --->" + VirtualizationUtils.getNetworkConfig());

        if (isIPv6) {
            url = MessageFormat.format(PLUGIN_URL_IPV6, localHostAddress);
        } else {
            url = MessageFormat.format(PLUGIN_URL, localHostAddress);
        }
        url += "/" + PLUGIN_FILE;
        logger.debug("extension URL" + url);
        extServerInfo.setUrl(url);
        extServerInfo.setDescription(description);
        extServerInfo.setCompany(thePluginVendor);
        extServerInfo.setType(PLUGIN_EXTENSION_TYPE);
        extServerInfo.setAdminEmail(adminEmails);

        // Now create the client info object corresponding to the same extension
        extClientInfo = new ExtensionClientInfo();
        extClientInfo.setVersion(thePluginVersion);
        extClientInfo.setDescription(description);
        extClientInfo.setCompany(thePluginVendor);
        extClientInfo.setType(PLUGIN_EXTENSION_TYPE);
        extClientInfo.setUrl("");

        // Now create the Extension object with the data to be sent to VC
        pluginExt = new Extension();
        pluginExt.setDescription(description);
        pluginExt.setKey(pluginKey);
        pluginExt.setVersion(thePluginVersion);
        // Set class name for plug in extension
        pluginExt.setSubjectName(PLUGIN_EXTENSION_SUBJECT_NAME);
        pluginExt.setServer(new ExtensionServerInfo[] { extServerInfo });
        pluginExt.setClient(new ExtensionClientInfo[] { extClientInfo });
        pluginExt.setLastHeartbeatTime(Calendar.getInstance());

        return pluginExt;
    }

    /**
     * Builds the web-client Extension, whose server and client info both point at the per-server
     * zip. The server side is typed HTTPS and carries the thumbprint returned for this host's web
     * certificate. Unlike createExtension, no subject name is set. It also depends on
     * initPluginData having filled the static fields.
     */
    private static Extension createWebExtension(String pluginKey, String localHostAddress) {
        Extension pluginExt = null;
        // An address with more than one colon is treated as IPv6
        boolean isIPv6 = StringUtils.countMatches(localHostAddress, ":") > 1;
        String[] adminEmails = new String[] { thePluginEmail };

        Description description = new Description();
        description.setLabel(thePluginPCNSLabel);
        description.setSummary(thePluginSummary);

        ExtensionClientInfo extClientInfo = null;
        ExtensionServerInfo extServerInfo = new ExtensionServerInfo();
        String url = null;

        if (isIPv6) {
            url = MessageFormat.format(PLUGIN_URL_IPV6, localHostAddress);
        } else {
            url = MessageFormat.format(PLUGIN_URL, localHostAddress);
        }
        url += "/" + VSPHERE_DIR + "/";
        url += MessageFormat.format(WEB_PLUGIN_ZIP_FILE, ApcServerName.getInstance().getName());
        logger.debug("extension URL" + url);
        extServerInfo.setUrl(url);
        extServerInfo.setDescription(description);
        extServerInfo.setCompany(thePluginVendor);
        extServerInfo.setType(WEB_PLUGIN_SERVER_EXTENSION_TYPE);
        extServerInfo.setAdminEmail(adminEmails);
        String serverThumbprint = ApplicationSettings.getInstance().getWebCertificateThumbPrint();
        extServerInfo.setServerThumbprint(serverThumbprint);

        // Now create the client info object corresponding to the same extension
        extClientInfo = new ExtensionClientInfo();
        extClientInfo.setVersion(thePluginVersion);
        extClientInfo.setDescription(description);
        extClientInfo.setCompany(thePluginVendor);
        extClientInfo.setType(WEB_PLUGIN_EXTENSION_TYPE);
        // The client URL repeats the server URL, whereas the legacy extension leaves it empty.
        extClientInfo.setUrl(url);

        // Now create the Extension object with the data to be sent to VC
        pluginExt = new Extension();
        pluginExt.setDescription(description);
        pluginExt.setKey(pluginKey);
        pluginExt.setVersion(thePluginVersion);
        pluginExt.setServer(new ExtensionServerInfo[] { extServerInfo });
        pluginExt.setClient(new ExtensionClientInfo[] { extClientInfo });
        pluginExt.setLastHeartbeatTime(Calendar.getInstance());

        return pluginExt;
    }

    /**
     * Writes plugin-package.xml into directoryPath with StAX. Any stream, I/O or path error is
     * logged and makes it return false, possibly leaving a partial file behind. The root
     * pluginPackage carries pluginId, the version, description and vendor, and a name made of
     * PowerChute Network Shutdown, a space and the server name. It declares one dependency on the
     * vSphere client package. updateWebPluginZipFile later moves the file into the zip.
     */
    public static boolean createWebPackagePluginXML(String pluginId, String directoryPath) {
        boolean result = true;

        String filePath = directoryPath + File.separator + WEB_PLUGIN_PACKAGE_XML_FILE;

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;
        FileOutputStream out = null;
        try
        {
          Path dir = Paths.get(directoryPath);
          // Files.createDirectory makes only the last path element, so a missing parent raises
          // IOException and the method returns false. An existing directory is reused as is.
          if (!Files.exists(dir)) {
          Files.createDirectory(dir);
        }                
          out = new FileOutputStream(filePath);

          writer = factory.createXMLStreamWriter(out, WEB_PLUGIN_XML_ENCODING);

          writer.writeStartDocument(WEB_PLUGIN_XML_ENCODING, WEB_PLUGIN_XML_VERSION);

          // pluginPackage
          writer.writeStartElement(ELEM_PLUGIN_PACKAGE);
          writer.writeAttribute(ATTR_ID, pluginId);
          writer.writeAttribute(ATTR_VERSION, thePluginVersion);
          writer.writeAttribute(ATTR_NAME, PLUGIN_KEY_NAME + " " + ApcServerName.getInstance().getName());
          writer.writeAttribute(ATTR_DESCRIPTION, thePluginDescription);
          writer.writeAttribute(ATTR_VENDOR, thePluginVendor);

          // dependencies
          writer.writeStartElement(ELEM_DEPENDENCIES);

          // pluginPackage
          writer.writeStartElement(ELEM_PLUGIN_PACKAGE);
          writer.writeAttribute(ATTR_ID, VSPHERE_CLIENT_ID);
          writer.writeAttribute(ATTR_VERSION, VSPHERE_CLIENT_VERSION);

          writer.writeEndElement();

          // bundlesOrder
          writer.writeStartElement(ELEM_BUNDLES_ORDER);

          writer.writeEndElement();

          // Closes dependencies and then the root pluginPackage.
          writer.writeEndElement();

          writer.writeEndElement();

          writer.writeEndDocument();
          writer.flush();
        }
        catch (XMLStreamException | IOException | InvalidPathException e)
        {
          result = false;
          logger.error(e);
        }
        finally
        {
          // Closing a StAX writer does not close its underlying stream, so the FileOutputStream is
          // closed separately below; each close failure is only logged.
          if (writer != null) {
            try {
              writer.close();
            } catch (XMLStreamException e) {
              logger.error(e);
            }
          }
       	  if (out != null)
          try {
        	out.close();
          } catch (IOException e) {
          	logger.error(e);
          }
        }

        return result;
    }

    /**
     * Writes an OSGi-style MANIFEST.MF into directoryPath and names the bundle after the server.
     * For srv1 this gives Bundle-Name pcns-html-plugin_srv1, Bundle-SymbolicName
     * com.meldevo.pcns.vsphere.htmlplugin.pcns-html-plugin_srv1 and Web-ContextPath
     * vsphere-client/pcns-html-plugin_srv1. Bundle-Version comes from the static plugin version,
     * so initPluginData must run first. Errors are logged and return false.
     */
    public static boolean createManifest(String directoryPath) {
        boolean result = true;

        OutputStream fos = null;
        String name = ApcServerName.getInstance().getName();
        String bundleName = WEB_PLUGIN_ID_SUFFIX + name;
        String symbolicBundleName = WEB_PLUGIN_ID_PREFIX + bundleName;
        String webPath = WEB_PLUGIN_CONTEXT_PATH_PREFIX + name;
        try
        {
          Path dir = Paths.get(directoryPath);
          // As in the other writers, only the last directory element is created if missing.
          if (!Files.exists(dir)) {
        	  Files.createDirectory(dir);
          }
          fos = Files.newOutputStream(Paths.get(directoryPath, WEB_PLUGIN_MANIFEST_FILE));

          Manifest manifest = new Manifest();
          Attributes attrs = manifest.getMainAttributes();
          attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
          attrs.putValue("Ant-Version", "Apache Ant 1.8.4");
          attrs.putValue("Created-By", "1.7.0_51-b13 (Oracle Corporation)");
          attrs.putValue("Bundle-ManifestVersion", "2");
          attrs.putValue("Bundle-Name", bundleName);
          attrs.putValue("Bundle-SymbolicName", symbolicBundleName);
          attrs.putValue("Bundle-Version", thePluginVersion);
          attrs.putValue("Bundle-Vendor", "VMware");
          attrs.putValue("Web-ContextPath", webPath);

          // The stream is closed in finally whether or not writing succeeded.
          manifest.write(fos);
        }
        catch (IOException | InvalidPathException e)
        {
          result = false;
          logger.error(e);
        }
        finally
        {
          if (fos != null)
            try
            {
              fos.close();
            }
            catch (IOException e)
            {
              logger.error(e);
            }
        }

        return result;
    }
    /**
     * Writes the web-client plugin.xml into directoryPath: a plugin element holding a locale
     * resource, a home-shortcut extension and a main-view extension. The shortcut's targetViewUid
     * is the main view's own id, and the main view embeds an HTML view whose url is this host's
     * https root on port 6547. The displayed name is the plugin name followed directly by the
     * server name, with no separator. Errors are logged and return false.
     */
    public static boolean createWebPluginXML(String directoryPath, String localHostAddress) {
        boolean result = true;

        boolean isIPv6 = StringUtils.countMatches(localHostAddress, ":") > 1;
        String name = ApcServerName.getInstance().getName();
        String title = thePluginName + name;
        String icon = "";
        String url = "";
        if (isIPv6) {
            url = MessageFormat.format(PLUGIN_URL_IPV6, localHostAddress);
        } else {
            url = MessageFormat.format(PLUGIN_URL, localHostAddress);
        }

        String filePath = directoryPath + File.separator + PLUGIN_FILE;

        // Computed once because it is both the main-view extension's id and the shortcut's
        // targetViewUid, and the two must stay equal.
        String mainViewId = WEB_PLUGIN_ID_PREFIX + WEB_PLUGIN_MAIN_VIEW_SUFFIX + name;
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;
        FileOutputStream out = null;
        try
        {
          Path dir = Paths.get(directoryPath);
          if (!Files.exists(dir)) {
          Files.createDirectory(dir);
        }                
        out = new FileOutputStream(filePath);

          writer = factory.createXMLStreamWriter(out, WEB_PLUGIN_XML_ENCODING);

          writer.writeStartDocument(WEB_PLUGIN_XML_ENCODING, WEB_PLUGIN_XML_VERSION);

          // plugin
          writer.writeStartElement(ELEM_PLUGIN);
          // With server name srv1 this id is
          // com.meldevo.pcns.vsphere.htmlplugin.pcns-html-plugin_srv1. Its pcns-html-plugin_srv1
          // tail matches the Bundle-Name that createManifest writes.
          writer.writeAttribute(ATTR_ID, WEB_PLUGIN_ID_PREFIX + WEB_PLUGIN_ID_SUFFIX + name);
          writer.writeAttribute(ATTR_DEFAULT_BUNDLE, WEB_PLUGIN_DEFAULT_BUNDLE);

          // resources
          writer.writeStartElement(ELEM_RESOURCES);

          // resource
          writer.writeStartElement(ELEM_RESOURCE);
          writer.writeAttribute(ATTR_LOCALE, WEB_PLUGIN_RESOURCE_LOCALE);

          // module
          writer.writeStartElement(ELEM_MODULE);
          writer.writeAttribute(ATTR_URI, WEB_PLUGIN_RESOURCE_URI);
          writer.writeEndElement();

          writer.writeEndElement();

          writer.writeEndElement();

          // home-shortcut extension
          writer.writeStartElement(ELEM_EXTENSION);
          writer.writeAttribute(ATTR_ID, WEB_PLUGIN_ID_PREFIX + WEB_PLUGIN_HOME_SHORTCUT_SUFFIX + name);
          writer.writeStartElement(ELEM_EXTENDED_POINT);
          writer.writeCharacters(WEB_PLUGIN_HOME_SHORTCUT_EXT_POINT);
          writer.writeEndElement();

          // object
          writer.writeStartElement(ELEM_OBJECT);
          // name
          writer.writeStartElement(ELEM_NAME);
          writer.writeCharacters(title);
          writer.writeEndElement();
          // categoryUid
          writer.writeStartElement(ELEM_CATEGORY_UID);
          writer.writeCharacters(WEB_PLUGIN_HOME_SHORTCUT_CAT_UID);
          writer.writeEndElement();
          // targetViewUid
          writer.writeStartElement(ELEM_TARGET_VIEW_UID);
          writer.writeCharacters(mainViewId);
          writer.writeEndElement();
          // icon
          writer.writeStartElement(ELEM_ICON);
          writer.writeCharacters(WEB_PLUGIN_ICON);
          writer.writeEndElement();

          // end object
          writer.writeEndElement();

          // end home-shortcut-extension
          writer.writeEndElement();

          // main-view extension
          writer.writeStartElement(ELEM_EXTENSION);
          writer.writeAttribute(ATTR_ID, mainViewId);
          writer.writeStartElement(ELEM_EXTENDED_POINT);
          writer.writeCharacters(WEB_PLUGIN_MAIN_VIEW_EXT_POINT);
          writer.writeEndElement();

          // object
          writer.writeStartElement(ELEM_OBJECT);
          // name
          writer.writeStartElement(ELEM_NAME);
          writer.writeCharacters(title);
          writer.writeEndElement();
          // componentClass
          writer.writeStartElement(ELEM_COMPONENT_CLASS);
          // The nesting below is componentClass, then object, then root holding url and
          // scrollPolicy. The end calls that follow close root, object, componentClass, object,
          // the extension and finally plugin, and each must match its start for a well-formed
          // document.
          writer.writeAttribute(ATTR_CLASS_NAME, WEB_PLUGIN_MAIN_VIEW_CLASS);
          // object
          writer.writeStartElement(ELEM_OBJECT);
          // root
          writer.writeStartElement(ELEM_ROOT);
          // url
          writer.writeStartElement(ELEM_URL);
          writer.writeCharacters(url);
          writer.writeEndElement();
          // scrollPolicy
          writer.writeStartElement(ELEM_SCROLL_POLICY);
          writer.writeCharacters(WEB_PLUGIN_SCROLL_POLICY_AUTO);
          writer.writeEndElement();
          // end root
          writer.writeEndElement();
          // end object
          writer.writeEndElement();
          // end componentClass
          writer.writeEndElement();
          // end object
          writer.writeEndElement();

          // end main-view extension
          writer.writeEndElement();

          // end plugin
          writer.writeEndElement();

          writer.writeEndDocument();
          writer.flush();
        }
        catch (XMLStreamException | IOException | InvalidPathException e)
        {
          result = false;
          logger.error(e);
        }
        finally
        {
          if (writer != null) {
            try {
              writer.close();
            } catch (XMLStreamException e) {
              logger.error(e);
            }
          }
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            logger.error(e);
          }
        }
        }

        return result;
    }

     /**
      * Assembles the per-server web-client zip from the template and the three files written
      * earlier into directoryPath, so those files must already exist there. Each is moved rather
      * than copied, so on success plugin.xml, plugin-package.xml and MANIFEST.MF are gone from
      * directoryPath. Any path, I/O, permission or provider failure is logged, yields false and
      * may leave the zip or the staged war half-updated.
      */
     public static boolean updateWebPluginZipFile(String directoryPath)
     {
       boolean result = true;

       String name = ApcServerName.getInstance().getName();
       String pluginXMLPath = directoryPath + File.separator + PLUGIN_FILE;
       String packageXMLPath = directoryPath + File.separator + WEB_PLUGIN_PACKAGE_XML_FILE;
       String manifestPath = directoryPath + File.separator + WEB_PLUGIN_MANIFEST_FILE;
       // For srv1 this is web-client-plugin_srv1.zip inside directoryPath, overwritten on each
       // run.
       String destZipFilePath = directoryPath + File.separator + MessageFormat.format(WEB_PLUGIN_ZIP_FILE, new Object[] { name });

       String srcZipFilePath = ApplicationSettings.getInstance().getApplicationDirectory();
       // An empty application directory leaves the path relative to the working directory instead
       // of starting it with a separator.
       if (!srcZipFilePath.isEmpty()) {
         srcZipFilePath = srcZipFilePath + File.separator;
       }
       srcZipFilePath = srcZipFilePath + VSPHERE_DIR + File.separator + WEB_PLUGIN_ORG_ZIP_FILE;

       // For srv1 the war is named pcns-html-plugin_srv1.war. It is staged beside the zip under
       // this name and then stored in the zip's plugins folder under the same name.
       String warFileName = WEB_PLUGIN_ID_SUFFIX + name + ".war";

       String warFilePath = directoryPath + File.separator + warFileName;

        FileSystem destinationZip = null;
        FileSystem warFile = null;
        try
        {
          // copy the original zip file
          Path source = Paths.get(srcZipFilePath);
          Path destination = Paths.get(destZipFilePath);
          // Copying first leaves the template untouched, so every run starts from its original
          // contents.
          Files.copy(source, destination, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
          // open the copied zip file
          destinationZip = FileSystems.newFileSystem(destination, null);
          // move the package xml file into the destination zip
          Path packageXML = destinationZip.getPath(WEB_PLUGIN_PACKAGE_XML_FILE, new String[0]);
          // Lands at the zip's root, replacing any plugin-package.xml already there.
          Files.move(Paths.get(packageXMLPath, new String[0]), packageXML, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
          // update warFile
          Path warFileDest = destinationZip.getPath(PLUGINS_DIR, new String[] { PLUGIN_WAR_FILE });
          // Target name inside the zip for the rebuilt war. The move below takes the template's
          // pcns-html-plugin.war out of the zip, and it is not put back under its old name.
          Path warFileSrc = destinationZip.getPath(PLUGINS_DIR, new String[] { warFileName });

          Path warFilePathx = Paths.get(warFilePath, new String[0]);
          // move the war file out of the zip so it can be updated
          Files.move(warFileDest, warFilePathx, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });

          // The war is itself a zip archive, opened as a second zip file system so its entries can
          // be replaced. It must be closed before being moved back, since the zip file system
          // writes its changes to disk on close.
          warFile = FileSystems.newFileSystem(warFilePathx, null);
          Path pluginXML = warFile.getPath(PLUGIN_FILE, new String[0]);
          Files.move(Paths.get(pluginXMLPath, new String[0]), pluginXML, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
          // The manifest goes to META-INF/MANIFEST.MF inside the war.
          Path manifestXMLPath = warFile.getPath(WEB_PLUGIN_META_INF_DIR, new String[] { WEB_PLUGIN_MANIFEST_FILE });
          Files.move(Paths.get(manifestPath, new String[0]), manifestXMLPath, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
          // close war file so it can be added to destination zip
          warFile.close();
          // move the updated war file into the destination zip
          Files.move(warFilePathx, warFileSrc, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
        }
        catch (InvalidPathException | IOException | SecurityException | ProviderNotFoundException e)
        {
          result = false;
          logger.error(e);
        }
        finally
        {
          // Both file systems are closed here if still open, which also covers the failure paths.
          // On success the war is already closed, so this is where the zip's changes are written
          // out; a close failure is logged without changing the returned value.
          if (warFile != null) {
            try {
              if (warFile.isOpen()) {
                warFile.close();
              }
            } catch (IOException e) {
              logger.error(e);
            }
          }
                    if (destinationZip != null) {
                      try {
                if (destinationZip.isOpen()) {
                  destinationZip.close();
                }
              } catch (IOException e) {
                logger.error(e);
              }
            }
        }

       return result;
     }

     /**
      * Builds the legacy plugin.xml as a DOM and writes it to comp/http/html/plugin.xml under the
      * application directory. The scriptConfiguration root holds a fixed key, name, description,
      * vendor and two extension elements that differ only in their parent attribute. Each
      * extension gets a title tagged with thePluginLocale, this host's https root and its icon
      * URL. Only parser and transformer failures are caught; each is logged and returns false.
      */
     public static boolean createPluginXML(ServiceInstance si, String localHostAddress)
     {
       boolean result = true;

       boolean isIPv6 = StringUtils.countMatches(localHostAddress, ":") > 1;

       try
       {
         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
         DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
         Document doc = dBuilder.newDocument();
         // root element
         Element scriptConfigurationElement = doc.createElement(ELEM_SCRIPT_CONFIGURATION);
         doc.appendChild(scriptConfigurationElement);
         Attr attr = doc.createAttribute("version");
         attr.setValue(thePluginVersion);
         scriptConfigurationElement.setAttributeNode(attr);

         Element keyElement = doc.createElement(ELEM_PLUGIN_KEY);
         keyElement.appendChild(doc.createTextNode(VALUE_PLUGIN_KEY));
         scriptConfigurationElement.appendChild(keyElement);

         Element nameElement = doc.createElement(ELEM_NAME);
         nameElement.appendChild(doc.createTextNode(PLUGIN_KEY_NAME));
         scriptConfigurationElement.appendChild(nameElement);

         Element descriptionElement = doc.createElement(ELEM_PLUGIN_DESCRIPTION);
         descriptionElement.appendChild(doc.createTextNode(thePluginDescription));
         scriptConfigurationElement.appendChild(descriptionElement);

         Element vendorElement = doc.createElement(ELEM_VENDOR);
         vendorElement.appendChild(doc.createTextNode(thePluginVendor));
         scriptConfigurationElement.appendChild(vendorElement);

         Element extension1 = doc.createElement(ELEM_EXTENSION);
         scriptConfigurationElement.appendChild(extension1);
         attr = doc.createAttribute(ATTR_PARENT);
         attr.setValue(VALUE_INVENTORY_EXT);
         extension1.setAttributeNode(attr);

         Element title = doc.createElement(ELEM_TITLE);
         // The title is the plugin name followed directly by the server name, as in the web-client
         // plugin.xml.
         title.appendChild(doc.createTextNode(thePluginName + ApcServerName.getInstance().getName()));
         extension1.appendChild(title);
         attr = doc.createAttribute(ATTR_LOCALE);
         attr.setValue(thePluginLocale);
         title.setAttributeNode(attr);

         Element titleUrl = doc.createElement(ELEM_URL);
         String urlString = null;
         if (isIPv6) {
           urlString = MessageFormat.format(PLUGIN_URL_IPV6, new Object[] { localHostAddress });
         } else {
           urlString = MessageFormat.format(PLUGIN_URL, new Object[] { localHostAddress });
         }
         titleUrl.appendChild(doc.createTextNode(urlString));
         extension1.appendChild(titleUrl);

         Element titleIcon = doc.createElement(ELEM_ICON);
         String iconUrlStr = null;
         iconUrlStr = PLUGIN_URL + ICON_URL;
         if (isIPv6) {
           iconUrlStr = PLUGIN_URL_IPV6 + ICON_URL;
         }
         titleIcon.appendChild(doc.createTextNode(MessageFormat.format(iconUrlStr, new Object[] { localHostAddress })));
         extension1.appendChild(titleIcon);

         Element extension2 = doc.createElement(ELEM_EXTENSION);
         scriptConfigurationElement.appendChild(extension2);
         attr = doc.createAttribute(ATTR_PARENT);
         attr.setValue(VALUE_HOME_EXT);
         extension2.setAttributeNode(attr);

         title = doc.createElement(ELEM_TITLE);
         title.appendChild(doc.createTextNode(thePluginName + ApcServerName.getInstance().getName()));
         extension2.appendChild(title);
         attr = doc.createAttribute(ATTR_LOCALE);
         attr.setValue(thePluginLocale);
         title.setAttributeNode(attr);

         titleUrl = doc.createElement(ELEM_URL);
         urlString = null;
         if (isIPv6) {
           urlString = MessageFormat.format(PLUGIN_URL_IPV6, new Object[] { localHostAddress });
         } else {
           urlString = MessageFormat.format(PLUGIN_URL, new Object[] { localHostAddress });
         }
         titleUrl.appendChild(doc.createTextNode(urlString));
         extension2.appendChild(titleUrl);

         titleIcon = doc.createElement(ELEM_ICON);

         titleIcon.appendChild(doc.createTextNode(MessageFormat.format(iconUrlStr, new Object[] { localHostAddress })));
         extension2.appendChild(titleIcon);

         // A default Transformer copies the DOM to the file as built; no indentation property is
         // set.
         Transformer transformer = TransformerFactory.newInstance()
                                                     .newTransformer();
         DOMSource source = new DOMSource(doc);

         String filePath = ApplicationSettings.getInstance()
                                              .getApplicationDirectory();
         if (!filePath.isEmpty()) {
           filePath = filePath + File.separator;
         }
         filePath = filePath + WEB_ROOT_DIR + File.separator + PLUGIN_FILE;

         StreamResult result1 = new StreamResult(new File(filePath));
         // Overwrites any existing plugin.xml. If the comp/http/html directory is missing, the
         // write fails with a TransformerException.
         transformer.transform(source, result1);
       }
       catch (ParserConfigurationException e) {
         result = false;
         logger.error("createPluginXML", e);
       } catch (TransformerException e) {
         result = false;
         logger.error("createPluginXML", e);
       }

       return result;
     }

    /**
     * Loads the plugin text from the resource bundle for the JVM default locale into the static
     * fields that every builder relies on. Calling it again overwrites those fields, so a locale
     * change between calls changes what later files and extensions contain.
     */
    public static void initPluginData() {

        Locale currentLocale = Locale.getDefault();

        // For example, a French default gives fr only if Utils.isSupportedLocale accepts that
        // locale; otherwise en is used.
        thePluginLocale = Locale.ENGLISH.getLanguage();
        if (Utils.isSupportedLocale(currentLocale)) {
            thePluginLocale = currentLocale.getLanguage();
        }

        ResourceBundleWrapper ui = Utils.getUTF8ResourceBundle(kWebServerProperties, currentLocale);

        thePluginVersion = Utils.getResourceString(ui, pluginPrefix + kPluginVersion);
        thePluginDescription = Utils.getResourceString(ui, pluginPrefix + kPluginDescription);
        thePluginVendor = Utils.getResourceString(ui, pluginPrefix + kPluginVendor);
        thePluginName = Utils.getResourceString(ui, pluginPrefix + kPluginName);
        thePluginEmail = Utils.getResourceString(ui, pluginPrefix + kPluginEmail);
        thePluginPCNSLabel = Utils.getResourceString(ui, pluginPrefix + kPluginPCNSLabel);
        thePluginSummary = Utils.getResourceString(ui, pluginPrefix + kPluginSummary);
    }

    /**
     * Reads the plugin type and local host address from configuration and writes the plugin files
     * for that type. If no extension with this server's key exists yet, it registers one, records
     * its key under HostConfigSettings and optionally creates the alarm. Nothing happens unless
     * the address resolves to a fully qualified name and the type is the web-client or legacy
     * value. The files are rewritten on every qualifying call, even when the extension is already
     * registered; only registration is skipped then.
     */
    public static void createVCenterPluginAndAlarm(ServiceInstance si, boolean tryToCreateAlarm) {
        logger.debug("createVCenterPluginAndAlarm - start");

        boolean pluginCreated = false;
        String pluginType = null;
        if (ConfigurationService.getInstance().getConfigurationManager().containsKey("HostConfigSettings",
            ConfigurationKeys.PLUGIN_TYPE)) {
            try {
                pluginType = ConfigurationService.getInstance().getConfigurationManager()
                        .getString("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE);
            } catch (ConversionException ce) {
                logger.error("createVCenterPluginAndAlarm - " + ce);
            }
        }

        String localHostAddress = null;
        try {
            localHostAddress = ConfigurationService.getInstance().getConfigurationManager()
                    .getString("Networking", "localHostAddress");
        } catch (ConversionException ce) {
            logger.error("createVCenterPluginAndAlarm - " + ce);
        }
        // A null FQDN skips all work. The FQDN, not the raw address, goes into every URL built
        // below.
        String localHostAddressFQDN = Utils.getFQDNForLocalHostAddress(localHostAddress);
        if ((localHostAddressFQDN != null) && (ConfigurationKeys.WEB_CLIENT_PLUGIN.equalsIgnoreCase(pluginType)
                || ConfigurationKeys.LEGACY_PLUGIN.equalsIgnoreCase(pluginType))) {
            // Initialize data for plug in
            initPluginData();

            // Example: server name srv1 gives com.meldevo.pcns.PowerChutePlugin.srv1. The same
            // string becomes the package id in plugin-package.xml and the registered extension
            // key.
            String pluginExtensionKeyName = PLUGIN_EXTENSION_KEY + ApcServerName.getInstance().getName();

            // pluginType is non-null here, because the guard above matched one of the two
            // constants.
            if (pluginType.equalsIgnoreCase(ConfigurationKeys.LEGACY_PLUGIN)) {
                pluginCreated = createPluginXML(si, localHostAddressFQDN);
            } else {
                String appDirectory = ApplicationSettings.getInstance().getApplicationDirectory();
                if (!appDirectory.isEmpty()) {
                    appDirectory = appDirectory + File.separator;
                }
                // Web-client files go to comp/http/html/vsphere under the application directory.
                // updateWebPluginZipFile consumes the three files written by the calls before it,
                // so their order matters as well as each of them running.
                String directoryPath = appDirectory + WEB_ROOT_DIR + File.separator + VSPHERE_DIR;
                // Every step runs; the plugin counts as created only if all of them succeeded
                pluginCreated = createWebPackagePluginXML(pluginExtensionKeyName, directoryPath)
                        & createWebPluginXML(directoryPath, localHostAddressFQDN)
                        & createManifest(directoryPath)
                        & updateWebPluginZipFile(directoryPath);
            }
            // check if the vSphere client plug in exists
            Extension pluginExtension = findPluginExtension(si, pluginExtensionKeyName);
            // A null result also follows a failed lookup in findPluginExtension, in which case
            // registration is attempted anyway.
            if (pluginExtension == null) {
                // If the extension does not already exist register it as a new extension
                if (pluginCreated == true) {
                    try {

                        ExtensionManager extensionManager = si.getExtensionManager();

                        // Register the extension used by the Plugin
                        if (pluginType.equalsIgnoreCase(ConfigurationKeys.LEGACY_PLUGIN)) {
                            extensionManager.registerExtension(createExtension(pluginExtensionKeyName, localHostAddressFQDN));
                        } else {
                            extensionManager.registerExtension(createWebExtension(pluginExtensionKeyName, localHostAddressFQDN));
                        }
                        // removeVCenterPluginAndAlarm reads this stored key to know what to
                        // unregister. It is written only after registerExtension returned without
                        // throwing.
                        ConfigurationService.getInstance().getConfigurationManager().setProperty("HostConfigSettings",
                                ConfigurationKeys.PLUGIN_EXTENSION_KEY, pluginExtensionKeyName);

                        // The alarm is created only on first registration; a call that finds the
                        // extension already registered never reaches this point.
                        if (tryToCreateAlarm == true) {
                            // Create/update the alarm
                            CreateVCenterAlarm.getInstance().createAlarm(si);
                        }
                    } catch (RemoteException e) {
                        // If unable to create the plugin/alarm - log an error.
                        logger.error("createVCenterPluginAndAlarm - vSphere client plugin and alarm installation failed: " + e);
                        logger.debug("createVCenterPluginAndAlarm - plugin and alarm creation failed", e);
                    }
                } else {
                    // Reached when any file step returned false; nothing is registered and no key
                    // is stored.
                    logger.error("createVCenterPluginAndAlarm - vSphere client plugin file(s) creation failed."
                            + " The plugin will not be installed.");
                }
            } else {
                // The files were still regenerated above; the existing registration, its stored
                // key and the alarm are left as they are.
                logger.warn("createVCenterPluginAndAlarm - PowerChute web client plugin already registered: " + pluginExtensionKeyName);
            }
        }

        logger.debug("createVCenterPluginAndAlarm - end");
    }

    /**
     * Unregisters the extension whose key createVCenterPluginAndAlarm stored and clears that key.
     * If asked, it then removes the named alarm, unless another PowerChute plugin extension is
     * still registered. Every exception is logged, at error level with details at debug, and none
     * reaches the caller. A failure part-way may leave the alarm or the stored key in place.
     */
    public static void removeVCenterPluginAndAlarm(ServiceInstance si, boolean tryToRemoveAlarm) {
        logger.debug("removeVCenterPluginAndAlarm - start");

        try {
            ExtensionManager extensionManager = si.getExtensionManager();

            // Now Remove the plugin extension if it exists
            String pluginExtensionKey = null;
            String alarmQualifier = null;

            if (ConfigurationService.getInstance().getConfigurationManager()
                    .containsKey("HostConfigSettings", ConfigurationKeys.PLUGIN_EXTENSION_KEY)) {
                pluginExtensionKey = ConfigurationService.getInstance().getConfigurationManager()
                        .getString("HostConfigSettings", ConfigurationKeys.PLUGIN_EXTENSION_KEY);
                logger.debug("removeVCenterPluginAndAlarm - pluginExtensionKey - >" + pluginExtensionKey);
            }
            if (pluginExtensionKey != null) {
                // A stored key whose extension is no longer in vCenter is left in configuration.
                if (extensionManager.findExtension(pluginExtensionKey) != null) {
                    extensionManager.unregisterExtension(pluginExtensionKey);
                    ConfigurationService.getInstance().getConfigurationManager().clearProperty("HostConfigSettings",
                            ConfigurationKeys.PLUGIN_EXTENSION_KEY);
                    logger.debug("removeVCenterPluginAndAlarm - plugin Removed " + pluginExtensionKey);
                }
            }
            if (tryToRemoveAlarm == true) {

                // remove the alarm only if no PowerChute plugin extension is still registered
                boolean alarmEnabled = true;
                int numberOfPluginExtensionsFound = 0;
                // Listed after any unregister above, so this server's own extension no longer
                // counts, while extensions of other servers using the same prefix do.
                Extension[] extensions = extensionManager.getExtensionList();
                ResourceBundleWrapper ui = Utils.getUTF8ResourceBundle(kWebServerProperties, Locale.getDefault());
                if (ui != null) {
                    // If the bundle cannot be loaded, alarmQualifier stays null. equalsIgnoreCase
                    // with null is always false, so no alarm is removed.
                    alarmQualifier = Utils.getResourceString(ui, "CreateVCenterAlarm" + ".AlarmName");
                }
                String pluginExtensionPrefix = PLUGIN_EXTENSION_KEY;
                // The loop stops at the first matching key, so any single PowerChute extension
                // keeps the alarm. With none, alarmEnabled stays true and removal proceeds.
                for (Extension ext : extensions) {
                    if (ext.getKey().startsWith(pluginExtensionPrefix)) {
                        // increment the number of extensions found
                        numberOfPluginExtensionsFound++;
                        // a plugin is still installed, so the alarm is kept
                        if (numberOfPluginExtensionsFound > 0) {
                            alarmEnabled = false;
                            break;
                        }

                    }
                }
                if (alarmEnabled) {

                    AlarmManager almMgr = si.getAlarmManager();

                    // Only alarms defined on the root folder are checked. Each one whose name
                    // equals the localized alarm name, ignoring case, is removed right after the
                    // UPS critical-event extension is unregistered.
                    Alarm[] alarmArray = almMgr.getAlarm(si.getRootFolder());
                    for (Alarm alarmEntry : alarmArray) {
                        AlarmInfo info = alarmEntry.getAlarmInfo();
                        if (info.getName().equalsIgnoreCase(alarmQualifier)) {
                            CreateVCenterAlarm.getInstance().unregisterExtensionForUPSCriticalEvent(si);
                            alarmEntry.removeAlarm();
                        }
                    }

                }
            }
        } catch (RuntimeFault rte) {
            logger.error("removeVCenterPluginAndAlarm - failed: " + rte);
            logger.debug("removeVCenterPluginAndAlarm - failed", rte);
        } catch (RemoteException re) {
            logger.error("removeVCenterPluginAndAlarm - failed: " + re);
            logger.debug("removeVCenterPluginAndAlarm - failed", re);
        } catch (ConversionException ce) {
            logger.error("removeVCenterPluginAndAlarm - failed: " + ce);
            logger.debug("removeVCenterPluginAndAlarm - failed", ce);
        } catch (Exception e) {
            logger.error("removeVCenterPluginAndAlarm - failed: " + e);
            logger.debug("removeVCenterPluginAndAlarm - failed", e);
        }

        logger.debug("removeVCenterPluginAndAlarm - end");
    }
}
