// Stand-in for SORCER's sorcer.eo.operator; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.eo;

import java.io.Serializable;

public class operator {

	/** names a static factory method with its argument types and arguments */
	public static class Signature implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	public static Signature sig(String selector, Class<?> serviceType, Class<?>[] argTypes, Object[] args) {
		throw new UnsupportedOperationException("operator.sig: not implemented yet");
	}
}
