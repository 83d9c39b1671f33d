// Stand-in for SORCER's control context of a Task (Task.getControlContext()): how the task is dispatched.
package sorcer.service;

import java.io.Serializable;

public class ControlContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private Strategy.Access accessType;

	/** the access type is recorded only: the host stand-in always invokes the provider directly */
	public void setAccessType(Strategy.Access access) {
		this.accessType = access;
	}
}
