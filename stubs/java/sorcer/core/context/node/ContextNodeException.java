// Stand-in for SORCER's sorcer.core.context.node.ContextNodeException, written from its callers in this project.
package sorcer.core.context.node;

public class ContextNodeException extends Exception {

	public ContextNodeException(String message) {
		super(message);
	}
}
