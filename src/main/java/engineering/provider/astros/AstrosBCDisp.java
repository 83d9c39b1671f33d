package engineering.provider.astros;

import engineering.core.boundarycondition.BCDisp;
import engineering.core.boundarycondition.BCType;
import engineering.core.boundarycondition.BoundaryCondition;

/**
 * ASTROS bulk data for a DISP record: SPC1 (zero value) or SPC (given value) on the grid named by the entity,
 * or on the grids idMin THRU idMax for ID_RANGE.
 */
public class AstrosBCDisp implements BCType {
	private BCDisp disp;

	public AstrosBCDisp(BCDisp disp) {
		this.disp = disp;
	}

	/** the set id of the cards: the BCNAME record's id, 1 without one */
	static String sid(BoundaryCondition bc) {
		// The ASTROS and NASTRAN cards of one record share this rule.
		return bc.getbcId() == null ? "1" : bc.getbcId();
	}

	public String[] getCommandsForApp(BoundaryCondition bc, String application) {
		String sid = sid(bc);
		String dof = disp.getDofComponent();
		boolean range = "ID_RANGE".equalsIgnoreCase(disp.getDispType());
		// A zero value always takes a single SPC1 card, even for a whole range. A non-numeric
		// value makes parseDouble throw NumberFormatException.
		if (Double.parseDouble(disp.getDispValue()) == 0.)
			return new String[] { "SPC1," + sid + "," + dof + ","
					+ (range ? disp.getIdMin() + ",THRU," + disp.getIdMax() : disp.getEntityName()) };
		if (!range)
			return new String[] { "SPC," + sid + "," + disp.getEntityName() + "," + dof + "," + disp.getDispValue() };
		// A nonzero value over a range needs one SPC card per grid: idMin 10 and idMax 12 give
		// three cards, for grids 10, 11 and 12.
		int lo = Integer.parseInt(disp.getIdMin()), hi = Integer.parseInt(disp.getIdMax());
		String[] cards = new String[hi - lo + 1];
		for (int g = lo; g <= hi; g++)
			cards[g - lo] = "SPC," + sid + "," + g + "," + dof + "," + disp.getDispValue();
		return cards;
	}

	public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) {
		return new String[] { "BOUNDARY SPC = " + sid(bc) };
	}

	public String getBCType() {
		return disp.getBCType();
	}

	public boolean isEssential() {
		return true;
	}
}
