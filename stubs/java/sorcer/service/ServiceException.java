// Stand-in for SORCER's sorcer.service.ServiceException, written from its callers in this project.
package sorcer.service;

public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceException(String message, Throwable cause, String providerName, String methodName) {
		super(message, cause);
	}
}
