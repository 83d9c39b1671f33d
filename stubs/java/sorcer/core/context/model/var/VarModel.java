// Stand-in for SORCER's sorcer.core.context.model.var.VarModel (a model of named Vars); drag-polar sweep only.
package sorcer.core.context.model.var;

import java.io.Serializable;

import sorcer.vfe.Var;
import sorcer.vfe.util.VarList;

public class VarModel implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final VarList vars = new VarList();

	/** the var of the model with the name, null if none */
	public Var getVar(String name) {
		for (Var var : vars)
			if (name.equals(var.getName()))
				return var;
		return null;
	}
}
