package engineering.provider.mstcperf;

import java.rmi.Remote;

/**
 * A Remote interface for an interface. This enables the interface to be exported via RMI.
 */
public interface MstcPerfRemoteInterface extends MstcPerfInterface, Remote {}
