/*
 * Starts a ParaView provider from its properties file, sends plot queries to it through SORCER
 * Tasks on executeParaView, and checks the pictures, filled scripts and errors that come back in
 * the result context. A class-wide setup runs one two-case query and keeps its result in the
 * static out field for the two tests that read through file(path). Every other test calls exert
 * itself with its own query. Each query travels in a fresh context with the plate.vtk resource as
 * its main input. Output values are URLs, which the helpers turn into files.
 */
package engineering.provider.paraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import engineering.core.EngineeringConstants.PlotDataType;
import engineering.core.EngineeringConstants.PlotEntityType;
import engineering.core.EngineeringConstants.PlotShape;
import engineering.core.EngineeringConstants.PlotType;
import engineering.plotting.PlotQuery;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.ExertionException;
import sorcer.service.Task;

public class ParaViewProviderImplTest {

	/**
	 * Result of the two-case query run once in plotTwoCases; the tests reading it depend on that
	 * setup having completed.
	 */
	private static Context out;

	/**
	 * Builds the provider once for the class, then exerts the shared two-case query.
	 */
	@BeforeClass
	public static void plotTwoCases() throws Exception {
		// The instance is not kept, and the tasks below name only the service and its interface;
		// the properties path is built from the IGRID_HOME environment variable.
		new ParaViewProviderImpl(new String[] { System.getenv("IGRID_HOME")
				+ "/modules/engineering/plotting/paraview/provider/configs/jeri-paraview-prv.properties" }, null);
		// case 0: plate warped by its displacement vector, coloured by its magnitude; case 1: cell stress checkerboard
		out = exert(new PlotQuery(Arrays.asList("plate.vtk", "plate.vtk"),
				Arrays.asList("Struct_Disp_xyz_Case_1", "STRESS_case_2"), Arrays.asList("Bending", "Stress"),
				Arrays.asList("RDISP", "STRESS"), Arrays.asList("in", "psi"),
				Arrays.asList(PlotType.CONTOUR, PlotType.CHECKERBOARD), Arrays.asList(PlotShape.DEFORMED, PlotShape.NOTDEFORMED),
				Arrays.asList("2.0", "1.0"), Arrays.asList(PlotEntityType.NODE, PlotEntityType.ELEMENT),
				Arrays.asList(PlotDataType.RVECTOR, PlotDataType.RSCALAR), null, Arrays.asList("Magnitude", "0"),
				Arrays.asList("0", "0"), Arrays.asList("ISO", "+Z"), null));
	}

	/**
	 * Puts the plate.vtk resource, in a one-element set, under the MAIN input path and the query,
	 * in a one-element array, under PLOTQUERY, each tagged with its data-type string. It then
	 * exerts a Task on executeParaView and returns the result context; exceptions from exert
	 * propagate to the caller, which rendererFailureIsReported relies on.
	 */
	private static Context exert(PlotQuery query) throws Exception {
		Context context = new ServiceContext("ParaView Context", "ParaView Context");
		URL vtk = ParaViewProviderImplTest.class.getResource("plate.vtk");
		Contexts.putInValue(context, "in/value/PARAVIEW/INPUT/MAIN", new HashSet<>(Collections.singleton(vtk)),
				"dnt|paraview|txt|inputVTK");
		Contexts.putInValue(context, "in/value/PARAVIEW/INPUT/PLOTQUERY", new PlotQuery[] { query },
				"dnt|engineering|obj|plotquery");
		return new Task("paraview", ParaViewRemoteInterface.class, "executeParaView", context).exert().getContext();
	}

	private static File file(String path) throws Exception {
		return file(out, path);
	}

	/**
	 * The value at the path is cast to URL; a path with no value gives null, and toURI then throws
	 * NullPointerException.
	 */
	private static File file(Context context, String path) throws Exception {
		return new File(((URL) context.getValue(path)).toURI());
	}

	@Test
	public void twoCasesGiveTwoPlotsJoinedSideBySide() throws Exception {
		// Per-case pictures sit under OUTFILE_query_<q>_case_<c> and the joined picture under
		// plain OUTFILE; a case picture is named by its prefix plus the query title.
		File deformed = file("out/value/PARAVIEW/OUTPUT/OUTFILE_query_0_case_0");
		File stress = file("out/value/PARAVIEW/OUTPUT/OUTFILE_query_0_case_1");
		File joined = file("out/value/PARAVIEW/OUTPUT/OUTFILE");
		assertEquals("query_0_case_0_Bending.png", deformed.getName());
		assertEquals("paraViewQueryPlotResult.png", joined.getName());
		// The two case pictures must differ byte for byte, so the second case is not a copy of the
		// first.
		assertFalse(Arrays.equals(Files.readAllBytes(deformed.toPath()), Files.readAllBytes(stress.toPath())));

		BufferedImage a = ImageIO.read(deformed), b = ImageIO.read(stress), ab = ImageIO.read(joined);
		// Cases are joined side by side: two pictures 800 and 600 wide, 500 and 400 high, would
		// give 1400 by 500.
		assertEquals(a.getWidth() + b.getWidth(), ab.getWidth());
		assertEquals(Math.max(a.getHeight(), b.getHeight()), ab.getHeight());
		// seen from +Z the stress falls along x: the root cells are warm, the tip cells cool
		int root = b.getRGB(b.getWidth() * 3 / 10, b.getHeight() * 2 / 5), tip = b.getRGB(b.getWidth() * 7 / 10, b.getHeight() * 2 / 5);
		assertTrue(((root >> 16) & 255) > (root & 255));
		assertTrue(((tip >> 16) & 255) < (tip & 255));
	}

	@Test
	public void templatesAreFilledForEachCase() throws Exception {
		// The generated pvpython scripts are looked for in the folder that holds the joined
		// picture; each name pairs the case prefix with the template chosen for that case.
		File scratch = file("out/value/PARAVIEW/OUTPUT/OUTFILE").getParentFile();
		String deformed = Files.readString(new File(scratch, "query_0_case_0_sorcer_dispDeformedContour_pv_3p14p1.py").toPath());
		String stress = Files.readString(new File(scratch, "query_0_case_1_sorcer_scalarContour_pv_3p14p1.py").toPath());
		// A leftover Sorcer_ placeholder would mean a template field was not filled.
		assertFalse(deformed.contains("Sorcer_"));
		assertFalse(stress.contains("Sorcer_"));
		// The script reads a copy of plate.vtk inside the scratch folder, given by absolute path,
		// not the resource URL.
		assertTrue(deformed.contains("data_file = \"" + new File(scratch, "plate.vtk").getAbsolutePath() + "\""));
		// With Magnitude mode the filled script carries component 3, a value that appears nowhere
		// in the query.
		assertTrue(deformed.contains("vector_mode = \"Magnitude\"") && deformed.contains("vector_component = int(\"3\")"));
		assertTrue(deformed.contains("scale_factor = float(\"2.0\")") && deformed.contains("plot_view = \"ISO\""));
		assertTrue(stress.contains("array_name = \"STRESS_case_2\"") && stress.contains("table_column = int(\"0\")"));
		// png_file is a bare file name, so the picture is written relative to where the script
		// runs.
		assertTrue(stress.contains("png_file = \"query_0_case_1_Stress.png\"") && stress.contains("units = \"psi\""));
	}

	@Test
	public void titleWithQuotesNamesItsPlot() throws Exception {
		// the title goes into the picture's name on the convert command line and into the pvpython script
		Context quoted = exert(new PlotQuery("plate.vtk", "Struct_Disp_xyz_Case_1", "Wing's 2\" bending", "RDISP", "in",
				PlotType.CONTOUR, PlotShape.DEFORMED, "2.0", PlotEntityType.NODE, PlotDataType.RVECTOR, "Magnitude", "0", "ISO"));
		File plot = file(quoted, "out/value/PARAVIEW/OUTPUT/OUTFILE_query_0_case_0");
		// The title is used as given, quotes included, in the picture name.
		assertEquals("query_0_case_0_Wing's 2\" bending.png", plot.getName());
		// With a single case the joined picture is as wide as its only plot.
		assertEquals(ImageIO.read(plot).getWidth(), ImageIO.read(file(quoted, "out/value/PARAVIEW/OUTPUT/OUTFILE")).getWidth());
	}

	@Test
	public void subcasesGetARowEachAndACaseWithoutTemplateIsSkipped() throws Exception {
		// subcases 1 and 10 of boundary condition 1; the undeformed vector contour between them fits neither template
		Context bc = exert(new PlotQuery(Arrays.asList("plate.vtk", "plate.vtk", "plate.vtk"),
				Arrays.asList("STRESS_case_2", "Struct_Disp_xyz_Case_1", "STRESS_case_2"),
				Arrays.asList("STATICS_BC_1_SC_1_STRESS", "STATICS_BC_1_SC_2_RDISP", "STATICS_BC_1_SC_10_STRESS"),
				Arrays.asList("STRESS", "RDISP", "STRESS"), Arrays.asList("psi", "in", "psi"),
				Arrays.asList(PlotType.CHECKERBOARD, PlotType.CONTOUR, PlotType.CHECKERBOARD),
				Arrays.asList(PlotShape.NOTDEFORMED, PlotShape.NOTDEFORMED, PlotShape.NOTDEFORMED), Arrays.asList("1.0", "1.0", "1.0"),
				Arrays.asList(PlotEntityType.ELEMENT, PlotEntityType.NODE, PlotEntityType.ELEMENT),
				Arrays.asList(PlotDataType.RSCALAR, PlotDataType.RVECTOR, PlotDataType.RSCALAR), null,
				Arrays.asList("0", "Magnitude", "0"), Arrays.asList("0", "0", "0"), Arrays.asList("+Z", "ISO", "+Z"), null));
		// The case with no matching template leaves no output value under its index.
		assertNull(bc.getValue("out/value/PARAVIEW/OUTPUT/OUTFILE_query_0_case_1"));
		BufferedImage one = ImageIO.read(file(bc, "out/value/PARAVIEW/OUTPUT/OUTFILE_query_0_case_0"));
		BufferedImage joined = ImageIO.read(file(bc, "out/value/PARAVIEW/OUTPUT/OUTFILE"));
		// The two remaining pictures go one per row: the joined width equals one picture's and the
		// height is twice one picture's, which holds only if both plots render at the same size.
		assertEquals(one.getWidth(), joined.getWidth());
		assertEquals(2 * one.getHeight(), joined.getHeight());
	}

	@Test
	public void rendererFailureIsReported() throws Exception {
		try {
			// An array name absent from plate.vtk makes the renderer exit with code 1.
			exert(new PlotQuery("plate.vtk", "NO_SUCH_ARRAY", "Missing", "STRESS", "psi", PlotType.CHECKERBOARD,
					PlotShape.NOTDEFORMED, "1.0", PlotEntityType.ELEMENT, PlotDataType.RSCALAR, "0", "0", "+Z"));
			// fail throws AssertionError, which is not an ExertionException, so it escapes the
			// catch below.
			fail("a renderer that exits non-zero must fail the job");
		} catch (ExertionException e) {
			// The provider's RemoteException reaches the caller as the cause of the
			// ExertionException thrown by exert, with the exit value in its message.
			assertTrue(e.getCause() instanceof RemoteException);
			assertTrue(e.getCause().getMessage().contains("exitValue = 1"));
		}
	}
}
