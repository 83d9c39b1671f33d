// Stand-in for SORCER's sorcer.service.Task; exert() does the host's part in this JVM.
package sorcer.service;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import sorcer.core.context.ServiceContext;
import sorcer.core.provider.ServiceProvider;

/**
 * A request for the method {@code selector} of the provider that implements
 * {@code serviceType}, on a context.
 */
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Class<?> serviceType;
	private final String selector;
	private Context<?> context;
	private final ControlContext controlContext = new ControlContext();
	private sorcer.vfe.ServiceEvaluator<?> evaluator;

	public Task(String name, Class<?> serviceType, String selector, Context<?> context) {
		this.name = name;
		this.serviceType = serviceType;
		this.selector = selector;
		this.context = context;
	}

	/**
	 * Finds the provider in this JVM that implements the service type, sets the
	 * context's exertion to this task and invokes the method on the context.
	 */
	public Task exert() throws ExertionException {
		Object provider = ServiceProvider.lookup(serviceType);
		if (provider == null)
			throw new ExertionException("no provider of " + serviceType.getName() + " is running");
		((ServiceContext<?>) context).setExertion(this);
		try {
			Method method = serviceType.getMethod(selector, Context.class);
			context = (Context<?>) method.invoke(provider, context);
		} catch (InvocationTargetException e) {
			throw new ExertionException(name + ": " + selector + " failed", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ExertionException(name + ": " + serviceType.getName() + " has no method " + selector, e);
		}
		return this;
	}

	public String getName() {
		return name;
	}

	public Context getContext() throws ContextException {
		return context;
	}

	public ControlContext getControlContext() {
		return controlContext;
	}

	/** the evaluator that exerts a copy of this task (used by the drag-polar sweeps) */
	public sorcer.vfe.ServiceEvaluator<?> getEvaluator() {
		if (evaluator == null)
			evaluator = new sorcer.vfe.ServiceEvaluator<>(this);
		return evaluator;
	}
}
