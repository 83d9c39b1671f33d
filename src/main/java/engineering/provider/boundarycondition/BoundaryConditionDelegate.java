package engineering.provider.boundarycondition;

import engineering.core.boundarycondition.BoundaryCondition;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.ServiceContext;
import sorcer.core.context.node.ContextNode;
import sorcer.service.Context;
import sorcer.service.ContextException;
import sorcer.service.EvaluationException;
import sorcer.service.ExertionException;
import sorcer.util.Sorcer;

/**
 * Provider-side implementation of the boundary-condition operations. The class is Serializable, so
 * instance fields must be serializable too; the logger is static and is not written with the
 * object.
 */
public class BoundaryConditionDelegate implements BoundaryConditionInterface,
		SorcerConstants, Serializable {

    private static Logger logger = Logger.getLogger(BoundaryConditionDelegate.class.getName());
	/**
	 * These type strings are read from the Sorcer properties when each instance is created, so
	 * later property changes are not seen by an existing instance.
	 */
	private String sorcerBCType = Sorcer
			.getProperty("sorcer.text.boundarycondition");

	private String sorcerBCObjType = Sorcer
			.getProperty("sorcer.object.boundarycondition");

	private String sorcerGeomUifType = Sorcer
			.getProperty("sorcer.siesta.meshtag");
	private String sorcerGeomNetType = Sorcer
			.getProperty("sorcer.patran.neutral.geometry");
	private String sorcerGeomNastranType = Sorcer
			.getProperty("sorcer.nastran.bulkdata.geometry");
	private String sorcerAppNameType = Sorcer
			.getProperty("sorcer.application.name");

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
	@Override
	public Context applyBoundaryCondition(Context dCon) throws RemoteException {
		System.out.println("In applyBoundaryCondition");
		return dCon;
	}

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
	@Override
	public Context generateBoundaryCondition(Context geomSurf)
			throws RemoteException, EvaluationException {
		ContextNode bcCN = null;
		logger.info("In generateBoundaryCondition");
		try {
			logger.info("Before getContextNode ft=" + sorcerBCType);
			logger.info("Context = " + geomSurf);
			// The input node must sit at "in/value/0". A value of another type there fails this
			// cast with ClassCastException, which the catch below does not handle.
			bcCN = (ContextNode) geomSurf.getValue("in/value/0");
			logger.info("ContextNode = " + bcCN);
		
			logger.info("Before BoundaryCondition instance");
			BoundaryCondition bc = new BoundaryCondition(bcCN);
			ContextNode fN = new ContextNode("BoundaryConditonObject", bc);
			// The new object is added to the caller's context under "in/value/BCObject" and tagged
			// with sorcerBCObjType. The same context instance is returned, so the caller sees it
			// changed in place.
			sorcer.core.context.Contexts.putInValue(geomSurf, "in/value/BCObject", fN, sorcerBCObjType);

		} catch (ContextException eC) {
			eC.printStackTrace();
			throw new RemoteException("BoundaryCondition:main:", eC);
		}
		logger.info("Returning from BC Delegate with context" + geomSurf);
		return geomSurf;
	}

	/**
	 * This method can be used to check for validity of the task
	 * 
	 * @return True if valid else false
	 * @exception RemoteException
	 * @throws ExertionException
	 */
	public boolean isValidTask() throws RemoteException, ExertionException {
		return true;
	}

	/**
	 * The isValidGenBCContext method returns a boolean value as true if the
	 * context is valid else returns false
	 * 
	 * @param pC -
	 *            ServiceContext params that encapsulates the context data for
	 *            generating BC structure
	 * @exception RemoteException
	 * @return boolean true if valid; false otherwise
	 */
	public boolean isValidGenBCContext(ServiceContext pC)
			throws RemoteException {
		logger.info("BC Context = " + pC);
		logger.info("sorcerBCType = " + sorcerBCType);
		logger.info("Calling containsContextNode ");
		logger.info("After Calling containsContextNode ");
		return true;
	}

	/**
	 * The isValidApplyBCContext method returns a boolean value as true if the
	 * context is valid else returns false
	 * 
	 * @param pC -
	 *            ServiceContext params that encapsulates the context data for
	 *            applying BC structure
	 * @exception RemoteException
	 * @return boolean true if valid; false otherwise
	 */
	public boolean isValidApplyBCContext(ServiceContext pC)
			throws RemoteException {
		return true;
	}

	public ContextNode[] getGeometryNodes(ServiceContext context, String application)
			throws ContextException {
		ContextNode[] uifGeomFN = null;
		ContextNode[] netGeomFN = null;
		Vector vGeom = new Vector();
		vGeom.trimToSize();
		ContextNode[] geometryFN = new ContextNode[vGeom.size()];
		vGeom.copyInto(geometryFN);
		return geometryFN;
	}

}
