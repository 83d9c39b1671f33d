/*
 * Runs the drag-polar sweep end to end. Each test copies a fixed input deck into a fresh temporary
 * folder and puts its URL and a Mach/altitude table resource into a context. It then exerts a Task
 * that names the remote interface's executeAero2s. One test checks the tabulated grid and the plot
 * of a good sweep. The other checks that a failing case is reported through the context's
 * exceptions and that no table is produced.
 */
package engineering.provider.aero2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.util.Sorcer;
import sorcer.vfe.util.RegularGridTable;

public class Aero2sDragPolarModelBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProvider() throws Exception {
		// The instance is discarded; the tests reach the provider only through Tasks that name its
		// remote interface.
		new Aero2sProviderImpl(new String[] { "aero2s/aero2s-prv.properties" }, null);
	}

	private Context sweep(String machAltTable) throws Exception {
		File deck = tmp.newFile("polar.inp"); // XM=0.6, RN=3.2, ALPHA=0,4,8
		// newFile has already created an empty file, so the copy needs REPLACE_EXISTING or it
		// would throw FileAlreadyExistsException.
		Files.copy(Paths.get(getClass().getResource("/engineering/provider/wingdes/polar.inp").toURI()), deck.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Context context = new ServiceContext("aero2s polar");
		Contexts.putInValue(context, Aero2sProviderImpl.aero2smainInputContextPath, deck.toURI().toURL(),
				Aero2sProviderImpl.aero2sInputDT);
		// The data type comes from a Sorcer property rather than a constant.
		Contexts.putInValue(context, "in/value/AERO2S/INPUT/MACHnALT", getClass().getResource(machAltTable),
				Sorcer.getProperty("engineering.mstcgeom.outputmachalt"));
		return new Task("aero2s", Aero2sRemoteInterface.class, "executeAero2s", context).exert().getContext();
	}

	@Test
	public void executeAero2sSweepsTheSubsonicCasesIntoTheDragPolarGrid() throws Exception {
		Context out = sweep("machalt6.txt"); // Mach 0.5, 0.8, 1.2 at 10000 and 30000 ft
		assertTrue(((ServiceContext<?>) out).getExceptions().isEmpty());
		RegularGridTable t = (RegularGridTable) out.getValue(Aero2sProviderImpl.aero2sOutputDragPolarTableContextPath);
		// the Mach 1.2 cases are dropped: 2 Mach x 2 altitudes x 3 angles, and the grid has 2 Mach numbers
		assertEquals(12, t.getRowCount());
		// There are 3 angles times J times K rows, so with J = 2 Mach numbers, K must be the 2
		// altitudes.
		assertEquals(3 * t.getJLen() * t.getKLen(), t.getRowCount());
		assertEquals(2, t.getJLen());
		double[][] cases = { { 0.5, 10000, 12e6 }, { 0.8, 10000, 19e6 }, { 0.5, 30000, 7e6 }, { 0.8, 30000, 11e6 } };
		for (int c = 0; c < 4; c++)
			for (int a = 0; a < 3; a++) {
				// Angle varies fastest, then Mach, then altitude: row 7 is case 2 (Mach 0.5, 30000
				// ft, Reynolds 7e6) at alpha 4.
				int r = 3 * c + a;
				assertEquals(cases[c][0], (Double) t.getValueAt(r, "Mach"), 1e-9);
				assertEquals(cases[c][2], (Double) t.getValueAt(r, "Reynolds#"), 1e-3);
				assertEquals(cases[c][1], (Double) t.getValueAt(r, "Altitude"), 1e-9);
				assertEquals(4.0 * a, (Double) t.getValueAt(r, "Alpha"), 1e-9);
			}
		// Rows 2 and 8 are alpha 8 at Mach 0.5 at the two altitudes, so the lift coefficient must
		// not change with Reynolds number.
		assertEquals((Double) t.getValueAt(2, "CL"), (Double) t.getValueAt(8, "CL"), 1e-12);
		// At alpha 0 and Mach 0.5, drag at 10000 ft (Reynolds 12e6) must be below drag at 30000 ft
		// (Reynolds 7e6).
		assertTrue((Double) t.getValueAt(0, "CD") < (Double) t.getValueAt(6, "CD"));
		// ImageIO.read returns null for a format it cannot read, so this checks that the plot URL
		// holds an image.
		assertNotNull(ImageIO.read((URL) out.getValue(Aero2sProviderImpl.aero2sOutputDragPolarPlotContextPath)));
	}

	@Test
	public void aCaseWhoseRunFailsIsReportedWithTheCase() throws Exception {
		Context out = sweep("machalt-rn0.txt"); // the 4th case has Reynolds number 0: the program run fails
		assertFalse(((ServiceContext<?>) out).getExceptions().isEmpty());
		String reported = "";
		// Walks the cause chain so the case text may sit in any nested exception.
		for (Throwable t = ((ServiceContext<?>) out).getExceptions().get(0); t != null; t = t.getCause())
			reported += t.getMessage() + "\n";
		// The collected messages are the assertion message, so a failure shows the whole chain.
		assertTrue(reported, reported.contains("case 4 [XM, RN] = [0.8, 0.0]"));
		assertNull(out.getValue(Aero2sProviderImpl.aero2sOutputDragPolarTableContextPath));
	}
}
