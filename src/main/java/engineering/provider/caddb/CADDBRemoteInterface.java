/*
 * Combines the CADDB query operations with Remote for RMI use.
 */
package engineering.provider.caddb;

import java.rmi.Remote;

public interface CADDBRemoteInterface extends CADDBInterface, Remote {
}
