// Stand-in for SORCER's sorcer.vfe.Var: a named value; an input var's persister writes each new value into
// an input file, an output var gets its value from its evaluator's result through its filter.
package sorcer.vfe;

import java.io.Serializable;

import sorcer.service.EvaluationException;
import sorcer.vfe.filter.FileFilter;

public class Var<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private T value;

	private FileFilter persister;

	private ServiceEvaluator evaluator;

	private Filter filter;

	private Variability.Type type;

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

	/** sets the value and writes it with the persister, if any */
	public void setValue(T value) throws EvaluationException {
		this.value = value;
		if (persister != null)
			persister.persist(value);
	}

	/** the persister is a FileFilter (BasicFileFilter) */
	public void setPersister(Object persister) {
		this.persister = (FileFilter) persister;
	}

	public void setType(Variability.Type type) {
		this.type = type;
	}

	public void addKind(Variability.Type kind) {
	}

	public void setEvaluator(ServiceEvaluator evaluator) {
		this.evaluator = evaluator;
	}

	public ServiceEvaluator getEvaluator() {
		return evaluator;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Filter getFilter() {
		return filter;
	}

	@Override
	public String toString() {
		return name + (type == null ? "" : " (" + type + ")") + " = " + value;
	}
}
