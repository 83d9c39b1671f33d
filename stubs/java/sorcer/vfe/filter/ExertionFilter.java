// Stand-in for SORCER's sorcer.vfe.filter.ExertionFilter: the value at a path of an exerted Task's context.
package sorcer.vfe.filter;

import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.vfe.Filter;
import sorcer.vfe.FilterException;

public class ExertionFilter extends Filter {

	private static final long serialVersionUID = 1L;

	private final String path;

	public ExertionFilter(String exertionName, String path) {
		super(exertionName);
		this.path = path;
	}

	/** the target is the exerted Task; a context without the path fails with what the provider reported */
	@Override
	public Object filter(Object target) throws FilterException {
		try {
			Context<?> context = ((Task) target).getContext();
			if (context.containsPath(path))
				return context.getValue(path);
			Throwable reported = context instanceof ServiceContext
					&& !((ServiceContext<?>) context).getExceptions().isEmpty()
							? ((ServiceContext<?>) context).getExceptions().get(0) : null;
			throw new FilterException(name + " gave no value at " + path
					+ (reported == null ? "" : ": " + reported.getMessage() + " (" + reported.getCause() + ")"), reported);
		} catch (sorcer.service.ContextException e) {
			throw new FilterException(name + ": " + e, e);
		}
	}
}
