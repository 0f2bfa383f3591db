/*
 * Builds the session manager's banner text, ending with ISVersion's version string.
 */
package selrivik.SessionMgr;

public class ISCopyright {
	public static String getCR() {
		return "Session manager for the information server, version " + ISVersion.getV();
	}
}
