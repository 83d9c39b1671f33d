/*
 * Turns one DISP record into NASTRAN SPC1 constraint cards and, for a nonzero value, SPCD cards
 * that enforce it, plus the case-control lines that select them by set id. sid is also used by the
 * other NASTRAN boundary-condition classes.
 */
package engineering.provider.nastran;

import engineering.core.boundarycondition.BCDisp;
import engineering.core.boundarycondition.BCType;
import engineering.core.boundarycondition.BoundaryCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * NASTRAN cards of a DISP record: SPC1 for a fixed (zero) displacement, SPC1 + SPCD for an
 * enforced one; the record's grid (or ID_RANGE idMin THRU idMax) and components.
 */
public class NastranBCDisp implements BCType {

	private final BCDisp disp;

	public NastranBCDisp(BCDisp disp) {
		this.disp = disp;
	}

	static String sid(BoundaryCondition bc) {
		// A boundary condition without its own id falls back to set 1.
		return bc.getbcId() == null ? "1" : bc.getbcId();
	}

	public String[] getCommandsForApp(BoundaryCondition bc, String application) {
		String sid = sid(bc);
		String c = disp.getDofComponent();
		List<String> cards = new ArrayList<String>();
		List<String> grids = new ArrayList<String>();
		if ("ID_RANGE".equalsIgnoreCase(disp.getDispType())) {
			cards.add("SPC1," + sid + "," + c + "," + disp.getIdMin() + ",THRU," + disp.getIdMax());
			// Example: idMin 10, idMax 12 and value 0.5 give one SPC1 with 10 THRU 12 and SPCD
			// cards for grids 10, 11 and 12.
			for (int g = Integer.parseInt(disp.getIdMin()); g <= Integer.parseInt(disp.getIdMax()); g++)
				grids.add(String.valueOf(g));
		} else {
			cards.add("SPC1," + sid + "," + c + "," + disp.getEntityName());
			grids.add(disp.getEntityName());
		}
		// A non-numeric value throws NumberFormatException here.
		if (Double.parseDouble(disp.getDispValue()) != 0.0)
			for (String g : grids)
				cards.add("SPCD," + sid + "," + g + "," + c + "," + disp.getDispValue());
		return cards.toArray(new String[0]);
	}

	public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) {
		// Uses the same nonzero test as the cards, so LOAD is requested exactly when SPCD cards
		// were written.
		if (Double.parseDouble(disp.getDispValue()) != 0.0)
			return new String[] { "SPC = " + sid(bc), "LOAD = " + sid(bc) };
		return new String[] { "SPC = " + sid(bc) };
	}

	public String getBCType() {
		return disp.getBCType();
	}

	public boolean isEssential() {
		return disp.isEssential();
	}
}
