// Stand-in for SORCER's sorcer.core.context.model.var.ParametricModel; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.core.context.model.var;

import java.io.Serializable;

import sorcer.service.Context;
import sorcer.service.EvaluationException;
import sorcer.vfe.util.VarList;

public class ParametricModel extends VarModel {

	private static final long serialVersionUID = 1L;

	/** evaluation strategy of a ParametricContext (built by sorcer.vo.operator.par) */
	public static class Strategy implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	public ParametricModel(String name) {
	}

	public void putConstantVars(VarList vars) {
	}

	public void putInvariantVars(VarList vars) {
	}

	public void putLinkedVars(VarList vars) {
	}

	public void putConstraintVars(VarList vars) {
	}

	public void putWatchableVars(VarList vars) {
	}

	public void putObjectiveVars(VarList vars) {
	}

	public void putInputVars(VarList vars) {
	}

	public void putOutputVars(VarList vars) {
	}

	public VarList getInputVars() {
		throw new UnsupportedOperationException("ParametricModel.getInputVars: not implemented yet");
	}

	public Context evaluate(Context context) throws EvaluationException {
		throw new UnsupportedOperationException("ParametricModel.evaluate: not implemented yet");
	}
}
