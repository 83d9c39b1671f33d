// Stand-in for SORCER's sorcer.vfe.Modeling; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.vfe;

public interface Modeling {

	enum ParType { THREAD }
}
