/*
 * Declares the single mission-evaluation service and the provider name used for it.
 */
package engineering.provider.hybridperf;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;

public interface HybridPerfInterface extends SorcerConstants {

    public static final String providerName = "Engineering-HybridPerf";

    public Context<?> doEvaluateMission(Context<?> contextIn) throws RemoteException;

}
