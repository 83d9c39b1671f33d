/*
 * Exerts WingDes on a copied input deck together with a four-row Mach/altitude table, and checks
 * the drag polar grid, file and plot that come back. Each Mach/altitude case reruns the deck's
 * three angles, so the grid has cases × angles rows, with the angle varying fastest. The deck is
 * copied into a per-test temporary folder because the run rewrites it.
 */
package engineering.provider.wingdes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.vfe.util.RegularGridTable;

public class WingDesDragPolarModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProvider() throws Exception {
		new WingDesProviderImpl(new String[] { "wingdes/jeri-wingdes-prv.properties" }, null);
	}

	@Test
	public void executeWingDesSweepsTheMachAltitudeTableIntoTheDragPolarGrid() throws Exception {
		File deck = tmp.newFile("polar.inp"); // XM=0.6, RN=3.2, ALPHA=0,4,8; the sweep rewrites XM and RN
		Files.copy(Paths.get(getClass().getResource("polar.inp").toURI()), deck.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Context context = new ServiceContext("wingdes polar");
		Contexts.putInValue(context, WingDesInterface.wingdesInputFileContextPath, deck.toURI().toURL(),
				WingDesInterface.wingdesInputDT);
		Contexts.putInValue(context, "in/value/WINGDES/INPUT/MACHnALT", getClass().getResource("machalt4.txt"),
				"dnt|mstcgeom|text|outputmachalt");
		Context out = new Task("wingdes", WingDesRemoteInterface.class, "executeWingDes", context).exert().getContext();

		RegularGridTable t = (RegularGridTable) out.getValue("out/value/WINGDES/OUTPUT/DRAGPOLAR TABLE");
		// 4 cases × 3 angles; ILen counts the 3 angles and JLen the 2 distinct Mach values.
		assertEquals(4 * 3, t.getRowCount());
		assertEquals(3, t.getILen());
		assertEquals(2, t.getJLen());
		assertEquals("Mach", t.getJcolName());
		// Each entry is Mach, altitude and Reynolds number for one case; with r = 3c + a, case 2
		// at angle index 1 is row 7.
		double[][] cases = { { 0.5, 10000, 12e6 }, { 0.8, 10000, 19e6 }, { 0.5, 30000, 7e6 }, { 0.8, 30000, 11e6 } };
		for (int c = 0; c < 4; c++)
			for (int a = 0; a < 3; a++) {
				int r = 3 * c + a;
				assertEquals(cases[c][0], (Double) t.getValueAt(r, "Mach"), 1e-9);
				assertEquals(cases[c][2], (Double) t.getValueAt(r, "Reynolds#"), 1e-3);
				assertEquals(cases[c][1], (Double) t.getValueAt(r, "Altitude"), 1e-9);
				assertEquals(4.0 * a, (Double) t.getValueAt(r, "Alpha"), 1e-9);
			}
		for (int a = 1; a < 3; a++) {
			// lift depends on Mach only (same at both altitudes), more at Mach 0.8; friction drag falls with Reynolds
			assertEquals((Double) t.getValueAt(a, "CL"), (Double) t.getValueAt(6 + a, "CL"), 1e-12);
			// Row 3 + a is Mach 0.8 at the same altitude and angle.
			assertTrue((Double) t.getValueAt(3 + a, "CL") > (Double) t.getValueAt(a, "CL"));
		}
		// Rows 0 and 6 are alpha 0 at Mach 0.5; the higher-altitude case, Reynolds 7e6 against
		// 12e6, has more drag.
		assertTrue((Double) t.getValueAt(0, "CD") < (Double) t.getValueAt(6, "CD"));
		// One header line plus the 12 data rows.
		assertEquals(1 + 12, Files.readAllLines(Paths.get(((URL) out.getValue("out/value/WINGDES/OUTPUT/DRAGPOLAR FILE")).toURI())).size());
		assertNotNull(ImageIO.read((URL) out.getValue("out/value/WINGDES/OUTPUT/DRAGPOLAR PLOT")));
		// the namelist persister rewrote only the values of XM and RN: the deck holds the last case
		assertTrue(new String(Files.readAllBytes(deck.toPath())).contains("$INPT1 XM=0.8, RN=11.0, AR=8.0,\n"));
	}
}
