// Stand-in for SORCER's sorcer.core.context.Contexts, written from its callers in this project.
package sorcer.core.context;

import java.util.ArrayList;
import java.util.List;

import sorcer.core.context.node.ContextNode;
import sorcer.service.Context;
import sorcer.service.ContextException;

/** Static access to the marked values of a context; marks match as whole strings. */
public class Contexts {

	private static ServiceContext<?> sc(Context<?> cxt) {
		return (ServiceContext<?>) cxt;
	}

	public static boolean hasMarkedValue(Context<?> cxt, String association) throws ContextException {
		return association != null && !sc(cxt).markedPaths(association).isEmpty();
	}

	public static Object[] getMarkedValues(Context<?> cxt, String association) throws ContextException {
		return cxt.getMarkedValues(association).toArray();
	}

	/** the first value marked with the association, or null */
	public static Object getMarkedValue(Context<?> cxt, String association) throws ContextException {
		List<Object> values = cxt.getMarkedValues(association);
		return values.isEmpty() ? null : values.get(0);
	}

	public static String[] getMarkedPaths(Context<?> cxt, String association) throws ContextException {
		return sc(cxt).markedPaths(association).toArray(new String[0]);
	}

	/** the marked values that are context nodes, or null when there are none */
	public static ContextNode[] getMarkedConextNodes(Context<?> cxt, String association) throws ContextException {
		List<ContextNode> nodes = new ArrayList<>();
		for (Object value : cxt.getMarkedValues(association))
			if (value instanceof ContextNode)
				nodes.add((ContextNode) value);
		return nodes.isEmpty() ? null : nodes.toArray(new ContextNode[0]);
	}

	public static Object putInValue(Context<?> cxt, String path, Object value) throws ContextException {
		return sc(cxt).put(path, value, null, false);
	}

	public static Object putInValue(Context<?> cxt, String path, Object value, String association) throws ContextException {
		return sc(cxt).put(path, value, association, false);
	}

	public static Object putOutValue(Context<?> cxt, String path, Object value, String association) throws ContextException {
		return sc(cxt).put(path, value, association, true);
	}
}
