/*
 * Builds the HTML for the VM prioritization settings page for the locale and attributes held in a
 * PageContext. toHTML first calls setupLanguage, which fills the instance's text fields from the
 * web server resource bundle. It then builds an ApcPage holding a header, a wait dialog and a
 * form. The form holds error and warning boxes, an enable checkbox, an accordion of sections and
 * the Apply/Reset buttons. The accordion has a prioritized-VM tree section plus per-operation
 * duration inputs. Every private builder reads those text fields, so setupLanguage must run before
 * any of them; the ServiceManager's platform checks decide which sections, help topic and error
 * texts appear.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLButton;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Heading;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.list.UnOrderedList;
import com.meldevo.m11.components.webserver.html.util.Image;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationOperations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class for generating the VM Prioritization page
 */
public class OmahaVMPrioritization implements HTML
{
    /**
     * Written to only when the prioritization data attribute is missing from the page context.
     */
    private static final Logger logger = LogManager.getLogger(OmahaVMPrioritization.class);

    // Data added as page attributes
    public static final String  ATTR_VM_PRIORITIZATION_ENABLED = "VMPrioritizationEnabled";
    /**
     * Page context key for a VMPrioritizationOperations value; if it is absent, toHTML renders
     * empty data and logs an error.
     */
    public static final String  ATTR_VM_PRIORITIZATION_DATA    = "VMPrioritizationData";
    /**
     * Serves as both the name and id of the hidden form input and the page context key for its
     * starting value; toHTML falls back to "0" when the context has no value.
     */
    public static final String  PARAM_NAME_ACTIVE_ACCORDION    = "activeAcc";

    // Text
    private static final String kVMPrioritizationHeader                            = "VMPrioritization.Heading";
    /**
     * Resource-bundle keys; setupLanguage looks each one up and stores the localized string in the
     * matching "the...Text" field.
     */
    private static final String kVMPrioritizationSubHeader                         = "VMPrioritization.SubHeading";
    private static final String kVMPrioritizationEnabledLabel                      = "VMPrioritization.VMPrioritizationEnableLabel";
    private static final String kVMPrioritizationError                             = "VMPrioritization.Error";
    private static final String kVMPrioritizationWarning                           = "VMPrioritization.Warning";
    /**
     * setupLanguage uses this key or kClusterConnectionFailure, depending on whether the platform
     * is Nutanix AHV, and both land in the same field.
     */
    private static final String kVCenterConnectionFailure                          = "VMPrioritization.vCenterConnectionFailure";
    private static final String kClusterConnectionFailure                          = "VMPrioritization.ClusterConnectionFailure";
    private static final String kNoVMsFound                                        = "VMPrioritization.NoVMsFoundWarning";
    private static final String kPrioritizedVMsTooltip                             = "VMPrioritization.PrioritizedVMsTooltip";

    public static final String  kPriorityTreeNodeLabelHigh                         = "VMPrioritization.PriorityTreeNodeLabelHigh";
    public static final String  kPriorityTreeNodeLabelMedium                       = "VMPrioritization.PriorityTreeNodeLabelMedium";
    public static final String  kPriorityTreeNodeLabelLow                          = "VMPrioritization.PriorityTreeNodeLabelLow";
    public static final String  kPriorityTreeNodeLabelGroup1                       = "VMPrioritization.PriorityTreeNodeLabelGroup1";
    public static final String  kPriorityTreeNodeLabelGroup2                       = "VMPrioritization.PriorityTreeNodeLabelGroup2";
    public static final String  kPriorityTreeNodeTooltipHigh                       = "VMPrioritization.PriorityTreeNodeTooltipHigh";
    public static final String  kPriorityTreeNodeTooltipMedium                     = "VMPrioritization.PriorityTreeNodeTooltipMedium";
    public static final String  kPriorityTreeNodeTooltipLow                        = "VMPrioritization.PriorityTreeNodeTooltipLow";
    public static final String  kPriorityTreeNodeTooltipGroup1                     = "VMPrioritization.PriorityTreeNodeTooltipGroup1";
    public static final String  kPriorityTreeNodeTooltipGroup2                     = "VMPrioritization.PriorityTreeNodeTooltipGroup2";
    private static final String kRemoveButton                                      = "VMPrioritization.RemoveButton";
    private static final String kMultipleSelection                                 = "VMPrioritization.MultipleSelection";
    private static final String kInventoryLoading                                  = "VMPrioritization.InventoryLoading";
    private static final String kPriorityLoading                                   = "VMPrioritization.PriorityLoading";
    private static final String kVirtualAppPriorityErrorText                       = "VMPrioritization.VirtualAppPriorityError";
    private static final String kPrioritizedVMsHeader                              = "VMPrioritization.PrioritizedVMsHeading";
    private static final String kVMMigrationHeader                                 = "VMPrioritization.VMMigrationHeading";
    private static final String kVMShutdownHeader                                  = "VMPrioritization.VMShutdownHeading";
    private static final String kVMStartupHeader                                   = "VMPrioritization.VMStartupHeading";
    private static final String kDurationHigh                                      = "VMPrioritization.DurationHighLabel";
    private static final String kDurationMedium                                    = "VMPrioritization.DurationMediumLabel";
    private static final String kDurationLow                                       = "VMPrioritization.DurationLowLabel";
    private static final String kDurationGroup1                                    = "VMPrioritization.DurationGroup1Label";
    private static final String kDurationGroup2                                    = "VMPrioritization.DurationGroup2Label";
    private static final String kDurationUnPrioritized                             = "VMPrioritization.DurationUnPrioritizedLabel";
    private static final String kVMMigrationDurationHighTooltip                    = "VMPrioritization.VMMigrationDurationHighTooltip";
    private static final String kVMMigrationDurationMediumTooltip                  = "VMPrioritization.VMMigrationDurationMediumTooltip";
    private static final String kVMMigrationDurationLowTooltip                     = "VMPrioritization.VMMigrationDurationLowTooltip";
    private static final String kVMMigrationDurationGroup1Tooltip                  = "VMPrioritization.VMMigrationDurationGroup1Tooltip";
    private static final String kVMMigrationDurationGroup2Tooltip                  = "VMPrioritization.VMMigrationDurationGroup2Tooltip";
    private static final String kVMMigrationDurationUnPrioritizedTooltip           = "VMPrioritization.VMMigrationDurationUnPrioritizedTooltip";
    private static final String kVMShutdownDurationHighTooltip                     = "VMPrioritization.VMShutdownDurationHighTooltip";
    private static final String kVMShutdownDurationMediumTooltip                   = "VMPrioritization.VMShutdownDurationMediumTooltip";
    private static final String kVMShutdownDurationLowTooltip                      = "VMPrioritization.VMShutdownDurationLowTooltip";
    private static final String kVMShutdownDurationGroup1Tooltip                   = "VMPrioritization.VMShutdownDurationGroup1Tooltip";
    private static final String kVMShutdownDurationGroup2Tooltip                   = "VMPrioritization.VMShutdownDurationGroup2Tooltip";
    private static final String kVMShutdownDurationUnPrioritizedTooltip            = "VMPrioritization.VMShutdownDurationUnPrioritizedTooltip";
    private static final String kVMStartupDurationHighTooltip                      = "VMPrioritization.VMStartupDurationHighTooltip";
    private static final String kVMStartupDurationMediumTooltip                    = "VMPrioritization.VMStartupDurationMediumTooltip";
    private static final String kVMStartupDurationLowTooltip                       = "VMPrioritization.VMStartupDurationLowTooltip";
    private static final String kVMStartupDurationGroup1Tooltip                    = "VMPrioritization.VMStartupDurationGroup1Tooltip";
    private static final String kVMStartupDurationGroup2Tooltip                    = "VMPrioritization.VMStartupDurationGroup2Tooltip";
    private static final String kVMStartupDurationUnPrioritizedTooltip             = "VMPrioritization.VMStartupDurationUnPrioritizedTooltip";
    private static final String kSecondsUnitLabel                                  = "VMSettings.SecondsUnitLabel";
    private static final String kApplyButton                                       = "PCNS.ApplyButton";
    private static final String kResetButton                                       = "PCNS.UndoButton";
    private static final String kRangeValidation                                   = "PCNS.RangeValidation";
    private static final String kDigitsValidation                                  = "PCNS.DigitsValidation";
    private static final String kRequiredField                                     = "PCNS.RequiredField";
    private static final String kWaitTitle                                         = "PCNS.WaitTitle";
    private static final String kWaitText                                          = "PCNS.WaitText";
    private static final String kWarningText                                       = "VMPrioritization.DurationOverridingWarning";
    /**
     * Its text is placed in the cluster connection error box only when the platform reports
     * Hyper-V.
     */
    private static final String HYPER_V_MODULE_NOT_INSTALLED                       = "VMPrioritization.HyperVModuleNotInstalled";

    // Text - calculated
    private String              theVMPrioritizationHeaderText;
    /**
     * Localized strings for the current call; setupLanguage overwrites all of them at the start of
     * every toHTML. Any builder method called before that would read null or the previous locale's
     * text.
     */
    private String              theVMPrioritizationSubHeaderText;
    private String              theVMPrioritizationEnabledLabelText;
    private String              theVMPrioritizationErrorText;
    private String              theVMPrioritizationWarningText;
    /**
     * Holds either the cluster or the vCenter connection failure text, chosen by platform in
     * setupLanguage; addPriorityTree shows it only on ESXi.
     */
    private String              theVCenterServerConnectionFailureText;
    private String              thePriorityListErrorText;
    private String              theNoVMsFoundText;
    private String              thePrioritizedVMsTooltipText;
    private String              theDeleteButtonText;
    private String              theMultipleSelectionText;
    private String              theInventoryLoadingText;
    private String              thePriorityLoadingText;
    private String              thePrioritizedVMsHeaderText;
    private String              theVMMigrationHeaderText;
    private String              theVMShutdownHeaderText;
    private String              theVMStartupHeaderText;
    private String              theDurationHighText;
    private String              theDurationMediumText;
    private String              theDurationLowText;
    private String              theDurationGroup1Text;
    private String              theDurationGroup2Text;
    private String              theDurationUnPrioritizedText;
    private String              theVMMigrationDurationHighTooltipText;
    private String              theVMMigrationDurationMediumTooltipText;
    private String              theVMMigrationDurationLowTooltipText;
    private String              theVMMigrationDurationGroup1TooltipText;
    private String              theVMMigrationDurationGroup2TooltipText;
    private String              theVMMigrationDurationUnPrioritizedTooltipText;
    private String              theVMShutdownDurationHighTooltipText;
    private String              theVMShutdownDurationMediumTooltipText;
    private String              theVMShutdownDurationLowTooltipText;
    private String              theVMShutdownDurationGroup1TooltipText;
    private String              theVMShutdownDurationGroup2TooltipText;
    private String              theVMShutdownDurationUnPrioritizedTooltipText;
    private String              theVMStartupDurationHighTooltipText;
    private String              theVMStartupDurationMediumTooltipText;
    private String              theVMStartupDurationLowTooltipText;
    private String              theVMStartupDurationGroup1TooltipText;
    private String              theVMStartupDurationGroup2TooltipText;
    private String              theVMStartupDurationUnPrioritizedTooltipText;
    private String              theSecondsUnitLabelText;
    private String              theRequiredFieldValidationText;
    private String              theRangeValidationText;
    private String              theDigitsValidationText;
    private String              theApplyButtonText;
    private String              theResetButtonText;
    private String              theWaitTitle;
    private String              theWaitText;
    private String              theWarningText;
    private String              theHyperVModuleUnavailableText;

    /**
     * Source of the platform checks (Nutanix AHV, ESXi, Hyper-V) that shape the page; it is also
     * passed to the ApcPage constructor.
     */
    private ServiceManager      services;

    public OmahaVMPrioritization(@NonNull ServiceManager sm)
    {
        this.services = sm;
    }

    /**
     * Generates an ApcPage that contains the VMPrioritization form
     */
    @Override
    public StringBuilder toHTML(PageContext cx)
    {
        // Set current locale so that text is shown in the correct language
        setupLanguage(cx.getLocale());

        // Styles and scripts are registered before any content: the jstree library and theme for
        // the two VM trees, the jQuery validate plugin, and the page's own CSS and JavaScript.
        ApcPage page = new ApcPage(services);
        page.addStyleSheet("jstree/themes/default/style.min.css");
        page.addStyleSheet("styles/form.css");
        page.addStyleSheet("styles/vmprioritization.css");
        page.addScript("scripts/jquery.validate.min.js");
        page.addScript("jstree/jstree.min.js");
        page.addScript("scripts/navigation.js");
        page.addScript("scripts/vmprioritization.js");

        ApcSectionHeader sectionHeader = new ApcSectionHeader(theVMPrioritizationHeaderText, theVMPrioritizationSubHeaderText);
        // Nutanix AHV installs link to a separate help topic; every other platform gets the
        // general VM prioritization configuration help.
        sectionHeader.setHelpId(services.getVirtualConfigurationManager().isNutanixAHV() ? ApcHelp.NUTANIX_VM_PRIORITIZATION : ApcHelp.VM_PRIORITIZATION_CONFIGURATION);
        page.add(sectionHeader);

        // The section header, wait dialog and resource spans are added to the page itself. The
        // error and warning boxes, the main division and the hidden accordion input are added to
        // this form, so only the latter are inside it.
        ApcForm form = new ApcForm("vmprioritization", "/vmprioritization");
        form.setId("vmprioritizationform");
        page.add(form);

        // Wait dialog with localized title and text, placed on the page outside the form.
        Division waitDiv = new Division();
        waitDiv.setId("waitDialog");
        waitDiv.setCssClass("waitDialog");
        waitDiv.setTitle(theWaitTitle);
        waitDiv.add(new Text(theWaitText));
        page.add(waitDiv);

        // Error and warning divs only show when errors and warnings are initialized. These are not displayed at initialization time.
        Division errorDiv = new Division();
        errorDiv.setId("errorcontainer");
        errorDiv.add(new Text(theVMPrioritizationErrorText));
        errorDiv.setCssClass("ui-state-error ui-corner-all");
        // FormHelper builds the error division that goes into the form, with id errorcontainer and
        // the localized error text.
        Division errorContainer = FormHelper.createErrorDivision("errorcontainer", theVMPrioritizationErrorText, null);
        form.add(errorContainer);

        Division warningDiv = new Division();
        warningDiv.setId("warningcontainer");
        warningDiv.add(new Text(theVMPrioritizationWarningText));
        warningDiv.setCssClass("ui-state-highlight ui-corner-all");
        // FormHelper builds the warning division that goes into the form, with id warningcontainer
        // and the localized warning text.
        Division warningContainer = FormHelper.createWarningDivision("warningcontainer", theVMPrioritizationWarningText, null);
        form.add(warningContainer);

        // Add main div
        Division mainDiv = new Division();
        // Container for the enable checkbox, the accordion and the button row, added in that
        // order.
        mainDiv.setId("maindiv");
        mainDiv.setCssClass("formdiv");
        form.add(mainDiv);

        // Enabled
        Boolean enabled = (Boolean) cx.getValue(ATTR_VM_PRIORITIZATION_ENABLED);
        // A missing attribute renders the checkbox unchecked; a value that is not a Boolean would
        // fail the cast above with ClassCastException.
        if (enabled == null)
        {
            enabled = Boolean.FALSE;
        }
        // The checkbox's final argument repeats the value of ATTR_VM_PRIORITIZATION_ENABLED, so
        // the control and the page attribute share the name "VMPrioritizationEnabled".
        Container labelValueDiv = FormHelper.createLabelCheckboxValueDiv("VMPrioritizationEnabledDiv", theVMPrioritizationEnabledLabelText, enabled.booleanValue(), null, "VMPrioritizationEnabled");
        mainDiv.add(labelValueDiv);

        // Retrieve prioritization data
        VMPrioritizationOperations operations = (VMPrioritizationOperations) cx.getValue(ATTR_VM_PRIORITIZATION_DATA);
        // With no data the page still renders, using whatever durations a new
        // VMPrioritizationOperations holds, and the failure only shows up in the log.
        if (operations == null)
        {
            operations = new VMPrioritizationOperations();
            logger.error("doGet - failed to retrieve VM Prioritization data from page context while generating page; displaying empty data");
        }

        // Receives alternating h3 heading and content division pairs. The prioritized-VM section
        // comes first, then migration (omitted on Nutanix AHV), shutdown and startup, so there are
        // four pairs, or three on AHV.
        Division accordionDiv = new Division();
        accordionDiv.setId("accordionDiv");
        mainDiv.add(accordionDiv);

        addPriorityTree(accordionDiv, operations);

        addPriorityDurations(accordionDiv, operations);

        // The test id suffix gives the buttons the ids applyVMPrioritization and
        // resetVMPrioritization.
        HTML div = createButtonDiv("VMPrioritization");
        mainDiv.add(div);

        // Hidden field that carries the activeAcc value through the form; it is rendered from the
        // context value, or "0" when none is set.
        Input active = new Input();
        active.setName(PARAM_NAME_ACTIVE_ACCORDION);
        active.setId(PARAM_NAME_ACTIVE_ACCORDION);
        active.setType("hidden");
        // The context value must be a String; any other type fails this cast with
        // ClassCastException.
        String activeAccNumber = (String) cx.getValue(PARAM_NAME_ACTIVE_ACCORDION);
        active.setValue(activeAccNumber != null ? activeAccNumber : "0");
        form.add(active);

        // Resources are added into the page using an invisible div
        page.add(getResourceStrings());
        // add a form token value to ensure the validity of the form if using tokens for sanity checks
        cx.addFormToken(form);
        // The form token is added after the form is fully built and just before the whole page,
        // nested containers included, is rendered into the returned builder.
        return page.toHTML(cx);
    }

    /**
     * Builds the first accordion section. It holds a heading, an explanatory line, three message
     * boxes, and a multitree division with an inventory list and a priority list side by side.
     * After the lists come two validator inputs and the remove button. All three message boxes are
     * always emitted; this method sets no visibility on them. Both lists are emitted as empty ul
     * elements, and nothing in this class adds items to them. The operations argument is accepted
     * but not read here.
     */
    private void addPriorityTree(Container container, VMPrioritizationOperations operations)
    {
        Heading header = Heading.h3();
        header.setCssClass("priorityheader");
        header.add(new Text(thePrioritizedVMsHeaderText));
        container.add(header);

        Division contentDiv = new Division();
        contentDiv.setCssClass("prioritycontent");
        container.add(contentDiv);

        Division div = new Division();
        div.setId("priorityVMHeaderDiv");
        div.add(new Text(thePrioritizedVMsTooltipText));
        contentDiv.add(div);

        // display tree selector errors
        Division clusterErrorDiv = new Division();
        clusterErrorDiv.setId("clusterConnectionError");
        clusterErrorDiv.setCssClass("treemsg ui-state-error ui-corner-all");
        // The two platform checks are independent. ESXi adds the connection failure text and
        // Hyper-V adds the missing-module text. If neither is true, the box is emitted with no
        // text; if both are true, it holds both.
        if (services.getVirtualConfigurationManager().isESXi())
        {
            clusterErrorDiv.add(new Text(theVCenterServerConnectionFailureText));
        }
        if (services.getVirtualConfigurationManager().isHyperV())
        {
            clusterErrorDiv.add(new Text(theHyperVModuleUnavailableText));
        }
        contentDiv.add(clusterErrorDiv);

        // Error box carrying the localized priority-list error text, always rendered alongside the
        // other two message boxes.
        Division errorDiv = new Division();
        errorDiv.setId("priorityListError");
        errorDiv.setCssClass("treemsg ui-state-error ui-corner-all");
        errorDiv.add(new Text(thePriorityListErrorText));
        contentDiv.add(errorDiv);

        // Warning box for an empty inventory, shown with the same exclamation icon the duration
        // warnings use.
        Division noVMsDiv = new Division();
        noVMsDiv.setId("noVMsFound");
        Image warningImg = new Image("/images/exclamation.gif");
        warningImg.setCssClass("warningImg");
        noVMsDiv.add(warningImg);
        noVMsDiv.setCssClass("treemsg ui-state-highlight ui-corner-all");
        noVMsDiv.add(new Text(theNoVMsFoundText));
        contentDiv.add(noVMsDiv);

        Division multitree = new Division();
        multitree.setId("multitree");
        contentDiv.add(multitree);

        Division inventorydiv = new Division();
        inventorydiv.setId("inventory");
        inventorydiv.setCssClass("treelist ui-corner-all");
        multitree.add(inventorydiv);

        UnOrderedList inventorylist = new UnOrderedList();
        inventorydiv.add(inventorylist);

        Division prioritydiv = new Division();
        prioritydiv.setId("prioritylist");
        prioritydiv.setCssClass("treelist ui-corner-all");
        UnOrderedList prioritylist = new UnOrderedList();
        prioritydiv.add(prioritylist);
        multitree.add(prioritydiv);

        // Two named inputs grouped under priorityListValidator, each starting at "0"; no code in
        // this class changes their values.
        Division priorityValidator = new Division();
        priorityValidator.setId("priorityListValidator");
        Input priorityListValid = new Input();
        priorityListValid.setId("priorityListValid");
        priorityListValid.setName("priorityListValid");
        priorityListValid.setValue("0");
        priorityValidator.add(priorityListValid);
        Input priorityListCheck = new Input();
        priorityListCheck.setId("priorityListCheck");
        priorityListCheck.setName("priorityListCheck");
        priorityListCheck.setValue("0");
        priorityValidator.add(priorityListCheck);
        multitree.add(priorityValidator);

        // Remove button placed at the end of the multitree division, after the two lists and the
        // validator inputs.
        HTMLButton btn = new HTMLButton();
        multitree.add(btn);
        btn.setId("deletebtn");
        btn.add(new Text(theDeleteButtonText));
    }

    /**
     * Adds the localized duration-overriding warning with its exclamation icon to the given
     * container; addDurations calls it first, so the warning heads each duration section.
     */
    private void addDurationOverridingWarning(Container container)
    {
        Division warningDiv = new Division();
        warningDiv.setCssClass("warningDiv");
        Image warningImg = new Image("/images/exclamation.gif");
        warningImg.setCssClass("warningImg");
        warningDiv.add(warningImg);
        warningDiv.add(new Text(theWarningText));
        warningDiv.setCssClass("treemsg ui-state-default ui-corner-all");

        container.add(warningDiv);
    }

    /**
     * Adds a heading and content pair per operation, with the ids vmmigration, vmshutdown and
     * vmstartup. On Nutanix AHV the migration pair is skipped entirely, which leaves no migration
     * inputs in the form. Shutdown and startup are always added.
     */
    private void addPriorityDurations(Container container, VMPrioritizationOperations operations)
    {
        if (!services.getVirtualConfigurationManager().isNutanixAHV())
        {
            Heading header = Heading.h3();
            header.setId("vmmigration");
            header.setCssClass("durationsheader");
            header.add(new Text(theVMMigrationHeaderText));
            container.add(header);

            Division migrationDiv = new Division();
            migrationDiv.setCssClass("durationscontent");
            container.add(migrationDiv);
            addDurations(migrationDiv, operations.getMigrationDurations(), VMOperations.MIGRATION);
        }

        // This header variable is separate from the one inside the migration block and is reused
        // for the startup heading below.
        Heading header = Heading.h3();
        header.setId("vmshutdown");
        header.setCssClass("durationsheader");
        header.add(new Text(theVMShutdownHeaderText));
        container.add(header);

        Division shutdownDiv = new Division();
        shutdownDiv.setCssClass("durationscontent");
        container.add(shutdownDiv);
        addDurations(shutdownDiv, operations.getShutdownDurations(), VMOperations.SHUTDOWN);

        header = Heading.h3();
        header.setId("vmstartup");
        header.setCssClass("durationsheader");
        header.add(new Text(theVMStartupHeaderText));
        container.add(header);

        Division startupDiv = new Division();
        startupDiv.setCssClass("durationscontent");
        container.add(startupDiv);
        addDurations(startupDiv, operations.getStartupDurations(), VMOperations.STARTUP);
    }

    /**
     * Chooses the six tooltip texts that match the operation, then adds the warning and six
     * duration inputs in a fixed order: high, medium, low, group 1, group 2, unprioritized. Each
     * label, tooltip and duration getter is paired with the VMPriority value passed alongside it.
     */
    private void addDurations(Container container, VMPrioritizationDurations durations, VMOperations operation)
    {
        String highTooltip = "";
        String mediumTooltip = "";
        String lowTooltip = "";
        String group1Tooltip = "";
        String group2Tooltip = "";
        String unPrioritizedTooltip = "";
        switch (operation)
        {
        case MIGRATION:
            highTooltip = theVMMigrationDurationHighTooltipText;
            mediumTooltip = theVMMigrationDurationMediumTooltipText;
            lowTooltip = theVMMigrationDurationLowTooltipText;
            group1Tooltip = theVMMigrationDurationGroup1TooltipText;
            group2Tooltip = theVMMigrationDurationGroup2TooltipText;
            unPrioritizedTooltip = theVMMigrationDurationUnPrioritizedTooltipText;
            break;
        case SHUTDOWN:
            highTooltip = theVMShutdownDurationHighTooltipText;
            mediumTooltip = theVMShutdownDurationMediumTooltipText;
            lowTooltip = theVMShutdownDurationLowTooltipText;
            group1Tooltip = theVMShutdownDurationGroup1TooltipText;
            group2Tooltip = theVMShutdownDurationGroup2TooltipText;
            unPrioritizedTooltip = theVMShutdownDurationUnPrioritizedTooltipText;
            break;
        case STARTUP:
            highTooltip = theVMStartupDurationHighTooltipText;
            mediumTooltip = theVMStartupDurationMediumTooltipText;
            lowTooltip = theVMStartupDurationLowTooltipText;
            group1Tooltip = theVMStartupDurationGroup1TooltipText;
            group2Tooltip = theVMStartupDurationGroup2TooltipText;
            unPrioritizedTooltip = theVMStartupDurationUnPrioritizedTooltipText;
            break;
        default:
            // TBD: throw an exception here? This indicates a logic error; should we assert instead?
            break;
        }

        // The warning goes in before the inputs, so it sits at the top of the section.
        addDurationOverridingWarning(container);
        container.add(addDuration(operation, VMPriority.HIGH, durations.getHighDuration(), theDurationHighText, highTooltip));
        container.add(addDuration(operation, VMPriority.MEDIUM, durations.getMediumDuration(), theDurationMediumText,
                mediumTooltip));
        container.add(addDuration(operation, VMPriority.LOW, durations.getLowDuration(), theDurationLowText, lowTooltip));
        container.add(addDuration(operation, VMPriority.GROUP_1, durations.getGroup1Duration(), theDurationGroup1Text,
                group1Tooltip));
        container.add(addDuration(operation, VMPriority.GROUP_2, durations.getGroup2Duration(), theDurationGroup2Text,
                group2Tooltip));
        // VMPriority.NONE is paired with the unprioritized duration and label, so the sixth
        // input's id ends with NONE's string form.
        container.add(addDuration(operation, VMPriority.NONE, durations.getUnPrioritizedDuration(),
                theDurationUnPrioritizedText, unPrioritizedTooltip));
    }

    /**
     * Builds one labelled seconds input. Its id is the operation's string form followed by the
     * priority's, and the wrapping division's id adds "Div". For example, if the values print as
     * SHUTDOWN and HIGH, the input id is SHUTDOWNHIGH and the division id is SHUTDOWNHIGHDiv.
     */
    private Division addDuration(VMOperations operation, VMPriority priority, int duration, String labelText,
            String tooltip)
    {
        String inputId = operation.toString() + priority.toString();
        String cssClass = "vmduration";
        // Only shutdown inputs get extra classes: the priority name and "vmshutdown". For example,
        // the shutdown high input gets "vmduration HIGH vmshutdown", while migration and startup
        // inputs carry only "vmduration".
        if (operation == VMOperations.SHUTDOWN)
        {
            cssClass = cssClass + " " + priority.toString() + " " + "vmshutdown";
        }

        // The int duration is rendered in decimal as the initial value, so 120 appears as "120".
        // The localized seconds label and the operation-specific tooltip are passed along with it.
        return FormHelper.createLabelTextInputValueDiv(inputId + "Div", labelText, String.valueOf(duration), null, inputId,
                cssClass, 6, null, theSecondsUnitLabelText, tooltip);
    }

    /**
     * Builds the Apply (submit) and Reset buttons; testId is appended to both ids but only to the
     * reset button's name.
     */
    private HTML createButtonDiv(String testId)
    {
        Division buttonDiv = new Division();
        buttonDiv.setId("buttondiv");

        Input apply = new Input();
        // The name has no suffix, so a submit sends a parameter named "apply" whose value is the
        // localized button text.
        apply.setName("apply");
        apply.setValue(theApplyButtonText);
        apply.setId("apply" + testId);
        apply.setType("submit");
        apply.setClassName("newbutton");
        buttonDiv.add(apply);

        Input reset = new Input();
        reset.setName("reset" + testId);
        reset.setValue(theResetButtonText);
        reset.setId("reset" + testId);
        // A reset-type input makes the browser restore each form control to the value it was
        // rendered with.
        reset.setType("reset");
        reset.setClassName("newbutton");
        buttonDiv.add(reset);

        return buttonDiv;
    }

    /**
     * Puts localized validation and loading messages into spans with fixed res* ids, inside a
     * division with id jsres. Renaming an id changes what any page script looking it up by that id
     * will find.
     */
    private Division getResourceStrings()
    {
        Division resourceDiv = new Division();
        resourceDiv.setId("jsres");

        Span valStr = new Span(theRequiredFieldValidationText);
        valStr.setId("resRequiredFieldValidation");
        resourceDiv.add(valStr);

        valStr = new Span(theRangeValidationText);
        valStr.setId("resRangeValidation");
        resourceDiv.add(valStr);

        valStr = new Span(theDigitsValidationText);
        valStr.setId("resDigitsValidation");
        resourceDiv.add(valStr);

        valStr = new Span(theMultipleSelectionText);
        valStr.setId("resMultipleSelection");
        resourceDiv.add(valStr);

        valStr = new Span(theInventoryLoadingText);
        valStr.setId("resInventoryLoading");
        resourceDiv.add(valStr);

        valStr = new Span(thePriorityLoadingText);
        valStr.setId("resPriorityLoading");
        resourceDiv.add(valStr);

        return resourceDiv;
    }

    /**
     * Loads the web server bundle for the request locale and stores every localized string used by
     * the builders. It runs again on each toHTML, so one instance renders each call in that call's
     * locale.
     */
    private void setupLanguage(Locale locale)
    {
        // Get web server resources
        ResourceBundleWrapper wsRes = Utils.getWebServerResourceBundle(locale);

        theVMPrioritizationHeaderText = Utils.getResourceString(wsRes, kVMPrioritizationHeader);
        theVMPrioritizationSubHeaderText = Utils.getResourceString(wsRes, kVMPrioritizationSubHeader);
        theVMPrioritizationErrorText = Utils.getResourceString(wsRes, kVMPrioritizationError);
        theVMPrioritizationWarningText = Utils.getResourceString(wsRes, kVMPrioritizationWarning);
        theVMPrioritizationEnabledLabelText = Utils.getResourceString(wsRes, kVMPrioritizationEnabledLabel);
        // On Nutanix AHV the connection failure text is the cluster message; on other platforms it
        // is the vCenter message, and addPriorityTree shows it only on ESXi.
        theVCenterServerConnectionFailureText = (services.getVirtualConfigurationManager().isNutanixAHV()) ?
                Utils.getResourceString(wsRes, kClusterConnectionFailure)
                : Utils.getResourceString(wsRes, kVCenterConnectionFailure);
        thePriorityListErrorText = Utils.getResourceString(wsRes, kVirtualAppPriorityErrorText);
        theNoVMsFoundText = Utils.getResourceString(wsRes, kNoVMsFound);
        thePrioritizedVMsTooltipText = Utils.getResourceString(wsRes, kPrioritizedVMsTooltip);
        theDeleteButtonText = Utils.getResourceString(wsRes, kRemoveButton);
        theMultipleSelectionText = Utils.getResourceString(wsRes, kMultipleSelection);
        theInventoryLoadingText = Utils.getResourceString(wsRes, kInventoryLoading);
        thePriorityLoadingText = Utils.getResourceString(wsRes, kPriorityLoading);
        thePrioritizedVMsHeaderText = Utils.getResourceString(wsRes, kPrioritizedVMsHeader);
        theVMMigrationHeaderText = Utils.getResourceString(wsRes, kVMMigrationHeader);
        theVMShutdownHeaderText = Utils.getResourceString(wsRes, kVMShutdownHeader);
        theVMStartupHeaderText = Utils.getResourceString(wsRes, kVMStartupHeader);
        theDurationHighText = Utils.getResourceString(wsRes, kDurationHigh);
        theDurationMediumText = Utils.getResourceString(wsRes, kDurationMedium);
        theDurationLowText = Utils.getResourceString(wsRes, kDurationLow);
        theDurationGroup1Text = Utils.getResourceString(wsRes, kDurationGroup1);
        theDurationGroup2Text = Utils.getResourceString(wsRes, kDurationGroup2);
        theDurationUnPrioritizedText = Utils.getResourceString(wsRes, kDurationUnPrioritized);
        theVMMigrationDurationHighTooltipText = Utils.getResourceString(wsRes, kVMMigrationDurationHighTooltip);
        theVMMigrationDurationMediumTooltipText = Utils.getResourceString(wsRes, kVMMigrationDurationMediumTooltip);
        theVMMigrationDurationLowTooltipText = Utils.getResourceString(wsRes, kVMMigrationDurationLowTooltip);
        theVMMigrationDurationGroup1TooltipText = Utils.getResourceString(wsRes, kVMMigrationDurationGroup1Tooltip);
        theVMMigrationDurationGroup2TooltipText = Utils.getResourceString(wsRes, kVMMigrationDurationGroup2Tooltip);
        theVMMigrationDurationUnPrioritizedTooltipText = Utils.getResourceString(wsRes,
                kVMMigrationDurationUnPrioritizedTooltip);
        theVMShutdownDurationHighTooltipText = Utils.getResourceString(wsRes, kVMShutdownDurationHighTooltip);
        theVMShutdownDurationMediumTooltipText = Utils.getResourceString(wsRes, kVMShutdownDurationMediumTooltip);
        theVMShutdownDurationLowTooltipText = Utils.getResourceString(wsRes, kVMShutdownDurationLowTooltip);
        theVMShutdownDurationGroup1TooltipText = Utils.getResourceString(wsRes, kVMShutdownDurationGroup1Tooltip);
        theVMShutdownDurationGroup2TooltipText = Utils.getResourceString(wsRes, kVMShutdownDurationGroup2Tooltip);
        theVMShutdownDurationUnPrioritizedTooltipText = Utils.getResourceString(wsRes,
                kVMShutdownDurationUnPrioritizedTooltip);
        theVMStartupDurationHighTooltipText = Utils.getResourceString(wsRes, kVMStartupDurationHighTooltip);
        theVMStartupDurationMediumTooltipText = Utils.getResourceString(wsRes, kVMStartupDurationMediumTooltip);
        theVMStartupDurationLowTooltipText = Utils.getResourceString(wsRes, kVMStartupDurationLowTooltip);
        theVMStartupDurationGroup1TooltipText = Utils.getResourceString(wsRes, kVMStartupDurationGroup1Tooltip);
        theVMStartupDurationGroup2TooltipText = Utils.getResourceString(wsRes, kVMStartupDurationGroup2Tooltip);
        theVMStartupDurationUnPrioritizedTooltipText = Utils.getResourceString(wsRes, kVMStartupDurationUnPrioritizedTooltip);
        theSecondsUnitLabelText = Utils.getResourceString(wsRes, kSecondsUnitLabel);
        theRequiredFieldValidationText = Utils.getResourceString(wsRes, kRequiredField);
        theRangeValidationText = Utils.getResourceString(wsRes, kRangeValidation);
        theDigitsValidationText = Utils.getResourceString(wsRes, kDigitsValidation);
        theApplyButtonText = Utils.getResourceString(wsRes, kApplyButton);
        theResetButtonText = Utils.getResourceString(wsRes, kResetButton);
        theWaitTitle = Utils.getResourceString(wsRes, kWaitTitle);
        theWaitText = Utils.getResourceString(wsRes, kWaitText);
        theWarningText = Utils.getResourceString(wsRes, kWarningText);
        // The Hyper-V module text is loaded for every locale and platform but shown only when the
        // platform reports Hyper-V.
        theHyperVModuleUnavailableText = Utils.getResourceString(wsRes, HYPER_V_MODULE_NOT_INSTALLED);
    }
}
