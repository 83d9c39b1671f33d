package engineering.provider.boundarycondition;

import java.rmi.RemoteException;

import sorcer.service.Context;
import sorcer.service.EvaluationException;

/**
 * Operations shared by the local delegate and the remote interface. Both take a context and return
 * a context holding the result. RemoteException is declared here so the same signatures can be
 * used over RMI.
 */
public interface BoundaryConditionInterface {
	/**
	 * The applyBoundaryCondition applies a BoundaryCondition object to the
	 * geometry object of the specified discipline. Discipline is embedded in
	 * the passed context
	 * 
	 * @param dCon -
	 *            ServiceContext that encapsulates the alias ContextNode for
	 *            the BoundaryCondition object, discipline name
	 * @return ServiceContext that encapsulates the result of the applied
	 *         BoundaryCondition
	 * @exception RemoteException
	 */
	public Context applyBoundaryCondition(Context dCon)
			throws EvaluationException, RemoteException;

	/**
	 * The generateBoundaryCondition generates a BoundaryCondition object from
	 * the specified text representation (as ContextNode). The text
	 * representation could be in Siesta, Patran, etc. as indicated by a
	 * discipline term the context paths
	 * 
	 * @param geomSurf
	 *            - ServiceContext that encapsulates the alias ContextNode for
	 *            the geometry, discipline name
	 * @return ServiceContext that encapsulates the BoundaryCondition object
	 * @exception RemoteException
	 */
	public Context generateBoundaryCondition(Context geomSurf)
			throws EvaluationException, RemoteException;
}
