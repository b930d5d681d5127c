/*
 * Builds HTML component trees for a certificate page from the alias-to-chain map that certManager
 * returns. One set of methods makes the list: a header table followed by one row per non-empty
 * chain, giving the alias, the earliest expiry in the chain and a view anchor tagged with the
 * alias. A matching panel shows the no-certificates text. Both toggle the hidden CSS class so that
 * only one of the two shows, depending on whether the map is empty. createCertViewDialog emits a
 * hidden dialog skeleton whose labelled fields have empty values, plus spans holding localized
 * texts under fixed ids. All localized strings are read once, in the constructor.
 */
package com.meldevo.pcns.trustmanagement;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.list.ListItem;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableBody;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.pcns.util.DateTimeFormatUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import lombok.NonNull;

public class CertificateHTMLHelper
{

   /**
    * Toggled onto the list when the map is empty and onto the empty panel when it is not, so each
    * view checks the map separately.
    */
   private static final String CSS_HIDDEN = "hidden";
   /**
    * These constants are keys into the resource bundle, not display text.
    */
   private static final String UNTRUSTED_CERT_DIALOG_TITLE = "CfgWizard.CertificateManagementPage.DialogTitle";
   private static final String PCNS_CANCEL_BUTTON = "PCNS.CancelButton";
   private static final String PCNS_CLOSE_BUTTON = "PCNS.CloseButton";
   private static final String ACCEPT_CERT_BUTTON = "CfgWizard.CertificateManagementPage.AcceptCert";
   private static final String NO_CERTS = "CfgWizard.CertificateManagementPage.NoCertsToValidate";
   private static final String CERT_READ_FAIL = "CfgWizard.CertificateManagementPage.ReadFail";
   private static final String VERSION = "CfgWizard.CertificateManagementPage.Version";
   private static final String SUBJECT = "CfgWizard.CertificateManagementPage.Subject";
   private static final String ISSUER = "CfgWizard.CertificateManagementPage.Issuer";
   private static final String SERIAL_NUMBER = "CfgWizard.CertificateManagementPage.SerialNumber";
   private static final String VALID_FROM = "CfgWizard.CertificateManagementPage.ValidFrom";
   private static final String VALID_TO = "CfgWizard.CertificateManagementPage.ValidTo";
   private static final String PUBLIC_KEY_FIELD = "CfgWizard.CertificateManagementPage.PublicKeyField";
   private static final String SIGNATURE_ALGORITHM = "CfgWizard.CertificateManagementPage.SignatureAlgorithm";
   private static final String ALIAS_TEXT = "CfgWizard.CertificateManagementPage.Alias";
   private static final String EXPIRY_TEXT = "CfgWizard.CertificateManagementPage.ExpiryDate";
   private static final String CERT_BUTTON_TEXT = "CfgWizard.CertificateManagementPage.ViewCert";
   private static final String CERT_VIEW_INFO = "CfgWizard.CertificateManagementPage.CertViewInfo";

   /**
    * Set once in the constructor and only read afterwards.
    */
   private UnverifiedCertificateManager certManager;
   private CertificateUtils certUtils;
   private DateTimeFormatUtils dateUtils;
   private ResourceBundleWrapper resources;
   /**
    * Localized texts are cached at construction, so a bundle change later is not seen by this
    * instance.
    */
   private String noCertsText;
   private String resCertViewDialogTitle;
   private String resCloseButton;
   private String resAcceptButton;
   private String resCancelButton;
   private String resReadFailError;
   private String versionFieldName;
   private String subjectFieldName;
   private String issuerFieldName;
   private String serialNumber;
   private String validFrom;
   private String validTo;
   private String publicKey;
   private String signatureAlgorithm;
   private String aliasHeader;
   private String expiryHeader;
   private String buttonHeader;
   private String infoMessage;

   public CertificateHTMLHelper(@NonNull UnverifiedCertificateManager certManager, @NonNull CertificateUtils certUtils,
         @NonNull DateTimeFormatUtils dateUtils, @NonNull ResourceBundleWrapper resources)
   {
      super();
      this.certManager = certManager;
      this.certUtils = certUtils;
      this.dateUtils = dateUtils;
      this.resources = resources;
      // Must run after resources is assigned, because getResources reads that field.
      getResources();
   }

   public void addCertificateListContainer(Container container)
   {
      // The list view is built inside this new division instead of directly in the caller's
      // container.
      Division certListDiv = new Division();
      certListDiv.setId("certListDiv");
      container.add(certListDiv);
      addCertificateListView(certListDiv);
   }

   /**
    * ResourceBundle.getString throws MissingResourceException for any absent key, so one missing
    * key makes the constructor fail.
    */
   private void getResources()
   {
      ResourceBundle resourceBundle = resources.getResourceBundle();
      noCertsText = resourceBundle.getString(NO_CERTS);
      resAcceptButton = resourceBundle.getString(ACCEPT_CERT_BUTTON);
      resCloseButton = resourceBundle.getString(PCNS_CLOSE_BUTTON);
      resCancelButton = resourceBundle.getString(PCNS_CANCEL_BUTTON);
      resCertViewDialogTitle = resourceBundle.getString(UNTRUSTED_CERT_DIALOG_TITLE);
      resReadFailError = resourceBundle.getString(CERT_READ_FAIL);
      //Cert view 
      issuerFieldName = resourceBundle.getString(ISSUER);
      subjectFieldName = resourceBundle.getString(SUBJECT);
      publicKey = resourceBundle.getString(PUBLIC_KEY_FIELD);
      serialNumber = resourceBundle.getString(SERIAL_NUMBER);
      signatureAlgorithm = resourceBundle.getString(SIGNATURE_ALGORITHM);
      validFrom = resourceBundle.getString(VALID_FROM);
      validTo = resourceBundle.getString(VALID_TO);
      versionFieldName = resourceBundle.getString(VERSION);
      //CertList View
      aliasHeader = resourceBundle.getString(ALIAS_TEXT);
      expiryHeader = resourceBundle.getString(EXPIRY_TEXT);
      buttonHeader = resourceBundle.getString(CERT_BUTTON_TEXT);
      infoMessage = resourceBundle.getString(CERT_VIEW_INFO);

   }

   /**
    * Each span carries one localized text under an id that matches its field name, and other code
    * must use these exact ids to find the texts in the page.
    */
   private HTML createResourceStrings()
   {
      Division resourceDiv = new Division();
      resourceDiv.setId("jsres");

      Span dialogTitle = new Span(resCertViewDialogTitle);
      dialogTitle.setId("resCertViewDialogTitle");
      resourceDiv.add(dialogTitle);

      Span noCertsToDisplay = new Span(noCertsText);
      noCertsToDisplay.setId("noCertsText");
      resourceDiv.add(noCertsToDisplay);

      Span closeButton = new Span(resCloseButton);
      closeButton.setId("resCloseButton");
      resourceDiv.add(closeButton);

      Span acceptCert = new Span(resAcceptButton);
      acceptCert.setId("resAcceptButton");
      resourceDiv.add(acceptCert);

      Span cancelButton = new Span(resCancelButton);
      cancelButton.setId("resCancelButton");
      resourceDiv.add(cancelButton);

      Span readFail = new Span(resReadFailError);
      readFail.setId("resReadFailError");
      resourceDiv.add(readFail);

      return resourceDiv;
   }

   public void addCertificateListView(Container container)
   {
      // Keys are aliases and values are certificate chains; the alias becomes both the displayed
      // name and the anchor's index attribute.
      Map<String, List<X509Certificate>> unverifiedList = certManager.getAllCertificateChains();

      UnOrderedList list = new UnOrderedList();
      list.setId("certList");
      // An empty map still produces the list with its header item, but the list is hidden;
      // addEmptyCertPanel applies the opposite condition.
      if (unverifiedList.isEmpty())
      {
         list.setCssClass(CSS_HIDDEN);
      }
      container.add(list);

      // The header item is always the first list item and shares the id certItem with every data
      // item, so that id is repeated in the page.
      ListItem listItem = new ListItem();
      listItem.setId("certItem");
      listItem.setCssClass("ui-widget-content ui-corner-all");
      list.add(listItem);
      createTableHeaders(listItem);

      for (Map.Entry<String, List<X509Certificate>> unverifiedEntry : unverifiedList.entrySet())
      {
         List<X509Certificate> certChain = unverifiedEntry.getValue();
         // Null or empty chains are skipped, so a map that holds only such entries gives a visible
         // list with headers alone, while the empty panel stays hidden.
         if (certChain != null && !certChain.isEmpty())
         {
            listItem = new ListItem();
            listItem.setId("certItem");
            listItem.setCssClass("ui-widget-content ui-corner-all");
            list.add(listItem);
            createListViewRow(unverifiedEntry.getKey(), certChain, listItem);
         }
      }
   }

   public void addEmptyCertPanel(Container container)
   {
      Map<String, List<X509Certificate>> unverifiedList = certManager.getAllCertificateChains();

      Division noCertsDiv = new Division();
      noCertsDiv.setId("noCertsDiv");
      noCertsDiv.add(new Text(noCertsText));
      String css = "ui-state-highlight ui-corner-all";
      // For example, a map with one alias gives the class string "ui-state-highlight ui-corner-all
      // hidden"; an empty map leaves off the hidden class.
      if (!unverifiedList.isEmpty())
      {
         css = css + " " + CSS_HIDDEN;
      }
      noCertsDiv.setCssClass(css);
      container.add(noCertsDiv);
   }

   /**
    * Builds one table per certificate, with three cells in the same column order as
    * createTableHeaders: alias, expiry date, then the view anchor.
    */
   private void createListViewRow(String alias, List<X509Certificate> certChain, Container container)
   {
      Table table = new Table();
      container.add(table);

      // <tbody>
      TableBody tableBody = new TableBody();
      table.add(tableBody);

      TableRow tableRow = new TableRow();
      tableBody.add(tableRow);

      // Cert Alias
      TableData aliasData = new TableData();
      tableRow.add(aliasData);

      // Alias display
      Span aliasSpan = new Span();
      aliasData.add(aliasSpan);
      aliasSpan.setCssClass("certAlias");
      aliasSpan.setText(alias);

      // Expiry date
      TableData expiryTableData = new TableData();
      tableRow.add(expiryTableData);

      Span expirySpan = new Span();
      expiryTableData.add(expirySpan);

      // get cert expiry date
      Date expiry = certUtils.findExpiryDate(certChain);

      expirySpan.setText(dateUtils.dateToISOString(expiry));

      // Cert Info Button
      TableData certDataTableData = new TableData();
      tableRow.add(certDataTableData);

      // The anchor has no text and points to "#"; its index attribute holds the alias, which is
      // the same key the chain has in the manager's map.
      Anchor viewCertAnch = new Anchor();
      viewCertAnch.setCssClass("viewBtn");
      viewCertAnch.setHypertextReference("#");
      viewCertAnch.setAttribute("index", alias);
      certDataTableData.add(viewCertAnch);
   }

   /**
    * The column order here must stay in step with createListViewRow, or the headers will not line
    * up with the rows.
    */
   public void createTableHeaders(Container container)
   {
      Table table = new Table();
      container.add(table);

      // <tbody>
      TableBody tableBody = new TableBody();
      table.add(tableBody);

      TableRow tableRow = new TableRow();
      tableBody.add(tableRow);

      // Cert Alias
      TableData aliasData = new TableData();
      tableRow.add(aliasData);

      // Alias display
      Span aliasSpan = new Span();
      aliasData.add(aliasSpan);
      aliasSpan.setCssClass("certAlias tableHeader");
      aliasSpan.setText(aliasHeader);

      // Expiry date
      TableData expiryTableData = new TableData();
      tableRow.add(expiryTableData);

      Span expirySpan = new Span();
      expirySpan.setCssClass("tableHeader");
      expiryTableData.add(expirySpan);
      expirySpan.setText(expiryHeader);

      // Cert Info Button
      TableData certDataTableData = new TableData();
      tableRow.add(certDataTableData);

      Span viewCertSpan = new Span();
      viewCertSpan.setCssClass("tableHeader");
      certDataTableData.add(viewCertSpan);
      viewCertSpan.setText(buttonHeader);

   }

   /**
    * Returns one outer division holding the resource spans first and then the dialog; the dialog
    * division carries the hidden class, so it starts invisible.
    */
   public HTML createCertViewDialog()
   {
      Division dialogDiv = new Division();
      HTML jsDiv = this.createResourceStrings();
      dialogDiv.add(jsDiv);

      Division certViewDiv = new Division();
      dialogDiv.add(certViewDiv);

      certViewDiv.setId("certViewDialog");
      certViewDiv.setCssClass("hidden");
      
      Form dialogForm = new Form();
      certViewDiv.add(dialogForm);
      dialogForm.setId("certViewDialogForm");

      // The info division is forced to display as a block through an inline style, whatever
      // styling FormHelper applies.
      Division infoDiv = FormHelper.createInfoDivision("certInfoDiv", infoMessage, null);
      infoDiv.setStyle("display: block;");
      certViewDiv.add(infoDiv);

      // Every label and value division is created with an empty value; the divisions are added to
      // certViewDiv beside the form, not inside it.
      Division versionDiv = FormHelper.createLabelValueDiv("version", versionFieldName, "", null);
      certViewDiv.add(versionDiv);

      Division subjectDiv = FormHelper.createLabelValueDiv("subject", subjectFieldName, "", null);
      certViewDiv.add(subjectDiv);

      Division issuerDiv = FormHelper.createLabelValueDiv("issuer", issuerFieldName, "", null);
      certViewDiv.add(issuerDiv);

      Division serialNumberDiv = FormHelper.createLabelValueDiv("serial", serialNumber, "", null);
      certViewDiv.add(serialNumberDiv);

      Division validFromDiv = FormHelper.createLabelValueDiv("validFrom", validFrom, "", null);
      certViewDiv.add(validFromDiv);

      Division validToDiv = FormHelper.createLabelValueDiv("validTo", validTo, "", null);
      certViewDiv.add(validToDiv);

      Division publicKeyDiv = FormHelper.createLabelValueDiv("publicKey", publicKey, "", null);
      certViewDiv.add(publicKeyDiv);

      // Signature algorithm
      Division sigAlgDiv = FormHelper.createLabelValueDiv("sigAlg", signatureAlgorithm, "", null);
      certViewDiv.add(sigAlgDiv);

      // The form holds only the two hidden inputs, alias and index, and the same variable is
      // reused for the second one.
      Input hiddenInput = new Input();
      dialogForm.add(hiddenInput);
      hiddenInput.setType("hidden");
      hiddenInput.setId("alias");

      hiddenInput = new Input();
      dialogForm.add(hiddenInput);
      hiddenInput.setType("hidden");
      hiddenInput.setId("index");

      // Presentation Template 
      Division certChainDiv = new Division();
      certChainDiv.setCssClass("labelvaluediv");

      // This label is a literal and is not taken from the resource bundle like the other labels.
      Span certSpan = new Span("Certificate Chain");
      certChainDiv.add(certSpan);
      // The certTree division is left empty here.
      Division treeDiv = new Division();
      treeDiv.setId("certTree");
      certChainDiv.add(treeDiv);
      certViewDiv.add(certChainDiv);

      return dialogDiv;
   }

}
