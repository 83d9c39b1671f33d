/*
 * Starts a hybridperf provider and exerts doEvaluateMission on HybridPerfContext objects built
 * with fixed airframe fields and small CDI and CD0 tables. The tests check fuel, drag and radius
 * outputs, and that a bad table is reported in the context rather than thrown.
 */
package engineering.provider.hybridperf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import sorcer.core.context.ServiceContext;
import sorcer.service.Task;
import sorcer.vfe.util.Table;

public class HybridPerfProviderImplTest {

	@BeforeClass
	public static void startProvider() throws Exception {
		new HybridPerfProviderImpl(new String[] { "hybridperf/provider.properties" }, null);
	}

	/**
	 * clColumn names the CDI table's lift column; naming it anything but CL breaks the run in
	 * failedRunIsReported.
	 */
	private static HybridPerfContext<?> aircraft(double payloadLbs, String clColumn) {
		HybridPerfContext<?> c = new HybridPerfContext<Object>("hybridperf", "mission");
		c.aspectRatio = 8.0;
		c.gtowLbs = 1000.0;
		c.sFt2 = 100.0;
		c.clMax = 1.4;
		c.mslFt = 5000.0;
		c.vCruiseKts = 100.0;
		c.vLoiterKts = 60.0;
		c.vMaxKts = 140.0;
		c.climbRateFtPerMin = 600.0;
		c.wPayLbs = payloadLbs;
		c.cdiTable = new Table(Arrays.asList(clColumn, "Mach", "CDI"), 0);
		// Both rows fit CDI = 0.05 CL^2: 0.05 * 0.2^2 = 0.002 and 0.05 * 0.4^2 = 0.008.
		c.cdiTable.addRow(new Object[] { 0.2, 0.1, 0.002 });
		c.cdiTable.addRow(new Object[] { 0.4, 0.1, 0.008 });
		c.cd0Table = new Table(Arrays.asList("Mach", "CD0"), 0);
		c.cd0Table.addRow(new Object[] { 0.1, 0.02 });
		c.cd0Table.addRow(new Object[] { 0.2, 0.03 });
		return c;
	}

	private static HybridPerfContext<?> exert(HybridPerfContext<?> c) throws Exception {
		return (HybridPerfContext<?>) new Task("mission", HybridPerfRemoteInterface.class, "doEvaluateMission", c)
				.exert().getContext();
	}

	@Test
	public void missionFollowsTheAircraft() throws Exception {
		HybridPerfContext<?> light = exert(aircraft(100, "CL"));
		HybridPerfContext<?> heavy = exert(aircraft(200, "CL"));

		// Fuel is GTOW less payload less 500, so 1000 - 100 - 500 = 400 lb, a fraction of 0.4.
		assertEquals(1000 - 100 - 500, light.fuelWtLbs, 1e-9);
		assertEquals(light.fuelWtLbs / 1000, light.fuelPropFrac, 1e-12);
		// cruise at 100 kts, 5000 ft: CL = W/(qS); drag = qS (CD0 + 0.05 CL^2) with the CD0 of the nearest Mach, 0.2
		double rho = 0.0023769 * Math.pow(1 - 6.875e-6 * 5000, 4.256), q = 0.5 * rho * Math.pow(100 * 1.68781, 2);
		double cl = 1000 / (q * 100);
		assertEquals(q * 100 * (0.03 + 0.05 * cl * cl), light.thrustReqCruiseLbf, 1e-6);
		assertTrue(light.thrustReqClimbLbf > light.thrustReqCruiseLbf);
		assertTrue(light.aoaLoiterDeg > light.aoaCruiseDeg && light.aoaCruiseDeg > light.aoaCruiseMaxDeg);
		assertTrue("more payload, less fuel, less radius", heavy.radiusMi < light.radiusMi);
	}

	@Test
	public void failedRunIsReported() throws Exception {
		HybridPerfContext<?> out = exert(aircraft(100, "ALPHA"));

		assertEquals(1, out.getExceptions().size());
		assertNull(out.radiusMi);
	}
}
