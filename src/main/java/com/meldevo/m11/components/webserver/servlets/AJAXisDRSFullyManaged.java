/*
 * Reports whether DRS is fully automatic for the VM setup named in the request. It writes a hidden
 * division with id isDRSFullyAuto whose text is the string form of the result, such as "true", for
 * client script to read.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

public class AJAXisDRSFullyManaged extends AJAXServlet{

	private static final long serialVersionUID = -774369850014769214L;
	
	public AJAXisDRSFullyManaged(final ServiceManager services)
	{
		super(services);
	}
	
	@Override
	protected void doPost(PageContext context) throws ServletException, IOException {		
		Integer vmSetupId = IndividualVMSettings.getSetupId(context);	
		
		Division vmDiv = new Division();
		vmDiv.setId("isDRSFullyAuto");
		vmDiv.add(new Text(services.getHostSystemUtils().isDRSFullyAuto(vmSetupId).toString()));
		vmDiv.setCssClass("hidden");
		context.writeHTML(vmDiv);
	}

}
