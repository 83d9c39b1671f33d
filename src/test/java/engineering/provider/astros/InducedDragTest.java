package engineering.provider.astros;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import sorcer.vfe.util.Table;

public class InducedDragTest {

	private static final int N = 100; // strips of one chordwise box on a half span of 5
	private static final double S = 15., B = 10., Q = 1000.;

	/** CAERO6 100 with an elliptic load of 200 on each half: lift 400, CL = 400/(q S) */
	private static Table[] ellipticLoads() {
		Table caero6 = new Table(Arrays.asList("ACID", "NCBOX", "NSBOX"), 0);
		caero6.addRow(Arrays.asList(100, 1, N));
		Table loads = new Table(Arrays.asList("EXTID", "FORCE", "YCENT", "ZCENT"), 0);
		double w = 5. / N, sum = 0.;
		double[] f = new double[N];
		for (int i = 0; i < N; i++)
			sum += f[i] = Math.sqrt(1. - Math.pow((i + 0.5) * w / 5., 2)) * w;
		for (int i = 0; i < N; i++)
			loads.addRow(Arrays.asList(100 + i, 200. * f[i] / sum, (i + 0.5) * w, 0.));
		loads.setRowIdentifiers("EXTID");
		return new Table[] { caero6, loads };
	}

	@Test
	public void trefftzPlaneGivesTheEllipticDragOfAnEllipticLoad() {
		Table[] t = ellipticLoads();
		InducedDrag d = new InducedDrag(t[0], Q, 0.5, 1.5, B, S, t[1], true);
		double cl = 400. / (Q * S);
		assertEquals(400., d.getSystemLift(), 1e-9);
		assertEquals(cl, d.getSystemLiftCoeff(), 1e-12);
		assertEquals(1., d.getSystemInducedDragCoeff() / (cl * cl / (Math.PI * B * B / S)), 0.01);
		assertEquals(d.getSystemInducedDrag(), d.getComponentInducedDrag()[0], 1e-12);
		assertEquals(d.getSystemInducedDrag() / (Q * S), d.getSystemInducedDragCoeff(), 1e-15);
	}

	@Test
	public void empiricalDragIsCLSquaredOverPiARe() {
		Table[] t = ellipticLoads();
		InducedDrag d = new InducedDrag(t[0], Q, 0.5, 1.5, B, S, 0.8, t[1], false);
		double cl = 200. / (Q * S); // one side only
		assertEquals(cl, d.getComponentLiftCoeff()[0], 1e-12);
		assertEquals(cl * cl / (Math.PI * B * B / S * 0.8), d.getSystemInducedDragCoeff(), 1e-15);
		assertEquals(cl * cl / (Math.PI * B * B / S * 0.8) * Q * S, d.getComponentInducedDrag()[0], 1e-12);
	}
}
