/*
 * Joins the ParaView contract with java.rmi.Remote for RMI calls.
 */
package engineering.provider.paraview;

import java.rmi.Remote;

public interface ParaViewRemoteInterface extends ParaViewInterface, Remote {

}
