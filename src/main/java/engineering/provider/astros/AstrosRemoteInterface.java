/*
 * Makes the Astros operations an RMI remote type by adding java.rmi.Remote.
 */
package engineering.provider.astros;

import java.rmi.Remote;

public interface AstrosRemoteInterface extends AstrosInterface, Remote {

}
