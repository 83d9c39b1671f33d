/*
 * Makes the FLOPS operations an RMI remote interface that providers can export.
 */
package engineering.provider.flops;

import java.rmi.Remote;

public interface FlopsRemoteInterface extends FlopsInterface, Remote {

}
