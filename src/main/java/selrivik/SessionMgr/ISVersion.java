/*
 * Holds the session manager's version string and returns it unchanged.
 */
package selrivik.SessionMgr;

public class ISVersion {
	static final String VERSION = "1.0";

	public static String getV() {
		return VERSION;
	}
}
