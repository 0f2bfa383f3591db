package selrivik.servlets.custintgrfwk;

import selrivik.SessionMgr.ISSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds who logs in with a request that starts a session (see RequestProcessorFactory).
 */
public interface LoginRequestProcessorIfc {
	/**
	 * Called before getLoginInfo, which gives what this call found.
	 */
	void process(HttpServletRequest req);

	LoginInfo getLoginInfo();

	/**
	 * Called once the session exists.
	 */
	void postSessionCreation(HttpServletResponse res, ISSession session);
}
