package selrivik.servlets.custintgrfwk;

import java.util.Vector;

/**
 * Session settings and listeners for an integrating application.
 */
public class ViadorSessionUtils {
	static Vector listeners = new Vector();

	public static Vector getSessionLifeCycleListeners() {
		// Returns the list itself, not a copy, so changes through it change the registered
		// listeners.
		return listeners;
	}

	public static void addSessionLifeCycleListener(ISSessionLifeCycleListener l) {
		// A listener added twice is kept twice.
		listeners.addElement(l);
	}

	/** Whether sessions may follow the login's cookie: system property selrivik.cookieSupport, default true. */
	public static boolean isCookieSupportOn() {
		return Boolean.parseBoolean(System.getProperty("selrivik.cookieSupport", "true"));
	}
}
