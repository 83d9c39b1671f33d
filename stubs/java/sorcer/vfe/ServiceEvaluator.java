// Stand-in for SORCER's sorcer.vfe.ServiceEvaluator: evaluates by exerting a fresh copy of its Task.
package sorcer.vfe;

import java.io.Serializable;

import sorcer.service.EvaluationException;
import sorcer.service.ExertionException;
import sorcer.service.Task;
import sorcer.util.ObjectCloner;
import sorcer.vfe.util.VarList;

public class ServiceEvaluator<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Task task;
	private String name;
	private final VarList args = new VarList();

	public ServiceEvaluator(Task task) {
		this.task = task;
		this.name = task.getName();
	}

	public void setName(String name) {
		this.name = name;
	}

	/** the vars the evaluation depends on (their persisters have written them into the task's inputs) */
	public void addArgs(VarList args) {
		this.args.addAll(args);
	}

	/** exerts a copy of the task (its context stays unchanged for the next evaluation) and returns the exerted copy */
	public Object evaluate() throws EvaluationException {
		try {
			return ((Task) ObjectCloner.cloneAnnotatedWithNewIDs(task)).exert();
		} catch (ExertionException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new EvaluationException(name + " failed: " + cause, cause);
		}
	}
}
