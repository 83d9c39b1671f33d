/*
 * Marks the Tornado service interface as Remote for RMI export.
 */
package engineering.provider.tornado;

import java.rmi.Remote;

public interface TornadoRemoteInterface extends TornadoInterface, Remote {

}
