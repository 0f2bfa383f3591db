package selrivik.SessionMgr;

import java.io.IOException;

/**
 * The router of a session manager, proxy or client: hands each message it receives to its
 * owner and writes the messages routed through it.
 */
public class ISSessionRouter extends ISRouter {
	ISSessionInt sessMgr;
	/** the listener that accepted this router's connection; null on a proxy or client */
	ISSessionListener lsnr;

	/** A router that connects to the session manager at infohost:infoport. */
	public ISSessionRouter(String host, int port, ISSessionInt owner, String infohost, int infoport) {
		super(host, port, infohost, infoport);
		sessMgr = owner;
	}

	/** A router for a connection that the listener accepted. */
	ISSessionRouter(int port, ISSessionInt owner, ISSessionListener lsnr) {
		super(port);
		sessMgr = owner;
		this.lsnr = lsnr;
	}

	void addMsg(ISSessionMsg m) {
		sessMgr.addMsg(m);
	}

	/**
	 * Writes the message. A proxy's or client's router whose connection never came connects
	 * here, and starts its receiving thread again if that has ended; a message from port 0 (any)
	 * comes from the port that the router connected from.
	 */
	public void route(ISSessionMsg m) {
		if (lsnr == null) {
			if (sock == null && connect() && !initialized) {
				brokenPipe = false;
				new Thread(this).start();
			}
			// Routers made by the listener keep the sender's fromPort as given.
			if (m.fromPort == 0)
				m.fromPort = port;
		}
		// The message always goes to this connection's peer, whatever m.reqHost and m.reqPort say.
		sendMsg(m.reqSessionID, remoteAddr, remotePort, m.getBytes());
	}

	/** The receiving loop has ended: the owner learns of a connection that has ended. */
	public void cleanup() {
		if (sock != null) {
			try {
				sock.close();
			}
			catch (IOException e) {
			}
			// Only a proxy or client is told that its router is gone; it happens only when a
			// socket existed.
			if (lsnr == null)
				sessMgr.setRouter(null);
		}
		// A listener's router always leaves the table, even without a socket.
		if (lsnr != null)
			lsnr.removeRouter(this);
	}
}
