/*
 * Remote form of the mission service, implemented by the provider.
 */
package engineering.provider.hybridperf;

import java.rmi.Remote;

public interface HybridPerfRemoteInterface extends HybridPerfInterface, Remote {
}
