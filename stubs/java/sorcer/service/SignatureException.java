// Stand-in for SORCER's sorcer.service.SignatureException, written from its callers in this project.
package sorcer.service;

public class SignatureException extends Exception {

	public SignatureException(String message) {
		super(message);
	}
}
