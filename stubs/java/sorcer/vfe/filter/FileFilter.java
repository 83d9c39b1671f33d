// Stand-in for SORCER's sorcer.vfe.filter.FileFilter: a filter on a file (the target); as a Var's persister it writes the var's value into the file.
package sorcer.vfe.filter;

import java.net.URL;

import sorcer.service.EvaluationException;
import sorcer.vfe.Filter;

public class FileFilter extends Filter {
	private static final long serialVersionUID = 1L;

	protected URL target;

	public FileFilter(String name) {
		super(name);
	}

	public Object getTarget() {
		return target;
	}

	/** writes the value into the target file; a subclass knows where */
	public void persist(Object value) throws EvaluationException {
		throw new EvaluationException(name + ": cannot write " + value + " into " + target);
	}
}
