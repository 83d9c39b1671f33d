/*
 * Declares one RMI call that takes a service Context and returns a Context.
 */
package engineering.provider.aero2s;

import java.rmi.Remote;
import java.rmi.RemoteException;

import sorcer.service.Context;

public interface Aero2sRemoteInterface extends Remote {

	public Context executeAero2s(Context context) throws RemoteException;
}
