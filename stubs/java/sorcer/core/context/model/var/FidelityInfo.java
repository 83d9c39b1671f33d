// Stand-in for SORCER's sorcer.core.context.model.var.FidelityInfo: only imported (AstrosDragPolarModel), no members used.
package sorcer.core.context.model.var;

import java.io.Serializable;

public class FidelityInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
