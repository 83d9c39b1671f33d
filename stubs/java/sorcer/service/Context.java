// Stand-in for SORCER's sorcer.service.Context, written from its callers in this project.
package sorcer.service;

import java.io.Serializable;
import java.util.List;

/**
 * A service context: values at paths, each path with its direction (in/out)
 * and its marks (the "dnt|..." data types).
 */
public interface Context<T> extends Serializable {

	boolean containsPath(String path);

	/** the value at the path, or null */
	Object get(String path);

	Object getValue(String path) throws ContextException;

	Object putInValue(String path, Object value) throws ContextException;

	Object putOutValue(String path, Object value) throws ContextException;

	Object putOutValue(String path, Object value, String association) throws ContextException;

	/** removes the path; absent paths are ignored */
	Object removePath(String path) throws ContextException;

	/** the values of every path marked with the association, in path order */
	List<Object> getMarkedValues(String association) throws ContextException;

	/** the exertion (Task) this context was sent with */
	Object getExertion();

	void reportException(Throwable t);

	void reportException(String message, Throwable t);
}
