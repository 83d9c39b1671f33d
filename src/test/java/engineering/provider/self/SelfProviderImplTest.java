/*
 * Drives a Self provider through SORCER Tasks on doSelfService in several ways: a single deck
 * file, condition and mode objects in single-run mode, an observer table, Nastran trim results,
 * and a context whose input lacks its data-type tag. The provider is built once, after
 * doc.root.dir is pointed at a class-wide temporary folder; its scratch runs land there and
 * trimCaseFile later searches there. objectContext parses deck.txt into SelfInput and puts it in a
 * context with the caller's condition and mode objects. Results are read back by their data-type
 * markers rather than by context path.
 */
package engineering.provider.self;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import engineering.provider.nastran.NastranOutput;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.VarList;

public class SelfProviderImplTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** the caller's condition and mode objects */
	static class Condition extends SelfCondition {
		Condition() throws IOException {
		}

		/**
		 * Ignores the var list and returns itself, so the object keeps whatever a test set on it.
		 */
		@Override
		public SelfCondition updateSelfCondition(VarList varList) {
			return this;
		}
	}

	static class Mode extends SelfExecutionMode {
		@Override
		public SelfExecutionMode updateExecutionMode(VarList varList) {
			// Returns itself unchanged, keeping the run mode a test chose.
			return this;
		}
	}

	@BeforeClass
	public static void startProvider() throws Exception {
		// Set before the provider is built, so its scratch folders fall under the temporary root.
		System.setProperty("doc.root.dir", tmp.getRoot().getPath());
		new SelfProviderImpl(new String[] { "self/provider.properties" }, null);
	}

	private static URL data(String name) {
		return SelfProviderImplTest.class.getResource(name);
	}

	private static Context exert(Context cxt) throws Exception {
		return new Task("self", SelfRemoteInterface.class, "doSelfService", cxt).exert().getContext();
	}

	private static Context objectContext(SelfCondition cond, SelfExecutionMode mode) throws Exception {
		SelfInput si = new SelfInput(new File(data("deck.txt").toURI()));
		// The same deck resource is also given through setMstcGeomSelfDataMatUrl.
		si.setMstcGeomSelfDataMatUrl(data("deck.txt"));
		Context cxt = new ServiceContext("self");
		Contexts.putInValue(cxt, "in/value/self/input", si, SelfInterface.selfInputObjectDataType);
		Contexts.putInValue(cxt, "in/value/self/mode", mode, SelfInterface.selfExecModeDataType);
		Contexts.putInValue(cxt, "in/value/self/condition", cond, SelfInterface.selfConditionDataType);
		return cxt;
	}

	/**
	 * Largest value in column 7, named SPL_TOTAL in the deck run's table; an empty table returns
	 * the -1e9 start value.
	 */
	private static double maxTotal(Table t) {
		double max = -1e9;
		for (int r = 0; r < t.getRowCount(); r++)
			max = Math.max(max, t.getValueAtAsDouble(r, 7));
		return max;
	}

	/** the trim case file of the run that had trim results */
	private static File trimCaseFile() {
		// Returns the first run folder, in listing order, that holds trimTable.csv, or null when
		// none does.
		for (File d : new File(tmp.getRoot(), "sorcer-scratch").listFiles())
			if (new File(d, "trimTable.csv").exists())
				return new File(d, "trimTable.csv");
		return null;
	}

	@Test
	public void deckRunReturnsTableParsedFromSpectrum() throws Exception {
		Context cxt = new ServiceContext("self");
		Contexts.putInValue(cxt, "in/value/self/input/file", data("deck.txt"), SelfInterface.singleSelfInputFileDataType);
		Context out = exert(cxt);

		Table table = (Table) Contexts.getMarkedValue(out, SelfInterface.singleSelfOutputTableDataType);
		URL output = (URL) Contexts.getMarkedValue(out, SelfInterface.singleSelfOutputFileDataType);
		// Rows of the raw output are lines made only of digits, dots, spaces and minus signs,
		// split on whitespace; the table must match their count and all 8 columns of row 10.
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(output.toURI()).toPath()))
			if (line.trim().matches("[0-9. -]+"))
				rows.add(line.trim().split("\\s+"));
		assertEquals(24, table.getRowCount());
		assertEquals(rows.size(), table.getRowCount());
		assertEquals("SPL_TOTAL", table.getColumnName(7));
		for (int c = 0; c < 8; c++)
			assertEquals(Double.parseDouble(rows.get(10)[c]), table.getValueAtAsDouble(10, c), 1e-9);
		// Row 10 has 1000 in its first column, which pins the row the comparison above checks.
		assertEquals(1000.0, table.getValueAtAsDouble(10, 0), 0.0);
		assertTrue(Contexts.getMarkedValue(out, SelfInterface.logFileDataType) instanceof URL);
	}

	@Test
	public void singleRunModeRunsEachCaseWithItsVelocity() throws Exception {
		Condition cond = new Condition();
		cond.addVelMPS(71.3);
		cond.addVelMPS(35.65); // half speed: levels fall with U^5, about 15 dB
		Mode mode = new Mode();
		// Single-run mode runs one case per velocity added to the condition.
		mode.setSingleRunMode();
		Context out = exert(objectContext(cond, mode));

		Table first = (Table) Contexts.getMarkedValue(out, SelfInterface.singleSelfOutputTableDataType);
		Table runs = (Table) Contexts.getMarkedValue(out, SelfInterface.multiSelfRunOutputDataType);
		assertEquals(2, runs.getRowCount());
		// Cases count from 0, so row 1 names the second case's spectrum file, and column 1 of each
		// row holds that case's Table.
		assertEquals("selfSpectrumCase1.csv", runs.getValueAt(1, 0));
		Table second = (Table) runs.getValueAt(1, 1);
		assertEquals(24, first.getRowCount());
		assertEquals(24, second.getRowCount());
		// The single-output table is the first run's table.
		assertEquals(maxTotal(first), maxTotal((Table) runs.getValueAt(0, 1)), 1e-9);
		// With levels going as U^5, half the speed gives 10 log10(2^5) ≈ 15.05 dB less; the test
		// accepts 13 to 17.
		double drop = maxTotal(first) - maxTotal(second);
		assertTrue("drop " + drop, drop > 13 && drop < 17);
	}

	@Test
	public void observerTableModeReturnsOneTablePerObserver() throws Exception {
		Mode mode = new Mode();
		// Observer mode reads its observers from a file resource; with two observers the multi-run
		// table has two rows.
		mode.setObserverTableRunMode(data("observers.txt"), false, 0.0, 0.0, 0.0);
		Context out = exert(objectContext(new Condition(), mode));

		Table runs = (Table) Contexts.getMarkedValue(out, SelfInterface.multiSelfRunOutputDataType);
		assertEquals(2, runs.getRowCount());
		Table near = (Table) runs.getValueAt(0, 1);
		Table far = (Table) runs.getValueAt(1, 1);
		assertEquals(24, far.getRowCount());
		// Twice the distance gives about 6.02 dB less in every band.
		for (int r = 0; r < near.getRowCount(); r++) // twice the distance: 20 log10(2) dB less
			assertEquals(20 * Math.log10(2), near.getValueAtAsDouble(r, 7) - far.getValueAtAsDouble(r, 7), 1e-3);
		// In this mode no single-output table is marked.
		assertNull(Contexts.getMarkedValue(out, SelfInterface.singleSelfOutputTableDataType));
	}

	@Test
	public void nastranTrimResultsBecomeTheCases() throws Exception {
		// The f06 result is parsed into the temporary root; its trimResults map is what the new
		// Condition, with no velocities added, is run against.
		NastranOutput f06 = new NastranOutput(new File(data("trim.f06").toURI()), tmp.getRoot());
		Mode mode = new Mode();
		mode.setSingleRunMode();
		Context cxt = objectContext(new Condition(), mode);
		Contexts.putInValue(cxt, SelfInterface.nastranTrimResultsMapInputFileContextPath, f06.trimResults,
				SelfInterface.selfNastranTrimResultsMapDataType);
		Context out = exert(cxt);

		List<String> cases = Files.readAllLines(trimCaseFile().toPath());
		double a0 = 340.294; // speed of sound at sea level, Atmosphere.dat
		String[] case0 = cases.get(1).split(",");
		String[] case1 = cases.get(2).split(",");
		assertEquals(0.2 * a0, Double.parseDouble(case0[0]), 1e-3);
		assertEquals(Math.toDegrees(0.05), Double.parseDouble(case0[1]), 1e-9);
		assertEquals(0.1 * a0, Double.parseDouble(case1[0]), 1e-3);
		assertEquals(Math.toDegrees(0.1), Double.parseDouble(case1[1]), 1e-9);
		// One run per trim case.
		assertEquals(2, ((Table) Contexts.getMarkedValue(out, SelfInterface.multiSelfRunOutputDataType)).getRowCount());
	}

	@Test
	public void contextWithoutInputIsReportedNotRun() throws Exception {
		Context cxt = new ServiceContext("self");
		// Without a data-type tag the provider does not find its input: it records an exception in
		// the context instead of throwing, and marks no table.
		Contexts.putInValue(cxt, "in/value/self/input/file", data("deck.txt"));
		Context out = exert(cxt);
		assertFalse(((ServiceContext) out).getExceptions().isEmpty());
		assertNull(Contexts.getMarkedValue(out, SelfInterface.singleSelfOutputTableDataType));
	}
}
