// Stand-in for SORCER's sorcer.co.operator (collection operators), written from its callers in this project.
package sorcer.co;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class operator {

	public static List<String> names(String... names) {
		return new ArrayList<>(Arrays.asList(names));
	}

	/** an index i running from..to, for names(loop, "x$i$") */
	public static class Loop {
		final String index;
		final int from, to;

		Loop(String index, int from, int to) {
			this.index = index;
			this.from = from;
			this.to = to;
		}
	}

	public static Loop loop(String index, int from, int to) {
		return new Loop(index, from, to);
	}

	/** the template with $index$ replaced by each value of the loop */
	public static List<String> names(Loop loop, String template) {
		List<String> names = new ArrayList<>();
		for (int i = loop.from; i <= loop.to; i++)
			names.add(template.replace("$" + loop.index + "$", Integer.toString(i)));
		return names;
	}

	public static List<Object> values(Object... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	/** the array as a mutable list */
	public static <T> List<T> list(T[] array) {
		return new ArrayList<>(Arrays.asList(array));
	}
}
