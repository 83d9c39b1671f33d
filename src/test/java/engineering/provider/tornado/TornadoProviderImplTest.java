/*
 * Starts the Tornado provider once and exerts it through Tasks on doTornadoService. The test with
 * a small wing file checks the two RegularGridTables it marks, outputcdi and outputcd0. The other
 * test uses an empty context and expects the error to be recorded in the context, not thrown.
 */
package engineering.provider.tornado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.vfe.util.RegularGridTable;

public class TornadoProviderImplTest {

	@BeforeClass
	public static void startProvider() throws Exception {
		new TornadoProviderImpl(new String[] { "tornado/provider.properties" }, null);
	}

	private static Context exert(Context context) throws Exception {
		return new Task("tornado", TornadoRemoteInterface.class, "doTornadoService", context).exert().getContext();
	}

	@Test
	public void tablesFollowTheWing() throws Exception {
		File wing = File.createTempFile("wing", ".mat");
		// A key = value wing file; mach has 2 values and cl 3, which set the grid sizes.
		Files.writeString(wing.toPath(), "sref = 120.0\nspan = 30.0\nar = 7.5\nmach = 0.3 0.6\ncl = 0.2 0.4 0.6\n");
		Context context = new ServiceContext("tornado");
		Contexts.putInValue(context, "in/value/tornado/input", wing.toURI().toURL(), TornadoInterface.tornadoInputFileDataType);

		Context out = exert(context);

		RegularGridTable cdi = (RegularGridTable) Contexts.getMarkedValue(out, "dnt|tornado|tableobj|outputcdi");
		assertEquals("CL", cdi.getIcolName());
		assertEquals(3, cdi.getILen());
		assertEquals(2, cdi.getJLen());
		// At ar 7.5: 7.5^0.68 ≈ 3.936, so e ≈ 1.78 × 0.823 − 0.64 ≈ 0.825, and CDI at CL 0.4 is
		// 0.16 / (π × 7.5 × 0.825) ≈ 0.00823.
		double e = 1.78 * (1 - 0.045 * Math.pow(7.5, 0.68)) - 0.64;
		List<?> values = cdi.getColumn("CDI");
		assertEquals(0.4 * 0.4 / (Math.PI * 7.5 * e), (Double) values.get(1), 1e-6);
		// CL varies fastest, so index 1 is CL 0.4 at the first Mach and index 4 is CL 0.4 at the
		// second; they match because the formula has no Mach term.
		assertEquals((Double) values.get(1), (Double) values.get(4), 1e-9);

		RegularGridTable cd0 = (RegularGridTable) Contexts.getMarkedValue(out, "dnt|tornado|tableobj|outputcd0");
		assertEquals("Mach", cd0.getIcolName());
		assertEquals(2, cd0.getILen());
		assertTrue("skin friction falls with Mach", (Double) cd0.getValue(1, "CD0") < (Double) cd0.getValue(0, "CD0"));
		assertTrue(((ServiceContext<?>) out).getExceptions().isEmpty());
	}

	@Test
	public void missingInputIsReported() throws Exception {
		Context out = exert(new ServiceContext("tornado"));

		// Exactly one exception is recorded and no outputcdi table is marked.
		assertEquals(1, ((ServiceContext<?>) out).getExceptions().size());
		assertTrue(out.getMarkedValues("dnt|tornado|tableobj|outputcdi").isEmpty());
	}
}
