/*
 * Starts a Nastran provider and exerts its analysis and boundary-condition services with decks
 * from DATA. The tests check the parsed f06 object against hand-derived mass, trim, mode and
 * flutter numbers, and check the boundary-condition bulk file line by line. Several tests point
 * the doc.root.dir system property at a TemporaryFolder for scratch files and put the previous
 * value back through restore in a finally block, so later tests see the original setting.
 * noF06IsReported builds and destroys its own provider.
 */
package engineering.provider.nastran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.core.context.node.ContextNode;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.vfe.util.Table;

public class NastranProviderImplTest {

	/**
	 * The path is relative to the working directory, so the tests must run from the project root.
	 */
	private static final String DATA = "src/test/resources/engineering/provider/nastran/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProvider() throws Exception {
		new NastranProviderImpl(new String[] { "nastranRMK/jeri-nastran-prv.properties" }, null);
	}

	private static Context deck(File file) throws Exception {
		Context context = new ServiceContext("nastran");
		Contexts.putInValue(context, "in/value/NASTRAN/INPUT/MAIN", file.toURI().toURL(),
				NastranInterface.mainTxtInputDT);
		return context;
	}

	private static Context exert(String method, Class<?> type, Context context) throws Exception {
		return new Task("nastran", type, method, context).exert().getContext();
	}

	@Test
	public void trimDeckGivesMassAndTrimVariables() throws Exception {
		// setProperty returns the previous value, which restore puts back.
		String docRoot = System.setProperty("doc.root.dir", tmp.newFolder("root.v2").getPath()); // a dot in the scratch path
		File deck = new File(tmp.newFolder("deck"), "wing's.bdf"); // an apostrophe in the deck name
		Files.copy(new File(DATA + "trim.bdf").toPath(), deck.toPath());
		Context out;
		try {
			out = exert("executeNastran", NastranRemoteInterface.class, deck(deck));
		} finally {
			// Runs even when exert throws, so a failure doesn't leave later tests writing into
			// this test's scratch root.
			restore(docRoot);
		}

		NastranOutput f06 = (NastranOutput) Contexts.getMarkedValue(out, NastranInterface.objf06OutputDT);
		assertEquals(200.0, f06.getMass(null), 1e-9); // CONM2 100 + 50 + 50
		assertEquals(2, f06.trimResults.size());
		// Case-control entries are keyed by subcase id, while trimResults below are keyed "0" and
		// "1".
		assertEquals("CRUISE", f06.caseControlData.label.get(1)); // subcase 1 LABEL = CRUISE, subcase 2 TRIM = 2
		assertEquals("2", f06.caseControlData.trim.get(2));
		double[][] card = { { 0.5, 1.2, 1.0 }, { 0.8, 2.0, 2.5 } }; // TRIM cards: Mach, q, URDD3
		for (int k = 0; k < 2; k++) {
			TrimData td = f06.trimResults.get("" + k);
			assertEquals(card[k][0], td.getConfig().getMachNum(), 1e-9);
			Table vars = f06.getTrimResultsTable("" + k), deriv = td.getStabilityDerivativeTable();
			assertEquals(card[k][2], (Double) vars.getValue("URDD3", "VALUE OF UX"), 1e-9);
			// The trimmed lift coefficient is each CZ derivative times its trim value, summed over
			// ANGLEA and ELEVATOR. For the first card this is 1.0 * 200 / (1.2 * 400) = 0.4167,
			// and for the second 2.5 * 200 / (2.0 * 400) = 0.625.
			double lift = czOf(deriv, "ANGLEA") * (Double) vars.getValue("ANGLEA", "VALUE OF UX")
					+ czOf(deriv, "ELEVATOR") * (Double) vars.getValue("ELEVATOR", "VALUE OF UX");
			assertEquals(card[k][2] * 200.0 / (card[k][1] * 400.0), lift, 1e-5); // n W / (q S), AEROS S = 400
		}
		assertEquals(f06.getCSValue("ELEVATOR"), f06.getTrimResultsTable("0").getValue("ELEVATOR", "VALUE OF UX"));
		assertTrue(new File(((URL) out.get("out/value/NASTRAN/OUTPUT/PCH_FILE")).toURI()).exists());
	}

	/**
	 * Returns column 2 of the first row matching the variable and CZ. If no row matches, it throws
	 * an AssertionError carrying the variable name, so the test fails with that name.
	 */
	private static double czOf(Table deriv, String variable) {
		for (int r = 0; r < deriv.getRowCount(); r++)
			if (variable.equals(deriv.getValueAt(r, 0)) && "CZ".equals(deriv.getValueAt(r, 1)))
				return deriv.getValueAtAsDouble(r, 2);
		throw new AssertionError(variable);
	}

	@Test
	public void flutterDeckGivesModesFlutterPointsAndPlots() throws Exception {
		Context out = exert("executeNastran", NastranRemoteInterface.class, deck(new File(DATA + "flutter.bdf")));

		NastranOutput f06 = (NastranOutput) out.get("out/value/NASTRAN/OUTPUT/F06_OBJECT");
		// CONM2 2 and 1 on springs 800 (ground) and 400 (between): K = [1200 -400; -400 400], M = diag(2, 1)
		Table modes = f06.eigenResults.get("0").getEigenValueTable();
		// det(K - lambda M) = 2 lambda^2 - 2000 lambda + 320000, which has roots 200 and 800.
		assertEquals(200.0, modes.getValueAtAsDouble(0, 2), 1e-6);
		assertEquals(800.0, modes.getValueAtAsDouble(1, 2), 1e-6);
		List<Table> points = f06.flutterResults.get("0").getModeVelDampData().values().stream().collect(Collectors.toList());
		assertEquals(2, points.size()); // one POINT per root
		java.util.Set<Long> damping = new java.util.HashSet<>();
		for (Table p : points) {
			assertEquals(4, p.getRowCount()); // FLFACT velocities 10..40
			assertEquals(40.0, p.getValueAtAsDouble(3, 2), 1e-9);
			// Dampings are rounded to 1e-4 and gathered in a set, so the order of the points in
			// the map does not matter.
			damping.add(Math.round(1e4 * p.getValueAtAsDouble(3, 3)));
		}
		// g = -2 zeta + rho V^2/2 REFC REFS / K, zeta .02, AERO RHOREF 1e-4, REFC 10 (REFS 100), K = 300 and 2400
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(Math.round(1e4 * (-0.04 + 0.8e-1 * 1000 / 300)),
				Math.round(1e4 * (-0.04 + 0.8e-1 * 1000 / 2400)))), damping);
		// ImageIO.read returns null for data it cannot decode, so each plot must be a readable
		// image.
		for (String png : new String[] { "VG-DIAGRAM_PNG", "V-OMEGA-DIAGRAM_PNG", "ROOT LOCUS-DIAGRAM_PNG" })
			assertNotNull(ImageIO.read((URL) out.get("out/value/NASTRAN/OUTPUT/SUBCASE_0/" + png)));
		assertTrue(((ServiceContext<?>) out).getExceptions().isEmpty());
	}

	@Test
	public void noF06IsReported() throws Exception {
		// Built from an absolute path to a separate properties file, and destroyed in finally so
		// it does not outlive the test.
		NastranProviderImpl silent = new NastranProviderImpl(
				new String[] { new File(DATA + "no-f06.properties").getAbsolutePath() }, null);
		try {
			Context out = silent.executeNastran(deck(new File(DATA + "trim.bdf")));
			// The missing f06 becomes one recorded exception and no F06 object, not a thrown
			// error.
			assertEquals(1, ((ServiceContext<?>) out).getExceptions().size());
			assertEquals(null, out.get("out/value/NASTRAN/OUTPUT/F06_OBJECT"));
		} finally {
			silent.destroy();
		}
	}

	@Test
	public void generatedBoundaryConditionIsAppliedAfterBegin() throws Exception {
		String docRoot = System.setProperty("doc.root.dir", tmp.getRoot().getPath());
		try {
			Context context = new ServiceContext("bc");
			context.putInValue("in/value/0", new ContextNode("bc", new File(DATA + "wing.bc").toURI().toURL()));
			context.putInValue("in/value/DISCRETE/DOMAIN", new ContextNode("domain", new File(DATA + "domain.blk").toURI().toURL()));
			Context generated = exert("generateBoundaryCondition", NastranBoundaryConditionRemote.class, context);
			// Applying takes the context that generation returned, so the two calls must run in
			// this order.
			exert("applyBoundaryCondition", NastranBoundaryConditionRemote.class, generated);

			// Files.walk searches the whole scratch root, so the file is found at whatever depth
			// it was written.
			Path blk = Files.walk(tmp.getRoot().toPath()).filter(p -> p.endsWith("domainWBC.blk")).findFirst().get();
			// 4 sectors: grid 8's x is minus grid 3's y, its y grid 3's x
			assertEquals(Arrays.asList("SOL 101", "CEND", "", "BEGIN BULK", "SPC1,7,123456,1", "SPC1,7,3,10,THRU,12", "SPC1,7,3,4",
					"SPCD,7,4,3,0.25", "TEMP,7,5,350.0", "MPC,7,6,1,-1.0,2,1,1.0", "MPC,7,6,2,-1.0,2,2,1.0",
					"MPC,7,6,3,-1.0,2,3,1.0", "MPC,7,6,4,-1.0,2,4,1.0", "MPC,7,6,5,-1.0,2,5,1.0", "MPC,7,6,6,-1.0,2,6,1.0",
					"MPC,7,8,1,-1.0,3,1,0.000000,,,,,3,2,-1.000000", "MPC,7,8,2,-1.0,3,1,1.000000,,,,,3,2,0.000000",
					"MPC,7,8,3,-1.0,3,3,1.0", "MPC,7,8,4,-1.0,3,4,0.000000,,,,,3,5,-1.000000",
					"MPC,7,8,5,-1.0,3,4,1.000000,,,,,3,5,0.000000", "MPC,7,8,6,-1.0,3,6,1.0", "GRID,1,,0.,0.,0.", "ENDDATA"),
					Files.readAllLines(blk));
		} finally {
			restore(docRoot);
		}
	}

	@Test
	public void blankLinesAndANameRecordWithoutIdKeepTheFollowingRecords() throws Exception {
		// The first stream has a blank line after the name record, and the second has a name
		// record with no id.
		String[][] streams = { { "BCNAME,TIPCLAMP,3", "", "DISP,1,GRID,FIXED,123,0.0" }, { "BCNAME,TIPCLAMP", "DISP,1,GRID,FIXED,123,0.0" } };
		String[] cards = { "SPC1,3,123,1", "SPC1,1,123,1" }; // no id: the cards' default set 1
		for (int i = 0; i < streams.length; i++) {
			File bc = tmp.newFile("tip" + i + ".bc");
			Files.write(bc.toPath(), Arrays.asList(streams[i]));
			// A fresh root for each stream keeps the walk from finding the previous stream's file.
			File root = tmp.newFolder("root" + i);
			String docRoot = System.setProperty("doc.root.dir", root.getPath());
			try {
				Context context = new ServiceContext("bc");
				context.putInValue("in/value/0", new ContextNode("bc", bc.toURI().toURL()));
				context.putInValue("in/value/DISCRETE/DOMAIN", new ContextNode("domain", new File(DATA + "domain.blk").toURI().toURL()));
				exert("applyBoundaryCondition", NastranBoundaryConditionRemote.class,
						exert("generateBoundaryCondition", NastranBoundaryConditionRemote.class, context));

				Path blk = Files.walk(root.toPath()).filter(p -> p.endsWith("domainWBC.blk")).findFirst().get();
				assertEquals(Arrays.asList("SOL 101", "CEND", "", "BEGIN BULK", cards[i], "GRID,1,,0.,0.,0.", "ENDDATA"),
						Files.readAllLines(blk));
			} finally {
				restore(docRoot);
			}
		}
	}

	/**
	 * clearProperty is needed when there was no previous value, since System.setProperty throws
	 * NullPointerException on a null value.
	 */
	private static void restore(String docRoot) {
		if (docRoot == null)
			System.clearProperty("doc.root.dir");
		else
			System.setProperty("doc.root.dir", docRoot);
	}
}
