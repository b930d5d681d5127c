/*
 * Serves the VM prioritization trees over AJAX POST. After the form token check it loads the
 * locale's node labels and tooltips into fields and refreshes the cache of the shared
 * VMPriorityTreeHelper. It then branches on the posted list value. "priority" renders the priority
 * tree from the context's VMPrioritizationOperations, loading it from config on first use. Any
 * other value renders the VM inventory tree or a short status code. The label fields are rewritten
 * on each request and read later in the same call.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.model.VMPrioritizationOperations;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.VMPriorityTreeHelper;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AJAXPrioritizedVM extends AJAXServlet
{
	private static final long		serialVersionUID = 7238086118855865483L;

	private static final Logger		logger = LogManager.getLogger(AJAXPrioritizedVM.class);
	
	private static final String		QUERY_INVENTORY = "inventory";
	private static final String		QUERY_PRIORITY = "priority";
	private static final String		QUERY_LIST = "list";
		
	/**
	 * Filled by setupLanguage on every request from the web server resource bundle, then handed to
	 * the priority tree as two arrays.
	 */
	private String					theNodeLabelHighText;
	private String					theNodeLabelMediumText;
	private String					theNodeLabelLowText;
	private String					theNodeLabelGroup1Text;
	private String					theNodeLabelGroup2Text;
	private String					theNodeTooltipHighText;
	private String					theNodeTooltipMediumText;
	private String					theNodeTooltipLowText;
	private String					theNodeTooltipGroup1Text;
	private String					theNodeTooltipGroup2Text;

	/**
	 * Setup language specific strings
	 *
	 * @param theLocale
	 */
	private void setupLanguage(Locale theLocale)
	{
		// Every string is looked up again per request, so the locale of the current request
		// decides the text.
		final ResourceBundleWrapper theWebServerResourceBundle = Utils.getWebServerResourceBundle(theLocale);
		theNodeLabelHighText = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeLabelHigh");
		theNodeLabelMediumText = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeLabelMedium");
		theNodeLabelLowText = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeLabelLow");
		theNodeLabelGroup1Text = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeLabelGroup1");
		theNodeLabelGroup2Text = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeLabelGroup2");
		theNodeTooltipHighText = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeTooltipHigh");
		theNodeTooltipMediumText = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeTooltipMedium");
		theNodeTooltipLowText = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeTooltipLow");
		theNodeTooltipGroup1Text = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeTooltipGroup1");
		theNodeTooltipGroup2Text = Utils.getResourceString(theWebServerResourceBundle, "VMPrioritization.PriorityTreeNodeTooltipGroup2");
	}

	/**
	 * Constructor.
	 */
	public AJAXPrioritizedVM(ServiceManager services)
	{
		super(services);
	}

	/**
	 *
	 * @see
	 * com.meldevo.m11.components.webserver.servlets.AJAXServlet#doPost(com.meldevo.
	 * m11.components.webserver.html.PageContext)
	 */
	@Override
	protected void doPost(PageContext theContext) throws ServletException, IOException
	{
		if (verifyFormToken(theContext, false))
		{
			setupLanguage(theContext.getLocale());
			VMPriorityTreeHelper vmPriorityTreeHelper = services.getVMPriorityTreeHelper();
			vmPriorityTreeHelper.refreshCache(theContext.getLocale());
	
			// A missing list value does not match "priority" and falls through to the inventory
			// branch. The match ignores case, so "PRIORITY" also selects the priority tree.
			final String query = theContext.getPostQueryValue(QUERY_LIST);
				
			if (QUERY_PRIORITY.equalsIgnoreCase(query))
			{
				// Kept in the page context under VMPrioritizationData, so later requests reuse the
				// same object instead of reading config again.
				VMPrioritizationOperations vmPrioritization = (VMPrioritizationOperations)theContext.getValue("VMPrioritizationData");
				if (vmPrioritization == null)
				{
					// Built from the inventory list refreshed above, so refreshCache has to run
					// before this line.
					vmPrioritization = services.getVMPrioritizationUtils().readVMPrioritizationFromConfig(vmPriorityTreeHelper.getInventoryList());
					theContext.setValue("VMPrioritizationData", vmPrioritization);
				}
				
		        // Both arrays follow the order High, Medium, Low, Group1, Group2, so a label and
		        // its tooltip share an index.
		        String[] labelTexts = {theNodeLabelHighText, theNodeLabelMediumText, theNodeLabelLowText, 
		        						theNodeLabelGroup1Text, theNodeLabelGroup2Text};
		        String[] tooltipTexts = {theNodeTooltipHighText, theNodeTooltipMediumText, theNodeTooltipLowText,
		        						theNodeTooltipGroup1Text, theNodeTooltipGroup2Text};
				
				theContext.writeHTML(vmPriorityTreeHelper.getPriorityTreeHTML(vmPrioritization.getSequencedVMs(), labelTexts, tooltipTexts));
			}
			else // treehelper is refreshed before here, list should be built already
			{
				// Writes "99" when there is no inventory list and "98" when the list exists but
				// holds no VMs. Otherwise it writes the inventory tree HTML.
				if (!vmPriorityTreeHelper.hasInventoryList())
				{
					theContext.writeHTML(new Text("99"));
				}
				else if (vmPriorityTreeHelper.getInventoryVMListSize() == 0)
				{
					theContext.writeHTML(new Text("98"));
				}
				else	
				{
					theContext.writeHTML(vmPriorityTreeHelper.getInventoryTreeHTML());
				}
			}
		}
		else
		{
			theContext.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

}
