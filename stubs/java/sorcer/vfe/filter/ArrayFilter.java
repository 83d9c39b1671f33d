// Stand-in for SORCER's sorcer.vfe.filter.ArrayFilter: selects one element of an array.
package sorcer.vfe.filter;

import sorcer.vfe.Filter;

public class ArrayFilter extends Filter {
	private static final long serialVersionUID = 1L;
	private final int index;

	public ArrayFilter(int index) {
		super("ArrayFilter");
		this.index = index;
	}

	@Override
	public Object filter(Object target) {
		return ((Object[]) target)[index];
	}
}
