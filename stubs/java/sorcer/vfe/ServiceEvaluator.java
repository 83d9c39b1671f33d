// Stand-in for SORCER's sorcer.vfe.ServiceEvaluator; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.vfe;

import java.io.Serializable;

import sorcer.vfe.util.VarList;

public class ServiceEvaluator<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public void setName(String name) {
	}

	public void addArgs(VarList args) {
	}
}
