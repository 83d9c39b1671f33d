package engineering.provider.astros;

import engineering.core.boundarycondition.BCTemp;
import engineering.core.boundarycondition.BCType;
import engineering.core.boundarycondition.BoundaryCondition;

/** ASTROS bulk data for a TEMP record: TEMP on the grid named by the entity, TEMPD for ALL grids. */
public class AstrosBCTemp implements BCType {
	private BCTemp temp;

	public AstrosBCTemp(BCTemp temp) {
		this.temp = temp;
	}

	public String[] getCommandsForApp(BoundaryCondition bc, String application) {
		// An entity named ALL, in any case, sets the default temperature of every grid through
		// TEMPD instead of one grid's TEMP card.
		if ("ALL".equalsIgnoreCase(temp.getEntityName()))
			return new String[] { "TEMPD," + AstrosBCDisp.sid(bc) + "," + temp.getTempValue() };
		return new String[] { "TEMP," + AstrosBCDisp.sid(bc) + "," + temp.getEntityName() + "," + temp.getTempValue() };
	}

	public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) {
		return new String[] { "TEMP = " + AstrosBCDisp.sid(bc) };
	}

	public String getBCType() {
		return temp.getBCType();
	}

	public boolean isEssential() {
		// Unlike the DISP and CEQ conditions, a temperature is not essential.
		return false;
	}
}
