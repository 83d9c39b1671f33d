// Stand-in for SORCER's sorcer.service.ContextException, written from its callers in this project.
package sorcer.service;

public class ContextException extends Exception {

	public ContextException(String message) {
		super(message);
	}

	public ContextException(Throwable cause) {
		super(cause);
	}
}
