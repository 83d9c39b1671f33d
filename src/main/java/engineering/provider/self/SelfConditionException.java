/*
 * Checked exception with a message, thrown by SelfCondition.checkVarExists.
 */
package engineering.provider.self;

public class SelfConditionException extends Exception {

	public SelfConditionException(String msg) {
		super(msg);
	}
}
