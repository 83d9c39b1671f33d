// Stand-in for SORCER's sorcer.vfe.Var; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.vfe;

import java.io.Serializable;

public class Var<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public Var(String name) {
	}

	public Var(String name, T value, T lowerBound, T upperBound) {
	}

	public void setPersister(Object persister) {
	}

	public void setType(Variability.Type type) {
	}

	public void addKind(Variability.Type kind) {
	}

	public void setEvaluator(ServiceEvaluator evaluator) {
	}

	public void setFilter(Filter filter) {
	}
}
