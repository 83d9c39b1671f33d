/*
 * Remote form of the mstcgeom service interface, for RMI-based callers.
 */
package engineering.provider.mstcgeom;

import java.rmi.Remote;

public interface MstcGeomRemoteInterface extends MstcGeomInterface, Remote {

}
