// Stand-in for SORCER's sorcer.vo.operator; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.vo;

import sorcer.core.context.model.var.ParametricModel;
import sorcer.vfe.Modeling;

public class operator {

	public static class Queue {
	}

	public static class Pool {
	}

	public static ParametricModel.Strategy par(sorcer.eo.operator.Signature signature, Queue queue, Pool pool) {
		throw new UnsupportedOperationException("operator.par: not implemented yet");
	}

	public static void seq(sorcer.eo.operator.Signature signature, Queue queue, Modeling.ParType type) {
		throw new UnsupportedOperationException("operator.seq: not implemented yet");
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

	public static ParametricModel parametricModel(String name, sorcer.vfe.util.VarList inputs, sorcer.vfe.Var... outputs) {
		throw new UnsupportedOperationException("operator.parametricModel: not implemented yet");
	}

	public static sorcer.vfe.Var outputVar(String name, Realization realization) {
		throw new UnsupportedOperationException("operator.outputVar: not implemented yet");
	}

	public static Realization realization(Evaluation evaluation) {
		throw new UnsupportedOperationException("operator.realization: not implemented yet");
	}

	public static Evaluation evaluation(String name, String evaluator) {
		throw new UnsupportedOperationException("operator.evaluation: not implemented yet");
	}

	public static Evaluation evaluation(String name, String evaluator, Differentiation differentiation) {
		throw new UnsupportedOperationException("operator.evaluation: not implemented yet");
	}

	public static Differentiation differentiation(Wrt wrt, Gradient gradient) {
		throw new UnsupportedOperationException("operator.differentiation: not implemented yet");
	}

	public static Wrt wrt(java.util.List<String> names, String name) {
		throw new UnsupportedOperationException("operator.wrt: not implemented yet");
	}

	public static Gradient gradient(String name) {
		throw new UnsupportedOperationException("operator.gradient: not implemented yet");
	}

	public static Queue queue(int size) {
		throw new UnsupportedOperationException("operator.queue: not implemented yet");
	}

	public static Pool pool(Modeling.ParType type, int size, float loadFactor) {
		throw new UnsupportedOperationException("operator.pool: not implemented yet");
	}
}
