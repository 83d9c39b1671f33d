// Stand-in for SORCER's sorcer.service.ConfigurationException, written from its callers in this project.
package sorcer.service;

public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}
}
