/*
 * Starts the wing noise provider once, writes small input files to temporary files, then sends
 * Tasks to its doWingNoiseService and doVehicleNoiseService methods and checks the tables and
 * files that come back in the context. The static URLs filled in startProvider are shared by every
 * test, so it must run before them, as @BeforeClass ensures. The two observer points in the
 * observer file fix the size of every result table at 42 rows.
 */
package engineering.provider.wingnoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import engineering.core.AirfoilGeneratorInterface;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.vfe.util.Table;

public class WingNoiseProviderImplTest {

	/** a symmetric airfoil of the chord (m); no points when the chord is 0 */
	static class Airfoil implements AirfoilGeneratorInterface {
		final double chord;

		Airfoil(double chord) {
			this.chord = chord;
		}

		public void writeAirfoilFile(File file) throws Exception {
			StringBuilder sb = new StringBuilder();
			// The chord > 0 test is in the loop condition, so a chord of 0 writes an empty file;
			// runWithoutAirfoilPointsIsReported relies on this. Otherwise 11 points are written, x
			// = 0.0 to 1.0 by 0.1, scaled by the chord: for chord 0.5 and i = 10, x is 0.5 and y
			// is 0.6*0.5*(0.2969-0.126) ≈ 0.0513.
			for (int i = 0; chord > 0 && i <= 10; i++) {
				double x = i / 10.0;
				sb.append(x * chord).append(' ').append(0.6 * chord * (0.2969 * Math.sqrt(x) - 0.126 * x)).append('\n');
			}
			Files.writeString(file.toPath(), sb.toString());
		}
	}

	static URL observers, geometry, propulsor;

	/** the provider takes only Windows 64: the JVM reports it while the provider starts */
	@BeforeClass
	public static void startProvider() throws Exception {
		new ProcessBuilder("true").start().waitFor();
		// The real os.name and os.arch are kept so that the finally block can restore them even
		// when the provider's constructor throws.
		String name = System.getProperty("os.name"), arch = System.getProperty("os.arch");
		System.setProperty("os.name", "Windows 10");
		System.setProperty("os.arch", "amd64");
		try {
			new WingNoiseProviderImpl(new String[] { "wingnoise/provider.properties" }, null);
		} finally {
			System.setProperty("os.name", name);
			System.setProperty("os.arch", arch);
		}
		// Two observers, at z = -10 and z = -40, give 21 rows each in the tables the tests check.
		observers = file("observer.bdf", "GRID,1,,0.,0.,-10.\nGRID,2,0,0.,0.,-40.\n");
		geometry = file("self.mat", "span = 2.0\n");
		propulsor = file("propulsor.mat", "bpf = 2000\n");
	}

	static URL file(String name, String text) throws Exception {
		// The name is passed as the suffix, so the temporary file keeps its extension, for example
		// .bdf or .mat.
		File f = File.createTempFile("noise", name);
		Files.writeString(f.toPath(), text);
		return f.toURI().toURL();
	}

	static Context<?> wingNoise(double velKts, double chord) throws Exception {
		return wingNoise(new WingNoiseInput(geometry, observers, new Airfoil(chord), velKts, 4.0));
	}

	static Context<?> wingNoise(WingNoiseInput input) throws Exception {
		Context<?> context = new ServiceContext<Object>("wing noise");
		Contexts.putInValue(context, "in/value/wingnoise/inputobject", input, "dnt|wingnoise|object|input");
		// exert() returns the task, and its context carries the outputs the provider put back.
		return new Task("wing noise", WingNoiseRemoteInterface.class, "doWingNoiseService", context).exert().getContext();
	}

	@Test
	public void spectrumPerObserverRisesWithSpeed() throws Exception {
		Table slow = (Table) Contexts.getMarkedValue(wingNoise(60, 0.5), "dnt|wingnoise|table|output");
		Table fast = (Table) Contexts.getMarkedValue(wingNoise(120, 0.5), "dnt|wingnoise|table|output");

		// 42 rows means two observers of 21 rows each. Row 21 is therefore the first row of
		// observer 2, and rows 10 and 31 are the same row for observers 1 and 2.
		assertEquals(42, slow.getRowCount());
		assertEquals("2", slow.getValue(21, "Observer"));
		// The SPL cells are held as strings, so they are parsed before being compared.
		assertTrue(Double.valueOf((String) fast.getValue(10, "SPLdB")) > Double.valueOf((String) slow.getValue(10, "SPLdB")));
		assertTrue("farther is quieter",
				Double.valueOf((String) slow.getValue(31, "SPLdB")) < Double.valueOf((String) slow.getValue(10, "SPLdB")));
	}

	@Test
	public void nafRootWithASpaceIsOneArgumentAndTheAirfoilCopyStaysInTheRequestsFolder() throws Exception {
		WingNoiseInput input = new WingNoiseInput(geometry, observers, new Airfoil(0.5), 60, 4.0);
		input.nafRoot = "naf run";
		Context<?> out = wingNoise(input);

		Table plain = (Table) Contexts.getMarkedValue(wingNoise(60, 0.5), "dnt|wingnoise|table|output");
		// A nafRoot containing a space must give the same level as the run with the default root.
		assertEquals(plain.getValue(10, "SPLdB"), ((Table) Contexts.getMarkedValue(out, "dnt|wingnoise|table|output")).getValue(10, "SPLdB"));
		// The output URL's parent folder is the scratch folder of that request, and the airfoil
		// copy is expected there.
		File scratch = new File(((URL) out.getValue("out/value/wingnoise/outputurl")).toURI()).getParentFile();
		assertTrue(new File(scratch, "airfoilMarshalledObj.ser").exists());
	}

	@Test
	public void runWithoutAirfoilPointsIsReported() throws Exception {
		Context<?> out = wingNoise(60, 0);

		// The failure is reported into the context instead of being thrown from exert(), and no
		// output table is marked.
		assertEquals(1, ((ServiceContext<?>) out).getExceptions().size());
		assertNull(Contexts.getMarkedValue(out, "dnt|wingnoise|table|output"));
	}

	@Test
	public void vehicleNoiseGivesTheWingFanAndTotalSpectraAndTheOutputFile() throws Exception {
		VehicleNoiseContext<?> v = new VehicleNoiseContext<Object>();
		v.mstcGeomSelfDataMatUrl = geometry;
		v.observationPointsUrl = observers;
		v.propulsorMatUrl = propulsor;
		v.airfoil = new Airfoil(0.5);
		v.velKts = 80;
		v.aoa = 4;
		v.fanMfg = "Rolls Royce";
		v.thrustLbs = 300;
		v.ar = 8;
		v.tr = 0.5;
		v.wingAreaFtSq = 50;
		VehicleNoiseContext<?> out = (VehicleNoiseContext<?>) new Task("vehicle noise", WingNoiseRemoteInterface.class,
				"doVehicleNoiseService", v).exert().getContext();

		// Each of the wing, fan and total spectra covers both observers, so each has 42 rows.
		for (Table t : new Table[] { out.wingNoiseTable, out.fanNoiseTable, out.totalNoiseTable })
			assertEquals(42, t.getRowCount());
		assertTrue(new File(out.matlabOutputUrl.toURI()).exists());
	}
}
