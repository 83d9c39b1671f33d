package engineering.provider.nastran;

import java.rmi.Remote;

/**
 * NastranRemoteInterface is the remote service interface implemented by the
 * NastranProviderImpl service provider.
 */
public interface NastranRemoteInterface extends NastranInterface, Remote {

}
