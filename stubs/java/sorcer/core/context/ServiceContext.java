// Stand-in for SORCER's sorcer.core.context.ServiceContext, written from its callers in this project.
package sorcer.core.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sorcer.service.Context;
import sorcer.service.ContextException;

public class ServiceContext<T> implements Context<T> {

	private static final long serialVersionUID = 1L;

	private String name;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Set<String>> marks = new LinkedHashMap<>();
	private final Set<String> outPaths = new LinkedHashSet<>();
	private final List<Throwable> exceptions = new ArrayList<>();
	private Object exertion;

	public ServiceContext() {
		this("Service Context");
	}

	public ServiceContext(String name) {
		this.name = name;
	}

	/**
	 * In this stub the subject value is ignored and the subject path only becomes the context's
	 * name, unlike SORCER, which keeps the path and value as the context's subject.
	 */
	public ServiceContext(String subjectPath, Object subjectValue) {
		this(subjectPath);
	}

	public boolean containsPath(String path) {
		return values.containsKey(path);
	}

	public Object get(String path) {
		return values.get(path);
	}

	public Object getValue(String path) throws ContextException {
		return values.get(path);
	}

	/** sets the value at the path, keeps its marks and adds the association, if any */
	Object put(String path, Object value, String association, boolean out) {
		Object old = values.put(path, value);
		if (association != null)
			marks.computeIfAbsent(path, p -> new LinkedHashSet<>()).add(association);
		if (out)
			outPaths.add(path);
		else
			outPaths.remove(path);
		return old;
	}

	public Object putInValue(String path, Object value) throws ContextException {
		return put(path, value, null, false);
	}

	public Object putOutValue(String path, Object value) throws ContextException {
		return put(path, value, null, true);
	}

	public Object putOutValue(String path, Object value, String association) throws ContextException {
		return put(path, value, association, true);
	}

	public Object removePath(String path) throws ContextException {
		marks.remove(path);
		outPaths.remove(path);
		return values.remove(path);
	}

	/** the paths marked with the association, in path order */
	List<String> markedPaths(String association) {
		List<String> paths = new ArrayList<>();
		for (Map.Entry<String, Set<String>> e : marks.entrySet())
			if (e.getValue().contains(association))
				paths.add(e.getKey());
		return paths;
	}

	public List<Object> getMarkedValues(String association) throws ContextException {
		List<Object> list = new ArrayList<>();
		for (String path : markedPaths(association))
			list.add(values.get(path));
		return list;
	}

	public String[] getOutPaths() {
		return outPaths.toArray(new String[0]);
	}

	public Enumeration<String> outPaths() {
		return Collections.enumeration(new ArrayList<>(outPaths));
	}

	public Object getExertion() {
		return exertion;
	}

	public void setExertion(Object exertion) {
		this.exertion = exertion;
	}

	public void reportException(Throwable t) {
		exceptions.add(t);
	}

	public void reportException(String message, Throwable t) {
		exceptions.add(new Exception(message, t));
	}

	/** the exceptions the provider reported while serving this context */
	public List<Throwable> getExceptions() {
		return exceptions;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Context: " + name + "\n");
		for (Map.Entry<String, Object> e : values.entrySet()) {
			sb.append("  ").append(e.getKey()).append(" = ").append(e.getValue());
			Set<String> m = marks.get(e.getKey());
			if (m != null)
				sb.append("  ").append(m);
			sb.append('\n');
		}
		for (Throwable t : exceptions)
			sb.append("  reported exception: ").append(t.getMessage()).append('\n');
		return sb.toString();
	}
}
