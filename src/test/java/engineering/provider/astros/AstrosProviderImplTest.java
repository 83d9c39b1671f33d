/*
 * Runs one executeAstros job on the wing decks before the tests, then checks its induced drag,
 * moments and flutter results query by query. Separate jobs cover URL-array input, span lift and
 * boundary conditions. The setup builds a query list whose positions are the indices that result()
 * reads later, so the tests depend on that order. query and idrag build the queries: an
 * eight-character entity name with BCID, SUBCASE and CAERO6 filters, plus, for idrag, one boolean
 * condition per drag method. The static run context is also the input of the span-lift job.
 */
package engineering.provider.astros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import engineering.provider.caddb.CADDBQuery;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.core.context.node.ContextNode;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.vfe.util.Table;

/**
 * The jobs on wing.inp/wing.bdf: a 5 m half wing (S = 15 m^2 full, b = 10 m) of 600 kg (g = 9.81) in two trims,
 * TRIM 10 (q = 12000 Pa, NZ = 1) and TRIM 20 (q = 20000 Pa, NZ = 2.5), and a flutter case; 5 strips of 1 m.
 */
public class AstrosProviderImplTest {

	private static final String DATA = "src/test/resources/engineering/provider/astros/";
	private static final double HALF_WEIGHT = 600. * 9.81, REFS = 15., AR = 100. / 15.;
	private static Context run;

	@BeforeClass
	public static void executeAstros() throws Exception {
		// Set before the job so it runs in the jna mode; cleared after all tests so other classes
		// see the default.
		System.setProperty("provider.astros.caddbexecvia", "jna");
		new AstrosProviderImpl(new String[] { "astros/jeri-astros-prv.properties" }, null);
		// The array order gives result() its indices. 0 and 1: induced drag of subcases 1 and 2
		// with all three methods. 2: subcase 2, empirical only. 3: moments of subcase 2 about
		// GRIDID 1. 4: damping per mode and velocity. 5: flutter damping. 6: moments of subcase 1.
		List<CADDBQuery> qs = new ArrayList<>();
		for (int s = 1; s <= 2; s++)
			qs.add(idrag(s, "TREFFTZ RIGID", "TREFFTZ AEROELASTIC", "EMPERICAL"));
		qs.add(idrag(2, "EMPERICAL"));
		CADDBQuery moments = query("MOMENTS ", 2);
		moments.resetc("AND", "GRIDID", "EQ  ", "1", "INT ");
		qs.add(moments);
		qs.add(new CADDBQuery("CLAMBDA ", Arrays.asList("MODENO", "VELOCITY", "DAMPVAL"), "damping"));
		qs.add(new CADDBQuery("FLUTDAMP", Arrays.asList("FLUTDAMP"), "flutter"));
		qs.add(query("MOMENTS ", 1));
		Context context = deck("wing.inp");
		Contexts.putInValue(context, "in/value/astros/version", "v11", "dnt|astros|text|version");
		// An empty AstrosFlutterOutput goes in; flutterDampingPerModeAndVelocity reads it back,
		// filled, from the returned context.
		Contexts.putInValue(context, "in/value/astros/flutter", new AstrosFlutterOutput(), "dnt|astros|object|AstrosFlutterOutput");
		Contexts.putInValue(context, "in/value/caddb/queries", qs.toArray(new CADDBQuery[0]), "dnt|caddb|object|CADDBQuery.Array");
		run = exert("executeAstros", context);
	}

	@AfterClass
	public static void clear() {
		System.clearProperty("provider.astros.caddbexecvia");
	}

	private static CADDBQuery query(String entity, int subcase) {
		// The entity is passed padded to eight characters; the column list and name use the
		// trimmed form, so "MOMENTS " with subcase 2 is named MOMENTS2.
		CADDBQuery q = new CADDBQuery(entity, Arrays.asList(entity.trim()), entity.trim() + subcase);
		q.recond("BCID", "EQ  ", "1", "INT ");
		q.resetc("AND", "SUBCASE", "EQ  ", "" + subcase, "INT ");
		q.resetc("AND", "CAERO6", "EQ  ", "1001", "INT ");
		return q;
	}

	private static CADDBQuery idrag(int subcase, String... methods) {
		CADDBQuery q = query("IDRAG   ", subcase);
		for (String m : methods)
			q.resetc("AND", m, "EQ  ", "true", "BOL ");
		return q;
	}

	private static Context deck(String main) throws Exception {
		Context context = new ServiceContext("astros");
		Contexts.putInValue(context, "in/value/astros/main", new File(DATA + main).toURI().toURL(), "dnt|astros|text|input.main");
		Contexts.putInValue(context, "in/value/astros/bdf", new File(DATA + "wing.bdf").toURI().toURL(), "dnt|astros|text|input.bdf");
		return context;
	}

	private static Context exert(String method, Context context) throws Exception {
		return new Task("astros", AstrosRemoteInterface.class, method, context).exert().getContext();
	}

	private static Table result(Context context, int index) throws Exception {
		// Takes the first value marked as a query array in the returned context and returns the
		// result table of the query at index.
		return ((CADDBQuery[]) Contexts.getMarkedValues(context, "dnt|caddb|object|CADDBQuery.Array")[0])[index].getQueryResultTable();
	}

	@Test
	public void inducedDragAndLiftOfEachTrimCase() throws Exception {
		double[] nz = { 1., 2.5 }, q = { 12000., 20000. };
		for (int s = 0; s < 2; s++) {
			Table t = result(run, s);
			// Full-wing CL = 2 nz HALF_WEIGHT / (q REFS): trim 10 gives 11772 / 180000 = 0.0654,
			// trim 20 gives 29430 / 300000 = 0.0981.
			double cl = 2. * nz[s] * HALF_WEIGHT / (q[s] * REFS);
			assertEquals(10 + 10 * s, t.getValue(0, "TRIMID"));
			assertEquals(2. * nz[s] * HALF_WEIGHT, (Double) t.getValue(0, "System Lift"), 1e-6);
			assertEquals(cl, (Double) t.getValue(0, "System Lift Coeff"), 1e-9);
			// With AR = 100 / 15 = 6.667, a CL of 0.0654 gives 0.00428 / (pi x 6.667 x 0.9), about
			// 0.000227.
			assertEquals(cl * cl / (Math.PI * AR * 0.9), (Double) t.getValue(0, "System Induced Drag Coeff Emperical"), 1e-9);
			// Trefftz plane on 5 strips: near the elliptic CL^2/(pi AR)
			assertEquals(1., (Double) t.getValue(0, "System Induced Drag Coeff Rigid") / (cl * cl / (Math.PI * AR)), 0.15);
			assertEquals(1., (Double) t.getValue(0, "System Induced Drag Coeff Aeroelastic") / (cl * cl / (Math.PI * AR)), 0.15);
		}
		// the empirical method alone still gives the lift
		assertEquals(5. * HALF_WEIGHT, (Double) result(run, 2).getValue(0, "System Lift"), 1e-6);
		// One row per IDRAG query sent: three.
		assertEquals(3, ((Table) Contexts.getMarkedValues(run, "dnt|astros|object|AstrosIDragTable")[0]).getRowCount());
	}

	@Test
	public void deckAsUrlArrayRunsIntoTheNamedOutput() throws Exception {
		Context context = new ServiceContext("astros");
		Contexts.putInValue(context, "in/value/astros/main", new URL[] { new File(DATA + "wing.inp").toURI().toURL() },
				"dnt|astros|text|input.main");
		Contexts.putInValue(context, "in/value/astros/bdf", new File(DATA + "wing.bdf").toURI().toURL(), "dnt|astros|text|input.bdf");
		Contexts.putInValue(context, "in/value/astros/output", "wing run's.out", "dnt|astros|text|output");
		// The output URL is found by its marker; the file keeps the requested name, apostrophe and
		// space included.
		Path out = Paths.get(((URL) Contexts.getMarkedValues(exert("executeAstros", context), "dnt|astros|text|output")[0]).toURI());
		assertEquals("wing run's.out", out.getFileName().toString());
		// Only the first two lines of the output are checked.
		assertEquals(Arrays.asList("ASTROS STAND-IN", "DATABASE WINGDB"), Files.readAllLines(out).subList(0, 2));
	}

	@Test
	public void spanLiftPerStrip() throws Exception {
		CADDBQuery[] sq = { query("SPANLIFT", 1), query("SPANLIFT", 2) };
		// The span-lift job reuses the path of the run's query array, so the SPANLIFT queries
		// replace those of the run in the context built from it.
		String path = Contexts.getMarkedPaths(run, "dnt|caddb|object|CADDBQuery.Array")[0];
		Context context = AstrosProviderImpl.getCADDBQContext(run, path); // the database of the run
		Contexts.putInValue(context, path, sq, "dnt|caddb|object|CADDBQuery.Array");
		// Results are read from the sq objects passed in, not from the returned context.
		exert("computeSpanLift", context);
		double[] nz = { 1., 2.5 };
		for (int s = 0; s < 2; s++) {
			SpanLift sl = (SpanLift) sq[s].getQueryResultTable().getValue(0, "SpanLift Object");
			Double[] lift = sl.getStripLApplied();
			assertEquals(5, lift.length);
			double sum = 0.;
			for (int i = 0; i < 5; i++) {
				// Five 1 m strips centred at 0.5 to 4.5 m. Applied load is rigid plus flexible,
				// falls toward the tip, and sums to nz times HALF_WEIGHT, the half wing's share.
				assertEquals(0.5 + i, sl.getYiCenter()[i], 1e-9);
				assertEquals(1., sl.getStripWidth()[i], 1e-9);
				assertEquals(lift[i], sl.getStripLRigid()[i] + sl.getStripLFlexible()[i], 1e-6);
				if (i > 0)
					assertTrue(lift[i] < lift[i - 1]);
				sum += lift[i];
			}
			assertEquals(nz[s] * HALF_WEIGHT, sum, 1e-6);
		}
	}

	@Test
	public void shearAndMomentsOfTheSecondTrim() throws Exception {
		Table t = result(run, 3);
		Table fz = (Table) t.getValue(0, "FZ Shear N Moment Diagram Data");
		assertEquals(5, fz.getRowCount());
		// Root shear is the whole half wing's load at nz 2.5: 2.5 x 5886 = 14715 N.
		assertEquals(2.5 * HALF_WEIGHT, fz.getValueAtAsDouble(0, "SHEAR APPLIED"), 1e-6);
		// Each strip's load is its shear minus the next row's (the tip row keeps its own shear),
		// times its arm SPAN DIST.
		double moment = 0.;
		for (int i = 0; i < 5; i++)
			moment += fz.getValueAtAsDouble(i, "SPAN DIST")
					* (fz.getValueAtAsDouble(i, "SHEAR APPLIED") - (i < 4 ? fz.getValueAtAsDouble(i + 1, "SHEAR APPLIED") : 0.));
		assertEquals(moment, (Double) t.getValue(0, "XMomentApplied"), 1e-6); // about GRID 1 at y = 0
		assertEquals(moment, fz.getValueAtAsDouble(0, "MOMENT APPLIED"), 1e-6); // the root row
		// each MOMENTS query gets its own rows
		assertEquals(1, t.getRowCount());
		// Query 6 is MOMENTS for subcase 1, which reads trim 10 and has only its own row.
		assertEquals(10, result(run, 6).getValue(0, "TRIMID"));
		assertEquals(1, result(run, 6).getRowCount());
	}

	@Test
	public void flutterDampingPerModeAndVelocity() throws Exception {
		Table clambda = result(run, 4);
		assertEquals(12, clambda.getRowCount()); // 2 modes, 6 velocities
		AstrosFlutterOutput afo = (AstrosFlutterOutput) Contexts.getMarkedValues(run, "dnt|astros|object|AstrosFlutterOutput")[0];
		// Two mode entries in the map; each row's DAMPVAL must match the damping looked up by its
		// mode and velocity, and mode 1 must hold all six velocities.
		assertEquals(2, afo.getmodenumVelDamp().size());
		for (int i = 0; i < 12; i++)
			assertEquals((Double) clambda.getValue(i, "DAMPVAL"),
					afo.getDamping((Integer) clambda.getValue(i, "MODENO"), (Double) clambda.getValue(i, "VELOCITY")), 0.);
		assertEquals(6, ((Map<?, ?>) afo.getmodenumVelDamp().get(1)).size());
	}

	@Test
	public void boundaryConditionCardsFollowBegin() throws Exception {
		// The job writes under doc.root.dir, so a fresh temporary directory is set here and the
		// property is cleared in finally.
		Path root = Files.createTempDirectory("astrosbc");
		System.setProperty("doc.root.dir", root.toString());
		try {
			Context context = new ServiceContext("bc");
			context.putInValue("in/value/0", new ContextNode("bc", new File(DATA + "wing.bc").toURI().toURL()));
			Contexts.putInValue(context, "in/value/domain", new ContextNode("domain", new File(DATA + "domain.blk").toURI().toURL()),
					"dnt|engineering|text|discretedomain");
			new Task("bc", AstrosBoundaryConditionRemote.class, "applyBoundaryCondition", context).exert();
			// The output is found by name anywhere under the root.
			Path blk = Files.walk(root).filter(p -> p.endsWith("domainWBC.blk")).findFirst().get();
			// The boundary-condition cards sit after BEGIN BULK and before the domain's GRID card,
			// with SOLUTION and END kept in front.
			assertEquals(Arrays.asList("SOLUTION", "END", "BEGIN BULK", "SPC1,7,123456,1", "SPC,7,2,3,0.5", "SPC,7,3,3,0.5",
					"TEMPD,7,300.0", "MPC,7,2,1,-1.0,1,1,1.0", "MPC,7,2,2,-1.0,1,2,1.0", "MPC,7,2,3,-1.0,1,3,1.0",
					"MPC,7,2,4,-1.0,1,4,1.0", "MPC,7,2,5,-1.0,1,5,1.0", "MPC,7,2,6,-1.0,1,6,1.0", "GRID,1,,0.8,0.0,0.0", "ENDDATA"),
					Files.readAllLines(blk));
		} finally {
			System.clearProperty("doc.root.dir");
		}
	}
}
