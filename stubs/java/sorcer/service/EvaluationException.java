// Stand-in for SORCER's sorcer.service.EvaluationException, written from its callers in this project.
package sorcer.service;

public class EvaluationException extends Exception {

	public EvaluationException(String message) {
		super(message);
	}

	public EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
