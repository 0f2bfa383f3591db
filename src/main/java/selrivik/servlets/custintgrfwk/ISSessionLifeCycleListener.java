package selrivik.servlets.custintgrfwk;

import java.util.EventListener;

/**
 * Told of each session that a proxy creates or removes; registered with
 * ViadorSessionUtils.addSessionLifeCycleListener.
 */
public interface ISSessionLifeCycleListener extends EventListener {
	void sessionCreated(ISSessionLifeCycleEvent e);

	/**
	 * Also called when a session is logged out.
	 */
	void sessionRemoved(ISSessionLifeCycleEvent e);
}
