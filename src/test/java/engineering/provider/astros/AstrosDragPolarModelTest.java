/*
 * Exercises the induced-drag polar sweep of the executeAstros task on copied wing decks, checking
 * the per-case table, the regular grid, the plot and what is written back to the trim card. Each
 * test copies its decks into a temporary folder and then calls polar. polar builds one IDRAG POLAR
 * query on trim 10 with fixed filters, lets a consumer add the sweep conditions, adds the length
 * units last, and returns the query's three result tables. assertCase holds the checks every swept
 * row must pass: trim read back, lift balance and empirical drag.
 */
package engineering.provider.astros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import engineering.core.EngineeringConstants.LengthUnitsLabel;
import engineering.provider.caddb.CADDBQuery;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.ExertionException;
import sorcer.service.Task;
import sorcer.vfe.util.RegularGridTable;
import sorcer.vfe.util.Table;

public class AstrosDragPolarModelTest {

	// the decks' wing: 800 kg half model (lift = nz * 2 * 800 * 9.81 for the whole wing), REFB 12, REFS 21.6
	private static final double WEIGHT = 2 * 800 * 9.81, REFS = 21.6, AR = 12 * 12 / REFS;

	/**
	 * A fresh folder per test, so decks rewritten by one test never reach the next; copy puts
	 * every deck here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProvider() throws Exception {
		// Built once before any test from the named properties resource; the tests then reach it
		// only through a Task on AstrosRemoteInterface.
		new AstrosProviderImpl(new String[] { "astros/jeri-astros-prv.properties" }, null);
	}

	private File copy(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Copies the classpath resource of the same name, so the run edits the copy and the
		// packaged deck stays as it is.
		Files.copy(Paths.get(getClass().getResource(name).toURI()), f.toPath());
		return f;
	}

	/** executeAstros with one IDRAG POLAR query on TRIM 10; returns the query's [out table, grid table, plots] */
	private Table[] polar(File main, File bdf, LengthUnitsLabel units, Double[] alt, Double[] mach, Double[] nz)
			throws Exception {
		return polar(main, bdf, units, q -> {
			// Naming three sweep variables makes a full grid: one altitude, two Machs and two load
			// factors give 1 x 2 x 2 = 4 cases.
			q.resetc("AND", "SWEEP VAR", "EQ  ", new String[] { "altitude", "mach", "nz" }, "STR ");
			q.resetc("AND", "altitude", "EQ  ", alt, "RDP ");
			q.resetc("AND", "mach", "EQ  ", mach, "RDP ");
			q.resetc("AND", "nz", "EQ  ", nz, "RDP ");
		});
	}

	/** the same with the sweep conditions that sweep adds to the query */
	private Table[] polar(File main, File bdf, LengthUnitsLabel units, Consumer<CADDBQuery> sweep) throws Exception {
		Context context = new ServiceContext("astros polar");
		Contexts.putInValue(context, "in/value/astros/main", main.toURI().toURL(), "dnt|astros|text|input.main");
		if (bdf != null)
			Contexts.putInValue(context, "in/value/astros/bdf", bdf.toURI().toURL(), "dnt|astros|text|input.bdf");
		CADDBQuery q = new CADDBQuery("IDRAG POLAR", Arrays.asList("IDRAG POLAR"), "WING POLAR");
		// The first condition is set with recond and every later one is chained with resetc using
		// AND.
		q.recond("CAERO6", "EQ  ", "1001", "INT ");
		q.resetc("AND", "BCID", "EQ  ", "1", "INT ");
		q.resetc("AND", "SUBCASE", "EQ  ", "1", "INT ");
		q.resetc("AND", "TRIMID", "EQ  ", "10", "INT ");
		q.resetc("AND", "TREFFTZ RIGID", "EQ  ", "true", "BOL ");
		q.resetc("AND", "TREFFTZ AEROELASTIC", "EQ  ", "true", "BOL ");
		q.resetc("AND", "EMPERICAL", "EQ  ", "true", "BOL ");
		// The caller's sweep goes after the fixed filters, so both callers share them and differ
		// only in the sweep.
		sweep.accept(q);
		q.resetc("AND", "LENGTH UNITS", "EQ  ", units, "STR ");
		Contexts.putInValue(context, "in/value/caddb/queries", new CADDBQuery[] { q }, "dnt|caddb|object|CADDBQuery.Array");
		Context out = new Task("astros", AstrosRemoteInterface.class, "executeAstros", context).exert().getContext();
		Table polar = (Table) out.getValue("out/value/INDUCED_DRAG_POLAR/TABLE");
		// One query was sent, so the induced-drag table holds exactly one row; its cells hold the
		// per-case, regular-grid and plot tables.
		assertEquals(1, polar.getRowCount());
		return new Table[] { (Table) polar.getValue(0, "DragPolarTable"), (Table) polar.getValue(0, "RegularDragPolarTable"),
				(Table) polar.getValue(0, "DragPolarPlotsTable") };
	}

	private static double d(Table t, int row, String column) {
		return t.getValueAtAsDouble(row, column);
	}

	/** the case's trim: the program read the swept Mach, q and nz; the filters read the row's own cells */
	private static void assertCase(Table out, int r, double mach, double nz) {
		assertEquals(mach, d(out, r, "machR"), 1e-9);
		// The program's dynamic pressure qdpR may differ from the filter's qdp only by rounding,
		// within 5e-4.
		assertEquals(d(out, r, "qdp"), d(out, r, "qdpR"), 5e-4);
		// Lift balance: CLT times the program's q times REFS must equal nz times WEIGHT within a
		// relative 1e-6; nz 2.5 gives 2.5 x 15696 = 39240 N.
		assertEquals(nz * WEIGHT, d(out, r, "CLT") * d(out, r, "qdpR") * REFS, 1e-6 * nz * WEIGHT);
		double cl = d(out, r, "CLT");
		// AR = 144 / 21.6 = 6.667, so a CL of 0.06 gives 0.0036 / (pi x 6.667 x 0.9) = 0.000191.
		assertEquals(cl * cl / (Math.PI * AR * 0.9), d(out, r, "CDI_EMPERICAL"), 1e-12);
		assertTrue(d(out, r, "CDI") > 0 && d(out, r, "CDI_RIGID") > 0);
	}

	@Test
	public void executeAstrosWithIDragPolarQuerySweepsMachAndLoadFactor() throws Exception {
		File main = copy("polar.inp"), bdf = copy("polar.bdf");
		Table[] t = polar(main, bdf, LengthUnitsLabel.meters, new Double[] { 3000.0 }, new Double[] { 0.5, 0.7 },
				new Double[] { 1.0, 2.5 });
		Table out = t[0];
		assertEquals(4, out.getRowCount());
		// Expected order of the four rows: Mach varies fastest, then nz.
		double[][] cases = { { 0.5, 1.0 }, { 0.7, 1.0 }, { 0.5, 2.5 }, { 0.7, 2.5 } };
		for (int r = 0; r < 4; r++) {
			assertEquals(3000.0, d(out, r, "altitude"), 0);
			assertEquals(cases[r][0], d(out, r, "mach"), 0);
			assertEquals(cases[r][1], d(out, r, "nz"), 0);
			// q = rho/2 (M a)^2 at 3000 m: rho = 0.9093 kg/m3, a = 328.58 m/s
			assertEquals(0.5 * 0.9093 * Math.pow(cases[r][0] * 328.58, 2), d(out, r, "qdp"), 0.005 * d(out, r, "qdp"));
			// For Mach 0.5 the expected q is 0.5 x 0.9093 x 164.29^2, about 12272 Pa, checked
			// within 0.5 %.
			assertCase(out, r, cases[r][0], cases[r][1]);
		}
		RegularGridTable grid = (RegularGridTable) t[1];
		// The grid's axes are altitude, Mach and nz with lengths 1, 2, 2, and its row 3 is the
		// same case as row 3 of the flat table.
		assertEquals(Arrays.asList(1, 2, 2), Arrays.asList(grid.getILen(), grid.getJLen(), grid.getKLen()));
		assertEquals(d(out, 3, "CDI"), d(grid, 3, "CDI"), 0);
		// The plot cell holds a URL to an image that ImageIO must be able to decode.
		assertNotNull(ImageIO.read((URL) t[2].getValue(0, "PolarPlot")));
		// the persisters left the free-field TRIM card with the last case's values in their fields
		List<String> card = Files.readAllLines(bdf.toPath());
		// Row 3 is the last case, Mach 0.7 and nz 2.5; the card keeps its commas, Mach to three
		// decimals and q as %.3f, with NZ on the next line.
		assertEquals("TRIM,10,0.700," + String.format("%.3f", d(out, 3, "qdp")) + ",,,,", card.get(card.size() - 2));
		assertEquals(",NZ,2.500", card.get(card.size() - 1));
	}

	@Test
	public void altitudesGivenByBoundsOnTheTrimCardOfItsId() throws Exception {
		File main = copy("polar.inp"), bdf = copy("polar.bdf");
		// the main deck also holds TRIM 20, whose EFFID field is 10
		List<String> deck = new ArrayList<>(Files.readAllLines(main.toPath()));
		deck.add(deck.indexOf("BEGIN BULK") + 1, "TRIM,20,0.8,20000.,,10,,");
		// Written back so the run reads the extra card; the end of the test compares the file with
		// this list.
		Files.write(main.toPath(), deck);
		Table out = polar(main, bdf, LengthUnitsLabel.meters, q -> {
			// Altitude is swept by two bounds with one increment, giving rows at 3000 and 6000;
			// mach and nz each get a single value.
			q.resetc("AND", "SWEEP VAR", "EQ  ", "altitude", "STR ");
			q.resetc("AND", "altitude", "EQ  ", "3000.", "RDP ");
			q.resetc("AND", "altitude", "EQ  ", "6000.", "RDP ");
			q.resetc("AND", "NumberOfIncrements", "EQ  ", "1", "INT ");
			q.resetc("AND", "SWEEP VAR", "EQ  ", new String[] { "mach", "nz" }, "STR ");
			q.resetc("AND", "mach", "EQ  ", new Double[] { 0.6 }, "RDP ");
			q.resetc("AND", "nz", "EQ  ", new Double[] { 2.0 }, "RDP ");
		})[0];
		assertEquals(2, out.getRowCount());
		for (int r = 0; r < 2; r++) {
			assertEquals(3000.0 * (r + 1), d(out, r, "altitude"), 0);
			assertCase(out, r, 0.6, 2.0);
		}
		// The main deck ends exactly as written at the start of the test, so the run leaves it
		// unchanged.
		assertEquals(deck, Files.readAllLines(main.toPath()));
	}

	@Test
	public void aTrimIdThatNoDeckHoldsFailsTheJob() throws Exception {
		File main = copy("polar.inp"), bdf = copy("polar.bdf");
		for (File f : new File[] { main, bdf }) // the decks' trim is 11, the query's 10
			Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("TRIM = 10", "TRIM = 11").replace("TRIM,10,", "TRIM,11,"));
		// fail() throws an AssertionError, which the catch below does not take, so a run that
		// finds a trim still fails.
		try {
			polar(main, bdf, LengthUnitsLabel.meters, new Double[] { 3000.0 }, new Double[] { 0.6 }, new Double[] { 1.0 });
			fail();
		} catch (ExertionException e) {
			// The cause's message is also the assertion message, so a mismatch shows what the
			// provider reported.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("trimID = 10 not found"));
		}
	}

	@Test
	public void persistersWriteTheFieldsOfAnEightColumnTrimCard() throws Exception {
		File main = copy("polar8.inp"); // TRIM 10 in 8-column fields, in the main deck
		// No bdf is given, so polar skips that entry and the card is read from and written into
		// the main deck; units are feet here.
		Table out = polar(main, null, LengthUnitsLabel.feet, new Double[] { 10000.0 }, new Double[] { 0.6 },
				new Double[] { 2.0 })[0];
		assertEquals(1, out.getRowCount());
		assertCase(out, 0, 0.6, 2.0);
		List<String> deck = Files.readAllLines(main.toPath());
		// The card is found through its NZ continuation line, which follows the TRIM line; fields
		// are eight wide: TRIM padded, 10 right-aligned, Mach 0.600 and q as %8.3f.
		int trim = deck.indexOf("+       NZ         2.000") - 1;
		assertEquals("TRIM          10   0.600" + String.format("%8.3f", d(out, 0, "qdp")), deck.get(trim));
	}
}
