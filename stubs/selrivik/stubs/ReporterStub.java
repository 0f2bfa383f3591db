package selrivik.stubs;

import selrivik.SessionMgr.ISSession;
import selrivik.SessionMgr.ISSessionApplInt;
import selrivik.SessionMgr.ISSessionMgr;
import selrivik.SessionMgr.ISSessionMgrRequestProcessor;
import selrivik.SessionMgr.ISSessionMsg;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * STAND-IN for the information server's Reporter application, which is not part of this code.
 * It answers each request with "user: request". A request that is a query string chooses the
 * reply's form: redirect=URL gives "Location: URL"; ct=TYPE a content-type part; file=NAME a
 * file-name part (after a content-type part, text/plain by default); logout ends the session.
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
		String req = ISSessionMsg.getMsgStr(m);
		Hashtable q = new Hashtable();
		for (StringTokenizer st = new StringTokenizer(req == null ? "" : req, "&"); st.hasMoreTokens();) {
			String t = st.nextToken();
			int i = t.indexOf('=');
			q.put(i < 0 ? t : t.substring(0, i), i < 0 ? "" : URLDecoder.decode(t.substring(i + 1)));
		}
		ISSession s = mgr.getSession(sessionKey);
		Vector parts = new Vector(), flags = new Vector();
		if (q.get("redirect") != null) {
			add(parts, flags, "Location: " + q.get("redirect"), 0);
		}
		else {
			if (q.get("ct") != null || q.get("file") != null)
				add(parts, flags, q.get("ct") != null ? q.get("ct") : "text/plain", 2);
			if (q.get("file") != null)
				add(parts, flags, q.get("file"), 4);
			add(parts, flags, (s == null ? null : s.getUser()) + ": " + req, q.get("logout") != null ? 1 : 0);
		}
		for (int i = 0; i < parts.size(); i++) {
			int type = parts.size() == 1 ? 1 : (i < parts.size() - 1 ? 0x11 : 0x21);
			ISSessionMgrRequestProcessor.reply(mgr, m, (byte)type, ((Byte)flags.elementAt(i)).byteValue(), (String)parts.elementAt(i));
		}
		if (q.get("logout") != null)
			mgr.removeSession(sessionKey);
	}

	private static void add(Vector parts, Vector flags, Object part, int flag) {
		parts.addElement(part);
		flags.addElement(Byte.valueOf((byte)flag));
	}
}
