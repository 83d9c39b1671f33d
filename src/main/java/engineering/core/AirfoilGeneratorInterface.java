package engineering.core;

import java.io.File;
import java.io.Serializable;

/**
 * Writes an airfoil's coordinates for the noise programs; the requestor hands
 * in an implementation.
 */
public interface AirfoilGeneratorInterface extends Serializable {

	/**
	 * Writes the airfoil's coordinates into airfoilFile; any failure propagates to the caller as
	 * an exception.
	 */
	void writeAirfoilFile(File airfoilFile) throws Exception;
}
