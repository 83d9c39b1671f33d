/*
 * Turns one CEQ record into NASTRAN MPC bulk cards plus the case-control line that selects them,
 * both under the set id from NastranBCDisp.sid. Any type other than CYCLIC gives six one-to-one
 * equations. CYCLIC couples each in-plane pair of components through the sector angle.
 */
package engineering.provider.nastran;

import engineering.core.boundarycondition.BCCeqMpc;
import engineering.core.boundarycondition.BCType;
import engineering.core.boundarycondition.BoundaryCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * NASTRAN MPC cards of a CEQ record: the dependent grid's six components equal the independent
 * grid's (GENERAL), or equal them rotated by 360/nsectors degrees about z (CYCLIC).
 */
public class NastranBCCeqMpc implements BCType {

	private final BCCeqMpc ceq;

	public NastranBCCeqMpc(BCCeqMpc ceq) {
		this.ceq = ceq;
	}

	public String[] getCommandsForApp(BoundaryCondition bc, String application) {
		String sid = NastranBCDisp.sid(bc), d = ceq.getDEntityName(), i = ceq.getIEntityName();
		List<String> cards = new ArrayList<String>();
		if ("CYCLIC".equalsIgnoreCase(ceq.getCeqType())) {
			// Example: nsectors 4 gives t = pi/2, c printed as 0.000000 and s as 1.000000, so
			// component 1 of d equals minus component 2 of i. nsectors 0 makes t infinite and both
			// coefficients NaN.
			double t = 2 * Math.PI / ceq.getNsectors(), c = Math.cos(t), s = Math.sin(t);
			for (int k = 0; k <= 3; k += 3) { // translations 1,2,3 and rotations 4,5,6
				// Each card reads -d + a*i(first) + b*i(second) = 0; the run of empty fields
				// separates the second term from the third.
				cards.add(String.format("MPC,%s,%s,%d,-1.0,%s,%d,%.6f,,,,,%s,%d,%.6f", sid, d, k + 1, i, k + 1, c, i, k + 2, -s));
				cards.add(String.format("MPC,%s,%s,%d,-1.0,%s,%d,%.6f,,,,,%s,%d,%.6f", sid, d, k + 2, i, k + 1, s, i, k + 2, c));
				cards.add("MPC," + sid + "," + d + "," + (k + 3) + ",-1.0," + i + "," + (k + 3) + ",1.0");
			}
		} else {
			// Dependent component k equals independent component k, coefficients -1 and 1.
			for (int k = 1; k <= 6; k++)
				cards.add("MPC," + sid + "," + d + "," + k + ",-1.0," + i + "," + k + ",1.0");
		}
		return cards.toArray(new String[0]);
	}

	public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) {
		return new String[] { "MPC = " + NastranBCDisp.sid(bc) };
	}

	public String getBCType() {
		return ceq.getBCType();
	}

	public boolean isEssential() {
		return ceq.isEssential();
	}
}
