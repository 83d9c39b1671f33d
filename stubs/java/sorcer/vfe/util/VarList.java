// Stand-in for SORCER's sorcer.vfe.util.VarList (a list of Vars); used by the drag-polar sweep only.
package sorcer.vfe.util;

import java.util.ArrayList;

import sorcer.vfe.Var;

public class VarList extends ArrayList<Var> {

	private static final long serialVersionUID = 1L;

	/** whether a var of the list has the name */
	public boolean containsVarName(String name) {
		for (Var var : this)
			if (name.equals(var.getName()))
				return true;
		return false;
	}
}
