package engineering.provider.wingnoise;

import java.rmi.Remote;

/**
 * Remote interface for the wingnoise provider server.
 *
 */
public interface WingNoiseRemoteInterface extends WingNoiseInterface, Remote {
}
