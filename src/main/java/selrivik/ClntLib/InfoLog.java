package selrivik.ClntLib;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The information server's log: time-stamped lines on standard output, written when their
 * level is within the trace level.
 */
public class InfoLog {
	public int traceLvl = 1;

	public static String getDateTime(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d);
	}

	public void infoLog(int category, int lvl, int severity, String msg) {
		// A higher lvl means more detail. With traceLvl 1, only levels 0 and 1 are printed.
		if (lvl <= traceLvl)
			System.out.println(getDateTime(new Date()) + " [" + category + "/" + severity + "] " + msg);
	}
}
