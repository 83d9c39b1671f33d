// Stand-in for SORCER's sorcer.service.Strategy; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.service;

public interface Strategy {

	enum Access { PUSH }
}
