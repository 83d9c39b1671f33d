// Stand-in for SORCER's sorcer.core.requestor.SorcerRequestor: a requestor with properties loaded from a file (the drag-polar models).
package sorcer.core.requestor;

public abstract class SorcerRequestor {

	protected java.util.Properties props = new java.util.Properties();

	/** loads the requestor's properties from the file */
	public void loadProperties(String fileName) throws sorcer.service.ConfigurationException {
		try (java.io.FileInputStream in = new java.io.FileInputStream(fileName)) {
			props.load(in);
		} catch (java.io.IOException e) {
			throw new sorcer.service.ConfigurationException(e.toString());
		}
	}

	protected abstract void run(String... args) throws Exception;
}
