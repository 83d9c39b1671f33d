// Stand-in for SORCER's sorcer.vfe.Modeling: the parallelism kinds a drag-polar sweep strategy names.
package sorcer.vfe;

public interface Modeling {

	enum ParType { THREAD }
}
