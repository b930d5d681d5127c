/*
 * Serves the main page. Once the inherited M11Servlet doGet has passed the wizard, login and
 * licence checks, this doGet writes an OmahaMainPage built from the servlet's ServiceManager. POST
 * and DELETE keep the base class's not-implemented reply.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaMainPage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

public class Main extends M11Servlet {
  private static final long serialVersionUID = 5182010140088208531L;

  /**
   * Constructor for Main class.
   */
  public Main(ServiceManager sm) {
    super(sm);
  }

  @Override
  protected void doGet(PageContext ctx) throws ServletException, IOException {
    ctx.writeHTML(new OmahaMainPage(services));
  }
}
