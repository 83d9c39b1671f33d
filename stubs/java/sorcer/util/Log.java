// Stand-in for SORCER's sorcer.util.Log (logger factory).
package sorcer.util;

import java.util.logging.Logger;

public class Log {

	public static Logger getTestLog() {
		return Logger.getLogger("sorcer.test");
	}
}
