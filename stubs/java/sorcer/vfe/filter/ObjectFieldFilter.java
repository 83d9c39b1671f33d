// Stand-in for SORCER's sorcer.vfe.filter.ObjectFieldFilter: a field of the target (any access, inherited too), else its getter.
package sorcer.vfe.filter;

import java.lang.reflect.Field;

import sorcer.vfe.Filter;
import sorcer.vfe.FilterException;

public class ObjectFieldFilter extends Filter {

	private static final long serialVersionUID = 1L;

	private final String field;

	public ObjectFieldFilter(String field) {
		super(field);
		this.field = field;
	}

	@Override
	public Object filter(Object target) throws FilterException {
		try {
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (f.getName().equals(field)) {
						f.setAccessible(true);
						return f.get(target);
					}
			return target.getClass().getMethod("get" + Character.toUpperCase(field.charAt(0)) + field.substring(1))
					.invoke(target);
		} catch (Exception e) {
			throw new FilterException("no field " + field + " in " + target.getClass().getName(), e);
		}
	}
}
