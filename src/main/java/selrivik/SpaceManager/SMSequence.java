package selrivik.SpaceManager;

import java.util.Hashtable;

/**
 * Named sequences of the information space: getNext gives the next value of a counter per name,
 * starting at 1.
 */
public class SMSequence {
	/** Bits of a sequence value that carry the server instance. */
	static final int MAX_INST_BIT = 8;
	static Hashtable seqs = new Hashtable();

	/**
	 * Synchronized so that the read and the put act as one step and no two callers get the same
	 * value for one name.
	 */
	public static synchronized int getNext(String name) {
		Integer cur = (Integer)seqs.get(name);
		int next = (cur == null) ? 1 : cur.intValue() + 1;
		seqs.put(name, Integer.valueOf(next));
		return next;
	}

	public static int getMaxInstBit() {
		return MAX_INST_BIT;
	}
}
