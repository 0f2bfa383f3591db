/*
 * Starts real managers on free ports and connects clients, proxies and routers to them over
 * loopback. The tests check session binding and removal, message exchange, worker and session
 * limits, and the layout of session ids. They also check the router's wire format, request
 * parsing, the bounded queue and the proxy's IP lists. Several helpers here are reused by the
 * other test classes.
 */
package selrivik.SessionMgr;

import static org.junit.Assert.*;

import selrivik.ClntLib.Queue;
import selrivik.ServerCore.InfoSrv;
import selrivik.SpaceManager.SMSequence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/** The session manager and the client library on loopback. */
public class ISSessionMgrTest {
	/**
	 * Binding port 0 lets the system pick a free port. The socket is closed before the number is
	 * returned, so the caller can bind that port itself.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static ISSessionMgr startMgr() throws IOException {
		ISSessionMgr mgr = new ISSessionMgr(freePort());
		// init must run before clients connect to mgr.port.
		mgr.init();
		return mgr;
	}

	static ISSessionClient client(int port) {
		ISSessionClient c = new ISSessionClient(1, 0, "localhost", port, null, "localhost");
		c.init();
		return c;
	}

	static String request(ISSessionClient c, ISSession s, String text) {
		ISSessionMsg m = ISSession.genMsg(s, text, (byte)0);
		// routeMsg is called to wait up to 5000 ms. The reply is then read from the same message
		// object, so routeMsg must fill m in place.
		c.routeMsg(m, true, 5000);
		return new String(m.getMessageBody());
	}

	@Test
	public void programStartsManagerThatAcceptsClients() throws Exception {
		int port = freePort();
		Thread t = new Thread(() -> {
			try {
				InfoSrv.main(new String[] { String.valueOf(port) });
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The program's main runs on a daemon thread, so it does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		ISSessionClient c = null;
		// Makes a new client every 100 ms, up to 50 times (about 5 s), until one initializes
		// against the manager that main started.
		for (int i = 0; i < 50 && (c == null || !c.initialized); i++) {
			Thread.sleep(100);
			c = client(port);
		}
		assertTrue(c.initialized);
		assertTrue(c.clientSess.sessionID > 1);
	}

	@Test
	public void startUpRunsThisManagerAndClientOnTheirGivenPorts() throws Exception {
		ISSessionMgr mgr = new ISSessionMgr(freePort());
		mgr.startUp();
		SessionLifetimeTest.await(() -> mgr.initialized);

		// c is built with port 1 but connects through startUp's explicit manager port; d relies on
		// the port given to its constructor.
		ISSessionClient c = new ISSessionClient(1, 0, "localhost", 1, null, "localhost");
		c.startUp(0, "localhost", mgr.port);
		assertTrue(c.initialized);
		ISSessionClient d = new ISSessionClient(1, 0, "localhost", mgr.port, null, "localhost");
		d.startUp();
		assertTrue(d.initialized);
	}

	@Test
	public void managerClientAndProxyRunWithoutIPv4StackProperty() throws Exception {
		// clearProperty returns the old value, which the finally block puts back.
		String prop = System.clearProperty("java.net.preferIPv4Stack");
		try {
			ISSessionMgr mgr = startMgr();
			ISSessionClient c = client(mgr.port);
			ISSession s = c.newSession("Reporter", "ivy", "pw", "localhost", 0, "localhost", 0);
			assertEquals("ivy: hello", request(c, s, "hello"));
			ISSessionProxy p = SessionLifetimeTest.runProxy(mgr.port);
			assertNotNull(mgr.getSession(SessionLifetimeTest.userSession(p, "Reporter", "jay").sessionKey));
		}
		finally {
			System.setProperty("java.net.preferIPv4Stack", prop);
		}
	}

	@Test
	public void concurrentMessagesStartNoMoreWorkersThanTheCap() throws Exception {
		ISSessionMgr mgr = startMgr();
		// With a large queue, addMsg does not fail for lack of room. 16 threads times 200 messages
		// gives 3200 messages competing to start workers.
		mgr.setQueueSize(100000);
		mgr.setMaxWorkers(6);
		Thread[] senders = new Thread[16];
		for (int i = 0; i < senders.length; i++) {
			senders[i] = new Thread(() -> {
				for (int j = 0; j < 200; j++)
					mgr.addMsg(new ISSessionMsg(12345L, "localhost", 0, "localhost", 0, new byte[0], (byte)2));
			});
			senders[i].start();
		}
		for (int i = 0; i < senders.length; i++)
			senders[i].join();
		assertTrue(mgr.wkrs.size() <= 6);
		// actWkrCnt must count exactly the workers kept in wkrs.
		assertEquals(mgr.wkrs.size(), mgr.actWkrCnt);
	}

	@Test
	public void clientBindsToReporterExchangesAndRemovesItsSession() throws Exception {
		ISSessionMgr mgr = startMgr();
		ISSessionClient c = client(mgr.port);
		ISSession s = c.newSession("Reporter", "alice", "pw", "localhost", 0, "localhost", 0);
		ISSession onMgr = mgr.getSession(s.sessionKey);
		assertEquals("Reporter", onMgr.applName);
		assertEquals("alice", onMgr.user);
		assertEquals("alice: hello", request(c, s, "hello"));
		assertEquals("alice: second", request(c, s, "second"));

		ISSessionClient c2 = client(mgr.port);
		// A second client gets a session id distinct from the first client's user session.
		assertNotEquals(s.sessionID, c2.clientSess.sessionID);

		// finalize ends c's session on the manager but leaves c2's session in place.
		c.finalize();
		assertNull(mgr.getSession(s.sessionKey));
		assertNotNull(mgr.getSession(c2.clientSess.sessionKey));
	}

	@Test
	public void unknownApplicationFallsBackToLogin() throws Exception {
		ISSessionMgr mgr = startMgr();
		ISSessionClient c = client(mgr.port);
		ISSession s = c.newSession("NoSuchAppl", "bob", "pw", "localhost", 0, "localhost", 0);
		// An unknown application is bound as Login, which answers with an empty body.
		assertEquals("Login", mgr.getSession(s.sessionKey).applName);
		assertEquals("", request(c, s, "hello"));
	}

	@Test
	public void sessionLimitRefusesUserSessionsButLetsAgentsIn() throws Exception {
		ISSessionMgr mgr = startMgr();
		mgr.setMaxSessCnt(2); // the root session and one more
		ISSessionClient c = client(mgr.port);
		assertTrue(c.initialized);
		// c's own session fills the second place, so user sessions are refused both through the
		// client and directly on the manager. A new client still initializes, and the active count
		// reaches 3.
		assertNull(c.newSession("Reporter", "alice", "pw", "localhost", 0, "localhost", 0));
		assertNull(mgr.newSession("Reporter", "u", "p", "localhost", 0, "localhost", 0));
		assertTrue(client(mgr.port).initialized);
		assertEquals(3, mgr.getActSessions());
	}

	@Test
	public void sessionIdsCarryCounterOrSequenceAndServerId() throws Exception {
		ISSessionMgr mgr = new ISSessionMgr();
		// A standalone manager puts a counter in the upper 32 bits; here it goes 2 then 3.
		assertEquals(2, mgr.newSession("Reporter", "u", "p", "localhost", 0, "localhost", 0).sessionID >>> 32);
		assertEquals(3, mgr.newSession("Reporter", "u", "p", "localhost", 0, "localhost", 0).sessionID >>> 32);

		mgr.setStandAlone(false);
		InfoSrv.serverID = 3;
		// The +1 expects newSession to take the value after this getNext. The upper word is then
		// serverID shifted left by 15 plus the sequence's low 15 bits. For example, sequence 5
		// gives 98304 + 5 = 98309.
		int seq = SMSequence.getNext("ISSESSIONID") + 1;
		long id = mgr.newSession("Reporter", "u", "p", "localhost", 0, "localhost", 0).sessionID;
		assertEquals((3 << 15) + (seq & 0x7fff), id >>> 32);
	}

	/** Records what a router hands its owner. */
	static class Owner implements ISSessionInt {
		/**
		 * Every message the router delivers is appended here. setRouter(null) marks the connection
		 * as ended.
		 */
		Vector msgs = new Vector();
		boolean routerEnded = false;

		public synchronized void addMsg(ISSessionMsg m) {
			msgs.addElement(m);
			notifyAll();
		}

		public synchronized void setRouter(ISSessionRouter r) {
			routerEnded = r == null;
			notifyAll();
		}

		/**
		 * Waits at most 50 times 100 ms. It returns even if fewer than n messages came, so the
		 * asserts that follow show the shortfall.
		 */
		synchronized void await(int n) throws InterruptedException {
			for (int i = 0; i < 50 && msgs.size() < n; i++)
				wait(100);
		}
	}

	@Test
	public void routerCarriesWholeAndDeflatedMessagesAndTellsOwnerWhenConnectionEnds() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Owner owner = new Owner();
			// The router connects to ss, and accept below yields the far end of that connection.
			ISSessionRouter r = new ISSessionRouter("localhost", 0, owner, "localhost", ss.getLocalPort());
			new Thread(r).start();
			Socket peer = ss.accept();
			InputStream in = peer.getInputStream();
			OutputStream out = peer.getOutputStream();

			byte[] big = new byte[40000];
			for (int i = 0; i < big.length; i++)
				big[i] = (byte)('a' + i % 26);
			ISSessionMsg m = new ISSessionMsg(1234567890123L, "localhost", 7, "127.0.0.1", 8, big, (byte)0x11);
			m.msgID = 42;
			m.msgFlag = 2;
			r.route(m);
			// Reads exactly a header plus the 40000-byte body, so the message goes out whole.
			// Echoing the bytes back makes the router parse its own output.
			byte[] wire = in.readNBytes(ISRouter.HEADERSIZE + big.length);
			out.write(wire); // back to the router, which reads it as a message

			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				d.write("deflated body".getBytes());
			}
			// The body is deflated by hand and flagged as compressed, and the owner expects the
			// inflated text.
			ISSessionMsg zm = new ISSessionMsg(5L, "localhost", 7, "localhost", 8, z.toByteArray(), (byte)1);
			zm.compressed = true;
			zm.msgID = 43;
			out.write(zm.getBytes());
			owner.await(2);

			ISSessionMsg got = (ISSessionMsg)owner.msgs.elementAt(0);
			assertEquals(1234567890123L, got.reqSessionID);
			assertEquals(0x11, got.msgType);
			assertEquals(2, got.getFlag());
			assertEquals(42, got.msgID);
			assertEquals("127.0.0.1", got.fromHost);
			assertEquals(7, got.fromPort);
			assertEquals(8, got.reqPort);
			assertArrayEquals(big, got.getMessageBody());
			assertEquals("deflated body", ISSessionMsg.getMsgStr((ISSessionMsg)owner.msgs.elementAt(1)));

			// Closing the peer must lead the router to call setRouter(null) on its owner.
			peer.close();
			synchronized (owner) {
				for (int i = 0; i < 50 && !owner.routerEnded; i++)
					owner.wait(100);
			}
			assertTrue(owner.routerEnded);
		}
	}

	@Test
	public void requestsKeepSpacesAndEqualsThroughParsing() {
		ISSession s = new ISSession("Reporter", true, false, "a b=c", "p w=", "client host", 80, "localhost", 7000, "localhost", 7001, true, "/servlet/InfoServlet", ISSession.NO_HTTP_AUTH_HEADER);
		// Spaces and '=' in the user, password and client host must survive genOptimizedRequest
		// followed by parse and dec.
		Hashtable f = ISSessionMgrRequestProcessor.parse(ISSessionMgrRequestProcessor.genOptimizedRequest(0, s));
		assertEquals("a b=c", ISSessionMgrRequestProcessor.dec(f, "USER"));
		assertEquals("p w=", ISSessionMgrRequestProcessor.dec(f, "PASSWORD"));
		assertEquals("client host", ISSessionMgrRequestProcessor.dec(f, "CLIENTHOST"));
		assertEquals("true", ISSessionMgrRequestProcessor.dec(f, "AUTH"));
		assertEquals("80", ISSessionMgrRequestProcessor.dec(f, "CLIENTPORT"));

		// A plain request is parsed without encoding, so its fields are read with get.
		f = ISSessionMgrRequestProcessor.parse("BINDSESSION USER=u PASSWORD=p APPL=Reporter");
		assertEquals("u", f.get("USER"));
		assertEquals("Reporter", f.get("APPL"));
	}

	@Test
	public void queueThrowsWhenFullAndRemoveWaitsOrIsInterrupted() throws Exception {
		// Capacity is 2, and append returns the new size.
		Queue q = new Queue(2);
		assertEquals(1, q.append("a"));
		assertEquals(2, q.append("b"));
		try {
			q.append("c");
			fail("appended to a full queue");
		}
		catch (IllegalStateException e) {
		}
		assertEquals("a", q.remove());
		assertEquals("b", q.remove());

		new Thread(() -> {
			try {
				Thread.sleep(200);
			}
			catch (InterruptedException e) {
			}
			q.append("late");
		}).start();
		// remove blocks until the other thread appends, about 200 ms later.
		assertEquals("late", q.remove());

		// With the thread's interrupt flag set, remove returns null instead of waiting.
		Thread.currentThread().interrupt();
		assertNull(q.remove());
	}

	@Test
	public void authorizationAndIntranetListsMatchAsSetupFillsThem() throws Exception {
		ISSessionMgr mgr = startMgr();
		ISSessionProxy p = ISSessionProxy.createSessionMgrProxy(0, "localhost", "localhost", mgr.port, null);
		// The allow list holds a /8 net, the IPv4 loopback address and the IPv6 loopback address.
		// The disallow list holds a /16 inside that /8, and the intranet list holds another /16.
		p.setup(0, true, "127.0.0.1", null, true, false, "10.0.0.0/255.0.0.0, 127.0.0.1, ::1", "10.1.0.0/255.255.0.0", "192.168.0.0/255.255.0.0", "/servlet/InfoServlet");
		assertTrue(p.netAuthIP.authIP(new byte[] { 10, 2, 3, 4 }));
		// An address in the allowed /8 but inside the disallowed /16 is refused.
		assertFalse(p.netAuthIP.authIP(new byte[] { 10, 1, 3, 4 }));
		assertTrue(p.netAuthIP.authIP(new byte[] { 127, 0, 0, 1 }));
		// A single-address entry matches only that address, not its neighbours.
		assertFalse(p.netAuthIP.authIP(new byte[] { 127, 0, 0, 2 }));
		assertTrue(p.intraNet.isIntraNet(new byte[] { (byte)192, (byte)168, 5, 6 }));
		assertFalse(p.intraNet.isIntraNet(new byte[] { 10, 2, 3, 4 }));
		// The IPv6 loopback entry matches the full form of the address, but another IPv6 address
		// does not. Neither the allowed nets nor IPv6 loopback count as intranet.
		assertTrue(p.netAuthIP.authIP(p.IPString2Byte("0:0:0:0:0:0:0:1")));
		assertFalse(p.netAuthIP.authIP(p.IPString2Byte("fe80:0:0:0:0:0:0:2")));
		assertFalse(p.intraNet.isIntraNet(p.IPString2Byte("0:0:0:0:0:0:0:1")));
	}
}
