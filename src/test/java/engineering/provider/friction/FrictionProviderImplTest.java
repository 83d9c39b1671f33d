/*
 * Starts a friction provider and exerts executeFriction tasks whose contexts hold a deck URL and,
 * optionally, a Mach case file. The tests check the CD0 table it marks as the output table against
 * a skin-friction formula, and check its FLOPS-format file and its report and log URLs. They also
 * check a deck path with an apostrophe and a space, and that a failing program run surfaces as an
 * ExertionException.
 */
package engineering.provider.friction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.ExertionException;
import sorcer.service.Task;
import sorcer.vfe.util.RegularGridTable;

public class FrictionProviderImplTest {

	@BeforeClass
	public static void startProvider() throws Exception {
		new FrictionProviderImpl(new String[] { "friction/jeri-friction-prv.properties" }, null);
	}

	private static Context exert(String deck, String machCases) throws Exception {
		Context context = new ServiceContext("friction");
		Contexts.putInValue(context, "in/value/friction/input", FrictionProviderImplTest.class.getResource(deck),
				FrictionInterface.frictionInputDT);
		// With null, only the deck's own Mach cases are used.
		if (machCases != null)
			Contexts.putInValue(context, "in/value/friction/machCases",
					FrictionProviderImplTest.class.getResource(machCases), FrictionInterface.frictionInputMachCasesDT);
		return new Task("friction", FrictionRemoteInterface.class, "executeFriction", context).exert().getContext();
	}

	/**
	 * Turbulent flat-plate skin friction, 0.455 / (log10 Re)^2.58, with the (1 + 0.144 M^2)^0.65
	 * compressibility factor; the expected CDF is built from it.
	 */
	private static double cf(double re, double mach) {
		return 0.455 / Math.pow(Math.log10(re), 2.58) / Math.pow(1 + 0.144 * mach * mach, 0.65);
	}

	@Test
	public void executeFrictionTabulatesCd0OverMachAndReynoldsNumber() throws Exception {
		Context out = exert("wingbody.inp", null); // Sref 1000; wing Swet 1800 L 14; body Swet 2200 L 120

		RegularGridTable t = (RegularGridTable) Contexts.getMarkedValue(out, "dnt|friction|object|output.table");
		assertEquals("XME", t.getIcolName());
		assertEquals(2, t.getILen());
		assertEquals(2, t.getJLen());
		assertEquals(Arrays.asList(0.5, 0.8, 0.5, 0.8), t.getColumn("XME"));
		// The Reynolds number is 2.0e6 per unit length times each component's length: 2.8e7 for
		// the wing and 2.4e8 for the body. CDF sums cf times wetted area and divides by Sref.
		double cdf = (cf(2.0e6 * 14, 0.5) * 1800 + cf(2.0e6 * 120, 0.5) * 2200) / 1000;
		assertEquals(cdf, (Double) t.getValue(0, "CDF"), 1e-6);
		List<?> cd0 = t.getColumn("CDF+CDFORM");
		// Row 1 differs from row 0 only in Mach, and row 2 only in the second grid axis, so each
		// change alone must lower CD0.
		assertTrue("CD0 falls with Mach and Reynolds number", (Double) cd0.get(1) < (Double) cd0.get(0)
				&& (Double) cd0.get(2) < (Double) cd0.get(0));

		String flops = new String(Files.readAllBytes(Paths.get(((URL) out.getValue(FrictionInterface.frictionOutputFlopsFormatContextPath)).toURI())));
		assertTrue(flops, flops.startsWith("CDPA =     2002"));
		assertTrue(out.getValue(FrictionInterface.frictionOutputFileContextPath) instanceof URL);
		assertTrue(out.getValue(FrictionInterface.frictionOutputLogFileContextPath) instanceof URL);
	}

	@Test
	public void machCaseFileReplacesTheDecksCases() throws Exception {
		// The case file's four points, Mach 0.6 and 0.9 at 10000 and 40000 ft, replace the deck's,
		// with Mach varying fastest.
		Context out = exert("onecase.inp", "machcases.txt");

		RegularGridTable t = (RegularGridTable) Contexts.getMarkedValue(out, "dnt|friction|object|output.table");
		assertEquals(Arrays.asList(0.6, 0.9, 0.6, 0.9), t.getColumn("XME"));
		assertEquals(Arrays.asList(10000.0, 10000.0, 40000.0, 40000.0), t.getColumn("ALT"));
		String report = new String(Files.readAllBytes(Paths.get(((URL) out.getValue(FrictionInterface.frictionOutputFileContextPath)).toURI())));
		assertTrue("both components kept", report.contains("WING") && report.contains("FUSELAGE"));
	}

	@Test
	public void deckNamedWithApostropheAndSpaceRuns() throws Exception {
		// The deck is copied into a fresh temp directory under a name with an apostrophe and a
		// space, and all four of wingbody.inp's cases must still come back.
		Path deck = Files.createTempDirectory("friction").resolve("o'hare wing.inp");
		Files.copy(Paths.get(FrictionProviderImplTest.class.getResource("wingbody.inp").toURI()), deck);
		Context context = new ServiceContext("friction");
		Contexts.putInValue(context, "in/value/friction/input", deck.toUri().toURL(), FrictionInterface.frictionInputDT);
		Context out = new Task("friction", FrictionRemoteInterface.class, "executeFriction", context).exert().getContext();

		assertEquals(4, ((RegularGridTable) Contexts.getMarkedValue(out, "dnt|friction|object|output.table")).getRowCount());
	}

	@Test
	public void programFailureIsRaised() throws Exception {
		try {
			exert("nocases.inp", null); // the program exits non-zero: no Mach case
			fail();
		} catch (ExertionException e) {
			// The program's failure reaches the caller as an ExertionException that wraps a
			// RemoteException.
			assertTrue(e.getCause() instanceof RemoteException);
		}
	}
}
