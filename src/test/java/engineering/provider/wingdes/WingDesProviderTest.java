/*
 * Calls WingDesProviderImpl.executeWingDes directly with deck resources. A four-angle deck must be
 * tabulated at its own Mach and Reynolds number. A second provider built from a slurm properties
 * file must leave its run script next to the output. A deck without a coefficient table must make
 * the call throw RemoteException. Table cells come back as strings, which cell parses.
 */
package engineering.provider.wingdes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.rmi.RemoteException;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.vfe.util.Table;

public class WingDesProviderTest {

	/**
	 * Shared by the tests that go through run; the slurm test builds and destroys its own
	 * provider.
	 */
	private static WingDesProviderImpl provider;

	@BeforeClass
	public static void startProvider() throws Exception {
		provider = new WingDesProviderImpl(new String[] { "wingdes/jeri-wingdes-prv.properties" }, null);
	}

	private static Context run(String deck) throws Exception {
		Context context = new ServiceContext("wingdes");
		Contexts.putInValue(context, WingDesInterface.wingdesInputFileContextPath,
				WingDesProviderTest.class.getResource(deck), WingDesInterface.wingdesInputDT);
		return provider.executeWingDes(context);
	}

	private static double cell(Table t, int row, String column) {
		// Cells hold strings; a null or non-numeric cell throws.
		return Double.parseDouble((String) t.getValue(row, column));
	}

	@Test
	public void executeWingDesTabulatesEachAngleAtTheInputMachAndReynolds() throws Exception {
		Context out = run("wing4.inp"); // XM=0.6, RN=3.2, ALPHA=-2,0,4,8
		Table t = (Table) out.getValue(WingDesInterface.wingdesOutputTableContextPath);
		double[] alpha = { -2, 0, 4, 8 };
		assertEquals(alpha.length, t.getRowCount());
		for (int i = 0; i < alpha.length; i++) {
			// Row i follows the deck's angle order.
			assertEquals(alpha[i], cell(t, i, "Alpha,deg"), 1e-9);
			assertEquals(0.6, cell(t, i, "Mach #"), 1e-9);
			assertEquals(3.2, cell(t, i, "Reynolds #"), 1e-9);
		}
		// an uncambered wing: no lift at zero incidence, lift grows with alpha, least drag at zero lift
		assertEquals(0.0, cell(t, 1, "Cl"), 1e-9);
		// Row 1 is alpha 0, so negative lift below it and growing lift above.
		assertTrue(cell(t, 0, "Cl") < 0 && cell(t, 2, "Cl") > 0 && cell(t, 3, "Cl") > cell(t, 2, "Cl"));
		assertTrue(cell(t, 1, "Cd") > 0 && cell(t, 0, "Cd") > cell(t, 1, "Cd") && cell(t, 3, "Cd") > cell(t, 2, "Cd"));
		assertNotNull(ImageIO.read((URL) out.getValue(WingDesInterface.wingdesOutputDragPolarPlotContextPath)));
		assertNotNull(out.getValue(WingDesInterface.wingdesOutputFileContextPath));
	}

	@Test
	public void slurmSettingRunsTheSlurmScript() throws Exception {
		// The properties path is absolute, built from the working directory, unlike the relative
		// name startProvider uses.
		WingDesProviderImpl slurm = new WingDesProviderImpl(new String[] {
				new File("src/test/resources/engineering/provider/wingdes/slurm.properties").getAbsolutePath() }, null);
		try {
			Context context = new ServiceContext("wingdes");
			Contexts.putInValue(context, WingDesInterface.wingdesInputFileContextPath,
					WingDesProviderTest.class.getResource("wing4.inp"), WingDesInterface.wingdesInputDT);
			URL outFile = (URL) slurm.executeWingDes(context).getValue(WingDesInterface.wingdesOutputFileContextPath);
			// The script is looked for in the folder holding the output file.
			assertTrue(new File(new File(outFile.toURI()).getParentFile(), "wingDesRun.sh").exists());
		} finally {
			// In finally, so the second provider is destroyed even when an assertion fails.
			slurm.destroy();
		}
	}

	/**
	 * The RemoteException comes straight out of executeWingDes rather than being recorded in the
	 * context.
	 */
	@Test(expected = RemoteException.class)
	public void runWithoutCoefficientsTableFails() throws Exception {
		run("noalpha.inp");
	}
}
