// Stand-in for SORCER's sorcer.vfe.filter.MapFilter: the target map's value at the key.
package sorcer.vfe.filter;

import java.util.Map;

import sorcer.vfe.Filter;

public class MapFilter extends Filter {

	private static final long serialVersionUID = 1L;

	private final Object key;

	public MapFilter(Object key) {
		super(String.valueOf(key));
		this.key = key;
	}

	@Override
	public Object filter(Object target) {
		return ((Map<?, ?>) target).get(key);
	}
}
