// Stand-in for SORCER's sorcer.core.context.model.explore.ParametricContext; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.core.context.model.explore;

import sorcer.core.context.ServiceContext;
import sorcer.core.context.model.var.ParametricModel;
import sorcer.vfe.util.Table;

public class ParametricContext extends ServiceContext<Object> {

	private static final long serialVersionUID = 1L;

	public ParametricContext(Table parametricTable, ParametricModel.Strategy strategy) {
	}

	public Table getOutTable() {
		throw new UnsupportedOperationException("ParametricContext.getOutTable: not implemented yet");
	}

	public Table readOutTable() {
		throw new UnsupportedOperationException("ParametricContext.readOutTable: not implemented yet");
	}

	public Object saveOutTable() {
		throw new UnsupportedOperationException("ParametricContext.saveOutTable: not implemented yet");
	}
}
