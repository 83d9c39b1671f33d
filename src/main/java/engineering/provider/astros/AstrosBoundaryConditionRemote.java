/*
 * Joins the boundary-condition and Astros remote contracts into one interface type.
 */
package engineering.provider.astros;

import engineering.provider.boundarycondition.BoundaryConditionRemoteInterface;

public interface AstrosBoundaryConditionRemote extends BoundaryConditionRemoteInterface, AstrosRemoteInterface {
}
