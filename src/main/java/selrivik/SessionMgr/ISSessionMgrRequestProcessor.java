package selrivik.SessionMgr;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The application object of the session manager's own applications (SessionManager,
 * SessionAgent, Login): serves NEWSESSION, BINDSESSION, KEEPALIVE, REMOVESESSION and SHUTDOWN.
 * Every other request gets an empty reply.
 */
public class ISSessionMgrRequestProcessor implements ISSessionApplInt {
	ISSessionMgr mgr;

	public boolean init(ISSessionMgr sessMgr, String sessionKey, String infohome, String param) {
		mgr = sessMgr;
		return true;
	}

	/**
	 * The request that registers session s with the session manager. reqType 0, the only kind,
	 * is NEWSESSION. Values are URL-encoded.
	 */
	public static String genOptimizedRequest(int reqType, ISSession s) {
		// Values are URL-encoded so no space can split a word in parse. A null is sent as the text
		// "null" and comes back as "null".
		return "NEWSESSION APPL=" + enc(s.applName) + " AUTH=" + s.isAuthenticated + " COOKIE=" + s.useCookie
			+ " USER=" + enc(s.user) + " PASSWORD=" + enc(s.password) + " CLIENTHOST=" + enc(s.clientHost)
			+ " CLIENTIP=" + enc(s.clientHostAddr == null ? null : s.clientHostAddr.getHostAddress())
			+ " CLIENTPORT=" + s.clientPort + " SECURE=" + s.secure + " SERVLET=" + enc(s.servletName)
			+ " HTTPAUTH=" + enc(s.httpAuthHeader);
	}

	static String enc(String v) {
		try {
			return URLEncoder.encode(String.valueOf(v), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String dec(Hashtable f, String key) {
		try {
			// A missing key throws here, so newSession fails. The worker catches the exception,
			// and no reply is sent.
			return URLDecoder.decode((String)f.get(key), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The KEY=value words of a request. */
	static Hashtable parse(String req) {
		Hashtable f = new Hashtable();
		for (StringTokenizer st = new StringTokenizer(req, " "); st.hasMoreTokens();) {
			String t = st.nextToken();
			int i = t.indexOf('=');
			// Words without '=' or starting with '=' are skipped. Only the first '=' splits, so
			// values may contain '='. A repeated key keeps its last value.
			if (i > 0)
				f.put(t.substring(0, i), t.substring(i + 1));
		}
		return f;
	}

	/** Replies to request req with body: to where it came from, with its id and session. */
	public static void reply(ISSessionMgr mgr, ISSessionMsg req, byte type, byte flag, String body) {
		ISSessionMsg r = new ISSessionMsg(req.reqSessionID, mgr.host, mgr.port, req.fromHost, req.fromPort, body.getBytes(), type);
		// The request's msgID is copied so the waiting sender can match this reply.
		r.msgID = req.msgID;
		r.msgFlag = flag;
		mgr.routeMsg(r);
	}

	public void processMsg(ISSessionMsg m) {
		String req = ISSessionMsg.getMsgStr(m);
		String reply = "";
		// An empty body matches no command and gets an empty reply.
		if (req == null) {
			req = "";
		}
		if (req.startsWith("NEWSESSION")) {
			reply = newSession(m, parse(req));
		}
		else if (req.startsWith("BINDSESSION")) {
			reply = bindSession(mgr.getSession(String.valueOf(m.reqSessionID)), parse(req));
		}
		else if (req.startsWith("KEEPALIVE")) {
			reply = "ALIVE AVLSESSCNT=" + mgr.getAvlSessCnt();
		}
		else if (req.startsWith("REMOVESESSION") || req.startsWith("SHUTDOWN")) {
			// The session key is whatever follows the last '='; "REMOVESESSION ISSESSIONID=42"
			// gives "42". Without '=', the whole request is taken as the key.
			mgr.removeSession(req.substring(req.lastIndexOf('=') + 1).trim());
		}
		// Only requests (type 0) are answered; a REMOVESESSION request gets an empty reply.
		if (m.msgType == 0) {
			reply(mgr, m, (byte)1, (byte)0, reply);
		}
	}

	String newSession(ISSessionMsg m, Hashtable f) {
		String appl = dec(f, "APPL");
		ISSession s = mgr.newSession(appl, Boolean.parseBoolean(dec(f, "AUTH")), Boolean.parseBoolean(dec(f, "COOKIE")),
			dec(f, "USER"), dec(f, "PASSWORD"), dec(f, "CLIENTHOST"), Integer.parseInt(dec(f, "CLIENTPORT")),
			m.fromHost, m.fromPort, true, Boolean.parseBoolean(dec(f, "SECURE")), dec(f, "SERVLET"), dec(f, "HTTPAUTH"));
		// A refused session or binding gives an empty reply, and the session is not added.
		if (s == null || !mgr.bindSession(s, appl)) {
			return "";
		}
		s.clientHostIP = dec(f, "CLIENTIP");
		mgr.addSession(s);
		return "ISSESSIONID=" + s.sessionID;
	}

	/** Binds the session to another application; refused, as newSession, at the session limit. */
	String bindSession(ISSession s, Hashtable f) {
		// APPL, USER and PASSWORD are taken as sent, without URL-decoding, unlike in newSession.
		String appl = (String)f.get("APPL");
		// SessionAgent binds even at the limit. The name's case is ignored, and a missing APPL is
		// not SessionAgent.
		if (mgr.getAvlSessCnt() <= 0 && !"SessionAgent".equalsIgnoreCase(appl)) {
			ISLog.log(0, "**** Mgr: session limit reached.");
			return "";
		}
		s.user = (String)f.get("USER");
		s.password = (String)f.get("PASSWORD");
		return mgr.bindSession(s, appl) ? "ISSESSIONID=" + s.sessionID : "";
	}
}
