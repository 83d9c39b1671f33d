// Stand-in for SORCER's sorcer.util.Sorcer: the environment, with the data types from $IGRID_HOME/configs/sorcer.properties.
package sorcer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class Sorcer {

	private static final Properties environment = new Properties();

	static {
		try (InputStream in = new FileInputStream(new File(getHome(), "configs/sorcer.properties"))) {
			environment.load(in);
		} catch (IOException e) {
			throw new RuntimeException("cannot read the SORCER environment", e);
		}
	}

	/** $IGRID_HOME, else the working folder */
	public static String getHome() {
		String home = System.getenv("IGRID_HOME");
		return home != null ? home : System.getProperty("user.dir");
	}

	/** the environment property, overridden by a system property; null when unset */
	public static String getProperty(String key) {
		return System.getProperty(key, environment.getProperty(key));
	}

	/** the environment with the system properties over it */
	public static Properties getProperties() {
		Properties all = new Properties();
		all.putAll(environment);
		all.putAll(System.getProperties());
		return all;
	}

	/** scratch files are served as file: URLs */
	public static URL getScratchURL(File file) throws MalformedURLException {
		return file.toURI().toURL();
	}
}
