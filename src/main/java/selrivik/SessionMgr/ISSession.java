package selrivik.SessionMgr;

import java.net.InetAddress;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * A session: on the session manager, one that it serves (bound to an application object); on a
 * proxy or client, one that it holds there, with the queues of messages for it.
 */
public class ISSession {
	public static final String NO_HTTP_AUTH_HEADER = "NO_HTTP_AUTH_HEADER";

	ISSessionInt sessionMgr;
	long sessionID;
	String sessionKey;
	String applName;
	int applID;
	Object applObj;
	boolean isAuthenticated;
	boolean useCookie;
	String user;
	String password;
	String clientHost;
	String clientHostIP;
	InetAddress clientHostAddr;
	int clientPort;
	String infoHost;
	InetAddress infoHostAddr;
	int infoPort;
	String proxyHost;
	InetAddress proxyHostAddr;
	int proxyPort;
	boolean proxy;
	boolean secure;
	String servletName;
	String httpAuthHeader;
	boolean cleanupApplet = false;
	/** bit 1: kept out of the inactive-timeout removal (the root session) */
	int active = 0;
	/** timeout passes seen without a request since the last one */
	int keepAlivePending = 0;
	long createdTime;
	long lastActiveTime;
	long nextTimeout;
	long timeout;
	/** 1 once removed */
	byte flag = 0;
	Stack msgQ;
	Stack eventQ;
	/** the later parts of multi-part replies, from dropoff to pickup */
	Vector parts = new Vector();
	HttpSession servletSession;

	/**
	 * sessionID, sessionKey, clientHostIP and the queues are not set here.
	 */
	public ISSession(String appl, boolean isAuthenticated, boolean useCookie, String user, String password, String clientHost, int clientPort, String infoHost, int infoPort, String proxyHost, int proxyPort, boolean secure, String servletName, String httpAuthHeader) {
		applName = appl;
		this.isAuthenticated = isAuthenticated;
		this.useCookie = useCookie;
		this.user = user;
		this.password = password;
		this.clientHost = clientHost;
		this.clientPort = clientPort;
		this.infoHost = infoHost;
		this.infoPort = infoPort;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.secure = secure;
		this.servletName = servletName;
		this.httpAuthHeader = httpAuthHeader;
		createdTime = System.currentTimeMillis();
	}

	/**
	 * A message for session sid from session s's proxy or client: from and to its proxy host
	 * and port (the same String).
	 */
	public static ISSessionMsg genMsg(ISSession s, long sid, String text, byte type) {
		// The body uses the platform's default charset, as getMsgStr does when decoding. Both ends
		// must share it.
		return new ISSessionMsg(sid, s.proxyHost, s.proxyPort, s.proxyHost, s.proxyPort, text.getBytes(), type);
	}

	public static ISSessionMsg genMsg(ISSession s, String text, byte type) {
		return genMsg(s, s.sessionID, text, type);
	}

	/** The event that tells a session's application that the session timed out. */
	public static ISSessionMsg genTimeoutEvent(ISSession s) {
		// Type 2 is an event, so no reply is expected for it.
		return genMsg(s, "TIMEOUT ISSESSIONID=" + s.sessionID, (byte)2);
	}

	/**
	 * This is true when any bit of mask is set in flag, not only when all are.
	 */
	public static boolean bit(byte flag, byte mask) {
		return (flag & mask) != 0;
	}

	public long getSessionID() {
		return sessionID;
	}

	public String getUser() {
		return user;
	}

	public String getClientHostIP() {
		return clientHostIP;
	}

	public void setClientHost(String host) {
		clientHost = host;
	}

	public void setHttpAuthHeader(String header) {
		httpAuthHeader = header;
	}

	public HttpSession getServletSession() {
		return servletSession;
	}

	public void setServletSession(HttpSession sess) {
		servletSession = sess;
	}

	public void setTimeout(long ms) {
		timeout = ms;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setFlag(byte f) {
		flag = f;
	}

	public ISSessionMsg getFromMsgQ() {
		return next(msgQ);
	}

	public ISSessionMsg getFromEventQ() {
		return next(eventQ);
	}

	private static ISSessionMsg next(Stack q) {
		// The queues are null until set; reading them before that gives null, not an error.
		if (q == null)
			return null;
		synchronized (q) {
			// Taking from index 0 makes the Stack a FIFO. The lock keeps two takers from getting
			// the same message.
			return q.isEmpty() ? null : (ISSessionMsg)q.remove(0);
		}
	}

	/** Keeps a later part of a multi-part reply for pickup. */
	public void dropoff(ISSessionMsg part) {
		synchronized (parts) {
			parts.addElement(part);
			// notifyAll is used because several pickups may be waiting for different msgIDs.
			parts.notifyAll();
		}
	}

	/**
	 * Puts the next part of m's reply into m, waiting for it while m's last part said that more
	 * follow. m keeps no body when none follows or none came in time.
	 */
	public ISSessionMsg pickup(ISSessionMsg m) {
		// Without 0x10 the reply was a single part, so nothing is waited for.
		if ((m.msgType & 0x10) == 0)
			return m;
		// The deadline covers the whole wait. Wakeups for other messages' parts do not extend it
		// beyond DEFAULT_WAIT (60000 ms).
		long end = System.currentTimeMillis() + ISSessionMsg.DEFAULT_WAIT;
		synchronized (parts) {
			while (true) {
				for (int i = 0; i < parts.size(); i++) {
					ISSessionMsg p = (ISSessionMsg)parts.elementAt(i);
					// Parts are matched by msgID. Parts of other messages stay in the list for
					// their own pickup.
					if (p.msgID == m.msgID) {
						parts.removeElementAt(i);
						m.setMessageBody(p);
						// The part's type replaces m's. If 0x10 is still set, more parts follow
						// and the caller picks up again.
						m.msgType = p.msgType;
						m.msgFlag = p.msgFlag;
						return m;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return m;
				try {
					parts.wait(left);
				}
				catch (InterruptedException e) {
					return m;
				}
			}
		}
	}

	public String getStatistics() {
		return "Session " + sessionKey + " appl=" + applName + " user=" + user + " created=" + new Date(createdTime) + " last active=" + new Date(lastActiveTime);
	}

	public String toString() {
		return "ISSession " + sessionKey + " appl=" + applName + " user=" + user + " client=" + clientHost + "/" + clientHostIP + ":" + clientPort + " proxy=" + proxyHost + ":" + proxyPort + " nextTimeout=" + new Date(nextTimeout) + " keepAlivePending=" + keepAlivePending;
	}
}
