package selrivik.stubs;

import selrivik.SessionMgr.ISSession;
import selrivik.SessionMgr.ISSessionApplInt;
import selrivik.SessionMgr.ISSessionMgr;
import selrivik.SessionMgr.ISSessionMgrRequestProcessor;
import selrivik.SessionMgr.ISSessionMsg;

/**
 * STAND-IN for the information server's Reporter application, which is not part of this code:
 * it answers each request with an echo of it and the session's user.
 */
public class ReporterStub implements ISSessionApplInt {
	ISSessionMgr mgr;
	String sessionKey;

	public boolean init(ISSessionMgr sessMgr, String sessionKey, String infohome, String param) {
		mgr = sessMgr;
		this.sessionKey = sessionKey;
		return true;
	}

	public void processMsg(ISSessionMsg m) {
		if (m.msgType != 0)
			return;
		ISSession s = mgr.getSession(sessionKey);
		ISSessionMgrRequestProcessor.reply(mgr, m, (byte)1, (byte)0, (s == null ? null : s.getUser()) + ": " + ISSessionMsg.getMsgStr(m));
	}
}
