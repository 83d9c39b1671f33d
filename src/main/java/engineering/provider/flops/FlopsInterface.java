/*
 * Declares three remotely callable FLOPS operations, each taking a service context and returning a
 * context.
 */
package engineering.provider.flops;

import java.rmi.RemoteException;

import sorcer.service.Context;

public interface FlopsInterface {
    public Context executeFlops(Context context) throws RemoteException;
    public Context executeEnggen(Context context) throws RemoteException;
    public Context executeTakeoff(Context context) throws RemoteException;
}
