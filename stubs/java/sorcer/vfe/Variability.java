// Stand-in for SORCER's sorcer.vfe.Variability: the var types and kinds of the drag-polar sweeps.
package sorcer.vfe;

public interface Variability {

	enum Type { INPUT, OUTPUT, DESIGN }
}
