/*
 * Marks the boundary-condition operations as Remote for RMI use.
 */
package engineering.provider.boundarycondition;

import java.rmi.Remote;

public interface BoundaryConditionRemoteInterface extends Remote,
		BoundaryConditionInterface {
}
