package selrivik.SessionMgr;

/**
 * Registers with a session manager, binds to an application and sends each request, printing
 * each reply:
 * ISSessionClientExample host port appl user password request...
 */
public class ISSessionClientExample {
	public static void main(String[] args) {
		// At least five arguments are needed; fewer throw before anything is sent.
		ISSessionClient client = new ISSessionClient(1, 0, args[0], Integer.parseInt(args[1]), null, "localhost");
		client.init();
		ISSession s = client.newSession(args[2], args[3], args[4], "localhost", 0, "localhost", 0);
		if (s == null) {
			System.out.println("newSession refused");
			System.exit(1);
		}
		System.out.println("session " + s.getSessionID() + " bound to " + args[2]);
		// Requests start at args[5]. Each is sent as type 0 and its reply printed in order.
		for (int i = 5; i < args.length; i++) {
			ISSessionMsg m = ISSession.genMsg(s, args[i], (byte)0);
			client.routeMsg(m);
			System.out.println("reply: " + new String(m.getMessageBody()));
		}
		client.finalize();
		System.exit(0);
	}
}
