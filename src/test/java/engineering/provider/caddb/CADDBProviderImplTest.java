/*
 * Runs executeCADDBQuery against the packaged CADTEST database. It checks query results, sorting,
 * matrix and plot files, extreme-iteration selection, and password and fetch errors, plus the von
 * Mises helper. exert puts the index and data files, an optional password and the queries into a
 * context and returns the finished task's context. queries and scratch read the query array and
 * the scratch directory back through their markers. Some tests choose a query mode through
 * provider.astros.caddbexecvia, and defaultMode clears it after each test.
 */
package engineering.provider.caddb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import engineering.core.EngineeringConstants.*;
import engineering.plotting.PlotQuery;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.vfe.util.Table;

public class CADDBProviderImplTest {

	/**
	 * Marker for the query array, used both to put the queries in and to read them back.
	 */
	private static final String QUERIES = "dnt|caddb|object|CADDBQuery.Array";

	@BeforeClass
	public static void startProvider() throws Exception {
		new CADDBProviderImpl(new String[] { "caddb/jeri-caddb-prv.properties" }, null);
	}

	@After
	public void defaultMode() {
		System.clearProperty("provider.astros.caddbexecvia");
	}

	private static URL resource(String name) {
		return CADDBProviderImplTest.class.getResource(name);
	}

	/** exerts the job on the test database (CADTEST, password as given, if any); returns the context that comes back */
	private static Context exert(String password, CADDBQuery... queries) throws Exception {
		return exert(resource("CADTEST.IDX"), password, queries);
	}

	private static Context exert(URL idx, String password, CADDBQuery... queries) throws Exception {
		Context context = new ServiceContext("CADDB test");
		Contexts.putInValue(context, "in/value/idx", idx, "dnt|caddb|binary|idx");
		Contexts.putInValue(context, "in/value/d01", resource("CADTEST.D01"), "dnt|caddb|binary|d01");
		if (password != null)
			Contexts.putInValue(context, "in/value/password", password, "dnt|caddb|String|password");
		Contexts.putInValue(context, "in/value/queries", queries, QUERIES);
		return new Task("caddb", CADDBRemoteInterface.class, "executeCADDBQuery", context).exert().getContext();
	}

	private static CADDBQuery[] queries(Context out) throws Exception {
		return (CADDBQuery[]) Contexts.getMarkedValue(out, QUERIES);
	}

	private static File scratch(Context out) throws Exception {
		return (File) Contexts.getMarkedValue(out, "dnt|provider|object|scratchDir");
	}

	/**
	 * Each database test gets 120000 ms.
	 */
	@Test(timeout = 120000)
	public void queryWithTwoConditionsAndSortReturnsTheRowsInOrderInBothModes() throws Exception {
		// The same two queries run once per mode, and the mode names any failing assertion.
		for (String mode : new String[] { "systemCall", "jna" }) {
			System.setProperty("provider.astros.caddbexecvia", mode);
			CADDBQuery rigid = new CADDBQuery("OAGRDLOD", Arrays.asList("INTID", "LOADTYPE", "FORCE"), "rigid loads");
			rigid.recond("LOADTYPE", "EQ  ", "RIGID", "STR ");
			rigid.resetc("AND ", "BCID", "EQ  ", "1", "INT ");
			// Descending by FORCE gives 15.5, 12.0, 4.0, which puts INTID 2, 1, 3 in that order.
			rigid.setSort("by force", Arrays.asList("DES"), Arrays.asList("FORCE"));
			CADDBQuery kgg = new CADDBQuery("KGG", new ArrayList<String>(), "kgg");
			// Writes column 3 of KGG to kgg.txt in the scratch directory; the header formats fill
			// in name and column, and each value uses %8.2f.
			kgg.setMatrix(null, new int[] { 3 }, "kgg.txt", "MATRIX %s", "COLUMN %d", "%8.2f", 0, 1, 0);

			Context out = exert("SECRET", rigid, kgg);

			Table t = queries(out)[0].getQueryResultTable();
			assertEquals(mode, Arrays.asList(2, 1, 3), t.getColumn("INTID"));
			assertEquals(mode, Arrays.asList(15.5, 12.0, 4.0), t.getColumn("FORCE"));
			// String cells keep their padding to eight characters.
			assertEquals("RIGID   ", t.getValue(0, "LOADTYPE"));
			// column 3 of KGG from its first non-zero row
			assertEquals(Arrays.asList("MATRIX KGG", "COLUMN 3", "   -1.00", "    4.00"),
					Files.readAllLines(new File(scratch(out), "kgg.txt").toPath()));
		}
	}

	@Test(timeout = 120000)
	public void plotQueryWritesTheDisplacementsOfTheLastIterationToVtkAndEnsight() throws Exception {
		CADDBQuery disp = new CADDBQuery("OGRIDDSP", Arrays.asList("GRIDID", "RDISP"), "displacements");
		// MAX on NITER keeps only the last iteration.
		disp.recond("NITER", "MAX ", "0", "INT ");
		disp.resetc("AND ", "BCID", "EQ  ", "1", "INT ");
		disp.resetc("AND ", "SUBCASE", "EQ  ", "1", "INT ");
		PlotQuery pq = new PlotQuery("StructuralModel.vtk", "disp", "displacements", "RDISP", "in", PlotType.CONTOUR,
				PlotShape.DEFORMED, "1.0", PlotEntityType.NODE, PlotDataType.RVECTOR, PlotDataFormat.VTK, "1", "1",
				"iso", null);
		// The plot adds RDISP to the structural VTK file supplied under the paraview marker.
		disp.setPlot(pq, new String[] { "RDISP" }, CADDBConstants.PlotOnGeometry.STRUCTURAL, PlotDataFormat.VTK);
		Context context = new ServiceContext("CADDB plot test");
		Contexts.putInValue(context, "in/value/vtk", resource("StructuralModel.vtk"), "dnt|paraview|txt|inputStructuralVTK");
		Contexts.putInValue(context, "in/value/idx", resource("CADTEST.IDX"), "dnt|caddb|binary|idx");
		Contexts.putInValue(context, "in/value/d01", resource("CADTEST.D01"), "dnt|caddb|binary|d01");
		Contexts.putInValue(context, "in/value/password", "SECRET", "dnt|caddb|String|password");
		Contexts.putInValue(context, "in/value/queries", new CADDBQuery[] { disp }, QUERIES);

		Context out = new Task("caddb", CADDBRemoteInterface.class, "executeCADDBQuery", context).exert().getContext();

		// The VTK URL is read back under the same marker it went in with.
		URL vtk = (URL) Contexts.getMarkedValue(out, "dnt|paraview|txt|inputStructuralVTK");
		List<String> lines = Files.readAllLines(new File(vtk.toURI()).toPath());
		// Four points in the point data; the line at p + 4 is the third point's vector, after the
		// VECTORS header and two earlier points.
		int p = lines.indexOf("POINT_DATA        4");
		assertTrue(lines.toString(), p > 0);
		assertEquals("VECTORS Struct_Disp_xyz_Case_1 float", lines.get(p + 1));
		assertEquals(String.format("%15.6e %15.6e %15.6e", 0.004, 0.0, 0.04), lines.get(p + 4));
		List<String> ens = Files.readAllLines(
				new File(scratch(out), "STATICS_Niter_0_BC_1_SC_1_NODE_RVECTOR_RDISP.OGRIDDSP").toPath());
		assertEquals("GRIDID_RDISP", ens.get(0));
		assertEquals(String.format("%12.5e%12.5e%12.5e%12.5e%12.5e%12.5e", 0.0, 0.0, 0.0, 0.002, 0.0, 0.02), ens.get(1));
	}

	@Test(timeout = 120000)
	public void minAndMaxSelectTheExtremeIterations() throws Exception {
		System.setProperty("provider.astros.caddbexecvia", "jna");
		CADDBQuery first = new CADDBQuery("OGRIDDSP", Arrays.asList("GRIDID", "NITER"), "first iteration");
		// MIN keeps iteration 1 for all four grids; MAX with SUBCASE 2 keeps iteration 2, where
		// only grids 102 and 103 appear.
		first.recond("NITER", "MIN ", "0", "INT ");
		CADDBQuery last = new CADDBQuery("OGRIDDSP", Arrays.asList("GRIDID", "NITER"), "last iteration, subcase 2");
		last.recond("NITER", "MAX ", "0", "INT ");
		last.resetc("AND ", "SUBCASE", "EQ  ", "2", "INT ");

		CADDBQuery[] q = queries(exert("SECRET", first, last));

		assertEquals(Arrays.asList(101, 102, 103, 104), q[0].getQueryResultTable().getColumn("GRIDID"));
		assertEquals(Arrays.asList(1, 1, 1, 1), q[0].getQueryResultTable().getColumn("NITER"));
		assertEquals(Arrays.asList(102, 103), q[1].getQueryResultTable().getColumn("GRIDID"));
		assertEquals(Arrays.asList(2, 2), q[1].getQueryResultTable().getColumn("NITER"));
	}

	@Test(timeout = 120000)
	public void wrongOrMissingPasswordReportsTheErrorAndReturns() throws Exception {
		// Both a wrong and an absent password must leave the result table null and exactly one
		// cadLog_ file naming the error.
		for (String password : new String[] { "NOTSECRET", null }) {
			CADDBQuery grids = new CADDBQuery("BGPDT", Arrays.asList("EXTID"), "grids");

			Context out = exert(password, grids);

			assertNull(queries(out)[0].getQueryResultTable());
			File[] logs = scratch(out).listFiles((d, n) -> n.startsWith("cadLog_"));
			assertEquals(password, 1, logs.length);
			assertTrue(Files.readString(logs[0].toPath()).contains("invalid password for database CADTEST"));
		}
	}

	@Test(timeout = 120000)
	public void matrixWithoutFileAndKeyedIntegerConditionAreQueried() throws Exception {
		System.setProperty("provider.astros.caddbexecvia", "jna");
		CADDBQuery kgg = new CADDBQuery("KGG", new ArrayList<String>(), "kgg, no file");
		// No columns, file or formats; the result still lists the matrix by name.
		kgg.setMatrix(null, null, null, "", "", "", 0, 0, 0);
		CADDBQuery bc2 = new CADDBQuery("OAGRDLOD", Arrays.asList("INTID", "FORCE"), "loads of BC 2");
		// The KINT condition type on BCID 2 selects the one load row of that condition.
		bc2.recond("BCID", "EQ  ", "2", "KINT");

		CADDBQuery[] q = queries(exert("SECRET", kgg, bc2));

		assertEquals(Arrays.asList("KGG"), q[0].getQueryResultTable().getColumn("Matrix Name"));
		assertEquals(Arrays.asList(2), q[1].getQueryResultTable().getColumn("INTID"));
	}

	@Test(timeout = 120000)
	public void databaseThatCannotBeFetchedIsReportedInTheContext() throws Exception {
		// The index URL points at a folder that does not exist; the task still returns, and its
		// context holds one exception.
		Context out = exert(new File("no such folder/CADTEST.IDX").toURI().toURL(), "SECRET",
				new CADDBQuery("BGPDT", Arrays.asList("EXTID"), "grids"));

		assertEquals(1, ((ServiceContext<?>) out).getExceptions().size());
	}

	@Test
	public void vonMisesOfUniaxialAndPureShearStress() {
		// Two rows: uniaxial SX 100 and pure shear TXY 50.
		Table t = new Table(Arrays.asList(Arrays.asList(1, 100.0, 0.0, 0.0), Arrays.asList(2, 0.0, 0.0, 50.0)),
				Arrays.asList("EID", "SX", "SY", "TXY"));

		// Adds a VONMISES column to the table in place.
		CADDBProviderImpl.computeVonMises(t);

		assertEquals(100.0, (Double) t.getValue(0, "VONMISES"), 1e-9);
		// Plane-stress von Mises sqrt(SX^2 - SX SY + SY^2 + 3 TXY^2) gives 100 for the uniaxial
		// row and sqrt(3 x 2500) = 86.60 for pure shear.
		assertEquals(50.0 * Math.sqrt(3.0), (Double) t.getValue(1, "VONMISES"), 1e-9);
	}
}
