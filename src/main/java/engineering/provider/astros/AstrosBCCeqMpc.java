package engineering.provider.astros;

import engineering.core.boundarycondition.BCCeqMpc;
import engineering.core.boundarycondition.BCType;
import engineering.core.boundarycondition.BoundaryCondition;

/** ASTROS bulk data for a CEQ record: one MPC per component 1-6 tying the dependent grid to the independent one. */
public class AstrosBCCeqMpc implements BCType {
	private BCCeqMpc ceq;

	public AstrosBCCeqMpc(BCCeqMpc ceq) {
		this.ceq = ceq;
	}

	/**
	 * Each card sets -1.0 times the dependent grid's component plus 1.0 times the independent
	 * grid's to zero, so the two grids move together in all six components.
	 */
	public String[] getCommandsForApp(BoundaryCondition bc, String application) {
		String[] cards = new String[6];
		for (int c = 1; c <= 6; c++)
			cards[c - 1] = "MPC," + AstrosBCDisp.sid(bc) + "," + ceq.getDEntityName() + "," + c + ",-1.0,"
					+ ceq.getIEntityName() + "," + c + ",1.0";
		return cards;
	}

	public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) {
		// Selects the MPC set written under the same set id as the cards.
		return new String[] { "BOUNDARY MPC = " + AstrosBCDisp.sid(bc) };
	}

	public String getBCType() {
		return ceq.getBCType();
	}

	public boolean isEssential() {
		return true;
	}
}
