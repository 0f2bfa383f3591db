/*
 * Holds helpers shared with the other test classes: run a manager thread, run a proxy, make a user
 * session and poll for a condition. The managers run with sleep time 0, so each check is driven by
 * an explicit wakeUp and the tests control when timeouts are judged. The tests cover timeouts,
 * keepalive, shutdown, controller calls and reconnecting after the manager goes away. The
 * manager's shutdown flag is static, so tests that shut down must wake every manager so the next
 * test can start one.
 */
package selrivik.SessionMgr;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import selrivik.ServerCore.InfoSrv;

/** Timeouts, keepalive, shutdown, controller calls and reconnect between manager, proxy and client. */
public class SessionLifetimeTest {
	/**
	 * Every manager that runMgr starts is kept here so wakeAll can reach it.
	 */
	static Vector loops = new Vector();

	/** A manager whose check runs at each wakeUp. */
	static ISSessionMgr runMgr(int port) {
		ISSessionMgr mgr = new ISSessionMgr(port);
		mgr.setSleepTime(0);
		mgr.init();
		Thread t = new Thread(mgr);
		t.start();
		// Waits until the loop thread is parked in its wait, so a test's wakeUp reaches a loop
		// that is already waiting rather than one still starting.
		await(() -> t.getState() == Thread.State.WAITING); // its loop runs
		loops.addElement(mgr);
		return mgr;
	}

	/** After shutDown, wakes every manager that runMgr started, so that all stop and a new one can run. */
	static void wakeAll() {
		for (int i = 0; i < loops.size(); i++)
			((ISSessionMgr)loops.elementAt(i)).wakeUp();
		await(() -> !ISSessionMgr.shutdown);
	}

	static ISSessionProxy runProxy(int port) {
		ISSessionProxy p = ISSessionProxy.createSessionMgrProxy(0, "localhost", "localhost", port, null);
		new Thread(p).start();
		// The proxy counts as running only once it has registered with the manager.
		await(() -> p.serverAlive);
		return p;
	}

	static ISSession userSession(ISSessionProxy p, String appl, String user) {
		// p.port is passed as the session's port.
		return p.newSession(appl, false, false, user, "pw", "localhost", "127.0.0.1", 0, "localhost", p.port, true, false, "/servlet/InfoServlet", ISSession.NO_HTTP_AUTH_HEADER);
	}

	static void await(BooleanSupplier cond) {
		// Polls up to 100 times at 100 ms (about 10 s) and then asserts. A condition that never
		// holds fails with an AssertionError instead of hanging.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
		}
		assertTrue(cond.getAsBoolean());
	}

	/** Whether a connection to the port is refused: a socket that close has ended may still accept one. */
	static boolean refused(int port) {
		try {
			new Socket(InfoSrv.my_ip, port).close();
			return false;
		}
		catch (IOException e) {
			return true;
		}
	}

	/** Nudges the proxy's loop into contacting the manager until it is registered. */
	static void reRegister(ISSessionProxy p) {
		// The condition has side effects: each poll clears serverPoking and wakes the proxy's
		// loop, giving it another chance to register every 100 ms.
		await(() -> {
			p.serverPoking = 0;
			p.notifyWaiter();
			return p.serverAlive;
		});
	}

	@Test
	public void timedOutSessionGetsEventThenIsRemovedThroughProxyTimeoutQueue() throws Exception {
		ISSessionMgr mgr = runMgr(ISSessionMgrTest.freePort());
		ISSessionProxy p = runProxy(mgr.port);
		ISSession s = userSession(p, "ShortReporter", "alice");
		int act = mgr.getActSessions();
		ISSession onMgr = mgr.getSession(s.sessionKey);
		Thread.sleep(1100);

		mgr.wakeUp();
		// The first check after the timeout only marks one keepalive as pending, and the session
		// stays on the manager.
		await(() -> onMgr.keepAlivePending == 1);
		assertSame(onMgr, mgr.getSession(s.sessionKey));

		mgr.wakeUp();
		// The second check removes the session. The proxy then drops it from its live sessions but
		// keeps the same object in its timeout queue.
		await(() -> mgr.getActSessions() == act - 1);
		assertNull(mgr.getSession(s.sessionKey));
		assertNull(p.getSession(s.sessionKey));
		assertSame(s, p.getTimeoutSession(s.sessionKey));

		// Brings the count of checks to 360, counting any the proxy's loop already made as held in
		// keepAlivePending. The session survives those checks, and the next one removes it.
		for (int i = s.keepAlivePending; i < 360; i++) // the proxy's loop may have checked once
			p.chkTimeoutSessions();
		assertNotNull(p.getTimeoutSession(s.sessionKey));
		p.chkTimeoutSessions();
		assertNull(p.getTimeoutSession(s.sessionKey));
	}

	@Test
	public void keepaliveReportsFreeSessionsAndSilentAgentsAreRemovedThreeMinutesPastTimeout() throws Exception {
		ISSessionMgr mgr = runMgr(ISSessionMgrTest.freePort());
		mgr.setMaxSessCnt(50);
		ISSessionProxy p = runProxy(mgr.port);
		userSession(p, "Reporter", "bob");
		// Setting lastServerAlive back by three minutes makes the woken loop contact the manager,
		// whose answer sets avlSessCnt.
		p.lastServerAlive -= 3 * 60 * 1000;
		p.notifyWaiter();
		await(() -> p.avlSessCnt == mgr.getAvlSessCnt());
		assertEquals(47, p.avlSessCnt);

		ISSession silent = mgr.getSession(ISSessionMgrTest.client(mgr.port).clientSess.sessionKey);
		ISSession recent = mgr.getSession(ISSessionMgrTest.client(mgr.port).clientSess.sessionKey);
		// An agent whose timeout passed three minutes and one second ago is removed, but one two
		// minutes past is kept. The cutoff therefore lies between the two.
		silent.nextTimeout = System.currentTimeMillis() - 3 * 60 * 1000 - 1000;
		recent.nextTimeout = System.currentTimeMillis() - 2 * 60 * 1000;
		mgr.wakeUp();
		await(() -> mgr.getSession(silent.sessionKey) == null);
		assertSame(recent, mgr.getSession(recent.sessionKey));
	}

	@Test
	public void shutdownStopsManagerAndProxyDropsItsSessions() throws Exception {
		ISSessionMgr mgr = runMgr(ISSessionMgrTest.freePort());
		ISSessionProxy leaving = runProxy(mgr.port);
		String agent = leaving.proxySessID;
		assertNotNull(mgr.getSession(agent));
		// shutDown followed by notifyWaiter makes the leaving proxy end its agent session on the
		// manager.
		leaving.shutDown();
		leaving.notifyWaiter();
		await(() -> mgr.getSession(agent) == null);

		ISSessionProxy p = runProxy(mgr.port);
		ISSession s = userSession(p, "Reporter", "carol");
		ISSessionMgr other = runMgr(ISSessionMgrTest.freePort());
		// shutDown is static and reaches every manager, but each one stops only when woken.
		ISSessionMgr.shutDown();
		mgr.wakeUp();
		await(() -> mgr.terminated && mgr.lsnr.serverSock.isClosed());
		other.wakeUp();
		await(() -> other.terminated);
		for (int i = 0; i < mgr.wkrs.size(); i++) {
			ISSessionWkr w = (ISSessionWkr)mgr.wkrs.elementAt(i);
			await(() -> !w.thread.isAlive());
		}
		await(() -> p.getSession(s.sessionKey) == null && !p.serverAlive);
		// After losing the manager, the proxy drops its user sessions and its own session id goes
		// back to 1.
		assertEquals(1, p.proxySess.sessionID);
		wakeAll();
	}

	@Test
	public void controllerListsUserSessionsOnlyAndLogsOneOut() throws Exception {
		ISSessionMgr mgr = runMgr(ISSessionMgrTest.freePort());
		ISSessionProxy p = runProxy(mgr.port);
		ISSession s = userSession(p, "Reporter", "dave");
		// Neither the Polling session nor the proxy's agent session appears in the controller
		// list, so exactly one row remains.
		userSession(p, "Polling", "null");
		assertNotNull(mgr.getSession(p.proxySessID));

		String[][] all = mgr.getAllSessionsInfo();
		assertEquals(1, all.length);
		assertEquals(s.sessionKey, all[0][0]);
		assertEquals("dave", all[0][1]);
		assertEquals("127.0.0.1", all[0][2]);
		assertTrue(Long.parseLong(all[0][4]) >= 0);

		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard output is captured to check the logout message, and the finally block restores
		// it even if the assert fails.
		System.setOut(new PrintStream(log, true));
		try {
			assertTrue(mgr.logoutSession(s.sessionKey));
		}
		finally {
			System.setOut(out);
		}
		assertNull(mgr.getSession(s.sessionKey));
		assertTrue(log.toString().contains("close applet connections of session " + s.sessionKey));
		// A second logout of the same key reports false.
		assertFalse(mgr.logoutSession(s.sessionKey));
	}

	@Test
	public void proxyAndClientStartNewRoutersWhenManagerComesBack() throws Exception {
		int port = ISSessionMgrTest.freePort();
		ISSessionMgr mgr = runMgr(port);
		ISSessionProxy p = runProxy(port);
		ISSessionClient c = ISSessionMgrTest.client(port);
		ISSession s = c.newSession("Reporter", "erin", "pw", "localhost", 0, "localhost", 0);
		ISSessionRouter proxyRouter = p.isr;
		ISSessionMgr.shutDown();
		wakeAll();
		// Waits until the manager has ended, its port refuses connections, the client has dropped
		// its router and the proxy no longer counts the server as alive.
		await(() -> mgr.terminated && refused(port) && c.isr == null && !p.serverAlive);

		ISSessionMgr back = runMgr(port);
		reRegister(p);
		// After re-registering, the proxy uses a new router and a new agent session whose user is
		// SessionProxy.
		assertNotSame(proxyRouter, p.isr);
		assertEquals("SessionProxy", back.getSession(p.proxySessID).getUser());
		assertNotNull(back.getSession(userSession(p, "Reporter", "frank").sessionKey));

		// The client's first send after the return reconnects it and re-binds its own session. The
		// old user session is gone, so a new one is made for the next request.
		c.routeMsg(ISSession.genMsg(s, "lost", (byte)0), true, 1000);
		assertNotNull(c.isr);
		assertNotNull(back.getSession(c.clientSess.sessionKey));
		s = c.newSession("Reporter", "erin", "pw", "localhost", 0, "localhost", 0);
		assertEquals("erin: again", ISSessionMgrTest.request(c, s, "again"));
	}

	@Test
	public void sendsDuringOutageFailAndNextSendsReachManagerOnSamePort() throws Exception {
		int port = ISSessionMgrTest.freePort();
		ISSessionMgr mgr = runMgr(port);
		ISSessionProxy p = runProxy(port);
		ISSessionClient c = ISSessionMgrTest.client(port);
		ISSession s = c.newSession("Reporter", "gus", "pw", "localhost", 0, "localhost", 0);
		// Closing only the listener makes both routers drop their connections while the manager
		// object stays.
		mgr.lsnr.shutdown();
		await(() -> refused(port) && p.isr == null && c.isr == null);

		// The proxy's send creates a router that cannot connect, so that router never initializes.
		p.routeMsg(ISSession.genMsg(p.proxySess, p.proxySess.sessionID, "KEEPALIVE", (byte)0), false);
		await(() -> !p.isr.initialized); // its connection never came and its thread has ended
		ISSessionMsg m = ISSession.genMsg(s, "during", (byte)0);
		c.routeMsg(m, true, 500);
		// A send made while no manager listens gets no reply body and leaves the client
		// uninitialized.
		assertEquals(0, m.getMessageLength());
		assertFalse(c.initialized);

		ISSessionMgr back = runMgr(port);
		// With a manager back on the same port, the next sends from both proxy and client reach
		// it.
		assertNotNull(back.getSession(userSession(p, "Reporter", "hal").sessionKey));
		c.routeMsg(ISSession.genMsg(s, "lost", (byte)0), true, 1000);
		assertNotNull(back.getSession(c.clientSess.sessionKey));
	}
}
