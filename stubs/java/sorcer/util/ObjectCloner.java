// Stand-in for SORCER's sorcer.util.ObjectCloner: deep copies of serializable objects.
package sorcer.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectCloner {

	/** a deep copy made by serialization (the copy shares nothing with the original) */
	public static Object cloneAnnotatedWithNewIDs(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException("cannot clone " + object, e);
		}
	}
}
