// Stand-in for SORCER's sorcer.vfe.Filter: a named pipeline of filter stages (subclasses are the stages).
package sorcer.vfe;

import java.io.Serializable;

public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final String name;

	private final Filter[] stages;

	public Filter(String name, Filter... stages) {
		this.name = name;
		this.stages = stages;
	}

	/** the target passed through the stages, left to right; a stage subclass overrides this */
	public Object filter(Object target) throws FilterException {
		Object value = target;
		for (Filter stage : stages)
			value = stage.filter(value);
		return value;
	}
}
