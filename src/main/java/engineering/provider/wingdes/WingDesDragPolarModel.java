/*
 * Builds a parametric model whose input and output variables are the caller's two lists, with the
 * constant, invariant, linked, constraint, watchable and objective categories each given an empty
 * list. It then returns a copy of that model. The requestor's run method does nothing, so the
 * class serves as a holder for this static factory.
 */
package engineering.provider.wingdes;

import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.model.var.ParametricModel;
import sorcer.core.requestor.SorcerRequestor;
import sorcer.util.Log;
import sorcer.util.ObjectCloner;
import sorcer.vfe.util.VarList;

public class WingDesDragPolarModel extends SorcerRequestor implements SorcerConstants {
	
	private static Logger logger = Log.getTestLog();

	public WingDesDragPolarModel() {
	}

	@Override
	protected void run(String... args) throws Exception {
		// do nothing
	}

	/**
	 * The two lists become the model's inputs and outputs; nothing in them is checked here.
	 */
	public static ParametricModel getParametricModel(VarList indpVs, VarList depVs) {
		new WingDesDragPolarModel();

		logger.info(">>>>>>>>>>>>>> Beginning defining & configuring model");
		ParametricModel omodel = null;
		try {
			omodel = new ParametricModel("WingDes Parametric Model");

			omodel.putConstantVars(new VarList());
			omodel.putInvariantVars(new VarList());
			omodel.putLinkedVars(new VarList());
			omodel.putConstraintVars(new VarList());
			omodel.putWatchableVars(new VarList());

			omodel.putObjectiveVars(new VarList());

			omodel.putInputVars(indpVs);
			omodel.putOutputVars(depVs);
			omodel.putObjectiveVars(new VarList());
			omodel.putConstraintVars(new VarList());

			logger.info(">>>>>>>>>>>>>> Done defining & configuring model");

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The caller receives the result of cloneAnnotatedWithNewIDs, not the configured model
		// itself.
		return (ParametricModel) ObjectCloner.cloneAnnotatedWithNewIDs(omodel);
	}
}
