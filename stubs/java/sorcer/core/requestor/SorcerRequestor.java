// Stand-in for SORCER's sorcer.core.requestor.SorcerRequestor; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.core.requestor;

public abstract class SorcerRequestor {

	protected abstract void run(String... args) throws Exception;
}
