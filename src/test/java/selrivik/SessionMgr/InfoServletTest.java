/*
 * Runs one manager and a Jetty server on an ephemeral loopback port. The server maps InfoServlet
 * three times: a normal mapping, one restricted by an allow list, and one pointed at a port with
 * no manager. A static listener records the keys of created and removed sessions, and lastCreated
 * uses them to find the session behind the latest request. Each test plays a browser through an
 * HttpClient with a cookie store, so the servlet container's session cookie brings back the same
 * HTTP session.
 */
package selrivik.SessionMgr;

import static org.junit.Assert.*;

import selrivik.servlets.InfoServlet;
import selrivik.servlets.custintgrfwk.DefaultLoginRequestProcessor;
import selrivik.servlets.custintgrfwk.ISSessionLifeCycleEvent;
import selrivik.servlets.custintgrfwk.ISSessionLifeCycleListener;
import selrivik.servlets.custintgrfwk.LoginRequestProcessorIfc;
import selrivik.servlets.custintgrfwk.RequestProcessorFactory;
import selrivik.servlets.custintgrfwk.ViadorSessionUtils;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The servlet in Jetty, its proxy and a session manager, on loopback. */
public class InfoServletTest {
	static ISSessionMgr mgr;
	static String base;
	/**
	 * These are shared by all tests, so lastCreated names the latest request's session only while
	 * one test sends at a time.
	 */
	static Vector created = new Vector(), removed = new Vector();

	@BeforeClass
	public static void start() throws Exception {
		mgr = SessionLifetimeTest.runMgr(ISSessionMgrTest.freePort());
		ViadorSessionUtils.addSessionLifeCycleListener(new ISSessionLifeCycleListener() {
			public void sessionCreated(ISSessionLifeCycleEvent e) {
				created.addElement(e.getSessionKey());
			}

			public void sessionRemoved(ISSessionLifeCycleEvent e) {
				removed.addElement(e.getSessionKey());
			}
		});
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		servlet(ctx, "/servlet/InfoServlet", mgr.port, "hostIps", "127.0.0.1");
		// authIP with an allow list of a single /8 net refuses loopback callers, which get 403.
		servlet(ctx, "/denied", mgr.port, "authIP", "true", "allow", "10.0.0.0/255.0.0.0");
		// infoport is a freshly freed port where no manager listens, so requests get 503.
		servlet(ctx, "/nomgr", ISSessionMgrTest.freePort());
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort();
	}

	static void servlet(ServletContextHandler ctx, String path, int infoport, String... params) {
		ServletHolder h = new ServletHolder(InfoServlet.class);
		h.setInitParameter("infoport", String.valueOf(infoport));
		// Parameters come in name/value pairs. An odd count makes params[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			h.setInitParameter(params[i], params[i + 1]);
		// A positive init order runs init, and so starts each proxy, when the server starts rather
		// than on the first request.
		h.setInitOrder(1);
		ctx.addServlet(h, path);
	}

	static HttpClient browser() {
		// Each call has its own cookie store, so it starts with no HTTP session.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static HttpResponse<String> get(HttpClient b, String path) throws Exception {
		return b.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String lastCreated() {
		return (String)created.lastElement();
	}

	/** Notes whether the factory hands it out to another request while the proxy still uses it. */
	static class LoginProcessor extends DefaultLoginRequestProcessor {
		/**
		 * This stays null until postSessionCreation runs, so asserting FALSE also proves it ran.
		 */
		Boolean handedOutInUse;

		public void postSessionCreation(HttpServletResponse res, ISSession session) {
			// Takes a processor while this one is still in use. If the factory handed out this
			// same object, two requests would share it. The processor is returned at once so the
			// pool is left as it was.
			LoginRequestProcessorIfc other = RequestProcessorFactory.getInstance().getLoginRequestProcessor();
			handedOutInUse = other == this;
			RequestProcessorFactory.getInstance().returnLoginRequestProcessor(other);
		}
	}

	@Test
	public void firstRequestCreatesSessionAndCookieReusesIt() throws Exception {
		HttpClient b = browser();
		LoginProcessor login = new LoginProcessor();
		// Pushing login onto the pool makes it the next processor the factory hands out.
		RequestProcessorFactory.getInstance().returnLoginRequestProcessor(login);
		HttpResponse<String> r = get(b, "/servlet/InfoServlet?USER=alice&PASSWORD=pw&ct=text/plain");
		assertEquals(Boolean.FALSE, login.handedOutInUse);
		assertEquals(200, r.statusCode());
		// The servlet passes text/html, yet the reply is text/plain, as the ct value in the query
		// asks.
		assertEquals("text/plain", r.headers().firstValue("Content-Type").get());
		assertEquals("alice: USER=alice&PASSWORD=pw&ct=text/plain", r.body());
		String key = lastCreated();
		assertEquals("Reporter", mgr.getSession(key).applName);
		int n = created.size();
		assertEquals("alice: again", get(b, "/servlet/InfoServlet?again").body());
		// The cookie brings back the same HTTP session, so no new manager session is created.
		assertEquals(n, created.size());
	}

	@Test
	public void replyFormsFileNameRedirectAndLogout() throws Exception {
		HttpClient b = browser();
		HttpResponse<String> r = get(b, "/servlet/InfoServlet?USER=bob&file=report.txt");
		// The file value gives an inline disposition named after it, and a text/plain type.
		assertEquals("inline;filename=\"report.txt\"", r.headers().firstValue("Content-Disposition").get());
		assertEquals("text/plain", r.headers().firstValue("Content-Type").get());
		assertEquals("bob: USER=bob&file=report.txt", r.body());
		String key = lastCreated();

		r = get(b, "/servlet/InfoServlet?redirect=http://127.0.0.1/next");
		// The redirect value turns the reply into a 302 whose Location is that value.
		assertEquals(302, r.statusCode());
		assertEquals("http://127.0.0.1/next", r.headers().firstValue("Location").get());

		assertEquals("bob: logout", get(b, "/servlet/InfoServlet?logout").body());
		// Logout removes the session from the manager and from the proxy's lookup, and the
		// listener hears of it. The next request on the same browser gets a new session with a
		// null user.
		assertNull(mgr.getSession(key));
		assertNull(ISSessionProxy.getViadorSession(key));
		assertTrue(removed.contains(key));
		assertEquals("null: after", get(b, "/servlet/InfoServlet?after").body());
		assertNotEquals(key, lastCreated());
	}

	@Test
	public void requestAfterSessionTimeoutStartsNewSession() throws Exception {
		HttpClient b = browser();
		assertEquals("tim: APPL=ShortReporter&USER=tim&first", get(b, "/servlet/InfoServlet?APPL=ShortReporter&USER=tim&first").body());
		String key = lastCreated();
		ISSession onMgr = mgr.getSession(key);
		// Sleeps past the ShortReporter timeout. The first wakeUp only starts a keepalive, and the
		// second removes the session.
		Thread.sleep(1100);
		mgr.wakeUp();
		SessionLifetimeTest.await(() -> onMgr.keepAlivePending == 1);
		mgr.wakeUp();
		SessionLifetimeTest.await(() -> mgr.getSession(key) == null);

		// A 10 s timeout makes a stuck request fail the test instead of blocking it.
		HttpResponse<String> r = b.send(HttpRequest.newBuilder(URI.create(base + "/servlet/InfoServlet?after-timeout")).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("null: after-timeout", r.body());
		assertNotEquals(key, lastCreated());
	}

	@Test
	public void forbiddenOutsideAllowListUnavailableAtLimitOrWithoutManager() throws Exception {
		assertEquals(403, get(browser(), "/denied?x").statusCode());

		int max = mgr.getMaxSess();
		// Setting the cap to the current active count refuses the next new session with 503. The
		// finally block restores the cap so later tests can still create sessions.
		mgr.setMaxSessCnt(mgr.getActSessions());
		try {
			HttpResponse<String> r = get(browser(), "/servlet/InfoServlet?x");
			assertEquals(503, r.statusCode());
			assertTrue(r.body().contains("Service not available"));
		}
		finally {
			mgr.setMaxSessCnt(max);
		}
		assertEquals(503, get(browser(), "/nomgr?x").statusCode());
	}

	@Test
	public void listenerIsToldOfCreatedAndRemovedSessions() throws Exception {
		HttpClient b = browser();
		get(b, "/servlet/InfoServlet?hello");
		String key = lastCreated();
		assertFalse(removed.contains(key));
		get(b, "/servlet/InfoServlet?logout");
		assertTrue(removed.contains(key));
	}

	@Test
	public void staticLookupsFindRunningProxyAndItsSessions() throws Exception {
		get(browser(), "/servlet/InfoServlet?USER=carol");
		String key = lastCreated();
		assertTrue(ISSessionProxy.getSessionMgr().isAlive());
		ISSession s = ISSessionProxy.getViadorSession(key);
		assertEquals("carol", s.getUser());
		assertEquals(key, s.sessionKey);
	}

	@Test
	public void trustedFrontHostNamesTheClient() throws Exception {
		get(browser(), "/servlet/InfoServlet?clienthost=front.example&clientip=192.0.2.7");
		ISSession s = mgr.getSession(lastCreated());
		assertEquals("front.example", s.clientHost);
		assertEquals("192.0.2.7", s.clientHostIP);

		get(browser(), "/servlet/InfoServlet?plain");
		s = mgr.getSession(lastCreated());
		assertEquals("localhost", s.clientHost);
		assertEquals("127.0.0.1", s.clientHostIP);
	}
}
