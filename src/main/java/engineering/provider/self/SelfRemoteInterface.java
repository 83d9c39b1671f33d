/*
 * Marks SelfInterface as a remote RMI interface, adding no methods.
 */
package engineering.provider.self;

import java.rmi.Remote;

public interface SelfRemoteInterface extends SelfInterface, Remote{

}
