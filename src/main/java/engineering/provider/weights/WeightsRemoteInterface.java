/*
 * Makes the weights service interface an RMI remote interface.
 */
package engineering.provider.weights;

import java.rmi.Remote;

public interface WeightsRemoteInterface extends WeightsInterface, Remote {

}
