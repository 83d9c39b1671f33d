/*
 * Marks the WingDes operations as callable through Java RMI.
 */
package engineering.provider.wingdes;

import java.rmi.Remote;

public interface WingDesRemoteInterface
	extends WingDesInterface, Remote {
}
