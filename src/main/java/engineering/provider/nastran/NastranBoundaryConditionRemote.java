/*
 * Declares no members of its own, only extending BoundaryConditionRemoteInterface.
 */
package engineering.provider.nastran;

import engineering.provider.boundarycondition.BoundaryConditionRemoteInterface;

public interface NastranBoundaryConditionRemote extends BoundaryConditionRemoteInterface{

}
