// Stand-in for SORCER's sorcer.service.Strategy: the access types of a Task's control context.
package sorcer.service;

public interface Strategy {

	enum Access { PUSH }
}
