// Stand-in for SORCER's sorcer.util.SorcerUtil.
package sorcer.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SorcerUtil {

	public static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
