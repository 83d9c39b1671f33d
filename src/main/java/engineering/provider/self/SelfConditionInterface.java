/*
 * Serializable contract with one method that derives a SelfCondition from a VarList; SelfCondition
 * implements it and leaves that method abstract.
 */
package engineering.provider.self;

import java.io.Serializable;

import sorcer.service.EvaluationException;
import sorcer.vfe.VarException;
import sorcer.vfe.util.VarList;

public interface SelfConditionInterface extends Serializable {

	public SelfCondition updateSelfCondition(VarList varList)
			throws VarException, EvaluationException, SelfConditionException;
}
