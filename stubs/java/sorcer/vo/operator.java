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

	public static Queue queue(int size) {
		throw new UnsupportedOperationException("operator.queue: not implemented yet");
	}

	public static Pool pool(Modeling.ParType type, int size, float loadFactor) {
		throw new UnsupportedOperationException("operator.pool: not implemented yet");
	}
}
