package selrivik.SessionMgr;

/**
 * What a session manager, proxy or client is to its router and sessions.
 */
public interface ISSessionInt {
	/** A message received by the router. */
	void addMsg(ISSessionMsg m);

	/** null when the router's connection has ended. */
	void setRouter(ISSessionRouter router);
}
