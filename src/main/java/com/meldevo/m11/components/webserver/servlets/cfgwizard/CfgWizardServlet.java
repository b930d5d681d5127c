/*
 * Runs a multi-page configuration wizard as a state machine whose current state and back-history
 * live in the HTTP session. A GET renders the current state. For a node state, the GET instead
 * computes the next page and forwards back to /cfgwizard, so consecutive node states are passed
 * through in one request. A POST has the current state copy the posted, NFKC-normalised parameters
 * into the session, then finishes, cancels, steps back through the history, or applies the values
 * and moves forward. It ends with a redirect to /cfgwizard or /index.html. The state objects come
 * once from the factory and are shared by every session, which only holds references to them.
 */
package com.meldevo.m11.components.webserver.servlets.cfgwizard;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.webserver.cfgwizard.states.CertificateManagement;
import com.meldevo.m11.components.webserver.cfgwizard.states.CfgWizardFactory;
import com.meldevo.m11.components.webserver.cfgwizard.states.CfgWizardState;
import com.meldevo.m11.components.webserver.cfgwizard.states.CfgWizardStateAPC;
import com.meldevo.m11.components.webserver.cfgwizard.states.CfgWizardStateNode;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.servlets.M11Servlet;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet driving the configuration wizard.
 *
 * This is not really a MVC servlet, it does override the do get and post calls though rather than just the get and set.
 */

public class CfgWizardServlet extends M11Servlet {

    public static final long serialVersionUID = 4046698120117828404L;

    private static final Logger logger = LogManager.getLogger(CfgWizardServlet.class);
    /**
     * Session attribute keys for the current CfgWizardState and its history deque;
     * removeCurrentState always clears the two together.
     */
    public static final String CURRENT_STATE = "currentState";
    public static final String WIZ_HISTORY = "wizHistory";
    public static final String ATTR_NEXT = "next";
    public static final String ATTR_PREVIOUS = "previous";
    public static final String ATTR_APPLY = "apply";
    public static final String ATTR_CANCEL = "cancel";
    public static final String EXIT_WIZARD = "exitWizard";
    public static final String ATTR_HAS_SOG = "hasSOG";
    public static final String ATTR_FIX_PAGE = "fixPage";
    /**
     * Session keys whose presence tells doCancel to also drop the related mappedHosts or
     * targetHosts attributes.
     */
    public static final String HOST_NMC_MAPPING_SESSION = "HostNMCMappingPage";
    public static final String TARGET_HOST_SELECTION_SESSION = "TargetHostSelectionPage";
    public static final String PARAM_UPS_GROUP = "upsgroup";
    public static final String PARAM_UPS_IP = "upsip";
    public static final String CEIP_ENABLED = "CEIPEnabled";
    public static final String PARAM_IS_MANAGED_HOST = "isManagedHost";

    /**
     * Value a browser submits for a checked HTML checkbox that has no value attribute.
     */
    public static final String CHECKED = "on";

    /**
     * Maps a page path to its state, e.g. "/Welcome"; filled once by the constructor and only read
     * afterwards, so moveBacktoState can compare states by identity.
     */
    private final Map<String, CfgWizardState> states;


    public CfgWizardServlet(@NonNull ServiceManager sm, CfgWizardFactory factory) {
        super(sm);
        logger.debug("CfgWizardServlet() - start");
        // Built once per servlet instance, so every session's current state and history refer to
        // these same objects.
        states = factory.makeWizard();
    }

    protected final CfgWizardState getCurrentState(final HttpSession session) {
        CfgWizardState current = (CfgWizardState) session.getAttribute(CURRENT_STATE);
        // A new or just-cancelled session has no state yet, so it starts at "/Welcome", which is
        // stored so that later calls return the same state.
        if (current == null) {
            logger.debug("getCurrentState() - setting the start page to Welcome");
            current = states.get("/Welcome");
            setCurrentState(session, current);
        }

        return current;
    }

    protected void setCurrentState(final HttpSession session, final CfgWizardState state) {
        session.setAttribute(CURRENT_STATE, state);
    }

    protected void removeCurrentState(final HttpSession session) {
        // Dropping both keys means the next getCurrentState starts again at Welcome with an empty
        // history.
        session.removeAttribute(CURRENT_STATE);
        session.removeAttribute(WIZ_HISTORY);
    }

    /**
     * Returns the session's wizard history, creating it when missing.
     */
    protected Deque<CfgWizardState> getHistory(final HttpSession session) {
        ConcurrentLinkedDeque<CfgWizardState> hist = null;
        final Object obj = session.getAttribute(WIZ_HISTORY);
        // Any other value, including a missing one, is replaced by a new empty deque stored in the
        // session; the concurrent deque lets parallel requests of one session push and pop without
        // a lock.
        if (obj instanceof ConcurrentLinkedDeque) {
            hist = (ConcurrentLinkedDeque<CfgWizardState>) obj;
        }
        if (hist == null) {
            hist = new ConcurrentLinkedDeque<CfgWizardState>();
            session.setAttribute(WIZ_HISTORY, hist);
        }
        return hist;
    }

    /**
     * Called whenever we want to move to a new state in the wizard, the request click next
     */
    protected void moveToNextState(final HttpSession session, final String nextPage) {
        logger.debug("moveToNextState() - start {}", nextPage);
        final CfgWizardState cur = getCurrentState(session);

        // push and pop both work at the head, so the history is last-in first-out; the current
        // state is pushed before nextPage is checked, so an unknown key keeps the page but still
        // adds a history entry.
        getHistory(session).push(cur);

        // now move forward
        if (states.containsKey(nextPage)) {
            setCurrentState(session, states.get(nextPage));
        } else {
            logger.error("moveToNextState() - forward to invalid State {}", nextPage);
        }
    }

    /**
     * Moves back through the history to the given page, or to the last page with a back button when none is given.
     */
    protected void moveBacktoState(final HttpSession session, final String backPage) {
        logger.debug("moveBacktoState() - start");
        CfgWizardState target = null;
        // A null backPage, or one not in the map, leaves target null, which means any earlier page
        // that has a back button.
        if (backPage != null) {
            target = states.get(backPage);
        }

        final Deque<CfgWizardState> history = getHistory(session);

        if (target instanceof CertificateManagement) {
            // certificate management pages are moved to directly instead of being unwound from the history
            logger.debug("moveBackToState() - Moving to state: {}", backPage);
            // Going through moveToNextState pushes the current page onto the history instead of
            // unwinding it.
            moveToNextState(session, backPage);
            return;
        }

        // pop until a page with a back button is found that is the target, or any such page when there is no target
        if (history.peek() != null) {
            CfgWizardState candidate = history.pop();
            // Example with history C, B, A from the top, where only C is not a back page: with no
            // target, C and then B are popped and B becomes current, leaving A; with target A, B
            // is skipped too, being a different instance, and A becomes current.
            while (!candidate.isABackPage() || (target != null && target != candidate)) {
                candidate = history.pop();
            }
            logger.debug("moveBackToState() - Moving back to state: {}", candidate);
            setCurrentState(session, candidate);
        }
    }

    /**
     * Handle the GET [] request.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        logger.debug("doGet() - start");

        // With authentication initialised the base servlet handles the request; otherwise this
        // branch sets up the locale, session and login session itself.
        if (isAuthenticationInitialised()) {
            super.doGet(request, response);
        } else {

            final Locale locale = this.getCurrentLocale(request);
            this.initRequest(request, response, locale);

            // getSession(true) creates a session when there is none, so the session is never null
            // below.
            final HttpSession session = request.getSession(true);

            PrintWriter writer = null;
            try {
                writer = response.getWriter();
            } catch (final IOException ex) {
                logger.error("doGet() - error calling doGet", ex);
                this.reDirectToError(response);
                return;
            }

            // print the doctype
            this.writeDoctype(writer);

            // When the login session is not free for this session id, the browser is sent to
            // /login with the value of getLoggedInUserSession stored under "inUse".
            if (!this.isLoginSessionFree(session.getId())) {
                session.setAttribute("inUse", this.getLoggedInUserSession());
                this.reDirectToURL(response, "/login");
                return;
            }

            // The "login" attribute is what isLoggedIn later checks before accepting a POST.
            session.setAttribute("login", Boolean.TRUE);
            this.addLoginSession(session.getId());

            final PageContext pageContext =
                    new PageContext(locale, writer, this.getDataSource(), session, request, response);

            // only one thread renders a wizard page at a time
            synchronized (this) {
                try {
                    // The lock is the servlet instance, so pages for all sessions render one after
                    // another; the forward to /cfgwizard in a node state re-enters on the same
                    // thread, which Java's reentrant monitors allow.
                    this.doGet(pageContext);
                } catch (final Exception e) {
                    // This is something of a catch all
                    logger.error("Error retreiving page {}", request.getRequestURI(), e);

                    this.reDirectToError(response);
                }
            }

            writer.close();
        }
    }

    @Override
    protected void doGet(final PageContext ctx) throws ServletException, IOException {

        logger.debug("doGet() - start");

        this.setFormToken(ctx.getRequest());

        final HttpSession session = ctx.getSession();

        final CfgWizardState current = getCurrentState(session);

        // wizardFlag marks the session as inside the wizard until doCancel removes it.
        ctx.getSession().setAttribute("wizardFlag", Boolean.TRUE);
        // Runs for every state type before it renders or picks the next page.
        current.setSessionValuesForPage(ctx.getSession(), services);

        if (current instanceof CfgWizardStateAPC) {
            final CfgWizardStateAPC wizardStateAPC = (CfgWizardStateAPC) current;
            ctx.writeHTML(wizardStateAPC.doLoadPage(services));
        }

        // A node state writes no HTML: it picks the next page, moves there and forwards to
        // /cfgwizard, which runs doGet again, so a chain of node states is walked in one request
        // until a state that renders is reached.
        if (current instanceof CfgWizardStateNode) {
            final CfgWizardStateNode currentStateNode = (CfgWizardStateNode) current;
            final M11DataSourceAccessor dataSourceAccessor = new M11DataSourceAccessor(this.getDataSource());
            final String next =
                    currentStateNode.doGetNextPage(ctx.getSession(), services, dataSourceAccessor);
            moveToNextState(ctx.getSession(), next);
            try {
                ctx.getRequest().getRequestDispatcher("/cfgwizard").forward(ctx.getRequest(), ctx.getResponse());
            } catch (javax.servlet.ServletException | IOException e) {
                this.reDirectToError(ctx.getResponse());
                return;
            }

        }
    }

    /**
     * Redirects to the given url, or to the error page when that fails.
     *
     * @param response
     *            the HttpServletResponse object.
     * @param url
     */
    private void reDirectToURL(final HttpServletResponse response, final String url) {
        try {
            response.sendRedirect(url);
        } catch (final IOException ex) {
            // Falls back to the error page; if that redirect also fails, reDirectToError only logs
            // it.
            this.reDirectToError(response);
        }
    }

    private void reDirectToError(final HttpServletResponse response) {
        try {
            response.sendRedirect("/error");
        } catch (final IOException ex) {
            logger.error("reDirectToError() - Unable to redirect Error", ex);
        }
    }

    /**
     * Handle the POST [update] request.
     *
     * @throws ServletException
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {

        logger.debug("doPost() - start");
        // loggedIn stays true unchecked only when authentication is not initialised and a session
        // exists; on every path where it is true the session is non-null, which the branches below
        // rely on.
        boolean loggedIn = true;
        // Need to redirect to login page if not logged in
        final HttpSession session = request.getSession(false); // if don't exist
        // do not create
        if (this.isAuthenticationInitialised() || session == null) {
            loggedIn = this.isLoggedIn(session, response);
        }
        if (loggedIn) {
            final HTTPServletParameterMap paramMap =
                    new HTTPServletParameterMap(request.getParameterMap());
            final M11DataSourceAccessor dataSourceAccessor = new M11DataSourceAccessor(this.getDataSource());
            // Cancel together with finish is the last page's finish: the posted values are saved
            // and applied before the wizard state is cleared, and doCancel gets selected true.
            if ((paramMap.containsKey(ATTR_CANCEL)) && (paramMap.containsKey("finish"))) {
                logger.debug("doPost() - Finished");
                final CfgWizardState current = getCurrentState(session);
                current.doUpdateSession(session, paramMap, services);
                current.doApplySessionToApplication(session, services, dataSourceAccessor);
                this.doCancel(session, response, true);
            } else if (paramMap.containsKey(ATTR_CANCEL)) {
                logger.debug("doPost() - cancel Pressed");
                this.doCancel(session, response, false);

            } else // continue
            {
                final CfgWizardState current = getCurrentState(session);

                // Posted values reach the session before either direction, so doGetBackPage and
                // doGetNextPage see them; going back does not apply them to the application.
                current.doUpdateSession(session, paramMap, services);
                if (paramMap.containsKey(ATTR_PREVIOUS)) {
                    final String backPage = current.doGetBackPage(session, services);
                    moveBacktoState(session, backPage);
                } else {
                    current.doApplySessionToApplication(session, services, dataSourceAccessor);
                    final String nextPage =
                            current.doGetNextPage(session, services, dataSourceAccessor);
                    moveToNextState(session, nextPage);
                }
                // The redirect makes the browser GET /cfgwizard, which renders whichever state is
                // now current.
                this.reDirectToURL(response, "/cfgwizard");
            } // end cancel or finish if
        } // if is logged in
        // if we haven't logged in, the user has already been redirected to the login page, so just return.
    } // end doPost method

    /**
     * Check if the user is logged in, if they are then add the login session
     *
     * @param session
     * @return
     */
    private boolean isLoggedIn(final HttpSession session, final HttpServletResponse response) {
        // Stays false unless the session exists, carries the "login" attribute and its login is
        // active.
        boolean result = false;
        if (session == null) {
            this.reDirectToURL(response, "/login");
        } else {
            final Object isLoggedIn = session.getAttribute("login");
            final boolean isActive = this.isLoginActiveBySession(session.getId());
            if ((isLoggedIn != null) && (!(!isActive))) // not active and not logged in then it is
            // a time out
            {
                // Re-adds the session id to the login sessions, as doGet does for a new session.
                this.addLoginSession(session.getId());
                result = true;
            } else {
                logger.debug("doGet() - incorrect login or timeout");
                // The session is invalidated before the redirect, so the login page starts with a
                // new one.
                session.invalidate();
                this.reDirectToURL(response, "/login");
            }
        }
        return result;
    }

    /**
     * Clears the wizard's session values and returns to the index page.
     */
    protected void doCancel(final HttpSession session, final HttpServletResponse response, final boolean selected) {
        if (session.getAttribute(HOST_NMC_MAPPING_SESSION) != null) {
            session.removeAttribute(HOST_NMC_MAPPING_SESSION);
            session.removeAttribute("mappedHosts");

            // Only a plain cancel, not a finish, posts a formatted message to the application
            // error handler; formatting failures are logged at debug level and otherwise ignored.
            if (!selected) {
                try {
                    final VirtualizationFeaturesFormatter notSelectedFormatter =
                            new VirtualizationFeaturesFormatter(Integer.valueOf(14));
                    services.getApplicationErrorHandler().put(notSelectedFormatter.format(null));
                } catch (FormatterException e) {
                    logger.debug("FormatterException ", e);
                } catch (UnsupportedLocaleException e) {
                    logger.debug("UnsupportedLocaleException ", e);
                }
            }
        }


        if (session.getAttribute(TARGET_HOST_SELECTION_SESSION) != null) {
            session.removeAttribute(TARGET_HOST_SELECTION_SESSION);
            session.removeAttribute("targetHosts");
        }

        session.removeAttribute("wizardFlag");
        // Clears the state and history so the next visit starts at Welcome, then removes the
        // button attributes before returning to the index page.
        this.removeCurrentState(session);
        session.removeAttribute(ATTR_NEXT);
        session.removeAttribute(ATTR_PREVIOUS);
        session.removeAttribute(ATTR_APPLY);
        session.removeAttribute(ATTR_CANCEL);
        session.removeAttribute("finish"); // not a state but used on the setup wizard screen,
        this.reDirectToURL(response, "/index.html");
    }

}
