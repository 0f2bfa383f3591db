/*
 * Runs a session manager that creates, tracks, expires and removes client sessions and hands
 * incoming messages to a pool of worker threads. init resolves the local host, starts the listener
 * thread, builds the root session with ID 0 and starts the first workers. addMsg appends to the
 * bounded queue rcvQ and wakes an idle worker parked on wkrQ by addWkr, or starts a new one;
 * workers take messages through getMsg. The run loop wakes every sleepTime minutes to call
 * chkSession. The static shutdown flag ends the loop of every manager at its next wake, after
 * which exit stops workers, notifies agent sessions and stops the listener.
 */
package selrivik.SessionMgr;

import selrivik.ClntLib.ClntSessionLogFactory;
import selrivik.ClntLib.Queue;
import selrivik.ServerCore.InfoSrv;
import selrivik.SpaceManager.SMSequence;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ISSessionMgr implements Runnable, ISSessionInt {
	/**
	 * init sets initialized last; exit sets terminated, so a second exit call does nothing.
	 */
	boolean initialized = false;
	boolean terminated = false;
	/**
	 * Shared by all instances: shutDown sets it, and run clears it once the static running count
	 * returns to zero.
	 */
	static boolean shutdown = false;
	static int running = 0; // managers whose run loop is going

	String host;
	InetAddress hostAddr;
	int port = 7000;

	/**
	 * In standalone mode it is incremented before use, so the first non-root session key starts
	 * from 2; the root session never draws from it.
	 */
	long nextKey = 1;
	/**
	 * Counts entries put into sT, the root session included, and is compared with maxSessCnt in
	 * newSession.
	 */
	int actSessCnt = 0;
	int maxSessCnt = 1000;
	int sleepTime = 1;
	int traceLvl = 1;
	int instance = 1;
	String infohome = null;

	ISSessionListener lsnr = null;
	Queue rcvQ = null;
	int lastQLength = 0;

	int maxWkrCnt = 16;
	int iniWkrCnt = 2;
	int actWkrCnt = 0;
	/**
	 * wkrs keeps every started worker in start order, so index i holds worker number i; wkrQ is a
	 * LIFO stack of idle workers, so the one parked most recently is woken first.
	 */
	Vector wkrs = new Vector(maxWkrCnt);
	Stack wkrQ = new Stack();

	/**
	 * Guards puts and removes on sT, actSessCnt and the standalone nextKey counter.
	 */
	Object lock = new Object();
	int msgNo = 0;
	Hashtable msgQ = new Hashtable(16);
	/**
	 * Maps the decimal text of a session ID to its ISSession.
	 */
	Hashtable sT = new Hashtable(512);

	ISSessionAppl sAppl = new ISSessionAppl();

	ISSession smgrSess = null;

	PrintWriter tracelog = null;
	boolean toStdoutOnly = false;

	boolean standAlone = true;

	boolean authUser = false;
	String authUserType = null;
	boolean uniqueLogin = false;
	boolean threeStrikeOut = false;
	Object authenticator = null;

	String svcHost;
	InetAddress svcHostAddr;
	int svcPort = 7000;

	int maxQueueSize = 500;
	long currentTime = 0;
	int compressThreshold = 0;

	static final String version = ISVersion.getV();

	public ISSessionMgr() {

	}

	public ISSessionMgr(int port) {
		this.port = port;
	}

	public ISSessionMgr(int port, int inst) {
		this.port = port;
		instance = inst;

	}

	public void init() {
		synchronized (this) {

			if (initialized)
				return;

			// The queue must exist before the listener thread starts, because the listener
			// enqueues through addMsg.
			rcvQ = new Queue(maxQueueSize);

			hostAddr = InfoSrv.my_ip;
			host = hostAddr.getHostName();
			//	switch to background

			lsnr = new ISSessionListener(this, port);
			lsnr.init();
			new Thread(lsnr).start();

			// With authentication on and no service host set, the service endpoint defaults to
			// this host and listener port; the next block then resolves it again.
			if (authUser && svcHost == null) {
				svcHost = host;
				svcHostAddr = hostAddr;
				svcPort = port;
			}

			if (authUser && svcHost != null) {
				try {
					// The same IPv6 preference as in newSession; an unknown service host falls
					// back to the local host and port.
					if ("false".equals(System.getProperty("java.net.preferIPv4Stack"))) {
						boolean ipv6map = false;
						InetAddress[] inetAddres = InetAddress.getAllByName(svcHost);
						for (int i = 0; i < inetAddres.length; i++) {
							if (inetAddres[i].toString().indexOf(":") != -1) {
								svcHostAddr = inetAddres[i];
								ipv6map = true;
								break;
							}
						}
						if (!ipv6map) {
							svcHostAddr = InetAddress.getByName(svcHost);
						}
					}
					else {
						svcHostAddr = InetAddress.getByName(svcHost);
					}

					// A service port of 0 means the listener port.
					if (svcPort == 0) {
						svcPort = port;
					}
				}
				catch (UnknownHostException e) {
					ISLog.log(0, "ISSessionMgr initialization failed due to UnknownHostException : " + svcHost);
					ISLog.log(0, "ISSessionMgr will use " + host + " as svcHost ");
					svcHost = host;
					svcHostAddr = hostAddr;
					svcPort = port;
				}
			}

			// Session manager SessionAgent
			ISSession s = newSession("SessionManager", "SessionAgent", null, host, port, host, port);
			if (s == null) {
				ISLog.log(3, " SessionAgent null session");
			}

			bindSession(s, "SessionManager");

			// remember client address for Proxy Session
			s.clientHostAddr = hostAddr;
			s.clientHostIP = hostAddr.getHostAddress();
			// A non-zero active value keeps chkSession from treating the root session as idle.
			s.active |= 1;

			smgrSess = s;
			addSession(s);

			// create worker threads
			startWkrs(iniWkrCnt);

			if (instance == 1 && ISLog.isLogEnabled(2)) {
				ISLog.log(2, ISCopyright.getCR());
			}
			ISLog.log(0, "ISSessionMgr " + version + " instance " + instance + " initialized on port " + port + " w/ " + iniWkrCnt + " worker threads");

			initialized = true;
		}
	}

	/**
	 * Notifying this monitor ends the timed wait in run early, so a chkSession pass runs at once.
	 */
	public synchronized void wakeUp() {
		notify();
	}

	/**
	 * run calls init itself on the new thread, so callers need not call init first.
	 */
	public synchronized void startUp() {
		synchronized (lock) {
			if (initialized == false) {
				new Thread(this).start();
			}
		}
	}

	/**
	 * Only raises the flag; each manager sees it after its current wait ends, up to sleepTime
	 * minutes later unless wakeUp is called.
	 */
	public static void shutDown() {
		shutdown = true;
	}

	/**
	 * Holds this monitor for the whole loop; wait releases it, which lets wakeUp notify.
	 */
	public synchronized void run() {

		if (!initialized)
			init();
		synchronized (ISSessionMgr.class) {
			running++;
		}

		// interruptable
		while (!shutdown) {
			// process timeout session
			chkSession();

			if (ISLog.isLogEnabled(1)) {
				ISLog.log(1, "ISSessionMgr " + instance + " wakeup w/ " + actSessCnt + " active sessions ");
				ISLog.log(1, "      " + actWkrCnt + " worker threads, queue size: " + maxQueueSize);
			}

			try {
				// Minutes to milliseconds, for example 1 becomes 60000; a sleepTime of 0 gives
				// wait(0), which waits until notified.
				wait(sleepTime * 60 * 1000); // wait
			}
			catch (InterruptedException e) {
			}
		}

		// terminate
		ISLog.log(0, "ISSessionMgr " + instance + " is terminating");
		exit();
		// The flags are reset after exit so a later run can reinitialize, shutdown once the last
		// running manager has stopped, but terminated stays true, so a second exit does nothing.
		initialized = false;
		synchronized (ISSessionMgr.class) {
			if (--running == 0)
				shutdown = false;
		}

	}

	/**
	 * Order: workers stop first, SHUTDOWN goes to agent sessions, the listener stops, then the
	 * remaining sessions are logged.
	 */
	public void exit() {
		if (terminated)
			return;

		shutdownWkrs();
		notifyShutdown();
		lsnr.shutdown();
		delAllSessions();
		ISLog.log(0, "ISSessionMgr " + instance + " is terminated");
		terminated = true;
	}

	@Override
	protected void finalize() {
		// Safe to repeat because exit returns at once after its first full run.
		exit();
	}

	/**
	 * New session key. 64 bit in total. first 32 bits is sequence.
	 * the rest of 32 bits is a random number.
	 */
	private static final int MAX_SESSIONID_BIT = 63;
	/**
	 * Integer division: 63 / 4 = 15 bits for the sequence part.
	 */
	private static final int MAX_SEQ_IN_SESSIONID_BIT = MAX_SESSIONID_BIT / 4;
	/**
	 * Shifts the 31-bit all-ones value right by 63 - 15 = 48 places, which Java takes modulo 32
	 * as 16 places (48 & 31 = 16), giving 0x7fff. SEQ_MASK therefore keeps 15 low bits of the
	 * sequence.
	 */
	private static final int SEQ_MASK = 0x7fffffff >> (MAX_SESSIONID_BIT - MAX_SEQ_IN_SESSIONID_BIT);
	private static final int MAX_INSTID_IN_SEQ_BIT = SMSequence.getMaxInstBit();
	private static final int MAX_RAND_BIT = 32;
	private static final long RAND_MASK = 0xFFFFFFFFL;
	private static final SecureRandom sessionRandom = new SecureRandom();

	/**
	 * The upper 32 bits carry a key and the lower 32 a random value. In cluster mode the key is
	 * serverId shifted left 15 plus a 15-bit sequence: serverId 3 and sequence 5 give 98304 + 5 =
	 * 98309. In standalone mode nextKey 2 gives 2 << 32 = 8589934592 plus the random part.
	 */
	private synchronized long getNextSessionKey() {
		// The mask turns a negative int into 0..4294967295, so it fills only the low half and
		// never sign-extends into the key bits.
		long rand = sessionRandom.nextInt() & RAND_MASK;
		int keyWithoutRand = 0;

		if (standAlone == false) {
			keyWithoutRand = SMSequence.getNext("ISSESSIONID");
			int serverId = InfoSrv.getServerID();

			int seq = (keyWithoutRand & SEQ_MASK);
			keyWithoutRand = ((serverId << MAX_SEQ_IN_SESSIONID_BIT) + seq);
		}
		else {
			synchronized (lock) {
				keyWithoutRand = (int)++nextKey;
			}
		}

		// The cast to long must come before the shift; an int shift by 32 would be taken modulo 32
		// and shift by 0.
		long sessionId = ((long)keyWithoutRand << MAX_RAND_BIT) + rand;

		InfoSrv.LOG.infoLog(10, 4, 0, "new session id=" + sessionId);
		return sessionId;
	}

	public void setUdpBufSize(int size) {

	}

	public void setRouter(ISSessionRouter router) {

	}

	public void setInfohome(String home) { infohome = home; }

	/**
	 * Before init the size is only stored and used when init builds rcvQ; afterwards the live
	 * queue is changed too.
	 */
	public void setQueueSize(int size) {
		maxQueueSize = size;
		if (rcvQ != null) {
			rcvQ.setMaxQueueSize(size);
		}
	}

	/**
	 * Values of zero or less are ignored and the current count stays.
	 */
	public void setInitialWorkers(int initialWorkers) {
		if (initialWorkers > 0) {
			iniWkrCnt = initialWorkers;
		}
	}

	/**
	 * Values of zero or less are ignored; the cap is checked only when startWkrs runs, so workers
	 * already started stay.
	 */
	public void setMaxWorkers(int maxWorkers) {
		if (maxWorkers > 0) {
			maxWkrCnt = maxWorkers;
		}
	}

	public void setTracelevel(int lvl) {
		traceLvl = lvl;
	}

	public void setSleepTime(int minutes) {
		sleepTime = minutes;
	}

	public void setInstance(int inst) {
		instance = inst;
	}

	public void setStandAlone(boolean flag) {
		standAlone = flag;
	}

	public void setAuthUser(boolean flag) {
		authUser = flag;
	}

	public void setUniqueLogin(boolean flag) {
		uniqueLogin = flag;
	}

	public void setThreeStrikeOut(boolean flag) {
		threeStrikeOut = flag;
	}

	public void setAuthUserType(String type) {
		authUserType = type;
	}

	public void setAuthenticator(Object auth) {
		authenticator = auth;
	}

	public void setSvcHost(String svcHostName) {
		svcHost = svcHostName;
	}

	public void setSvcPort(int port) {
		svcPort = port;
	}

	public void setMaxSessCnt(int cnt) {
		maxSessCnt = cnt;
	}

	public void setCurrentTime() {
		currentTime = System.currentTimeMillis();
	}

	public int getMaxSess() {
		return maxSessCnt;
	}

	public int getAvlSessCnt() {
		return maxSessCnt - actSessCnt;
	}

	/**
	 * A message whose sender endpoint equals its request endpoint is also queued locally; every
	 * message is then passed to the router the listener finds, and failures are logged, not
	 * thrown.
	 */
	public void routeMsg(ISSessionMsg m) {

		if (m.fromPort == m.reqPort && m.fromHost.equals(m.reqHost)) {
			// add to msg queue, session to be notified
			addMsg(m);
		}

		try {
			ISSessionRouter router = null;
			if ((router = lsnr.getRouter(m)) != null) {
				router.route(m);
			}
			else {
				if (ISLog.traceLvl > 1) {
					ISLog.log(0, "**** Manager: No router >" + ISSessionListener.makeRouterKey(m.reqHost, m.reqPort) + " Not found");
					Thread.dumpStack();
					lsnr.dumpRouters();
				}
			}

		}
		catch (Exception e) {
			ISLog.log(0, "**** Manager: routeMsg exception: " + e);
			e.printStackTrace();
		}

	}

	// for local LOCAL session
	public ISSession newSession(String appl, String user, String password, String clientHost, int clientPort, String proxyHost, int proxyPort) {

		// Defaults: intranet, not secure, servlet name "none".
		return newSession(appl, user, password, clientHost, clientPort, proxyHost, proxyPort, true, false, "none");
	}

	// for appl ISSessionServer, to init a session with master sessionMgr
	public ISSession newSession(String appl, String user, String password, String clientHost, int clientPort, // remote client
					String proxyHost, int proxyPort, // its own proxy
					boolean intranet, boolean secure, String servletName) {

		// no authentication, unique login is required when HTTP
		return (newSession(appl, false, false, user, password, clientHost, clientPort, proxyHost, proxyPort, intranet, secure, servletName, ISSession.NO_HTTP_AUTH_HEADER));
	}

	// Create a new session (Proxy session)
	public ISSession newSession(String appl, boolean isAuthenticated, boolean useCookie, String user, String password, String clientHost, int clientPort, // remote client
					String proxyHost, int proxyPort, // its own proxy
					boolean intranet, boolean secure, String servletName, String httpAuthHeader) {
		// reject session if reach the limit, unless it is proxy or root session
		if (actSessCnt >= maxSessCnt && !appl.equalsIgnoreCase("SessionManager") && !appl.equalsIgnoreCase("SessionAgent")) {
			// actSessCnt changes only in addSession and removeSession, so sessions created but
			// never added do not count toward the limit.
			ISLog.log(0, "**** Mgr: session limit reached.");
			return null;
		}

		// The session is not put into sT here; the caller must call addSession, as init does after
		// bindSession.
		ISSession s = new ISSession(appl, isAuthenticated, useCookie, user, password, clientHost, clientPort, // remote client
						host, port, // local host
						proxyHost, proxyPort, // its own proxy
						secure, servletName, httpAuthHeader);
		s.sessionMgr = this;

		if (appl.equalsIgnoreCase("SessionManager")) {
			s.sessionID = 0; // root session
		}
		else {
			s.sessionID = getNextSessionKey();

		}

		s.sessionKey = String.valueOf(s.sessionID);
		s.infoHost = host;
		s.infoHostAddr = hostAddr;
		s.infoPort = port;

		s.proxy = false; // incoming session

		s.createdTime = System.currentTimeMillis();
		// A provisional one-minute timeout; bindSession replaces it with the application's
		// timeout.
		s.nextTimeout = s.createdTime + (1000 * 60); // 1 minutes

		try {
			// When the java.net.preferIPv4Stack property is "false", an IPv6 address (one whose
			// text contains ':') is preferred over the default lookup.
			if ("false".equals(System.getProperty("java.net.preferIPv4Stack"))) {
				boolean ipv6map = false;
				InetAddress[] inetAddres = InetAddress.getAllByName(proxyHost);
				for (int i = 0; i < inetAddres.length; i++) {
					if (inetAddres[i].toString().indexOf(":") != -1) {
						s.proxyHostAddr = inetAddres[i];
						ipv6map = true;
						break;
					}
				}
				if (!ipv6map) {
					s.proxyHostAddr = InetAddress.getByName(proxyHost);
				}
			}
			else {
				s.proxyHostAddr = InetAddress.getByName(proxyHost);
			}

		}
		catch (UnknownHostException e) {
			ISLog.log(0, "client UnknownHostException error");
			// An unresolvable proxy host discards the session, and the ID already drawn for it is
			// not reused.
			return null;
		}

		return s;
	}

	private boolean isControllerSession(String sessionKey) {
		// These two keys are looked up without the missing-session log line.
		return sessionKey.equals("0") || sessionKey.equals("1");
	}

	/**
	 * The lookup is not taken under lock; a missing key returns null.
	 */
	public ISSession getSession(String skey) {
		Object oSession = sT.get(skey);
		if (oSession == null) {
			if (isControllerSession(skey)) {
				return null;
			}

			if (ISLog.isLogEnabled(1))
				ISLog.log(1, "ISSessionProxy session " + skey + " does not exist");
			return null;
		}

		return (ISSession)oSession;
	}

	public void addSession(ISSession se) {
		synchronized (lock) {
			sT.put(String.valueOf(se.sessionID), se);
			actSessCnt++;
		}
	}

	/**
	 * Key "0" is refused, so the root session cannot be removed; an unknown key returns without
	 * touching the count, so removing twice is harmless.
	 */
	public void removeSession(String skey) {

		if (skey.equals("0")) {
			ISLog.log(0, "ISSessionMgr " + instance + " intend to remove session " + skey);
			return;
		}

		synchronized (lock) {
			// remove session
			ISSession s = (ISSession)sT.remove(skey);
			if (s == null) {
				return;
			}

			// Cleanup runs inside the lock, so the count and the table change together.
			ClntSessionLogFactory.destroyClntSessionLog(skey);
			// force all applet connections to be closed
			if (s.cleanupApplet) {
				InfoSrv.closeConnectionsInSession(skey);
			}

			actSessCnt--;

			if (ISLog.isLogEnabled(3))
				ISLog.log(3, s.getStatistics());

			s.setFlag((byte) 1);
			// Drops the session's references to its application and queues once it is out of the
			// table.
			s.applObj = null; // remove reference
			s.msgQ = null;
			s.eventQ = null;
		}

		if (ISLog.isLogEnabled(3))
			ISLog.log(1, "ISSessionMgr " + instance + " remove inactive session " + skey);

	}

	/**
	 * Resolves the application through sAppl; an unknown name is rebound to "Login". Returns false
	 * when no application object exists or its init fails. sessionKey must already be set, since
	 * it is passed to the application's init.
	 */
	public boolean bindSession(ISSession s, String appl) {

		s.applName = appl;
		String applID = sAppl.getApplID(appl);

		if (applID == null) {
			// all untrusted appl has to login first
			s.applName = "Login";
			applID = sAppl.getApplID(s.applName);

		}

		// Integer.parseInt throws NumberFormatException if the configured ID is not numeric.
		s.applID = Integer.parseInt(applID);
		s.setTimeout(sAppl.getApplTimeout(applID));
		if (s.getTimeout() == 0) {
			// no timeout configured: 21 days
			s.nextTimeout = System.currentTimeMillis() + 1814400000L;
		}
		else {
			s.nextTimeout = s.getTimeout() + System.currentTimeMillis();
		}

		if (null == (s.applObj = sAppl.getApplObj(applID))) {
			ISLog.log(0, "****** appl >" + appl + "< id=" + applID);
			return false;
		}

		if (!((ISSessionApplInt)s.applObj).init(this, s.sessionKey, infohome, sAppl.getApplParam(applID)))
			return false;

		// set active
		s.lastActiveTime = System.currentTimeMillis();
		return true;
	}

	public int getActSessions() {
		return actSessCnt;
	}

	// called by lsnr and appl to enqueue the msg
	public void addMsg(ISSessionMsg msg) {
		try {
			int csize = rcvQ.append(msg);
			// The warning fires within 10 of the limit: with 500 it starts at 491.
			if (ISLog.traceLvl > 1 && csize > maxQueueSize - 10) {
				ISLog.log(0, "**** Manager: rcvQ is almost full: " + csize);
			}
		}
		catch (Exception e) {
			// The message is dropped, but a worker is still woken or started below.
			ISLog.log(0, "**** Manager: rcvQ is full, request msg lost, SID=" + msg.reqSessionID);
		}

		// create more worker if needed
		try {
			ISSessionWkr w = null;
			synchronized (wkrQ) {
				w = (ISSessionWkr)wkrQ.pop();
			}
			if (w != null)
				w.wakeupWkr();
		}
		catch (EmptyStackException e) {
			// No idle worker: start one; startWkrs does nothing at the cap or after shutdown, so
			// the message waits for a busy worker.
			startWkrs(1);
		}

	}

	boolean isApplAuthUser(String appl) {
		return sAppl.getApplAuthUser(appl);
	}

	/**
	 * Runs after the workers are stopped, inside exit.
	 */
	private void notifyShutdown() {
		// enumerate sT, notify agent sessions
		Enumeration e = sT.elements();
		while (e.hasMoreElements()) {
			ISSession s = (ISSession)e.nextElement();
			if (s.applName.equals("SessionAgent")) {
				ISLog.log(0, "ISSessionMgr notify SHUTDOWN to SessionProxy");
				routeMsg(ISSession.genMsg(s, s.sessionID, "SHUTDOWN ISSESSIONID=0", (byte) 2));
			}
		}
	}

	private void delAllSessions() {
		// enumerate sT, log each application
		Enumeration e = sT.elements();
		while (e.hasMoreElements()) {
			ISSession s = (ISSession)e.nextElement();

			ISLog.log(3, " ISSessionMgr calls application " + s.applName + "  exit()");
		}
	}

	private void chkSessionProxy() {
		ISSession s;
		long now = System.currentTimeMillis();

		// enumerate sT, check and delete proxy
		Enumeration e = sT.elements();
		while (e.hasMoreElements()) {
			s = (ISSession)e.nextElement();

			if (s.user.equals("SessionProxy") || s.user.equals("LBSessionClient")) {
				if (s.active == 0) {
					if (s.nextTimeout < now) {
						// delete from table
						s.cleanupApplet = true;
						removeSession(String.valueOf(s.sessionID));
					}
				}
			}
		}
	}

	/**
	 * Agent sessions idle for more than three minutes past their timeout are removed at once.
	 * Other idle sessions past their timeout get two passes: the first queues a timeout event and
	 * sets keepAlivePending to 1; the next pass, sleepTime minutes later, routes a REMOVESESSION
	 * message unless the session has turned active or its timeout has moved.
	 */
	private void chkSession() {
		ISSession s;
		long now = System.currentTimeMillis();

		// enumerate sT, check and delete session
		Enumeration e = sT.elements();
		while (e.hasMoreElements()) {
			s = (ISSession)e.nextElement();

			// root session
			if (s.applName.equals("SessionAgent")) {
				if (s.active == 0) {
					// remove if inactive for 3 minutes past its timeout
					if ((now - s.nextTimeout) > (60 * 1000 * 3)) {
						s.cleanupApplet = true;
						removeSession(String.valueOf(s.sessionID));
					}
					else {
						if (traceLvl >= 2) {
							ISLog.log(2, s.toString());
						}
					}
				}
				else {
					if (traceLvl >= 2) {
						ISLog.log(2, s.toString());
					}
				}
				continue;
			}

			// enqueue expire msg for other applications
			if (s.active == 0) {
				if (s.nextTimeout < now) {
					if (s.keepAlivePending > 0) { // delete from table
						s.cleanupApplet = true;
						// Removal goes out as a message addressed to session ID 1 rather than
						// being done here.
						routeMsg(ISSession.genMsg(s, 1L, "REMOVESESSION ISSESSIONID=" + String.valueOf(s.sessionID), (byte) 0));
					}
					else {
						// else, enqueue a expired msg
						if (s.keepAlivePending == 0) {
							addMsg(ISSession.genTimeoutEvent(s));
						}
						s.keepAlivePending++;
					}
				}
				else {
					if (traceLvl >= 2) {
						ISLog.log(2, s.toString());
					}
				}
			}
			else {
				if (traceLvl >= 2) {
					ISLog.log(2, s.toString());
				}
			}
		}
	}

	// create n worker threads
	// return true if starting at least one
	private synchronized boolean startWkrs(int n) {
		ISSessionWkr w;

		// The cap is checked against actWkrCnt, so n is trimmed so that the worker total never
		// exceeds maxWkrCnt. Worker numbers continue from the current count. None starts once
		// shutDown is called, since exit stops only the workers that it finds.
		if (shutdown || actWkrCnt >= maxWkrCnt) {

			return false;
		}

		// Trims n so the total stays within the cap: with a maximum of 16 and 15 active, a request
		// for 2 starts 1.
		if ((n + actWkrCnt) > maxWkrCnt)
			n = maxWkrCnt - actWkrCnt;

		ISLog.log(0, "ISSessionMgr creates " + n + " worker threads");

		for (int i = 0; i < n; i++) {
			w = new ISSessionWkr(this);
			// Numbers continue from the current count, matching each worker's index in wkrs.
			w.wkrNo = i + actWkrCnt;
			wkrs.addElement(w);
			new Thread(w).start();
		}
		actWkrCnt += n;
		return true;

	}

	// shutdown all worker threads
	private void shutdownWkrs() {
		ISSessionWkr w;
		// actWkrCnt equals the size of wkrs, since startWkrs adds both together.
		for (int i = 0; i < actWkrCnt; i++) {
			w = (ISSessionWkr)wkrs.elementAt(i);
			w.shutDown();
		}
	}

	/**
	 * Idle workers park here; addMsg pops one to wake it.
	 */
	void addWkr(ISSessionWkr w) {
		synchronized (wkrQ) {
			wkrQ.push(w);
		}
	}

	// to be called by worker threads only
	ISSessionMsg getMsg() {
		ISSessionMsg r = null;
		synchronized (rcvQ) {
			// Locking on rcvQ lets only one worker at a time take from the queue.
			r = (ISSessionMsg)rcvQ.remove(); // interruptable
		}
		return r;
	}

	private int valueOf(String s) {
		int rc = 0;
		try {
			rc = Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			rc = 0;
		}
		return rc;

	}

	/**
	 * For ISController - sessionmgr
	 * @param   sid   session id
	 **/
	public String[] getSessionInfo(String sid) {
		ISSession sess = getSession(sid);
		String[] info = new String[6];
		if (sess == null) {
			return null;
		}

		info[0] = "" + sess.getSessionID();
		info[1] = sess.getUser();
		if (info[1].equals("SessionProxy") || info[1].equals("SessionAgent")) {
			return null;
		}
		else if (info[1].equals("null") && "Polling".equals(sess.applName)) {

			return null;
		}

		info[2] = sess.getClientHostIP();
		info[3] = String.valueOf(sess.createdTime);
		info[4] = String.valueOf((currentTime - sess.createdTime));
		info[5] = String.valueOf(sess.lastActiveTime);

		return info;
	}

	public String[][] getAllSessionsInfo() {
		Vector tmp = new Vector();
		String[][] res = null;
		int i, j, len;
		Enumeration eSess;
		synchronized (lock) {
			eSess = sT.keys();
		}
		if (eSess == null)
			return null; // shutdown
		// One reference time for every row, so all ages in the result are comparable.
		currentTime = System.currentTimeMillis();
		for (i = 0; eSess.hasMoreElements(); i++) {
			String[] sessInfo = getSessionInfo((String)eSess.nextElement());
			if (sessInfo != null) {
				tmp.addElement(sessInfo);
			}
		}
		// Returns null, not an empty array, when no session qualifies.
		if ((len = tmp.size()) > 0) {
			res = new String[len][];
			for (j = 0; j < len; j++)
				res[j] = (String[])tmp.elementAt(j);
		}
		return res;
	}

	/**
	 * signal this session to logout and cleanup applet connections
	 * this is from ISController - sessionmgr
	 * @param   sid   session id
	 **/
	public boolean logoutSession(String sid) {
		ISSession sess = getSession(sid);
		boolean rc = false;

		if (sess == null) {
			return rc;
		}
		else {
			// Setting cleanupApplet before removal makes removeSession close the session's applet
			// connections.
			sess.cleanupApplet = true;
			removeSession(sid);
			rc = true;
		}
		return rc;
	}

} // end of class manager
