package selrivik.servlets.custintgrfwk;

import selrivik.SessionMgr.ISSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The login request processor that the factory hands out: the user and password are the
 * request's USER and PASSWORD parameters; the login is authenticated when the servlet
 * container authenticated the request.
 */
public class DefaultLoginRequestProcessor implements LoginRequestProcessorIfc {
	LoginInfo loginInfo;

	public void process(HttpServletRequest req) {
		// Each call replaces the previous LoginInfo, so a reused processor carries nothing over;
		// missing parameters stay null.
		loginInfo = new LoginInfo(req.getParameter("USER"), req.getParameter("PASSWORD"), req.getRemoteUser() != null, req.isRequestedSessionIdFromCookie());
	}

	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	/** Nothing more to do once the session is made. */
	public void postSessionCreation(HttpServletResponse res, ISSession session) {
	}
}
