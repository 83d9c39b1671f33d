/*
 * Contract for objects that write the mstcgeom input file.
 */
package engineering.provider.mstcgeom;

import java.io.File;
import java.io.Serializable;

public interface MstcGeomInputGeneratorInterface extends Serializable {
	public void writeGeomInputFile(File file) throws Exception;
}
