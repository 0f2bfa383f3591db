/*
 * Builds one session manager proxy when the servlet starts, then relays each HTTP request through
 * it. init reads each setting from the init parameters, falling back to a default, configures the
 * proxy and runs it on its own thread. service finds the session stored in the HTTP session, or
 * makes a new one when there is none or the proxy lists it as timed out. It then sends the query
 * string as a message and has the proxy write the reply.
 */
package selrivik.servlets;

import selrivik.SessionMgr.ISSession;
import selrivik.SessionMgr.ISSessionProxy;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The servlet side of the session manager: relays each request, with its query as the
 * message, to the session of the browser's HTTP session through the session manager proxy.
 */
public class InfoServlet extends HttpServlet {
	ISSessionProxy proxy;

	public void init() throws ServletException {
		String hostIps = param("hostIps", null);
		// A setting that is not a number (port, infoport and, on the next line, tracelevel) makes
		// parseInt throw NumberFormatException, so init fails.
		proxy = ISSessionProxy.createSessionMgrProxy(Integer.parseInt(param("port", "0")), param("host", "localhost"), param("infohost", "localhost"), Integer.parseInt(param("infoport", "7000")), null);
		// hostIps is split on any run of commas, semicolons or spaces, so "a, b;c" gives three
		// entries.
		proxy.setup(Integer.parseInt(param("tracelevel", "0")), Boolean.parseBoolean(param("authIP", "false")), param("hostIP", "127.0.0.1"),
			hostIps == null ? null : hostIps.split("[,; ]+"), Boolean.parseBoolean(param("chkIntraNet", "false")), Boolean.parseBoolean(param("secure", "false")),
			param("allow", null), param("disallow", null), param("intranet", null), param("servletName", "/servlet/InfoServlet"));
		new Thread(proxy).start();
	}

	private String param(String name, String dflt) {
		String v = getInitParameter(name);
		return v == null ? dflt : v;
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		HttpSession hs = req.getSession(true);
		ISSession s = (ISSession)hs.getAttribute("VIADSESSION");
		// createSession is called only when no session is stored or the stored one has timed out.
		// If it returns null, service returns without writing anything itself; the response was
		// already handed to createSession.
		if ((s == null || proxy.getTimeoutSession(String.valueOf(s.getSessionID())) != null) && (s = proxy.createSession(req, res, hs, null)) == null)
			return;
		String query = req.getQueryString();
		// A request with no query sends an empty body instead of a null one.
		proxy.execReq(proxy.getNextSeq(), ISSession.genMsg(s, query == null ? "" : query, (byte)0), res, "text/html", s, false);
	}
}
