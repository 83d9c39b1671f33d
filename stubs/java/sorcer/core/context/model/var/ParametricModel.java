// Stand-in for SORCER's sorcer.core.context.model.var.ParametricModel: evaluates its output vars for each row of a
// parametric table of input-var values (sequentially; the strategy's parallelism is not needed here).
package sorcer.core.context.model.var;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import sorcer.core.context.model.explore.ParametricContext;
import sorcer.service.Context;
import sorcer.service.EvaluationException;
import sorcer.vfe.ServiceEvaluator;
import sorcer.vfe.Var;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.VarList;

public class ParametricModel extends VarModel {

	private static final long serialVersionUID = 1L;

	/** evaluation strategy of a ParametricContext (built by sorcer.vo.operator.par): the model factory's signature */
	public static class Strategy implements Serializable {
		private static final long serialVersionUID = 1L;
		private final sorcer.eo.operator.Signature signature;

		public Strategy(sorcer.eo.operator.Signature signature) {
			this.signature = signature;
		}
	}

	private final String name;
	private final VarList inputVars = new VarList();
	private final VarList outputVars = new VarList();

	public ParametricModel(String name) {
		this.name = name;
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
		inputVars.addAll(vars);
		this.vars.addAll(vars);
	}

	public void putOutputVars(VarList vars) {
		outputVars.addAll(vars);
		this.vars.addAll(vars);
	}

	public VarList getInputVars() {
		return inputVars;
	}

	private Var inputVar(String name) throws EvaluationException {
		for (Var var : inputVars)
			if (var.getName().equals(name))
				return var;
		throw new EvaluationException(this.name + ": no input var " + name);
	}

	/**
	 * For each row of the context's parametric table (columns = input var names): sets the input vars (their
	 * persisters write the values into the input files), runs each output var's evaluator once and passes its
	 * result through the var's filter. The out table has the input columns and one column per output var.
	 * A case that fails stops the evaluation with the case named.
	 */
	@SuppressWarnings("unchecked")
	public Context evaluate(Context context) throws EvaluationException {
		ParametricContext pc = (ParametricContext) context;
		Table in = pc.getParametricTable();
		List<String> columns = new ArrayList<>(in.getColumnIdentifiers());
		for (Var var : outputVars)
			columns.add(var.getName());
		Table out = new Table(columns, 0);
		for (int r = 0; r < in.getRowCount(); r++) {
			List<Object> row = new ArrayList<>(in.getRow(r));
			try {
				for (int c = 0; c < in.getColumnCount(); c++) {
					Var var = inputVar(in.getColumnName(c));
					Object cell = row.get(c);
					var.setValue(cell instanceof String ? Double.valueOf(((String) cell).trim()) : cell);
				}
				Map<ServiceEvaluator, Object> results = new IdentityHashMap<>();
				for (Var var : outputVars) {
					ServiceEvaluator evaluator = var.getEvaluator();
					if (evaluator == null) {
						row.add(var.getValue());
						continue;
					}
					if (!results.containsKey(evaluator))
						results.put(evaluator, evaluator.evaluate());
					row.add(var.getFilter() == null ? results.get(evaluator) : var.getFilter().filter(results.get(evaluator)));
				}
			} catch (Exception e) {
				throw new EvaluationException(name + ": case " + (r + 1) + " " + in.getColumnIdentifiers() + " = "
						+ in.getRow(r) + " failed: " + e.getMessage(), e);
			}
			out.addRow(row);
		}
		out.setOutputURL(in.getOutputURL());
		pc.setOutTable(out);
		return pc;
	}
}
