// Stand-in for SORCER's sorcer.service.ExertionException, written from its callers in this project.
package sorcer.service;

public class ExertionException extends Exception {

	public ExertionException(String message) {
		super(message);
	}

	public ExertionException(String message, Throwable cause) {
		super(message, cause);
	}
}
