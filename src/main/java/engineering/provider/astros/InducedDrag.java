package engineering.provider.astros;

import java.io.Serializable;

import sorcer.vfe.util.Table;

/**
 * Induced drag and lift of the CAERO6 components from their aero box loads: Trefftz-plane analysis of the
 * spanwise strip loads, or the empirical CDi = CL^2/(pi AR e). Box EXTIDs of a CAERO6 ACID run
 * ACID + strip*NCBOX + chordwise; semi-span loads are mirrored about y = 0.
 */
public class InducedDrag implements Serializable {

	private Double systemInducedDrag, systemInducedDragCoeff, systemLift, systemLiftCoeff;
	private Double[] componentInducedDrag, componentInducedDragCoeff, componentLift, componentLiftCoeff;

	/** Trefftz plane */
	public InducedDrag(Table caero6, Double q, Double mach, Double refC, Double refB, Double refS,
			Table loads, Boolean isSemiSpan) {
		// The shared constructor gathers the strips and lifts first. The loops below flatten every
		// component's strips into one list, so each strip feels the downwash of all strips, its
		// own component's and the others'.
		this(caero6, q, refS, loads, isSemiSpan);
		int n = 0;
		for (double[][] c : strips) n += c[0].length;
		double[] y = new double[n], l = new double[n], a = new double[n], b = new double[n];
		int[] comp = new int[n];
		int k = 0;
		for (int c = 0; c < strips.length; c++)
			for (int i = 0; i < strips[c][0].length; i++, k++) {
				y[k] = strips[c][0][i]; l[k] = strips[c][1][i]; a[k] = strips[c][2][i]; b[k] = strips[c][3][i];
				comp[k] = c;
			}
		// D = sum_i L'_i w_i v_i / (2 V) with v_i the Trefftz downwash of all trailing vortex pairs
		// (Gamma_j = L'_j / (rho V)), so D = sum_i sum_j L_i L'_j K_ij / (4 q), K = 1/(2 pi) [1/(y-a) - 1/(y-b)]
		double[] cd = new double[strips.length];
		for (int i = 0; i < n; i++) {
			double v = 0.;
			for (int j = 0; j < n; j++) {
				// The lift of strip j per unit span.
				double lp = l[j] / (b[j] - a[j]);
				v += lp * (1. / (y[i] - a[j]) - 1. / (y[i] - b[j]));
				if (isSemiSpan) // mirror image strip on the other side, edges -b..-a
					v += lp * (1. / (y[i] + b[j]) - 1. / (y[i] + a[j]));
			}
			// The 2 pi of K is applied here. A semi-span's drag is doubled to cover both sides.
			cd[comp[i]] += l[i] * v / (2. * Math.PI) / (4. * q) * (isSemiSpan ? 2. : 1.);
		}
		setDrag(cd, q, refS);
	}

	/** Empirical, CDi = CL^2 / (pi AR e), shared among the components by their lift */
	public InducedDrag(Table caero6, Double q, Double mach, Double refC, Double refB, Double refS,
			Double efficiency, Table loads, Boolean isSemiSpan) {
		this(caero6, q, refS, loads, isSemiSpan);
		// AR = b^2 / S. For example, CL 0.5, b 10, S 20 and e 0.8 give CDi = 0.25 / (pi * 5 * 0.8)
		// ≈ 0.0199.
		double cdi = systemLiftCoeff * systemLiftCoeff / (Math.PI * refB * refB / refS * efficiency);
		double[] cd = new double[strips.length];
		for (int c = 0; c < cd.length; c++)
			cd[c] = cdi * q * refS * componentLift[c] / systemLift;
		setDrag(cd, q, refS);
	}

	/**
	 * Transient: the strips are only needed while the constructors run, so a deserialized object
	 * has none.
	 */
	private transient double[][][] strips; // per component: strip y, lift, left and right edge

	/**
	 * caero6 columns 0 to 2 are the first box id, the chordwise box count and the spanwise box
	 * count. The loads are looked up by box id, in the FORCE and YCENT columns.
	 */
	private InducedDrag(Table caero6, Double q, Double refS, Table loads, Boolean isSemiSpan) {
		int nc = caero6.getRowCount();
		strips = new double[nc][][];
		componentLift = new Double[nc];
		componentLiftCoeff = new Double[nc];
		systemLift = 0.;
		for (int c = 0; c < nc; c++) {
			int box1 = ((Number) caero6.getValueAt(c, 0)).intValue();
			int ncbox = ((Number) caero6.getValueAt(c, 1)).intValue();
			int nsbox = ((Number) caero6.getValueAt(c, 2)).intValue();
			double[][] s = new double[4][nsbox];
			double lift = 0.;
			for (int i = 0; i < nsbox; i++) {
				for (int j = 0; j < ncbox; j++) {
					// For example, box1 1000 and ncbox 4 make chordwise box 1 of strip 2 box 1009.
					String id = Integer.toString(box1 + i * ncbox + j);
					s[1][i] += ((Number) loads.getValue(id, "FORCE")).doubleValue();
					// Averaging over the chordwise boxes gives the strip's spanwise centre.
					s[0][i] += ((Number) loads.getValue(id, "YCENT")).doubleValue() / ncbox;
				}
				lift += s[1][i];
			}
			for (int i = 0; i < nsbox; i++) { // strip edges half way between the strip centres
				// The first strip's left edge lies half a pitch outside its centre. A lone strip
				// has left edge 0 and right edge twice its centre.
				s[2][i] = i > 0 ? s[3][i - 1] : nsbox > 1 ? s[0][0] - (s[0][1] - s[0][0]) / 2. : 0.;
				// Centres 1, 3 and 5 give the edges 0, 2, 4 and 6, because the last right edge
				// mirrors the left edge about its centre.
				s[3][i] = i < nsbox - 1 ? (s[0][i] + s[0][i + 1]) / 2. : 2. * s[0][i] - s[2][i];
			}
			strips[c] = s;
			// A semi-span's lift is doubled, so every lift and coefficient stands for the full
			// span.
			componentLift[c] = isSemiSpan ? 2. * lift : lift;
			componentLiftCoeff[c] = componentLift[c] / (q * refS);
			systemLift += componentLift[c];
		}
		systemLiftCoeff = systemLift / (q * refS);
	}

	private void setDrag(double[] cd, double q, double refS) {
		componentInducedDrag = new Double[cd.length];
		componentInducedDragCoeff = new Double[cd.length];
		systemInducedDrag = 0.;
		for (int c = 0; c < cd.length; c++) {
			componentInducedDrag[c] = cd[c];
			componentInducedDragCoeff[c] = cd[c] / (q * refS);
			systemInducedDrag += cd[c];
		}
		systemInducedDragCoeff = systemInducedDrag / (q * refS);
	}

	public Double getSystemInducedDrag() { return systemInducedDrag; }

	public Double getSystemInducedDragCoeff() { return systemInducedDragCoeff; }

	public Double[] getComponentInducedDrag() { return componentInducedDrag; }

	public Double[] getComponentInducedDragCoeff() { return componentInducedDragCoeff; }

	public Double getSystemLift() { return systemLift; }

	public Double getSystemLiftCoeff() { return systemLiftCoeff; }

	public Double[] getComponentLift() { return componentLift; }

	public Double[] getComponentLiftCoeff() { return componentLiftCoeff; }
}
