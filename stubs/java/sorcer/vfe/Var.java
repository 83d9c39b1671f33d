// Stand-in for SORCER's sorcer.vfe.Var; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.vfe;

import java.io.Serializable;

public class Var<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private T value;

	public Var(String name) {
		this.name = name;
	}

	public Var(String name, T value, T lowerBound, T upperBound) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public T getValue() throws sorcer.service.EvaluationException {
		return value;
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
