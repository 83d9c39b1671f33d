// Stand-in for SORCER's sorcer.core.provider.ServiceProvider, written from its callers in this project.
// A constructed provider registers itself with the host stand-in (Task.exert() finds it there).
package sorcer.core.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.jini.start.LifeCycle;

import sorcer.service.Context;
import sorcer.util.Sorcer;

public class ServiceProvider {

	private static final Logger logger = Logger.getLogger(ServiceProvider.class.getName());

	/** the providers running in this JVM, in the order they were constructed */
	private static final List<ServiceProvider> running = new CopyOnWriteArrayList<>();

	private static final AtomicInteger serviceIds = new AtomicInteger();

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private final Properties properties = new Properties();

	protected ProviderDelegate delegate;

	/** properties from the file named by the system property provider.properties, if any */
	public ServiceProvider() {
		String propFile = System.getProperty("provider.properties");
		if (propFile != null) {
			try {
				loadProperties(propFile);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		running.add(this);
	}

	public ServiceProvider(String propFile) throws Exception {
		loadProperties(propFile);
		running.add(this);
	}

	/** as the host starts a provider: args[0] names its properties file */
	public ServiceProvider(String[] args, LifeCycle lifeCycle) throws Exception {
		this(args[0]);
	}

	/**
	 * Loads the provider properties. A relative name "app/file" stands for
	 * $IGRID_HOME/modules/engineering/apps/app/provider/configs/file.
	 */
	private void loadProperties(String propFile) throws IOException {
		File file = new File(propFile);
		if (!file.isAbsolute()) {
			File app = new File(propFile).getParentFile();
			file = new File(Sorcer.getHome(), "modules/engineering/apps/" + (app == null ? "" : app.getPath())
					+ "/provider/configs/" + file.getName());
		}
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		logger.info("loaded provider properties " + file);
	}

	/** the latest running provider that implements the type, or null */
	public static Object lookup(Class<?> serviceType) {
		for (int i = running.size() - 1; i >= 0; i--)
			if (serviceType.isInstance(running.get(i)))
				return running.get(i);
		return null;
	}

	/** the property with ${name} replaced by the system property or environment variable */
	public String getProperty(String key) {
		String value = properties.getProperty(key, System.getProperty(key));
		if (value == null)
			return null;
		Matcher m = VARIABLE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String v = name.equals("IGRID_HOME") ? Sorcer.getHome() : System.getProperty(name, System.getenv(name));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public void init(ProviderDelegate delegate) {
		this.delegate = delegate;
	}

	public void destroy() {
		running.remove(this);
		logger.info("destroyed " + getName());
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	/** no JavaSpace runs here */
	public void initSpaceSupport() {
	}

	/** a new scratch folder, $doc.root.dir/$scratch.dir/prefix... */
	public File getScratchDir(Context context, String prefix) {
		try {
			File root = new File(System.getProperty("doc.root.dir", System.getProperty("java.io.tmpdir")),
					System.getProperty("scratch.dir", "sorcer-scratch"));
			root.mkdirs();
			return Files.createTempDirectory(root.toPath(), prefix).toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public File getScratchDir(String prefix) {
		return getScratchDir(null, prefix);
	}

	public File getScratchDir() {
		return getScratchDir(null, "");
	}

	public URL getScratchURL(File file) throws MalformedURLException {
		return Sorcer.getScratchURL(file);
	}

	/** null starts a request and returns its id; an id ends that request */
	public String doThreadMonitor(String serviceId) {
		return serviceId == null ? Integer.toString(serviceIds.incrementAndGet()) : serviceId;
	}

	public void doTimeKeeping(long seconds) {
		logger.info(getName() + " served a request in " + seconds + " s");
	}
}
