// Stand-in for SORCER's sorcer.vo.operator (var-oriented modelling operators): strategies and a parametric model of output vars.
package sorcer.vo;

import sorcer.core.context.model.var.ParametricModel;
import sorcer.vfe.Modeling;

public class operator {

	/** queue size and thread pool of a parallel strategy: recorded only, ParametricModel evaluates row by row */
	public static class Queue {
	}

	public static class Pool {
	}

	public static ParametricModel.Strategy par(sorcer.eo.operator.Signature signature, Queue queue, Pool pool) {
		return new ParametricModel.Strategy(signature);
	}

	public static ParametricModel.Strategy seq(sorcer.eo.operator.Signature signature, Queue queue, Modeling.ParType type) {
		return new ParametricModel.Strategy(signature);
	}

	public static class Realization {
	}

	public static class Evaluation {
	}

	public static class Differentiation {
	}

	public static class Wrt {
	}

	public static class Gradient {
	}

	/** a model of the input vars and the output vars */
	public static ParametricModel parametricModel(String name, sorcer.vfe.util.VarList inputs, sorcer.vfe.Var... outputs) {
		ParametricModel model = new ParametricModel(name);
		model.putInputVars(inputs);
		sorcer.vfe.util.VarList outs = new sorcer.vfe.util.VarList();
		outs.addAll(java.util.Arrays.asList(outputs));
		model.putOutputVars(outs);
		return model;
	}

	/** an output var; its evaluator and filter are set afterwards (the realization only names them) */
	public static sorcer.vfe.Var outputVar(String name, Realization realization) {
		sorcer.vfe.Var var = new sorcer.vfe.Var(name);
		var.setType(sorcer.vfe.Variability.Type.OUTPUT);
		return var;
	}

	public static Realization realization(Evaluation evaluation) {
		return new Realization();
	}

	public static Evaluation evaluation(String name, String evaluator) {
		return new Evaluation();
	}

	public static Evaluation evaluation(String name, String evaluator, Differentiation differentiation) {
		return new Evaluation();
	}

	public static Differentiation differentiation(Wrt wrt, Gradient gradient) {
		return new Differentiation();
	}

	public static Wrt wrt(java.util.List<String> names, String name) {
		return new Wrt();
	}

	public static Gradient gradient(String name) {
		return new Gradient();
	}

	public static Queue queue(int size) {
		return new Queue();
	}

	public static Pool pool(Modeling.ParType type, int size, float loadFactor) {
		return new Pool();
	}
}
