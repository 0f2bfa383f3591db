package selrivik.SessionMgr;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The application table, read from every copy of the resource ISSessionAppl.properties on the
 * class path. Each entry is: name = id, timeout in ms (0: none), needs user authentication,
 * class of the application object (an ISSessionApplInt), parameter.
 */
public class ISSessionAppl {
	static final String RESOURCE = "selrivik/SessionMgr/ISSessionAppl.properties";
	static final int ID = 0, TIMEOUT = 1, AUTHUSER = 2, CLASS = 3, PARAM = 4;

	Hashtable byName = new Hashtable();
	Hashtable byID = new Hashtable();

	public ISSessionAppl() {
		try {
			// Each copy of the resource on the class path is read in turn. A name in a later copy
			// replaces the earlier entry.
			Enumeration urls = ISSessionAppl.class.getClassLoader().getResources(RESOURCE);
			while (urls.hasMoreElements()) {
				Properties p = new Properties();
				InputStream in = ((URL)urls.nextElement()).openStream();
				try {
					p.load(in);
				}
				finally {
					in.close();
				}
				for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
					String name = (String)e.nextElement();
					// The limit of 5 keeps commas inside the parameter, and copyOf pads missing
					// fields. For example, "3,0,false,x.Y,a,b" gives the param "a,b", while
					// "3,0,false,x.Y" gives "".
					String[] f = Arrays.copyOf(p.getProperty(name).split(",", PARAM + 1), PARAM + 1);
					for (int i = 0; i < f.length; i++)
						f[i] = f[i] == null ? "" : f[i].trim();
					byName.put(name, f);
					// Two names with the same id share one byID entry, and the last one read wins.
					byID.put(f[ID], f);
				}
			}
		}
		catch (IOException e) {
			ISLog.log(0, "**** ISSessionAppl: cannot read " + RESOURCE + ": " + e);
		}
	}

	private String field(Hashtable t, String key, int i) {
		String[] f = key == null ? null : (String[])t.get(key);
		return f == null ? null : f[i];
	}

	/** The application's id, or null when it is not in the table. */
	public String getApplID(String appl) {
		return field(byName, appl, ID);
	}

	public long getApplTimeout(String applID) {
		// An unknown id or an empty timeout throws NumberFormatException.
		return Long.parseLong(field(byID, applID, TIMEOUT));
	}

	public boolean getApplAuthUser(String appl) {
		// An unknown application or anything but "true" (case ignored) gives false.
		return Boolean.parseBoolean(field(byName, appl, AUTHUSER));
	}

	public String getApplParam(String applID) {
		return field(byID, applID, PARAM);
	}

	/** A new application object for a session, or null when it cannot be made. */
	public Object getApplObj(String applID) {
		String cls = field(byID, applID, CLASS);
		try {
			// This needs an accessible no-argument constructor. An unknown id makes cls null, and
			// that failure is caught too.
			return Class.forName(cls).getDeclaredConstructor().newInstance();
		}
		catch (Exception e) {
			ISLog.log(0, "**** ISSessionAppl: cannot make " + cls + " for appl " + applID + ": " + e);
			return null;
		}
	}
}
