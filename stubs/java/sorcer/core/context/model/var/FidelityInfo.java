// Stand-in for SORCER's sorcer.core.context.model.var.FidelityInfo; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.core.context.model.var;

import java.io.Serializable;

public class FidelityInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
