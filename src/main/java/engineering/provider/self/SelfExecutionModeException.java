/*
 * Checked exception with a message, thrown by SelfExecutionMode.checkVarExists.
 */
package engineering.provider.self;

public class SelfExecutionModeException extends Exception {

	public SelfExecutionModeException(String msg) {
		super(msg);
	}
}
