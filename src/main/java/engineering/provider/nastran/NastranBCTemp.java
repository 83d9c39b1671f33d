/*
 * Turns one TEMP record into a single NASTRAN TEMP card on the named entity and the case-control
 * line that selects it, under the shared set id.
 */
package engineering.provider.nastran;

import engineering.core.boundarycondition.BCTemp;
import engineering.core.boundarycondition.BCType;
import engineering.core.boundarycondition.BoundaryCondition;

/** NASTRAN TEMP card of a TEMP record: the grid's temperature, selected by TEMPERATURE(LOAD). */
public class NastranBCTemp implements BCType {

	private final BCTemp temp;

	public NastranBCTemp(BCTemp temp) {
		this.temp = temp;
	}

	public String[] getCommandsForApp(BoundaryCondition bc, String application) {
		// The entity name is written as given; no ALL or range case is handled.
		return new String[] { "TEMP," + NastranBCDisp.sid(bc) + "," + temp.getEntityName() + "," + temp.getTempValue() };
	}

	public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) {
		return new String[] { "TEMPERATURE(LOAD) = " + NastranBCDisp.sid(bc) };
	}

	public String getBCType() {
		return temp.getBCType();
	}

	public boolean isEssential() {
		// Defers to the record rather than returning a fixed value.
		return temp.isEssential();
	}
}
