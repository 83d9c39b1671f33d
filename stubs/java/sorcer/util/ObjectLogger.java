// Stand-in for SORCER's sorcer.util.ObjectLogger, written from its callers in this project.
package sorcer.util;

import java.io.File;
import java.rmi.MarshalledObject;
import java.util.logging.Logger;

public class ObjectLogger {

	private static final Logger logger = Logger.getLogger(ObjectLogger.class.getName());

	/** a debug copy of the object; a logger, so a file that cannot be written is only logged */
	public static void persistAnnotatedMarshalled(File file, Object object) throws Exception {
		try {
			GenericUtil.writeObjectToFile(file, new MarshalledObject<Object>(object));
		} catch (Exception e) {
			logger.warning("could not log " + object + " to " + file + ": " + e);
		}
	}
}
