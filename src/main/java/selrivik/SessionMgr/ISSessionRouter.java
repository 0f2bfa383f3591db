package selrivik.SessionMgr;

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

	public void route(ISSessionMsg m) {
		sendMsg(m.reqSessionID, remoteAddr, remotePort, m.getBytes());
	}

	/** The connection has ended. */
	public void cleanup() {
		disconnect();
		if (lsnr != null)
			lsnr.removeRouter(this);
		else
			sessMgr.setRouter(null);
	}
}
