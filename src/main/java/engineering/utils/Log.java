/*
 * Hands out the java.util.logging logger named engineering.provider.
 */
package engineering.utils;

import java.util.logging.Logger;

/**
 * The engineering loggers.
 */
public class Log {

	public static Logger getEngineeringProviderLog() {
		return Logger.getLogger("engineering.provider");
	}
}
