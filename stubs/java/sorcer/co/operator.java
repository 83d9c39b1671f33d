// Stand-in for SORCER's sorcer.co.operator (collection operators), written from its callers in this project.
package sorcer.co;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class operator {

	public static List<String> names(String... names) {
		return new ArrayList<>(Arrays.asList(names));
	}

	public static List<Object> values(Object... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	/** the array as a mutable list */
	public static <T> List<T> list(T[] array) {
		return new ArrayList<>(Arrays.asList(array));
	}
}
