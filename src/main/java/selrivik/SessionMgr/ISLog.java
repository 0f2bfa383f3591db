package selrivik.SessionMgr;

/**
 * The session manager's trace log: a line is written when its level is within traceLvl.
 */
public class ISLog {
	/**
	 * At 0 only level-0 lines are written, which are the "****" errors.
	 */
	public static int traceLvl = 0;

	public static boolean isLogEnabled(int lvl) {
		return lvl <= traceLvl;
	}

	public static void log(int lvl, String msg) {
		if (isLogEnabled(lvl))
			System.out.println(msg);
	}
}
