// Stand-in for SORCER's control context of a Task (Task.getControlContext()); drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.service;

import java.io.Serializable;

public class ControlContext implements Serializable {

	private static final long serialVersionUID = 1L;

	public void setAccessType(Strategy.Access access) {
	}
}
