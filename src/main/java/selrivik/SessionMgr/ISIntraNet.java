package selrivik.SessionMgr;

/**
 * The intranet: the addresses of its allowed entries (see ISAuthIP).
 */
public class ISIntraNet extends ISAuthIP {
	/**
	 * This uses the same rule as authIP: matched by an allowed entry and by no disallowed one.
	 */
	public boolean isIntraNet(byte[] addr) {
		return authIP(addr);
	}
}
