// Stand-in for SORCER's sorcer.vfe.FilterException: a filter stage cannot navigate its target.
package sorcer.vfe;

public class FilterException extends Exception {

	private static final long serialVersionUID = 1L;

	public FilterException() {
	}

	public FilterException(String message, Throwable cause) {
		super(message, cause);
	}
}
