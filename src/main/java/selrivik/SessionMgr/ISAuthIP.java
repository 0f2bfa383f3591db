package selrivik.SessionMgr;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * IP authorization: an address is authorized when it matches an allowed entry and no
 * disallowed one. An entry is an address and a mask (all ones when none is given).
 */
public class ISAuthIP {
	Vector allowed = new Vector();
	Vector disallowed = new Vector();

	public void addAllowed(String host) {
		add(allowed, host, null);
	}

	public void addAllowed(String ip, String mask) {
		add(allowed, ip, mask);
	}

	public void addDisAllowed(String ip, String mask) {
		add(disallowed, ip, mask);
	}

	private void add(Vector v, String ip, String mask) {
		try {
			// A host name is resolved once, here; later changes to its address are not seen.
			byte[] a = InetAddress.getByName(ip).getAddress();
			byte[] m = new byte[a.length];
			// With no mask, all bits are ones, so the entry matches exactly one address.
			if (mask == null)
				Arrays.fill(m, (byte)0xff);
			else
				m = InetAddress.getByName(mask).getAddress();
			v.addElement(new byte[][] { a, m });
		}
		catch (UnknownHostException e) {
			// An entry that cannot be resolved is logged and dropped, so it never matches.
			ISLog.log(0, "**** " + getClass().getName() + ": unknown address " + ip + "/" + mask);
		}
	}

	public boolean authIP(byte[] addr) {
		// An empty allowed list authorizes nothing. A disallowed match overrides any allowed one.
		return matches(allowed, addr) && !matches(disallowed, addr);
	}

	private static boolean matches(Vector v, byte[] addr) {
		for (int i = 0; i < v.size(); i++) {
			byte[][] e = (byte[][])v.elementAt(i);
			// Entries of the other address family never match: a 4-byte IPv4 entry against a
			// 16-byte IPv6 address. The same holds for a mask whose length differs from its
			// address.
			boolean match = e[0].length == addr.length && e[1].length == addr.length;
			for (int j = 0; match && j < addr.length; j++)
				match = (addr[j] & e[1][j]) == (e[0][j] & e[1][j]);
			if (match)
				return true;
		}
		return false;
	}

	/**
	 * Entries separated by commas, semicolons or spaces, each "address" or "address/mask".
	 * @return {address, mask or null} for each entry, or null for no list
	 */
	public static String[][] parseHostArray(String list) {
		if (list == null)
			return null;
		StringTokenizer st = new StringTokenizer(list, ",; ");
		// The array is sized by the token count, so a list of only separators gives an empty
		// array, not null.
		String[][] hosts = new String[st.countTokens()][];
		for (int i = 0; st.hasMoreTokens(); i++) {
			String t = st.nextToken();
			int k = t.indexOf('/');
			// Only the first '/' splits the entry; everything after it is the mask.
			hosts[i] = k < 0 ? new String[] { t, null } : new String[] { t.substring(0, k), t.substring(k + 1) };
		}
		return hosts;
	}

	private static String toString(Vector v) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			byte[][] e = (byte[][])v.elementAt(i);
			try {
				b.append(' ').append(InetAddress.getByAddress(e[0]).getHostAddress()).append('/').append(InetAddress.getByAddress(e[1]).getHostAddress());
			}
			catch (UnknownHostException ex) {
			}
		}
		return b.toString();
	}

	public String toString() {
		return getClass().getName() + " allowed:" + toString(allowed) + " disallowed:" + toString(disallowed);
	}
}
