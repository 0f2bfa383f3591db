package selrivik.servlets.custintgrfwk;

import java.util.EventObject;

/**
 * A session of a proxy was created or removed; the source is the session's key.
 */
public class ISSessionLifeCycleEvent extends EventObject {
	public ISSessionLifeCycleEvent(String sessionKey) {
		super(sessionKey);
	}

	public String getSessionKey() {
		// The cast holds because the constructor takes only a String.
		return (String)getSource();
	}
}
