package selrivik.SessionMgr;

/**
 * An application object of a session on the session manager (see ISSessionAppl).
 */
public interface ISSessionApplInt {
	/** Called when the session is bound to the application; false refuses the binding. */
	boolean init(ISSessionMgr sessMgr, String sessionKey, String infohome, String param);

	/** A message for the session, handed over by a worker. */
	void processMsg(ISSessionMsg m);
}
