// Stand-in for SORCER's sorcer.core.context.model.explore.ParametricContext: the parametric table a ParametricModel
// evaluates, and the out table it gives back.
package sorcer.core.context.model.explore;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import sorcer.core.context.ServiceContext;
import sorcer.core.context.model.var.ParametricModel;
import sorcer.vfe.util.Table;

public class ParametricContext extends ServiceContext<Object> {

	private static final long serialVersionUID = 1L;

	private final Table parametricTable;
	private final ParametricModel.Strategy strategy;
	private Table outTable;

	public ParametricContext(Table parametricTable, ParametricModel.Strategy strategy) {
		super("Parametric Context");
		this.parametricTable = parametricTable;
		this.strategy = strategy;
	}

	public Table getParametricTable() {
		return parametricTable;
	}

	public void setOutTable(Table outTable) {
		this.outTable = outTable;
	}

	/** the out table of the last evaluation, null before */
	public Table getOutTable() {
		return outTable;
	}

	public Table readOutTable() {
		return outTable;
	}

	/** writes the out table, if there is one, to the parametric table's output URL; returns that URL */
	public Object saveOutTable() {
		URL url = parametricTable.getOutputURL();
		if (outTable != null && url != null) {
			try {
				outTable.writeToFile(new File(url.toURI()));
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(url.toString(), e);
			}
		}
		return url;
	}
}
