// Stand-in for SORCER's sorcer.vfe.filter.ExertionFilter; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.vfe.filter;

import sorcer.vfe.Filter;

public class ExertionFilter extends Filter {

	private static final long serialVersionUID = 1L;

	public ExertionFilter(String exertionName, String path) {
		super(exertionName);
	}
}
