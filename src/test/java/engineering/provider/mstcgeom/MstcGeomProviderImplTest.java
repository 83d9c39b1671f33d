/*
 * Runs doMstcGeomService directly on one provider instance, once in @BeforeClass with a Planform
 * generator object as input, and keeps the result in the static out that the first test reads. The
 * second test reuses the same provider, first with a URL input and then with no input. The
 * planform's span of 40 ft and chords of 8 and 3 ft give Sref = 40 * (8 + 3) / 2 = 220 and a MAC
 * of 5.879 ft, the values the assertions are built on.
 */
package engineering.provider.mstcgeom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import engineering.provider.self.SelfInput;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.vfe.util.Table;

public class MstcGeomProviderImplTest {

	/** the caller's geometry generator: writes its planform text */
	static class Planform implements MstcGeomInputGeneratorInterface {
		final String text;

		Planform(String text) { this.text = text; }

		/**
		 * Files.writeString writes UTF-8 and replaces any existing file.
		 */
		public void writeGeomInputFile(File file) throws Exception { Files.writeString(file.toPath(), text); }
	}

	private static MstcGeomProviderImpl provider;
	/**
	 * Set once by runPlanform and only read afterwards.
	 */
	private static ServiceContext<?> out;

	@BeforeClass
	public static void runPlanform() throws Exception {
		provider = new MstcGeomProviderImpl(new String[] { "mstcgeom/provider.properties" }, null);
		ServiceContext<?> context = new ServiceContext<Object>("mstcgeom");
		Contexts.putInValue(context, "in/value/mstcgeom/input", new Planform(
				"span = 40\nroot_chord = 8\ntip_chord = 3\nsweep = 30\nmach = 0.6, 0.8\naltitude = 20000, 35000\nweight = 6000\n"),
				MstcGeomInterface.inputDataType);
		out = (ServiceContext<?>) provider.doMstcGeomService(context);
	}

	private static String text(String path) throws Exception {
		return Files.readString(Paths.get(((URL) out.getValue(path)).toURI()));
	}

	@Test
	public void doMstcGeomServiceReturnsTheInputsOfTheDownstreamProgramsForThePlanform() throws Exception {
		assertTrue(out.getExceptions().isEmpty());
		// The summary is whitespace-delimited. Two Mach and two altitude values give two rows, so
		// the entries are paired by position, not crossed.
		Table t = new Table((URL) out.getValue(MstcGeomInterface.machAltSumContextPath), "\\s+", true);
		assertEquals(2, t.getRowCount());
		assertEquals(0.6, Double.parseDouble((String) t.getValueAt(0, 0)), 1e-9);
		assertEquals(35000.0, Double.parseDouble((String) t.getValueAt(1, 1)), 1e-9);
		// rho V c / mu at 20000 ft: 0.6527 kg/m3 * (0.6 * 316.0 m/s) * MAC 5.879 ft (1.792 m) / 1.595e-5 Pa s
		assertEquals(1.3934e7, Double.parseDouble((String) t.getValueAt(0, 2)), 0.005e7);

		assertTrue(text(MstcGeomInterface.mstcGeomRunLogFileContextPath).contains("Sref = 220\n"));
		assertTrue(text(MstcGeomInterface.tornadoContextPath).contains("sref = 220\n"));
		SelfInput self = (SelfInput) out.getValue(MstcGeomInterface.selfInputObjectContextPath);
		assertEquals(5, (int) self.getNseg());
		// A half-span of 20 ft in 5 strips of 4 ft puts the first midpoint 2 ft out, where the
		// chord, tapering 0.25 ft per ft, is 7.5 ft.
		assertEquals((8 - 0.1 * 5) * 0.3048, self.getC1()[0], 1e-4); // chord at the first strip's middle, m
		assertTrue(new File(self.getMstcGeomSelfDataMatUrl().toURI()).isFile());
		for (String path : new String[] { MstcGeomInterface.frictionContextPath, MstcGeomInterface.awaveContextPath,
				MstcGeomInterface.wingDesContextPath, MstcGeomInterface.aero2sContextPath,
				MstcGeomInterface.selfContextPath, MstcGeomInterface.nastranTrimContextPath, "out/value/LOG" })
			assertNotNull(path, out.getValue(path));
	}

	@Test
	public void aFailedRunAndAMissingInputAreReported() throws Exception {
		ServiceContext<?> context = new ServiceContext<Object>("mstcgeom");
		Contexts.putInValue(context, "in/value/mstcgeom/url", getClass().getResource("nospan.txt"),
				MstcGeomInterface.inputFileUrlDataType);
		// The returned context is ignored; the call records its error in the context passed in,
		// without throwing.
		provider.doMstcGeomService(context);
		assertEquals(1, context.getExceptions().size());
		assertTrue(context.getExceptions().get(0).getMessage().contains("non-zero status"));
		assertNull(context.getValue(MstcGeomInterface.machAltSumContextPath));

		context = new ServiceContext<Object>("mstcgeom");
		// An empty context gets a "no input found" error.
		provider.doMstcGeomService(context);
		assertTrue(context.getExceptions().get(0).getMessage().contains("no input found"));
	}
}
