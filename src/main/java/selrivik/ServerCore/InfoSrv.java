package selrivik.ServerCore;

import selrivik.ClntLib.InfoLog;
import selrivik.SessionMgr.ISSessionMgr;

import java.net.InetAddress;

/**
 * The information server's core, as far as the session manager uses it, and the start of the
 * session manager program: InfoSrv [port [host [infohome]]].
 */
public class InfoSrv {
	/** The address the session manager listens on and gives as its own. */
	public static InetAddress my_ip = InetAddress.getLoopbackAddress();
	public static InfoLog LOG = new InfoLog();
	public static int serverID = 1;

	public static int getServerID() {
		return serverID;
	}

	/** Applet connections belong to the wider information server; a session's end is logged. */
	public static void closeConnectionsInSession(String sid) {
		// Category 10, level 1: printed only while LOG.traceLvl is at least 1.
		LOG.infoLog(10, 1, 0, "close applet connections of session " + sid);
	}

	public static void main(String[] args) throws Exception {
		// The port is 7000 when none is given; a non-numeric port throws before anything starts.
		ISSessionMgr mgr = new ISSessionMgr(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
		// This is set after the manager is built and before run(). The listener's init binds its
		// server socket to my_ip.
		my_ip = InetAddress.getByName(args.length > 1 ? args[1] : "localhost");
		if (args.length > 2)
			mgr.setInfohome(args[2]);
		mgr.run();
	}
}
