package selrivik.ClntLib;

import java.util.Hashtable;

/**
 * The logs that the information server keeps for a client session, by session key. The session
 * manager destroys a session's log when the session ends.
 */
public class ClntSessionLogFactory {
	static Hashtable logs = new Hashtable();

	/**
	 * sid must not be null, since Hashtable rejects null keys; a key with no log is ignored.
	 */
	public static void destroyClntSessionLog(String sid) {
		logs.remove(sid);
	}
}
