/*
 * Runs a blocking accept loop on its own thread, which returns at once unless init opened the
 * server socket first. Each accepted socket gets a router wired to its streams, filed under the
 * peer's host:port key, and started on a new thread. shutdown stops the loop, then shuts down and
 * disconnects every router held.
 */
package selrivik.SessionMgr;

import selrivik.ServerCore.InfoSrv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Accepts the connections of proxies and clients on the session manager's port and keeps a
 * router for each, by the peer's address and port.
 */
public class ISSessionListener implements Runnable {
	ISSessionMgr mgr;
	int port;
	ServerSocket serverSock;
	Hashtable routers = new Hashtable();
	boolean shutdown = false;

	public ISSessionListener(ISSessionMgr mgr, int port) {
		this.mgr = mgr;
		this.port = port;
	}

	public void init() {
		try {
			// The backlog is 50 and the socket binds only to InfoSrv.my_ip; on failure serverSock
			// stays null.
			serverSock = new ServerSocket(port, 50, InfoSrv.my_ip);
		}
		catch (IOException e) {
			ISLog.log(0, "**** Listener: cannot listen on " + InfoSrv.my_ip + ":" + port + ": " + e);
		}
	}

	public void run() {
		while (!shutdown && serverSock != null) {
			try {
				Socket s = serverSock.accept();
				// The router gets the accepted streams instead of connecting, and a non-null lsnr
				// changes how its route and cleanup behave.
				ISSessionRouter r = new ISSessionRouter(s.getLocalPort(), mgr, this);
				r.sock = s;
				r.rcvSock = new BufferedInputStream(s.getInputStream());
				r.sndSock = new BufferedOutputStream(s.getOutputStream());
				r.remoteAddr = s.getInetAddress();
				r.remotePort = s.getPort();
				r.connected = true;
				// shutdown sets its flag under this same lock, so a socket accepted during
				// shutdown is closed rather than filed after the routers were closed.
				synchronized (routers) {
					if (shutdown) { // accepted while shutdown closed the socket
						s.close();
						break;
					}
					routers.put(makeRouterKey(r.remoteAddr.getHostAddress(), r.remotePort), r);
				}
				ISLog.log(2, "Listener accepted " + r.remoteAddr.getHostAddress() + ":" + r.remotePort);
				new Thread(r).start();
			}
			catch (IOException e) {
				// Closing the socket in shutdown makes accept throw, and the flag keeps that
				// expected failure out of the log.
				if (!shutdown)
					ISLog.log(0, "**** Listener: accept failed: " + e);
			}
		}
	}

	public static String makeRouterKey(String host, int port) {
		return host + ":" + port;
	}

	/** The router to the message's receiver, or null. */
	public ISSessionRouter getRouter(ISSessionMsg m) {
		return (ISSessionRouter)routers.get(makeRouterKey(m.reqHost, m.reqPort));
	}

	void removeRouter(ISSessionRouter r) {
		String key = makeRouterKey(r.remoteAddr.getHostAddress(), r.remotePort);
		synchronized (routers) {
			// An older router's cleanup must not drop a newer router filed under the same address
			// and port.
			if (routers.get(key) == r)
				routers.remove(key);
		}
	}

	public void dumpRouters() {
		for (Enumeration e = routers.keys(); e.hasMoreElements();)
			ISLog.log(0, "      router " + e.nextElement());
	}

	public void shutdown() {
		synchronized (routers) {
			shutdown = true;
		}
		try {
			if (serverSock != null)
				serverSock.close();
		}
		catch (IOException e) {
		}
		for (Enumeration e = routers.elements(); e.hasMoreElements();) {
			ISSessionRouter r = (ISSessionRouter)e.nextElement();
			r.shutDown();
			r.disconnect();
		}
	}
}
