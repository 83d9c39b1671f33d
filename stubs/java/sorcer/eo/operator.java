// Stand-in for SORCER's sorcer.eo.operator (exertion operators): sig names a static factory method of a class.
package sorcer.eo;

import java.io.Serializable;

public class operator {

	/** names a static factory method with its argument types and arguments */
	public static class Signature implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String selector;
		private final Class<?> serviceType;

		Signature(String selector, Class<?> serviceType) {
			this.selector = selector;
			this.serviceType = serviceType;
		}

		@Override
		public String toString() {
			return serviceType.getName() + "#" + selector;
		}
	}

	/** the signature of the method; a class without that method is refused */
	public static Signature sig(String selector, Class<?> serviceType, Class<?>[] argTypes, Object[] args) {
		try {
			serviceType.getMethod(selector, argTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("no method " + selector + " in " + serviceType.getName(), e);
		}
		return new Signature(selector, serviceType);
	}
}
