package engineering.provider.friction;

import java.rmi.Remote;

/**
 * A basic remote interface used for FrictionProviderImpl
 */
public interface FrictionRemoteInterface extends FrictionInterface, Remote {

}
