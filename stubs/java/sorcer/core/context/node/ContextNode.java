// Stand-in for SORCER's sorcer.core.context.node.ContextNode, written from its callers in this project.
package sorcer.core.context.node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A named datum in a context; the datum is often the URL of a file. */
public class ContextNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object data;

	public ContextNode(String name, Object data) {
		this.name = name;
		this.data = data;
	}

	public Object getData() throws ContextNodeException {
		return data;
	}

	/** a stream over the URL's content, or over the datum's text */
	public InputStream openStream() throws ContextNodeException, IOException {
		if (data instanceof URL)
			return ((URL) data).openStream();
		if (data == null)
			throw new ContextNodeException("context node " + name + " holds no data");
		return new ByteArrayInputStream(data.toString().getBytes());
	}

	public void download(File file) throws ContextNodeException, IOException {
		try (InputStream in = openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	public String toString() {
		return "ContextNode(" + name + ", " + data + ")";
	}
}
