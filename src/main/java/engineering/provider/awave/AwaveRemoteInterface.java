package engineering.provider.awave;

import java.rmi.Remote;

/**
 * This is the communication interface for the AWAVE sub component.
 */
public interface AwaveRemoteInterface extends AwaveInterface, Remote {

	// all remote methods must throw RemoteException.
}
