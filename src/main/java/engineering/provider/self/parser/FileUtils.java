package engineering.provider.self.parser;

import java.io.File;
import java.io.FileNotFoundException;

public class FileUtils {

	// Throws FileNotFoundException unless path names an existing, readable file.
	public static void checkExistsAndReadable(String path) throws FileNotFoundException {
		File file = new File(path);
		// A directory is rejected, as is a missing or unreadable file.
		if (!file.isFile() || !file.canRead())
			throw new FileNotFoundException("*** error: file does not exist or is not readable: " + path);
	}
}
